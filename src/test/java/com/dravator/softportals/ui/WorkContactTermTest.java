/*
 * From a child's tabs: contacting the school (dial one number or a choice of several,
 * the website, an e-mail; "Not configured" without a centre or numbers) and switching the term.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.ApplicationSingleton;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.SchoolDb;
import com.dravator.softportals.persistence.entities.Center;
import com.dravator.softportals.persistence.entities.Term;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Relies on WorkTestBase and AppTestBase for logIn, host, openChild, pickMenuItem, dialog and
 * message; the numbers, website and e-mail checked come from the data logIn syncs.
 */
public class WorkContactTermTest extends WorkTestBase {

    @Test
    public void contactOffersAChoiceOfNumbersOrDialsTheOnlyOneAndOpensWebsiteAndEmail() {
        logIn();
        FragmentActivity ada = openChild("Ada");
        pickMenuItem(ada, R.id.action_call_school);
        // The chooser is the dialog fragment tagged "phones", and its items are Ada's centre's
        // numbers in stored order.
        AlertDialog phones = dialog(ada, "phones");
        assertEquals(Arrays.asList("08011111111", "08022222222"), items(phones.getListView()));
        // Picks the second number; AppHost.settle lets the click's work run before the started
        // activity is read.
        phones.getListView().performItemClick(null, 1, 1);
        AppHost.settle();
        // getNextStartedActivity takes the intent off the recorded queue, so each later check sees
        // only what was started after it.
        Intent dial = Shadows.shadowOf(ada).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:08022222222", dial.getDataString());

        pickMenuItem(ada, R.id.action_visit_website);
        Intent website = Shadows.shadowOf(ada).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://greenvalley.example", website.getDataString());
        pickMenuItem(ada, R.id.action_send_email);
        Intent email = Shadows.shadowOf(ada).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The message/rfc822 type and the EXTRA_EMAIL array of one address are both checked, not
        // just the action.
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"info@greenvalley.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Ben's centre has a single number, so no "phones" chooser appears and the dial intent
        // starts at once.
        FragmentActivity ben = openChild("Ben");
        pickMenuItem(ben, R.id.action_call_school);
        assertNull(ben.getSupportFragmentManager().findFragmentByTag("phones"));
        assertEquals("tel:08033333333", Shadows.shadowOf(ben).getNextStartedActivity().getDataString());
    }

    @Test
    public void anUnknownCentreOrOneWithoutNumbersIsNotConfigured() {
        logIn();
        host.launch(StudentListActivity.class);
        SQLiteDatabase db = new SchoolDb(context).getWritableDatabase();
        // Deleting centre 1 leaves Ada's child without a centre, so all three contact items must
        // give the toast.
        db.delete(Center.TABLE_NAME, Center.CENTER_ID + "=?", new String[]{"1"});
        ContentValues noNumbers = new ContentValues();
        // A value of "," holds only empty entries; for Ben's centre this must count as having no
        // numbers.
        noNumbers.put(Center.PHONE_NUMBERS, ",");
        db.update(Center.TABLE_NAME, noNumbers, Center.CENTER_ID + "=?", new String[]{"2"});

        FragmentActivity ada = openChild("Ada");
        for (int item : new int[]{R.id.action_call_school, R.id.action_visit_website, R.id.action_send_email}) {
            // Resetting before each item makes the latest toast belong to that item and not to the
            // one before it.
            ShadowToast.reset();
            pickMenuItem(ada, item);
            assertEquals("Not configured", ShadowToast.getTextOfLatestToast());
            // Null means no intent was started for the item.
            assertNull(Shadows.shadowOf(ada).getNextStartedActivity());
        }
        FragmentActivity ben = openChild("Ben");
        ShadowToast.reset();
        pickMenuItem(ben, R.id.action_call_school);
        assertEquals("Not configured", ShadowToast.getTextOfLatestToast());
        assertNull(ben.getSupportFragmentManager().findFragmentByTag("phones"));
    }

    @Test
    public void theChosenTermBecomesActiveAndThePagesReloadAndWithoutAnotherTheChooserSaysSo() {
        logIn();
        // Named second because Ada's active term is the second one; the chooser then offers the
        // first.
        FragmentActivity second = openChild("Ada");
        pickMenuItem(second, R.id.action_change_term);
        AlertDialog terms = dialog(second, "terms");
        // The chooser lists only the terms other than the active one.
        assertEquals(Collections.singletonList("First Term"), items(terms.getListView()));
        terms.getListView().performItemClick(null, 0, 0);
        AppHost.settle();
        // Choosing a term finishes the tabs screen; host.next takes the intent it started and
        // host.open brings up that new screen.
        assertTrue(second.isFinishing());
        FragmentActivity first = (FragmentActivity) host.open(host.next(second));
        assertEquals(MainActivity.class, first.getClass());
        // The active term read back for (short) 1 is now 11, the term just chosen.
        assertEquals(11, ApplicationSingleton.getInstance(context).getActiveTerm((short) 1).getTermID());
        // Page 0 now shows the first term's classwork, 18 / 20, which the second term's page
        // leaves out.
        assertEquals(Arrays.asList("Mathematics", "1", "18", "/", "20"),
                texts(((ListFragment) page(first, 0)).getListView()));
        // The Tests page (2) has no rows in the first term.
        assertEquals(0, ((ListFragment) page(first, 2)).getListView().getCount());

        pickMenuItem(first, R.id.action_change_term);
        AlertDialog terms2 = dialog(first, "terms");
        // After the switch the chooser offers the second term, the one that was active before.
        assertEquals(Collections.singletonList("Second Term"), items(terms2.getListView()));
        terms2.dismiss();
        AppHost.settle();

        // With no term left but the active one, the chooser says so
        new SchoolDb(context).getWritableDatabase().delete(Term.TABLE_NAME, Term.TERM_ID + "=?", new String[]{"12"});
        // With term 12 deleted, the same dialog shows a message instead of a list.
        pickMenuItem(first, R.id.action_change_term);
        assertEquals("No other terms available yet",
                message(dialog(first, "terms")));
    }

    /**
     * Gathers the texts of the rows laid out as children, in order, so only the rows the list has
     * drawn are counted.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            items.addAll(texts(list.getChildAt(i)));
        }
        return items;
    }
}
