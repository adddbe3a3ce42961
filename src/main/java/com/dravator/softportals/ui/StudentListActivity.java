/*
 * Home screen after login, showing the student picker fragment and an options menu that opens the
 * app's other screens. onCreate first blocks the screen when a stored flag marks this build
 * expired, then sends users who are not logged in to the login screen. Only after that does it
 * build the layout and start an asynchronous version check. That check writes the expired flag and
 * latest version number to UtilityPreference for the next onCreate, then either opens the expiry
 * screen or offers an update. The messages icon is redrawn with the unread count whenever the menu
 * is rebuilt.
 */
package com.dravator.softportals.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.dravator.softportals.R;
import com.dravator.softportals.ServerBridge;
import com.dravator.softportals.http.HttpUpdateChecker;
import com.dravator.softportals.http.dtos.VersionDto;
import com.dravator.softportals.persistence.dao.CenterDao;
import com.dravator.softportals.persistence.dao.MessageDao;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.ui.fragments.SelectStudentFragment;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

import java.util.Calendar;

public class StudentListActivity extends SchoolCompatActivity {
    UtilityPreference utilityPreference;
    MessageDao messageDao;
    CenterDao centerDao;
    /**
     * This build's version code, which is sent to the update check and compared with both the
     * server's version and the stored latest version number.
     */
    final int versionCode = 10;
    final String versionName = "2.0.3";
    private ServerBridge serverBridge;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utilityPreference = new UtilityPreference(getApplicationContext());
        // The stored flag alone is not enough. The expiry screen opens only when this build is
        // also older than the latest version recorded, so an upgraded install with a stale flag
        // still starts normally.
        if (utilityPreference.hasAppVersionExpired()) {
            if (versionCode < utilityPreference.getLatestAppVersionNumber()) {
                AppVersionExpiredActivity.show(getApplicationContext());
                this.finish();
            }
        }
        SecurityPreference securityPreference = new SecurityPreference(this);
        // Returning here means the DAOs and ServerBridge below are never created, which is why
        // onDestroy checks them for null.
        if (!securityPreference.isLoggedIn()) {
            LoginActivity.show(this);
            this.finish();
            return;
        }
        setContentView(R.layout.activity_student_list);
        try {
            HttpUpdateChecker.getLatestVersion(this, versionCode, versionName, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        VersionDto versionDto = GsonManager.getGson().fromJson(response, VersionDto.class);
                        // A newer server version whose deadline has already passed marks this
                        // build expired and closes the screen. A newer version with no deadline,
                        // or with one still ahead, only offers the update. For example, with this
                        // build at 10, the server at 11 and a deadline already past, the flag is
                        // set and 11 is stored.
                        if (versionCode < versionDto.getVersionCode()) {
                            if (
                                    versionDto.getUpdateDeadline() != null
                                            &&
                                            Calendar.getInstance().getTime().after(versionDto.getUpdateDeadline())
                            ) {
                                utilityPreference.setAppVersionExpired(true);
                                utilityPreference.setLatestAppVersionNumber(versionDto.getVersionCode());
                                AppVersionExpiredActivity.show(getApplicationContext());
                                finish();
                            } else {
                                utilityPreference.setAppVersionExpired(false);
                                AppUtil.OkCancelDialogFragment.newInstance(
                                        getApplicationContext(),
                                        "Update Available",
                                        TextUtils.isEmpty(versionDto.getUpdateMessage()) ? String.format("A new version (%s) of %s is available.", versionDto.getVersionName(), getString(R.string.app_name)) : versionDto.getUpdateMessage(),
                                        (dialog, which) -> {
                                            AppUtil.goToPlayStore(getApplicationContext());
                                        },
                                        null,
                                        "Download now",
                                        "Remind me later"
                                ).show(getSupportFragmentManager(), "update");
                            }
                        } else {
                            // A server version that is the same or older clears any expired flag
                            // left over from an earlier check.
                            utilityPreference.setAppVersionExpired(false);
                        }
                    } catch (Exception e) {

                    }
                }
            }, "update_checker");
        } catch (Exception e) {
            throw e;
        }
        messageDao = new MessageDao(this);
        centerDao = new CenterDao(this);
        serverBridge = new ServerBridge(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frameStudentList, SelectStudentFragment.newInstance())
                .commit();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item opens its screen and returns true; unhandled items fall through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_assignments:
                Intent start = new Intent(StudentListActivity.this, NewAssignmentsActivity.class);
                int studentID = 0;
                // Assignments get an int 0 under "hjqawert", while incidents and payments get a
                // null Long under the same key. None of these names a particular student.
                start.putExtra("hjqawert", studentID);
                startActivity(start);
                break;
            case R.id.action_incident:
                Intent startIncidentActivity = new Intent(StudentListActivity.this, IncidentActivity.class);
                startIncidentActivity.putExtra("hjqawert",(Long)null);
                startActivity(startIncidentActivity);
                break;
            case R.id.action_list_of_books:
                Intent startIntent = new Intent(StudentListActivity.this, ListOfBooksActivity.class);
                startActivity(startIntent);
                break;
            case R.id.action_suggestion:
                Intent suggestionIntent = new Intent(StudentListActivity.this, SuggestionActivity.class);
                startActivity(suggestionIntent);
                break;
            case R.id.action_settings:
                Intent settingsintent = new Intent(StudentListActivity.this, SettingsActivity.class);
                startActivity(settingsintent);
                break;
            case R.id.action_downloadables:
                Intent downloadabledsIntent = new Intent(StudentListActivity.this, DownloadablesActivity.class);
                startActivity(downloadabledsIntent);
                break;
            case R.id.action_logout:
                // Logging out goes through ServerBridge and then closes this screen.
                serverBridge.logOut();
                finish();
                break;
            case R.id.action_payments:
                Intent paymentIntent = new Intent(StudentListActivity.this, PaymentActivity.class);
                paymentIntent.putExtra("hjqawert",(Long)null);
                startActivity(paymentIntent);
                break;
            case R.id.action_change_password:
                Intent changePasswordIntent = new Intent(StudentListActivity.this, ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
                break;
            case R.id.action_ballot:
                startActivity(new Intent(this,BallotActivity.class));
                break;
            case R.id.action_register_pin:
                StudentPinActivity.show(this);
                break;
            case R.id.action_view_messages:
                Intent messageListIntent = new Intent(StudentListActivity.this, MessageListActivity.class);
                startActivity(messageListIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the menu on every resume refreshes both the unread count on the messages icon
        // and whether the payments item is visible.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_student_list, menu);
        MenuItem menuItem = menu.findItem(R.id.action_view_messages);
        // Decoded resources are not guaranteed to be mutable, so a mutable ARGB_8888 copy is made
        // for the Canvas to draw the count into.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.message).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTextSize(42);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        // Draws the unread message count onto the messages icon
        Runnable runnableMessageCount = new Runnable() {
            @Override
            public void run() {
                int messageCount = messageDao.getFreshCount();
                // The count is drawn centred on the icon only when it is above zero, so the icon
                // stays plain when there are no unread messages.
                if (messageCount > 0) {
                    canvas.drawText(String.valueOf(messageCount), canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
                }
            }
        };
        Handler handler = new Handler();
        // Posted runnables run on this thread's looper after the current work, that is, after this
        // method has returned.
        handler.post(runnableMessageCount);
        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The payments item is hidden when the center does not use the bursary.
                if (!centerDao.isUsesBursary()) {
                    menu.findItem(R.id.action_payments).setVisible(false);
                }
            }
        });
        return true;
    }
    @Override
    protected void onDestroy() {
        // These null checks cover the early return in onCreate for users who are not logged in,
        // where the DAOs are never created.
        if (centerDao != null) {
            centerDao.getDb().close();
        }
        if (messageDao != null) {
            messageDao.getDb().close();
        }
        super.onDestroy();
    }
    /**
     * Launcher used by other screens to open the student list.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, StudentListActivity.class);
        context.startActivity(intent);
    }
    private void showMessage(int message) {
        AppUtil.showToast(this, message);
    }

    private void showMessage(String message) {
        AppUtil.showToast(this, message);
    }
}
