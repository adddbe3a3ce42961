/*
 * Shows a student's progress report as HTML fetched from the server into a WebView, with
 * pull-to-refresh to reload it. onCreate reads the current student from UtilityPreference and
 * starts the first load. loadFromServer sends a tagged OAuth GET whose callbacks stop the refresh
 * spinner and then either render the page or fall back to one token refresh followed by a second
 * load. onStop cancels every request carrying the class tag, so no callback arrives once the
 * screen is stopped; a load cut short that way starts again in onRestart.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravator.softportals.AppRetryPolicy;
import com.dravator.softportals.HttpManager;
import com.dravator.softportals.OauthRequest;
import com.dravator.softportals.R;
import com.dravator.softportals.persistence.dao.UtilityPreference;
import com.dravator.softportals.persistence.entities.Student;
import com.dravator.softportals.util.AppUtil;

public class ProgressReportActivity extends SchoolCompatActivity {
    private static final String TAG = ProgressReportActivity.class.getSimpleName();
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    private UtilityPreference utilityPreference;
    private Student student;
    /**
     * Set after the first token refresh finishes. From then on a response without a report is left
     * alone, so a server that never returns one cannot start an endless refresh-and-reload loop
     * within this activity instance.
     */
    boolean hasRefreshed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_report);
        utilityPreference = new UtilityPreference(this);
        student = utilityPreference.getCurrentStudent();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtil.setLogo(this, toolbar);
        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        AppUtil.initSwipeRefresh(swipeRefresh);
        // Every creation loads, since a WebView recreated after a configuration change does not
        // keep a page that was loaded from a string.
        loadFromServer();
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadFromServer();
                    }
                }
        );
    }

    @Override
    protected void onStop() {
        HttpManager.getRequestQueue(this).cancelAll(TAG);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A spinner still turning means onStop cancelled the load before its answer came.
        if (swipeRefresh.isRefreshing()) {
            loadFromServer();
        }
    }

    private void loadFromServer() {
        // Without a connection, a spinner that a pull gesture may have started is stopped, and a
        // toast explains why nothing loads.
        if (!AppUtil.hasNetworkConnection(this)) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            Toast.makeText(this, R.string.message_network_deactivated, Toast.LENGTH_LONG).show();
            return;
        }
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    swipeRefresh.setRefreshing(false);
                    // A table tag in the body is the only test for a real report. Any other body,
                    // such as a login or error page, goes down the token path instead.
                    if (response.contains("<table")) {
                        webView.loadDataWithBaseURL(
                                null, response, "text/html", "UTF-8", null);
                    } else {
                        // Not a report page: refresh the token once and retry
                        if (hasRefreshed) return;
                        AppUtil.refreshTokenIfNeccessary(ProgressReportActivity.this, new AppUtil.TokenRefreshCompleteListener() {
                            @Override
                            public void onTokenRefreshed() {
                                hasRefreshed = true;
                                loadFromServer();
                            }
                        }, true);
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(ProgressReportActivity.this, "Unable to load progress report", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        };


        // The student ID comes from the current student read in onCreate. The tag set below is
        // what onStop cancels by.
        OauthRequest progressReportRequest = new OauthRequest(this, Request.Method.GET, "https://portal.example/app/progressreport?StudentID=" + student.getStudentID(), successListener, errorListener);
        progressReportRequest.setRetryPolicy(new AppRetryPolicy());
        progressReportRequest.setTag(TAG);
        HttpManager.addRequest(this, progressReportRequest);
    }

}
