/*
 * Adds only media type 2 to the base item.
 */
package com.evrelin.media.item;

public class VideoItem extends MediaItem {
	
	@Override
	public int getMediaType() { return 2; }

}
