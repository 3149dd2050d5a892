/*
 * Holds the state of one media upload: its ID, type code, file location and size, attempt count,
 * failure text, status, progress, an optional preview bitmap and the socket helper tied to it.
 * Subclasses fix the type code. Instances compare and hash by ID alone, so hash-based collections
 * treat two items with the same ID as one entry, even when their other fields differ.
 */
package com.evrelin.media.entity;

import android.graphics.Bitmap;

import com.evrelin.core.FileUploadSocketHelper;

public abstract class UploadMediaInfo {

  private int ID = 0;
  private int Type = 0;
  private String UploadTime = "";
  private String FileUrl = "";
  private int UpLoadCount = 0;
  private String FailReason = "";
  private int UpLoadStatus = 0;
  /**
   * Public as well as reachable through the accessors, so progress can be written directly without
   * going through setUpLoadProgress.
   */
  public int UpLoadProgress = 0;
  private Bitmap Bitmap = null;
  private long FileSize = 0L;

  public int getID() {
    return ID;
  }

  public void setID(int id) {
    this.ID = id;
  }

  public int getType() {
    return Type;
  }

  public void setType(int type) {
    this.Type = type;
  }

  public String getUploadTime() {
    return UploadTime;
  }

  public void setUploadTime(String uploadTime) {
    this.UploadTime = uploadTime;
  }

  public String getFileUrl() {
    return FileUrl;
  }

  public void setFileUrl(String fileUrl) {
    this.FileUrl = fileUrl;
  }

  public int getUpLoadCount() {
    return UpLoadCount;
  }

  public void setUpLoadCount(int upLoadCount) {
    this.UpLoadCount = upLoadCount;
  }

  public String getFailReason() {
    // setFailReason accepts null, so a stored null is returned as an empty string and callers
    // never receive null from this getter.
    if (FailReason == null) {
      return "";
    } else {
      return FailReason;
    }
  }

  public void setFailReason(String failReason) {
    this.FailReason = failReason;
  }

  public int getUpLoadStatus() {
    return UpLoadStatus;
  }

  public void setUpLoadStatus(int upLoadStatus) {
    this.UpLoadStatus = upLoadStatus;
  }

  public int getUpLoadProgress() {
    return UpLoadProgress;
  }

  public void setUpLoadProgress(int upLoadProgress) {
    this.UpLoadProgress = upLoadProgress;
  }

  /**
   * Equality is by ID alone, whatever the subclass. Null or an object of another type is never
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UploadMediaInfo)) {
      return false;
    }
    return (((UploadMediaInfo) o).getID() == this.getID());
  }

  @Override
  public int hashCode() {
    // Hashes on the same ID that equals compares, so items that are equal also hash alike. Two
    // items left at the default ID of 0 are equal to each other.
    return getID();
  }

  public Bitmap getBitmap() {
    return Bitmap;
  }

  public void setBitmap(Bitmap bitmap) {
    this.Bitmap = bitmap;
  }

  public long getFileSize() {
    return FileSize;
  }

  public void setFileSize(long fileSize) {
    this.FileSize = fileSize;
  }

  /**
   * Set per item by callers; this class neither creates nor closes the helper.
   */
  private FileUploadSocketHelper fileUploadSocket;

  public FileUploadSocketHelper getFileUploadSocket() {
    return fileUploadSocket;
  }

  public void setFileUploadSocket(FileUploadSocketHelper fileUploadSocket) {
    this.fileUploadSocket = fileUploadSocket;
  }

}
