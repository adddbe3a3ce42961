/*
 * Test helper standing in for the phone: points the app's server setting at the stand-in server,
 * opens an activity and then each activity that the app starts from it, and lets the main looper
 * run until the Volley answers have been delivered.
 */
package com.dravator.softportals;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dravator.softportals.stubs.server.SchoolServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppHost {

    public final Context context = RuntimeEnvironment.getApplication();

    // The Volley requests queued and not yet delivered; settle() waits for them
    private static final Set<Request<?>> inFlight = Collections.synchronizedSet(new HashSet<>());
    private static RequestQueue watched;
    /** The POST requests that the app queued since this host started, in order. */
    public static final List<Request<?>> posted = Collections.synchronizedList(new ArrayList<>());

    public AppHost(SchoolServer server) {
        RequestQueue queue = HttpManager.getRequestQueue(context);
        inFlight.clear();
        posted.clear();
        if (queue != watched) {
            watched = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.add(request);
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getMethod() == Request.Method.POST) {
                    posted.add(request);
                }
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.remove(request);
            });
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort()).commit();
    }

    /** Opens the activity and follows the activities it starts; returns the one in front. */
    public Activity launch(Class<? extends Activity> type) {
        return open(new Intent(context, type));
    }

    public Activity open(Intent intent) {
        Activity front = null;
        while (intent != null) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                front = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            settle();
            intent = next(front);
        }
        return front;
    }

    /** The next activity that the app asked to start, or null. */
    public Intent next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = Shadows.shadowOf((android.app.Application) context).getNextStartedActivity();
        }
        return intent != null && intent.getComponent() != null ? intent : null;
    }

    /** Runs each service that the app started, as the phone would, then lets the answers arrive. */
    public void runServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf((android.app.Application) context).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                // An IntentService works on its own thread and stops itself (start id 1) when done
                long end = System.currentTimeMillis() + 15000;
                while (service instanceof IntentService && Shadows.shadowOf(service).getStopSelfId() != 1
                        && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
            } catch (ClassNotFoundException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            settle();
        }
    }

    /** Runs the main looper, with short sleeps, until nothing more arrives for a while. */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end) {
            if (Shadows.shadowOf(Looper.getMainLooper()).isIdle() && inFlight.isEmpty()) {
                if (System.currentTimeMillis() - quietSince > 600) {
                    return;
                }
            } else {
                quietSince = System.currentTimeMillis();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts shown on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown in the view and its children, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
