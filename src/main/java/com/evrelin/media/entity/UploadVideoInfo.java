/*
 * Upload item with no fields of its own whose getType always returns 2, whatever was passed to
 * setType.
 */
package com.evrelin.media.entity;

public class UploadVideoInfo extends UploadMediaInfo {

  @Override
  public int getType() {
    return 2;
  }
}
