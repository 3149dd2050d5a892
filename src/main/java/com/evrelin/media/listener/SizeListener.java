/*
 * Callback reporting new width and height values when a size changes.
 */
package com.evrelin.media.listener;

public interface SizeListener {
	public void onSizeChanged(int width, int height);
}
