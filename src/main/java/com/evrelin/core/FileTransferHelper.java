/*
 * Moves files over the network synchronously: uploadLogFile sends a dated log file to the upload
 * server through FileUploadSocket in one framed packet, and downloadFile fetches a URL into a
 * local folder over HTTP. Both return a status string instead of throwing: upload gives "ok" or a
 * message, and download gives the saved path or an empty string. Both block the calling thread
 * until the transfer ends.
 */
package com.evrelin.core;

import android.text.TextUtils;

import com.evrelin.core.entity.UploadMediaInfo;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.JSONHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * 文件上传帮助类
 */
public class FileTransferHelper {
    /**
     * Five marker bytes written first in each upload header.
     */
    public static final byte[] packetHeader = new byte[]{(byte)0xFA, (byte)0xFB, (byte)0xFC, (byte)0xFD, (byte)0xFE};

    /**
     * 上传日志文件
     * 同步执行
     * @param date 日志日期
     */
    public static String uploadLogFile(String date){
        FileInputStream fileStream = null;
        FileUploadSocket socket = null;
        try{
            String path = LogHelper.getLogFileFullNameByDate(date);
            File file = new File(path);
            if(!file.exists())
                return "日志文件["+path+"]不存在";

            String fileName = file.getName();
            fileStream = new FileInputStream(file);
            int size = fileStream.available();

            String createTime = Util.DateFormat_yyyyMMddHHmmss.format(new Date(file.lastModified()));

            //构造文件信息
            UploadMediaInfo info = new UploadMediaInfo();
            info.setUserName(SessionState.getInstance().getUserInfo().getUserAccount());
            info.setCreateTime(createTime);
            info.setFileName(fileName);

            byte[] fileInfo = JSONHelper.toJSON(info).toString().getBytes("utf-8");
            // For example, a 200-byte info block and a 1000-byte log give a totalLength of 1215,
            // which includes the header itself.
            int totalLength = 15 + fileInfo.length + size;//15字节包头加上文件信息长度和文件长度

            byte[] totalLengthBytes = ByteConvert.ConvertIntToBytes(totalLength);
            byte[] fileInfoLengthBytes = ByteConvert.ConvertIntToBytes(fileInfo.length);

            //创建文件传送
            socket = new FileUploadSocket();
            // On a failed connection, the file is closed and a message returned before any bytes
            // are sent.
            if(!socket.connect()){
                fileStream.close();
                return "连接服务器失败,请重试！";
            }

            // Write order is the five marker bytes, the total length, the two fixed bytes 0x00
            // 0x04, then the info length.
            ByteBuffer headerBuffer  = ByteBuffer.allocate(15);
            headerBuffer.put(packetHeader);
            headerBuffer.put(totalLengthBytes);
            headerBuffer.put(new byte[]{(byte)0x00, (byte)0x04});
            headerBuffer.put(fileInfoLengthBytes);//媒体文件信息长度
            socket.write(headerBuffer.array(), headerBuffer.capacity());

            socket.write(fileInfo, fileInfo.length);

            byte[] bytes = new byte[1024];
            int length;
            // Streams the file in 1024-byte chunks after the JSON info, so the server receives
            // header, info and content in that order.
            while((length = fileStream.read(bytes)) > 0){
                socket.write(bytes, length);
            }
            fileStream.close();

            // A null reply maps to a fixed message, and a false result to the packet's own
            // message; the socket is closed either way.
            SendResultPacket sendResultPacket = socket.waitServerConfirm();
            socket.close();

            if(sendResultPacket == null || !sendResultPacket.getResult())
                return sendResultPacket == null ? "服务器没有回复消息" : sendResultPacket.getMessage();
        }catch (Exception exp){
            exp.printStackTrace();
            try{ if(fileStream != null) fileStream.close(); }catch (Exception ignored){}
            try{ if(socket != null) socket.close(); }catch (Exception ignored){}
            // Any exception closes the stream and socket if they were opened and returns
            // exp.toString() as the status.
            return exp.toString();
        }
        return "ok";
    }

    //下载文件(同步执行)
    public static String downloadFile(String fileUrl, String filePath) {
        File localFile = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream out = null;
        try {
            // An empty URL or folder returns "" at once, the same value a failure returns.
            if (TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(filePath))
                return "";
            String fullPath;
            // The local name is the last path segment of the URL; for example,
            // ".../files/report.pdf" is saved as filePath/report.pdf.
            String localFileName = new File(fileUrl).getName();
            File fileDir = new File(filePath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            fullPath = filePath + "/" + localFileName;
            localFile = new File(fullPath);
            // An existing file with that name is returned without any request, so each name is
            // fetched at most once.
            if (localFile.exists()) {
                return fullPath;
            }
            connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            // Allows 10 seconds to connect and 30 seconds between reads; a timeout lands in the
            // catch block.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            is = connection.getInputStream();

            localFile.createNewFile();
            out = new FileOutputStream(localFile);
            byte[] bytes = new byte[10240];
            int len;
            while ((len = is.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
            out.flush();
            out.close();

            /* 关闭连接 */
            is.close();
            connection.disconnect();
            return fullPath;
        } catch (Exception e) {
            e.printStackTrace();
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { if (is != null) is.close(); } catch (Exception ignored) {}
            if (connection != null) connection.disconnect();
            // The partial file is deleted so that a later call does not find it and return it as
            // already downloaded.
            if (localFile != null) localFile.delete();
            LogHelper.writeException("FileUploadHelper.downLoadFile Error", e);
            return "";
        }
    }
}
