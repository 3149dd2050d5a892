/*
 * Uploads a file or bitmap to the configured TCP server in an exchange that can resume a partial
 * upload. The static upload methods build a header packet carrying JSON metadata, connect, send it
 * with sendWithWait and read a reply whose file length tells how many bytes the server already
 * holds. They then send an 11-byte content header, stream the remaining bytes from that offset and
 * call waitResult for the final answer. One instance wraps one socket, keeps the last streams it
 * obtained and shares one SendResultPacket that sendWithWait, receive and doReceive overwrite.
 * connectTcpServer must succeed before any send or read, and close releases the streams and the
 * socket.
 */
package com.evrelin.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evrelin.core.entity.UploadMediaInfo;
import com.evrelin.core.listener.OnFileUploadProgress;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.JSONHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

public class FileUploadSocketHelper {

    private Socket clientsocket = null;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Reply buffer reused by sendWithWait; each reply is taken from one read of at most 1024
     * bytes.
     */
    private byte[] receivebytes = new byte[1024];
    /**
     * Monitor that receive waits on and doReceive notifies; it also guards the writes to
     * msendResultPacket made in those two methods.
     */
    private Object receivesyncobject;
    /**
     * Shared result returned to callers; sendWithWait may change it in place or replace it, so a
     * packet returned earlier can change on a later call.
     */
    private SendResultPacket msendResultPacket = new SendResultPacket();

    public FileUploadSocketHelper() {
        receivesyncobject = new Object();
    }

    /**
     * Opens a new socket to the configured upload server and returns false instead of throwing on
     * any failure, such as an unreachable host or the connect timeout.
     */
    public boolean connectTcpServer() {
        boolean bretval = false;
        try {
            InetSocketAddress inetsock = new InetSocketAddress(AppConfig.getFileUploadServerIp(),
                    AppConfig.getFileUploadServerPort());
            clientsocket = new Socket();
            clientsocket.connect(inetsock, 10000); // 连接超时10秒钟
            clientsocket.setKeepAlive(true);
            // Read timeout follows the configured wait time. A setting of 0 keeps reads unbounded.
            clientsocket.setSoTimeout(AppConfig.getFileUploadWaitTime() * 1000);
            bretval = true;
        } catch (Exception e) {
            bretval = false;
            e.printStackTrace();
        }
        return bretval;
    }

