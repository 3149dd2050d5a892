/*
 * Lists the upload tasks held by MediaUploadService and keeps each row's thumbnail, size, progress
 * and status text up to date. onCreate builds the adapter from the service's task list and
 * registers a progress listener, which onDestroy removes. Each progress report goes to the
 * adapter's refreshItem on the UI thread. Rows are inflated once per position and cached. The
 * first time a position is drawn, a MediaThumbLoader thread reads the thumbnail and file size,
 * then calls refreshThumb on the UI thread. A tap opens the picture or video if its file still
 * exists, and a long press offers delete or, for failed items, a re-upload.
 */
package com.evrelin.media.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.media.item.MediaItem;
import com.evrelin.media.listener.FrameListener;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evrelin.talkback.R;

public class MediaUploadingActivity extends BaseSubActivity {
    /**
     * Assigned in onCreate before the progress listener is registered at the end of that method.
     */
    private MediaUploadingAdapter mmediaUploadingListAdapter;

    /**
     * Item under the most recent long press; the popup's click handler reads this field when a
     * menu entry is chosen, not when the menu was opened.
     */
    private MediaItem longclickuploadMediaInfo;
    /**
     * Holds the item from the latest progress report and is written on whichever thread delivers
     * that callback.
     */
    private MediaItem muploadMediaInfo;
    /**
     * Progress callbacks arrive off the UI thread, so the row refresh is posted through
     * runOnUiThread. The posted runnable refreshes the item passed to this callback, so each
     * report updates its own item.
     */
    private FrameListener myonUploadMediaInfoProgressListener = new FrameListener() {
        @Override
        public void onFrameReceived(final MediaItem mediaInfo, long current, long total) {
            muploadMediaInfo = mediaInfo;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mmediaUploadingListAdapter.refreshItem(mediaInfo);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_uploading);
        setActivityTitle("上传队列");

        ListView mediauploadinglist = (ListView) findViewById(R.id.listview_mediauploading);
        // The adapter keeps the list it is given and reads its size and items on every call, so
        // redraws show whatever that list holds at the time.
        mmediaUploadingListAdapter = new MediaUploadingAdapter(MediaUploadService.getInstance().getAllTasks());
        mediauploadinglist.setAdapter(mmediaUploadingListAdapter);
        mediauploadinglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MediaItem mediaInfo = (MediaItem) mmediaUploadingListAdapter.getItem(i);
                // getItem returns null for a position at or past the end of the list, so such a
                // tap does nothing.
                if (mediaInfo == null) return;

                // media type 1 is a picture, 2 is a video
                if (mediaInfo.getMediaType() == 1) {
                    // A missing file gets an alert instead of a viewer; items of any other media
                    // type ignore the tap.
                    if (!new File(mediaInfo.getFilePath()).exists()) {
                        AlertDialog dlg = new AlertDialog.Builder(MediaUploadingActivity.this).setMessage("该图片已经被删除！").create();
                        dlg.show();
                    } else {
                        Util.viewPic(MediaUploadingActivity.this, mediaInfo.getFilePath());
                    }
                } else if (mediaInfo.getMediaType() == 2) {
                    if (!new File(mediaInfo.getFilePath()).exists()) {
                        AlertDialog dlg = new AlertDialog.Builder(MediaUploadingActivity.this).setMessage("该视频已经被删除！").create();
                        dlg.show();
                    } else {
                        Util.viewMedia(MediaUploadingActivity.this, mediaInfo.getFilePath());
                    }
                }
            }
        });
        mediauploadinglist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longclickuploadMediaInfo = (MediaItem) mmediaUploadingListAdapter.getItem(position);
                PopupMenu popup = new PopupMenu(MediaUploadingActivity.this, view);
                // Menu entries carry no ids; the click handler below tells them apart by these
                // exact titles, so a title changed here must be changed there too.
                popup.getMenu().add("删除");
                // only failed uploads can be retried
                if (longclickuploadMediaInfo.getUploadStatus() == 5) {
                    popup.getMenu().add("重新上传");
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            if (menuItem.getTitle().toString().equals("删除")) {
                                MediaUploadService.getInstance().removeUploadTask(longclickuploadMediaInfo);
                            } else if (menuItem.getTitle().toString().equals("重新上传")) {
                                // Resetting uploadCount to 0 restarts the attempt counter shown in
                                // the row's status text before the item is queued again.
                                longclickuploadMediaInfo.setUploadStatus(0);
                                longclickuploadMediaInfo.setUploadCount(0);
                                MediaUploadService.getInstance().addUploadTask(longclickuploadMediaInfo);
                            }
                            // Runs after either action so the list redraws with the task removed
                            // or its reset status; any failure is only logged, and the menu still
                            // reports the click as handled.
                            mmediaUploadingListAdapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogHelper.writeException("delete media file error:", ex);
                        }
                        return true;
                    }
                });
                popup.show();
                // Returning true consumes the long press, so the item click listener does not also
                // open the file.
                return true;
            }
        });
        // Registered last, once the adapter exists; the matching removal is in onDestroy.
        MediaUploadService.getInstance().addOnUploadMediaInfoProgressListener(myonUploadMediaInfoProgressListener);
    }

    @Override
    protected void onDestroy() {
        // Taken out of the service before super.onDestroy, so the listener is no longer registered
        // once this activity is torn down.
        MediaUploadService.getInstance().removeOnUploadMediaInfoProgressListener(myonUploadMediaInfoProgressListener);
        super.onDestroy();
    }

    /**
     * Rows are kept in viewCache keyed by position and reused from there instead of from
     * convertView, so a position keeps the same View for the adapter's life. currentStatus is one
     * value shared by all items: the status of the last item passed to refreshItem.
     */
    private class MediaUploadingAdapter extends BaseAdapter {
        private List<MediaItem> items;
        private Map<Integer, View> viewCache = new HashMap<Integer, View>();
        private int currentStatus = 0;

        public MediaUploadingAdapter(List<MediaItem> items) {
            this.items = items;
        }

        /**
         * Example: item A reports status 1 twice; the first report differs from the stored 0, so
         * the list redraws and 1 is stored, and the second matches, so only the cached row's bar
         * and percent text change. If item B then reports 0, the stored 1 differs, so the list
         * redraws and 0 is stored. A repeated status other than 1 also redraws.
         */
        public void refreshItem(MediaItem item) {
            if (item == null) return;

            // a status change redraws the whole list; progress while uploading only updates the cached row
            if (currentStatus != item.getUploadStatus()) {
                currentStatus = item.getUploadStatus();
                notifyDataSetChanged();
            } else if (item.getUploadStatus() == 1) {
                // indexOf matches by equals and gives -1 for an item no longer in the list;
                // nothing is cached at -1, so that report changes no row.
                int index = items.indexOf(item);
                if (viewCache.containsKey(index)) {
                    View v = viewCache.get(index);
                    ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar_item_mediauploading);
                    TextView tv = (TextView) v.findViewById(R.id.textView_item_mediauploading_rate);
                    progress.setProgress(item.getUploadProgress());
                    tv.setText(item.getUploadProgress() + "%");
                }
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * Patches only a row already cached for the item's current index; if none is cached, the
         * next getView binds the stored thumbnail and size anyway.
         */
        public void refreshThumb(MediaItem mediaInfo) {
            if (mediaInfo == null) return;
            int index = items.indexOf(mediaInfo);
            if (viewCache.containsKey(index)) {
                View v = viewCache.get(index);
                ImageView view_thumb = (ImageView) v.findViewById(R.id.imageView_item_mediauploading_pic);
                view_thumb.setImageBitmap(mediaInfo.getThumbnail());
                TextView tv = (TextView) v.findViewById(R.id.textView_filesize);
                // The fileSize field holds the file length in bytes, set by MediaThumbLoader, and
                // that is what is formatted as the file size.
                if (tv != null) tv.setText(Util.getFileSize(mediaInfo.getFileSize()));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            // Only an index at or past the end gives null; the click handlers and getView rely on
            // that.
            if (items.size() <= index) return null;
            return items.get(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The first call for a position inflates a row, caches it and starts one MediaThumbLoader
         * thread for the item there; later calls take the cached row. Every call then rebinds all
         * fields from the item now at that position.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                MediaItem mediaInfo = (MediaItem) getItem(position);
                // Position past the end: the given view is returned unchanged.
                if (mediaInfo == null) return view;
                if (!viewCache.containsKey(position)) {
                    view = View.inflate(MediaUploadingActivity.this, R.layout.listviewitem_mediauploading, null);
                    viewCache.put(position, view);
                    new Thread(new MediaThumbLoader(mediaInfo)).start();
                } else {
                    view = viewCache.get(position);
                }
                ImageView view_thumb = (ImageView) view.findViewById(R.id.imageView_item_mediauploading_pic);
                ImageView view_videoflag = (ImageView) view.findViewById(R.id.imageView_item_mediauploading_videoflag);
                ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar_item_mediauploading);
                TextView tv = (TextView) view.findViewById(R.id.textView_item_mediauploading_status);
                TextView tvRate = (TextView) view.findViewById(R.id.textView_item_mediauploading_rate);
                TextView tvTime = (TextView) view.findViewById(R.id.textView_item_mediaupload_time);
                LinearLayout progresslayout = (LinearLayout) view.findViewById(R.id.linearlayout_item_mediaupload_progress);

                // Each space in the upload time becomes a line break, so a value with two
                // space-separated parts shows on two lines.
                tvTime.setText(mediaInfo.getUploadTime().replace(" ", "\n"));
                TextView filesize = (TextView) view.findViewById(R.id.textView_filesize);
                filesize.setText(Util.getFileSize(mediaInfo.getFileSize()));
                view_thumb.setImageBitmap(mediaInfo.getThumbnail());
                view_videoflag.setVisibility(mediaInfo.getMediaType() == 2 ? View.VISIBLE : View.GONE);
                // The bar runs from 0 to 100 because upload progress is a percentage, the same
                // number written to the rate label.
                progress.setMax(100);
                // Keeps the progress area from taking focus, since a focusable child in a ListView
                // row can stop the row's own click and long-click events.
                progresslayout.setFocusable(false);
                progress.setProgress(mediaInfo.getUploadProgress());
                tvRate.setText(mediaInfo.getUploadProgress() + "%");
                // Status codes as displayed: 0 queued, 1 uploading, 2 succeeded, 3 waiting to
                // retry, 4 deleted, 5 failed. Any other code leaves whatever text this cached row
                // held from its previous binding.
                switch (mediaInfo.getUploadStatus()) {
                    case 0:
                        tv.setText("排队中[第" + mediaInfo.getUploadCount() + "次]");
                        break;
                    case 1:
                        tv.setText("上传中[第" + mediaInfo.getUploadCount() + "次]");
                        break;
                    case 5:
                        tv.setText("上传失败！\n" + mediaInfo.getFailReason());
                        break;
                    case 2:
                        tv.setText("上传成功[第" + mediaInfo.getUploadCount() + "次]");
                        break;
                    case 3:
                        // For waiting-to-retry, uploadCount + 1 is shown, i.e. the number of the next
                        // attempt.
                        tv.setText("等待重试[" + (mediaInfo.getUploadCount() + 1) + "]\n" + mediaInfo.getFailReason());
                        break;
                    case 4:
                        tv.setText("已删除");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.writeException("MediaUploadingActivity.getView Error", e);
            }
            return view;
        }
    }

    /**
     * Runs on its own thread, started from getView; it fills the item's 60 by 60 thumbnail and its
     * file size, then asks the adapter to patch the row on the UI thread.
     */
    class MediaThumbLoader implements Runnable {
        public MediaThumbLoader(MediaItem mediaInfo) {
            this.mediaInfo = mediaInfo;
        }

        private MediaItem mediaInfo;

        @Override
        public void run() {
            try {
                // An item that already has a thumbnail is not reloaded and its file size is not
                // re-read; the row refresh below still runs.
                if (mediaInfo.getThumbnail() == null) {
                    if (mediaInfo.getMediaType() == 1) {
                        Bitmap bm = ImageFileHelper.readBitmapAutoSize(MediaUploadingActivity.this, mediaInfo.getFilePath(), 60, 60);
                        mediaInfo.setThumbnail(bm);
                    } else if (mediaInfo.getMediaType() == 2) {
                        Bitmap bm = ImageFileHelper.createVideoThumbnail(mediaInfo.getFilePath(), 60, 60);
                        mediaInfo.setThumbnail(bm);
                    }
                    File file = new File(mediaInfo.getFilePath());
                    // A missing file leaves fileSize as it was.
                    if (file.exists()) mediaInfo.setFileSize(file.length());
                }

                // View changes must happen on the UI thread, so the row patch is posted there, and
                // its failures are logged apart from loading failures.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mmediaUploadingListAdapter.refreshThumb(mediaInfo);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogHelper.writeException("MediaUploadingActivity.refreshMediaThum Error", ex);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.writeException("MediaUploadingActivity.GetThumPicRunnable Error", ex);
            }
        }
    }
}
