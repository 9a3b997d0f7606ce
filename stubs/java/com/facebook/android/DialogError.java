/* Stand-in for the Facebook SDK's dialog error (outside code that can't be had here). */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's constructor also takes an error code and failing URL; this one keeps only the
	 * message.
	 */
	public DialogError(String message) {
		super(message);
	}
}
