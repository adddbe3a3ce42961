/*
 * Drives the suggestions screen and the ballot from the children list's menu, settling the main
 * looper after each tap. Suggestions are checked against the local store and the list fragment,
 * the character counters, and the server's answers, including an answer that arrives while the app
 * is stopped. The ballot is checked for sending one vote on a quick double tap and for dropping
 * the answered question. chooseCenter must pick center 1 before each submit.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.SuggestionDao;
import com.dravator.softportals.persistence.entities.Center;
import com.dravator.softportals.ui.fragments.SuggestionListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The suggestions list, sending a suggestion, and the ballot. */
public class DocsSuggestionsBallotTest extends DocsTestBase {

    @Test
    public void sentSuggestionsAreSyncedListedAndDeletedOnLongPress() {
        Activity screen = openFromMenu(openList(), R.id.action_suggestion);
        SuggestionListFragment list = fragment(screen, SuggestionListFragment.class);
        ListView listView = list.getListView();
        assertEquals(1, listView.getCount());
        assertTrue(texts(row(listView, "Canteen")).contains("Please add fruit to the lunch menu."));

        listView.setItemChecked(0, true);
        list.onActionItemClicked(null, new RoboMenuItem(R.id.menu_item_delete));
        clickPositive(ShadowDialog.getLatestDialog());
        assertEquals(0, listView.getCount());
        assertEquals(0, new SuggestionDao(context).getSuggestions().getCount());
    }

    @Test
    public void newSuggestionCountsItsLengthsIsPostedAndThenListed() {
        Activity screen = openFromMenu(openList(), R.id.action_suggestion);
        EditText title = screen.findViewById(R.id.editTextTitle);
        EditText text = screen.findViewById(R.id.editTextSuggestion);
        TextView left = screen.findViewById(R.id.textViewCharacterCount);
        // The counter shows the text characters left out of 500. For example, 480 characters leave
        // 500 − 480 = 20, shown in red.
        assertEquals("500", left.getText().toString());
        title.setText("t".repeat(150));
        // The title box cuts the 150 characters to 100, and the text box cuts 600 to 500, which
        // leaves 0.
        assertEquals(100, title.length());
        text.setText("s".repeat(480));
        assertEquals("20", left.getText().toString());
        assertEquals(Color.RED, left.getCurrentTextColor());
        text.setText("s".repeat(600));
        assertEquals(500, text.length());
        assertEquals("0", left.getText().toString());

        title.setText("Playground");
        text.setText("More shade, please.");
        // With a short text the counter is no longer red. The anonymous box is ticked before the
        // suggestion is posted.
        assertFalse(Color.RED == left.getCurrentTextColor());
        ((CheckBox) screen.findViewById(R.id.checkboxAnnonymous)).setChecked(true);
        submit(screen);
        assertEquals("Suggestion sent", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // A fresh suggestions screen lists the posted suggestion with its text.
        ListView listView = fragment(host.launch(SuggestionActivity.class), SuggestionListFragment.class).getListView();
        assertTrue(texts(row(listView, "Playground")).contains("More shade, please."));
    }

    @Test
    public void aSuggestionSentAsTheAppIsLeftIsAnsweredOnReturn() {
        openList();
        ActivityController<SuggestionActivity> controller = Robolectric.buildActivity(SuggestionActivity.class).setup();
        Activity screen = controller.get();
        type(screen, R.id.editTextTitle, "Playground");
        type(screen, R.id.editTextSuggestion, "More shade, please.");
        chooseCenter(screen);
        // performClick runs without settle, so the server's answer is still pending when the app
        // is paused and stopped.
        screen.findViewById(R.id.btnSubmit).performClick();
        // The user leaves the app before the answer comes, and comes back
        controller.pause().stop();
        // The answer is handled while the screen is stopped. Only after it resumes is the toast
        // checked and the screen expected to be finishing.
        AppHost.settle();
        controller.restart().start().resume();
        assertEquals("Suggestion sent", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void suggestionsAreRefusedWhenABoxIsEmptyOrTheTermsLimitIsReached() {
        useServer("src/test/resources/docs/suggestion-limit.json");
        Activity screen = openFromMenu(openList(), R.id.action_suggestion);
        type(screen, R.id.editTextTitle, "Idea");
        submit(screen);
        assertEquals("Both boxes must be filled.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The one suggestion of the term allowed is already on the server
        type(screen, R.id.editTextSuggestion, "Text");
        submit(screen);
        // The server's limit refusal also keeps the screen open and leaves the submit button
        // enabled, so the user can try again.
        assertEquals("You have reached the maximum number of suggestions for this term", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void aVoteIsPostedAndItsQuestionLeaves() {
        Activity ballot = openFromMenu(openList(), R.id.action_ballot);
        assertEquals(BallotActivity.class, ballot.getClass());
        ListView listView = ballot.findViewById(android.R.id.list);
        assertEquals(2, listView.getCount());
        // Tapped twice quickly, each tap's click running before the next tap: one vote is sent
        AppHost.posted.clear();
        View yes = view(row(listView, "Should the school start a Saturday coding club?"), "Yes");
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event has down time 0, event time 0 and position (1, 1). The looper idles after
            // each event, so the first click runs before the second tap reaches the view.
            yes.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppHost.settle();
        // Only one post is made for the two taps. The question answered leaves the list, and the
        // other question remains.
        assertEquals(1, AppHost.posted.size());
        assertEquals("Vote successfully cast", ShadowToast.getTextOfLatestToast());
        assertEquals(1, listView.getCount());
        row(listView, "Which day suits the next PTA meeting?");

        // The server took the vote: a new screen no longer asks, and a vote sent twice is refused.
        Activity again = host.launch(BallotActivity.class);
        ListView questions = again.findViewById(android.R.id.list);
        assertEquals(1, questions.getCount());
        // Voting on the last question in the first screen leaves that screen finishing. The second
        // screen still shows the question, and voting on it again is refused, with the question
        // kept.
        click(view(row(listView, "Which day suits the next PTA meeting?"), "Friday"));
        click(view(row(questions, "Which day suits the next PTA meeting?"), "Saturday"));
        assertEquals("Unable to cast your vote", ShadowToast.getTextOfLatestToast());
        assertEquals(1, questions.getCount());
        assertTrue(ballot.isFinishing());
    }

    private static void submit(Activity screen) {
        // Every submit first picks center 1, so a missing center is never the reason a send is
        // refused.
        chooseCenter(screen);
        click(screen.findViewById(R.id.btnSubmit));
    }

    private static void chooseCenter(Activity screen) {
        // Selects each item whose center id is 1. The loop does not stop at a match, so the last
        // such item wins, and with none the selection is left as it was.
        Spinner centers = screen.findViewById(R.id.spinnerCenter);
        for (int i = 0; i < centers.getCount(); i++) {
            if (((Center) centers.getItemAtPosition(i)).getCenterId() == 1) {
                centers.setSelection(i);
            }
        }
    }
}
