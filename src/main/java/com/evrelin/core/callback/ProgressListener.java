/*
 * Callback reporting progress as a current size against a total size.
 */
package com.evrelin.core.callback;

public interface ProgressListener {
	void onProgress(long currentSize, long totalSize);
}
