/*
 * AppUtil gathers helpers for the screens. The instance part keeps one Context, which
 * bindHeaderView and sendNotification use; every static helper takes its Context on each call.
 * hasNetworkConnection only asks Android whether a network is up, while checkInternetConnection
 * also probes the server on a background thread and reports back on the main thread. The token
 * calls build OauthRequests against HttpManager's base url and hand them to HttpManager's queue.
 * The two dialog fragments keep their texts in the arguments bundle and their listeners in plain
 * fields set by newInstance.
 */
package com.dravator.softportals.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.AppPreference;
import com.dravator.softportals.persistence.dao.SecurityPreference;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.AcessToken;
import com.dravator.softportals.persistence.entities.Fee;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Map;

/**
 * Helpers shared by the screens: connection checks, empty and error views, list sizing, money
 * text, dialogs, notifications, the toolbar logo and the token calls to the server.
 */
public class AppUtil {

    /**
     * Only the start of the channel id: sendNotification appends the vibration flag and the sound
     * uri, so several channels can share this prefix.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "school_notifications";

    /**
     * Used by sendNotification and toText for system services and string resources.
     */
    private final Context context;

    public AppUtil(Context context) {
        this.context = context;
    }

    // Puts the label in the header of a list page; an empty label hides the header
    public void bindHeaderView(View root, String label) {
        // A layout without this header view is left alone, so any page can call this.
        TextView header = root.findViewById(R.id.textViewHeader1);
        if (header == null) return;
        header.setText(label);
        header.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    // data: "intent" the PendingIntent opened on a tap; "title", "text" and "info" the texts,
    // each a String or a string resource id
    public void sendNotification(int id, Map<String, Object> data) {
        // Preferences are read on every call, so a changed setting applies to the next
        // notification.
        AppPreference appPreference = new AppPreference(context);
        boolean vibrate = appPreference.isNotificationVibrateEnabled();
        String ringTone = appPreference.getNotificationRingTone();
        // An empty ringtone preference gives a null sound, which makes the channel and the
        // notification silent.
        Uri sound = TextUtils.isEmpty(ringTone) ? null : Uri.parse(ringTone);
        // The preference's default is a bare path, not a uri
        if (sound != null && sound.getScheme() == null) sound = Settings.System.DEFAULT_NOTIFICATION_URI;

        // A channel keeps the sound and vibration it was made with, so each pair of settings has its own
        String channelId = NOTIFICATION_CHANNEL_ID + (vibrate ? "_vibrate_" : "_") + sound;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // For example, vibration on and no sound gives the id "school_notifications_vibrate_null",
        // because concatenating a null Uri writes "null". Channels exist from API 26 (O); below
        // that, only the builder's setSound and setVibrate apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(vibrate);
            // A null sound passed here creates a channel that plays no sound.
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(channel);
        }

        // toText resolves resource ids. A missing key gives null text, and a missing "intent"
        // gives a notification that opens nothing when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(toText(data.get("title")))
                .setContentText(toText(data.get("text")))
                .setContentInfo(toText(data.get("info")))
                .setContentIntent((PendingIntent) data.get("intent"))
                .setSound(sound)
                .setAutoCancel(true);
        // The pattern in milliseconds: no delay, 250 on, 250 off, 250 on, which gives two short
        // buzzes.
        if (vibrate) builder.setVibrate(new long[]{0, 250, 250, 250});
        // A second notification with the same id replaces the first one rather than adding
        // another.
        manager.notify(id, builder.build());
    }

