/*
 * Checked exception carrying either the failing step's name or the server's error text.
 */
package com.meltedex.worker;

class ApiException extends Exception {

	ApiException(String message) {
		super(message);
	}
}
