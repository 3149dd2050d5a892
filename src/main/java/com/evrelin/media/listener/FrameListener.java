/*
 * Callback handing over a MediaItem frame with its index and pts value.
 */
package com.evrelin.media.listener;

import com.evrelin.media.item.MediaItem;

public interface FrameListener {
	public void onFrameReceived(MediaItem frame, long index, long pts);
}
