/*
 * Callback with no arguments, signalling that an operation has completed.
 */
package com.evrelin.media.listener;

public interface CompleteListener {
	public void onComplete();
}
