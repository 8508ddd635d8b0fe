/*
 * Builds request bodies shaped like {"request_info": {"device_os": "android"}, "data": {"user_id":
 * "user-1", "application_id": "app-1"}}. Callers may add fields such as score to data before
 * wrapping it.
 */
package com.meltedex.worker;

import org.json.JSONException;
import org.json.JSONObject;

class RequestHelper {

	static JSONObject buildAppData(ApiRequest request) throws JSONException {
		JSONObject appData = new JSONObject();
		appData.put("user_id", request.userId);
		appData.put("application_id", request.applicationId);
		return appData;
	}

	static JSONObject buildRequestBody(JSONObject requestInfo, JSONObject appData) throws JSONException {
		JSONObject body = new JSONObject();
		body.put("request_info", requestInfo);
		body.put("data", appData);
		return body;
	}
}
