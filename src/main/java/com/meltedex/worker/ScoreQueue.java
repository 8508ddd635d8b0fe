/*
 * Collects score JSON objects in an unbounded queue and posts them one at a time to the save_score
 * endpoint from a single background thread. sharedInstance creates one process-wide instance
 * lazily. enqueueScore adds a score and calls processQueue, which starts the worker when none
 * exists, or interrupts a sleeping worker once the network is back. The worker waits while offline
 * and attaches the current session id. On any failure it puts the score back, sleeps and re-runs
 * init. It exits when the queue empties and clears postThread, so the next enqueue starts a new
 * worker.
 */
package com.meltedex.worker;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

class ScoreQueue {

	/**
	 * Stays null until the first non-null score arrives; until then processQueue does nothing.
	 */
	private BlockingQueue<JSONObject>	scoreQueue;
	/**
	 * The worker sets this back to null itself, so other threads read it through volatile.
	 */
	private volatile Thread									postThread;
	private Meltedex												meltedex;
	private static ScoreQueue instance;

	/**
	 * The argument is used only by the call that creates the instance; later calls ignore it.
	 */
	public static ScoreQueue sharedInstance(Meltedex meltedex) {
		if (instance != null) return instance;
		synchronized (ScoreQueue.class) {
			if (ScoreQueue.instance == null) {
				instance = new ScoreQueue(meltedex);
			}
		}
		return instance;
	}
	
	private ScoreQueue(Meltedex meltedex) {
		this.meltedex = meltedex;
	}

	/**
	 * A null score adds nothing but still runs processQueue, which can start or wake a worker for
	 * scores already queued.
	 */
	void enqueueScore(JSONObject param) {
		if (param != null) {
			Logger.debug(MeltedexConfig.logTag, "score received " + param);
			if (this.scoreQueue == null) {
				this.scoreQueue = new LinkedBlockingQueue<JSONObject>();
				Logger.debug("meltedex", "queue initialised");
			}
			this.scoreQueue.add(param);
			Logger.debug("meltedex", "score added to queue");
		}
		this.processQueue();
	}

