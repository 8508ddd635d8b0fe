/*
 * Holds the one SDK instance. init stores the context and credentials, clears the session and
 * opens a new one on a background thread, so callers get the object back before sessionId and
 * cookie are set. submitScore passes each score body to ScoreQueue, and resume asks
 * TournamentResumer on another thread and forwards the answer to the listener. The volatile fields
 * are written on those threads and read on others.
 */
package com.meltedex.worker;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class Meltedex {

	private static Meltedex		reference;
	private Context				context;
	private ApiRequest			request;
	private volatile String		sessionId;
	private volatile String		cookie;
	volatile TouranmentListner	listener;

	private Meltedex() {
	}

	/**
	 * A second init reuses the same instance but replaces its context and credentials, and it
	 * drops the old session until the new /init succeeds.
	 */
	public static Meltedex init(Context context, String apiKey, String applicationId, String userId) {
		synchronized (Meltedex.class) {
			if (reference == null) {
				reference = new Meltedex();
			}
		}
		final Meltedex meltedex = reference;
		meltedex.context = context;
		meltedex.request = new ApiRequest(apiKey, applicationId, userId);
		meltedex.sessionId = null;
		meltedex.cookie = null;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					meltedex.localInit();
				} catch (Exception e) {
					Logger.error(MeltedexConfig.logTag, "init failed: " + e.getMessage());
				}
			}
		}).start();
		return meltedex;
	}

	static Meltedex getReference() {
		return reference;
	}

	/**
	 * Throws ApiException when the reply is not 200 or its result is false, and sessionId then
	 * stays null. A missing key throws JSONException instead.
	 */
	void localInit() throws Exception {
		JSONObject body = RequestHelper.buildRequestBody(request.requestInfo, RequestHelper.buildAppData(request));
		ApiResponse rs = ApiClient.post(MeltedexConfig.initVector, request.apiKey, MeltedexConfig.baseUrl + "/init", body, Collections.<String, String>emptyMap());
		if (rs == null) {
			throw new ApiException("init");
		}
		JSONObject jsonObject = new JSONObject(rs.body);
		if (!jsonObject.getBoolean("result")) {
			throw new ApiException(jsonObject.getString("error"));
		}
		sessionId = jsonObject.getString("session_id");
		cookie = rs.cookie;
		Logger.initSuccessful(MeltedexConfig.logTag);
	}

	public void submitScore(long score) {
		try {
			JSONObject appData = RequestHelper.buildAppData(request);
			appData.put("score", score);
			ScoreQueue.sharedInstance(this).enqueueScore(RequestHelper.buildRequestBody(request.requestInfo, appData));
		} catch (JSONException e) {
			Logger.error(MeltedexConfig.logTag, e.getMessage());
		}
	}

	public void resume(final TouranmentListner listener) {
		this.listener = listener;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Any answer other than "true" (in any case), null included, counts as false.
					// If an exception is thrown, the listener is not called at all.
					listener.tournamentStatusChanged(Boolean.parseBoolean(TournamentResumer.isTournament(request)));
				} catch (Exception e) {
					Logger.error(MeltedexConfig.logTag, e.getMessage());
				}
			}
		}).start();
	}

	void showPopup() {
		showPage(MeltedexConfig.baseUrl + "/popup");
	}

	void showBestScorePopup() {
		showPage(MeltedexConfig.baseUrl + "/best_score");
	}

	private void showPage(String url) {
		Intent intent = new Intent(context, MeltedexActivity.class);
		// The context may be the application rather than an Activity, and Android refuses
		// startActivity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	Context getContext() {
		return context;
	}

	String getSessionId() {
		return sessionId;
	}

	String getCookie() {
		return cookie;
	}

	String getApiKey() {
		return request.apiKey;
	}
}
