/*
 * The children list (synced names, class, status badge, new-work count, photo or
 * placeholder, swipe refresh) and the unread-message count drawn on the list's messages icon.
 */
package com.dravator.softportals.ui;

import static com.dravator.softportals.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravator.softportals.AppHost;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.MessageDao;
import com.dravator.softportals.persistence.dao.StudentDao;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.Student;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

public class WorkChildrenTest extends WorkTestBase {

    private static final List<String> ROWS = Arrays.asList("Okafor Ada N", "JSS 1", "4", "Pay", "More",
            "Okafor Ben ", "SS 2", "[Suspended]", "2", "Pay", "More");

    @Test
    public void listShowsTheSyncedChildrenAndSwipeFetchesThemAgain() {
        logIn();
        Activity list = host.launch(StudentListActivity.class);
        ListView children = list.findViewById(android.R.id.list);
        // Badge only for a status other than Normal; new work counted in each child's newest term
        assertEquals(ROWS, texts(children));
        assertEquals(-1, photo(children, 0));
        assertEquals(R.drawable.nopix, photo(children, 1));

        StudentDao studentDao = new StudentDao(context);
        // Ben's row lost and the stamp back at Ada's: the swipe fetches only what is newer, Ben
        studentDao.getDb().getWritableDatabase().delete(Student.TABLE_NAME, Student.STUDENT_ID + "=?", new String[]{"2"});
        new UtilityPreference(context).setHighestStudentTimeStamp(1704067203000L);
        refresh(list);
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipeRefresh)).isRefreshing());
        assertEquals(2, studentDao.getStudents().getCount());
        assertEquals(ROWS, texts(children));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void messagesIconShowsTheUnreadCount() {
        logIn();
        ActivityController<StudentListActivity> controller = Robolectric.buildActivity(StudentListActivity.class).setup();
        AppHost.settle();
        StudentListActivity list = controller.get();
        assertTrue(icon(list).sameAs(iconWith(list, "3")));

        // Read elsewhere: the count is redrawn when the list comes back to the front
        MessageDao messageDao = new MessageDao(context);
        messageDao.updateFresh("6f1c2a4e-0b1d-4c1e-9a51-000000000001");
        controller.pause().resume();
        AppHost.settle();
        assertTrue(icon(list).sameAs(iconWith(list, "2")));

        messageDao.updateFresh("6f1c2a4e-0b1d-4c1e-9a51-000000000002");
        messageDao.updateFresh("6f1c2a4e-0b1d-4c1e-9a51-000000000003");
        controller.pause().resume();
        AppHost.settle();
        assertTrue(icon(list).sameAs(iconWith(list, null)));
    }

    /** The resource a row's photo was decoded from, or -1 for a stored photo file. */
    private static int photo(ListView children, int row) {
        ImageView image = children.getChildAt(row).findViewById(R.id.imageViewCurrentStudent);
        return Shadows.shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static Bitmap icon(Activity list) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        return ((BitmapDrawable) toolbar.getMenu().findItem(R.id.action_view_messages).getIcon()).getBitmap();
    }

    /** The plain messages icon, with the count written in its middle when one is given. */
    private static Bitmap iconWith(Activity list, String count) {
        Bitmap bitmap = BitmapFactory.decodeResource(list.getResources(), R.drawable.message)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (count != null) {
            Paint paint = new Paint();
            paint.setTextSize(42);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.BLACK);
            new Canvas(bitmap).drawText(count, bitmap.getWidth() / 2, bitmap.getHeight() / 2, paint);
        }
        return bitmap;
    }
}
