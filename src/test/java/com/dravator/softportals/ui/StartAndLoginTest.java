package com.dravator.softportals.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.AppTestBase;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SecurityPreference;

import org.junit.Test;

public class StartAndLoginTest extends AppTestBase {

    @Test
    public void loggedOutStartShowsLoginThenLoginShowsChildren() {
        Activity login = host.launch(StudentListActivity.class);
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.autoCompleteUserName)).setText(PARENT);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        ((Button) login.findViewById(R.id.log_in_button)).performClick();
        AppHost.settle();
        assertTrue(new SecurityPreference(context).isLoggedIn());
        Activity list = host.open(host.next(login));
        assertEquals(StudentListActivity.class, list.getClass());
        System.out.println(AppHost.texts(list));
    }
}