	/**
	 * Synchronized on the instance so that two concurrent enqueues cannot both find postThread
	 * null and start two workers.
	 */
	private synchronized void processQueue() {
		// Wake a sleeping worker so queued scores are posted once the network is back
		if (this.scoreQueue != null && (this.scoreQueue.size() > 0) && DeviceUtils.isNetworkAvailable(meltedex.getContext()) && this.postThread != null && Thread.State.TIMED_WAITING == this.postThread.getState()) {
			this.postThread.interrupt();
		}

		if (this.postThread == null && this.scoreQueue != null) {
			postThread = new Thread(new Runnable() {

				@Override
				public void run() {
					JSONObject current = null;

					do {

						try {
							Logger.debug(MeltedexConfig.logTag, "getting from queue: " + scoreQueue);
							if (DeviceUtils.isNetworkAvailable(meltedex.getContext())) {
								// The loop only continues while the queue is non-empty, so with
								// this single consumer take normally returns at once.
								current = scoreQueue.take();
								if (current == null) continue;
								String sessionId = meltedex.getSessionId();
								// Without a session id the score goes through the exception path
								// below and is put back in the queue.
								if (null != sessionId) {
									current.put("session_id", sessionId);
								} else {
									Log.e(MeltedexConfig.logTag, "score will be posted in a while");
									throw new Exception("Session id null in memory.");
								}
								postScore(current);
							} else {
								try {
									Logger.debug(MeltedexConfig.logTag, "thread sleeping again");
									// Offline, the worker polls every 5 s; the queue stays
									// non-empty, so the loop keeps going.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
								}
							}

						} catch (Exception e) {
							// A re-added score goes to the tail, so after a failure scores can be
							// posted out of their original order.
							Logger.debug(MeltedexConfig.logTag, e + " Adding score back to queue: " + current);
							if (current != null) scoreQueue.add(current);
							try {
								Logger.debug(MeltedexConfig.logTag, "thread sleeping");
								// 20 s back-off; processQueue interrupts this sleep early when the
								// network returns and scores are waiting.
								Thread.sleep(20000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							} finally {
								if (DeviceUtils.isNetworkAvailable(meltedex.getContext())) {
									try {
										Logger.debug(MeltedexConfig.logTag,"jordan");
										// Runs before the next attempt; its own failures are only
										// logged.
										meltedex.localInit();
									}catch(Exception ex){
										Logger.error(MeltedexConfig.logTag, ex.getMessage());
									}
								}
							}
						} finally {
							// Cleared on every pass so that a later failure before take cannot
							// re-add a score that was already posted or re-added.
							current = null;
						}
					} while (scoreQueue != null && scoreQueue.size() > 0);

					Logger.debug(MeltedexConfig.logTag, "while loop finished");
					// Cleared before the final size check, so the processQueue call below can
					// start a fresh worker.
					postThread = null;
					Logger.debug(MeltedexConfig.logTag, "thread exiting");
					// A score queued after the loop's last check found this thread still set
					if (scoreQueue.size() > 0) processQueue();
				}
			});
			postThread.start();
			Logger.debug(MeltedexConfig.logTag, "thread started: " + postThread);
		} else {
			Logger.debug(MeltedexConfig.logTag, "thread already running");
		}
	}

	/**
	 * Reads data.user_id, data.application_id and data.score from the parameters. Missing keys, a
	 * response with no result flag, or a null response all throw, so the worker puts the score
	 * back and retries.
	 */
	private void postScore(JSONObject postParameters) throws JSONException, ClientProtocolException, IOException, Exception {

		String url = MeltedexConfig.baseUrl + "/" + "save_score";
		Logger.debug(MeltedexConfig.logTag, postParameters.toString());
		
		Map<String,String> extraHeaders = buildHeaders(
			postParameters.getJSONObject("data").getString("user_id"),
			postParameters.getJSONObject("data").getString("application_id"),
			meltedex.getCookie());

		ApiResponse rs = ApiClient.post(MeltedexConfig.initVector, meltedex.getApiKey(), url, postParameters, extraHeaders);

		if (rs != null) {

			String score = postParameters.getJSONObject("data").getString("score");
			JSONObject jsonObject = new JSONObject(rs.body);

			boolean result = jsonObject.getBoolean("result");
			if (result) {
				Logger.scoreSuccessfullyPosted(MeltedexConfig.logTag, score);
				try{
					// A missing popup flag is caught here, so a score that was posted is not
					// queued again.
					boolean isShowPopup = jsonObject.getBoolean("is_show_popup");
					if(isShowPopup){
						meltedex.showBestScorePopup();
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			} else {
				int code = jsonObject.getInt("code");
				String error = null;
				try {
					error = jsonObject.getString("msg");
				} catch (Exception e) {
				}

				if (error == null) {
					error = "Score " + score + " could not be posted.";
				}
				if (error != null) {
					Logger.error(MeltedexConfig.logTag, error);
				}

				if (code == 3000) {
					meltedex.showPopup();
				} else if (code == 2500) {
					// Called from the worker thread, so processQueue finds postThread still set
					// and only logs; the running loop picks up the re-added score.
					enqueueScore(postParameters);
				}
			}
		} else {
			throw new ApiException("save_score");
		}
	}

	/**
	 * Basic credentials are "userId:appId" in Base64 without line breaks; for example "u1:a9"
	 * becomes "Basic dTE6YTk=".
	 */
	private Map<String, String> buildHeaders(String userId, String appId, String cookie) {
		Map<String, String> map = new HashMap<String, String>();
		String combined = userId + ":" + appId;
		String basic = Base64.encodeToString(combined.getBytes(), Base64.NO_WRAP);
		combined = "Basic " + basic;
		map.put("Authorization", combined);
		map.put("Cookie", cookie);
		map.put("Content-Type", "application/json");
		map.put("Accept", "application/json");

		return map;
	}
}