    /**
     * Closes whichever streams were obtained, then the socket; null fields are skipped, and an
     * exception from an earlier close stops the later ones.
     */
    public void close() throws Exception {
        if (outputStream != null) {
            outputStream.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
        if (clientsocket != null) {
            clientsocket.close();
        }
    }

    /**
     * Writes and flushes without waiting for a reply; the upload methods use it for the content
     * header and the file chunks.
     */
    public void send(byte[] data, int len) throws Exception {
        this.outputStream = clientsocket.getOutputStream();
        this.outputStream.write(data, 0, len);
        this.outputStream.flush();
    }

    /**
     * Writes the data only when len is positive, then blocks on a single read and turns the reply
     * into a result: binary 0,1 means success, binary 0,2 means a server error with the stop flag
     * set, and anything else is decoded as UTF-8 text into a new packet.
     */
    public SendResultPacket sendWithWait(byte[] data, int len) throws Exception {
        if (len > 0) {
            this.outputStream = clientsocket.getOutputStream();
            this.outputStream.write(data, 0, len);
            this.outputStream.flush();
        }

        this.inputStream = clientsocket.getInputStream();
        // If no reply arrives within the read timeout set in connectTcpServer, the read throws and
        // the exception reaches the caller.
        int retlen = inputStream.read(receivebytes);

        if (retlen > 0) {
            if (retlen >= 2
                    && receivebytes[0] == 0
                    && (receivebytes[1] == 1 || receivebytes[1] == 2)) {

                if (receivebytes[0] == 0 && receivebytes[1] == 1) {
                    msendResultPacket.setResult(true);
                } else {
                    msendResultPacket.SetIsNeedStopUpload(true);
                    msendResultPacket.setResult(false);
                    msendResultPacket.setMessage("服务器出错");
                }
            } else {
                String ret = new String(receivebytes, 0, retlen, Charset.forName("utf-8"));
                msendResultPacket = new SendResultPacket(ret);
                // A text reply that parses as a failure but has an empty message is counted as
                // success, so only a failure with a message gets the stop flag that makes the
                // upload methods abort.
                if (!msendResultPacket.getResult() && TextUtils.isEmpty(msendResultPacket.getMessage())) {
                    msendResultPacket.setResult(true);
                }
                if (!msendResultPacket.getResult()) {
                    msendResultPacket.SetIsNeedStopUpload(true);
                }
            }

        } else {
            // read returns -1 when the server has closed the connection, and that is taken as
            // success.
            msendResultPacket.setResult(true);
            LogHelper.write("Upload File Socket Close by server.");
        }
        return msendResultPacket;
    }

    /**
     * Passing length 0 makes sendWithWait skip the write and only read the reply.
     */
    public SendResultPacket waitResult() throws Exception {
        return sendWithWait(null, 0);
    }

    /**
     * Waits for a reply with its own deadline: it presets a timeout failure, starts doReceive on a
     * new thread and waits up to the configured time, e.g. 30 seconds gives wait(30000). If no
     * notify comes in time, the preset failure is returned. A configured time of 0 becomes
     * wait(0), which waits until notified.
     */
    public SendResultPacket receive() throws Exception {
        synchronized (receivesyncobject) {
            msendResultPacket.setResult(false);
            msendResultPacket.setMessage("接收服务器确认信息超时。");
            // The thread is started while the lock is held, and doReceive must take the lock
            // before notifying, so its notify cannot fire before this wait has begun.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doReceive();
                }
            }).start();
            receivesyncobject.wait(AppConfig.getFileUploadWaitTime() * 1000);
        }

        return msendResultPacket;
    }

    /**
     * Runs on the background thread and reads once into its own buffer. A text reply becomes a new
     * packet that always has the stop flag set, with failure messages prefixed by "ServerError:".
     * End of stream counts as success, and an exception gives a failure carrying the exception
     * text. Each branch calls notifyAll to wake receive. A reply that arrives after receive has
     * timed out still replaces the shared packet.
     */
    private void doReceive() {
        try {
            byte[] receivebytes = new byte[1024];
            this.inputStream = clientsocket.getInputStream();
            int retlen = inputStream.read(receivebytes);
            if (retlen > 0) {
                synchronized (receivesyncobject) {
                    String ret = new String(receivebytes, 0, retlen, Charset.forName("utf-8"));
                    LogHelper.write("Receive Result:" + ret);
                    msendResultPacket = new SendResultPacket(ret);
                    msendResultPacket.SetIsNeedStopUpload(true);
                    if (!msendResultPacket.getResult()) {
                        msendResultPacket.setMessage("ServerError:" + msendResultPacket.getMessage());
                    }
                    receivesyncobject.notifyAll();
                }
            } else {
                LogHelper.write("doReceive ServerClose.");
                synchronized (receivesyncobject) {
                    msendResultPacket.setResult(true);
                    receivesyncobject.notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("FileUploadSocketHelper.doReceive Error:", e);
            synchronized (receivesyncobject) {
                msendResultPacket.setResult(false);
                msendResultPacket.setMessage(e.toString());
                receivesyncobject.notifyAll();
            }
        }
    }

    /**
     * Decodes one read with the platform default charset and returns null when the server has
     * closed the stream.
     */
    public String receiveString() throws Exception {
        String retval = null;
        byte[] receivebytes = new byte[1024];

        this.inputStream = clientsocket.getInputStream();
        int retlen = inputStream.read(receivebytes);
        if (retlen > 0) {
            retval = new String(receivebytes, 0, retlen);
        }
        return retval;
    }

    /**
     * Picture upload from a path; saveToDb selects the scaled JPEG re-encoding in uploadFile.
     */
    public static SendResultPacket uploadPicFile(Context context, String filepath, boolean saveToDb,
                                                 OnFileUploadProgress fileUploadListener) throws Exception {
        return uploadFile(context, filepath, true, saveToDb, fileUploadListener);
    }

    /**
     * Uploads the raw file bytes; isPic is false, so the bitmap branch that would need a Context
     * is never taken.
     */
    public static SendResultPacket uploadFile(String filepath, OnFileUploadProgress fileUploadListener)
            throws Exception {
        return uploadFile(null, filepath, false, false, fileUploadListener);
    }

    /**
     * Shared upload routine. The result starts as a failure and becomes true only when the final
     * reply reports success. Problems found before connecting, a failed connection and a
     * stop-flagged reply all return early, and the finally block releases the stream and the
     * socket on every exit.
     */
    private static SendResultPacket uploadFile(Context context, String filepath, boolean isPic, boolean saveToDb,
                                               OnFileUploadProgress fileUploadListener) throws Exception {
        SendResultPacket bret = new SendResultPacket();
        bret.setResult(false);

        long dw = 0;
        int socketreadlen = 0;

        FileUploadSocketHelper fush = null;
        InputStream inputstream = null;
        try {
            long time1 = System.currentTimeMillis();

            File f = new File(filepath);

            // A missing file returns before any connection is opened.
            if (!f.exists()) {
                bret.setResult(false);
                bret.setMessage("文件不存在");
                return bret;
            }
            String filename = f.getName();
            // Pictures saved to the database are decoded at the configured size, re-encoded as
            // JPEG at the configured quality and sent from memory, so the size sent is the JPEG
            // length, not the file length.
            if (isPic && saveToDb) {
                Bitmap bmp = ImageFileHelper.readBitmapAutoSize(context, filepath, AppConfig.getPicWidth(),
                        AppConfig.getPicHeight());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                bmp.compress(Bitmap.CompressFormat.JPEG, AppConfig.getPicCompressRate(), bos);

                bmp.recycle();
                inputstream = new ByteArrayInputStream(bos.toByteArray());
                bos.close();
            } else {
                inputstream = new FileInputStream(f);
            }

            String fileCreateTime = Util.DateFormat_yyyyMMddHHmmss.format(new Date(f.lastModified()));
            UploadMediaInfo mediaInfo = new UploadMediaInfo();
            mediaInfo.setUserName(CachedData.getInstance().getLoginUserInfo().getUserAccount());
            mediaInfo.setRemark("");
            mediaInfo.setCreateTime(fileCreateTime);
            mediaInfo.setFileName(filename);

            //发送基本信息
            byte[] filespack = JSONHelper.toJSON(mediaInfo).toString().getBytes("utf-8");
            // The length field counts the whole packet: the JSON plus 11 bytes of start flag,
            // length and two command bytes. For example, 200 bytes of JSON gives a 211-byte packet
            // whose length field holds 211, and the buffer is filled exactly.
            byte[] filespacklen = ByteConvert.ConvertIntToBytes(filespack.length + 11);
            ByteBuffer command = ByteBuffer.allocate(filespack.length + 11);
            command.put(FileUploadHelper.PacketStartFlag);
            command.put(filespacklen);
            command.put(new byte[] { 0x00, 10 });
            command.put(filespack);

            fush = new FileUploadSocketHelper();

            //连接tcp服务器
            boolean isconnectok = fush.connectTcpServer();
            if (!isconnectok) {
                bret.setResult(false);
                bret.setMessage("连接服务器失败,请重试！");
                return bret;
            }

            // 发命令
            SendResultPacket sendresult = fush.sendWithWait(command.array(), command.capacity());
            // The upload goes on unless the reply is a failure with the stop flag set; for
            // example, a binary 0,2 reply aborts with the message that sendWithWait set.
            if (sendresult != null && sendresult.getResult() || sendresult == null || !sendresult.GetIsNeedStopUpload()) {

            } else {
                bret.setResult(false);
                bret.setMessage(sendresult != null ? sendresult.getMessage() : "服务器没有回复消息");
                return bret;
            }

            // The server's file length is the resume offset. If the server holds 4096 bytes of a
            // 10000-byte stream, dw is 5904; an offset past the end clamps dw to 0, so the header
            // announces no data and nothing is streamed.
            long breakpoint = (int) sendresult.getFileLength();
            long allbytesLen = inputstream.available();
            dw = allbytesLen - breakpoint;
            if (dw < 0) {
                dw = 0;
            }
            if (fileUploadListener != null) {
                fileUploadListener.progress(breakpoint, allbytesLen);
            }

            // 发送文件内容包头
            ByteBuffer fileinfo_command = ByteBuffer.allocate(11);

            fileinfo_command.put(FileUploadHelper.PacketStartFlag);
            byte[] writelength = ByteConvert.ConvertIntToBytes((int) dw + 11);
            fileinfo_command.put(writelength);
            fileinfo_command.put(new byte[] { 0x00, 19 });
            fush.send(fileinfo_command.array(), fileinfo_command.capacity());

            // 准备发送文件内容
            if (dw > 0) {
                byte[] buf = new byte[1024 * 10];
                // Skips the bytes the server already has, then sends 10 KB chunks and reports
                // progress after each one.
                inputstream.skip((int) breakpoint);

                while ((socketreadlen = inputstream.read(buf)) > 0) {
                    fush.send(buf, socketreadlen);
                    breakpoint += socketreadlen;
                    if (fileUploadListener != null) {
                        fileUploadListener.progress(breakpoint, allbytesLen);
                    }
                }
                inputstream.close();
            }
            long time2 = System.currentTimeMillis();
            // 等待服务器确认前进度不到100%
            if (fileUploadListener != null) {
                // Holds progress just under full until the server confirms, e.g. 10000 bytes sent
                // is reported as 9990.
                fileUploadListener.progress((long) (breakpoint * 0.999), allbytesLen);
            }

            // The socket is closed before the reply is interpreted, and fush is set to null so the
            // finally block does not close it again.
            SendResultPacket sendresultpacket = fush.waitResult();
            fush.close();
            fush = null;
            LogHelper.write("uploadFile Socket Send UseTime=" + (time2 - time1));

            // Only a confirmed success reports full progress and sets the result to true.
            if (sendresultpacket != null && sendresultpacket.getResult()) { // 传输成功

                if (fileUploadListener != null) {
                    fileUploadListener.progress(allbytesLen, allbytesLen);
                }
                bret.setResult(true);
                bret.setMessage(sendresultpacket.getMessage());
                return bret;

            } else if (sendresultpacket != null && sendresultpacket.GetIsNeedStopUpload()) { // 传输失败
                bret.setResult(false);
                bret.setMessage(sendresultpacket != null ? sendresultpacket.getMessage() : "服务器没有回复消息");
                return bret;
            }
            inputstream.close();
            inputstream = null;
        } catch (SocketException se) {
            se.printStackTrace();
            LogHelper.writeException("uploadFile Error:", se);

            bret.setMessage("网络断开！");
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("uploadFile Error:", e);
            bret.setMessage("出现异常：" + e.toString());
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
            if (fush != null) {
                fush.close();
            }
        }

        return bret;
    }

    /**
     * Same exchange for an in-memory bitmap, which is always sent as JPEG and is scaled first when
     * saveToDb is set. The bitmap that was encoded is recycled, and that is the caller's own
     * bitmap when saveToDb is false.
     */
    public static SendResultPacket uploadPicFile(Context context, Bitmap bitmap, boolean saveToDb,
                                                 OnFileUploadProgress fileUploadListener) throws Exception {
        SendResultPacket bret = new SendResultPacket();
        bret.setResult(false);

        long dw = 0;
        int socketreadlen = 0;

        FileUploadSocketHelper fush = null;
        InputStream inputstream = null;
        try {
            long time1 = System.currentTimeMillis();

            ByteArrayOutputStream bos = null;
            try {
                if (saveToDb) {
                     bitmap = ImageFileHelper.readBitmapAutoSize(context, bitmap,
                            AppConfig.getPicWidth(), AppConfig.getPicHeight());
                }
                bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.getPicCompressRate(), bos);
                bitmap.recycle();
            } finally {
                if (bos != null) {
                    bos.close();
                }
            }
            // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
            inputstream = new ByteArrayInputStream(bos.toByteArray());

            // There is no source file, so a fixed file name is sent and the current time is used
            // as the creation time.
            String fileName = "111.jpg";
            String fileCreateTime = Util.getDateTime();
            UploadMediaInfo mediaInfo = new UploadMediaInfo();
            mediaInfo.setUserName(CachedData.getInstance().getLoginUserInfo().getUserAccount());
            mediaInfo.setRemark("");
            mediaInfo.setCreateTime(fileCreateTime);
            mediaInfo.setFileName(fileName);

            //发送基本信息
            byte[] filespack = JSONHelper.toJSON(mediaInfo).toString().getBytes("utf-8");
            byte[] filespacklen = ByteConvert.ConvertIntToBytes(filespack.length + 11);
            ByteBuffer command = ByteBuffer.allocate(filespack.length + 11);
            command.put(FileUploadHelper.PacketStartFlag);
            command.put(filespacklen);
            command.put(new byte[] { 0x00, 10 });
            command.put(filespack);

            fush = new FileUploadSocketHelper();

            //连接tcp服务器
            boolean isconnectok = fush.connectTcpServer();
            if (!isconnectok) {
                bret.setResult(false);
                bret.setMessage("连接服务器失败,请重试！");
                return bret;
            }

            // 发命令
            SendResultPacket sendresult = fush.sendWithWait(command.array(), command.capacity());
            // Same abort rule as the path-based upload: only a failure with the stop flag ends the
            // upload here.
            if (sendresult != null && sendresult.getResult() || sendresult == null || !sendresult.GetIsNeedStopUpload()) {

            } else {
                bret.setResult(false);
                bret.setMessage(sendresult != null ? sendresult.getMessage() : "服务器没有回复消息");
                return bret;
            }

            // The resume offset is applied to the encoded JPEG bytes, so a resume only matches
            // when the bitmap encodes to the same bytes as before.
            long breakpoint = (int) sendresult.getFileLength();
            long allbytesLen = inputstream.available();
            dw = allbytesLen - breakpoint;
            if (dw < 0) {
                dw = 0;
            }
            if (fileUploadListener != null) {
                fileUploadListener.progress(breakpoint, allbytesLen);
            }

            // 发送文件内容包头
            ByteBuffer fileinfo_command = ByteBuffer.allocate(11);

            fileinfo_command.put(FileUploadHelper.PacketStartFlag);
            byte[] writelength = ByteConvert.ConvertIntToBytes((int) dw + 11);
            fileinfo_command.put(writelength);
            fileinfo_command.put(new byte[] { 0x00, 19 });
            fush.send(fileinfo_command.array(), fileinfo_command.capacity());

            // 准备发送文件内容
            if (dw > 0) {
                byte[] buf = new byte[1024 * 10];
                inputstream.skip((int) breakpoint);

                while ((socketreadlen = inputstream.read(buf)) > 0) {
                    fush.send(buf, socketreadlen);
                    breakpoint += socketreadlen;
                    if (fileUploadListener != null) {
                        fileUploadListener.progress(breakpoint, allbytesLen);
                    }
                }
                inputstream.close();
            }
            long time2 = System.currentTimeMillis();
            // 等待服务器确认前进度不到100%
            if (fileUploadListener != null) {
                fileUploadListener.progress((long) (breakpoint * 0.999), allbytesLen);
            }

            // The final reply decides the result just as in the path-based upload; the socket is
            // closed first.
            SendResultPacket sendresultpacket = fush.waitResult();
            fush.close();
            fush = null;
            LogHelper.write("uploadFile Socket Send UseTime=" + (time2 - time1));

            if (sendresultpacket != null && sendresultpacket.getResult()) { // 传输成功

                if (fileUploadListener != null) {
                    fileUploadListener.progress(allbytesLen, allbytesLen);
                }
                bret.setResult(true);
                bret.setMessage(sendresultpacket.getMessage());
                return bret;

            } else if (sendresultpacket != null && sendresultpacket.GetIsNeedStopUpload()) { // 传输失败
                bret.setResult(false);
                bret.setMessage(sendresultpacket != null ? sendresultpacket.getMessage() : "服务器没有回复消息");
                return bret;
            }
            inputstream.close();
            inputstream = null;
        } catch (SocketException se) {
            se.printStackTrace();
            LogHelper.writeException("uploadFile Error:", se);

            bret.setMessage("网络断开！");
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("uploadFile Error:", e);
            bret.setMessage("出现异常：" + e.toString());
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
            if (fush != null) {
                fush.close();
            }
        }

        return bret;
    }

}
