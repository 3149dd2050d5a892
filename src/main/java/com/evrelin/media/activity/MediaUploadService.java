/*
 * Queues photo and video items and uploads them one at a time on a single background thread over a
 * FileUploadSocket, saving each attempt's outcome through MediaDBManager. start loads unfinished
 * items from the database into allTasks, the list shown to users, and waitingTasks, the work
 * queue. It then runs runUploadLoop, which walks waitingTasks, hands each item to uploadPhotoFile
 * or uploadVideoFile, and sleeps on lock between passes. addUploadTask and removeUploadTask change
 * the lists from other threads and wake the loop; removal sets status 4, which the upload methods
 * check between chunks. Progress and pending counts reach callers through FrameListener and
 * SizeListener callbacks, and progress callbacks run on the upload thread.
 */
package com.evrelin.media.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import com.evrelin.core.AppConfig;
import com.evrelin.core.FileTransferHelper;
import com.evrelin.core.FileUploadSocket;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.core.entity.UploadMediaInfo;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.main.support.AppContextHolder;
import com.evrelin.media.MediaDBManager;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.item.MediaItem;
import com.evrelin.media.item.PictureItem;
import com.evrelin.media.item.VideoItem;
import com.evrelin.media.listener.FrameListener;
import com.evrelin.media.listener.SizeListener;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.JSONHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// 上传状态: 1上传中 2成功 3失败 4已删除 5停止上传; 媒体类型: 1图片 2视频
public class MediaUploadService {
    /**
     * getUploadStatus() carries the upload state listed above, and getUploadCount() the number of
     * attempts so far.
     */
    private static MediaUploadService instance;
    /**
     * Used to read and scale photos and to check the Wi-Fi state for video uploads.
     */
    private Context context;
    private Thread uploadThread;
    /**
     * The work queue the loop walks by index. It is a CopyOnWriteArrayList, so other threads can
     * add items while a pass iterates without disturbing it.
     */
    private List<MediaItem> waitingTasks = new CopyOnWriteArrayList<MediaItem>();
    /**
     * Every known task, newest first, including failed and stopped ones. The pending counts given
     * to SizeListeners are computed from this list.
     */
    private List<MediaItem> allTasks = new CopyOnWriteArrayList<MediaItem>();
    private List<FrameListener> progressListeners = new ArrayList<FrameListener>();
    private List<SizeListener> waitListeners = new ArrayList<SizeListener>();
    /**
     * Retry cap that only photos obey. A video in status 3 is retried on every pass without limit.
     */
    private final int maxRetry = 10;
    /**
     * Upper bound, in milliseconds, on the loop's sleep between passes: 10 000 ms, which is 10
     * seconds.
     */
    private final long retryInterval = 10 * 1000;

    /**
     * The constructor does not start the upload loop, so callers must call start() afterwards, as
     * getInstance does.
     */
    public MediaUploadService(Context paramContext) {
        this.context = paramContext;
        // getInstance returns the most recently constructed service. Only one upload loop runs,
        // so an earlier service is stopped; the new one reloads the queue from the database.
        if (instance != null)
            instance.stop();
        instance = this;
    }

    /**
     * A screen opened before the main screen built the service gets one started here.
     */
    public static synchronized MediaUploadService getInstance() {
        // Synchronized, so two first calls cannot both build a service. The constructor stores
        // itself in instance, which is why the new object needs no assignment here.
        if (instance == null)
            new MediaUploadService(AppContextHolder.getInstance().getAppContext()).start();
        return instance;
    }

    public void start() {
        try {
            // Reset here so a service that was stopped can be started again.
            stopRequested = false;

            // The queue is filled before the thread exists, so the first pass already sees the
            // persisted tasks.
            loadTasksFromDb();

            // Each start creates a new thread, and it runs runUploadLoop until stopRequested is
            // set.
            uploadThread = new Thread(new Runnable() {
                public void run() {
                    runUploadLoop();
                }
            });
            uploadThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MediaUploadService.start Error:", e);
        }
    }

