/*
 * Callback that passes two counts, a total and a maximum, when the set of items waiting for upload
 * changes.
 */
package com.evrelin.media.listenser;

public interface OnWaitUploadMediasChangedListener
{
    public void OnWaitUploadMediasChanged(int total, int maxconunt);
}
