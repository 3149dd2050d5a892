/*
 * A picture upload that also carries an optional companion audio file path, a caption and an
 * UploadPicType, and reports media type 1. The path and caption start as empty strings; the pic
 * type starts null.
 */
package com.evrelin.media.item;

import com.evrelin.core.entity.UploadPicType;

public class PictureItem extends MediaItem {
	
	private String audioFilePath = "";
	private String caption = "";
	private UploadPicType picType ;
    

	@Override
	public int getMediaType() { return 1; }
	
	public String getAudioFilePath() { return audioFilePath; }
	
	public void setAudioFilePath(String audioFilePath) { this.audioFilePath = audioFilePath; }
	
	public String getCaption() { return caption; }
	
	public void setCaption(String caption) { this.caption = caption; }

	public UploadPicType getPicType() {
		return picType;
	}

	public void setPicType(UploadPicType picType) {
		this.picType = picType;
	}
}
