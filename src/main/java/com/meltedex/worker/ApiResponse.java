/*
 * Holds a reply body and its Set-Cookie header, which is null when the server sent none.
 */
package com.meltedex.worker;

class ApiResponse {

	String	body;
	String	cookie;

	ApiResponse(String body, String cookie) {
		this.body = body;
		this.cookie = cookie;
	}
}
