/*
 * Callback reporting the new integer index whenever that index changes.
 */
package com.evrelin.media.listener;

public interface IndexListener {
	public void onIndexChanged(int index);
}