    private CharSequence toText(Object value) {
        // Only an Integer (taken as a string resource id) or a CharSequence can be passed; any
        // other type fails the cast.
        return value instanceof Integer ? context.getString((Integer) value) : (CharSequence) value;
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty text returns false before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active. A connected result still says
        // nothing about whether the server answers.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // Tries the server off the main thread; the listener is called on the main thread
    public static void checkInternetConnection(Context context, final InternetCheckCompleteListener listener) {
        // The network state and the base url are read on the calling thread, before the worker
        // starts.
        final boolean hasNetwork = hasNetworkConnection(context);
        final String baseUrl = HttpManager.getBaseUrl(context);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no network the probe is skipped. The listener is still called later on the
                // main thread, never from inside this method.
                final boolean available = hasNetwork && isReachable(baseUrl);
                // The handler is bound to the main looper, so the listener may touch views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (available) {
                            listener.onInternetAvailable();
                        } else {
                            listener.onInternetUnavailable();
                        }
                    }
                });
            }
        }).start();
    }

    // Any answer from the server counts, whatever its status
    private static boolean isReachable(String url) {
        try {
            // A url that cannot be parsed throws MalformedURLException, an IOException, and so
            // counts as unreachable.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            // With both timeouts, a silent server is given up after about ten seconds at worst.
            connection.setReadTimeout(5000);
            // This sends the request; the status code, e.g. 404 or 500, is ignored because any
            // answer proves the server is reachable.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void notifyIfNoInternetConnection(Context context, FragmentManager fragmentManager, String tag) {
        // Only the local network state is checked; the server is not probed.
        if (!hasNetworkConnection(context)) {
            OkDialogFragment.newInstance(context.getString(R.string.title_network_failure),
                    context.getString(R.string.message_network_failure)).show(fragmentManager, tag);
        }
    }

    // Returns true when there is no network, after saying so in the empty view
    public static boolean notifyIfNoNetwork(Context context, View emptyView, TextView textViewEmpty) {
        // When a network is up, the views are not touched and false lets the caller go on loading.
        if (hasNetworkConnection(context)) return false;
        showErrorView(context, emptyView, textViewEmpty, context.getString(R.string.message_network_deactivated));
        return true;
    }

    public static void showErrorView(Context context, View emptyView, TextView textViewEmpty, String message) {
        // Either view may be null, so screens that lack one can still call this.
        if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
        if (textViewEmpty != null) {
            textViewEmpty.setText(message);
            // showEmptyView clears this error background when it is given a null color.
            textViewEmpty.setBackgroundResource(R.color.colorFailDark);
        }
    }

    // A null color leaves the text's color as it is and clears any error background
    public static void showEmptyView(Context context, View emptyView, TextView textViewEmpty, String message,
                                     Integer backgroundColor, Integer textColor) {
        if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
        if (textViewEmpty != null) {
            textViewEmpty.setText(message);
            // A resource id of 0 removes the background.
            textViewEmpty.setBackgroundResource(backgroundColor != null ? backgroundColor : 0);
            // textColor is a color resource id, which ContextCompat resolves to a color value.
            if (textColor != null) textViewEmpty.setTextColor(ContextCompat.getColor(context, textColor));
        }
    }

    public static void initSwipeRefresh(SwipeRefreshLayout swipeRefresh) {
        // The refresh spinner cycles through these four colors.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    // Sizes a list that sits in a scrolling parent to show all its rows
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        setListViewHeightBasedOnChildren(listView, 0);
    }

    public static void setListViewHeightBasedOnChildren(ListView listView, int extra) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // The list's current width is used; before layout it is 0.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built new, without a recycled view, and measured at its natural height.
            // The cost therefore grows with the number of rows.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 3 rows of 100 px, a 2 px divider and extra 10 give 300 + 2 × 2 + 10 = 314. An
        // empty adapter gives no dividers and a height equal to extra.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0) + extra;
        listView.setLayoutParams(params);
    }

    // Money text; withCurrency puts the naira sign "N" in front
    public static String getFormatedNumberString(double number, boolean withCurrency) {
        // Grouping follows the default locale; in an English locale, 12500.5 with the currency
        // gives "N12,500.5".
        return (withCurrency ? "N" : "") + NumberFormat.getNumberInstance().format(number);
    }

    public static double getTotalDebts(Fee[] fees) {
        // An empty array gives 0; the array itself must not be null.
        double total = 0;
        for (Fee fee : fees) {
            total += fee.getBalance();
        }
        return total;
    }

    public static String setEmpty(String text) {
        return text == null ? "" : text;
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        // The toast is built from the label, e.g. "Account number" gives "Account number copied".
        Toast.makeText(context, label + " copied", Toast.LENGTH_SHORT).show();
    }

    // Keeps letters, digits, dots, dashes and underscores so the text can name a file
    public static String toPathString(String text) {
        // Example: "Term 1/Fees" becomes "Term_1_Fees".
        return text == null ? "" : text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    // The logo of the current student's center, saved by savePictureToDisk
    public static void setLogo(Activity activity, Toolbar toolbar) {
        // The file name depends on the center, so the logo must first have been saved with
        // savePictureToDisk under "logo_thumb_" plus that center.
        short center = new UtilityPreference(activity).getCurrentStudent().getCenter();
        try (InputStream in = activity.openFileInput("logo_thumb_" + center)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A missing file throws FileNotFoundException, which is caught, and bytes that do not
            // decode give a null bitmap; in both cases the toolbar keeps its logo.
            if (bitmap != null) toolbar.setLogo(new BitmapDrawable(activity.getResources(), bitmap));
        } catch (IOException ignore) {
        }
    }

    public static void goToPlayStore(Context context) {
        String packageName = context.getPackageName();
        // NEW_TASK lets the intent start from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for the market scheme, the same intent and flags are retried with the
            // web address.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    // Gets a new access token with the refresh token, unless the current one is still valid and
    // force is false; the listener is called once a token is saved
    public static void refreshTokenIfNeccessary(Context context, final TokenRefreshCompleteListener listener, boolean force) {
        final SecurityPreference securityPreference = new SecurityPreference(context);
        // The expiry is compared with the current time in epoch milliseconds. A token that is
        // still valid skips the network, and the listener runs at once, before this method
        // returns.
        if (!force && System.currentTimeMillis() < securityPreference.getTokenExpiryTime()) {
            listener.onTokenRefreshed();
            return;
        }
        OauthRequest request = new OauthRequest(context, Request.Method.POST, HttpManager.getBaseUrl(context) + "/token",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            AcessToken token = GsonManager.getGson().fromJson(response, AcessToken.class);
                            // The token is saved before the listener runs, so requests the
                            // listener makes can read the new token.
                            securityPreference.saveToken(token, true);
                        } catch (Exception e) {
                            // When the response cannot be parsed or saved, the method returns
                            // without calling the listener.
                            return;
                        }
                        listener.onTokenRefreshed();
                    }
                }, null);
        // The form fields of a refresh-token grant, sent in the POST body.
        request.addData("grant_type", "refresh_token");
        request.addData("refresh_token", securityPreference.getRefreshToken());
        request.addData("client_id", "android");
        HttpManager.addRequest(context, request);
    }

    // Keeps the push device token and, for a known user, registers it with the server
    public static void saveToken(Context context, String userName, String fcmToken, String tag) {
        // The device token is kept whether or not a user name is given.
        new SecurityPreference(context).saveFirebaseDeviceToken(fcmToken);
        // With no user name, nothing is sent to the server.
        if (TextUtils.isEmpty(userName)) return;
        OauthRequest request = new OauthRequest(context, Request.Method.POST,
                HttpManager.getBaseUrl(context) + "/api/device/subscriber",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, null);
        request.addData("UserName", userName);
        request.addData("Token", fcmToken);
        // The request is queued under the caller's tag, passed on to HttpManager.
        HttpManager.addRequest(context, request, tag);
    }

    public static void savePictureToDisk(Context context, String base64, String fileName) {
        // MODE_PRIVATE replaces any earlier file of that name. Bad base64 or a write error is
        // swallowed, so the caller gets no sign of failure.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (Exception ignore) {
        }
    }

    /**
     * This has the same shape as DialogInterface.OnClickListener; both dialog fragments accept it
     * for their buttons.
     */
    public interface DialogChoiceListener {
        void onClick(DialogInterface dialog, int which);
    }

    public interface DialogDismissedListener {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * checkInternetConnection calls exactly one of these methods, on the main thread.
     */
    public interface InternetCheckCompleteListener {
        void onInternetAvailable();

        void onInternetUnavailable();
    }

    public interface TokenRefreshCompleteListener {
        void onTokenRefreshed();
    }

    /**
     * A message with one OK button. The listeners are lost when the dialog is recreated.
     */
    public static class OkDialogFragment extends DialogFragment {

        /**
         * Set only through newInstance; when null, the button just closes the dialog.
         */
        private DialogChoiceListener okListener;
        private DialogDismissedListener dismissedListener;

        /**
         * The framework recreates a fragment through its empty public constructor, so this
         * constructor must stay.
         */
        public OkDialogFragment() {
        }

        public static OkDialogFragment newInstance(String title, String message) {
            return newInstance(title, message, null, null);
        }

        public static OkDialogFragment newInstance(String title, String message, DialogChoiceListener okListener) {
            return newInstance(title, message, okListener, null);
        }

        public static OkDialogFragment newInstance(String title, String message, DialogChoiceListener okListener,
                                                   DialogDismissedListener dismissedListener) {
            OkDialogFragment fragment = new OkDialogFragment();
            // The texts go into the arguments so they come back when the fragment is recreated.
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            fragment.setArguments(args);
            fragment.okListener = okListener;
            fragment.dismissedListener = dismissedListener;
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // AlertDialog closes itself after a button click, whether or not a
                            // listener is set.
                            if (okListener != null) okListener.onClick(dialog, which);
                        }
                    })
                    .create();
        }

        // Not called once the host is finishing, e.g. after an OK listener that finished it
        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            Activity activity = getActivity();
            // getActivity is null once the fragment is detached, and then the listener is skipped.
            if (dismissedListener != null && activity != null && !activity.isFinishing()) {
                dismissedListener.onDismiss(dialog);
            }
        }
    }

    /**
     * A question with OK and Cancel buttons. It is built on its activity, never on the context
     * given to newInstance, which may be the application's.
     */
    public static class OkCancelDialogFragment extends DialogFragment {

        private DialogChoiceListener okListener;
        private DialogChoiceListener cancelListener;

        public OkCancelDialogFragment() {
        }

        public static OkCancelDialogFragment newInstance(Context context, String title, String message,
                                                         DialogChoiceListener okListener,
                                                         DialogChoiceListener cancelListener) {
            // Null button texts fall back to the system OK and Cancel labels in onCreateDialog.
            return newInstance(context, title, message, okListener, cancelListener, null, null);
        }

        public static OkCancelDialogFragment newInstance(Context context, String title, String message,
                                                         DialogChoiceListener okListener,
                                                         DialogChoiceListener cancelListener,
                                                         String okText, String cancelText) {
            OkCancelDialogFragment fragment = new OkCancelDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("ok_text", okText);
            args.putString("cancel_text", cancelText);
            fragment.setArguments(args);
            fragment.okListener = okListener;
            fragment.cancelListener = cancelListener;
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // Bundle.getString with a default returns the default when the key is absent or its
            // value is null, so a null okText shows the system label.
            String okText = args.getString("ok_text", getString(android.R.string.ok));
            String cancelText = args.getString("cancel_text", getString(android.R.string.cancel));
            return new AlertDialog.Builder(requireContext())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (okListener != null) okListener.onClick(dialog, which);
                        }
                    })
                    .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the Cancel button reaches cancelListener; closing the dialog
                            // with back or an outside tap does not call it.
                            if (cancelListener != null) cancelListener.onClick(dialog, which);
                        }
                    })
                    .create();
        }
    }
}
