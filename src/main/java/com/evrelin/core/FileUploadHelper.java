/*
 * Moves files between the device and servers. uploadLogFile streams a dated log file over the TCP
 * client from FileUploadSocketHelper as a framed packet, and downLoadFile fetches a URL over HTTP
 * into a local directory. Both report the outcome through the returned string instead of throwing:
 * the upload gives "ok", the server's message or error text, and the download gives the saved path
 * or an empty string.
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

public class FileUploadHelper {
    /**
     * Five fixed bytes written first in every upload packet header.
     */
    public static final byte[] PacketStartFlag = new byte[]{(byte)0xFA,(byte)0xFB,(byte)0xFC,(byte)0xFD,(byte)0xFE};
    /**
     * 上传日志到服务器
     * @param dateStr 需要上传的日志日期
     * @return "ok" 或错误消息
     */
    public static String uploadLogFile(String dateStr)throws Exception{
        FileInputStream fis=null;
        FileUploadSocketHelper client=null;
        try {
            String filename=LogHelper.getLogFileFullNameByDate(dateStr);
            File file=new File(filename);
            if(!file.exists()) return "日志文件["+filename+"]不存在";
            String strFileName = file.getName();
            fis=new FileInputStream(file);
            int fileLen= fis.available();
            //获取最后的修改时间
            String strCreateTime = Util.DateFormat_yyyyMMddHHmmss.format(new Date(file.lastModified()));

            //存储文件信息 JSON
            UploadMediaInfo uploadMediaInfo = new UploadMediaInfo();
            // The account comes from the session user; if none is set, the resulting exception is
            // caught below and returned as text.
            uploadMediaInfo.setUserName(CachedData.getInstance().getLoginUserInfo().getUserAccount());
            uploadMediaInfo.setCreateTime(strCreateTime);
            uploadMediaInfo.setFileName(strFileName);
            byte[] headBuff= JSONHelper.toJSON(uploadMediaInfo).toString().getBytes("utf-8");//json信息
            byte[] headLenByte=ByteConvert.ConvertIntToBytes(headBuff.length);//json信息长度

            // The total counts the 15-byte header, the JSON and the file; for example, 120 bytes
            // of JSON and a 4000-byte log give 4135.
            byte[] datalenByte=ByteConvert.ConvertIntToBytes(headBuff.length+15+fileLen);//总数据长度，含包头、json信息和文件数据
            byte[] typeByte=new byte[]{0,4};
            byte[] subTypeByte=headLenByte;//json信息长度

            client=new FileUploadSocketHelper();
            if(!client.connectTcpServer()) {
                fis.close();
                return "连接服务器失败,请重试！";
            }


            // The header fills exactly 15 bytes: 5 flag bytes, the 4-byte total length, the 2-byte
            // type {0,4}, then the 4-byte JSON length carried in the sub-type slot.
            ByteBuffer writerByBuffer=ByteBuffer.allocate(15);//包头：起始标记、总长度、类型、json信息长度
            writerByBuffer.put(PacketStartFlag);
            writerByBuffer.put(datalenByte);
            writerByBuffer.put(typeByte);
            writerByBuffer.put(subTypeByte);

            // The order is fixed: header, then JSON, then the file bytes in 1 KB chunks, and the
            // server's reply is read only after everything has been sent.
            client.send(writerByBuffer.array(),writerByBuffer.capacity());
            client.send(headBuff,headBuff.length);

            byte[] buff=new byte[1024];
            int count=0;
            while ((count=fis.read(buff))>0)
            {
                client.send(buff,count);
            }
            fis.close();
            // A null reply becomes "no reply" text; otherwise the reply's result flag decides
            // between "ok" and its message.
            SendResultPacket res=client.receive();
            client.close();
            if(res!=null&& res.getResult()) //服务器处理成功
            {
                return "ok";
            }
            else {
                if(res==null)
                {
                    return "服务器没有回复消息";
                }
                return res.getMessage();
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
            // Closes whatever was opened before the failure and ignores close errors, so the
            // original exception text is what gets returned.
            try{ if(fis!=null) fis.close(); }catch (Exception ignored){}
            try{ if(client!=null) client.close(); }catch (Exception ignored){}
            return ex.toString();
        }
    }

    /**
     * 下载文件
     * @param url 文件url
     * @param savePath 保存文件目录
     * @return 保存的文件路径，失败时为空字符串
     */
    public static String downLoadFile(String url, String savePath) {
        String saveFileNamePath = "";
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) return "";
            // The saved name is the URL's last path segment; a URL ending in /a/b.jpg with
            // savePath /sdcard/dl gives /sdcard/dl/b.jpg.
            File urlFile = new File(url);
            String fileName = urlFile.getName();
            //文件保存路径
            File saveFileDir = new File(savePath);
            if (!saveFileDir.exists()) {
                saveFileDir.mkdirs();
            }
            saveFileNamePath = savePath + "/" + fileName;
            //文件已存在则直接返回
            File saveFile = new File(saveFileNamePath);
            // An existing file of that name is returned as is without downloading, so a name
            // collision reuses whatever is already there.
            if (saveFile.exists()) return saveFileNamePath;
            URL downurl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) downurl.openConnection();
            // Allows up to 10 seconds to connect and 30 seconds per read before an exception ends
            // the download.
            conn.setConnectTimeout(10000);//连接超时 单位毫秒
            conn.setReadTimeout(30000);//读取超时 单位毫秒
            inputStream = conn.getInputStream();

            saveFile.createNewFile();
            outputStream = new FileOutputStream(saveFile);
            byte[] buffer = new byte[1024 * 10];
            int len = -1;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            outputStream.flush();
            outputStream.close();

            inputStream.close();

            conn.disconnect();
            return saveFileNamePath;
        }catch (Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("FileUploadHelper.downLoadFile Error",ex);
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {
            }
            // Deletes the partly written file so a later call's exists check doesn't return it as
            // a finished download.
            if (!TextUtils.isEmpty(saveFileNamePath)) new File(saveFileNamePath).delete();
            return "";
        }
    }

}