    public void stop() {
        try {
            // The flag is set before the notify and the interrupt, so a loop woken by either sees
            // it at its next check and returns.
            stopRequested = true;
            synchronized (lock) {
                lock.notifyAll();
            }
            // An interrupt during lock.wait raises InterruptedException. The loop's catch handles
            // it, and the loop then ends on the stopRequested check.
            uploadThread.interrupt();
            // Closes the socket of each waiting task that has one, including the task currently
            // being uploaded.
            for(MediaItem item:waitingTasks){
                if(item.getUploadSocket() != null)
                    item.getUploadSocket().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MediaUploadService.stop Error:", e);
        }
    }

    /**
     * 待上传文件列表，包括错误的
     */
    public List<MediaItem> getAllTasks() {
        // Returns the live list, not a copy. Because it is a CopyOnWriteArrayList, a caller that
        // iterates it sees a snapshot taken when the iteration began.
        return allTasks;
    }

    /**
     * 增加上传任务列表里添加上传任务
     */
    public void addUploadTask(MediaItem item){
        if(item==null)
            return;

        // contains relies on MediaItem equality, so adding the same item again changes neither
        // list. New items go to the front of allTasks, so it stays newest first.
        if(!allTasks.contains(item)){
            allTasks.add(0, item);
        }

        if(!waitingTasks.contains(item)){
            // Appended at the end, so a new task is handled after the tasks already waiting.
            waitingTasks.add(item);
        }

        notifyWaitListeners();

        // Wakes the loop from its retryInterval sleep, so a new task starts without waiting up to
        // 10 seconds.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * 将上传任务队列里的任务删除出去
     */
    public void removeUploadTask(MediaItem item) {
        if(item==null)
            return;

        try {
            // Set first, because the upload methods check for status 4 between chunks and return
            // as soon as they see it.
            item.setUploadStatus(4);
            MediaDBManager.deleteUploadMediaInfo(item.getItemId());

            // The item is not taken out of waitingTasks here. The loop removes everything in
            // finishedTasks only after its current pass, so a removal never shifts the index the
            // loop is using.
            if(!finishedTasks.contains(item))
                finishedTasks.add(item);

            allTasks.remove(item);

            // Closing the socket of an upload in progress stops the transfer; the status-4 checks
            // then end the upload method.
            if(item.getUploadSocket() != null)
                item.getUploadSocket().close();

            notifyWaitListeners();

            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MediaUploadService.removeUpLoadMediaInfo Error", e);
        }
    }

    private void loadTasksFromDb() {
        try {
            List<MediaItem> items = MediaDBManager.getUploadMediaInfo();
            // A null or empty result from the database leaves both lists unchanged and sends no
            // listener update.
            if (items != null && items.size() > 0) {
                allTasks.addAll(items);
                for (MediaItem item : items) {
                    // Queues items in status 0 or 1, photos in status 3 with fewer than maxRetry
                    // attempts, and videos in status 3 whatever their count. Successful, deleted
                    // and stopped items appear only in allTasks.
                    if (item.getUploadStatus() == 0 ||
                            item.getUploadStatus() == 1 ||
                            (item.getUploadStatus() == 3 && item.getMediaType() == 1 && item.getUploadCount() < maxRetry) ||
                            (item.getUploadStatus() == 3 && item.getMediaType() == 2)
                            ) {
                        // Each item is inserted at index 0, so the queue is in reverse database
                        // order. For example, eligible rows [A, B, C] become waitingTasks [C, B,
                        // A].
                        waitingTasks.add(0, item);
                    }
                }
                notifyWaitListeners();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MediaUploadService.getWaitUpLoadMediaInfoFromDB Error:", e);
        }
    }

    private boolean stopRequested = false;
    /**
     * Tasks that succeeded or were removed during a pass. They are removed from waitingTasks in
     * one step after the pass.
     */
    private List<MediaItem> finishedTasks = new CopyOnWriteArrayList<MediaItem>();

    /**
     * Repeats passes over waitingTasks until stopRequested is set. Any exception in a pass is
     * logged and the next pass begins, so the thread only ends when stop() sets the flag.
     */
    private void runUploadLoop() {
        for (; ; ) {
            if (stopRequested) {
                return;
            }
            try {
                // The size is read again on each step, so items that addUploadTask appends during
                // a pass are reached in the same pass.
                for (int i = 0; i < waitingTasks.size(); i++) {
                    MediaItem item = waitingTasks.get(i);
                    // Skips photos that used up their retries and items that succeeded, were
                    // removed or were stopped. Only status 0, 1 and 3 (within the photo limit) go
                    // on to an upload.
                    if ((item.getUploadStatus() == 3 && item.getMediaType() == 1 && item.getUploadCount() >= maxRetry)
                            || item.getUploadStatus() == 2
                            || item.getUploadStatus() == 4
                            || item.getUploadStatus() == 5
                            ) {
                        continue;
                    }
                    long curTime = System.currentTimeMillis();
                    String result = "";
                    // Marked as uploading before the attempt. The upload methods may change this
                    // status to 2, 4 or 5 before they return.
                    item.setUploadStatus(1);
                    if (item.getMediaType() == 1) {
                        // The count goes up before each attempt. For example, a photo at count 9
                        // becomes 10 on this attempt; if it fails it ends in status 3 with count
                        // 10, so later passes skip it and loadTasksFromDb will not queue it again.
                        item.setUploadCount(item.getUploadCount()+1);
                        result = uploadPhotoFile((PictureItem) item);

                        LogHelper.write("uploadPhotoFile result=" + result + ".UseTime=" + (System.currentTimeMillis() - curTime) + ".File=" + item.getFilePath());
                    } else if (item.getMediaType() == 2) {
                        // When videos may only be sent over Wi-Fi and Wi-Fi is off, no attempt is
                        // counted. The waiting message then fails the item into status 3, and it
                        // is tried again on every pass until Wi-Fi returns.
                        if (!VideoChatConfig.isWifiUploadOnly() || (VideoChatConfig.isWifiUploadOnly() && Util.isWifiConnected(context))) {
                            item.setUploadCount(item.getUploadCount()+1);
                            result = uploadVideoFile((VideoItem) item);

                            LogHelper.write("uploadVideoFile result=" + result + ".UseTime=" + (System.currentTimeMillis() - curTime) + ".File=" + item.getFilePath());
                        } else if (VideoChatConfig.isWifiUploadOnly() && !Util.isWifiConnected(context)) {
                            result = "等待Wifi链接";
                        }
                    }

                    // The upload methods return exactly "ok" only after the server's final reply
                    // reports success. Any other string is a failure message.
                    if ("ok".equals(result)) {
                        item.setUploadStatus(2);
                        if(!finishedTasks.contains(item))
                            finishedTasks.add(item);
                        // Success lowers the pending count right away, even though the item leaves
                        // waitingTasks only after the pass.
                        notifyWaitListeners();
                    } else {
                        // A status 5 set during the upload is kept, so a stopped task is not
                        // retried. The result message is stored through setFailReason. The progress call
                        // re-reports the last percentage (uploadProgress*100/100 leaves it unchanged)
                        // together with the failure.
                        if(item.getUploadStatus() != 5)
                            item.setUploadStatus(3);
                        item.setFailReason(result);
                        notifyProgress(item, item.getUploadProgress(), 100);
                    }
                    // Every item that reached an attempt is saved whatever the result, so a
                    // restart reloads its latest status, count and failure reason.
                    MediaDBManager.saveUploadMediaIsSuccess(item);
                }
                if(finishedTasks.size() > 0){
                    // An item that removeUploadTask deleted during its own upload is already in
                    // finishedTasks. It therefore leaves the queue here, whatever status the
                    // failure branch wrote.
                    waitingTasks.removeAll(finishedTasks);
                    finishedTasks.clear();
                }
                if (stopRequested)
                    break;
                // Sleeps until addUploadTask or removeUploadTask notifies the lock, or at most
                // retryInterval, so an empty queue does not spin and failed items are retried at
                // that pace.
                synchronized (lock) {
                    lock.wait(retryInterval);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.writeException("MediaUploadService.uploadMediaInfoTheadRun Error:", e);
            }
        }
    }

    /**
     * Sends one photo as a single packet and returns "ok" or a failure message. The packet holds a
     * 15-byte header, the recompressed JPEG, a 4-byte thumbnail length, the thumbnail bytes and
     * UTF-8 JSON metadata, and the server's final reply decides the result. In the wait-per-send
     * mode each piece goes through sendAndReceive and must get a successful reply. A reply that
     * asks to stop sets status 5.
     */
    private String uploadPhotoFile(PictureItem item) {
        InputStream filestream = null;
        FileInputStream thumbfilestream = null;
        FileUploadSocket uploadSocket = null;
        // Read once per attempt, so a changed setting takes effect from the next attempt.
        boolean waitConfigPerSend = AppConfig.isUploadFileWaitConfigPerSend();
        try {
            LogHelper.write("开始第" + item.getUploadCount() + "次上传图片文件：" + item.getFilePath());
            String filepath = item.getFilePath();
            String photoLat = "";
            String photoLong = "";
            //读取GPS信息
            double coords[] = new double[2];
            // EXIF coordinates come first. Without them the device's current GPS fix is used, and
            // without a fix both values are the string "0.0".
            boolean has = readExifLatLng(filepath, coords);
            if (!has) {
                LogHelper.write("get latlng from picture fail!");
                GPSInfo gpsInfo = PTTRunTime.getInstance().getGpsInfo();
                photoLat = "0.0";
                photoLong = "0.0";
                if (gpsInfo != null) {
                    photoLat = String.valueOf(gpsInfo.getLat());
                    photoLong = String.valueOf(gpsInfo.getLng());
                }
            } else {
                photoLat = String.valueOf(coords[0]);
                photoLong = String.valueOf(coords[1]);
            }
            String photoTakeTime = ImageFileHelper.getPhotoTakeTime(filepath);

            File fullImgFile = new File(filepath);
            // A missing file is set to status 5, which the loop keeps, so it is never tried again.
            if (!fullImgFile.exists()) {
                item.setUploadStatus(5);
                return "图片不存在";
            }
            String fileName = fullImgFile.getName();

            Bitmap tmp = null;
            // The photo is scaled to the configured size and recompressed. What gets sent is this
            // new JPEG, not the file on disk, and pictureSize counts its bytes.
            tmp = ImageFileHelper.readBitmapAutoSize(context, filepath, AppConfig.getPicWidth(), AppConfig.getPicHeight());
            byte[] data = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            tmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, AppConfig.getPicCompressRate(), bos);
            tmp.recycle();
            int pictureSize = bos.size();
            data = bos.toByteArray();
            filestream = new ByteArrayInputStream(data);
            bos.close();

            int thumbsize = 0;
            if (item.getUploadStatus() == 4) {
                return "上传任务被删除";
            }
            // getAudioFilePath holds the thumbnail's path. The size from available() is used as the
            // thumbnail length in the size field and in totalsize.
            if (!TextUtils.isEmpty(item.getAudioFilePath())) {
                thumbfilestream = new FileInputStream(item.getAudioFilePath());
                thumbsize = thumbfilestream.available();
            }

            // Metadata goes last on the wire, as UTF-8 JSON. Its byte length, not its character
            // count, goes into totalsize.
            UploadMediaInfo pic = new UploadMediaInfo();
            pic.setUserName(SessionState.getInstance().getUserInfo().getUserAccount());
            pic.setRemark(item.getCaption());
            pic.setCreateTime(photoTakeTime);
            pic.setFileName(fileName);
            pic.setLat(photoLat);
            pic.setLng(photoLong);
            if (item.getPicType() != null)
                pic.setPicType(item.getPicType().getId());
            String uploadPhotoInfo = JSONHelper.toJSON(pic).toString();
            Log.i("TEST", "uploadPhotoInfo " + uploadPhotoInfo);
            byte[] data2 = uploadPhotoInfo.getBytes("utf-8");

            // For example, a 100 000-byte JPEG, a 2 000-byte thumbnail and 300 bytes of JSON give
            // 100 000 + 15 + 4 + 2 000 + 300 = 102 319. This value is both the packet length field
            // and the denominator for progress.
            int totalsize = pictureSize + 15 //包头15字节
                    + 4 + thumbsize //缩略图
                    + data2.length; //json数据
            byte[] packetlength = ByteConvert.ConvertIntToBytes(totalsize);
            byte[] picturesize = ByteConvert.ConvertIntToBytes(pictureSize);
            byte[] thumbsize2 = ByteConvert.ConvertIntToBytes(thumbsize);
            notifyProgress(item, 0, totalsize);
            uploadSocket = new FileUploadSocket();
            // The socket is stored on the item so that stop() and removeUploadTask can close it
            // while this method is blocked on it.
            item.setUploadSocket(uploadSocket);

            if (uploadSocket.connect()) {
                if (item.getUploadStatus() == 4) {
                    return "上传任务被删除";
                }

                //将格式头写进buff里面
                java.nio.ByteBuffer buff = ByteBuffer.allocate(15);
                buff.put(FileTransferHelper.packetHeader);
                buff.put(packetlength);
                Log.i("TEST", "waitconfigpersend " + waitConfigPerSend);

                if(!waitConfigPerSend){
                    buff.put(new byte[]{(byte) 0x00, (byte) 0x02});
                }
                else {
                    buff.put(new byte[]{(byte) 0x00, (byte) 0x0C});
                }

                //图片大小
                buff.put(picturesize);
                // In plain mode the header is written without waiting. In the other mode a missing
                // reply or an unsuccessful reply ends the attempt with the server's message, or
                // with the no-reply message when there is no reply.
                if(!waitConfigPerSend) {
                    uploadSocket.write(buff.array(), buff.capacity());
                }else {
                    SendResultPacket resultPacket = uploadSocket.sendAndReceive(buff.array(), buff.capacity());
                    if(resultPacket == null || !resultPacket.getResult()) {
                        String message = resultPacket == null ? "服务器没有回复消息" : resultPacket.getMessage();
                        if(resultPacket != null && resultPacket.GetIsNeedStopUpload()){
                            item.setUploadStatus(5);
                        }
                        return message;
                    }
                }
                /**读取图片数据流并写入socket中**/
                int bufsize = 5 * 1024;
                byte[] container = new byte[bufsize];
                int currentSize = 0;
                // Progress counts the 15 header bytes as already sent. For example, with the total
                // of 102 319, the first report here is 15.
                int totalBegin = 0 + buff.capacity();
                notifyProgress(item, totalBegin, totalsize);
                do {
                    // A read that returns 0 or less closes the stream and leaves the loop. With a
                    // ByteArrayInputStream that happens only at the end of the data.
                    currentSize = filestream.read(container);
                    if (currentSize > 0) {
                        if(!waitConfigPerSend)
                            uploadSocket.write(container, currentSize);
                        else{
                            SendResultPacket resultPacket = uploadSocket.sendAndReceive(container, currentSize);
                            if(resultPacket == null || !resultPacket.getResult()) {
                                String message = resultPacket == null ? "服务器没有回复消息" : resultPacket.getMessage();
                                if(resultPacket != null && resultPacket.GetIsNeedStopUpload()){
                                    item.setUploadStatus(5);
                                }
                                return message;
                            }
                        }
                    } else {
                        filestream.close();
                        break;
                    }
                    totalBegin = totalBegin + currentSize;
                    notifyProgress(item, totalBegin, totalsize);

                    if (item.getUploadStatus() == 4) {
                        return "上传任务被删除";
                    }
                } while (true);

                if(waitConfigPerSend){
                    // The 4-byte thumbnail length is always sent, as 0 when there is no thumbnail,
                    // so the byte layout stays the same.
                    SendResultPacket resultPacket = uploadSocket.sendAndReceive(thumbsize2, thumbsize2.length);
                    if(resultPacket == null || !resultPacket.getResult()) {
                        String message = resultPacket == null ? "服务器没有回复消息" : resultPacket.getMessage();
                        if(resultPacket != null && resultPacket.GetIsNeedStopUpload()){
                            item.setUploadStatus(5);
                        }
                        return message;
                    }
                }else {
                    uploadSocket.write(thumbsize2, thumbsize2.length);
                }
                // These 4 bytes are added to the count without their own progress report. The next
                // chunk or the JSON step reports them.
                totalBegin = totalBegin + thumbsize2.length;
                // Thumbnail bytes follow in 5 KB chunks only when a thumbnail path was set.
                if (thumbfilestream != null) {
                    bufsize = 5 * 1024;
                    container = new byte[bufsize];
                    do {
                        currentSize = thumbfilestream.read(container);
                        if (currentSize > 0) {
                            if(!waitConfigPerSend) {
                                uploadSocket.write(container, currentSize);
                            }else {
                                SendResultPacket resultPacket = uploadSocket.sendAndReceive(container, currentSize);
                                if(resultPacket == null || !resultPacket.getResult()) {
                                    String message = resultPacket == null ? "服务器没有回复消息" : resultPacket.getMessage();
                                    if(resultPacket != null && resultPacket.GetIsNeedStopUpload()){
                                        item.setUploadStatus(5);
                                    }
                                    return message;
                                }
                            }
                        } else {
                            thumbfilestream.close();
                            break;
                        }
                        totalBegin = totalBegin + currentSize;
                        notifyProgress(item, totalBegin, totalsize);

                        if (item.getUploadStatus() == 4) {
                            return "上传任务被删除";
                        }
                    } while (true);
                }

                //写json
                if(waitConfigPerSend){
                    SendResultPacket resultPacket = uploadSocket.sendAndReceive(data2, data2.length);
                    if(resultPacket == null || !resultPacket.getResult()) {
                        String message = resultPacket == null ? "服务器没有回复消息" : resultPacket.getMessage();
                        if(resultPacket != null && resultPacket.GetIsNeedStopUpload()){
                            item.setUploadStatus(5);
                        }
                        return message;
                    }
                }
                else
                    uploadSocket.write(data2, data2.length);
                totalBegin = totalBegin + data2.length;
                // Reports 99.9 % of the bytes sent, so progress stays below 100 until the server
                // confirms. For example, 102 319 × 0.999 gives 102 216, which is 99 %.
                notifyProgress(item, (long) (totalBegin * 0.999), totalsize);

                if (item.getUploadStatus() == 4) {
                    return "上传任务被删除";
                }
                /**将图片数据流写入socket中E**/

                //返回包格式
                SendResultPacket dt = uploadSocket.receive();
                Log.i("TEST", "resultPacket " + (dt == null ? null : dt.toJson()));
                uploadSocket.close();

                if (item.getUploadStatus() == 4) {
                    return "上传任务被删除";
                }
                // On success the item is set to status 2 here as well, and a full 100 % progress
                // is reported.
                if(dt!=null && dt.getResult()==true){
                    item.setUploadStatus(2);
                    notifyProgress(item, totalsize, totalsize);
                    return "ok";
                }
                return dt==null?"服务器没有回复消息":dt.getMessage();
            }

            return "连接服务器失败,请重试！";
        } catch (SocketException ex) {
            ex.printStackTrace();
            LogHelper.writeException("uploadPhotoFile Error:", ex);
            return "网络断开！";
        } catch (Exception ex) {
            item.setUploadStatus(5);
            ex.printStackTrace();
            LogHelper.writeException("uploadPhotoFile Error:", ex);
            return "出现异常：" + ex.toString();
        } finally {
            // Runs after every return, including early ones, so the streams and the socket are
            // closed after each attempt.
            try {
                if (filestream != null)
                    filestream.close();
                if (thumbfilestream != null)
                    thumbfilestream.close();
                if (uploadSocket != null)
                    uploadSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends a video with resume support and returns "ok" or a failure message. A first packet
     * carries JSON metadata, and the server's reply gives how many bytes it already holds. A
     * second header announces the remaining length, and the file from that offset is streamed in
     * 10 KB chunks before the final reply is read. Declared to throw IOException because closing
     * the stream in finally can throw.
     */
    private String uploadVideoFile(VideoItem item) throws IOException {
        FileInputStream filestream = null;
        FileUploadSocket uploadSocket = null;
        boolean waitConfigPerSend = AppConfig.isUploadFileWaitConfigPerSend();
        try {
            LogHelper.write("开始第" + item.getUploadCount() + "次上传视频文件：" + item.getFilePath());
            long time1 = System.currentTimeMillis();
            String videoFilePath = item.getFilePath();
            String videoLatitude = "";
            String videoLongitude = "";
            // Videos take coordinates only from the current GPS fix, with "0.0" for both when
            // there is none.
            GPSInfo gpsInfo = PTTRunTime.getInstance().getGpsInfo();
            videoLatitude = "0.0";
            videoLongitude = "0.0";
            if (gpsInfo != null) {
                videoLatitude = gpsInfo.getLat();
                videoLongitude = gpsInfo.getLng();
            }

            File fullVideoFile = new File(videoFilePath);
            if (!fullVideoFile.exists()) {
                item.setUploadStatus(5);
                return "视频文件不存在";
            }
            String fileName = fullVideoFile.getName();

            // Removal is checked at each stage before and during the transfer, so a deleted item
            // stops early with the deletion message.
            if (item.getUploadStatus() == 4) {
                return "上传任务被删除";
            }

            //文件最后修改时间
            String createTime = Util.DateFormat_yyyyMMddHHmmss.format(new Date(fullVideoFile.lastModified()));
            UploadMediaInfo video = new UploadMediaInfo();
            video.setUserName(SessionState.getInstance().getUserInfo().getUserAccount());
            video.setRemark("");
            video.setCreateTime(createTime);
            // The item id is put before the file name, which keeps names apart when different
            // items share a file name.
            video.setFileName(item.getItemId() + "_" + fileName);
            video.setLat(videoLatitude);
            video.setLng(videoLongitude);
            byte[] gpsbuff = JSONHelper.toJSON(video).toString().getBytes("utf-8");

            int gpsbuffsize = gpsbuff.length;
            // The buffer is sized to the whole first packet: 11 header bytes plus the JSON bytes.
            // For example, 250 bytes of JSON give a packet of 261 bytes.
            int packetsize = gpsbuffsize + 11; //包头11字节+gps数据
            byte[] packetSize = ByteConvert.ConvertIntToBytes(packetsize);
            java.nio.ByteBuffer buff = ByteBuffer.allocate(packetsize);
            buff.put(FileTransferHelper.packetHeader);
            buff.put(packetSize);
            buff.put(new byte[]{(byte) 0x00, (byte) 0x0A});
            buff.put(gpsbuff);

            //初使化Socket连接
            uploadSocket = new FileUploadSocket();
            item.setUploadSocket(uploadSocket);
            if (uploadSocket.connect()) {
                int skipsize = 0;
                // 服务器返回已接收的文件长度，从该位置续传
                SendResultPacket dt = uploadSocket.sendAndReceive(buff.array(), buff.capacity());
                // The reply must succeed for the upload to go on. Otherwise its message, or the
                // no-reply message, is returned, and a reply that asks to stop sets status 5.
                if(dt != null && dt.getResult() == true) {
                    skipsize = (int) dt.getFileLength();
                }else {
                    String message = dt==null?"服务器没有回复消息":dt.getMessage();
                    if(dt!= null && dt.GetIsNeedStopUpload()){
                        item.setUploadStatus(5);
                    }
                    return message;
                }

                if (item.getUploadStatus() == 4) {
                    return "上传任务被删除";
                }
                filestream = new FileInputStream(fullVideoFile);
                byte[] packetsize2 = null;
                // available() on the freshly opened stream is used as the file length. For
                // example, 1 000 000 bytes with 400 000 already on the server leaves 600 000 to
                // send, and progress starts at 40 %.
                int available = filestream.available();
                int bufsize = available - skipsize; //剩余文件大小
                // If the server reports more bytes than the file holds, the remaining length is
                // clamped to 0 and no file data is sent.
                if(bufsize < 0) bufsize = 0;
                notifyProgress(item, skipsize, available);

                // The length field counts the 11 header bytes plus the remaining bytes. For the
                // example above that is 600 011.
                packetsize2 = ByteConvert.ConvertIntToBytes(
                        11 //包头11字节+剩余文件长度
                                + bufsize);
                java.nio.ByteBuffer buffsz = ByteBuffer.allocate(11);
                buffsz.put(FileTransferHelper.packetHeader);
                buffsz.put(packetsize2);
                // The command bytes differ by mode. In the wait-per-send mode the header goes
                // through sendAndReceive.
                if(!waitConfigPerSend){
                    buffsz.put(new byte[]{(byte) 0x00, (byte) 0x14});
                    uploadSocket.write(buffsz.array(), buffsz.capacity());
                }else{
                    buffsz.put(new byte[]{(byte) 0x00, (byte) 0x0D});
                    uploadSocket.sendAndReceive(buffsz.array(), buffsz.capacity());
                }

                if (item.getUploadStatus() == 4) {
                    return "上传任务被删除";
                }

                /**读取视频续传流并写入socket中**/
                int bufsize2 = 10 * 1024;
                byte[] container = new byte[bufsize2];
                int allsize = 0;
                int currentSize = 0;
                allsize = skipsize + allsize;

                // Skips the bytes the server already has, then streams the rest. Each chunk is
                // added to allsize, so progress is measured against the whole file.
                if(bufsize > 0) {
                    filestream.skip(skipsize); //跳过指定字节
                    do {
                        currentSize = filestream.read(container);
                        if (currentSize > 0) {
                            if(!waitConfigPerSend) {
                                uploadSocket.write(container, currentSize);
                            }else {
                                SendResultPacket resultPacket = uploadSocket.sendAndReceive(container, currentSize);
                                if(resultPacket == null || !resultPacket.getResult()) {
                                    String message = resultPacket == null ? "服务器没有回复消息" : resultPacket.getMessage();
                                    if(resultPacket != null && resultPacket.GetIsNeedStopUpload()){
                                        item.setUploadStatus(5);
                                    }
                                    return message;
                                }
                            }
                            allsize = allsize + currentSize;
                        } else {
                            filestream.close();
                            break;
                        }
                        notifyProgress(item, allsize, available);

                        if (item.getUploadStatus() == 4) {
                            return "上传任务被删除";
                        }
                    } while (true);
                }
                /**将视频续传流写入socket中E*/
                long time2 = System.currentTimeMillis();
                // Holds progress at 99.9 % until the final reply arrives, as in the photo upload.
                long mils = (long) (allsize * 0.999);
                long useTime = time2 - time1;
                notifyProgress(item, mils, available);
                //返回包格式
                dt = uploadSocket.receive();
                uploadSocket.close();
                LogHelper.write("uploadVideoFile Socket Send UseTime=" + (useTime));

                if (item.getUploadStatus() == 4) {
                    return "上传任务被删除";
                }

                // On a successful final reply the item is set to status 2 and 100 % is reported.
                if(dt != null && dt.getResult() == true){
                    item.setUploadStatus(2);
                    notifyProgress(item, available, available);
                    return "ok";
                }
                // A failed final reply that asks to stop sets status 5, so the loop will not retry
                // the item.
                if(dt!= null && dt.GetIsNeedStopUpload()){
                    item.setUploadStatus(5);
                }
                return dt==null?"服务器没有回复消息":dt.getMessage();
            }

            return "连接服务器失败,请重试！";
        } catch (SocketException ex) {
            ex.printStackTrace();
            LogHelper.writeException("uploadVideoFile Error:", ex);
            return "网络断开！";
        } catch (Exception ex) {
            item.setUploadStatus(5);
            ex.printStackTrace();
            LogHelper.writeException("uploadVideoFile Error:", ex);
            return "出现异常：" + ex.toString();
        } finally {
            // The stream and socket are closed here even after early returns. An IOException from
            // closing leaves the method.
            if (filestream != null)
                filestream.close();

            if (uploadSocket != null)
                uploadSocket.close();
        }
    }

    //Exif 信息读取
    private boolean readExifLatLng(String filepath, double coords[]) {
        try {
            ExifInterface exif = new ExifInterface(filepath);
            String latValue = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String lngValue = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

            if (latValue == null || latRef == null || lngValue == null || lngRef == null) {
                return false;
            }
            coords[0] = parseDMS(latValue, latRef);
            coords[1] = parseDMS(lngValue, lngRef);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("getPhotoLatLong Error:" + e.toString());
        }
        return false;
    }

    /**
     * Turns an EXIF rational string into signed decimal degrees. For example, "40/1,26/1,4610/100"
     * gives 40 + 26/60 + 46.1/3600 ≈ 40.446139, which becomes negative for the S or W reference.
     */
    private double parseDMS(String dms, String ref) {
        try {
            String[] splits = dms.split(",");
            String[] secnds = splits[0].split("/");
            double degrees = Double.parseDouble(secnds[0].trim()) / Double.parseDouble(secnds[1].trim());

            secnds = splits[1].split("/");
            double minutes = Double.parseDouble(secnds[0].trim()) / Double.parseDouble(secnds[1].trim());

            secnds = splits[2].split("/");
            double seconds = Double.parseDouble(secnds[0].trim()) / Double.parseDouble(secnds[1].trim());

            double result = degrees + (minutes / 60) + (seconds / 3600);

            if ((ref.equals("S") || ref.equals("W"))) {
                return -result;
            } else {
                return result;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The loop waits on this object, and add, remove and stop notify it. Field initializers run
     * before the constructor body, so lock exists before any method can use it.
     */
    private final Object lock = new Object();

    /**
     * 通知等待上传文件改变
     */
    public void notifyWaitListeners() {
        try {
            int photoCount = 0;
            int videoCount = 0;

            // Going backwards does not change the counts. A CopyOnWriteArrayList keeps each get
            // valid while other threads change the list.
            for(int i=allTasks.size()-1;i>=0;i--){
                if (allTasks.get(i).getMediaType() == 1 &&
                        allTasks.get(i).getUploadStatus() != 2 &&
                        allTasks.get(i).getUploadStatus() != 4) {
                    photoCount++;
                } else if (allTasks.get(i).getMediaType() == 2 &&
                        allTasks.get(i).getUploadStatus() != 2 &&
                        allTasks.get(i).getUploadStatus() != 4) {
                    videoCount++;
                }

            }

            // Each listener is called inside its own try block, so one failing listener does not
            // stop the others from being notified.
            for (SizeListener l : waitListeners) {
                try {
                    l.onSizeChanged(photoCount, videoCount);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MediaUploadService.performOnWaitUploadMediasChangedListener error", e);
        }
    }

    /**
     * Stores a whole percentage on the item, then passes the raw byte counts to listeners. For
     * example, 51 200 of 102 400 stores 50. total is the divisor, so callers pass a non-zero
     * value.
     */
    private void notifyProgress(MediaItem item, long current, long total) {
        item.setUploadProgress((int) (current * 100 / total));
        for (FrameListener l : progressListeners) {
            try {
                l.onFrameReceived(item, current, total);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void addOnUploadMediaInfoProgressListener(FrameListener listener) {
        // A listener that is already registered is not added twice, so it gets each event once.
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    public void removeOnUploadMediaInfoProgressListener(FrameListener listener) {
        progressListeners.remove(listener);
    }

    public void addOnWaitUploadMediasChangedListener(SizeListener listener) {
        if (!waitListeners.contains(listener)) {
            waitListeners.add(listener);
        }
    }

    public void removeOnWaitUploadMediasChangedListener(SizeListener listener) {
        // A null listener is ignored here.
        if (listener == null)
            return;

        waitListeners.remove(listener);
    }
}
