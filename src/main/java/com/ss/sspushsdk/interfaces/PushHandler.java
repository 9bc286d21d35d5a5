/*
 * Callback reporting whether an operation succeeded, plus a result string.
 */
package com.ss.sspushsdk.interfaces;

public interface PushHandler {
	public void onComplete(boolean success, String result);
}
