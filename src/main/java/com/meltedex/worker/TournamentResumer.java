/*
 * Asks the resume endpoint whether the current session is a tournament. Its request body comes
 * from the inherited buildAppData and buildRequestBody helpers, sent with Basic-auth and cookie
 * headers. isTournament returns the is_tournament value as a string. A false result or a missing
 * response becomes an exception for the caller.
 */
package com.meltedex.worker;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class TournamentResumer extends RequestHelper {

	public static String isTournament(ApiRequest request) throws Exception {
			ApiResponse rs = requestResume(request);
			if (rs != null) {
				JSONObject jsonObject = new JSONObject(rs.body);

				boolean result = jsonObject.getBoolean("result");
				if (result) {
					return jsonObject.getString("is_tournament");
				} else {
					// When the error key is also absent, getString throws a JSONException in place
					// of this message.
					throw new Exception("resume failed: " + jsonObject.getString("error"));
				}
			} else {
				throw new ApiException("resume failed");
			}
		}

		private static ApiResponse requestResume(ApiRequest request) throws Exception {

			JSONObject appData = buildAppData(request);
			JSONObject postData = buildRequestBody(request.requestInfo, appData);

			// The credentials are read back from the data object of the body built just above; the
			// cookie comes from the Meltedex singleton, which must already exist.
			Map<String, String> extraHeaders = buildHeaders(postData.getJSONObject("data").getString("user_id"),
				postData.getJSONObject("data").getString("application_id"),
				Meltedex.getReference().getCookie());
            
			String url = MeltedexConfig.baseUrl + "/" + "resume";
            ApiResponse rs = ApiClient.post(MeltedexConfig.initVector, request.apiKey, url, postData, extraHeaders);
			if (rs != null) {
				return rs;
			} else {
				throw new ApiException("init");
			}
		}

		/**
		 * Uses the same scheme as ScoreQueue: Basic "userId:appId" in Base64 without line breaks,
		 * plus the cookie and JSON headers.
		 */
		private static Map<String, String> buildHeaders(String userId, String appId, String cookie) {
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
