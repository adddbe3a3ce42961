/*
 * Loads the current student's current and next weekly hairstyle from the server and shows each as
 * a label and name. onCreate binds the views and starts the first load, and pull-to-refresh
 * repeats it through getHairstyles. That method sends a GET OauthRequest tagged with TAG, which
 * goes to onPostsLoaded or onPostsError. The refresh spinner also marks a load in flight: it is
 * switched on before the request, off in both listeners, and checked in onRestart to reload after
 * onStop has cancelled the queue.
 */
package com.dravator.softportals.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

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
import com.dravator.softportals.persistence.entities.Hairstyle;
import com.dravator.softportals.util.AppUtil;
import com.dravator.softportals.util.GsonManager;

public class HairstyleActivity extends SchoolCompatActivity {
	private static String TAG = "HairstyleActivity";
	/**
	 * Made visible only once a response parses to a non-null Hairstyle.
	 */
	TableLayout table;
	View emptyContainer;
	TextView textViewEmpty;
	/**
	 * Label and name pairs for the current and next week; a pair keeps its old text when that part
	 * of the response is null.
	 */
	TextView textViewCurrentHairstyleLabel,textViewCurrentHairstyleName,textViewNextHairstyleLabel,textViewNextHairstyleName;
	UtilityPreference utilityPreference;
	SwipeRefreshLayout swipeRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any view work because getHairstyles reads the current student from it.
		utilityPreference = new UtilityPreference(this);
		setContentView(R.layout.activity_hairstyle);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		swipeRefresh = findViewById(R.id.swipeRefresh);
		emptyContainer = findViewById(R.id.emptyContainer);
		textViewEmpty = findViewById(R.id.textViewEmpty);
        // Starts the empty view blank until a network or load error fills it.
        textViewEmpty.setText("");
        AppUtil.initSwipeRefresh(swipeRefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getHairstyles();
			}
		});
		
		
		table = findViewById(R.id.table);
		textViewCurrentHairstyleLabel = findViewById(R.id.textViewCurrentHairstyleLabel);
		textViewCurrentHairstyleName = findViewById(R.id.textViewCurrentHairstyleName);
		textViewNextHairstyleLabel = findViewById(R.id.textViewNextHairstyleLabel);
		textViewNextHairstyleName = findViewById(R.id.textViewNextHairstyleName);

		AppUtil.setLogo(this, toolbar);
		// Called last, because the load touches swipeRefresh, emptyContainer, table and the
		// hairstyle text views, all assigned above.
		getHairstyles();
	}


	public void getHairstyles(){
		// When this reports no network, no request is sent, and a spinner started by a pull is
		// stopped so it does not keep turning.
		if (AppUtil.notifyIfNoNetwork(this,emptyContainer, textViewEmpty)) {
			if (swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}
			return;
		}
		// Switched on before the request so onRestart can tell a load was still pending.
		swipeRefresh.setRefreshing(true);

		// getCurrentStudent() must be non-null here, or the call to getStudentID throws.
		long studentID = utilityPreference.getCurrentStudent().getStudentID();
		OauthRequest stringRequest = new OauthRequest(this.getApplicationContext(),
				Request.Method.GET,"https://api.school.example/api/hairstyle/subscriber/"+"/"+studentID, onPostsLoaded, onPostsError);

		stringRequest.setRetryPolicy(new AppRetryPolicy());
		// The TAG lets onStop cancel this request.
		HttpManager.addRequest(this.getApplicationContext(), stringRequest,TAG);

	}
	/**
	 * Field initializers run when the activity is built, so both listeners exist before onCreate
	 * passes them to the request.
	 */
	final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				swipeRefresh.setRefreshing(false);
				emptyContainer.setVisibility(View.GONE);
				// A null result leaves the table and texts as they were.
				Hairstyle data= GsonManager.getGson().fromJson(response, Hairstyle.class);
				if (data == null) return;
				table.setVisibility(View.VISIBLE);
				if(data.getCurrentHairstyle() != null){
					// With week number 3, the label reads the current_hairstyle string followed by
					// " (Week 3)".
					textViewCurrentHairstyleLabel.setText(HairstyleActivity.this.getString(R.string.current_hairstyle)+" (Week "+data.getCurrentHairstyle().getWeekNumber()+")");
					textViewCurrentHairstyleName.setText(data.getCurrentHairstyle().getHairstyleName());
				}
				if (data.getNextHairstyle() != null){
					textViewNextHairstyleLabel.setText(HairstyleActivity.this.getString(R.string.next_hairstyle)+" (Week "+data.getNextHairstyle().getWeekNumber()+")");
					textViewNextHairstyleName.setText(data.getNextHairstyle().getHairstyleName());
				}
			}catch (Exception ex){
				AppUtil.showErrorView(HairstyleActivity.this, emptyContainer, textViewEmpty, getString(R.string.message_hairstyle_load_failed));
			}
		}
	};
	final Response.ErrorListener onPostsError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			try {
				// The error view is shown first, then the spinner is stopped.
				emptyContainer.setVisibility(View.VISIBLE);
				AppUtil.showErrorView(HairstyleActivity.this, emptyContainer, textViewEmpty, getString(R.string.message_hairstyle_load_failed));
				swipeRefresh.setRefreshing(false);
			}catch (Exception ex){

			}
		}
	};

	@Override
	protected void onStop() {
		// Cancelled Volley requests deliver to neither listener, so the spinner is left on.
		HttpManager.getRequestQueue(this).cancelAll(TAG);
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A spinner still turning means onStop cancelled the load before its answer came
		if (swipeRefresh.isRefreshing()) {
			getHairstyles();
		}
	}
	
	
}
