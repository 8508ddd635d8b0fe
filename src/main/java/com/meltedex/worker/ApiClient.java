/*
 * Encrypts a JSON body with AES in CBC mode, using the API key and a given IV, and POSTs it
 * Base64-encoded with the given headers. A 200 reply comes back as its whole body text plus any
 * Set-Cookie header; any other status gives null.
 */
package com.meltedex.worker;

import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class ApiClient {

	static ApiResponse post(String initVector, String apiKey, String url, JSONObject body, Map<String, String> headers) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key and IV are taken as raw UTF-8 bytes, so the API key must be 16, 24 or 32 bytes
		// and the IV 16, like the 16-character "meltedexworkeriv"; other lengths make init throw.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiKey.getBytes("UTF-8"), "AES"), new IvParameterSpec(initVector.getBytes("UTF-8")));
		byte[] payload = Base64.encode(cipher.doFinal(body.toString().getBytes("UTF-8")), Base64.NO_WRAP);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			out.write(payload);
			out.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The "\A" delimiter makes next() return the whole stream as one token, and an empty
			// body throws NoSuchElementException.
			String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			return new ApiResponse(answer, connection.getHeaderField("Set-Cookie"));
		} finally {
			connection.disconnect();
		}
	}
}
