/* Stand-in for the Facebook SDK's error (outside code that can't be had here): unchecked. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
