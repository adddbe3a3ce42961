/*
 * The app's session with the school's server: logs in as the login screen does (token, password,
 * first sync and the push token), starts the background sync, logs out to the login screen, and
 * marks a subject's school works of one type as seen.
 */
package com.dravator.softportals;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.http.HttpLogin;
import com.dravator.softportals.persistence.dao.SchoolDao;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.entities.AcessToken;
import com.dravator.softportals.service.SchoolService;
import com.dravator.softportals.ui.LoginActivity;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

public class ServerBridge {

    private static final String ACTION_SYNC = "sync";

    private Context context;

    public ServerBridge(Context context) {
        this.context = context;
    }

    public void logIn(final Context context, String email, final String password, final boolean remember, String tag,
                      final LoginResponseListener listener) {
        final SecurityPreference securityPreference = new SecurityPreference(context);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean loggedIn = false;
                try {
                    AcessToken acessToken = GsonManager.getGson().fromJson(response, AcessToken.class);
                    securityPreference.saveToken(acessToken, remember);
                    loggedIn = securityPreference.isLoggedIn();
                    if (loggedIn) {
                        securityPreference.savePassword(password);
                        sync();
                        if (!TextUtils.isEmpty(securityPreference.getFirebaseDeviceToken())) {
                            AppUtil.saveToken(context.getApplicationContext(), securityPreference.getUserName(),
                                    securityPreference.getFirebaseDeviceToken(), "");
                        }
                    }
                } catch (Exception ignore) {
                }
                if (loggedIn) {
                    listener.onSuccess();
                } else {
                    listener.onError();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError();
            }
        };
        HttpLogin.login(context.getApplicationContext(), email, password, securityPreference.getDeviceId(),
                responseListener, errorListener, tag);
    }

    /**
     * Starts SchoolService with an action of its own, which the service's default branch takes
     * as "sync everything".
     */
    public void sync() {
        context.startService(new Intent(context, SchoolService.class).setAction(ACTION_SYNC));
    }

    /**
     * Ends the session and opens the login screen in a new task.
     */
    public void logOut() {
        LoginActivity.show(context);
    }

    public void updateFresh(byte type, int subjectId) {
        SchoolDao schoolDao = new SchoolDao(context);
        schoolDao.updateFresh(type, subjectId);
        schoolDao.getDb().close();
    }

    public interface LoginResponseListener {
        void onSuccess();

        void onError();
    }
}
