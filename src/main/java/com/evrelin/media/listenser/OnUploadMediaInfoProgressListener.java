/*
 * Callback that reports upload progress for one media item as a current amount and a total amount,
 * both longs.
 */
package com.evrelin.media.listenser;

import com.evrelin.media.entity.UploadMediaInfo;

public interface OnUploadMediaInfoProgressListener
{
    public void OnUploadMediaInfoProgress(UploadMediaInfo mediaInfo, long current, long total);
}
