/*
 * Base of the tests of the documents, reports, suggestions and ballot screens: opens the children
 * list as the user does and finds the rows and the texts in them that those tests tap.
 */
package com.dravator.softportals.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;

public abstract class DocsTestBase extends AppTestBase {

    /** Logs in and opens the children list. */
    protected Activity openList() {
        logIn();
        return host.launch(StudentListActivity.class);
    }

    /** The row of the activity's list that shows the text. */
    protected static View row(Activity activity, String text) {
        return row((ListView) activity.findViewById(android.R.id.list), text);
    }

    /** The view under root that shows exactly the text. */
    protected static View view(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void click(View view) {
        view.performClick();
        AppHost.settle();
    }
}
