/*
 * Holds the upload bookkeeping for one media item: id, file path and size, upload time, attempt
 * count, status, progress, failure text, thumbnail and the socket used to upload it. Subclasses
 * report their media type by overriding getMediaType; the base returns a field that nothing here
 * ever sets, so it stays 0. Equality and hashing use only the item id, so items with the same id
 * match in collections even if their types or files differ.
 */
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
	private String uploadTime = "";
	private String filePath = "";
	private int uploadCount = 0;
	private String failReason = "";
	private int uploadStatus = 0;
	/**
	 * Public, so callers can write progress directly without going through setUploadProgress.
	 */
	public int uploadProgress = 0;

	private Bitmap thumbnail = null;
	private long fileSize = 0;
	private FileUploadSocket uploadSocket;

	
	public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getMediaType() {
		return mediaType;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getUploadCount() {
		return uploadCount;
	}

	public void setUploadCount(int uploadCount) {
		this.uploadCount = uploadCount;
	}

	public String getFailReason() {
		// setFailReason accepts null, but this getter maps it to "", so callers never get null.
		return failReason==null ? "" : failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(int uploadProgress) {
		this.uploadProgress = uploadProgress;
	}


	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap bmp) {
		this.thumbnail = bmp;
	}


	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public FileUploadSocket getUploadSocket() {
		return uploadSocket;
	}

	public void setUploadSocket(FileUploadSocket uploadSocket) {
		this.uploadSocket = uploadSocket;
	}
	

	@Override
	public boolean equals(Object item) {

		// Also returns false for null, because instanceof is false for null.
		if (!(item instanceof MediaItem)) {
			return false;
		}	
		
		return ((MediaItem)item).getItemId() == this.getItemId();
	}

	@Override
	public int hashCode() {
		// Uses the same id as equals, so equal items always hash the same.
		return getItemId();
	}
}
