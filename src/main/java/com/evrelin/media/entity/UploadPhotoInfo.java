/*
 * Upload item that adds an audio file location, a remark and a picture type to the shared upload
 * fields, and always reports type code 1.
 */
package com.evrelin.media.entity;

import com.evrelin.core.entity.UploadPicType;

public class UploadPhotoInfo extends UploadMediaInfo {

  private String AudioFileUrl = "";
  private String Remark = "";
  private UploadPicType mPicType;

  @Override
  public int getType() {
    return 1;
  }

  public String getAudioFileUrl() {
    return AudioFileUrl;
  }

  public void setAudioFileUrl(String audioFileUrl) {
    this.AudioFileUrl = audioFileUrl;
  }

  public String getRemark() {
    return Remark;
  }

  public void setRemark(String remark) {
    this.Remark = remark;
  }

  public UploadPicType getPicType() {
    return mPicType;
  }

  public void setPicType(UploadPicType picType) {
    this.mPicType = picType;
  }

}
