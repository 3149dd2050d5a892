package com.evrelin.media.item;

import android.graphics.Bitmap;

import com.evrelin.core.FileUploadSocket;

/**
 * A class of the media item data structure. All media item should extend this class.
 *
 */
abstract public class MediaItem {
    
	private int itemId = 0;
	private int mediaType = 0;
	private String title = "";
	private String description = "";
	private int position = 0;
	private String path = "";
	private int duration = 0;
	public int status = 0;

	private Bitmap thumbnail = null;
	private long timestamp = 0;
	private FileUploadSocket entity;

	
	public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * Base value 0; PictureItem returns 1 and VideoItem 2.
     */
    public int getMediaType() {
		return mediaType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getPath() {
		// setPath accepts null, but this getter maps it to "", so callers never get null.
		return path==null ? "" : path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap bmp) {
		this.thumbnail = bmp;
	}


	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public FileUploadSocket getEntity() {
		return entity;
	}

	public void setEntity(FileUploadSocket entity) {
		this.entity = entity;
	}
	

	/**
	 * Identity is itemId alone: items with equal ids compare equal whatever their other fields.
	 */
	@Override
	public boolean equals(Object item) {

		if (!(item instanceof MediaItem)) {
			return false;
		}	
		
		return ((MediaItem)item).getItemId() == this.getItemId();
	}

	@Override
	public int hashCode() {
		return getItemId();
	}
}
