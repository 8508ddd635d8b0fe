/*
 * Mutable process-wide settings; the tests overwrite baseUrl to point at their local server.
 */
package com.meltedex.worker;

class MeltedexConfig {

	static String logTag = "meltedex";
	static String baseUrl = "http://localhost:8080";
	static String initVector = "meltedexworkeriv";
	static String cachedInfo;
}
