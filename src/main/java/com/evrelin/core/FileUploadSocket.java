/*
 * Uploads one file to the configured upload server over a raw TCP socket, with resume from where
 * the server left off. SendFile sends a header packet whose body is JSON describing the file, then
 * reads the reply through sendAndReceive to learn how many bytes the server already holds. It then
 * sends a second header and streams the remaining bytes in 10 KB chunks, and reads a final reply.
 * The instance methods share the socket, its streams and one reused result packet, so connect must
 * succeed before write, sendAndReceive or receive. waitServerConfirm instead reads on a background
 * thread and waits on lock for the configured time.
 */
package com.evrelin.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.evrelin.core.callback.ProgressListener;
import com.evrelin.core.entity.UploadMediaInfo;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

public class FileUploadSocket {
	/**
	 * 客户端Socket
	 */
	private Socket socket = null;
	private InputStream is;
	private OutputStream os;
	
	public FileUploadSocket() {
	}
	
	/**
	 * 连接服务器
	 * 创建Socket连接
	 * 
	 * @return 连接成功返回true,失败返回false
	 */
	public boolean connect() {
		// ret stays true unless a step throws; connecting may take up to 10 s, and each later read
		// times out after the configured wait in seconds.
		boolean ret = true;
		try {
			InetSocketAddress addr = new InetSocketAddress(AppConfig.getFileUploadServerIp(),
					AppConfig.getFileUploadServerPort());
			Log.d("TEST", "FileUploadSocket = "+addr);
			socket = new Socket();
			socket.connect(addr, 10 * 1000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(AppConfig.getFileUploadWaitTime() * 1000);
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * 关闭连接
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Closes output, then input, then the socket; the stream fields are set only by earlier
		// write or read calls.
		if (os != null)
			os.close();
		if (is != null)
			is.close();
		if (socket != null)
			socket.close();
	}

	public void write(byte[] data, int len) throws IOException {
		// The output stream is fetched again on every call, and each chunk is flushed before
		// returning.
		os = socket.getOutputStream();
		os.write(data, 0, len);
		os.flush();
	}

	/**
	 * One read fills at most these 1024 bytes, so a longer reply is cut at that point; the result
	 * packet is reused across calls.
	 */
	private byte[] buffer = new byte[1024];
	private SendResultPacket resPacket = new SendResultPacket();

	public SendResultPacket sendAndReceive(byte[] data, int len) throws IOException {
		// A len of 0 skips sending, which is how receive reuses this method as a pure read.
		if (len > 0) {
			os = socket.getOutputStream();
			os.write(data, 0, len);
			os.flush();
		}
		is = socket.getInputStream();
		int rlen = is.read(buffer);
		if (rlen > 0) {
			// Two-byte replies: {0,1} sets only result true, so other fields keep what the reused
			// packet held before; {0,2} marks failure, asks to stop and sets a server-error
			// message.
			if (rlen >= 2 && buffer[0] == 0 && (buffer[1] == 1 || buffer[1] == 2)) {
				if (buffer[0] == 0 && buffer[1] == (byte)1) {
					resPacket.setResult(true);
				} else {
					resPacket.SetIsNeedStopUpload(true);
					resPacket.setResult(false);
					resPacket.setMessage("服务器出错");
				}
			} else {
				// Any other reply is decoded as UTF-8 and parsed into a fresh packet; a parsed
				// failure with an empty message is still treated as success, and only remaining
				// failures ask to stop.
				String responseChar = new String(buffer, 0, rlen, Charset.forName("utf-8"));
				resPacket = new SendResultPacket(responseChar);
				if (!resPacket.getResult() && TextUtils.isEmpty(resPacket.getMessage()) ) {
					resPacket.setResult(true);
				}
				if (!resPacket.getResult()) {
					resPacket.SetIsNeedStopUpload(true);
				}
			}
		} else {
			// read returns -1 when the server closes the stream, and this is counted as success.
			resPacket.setResult(true);
			LogHelper.write("Upload File Socket Close by server.");
		}
		return resPacket;
	}

	public SendResultPacket receive() throws IOException {
		return sendAndReceive(null, 0);
	}

	public SendResultPacket waitServerConfirm() throws InterruptedException {
		// The timeout result is preset, so if receiveResult does not notify within the configured
		// seconds, that preset packet is returned.
		synchronized (lock) {
			resPacket.setResult(false);
			resPacket.setMessage("接收服务器确认信息超时。");
			new Thread(new Runnable() {
				@Override
				public void run() {
					FileUploadSocket.this.receiveResult();
				}
			}).start();
			lock.wait(AppConfig.getFileUploadWaitTime() * 1000);
		}
		return resPacket;
	}

	/**
	 * Guards resPacket between waitServerConfirm and the reader thread in receiveResult.
	 */
	private Object lock = new Object();

	private void receiveResult() {
		try {
			byte[] buffer = new byte[1024];
			is = socket.getInputStream();
			int length = is.read(buffer);
			if (length > 0) {
				synchronized (lock) {
					String reply = new String(buffer, 0, length, Charset.forName("utf-8"));
					LogHelper.write("Receive Result:" + reply);
					resPacket = new SendResultPacket(reply);
					// Every reply here sets the stop flag; failures get a ServerError prefix on
					// their message.
					resPacket.SetIsNeedStopUpload(true);
					if (!resPacket.getResult()) {
						resPacket.setMessage("ServerError:" + resPacket.getMessage());
					}
					lock.notifyAll();
				}
			} else {
				LogHelper.write("doReceive ServerClose.");
				synchronized (lock) {
					resPacket.setResult(true);
					lock.notifyAll();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("FileUploadSocketHelper.doReceive Error:", ex);
			synchronized (lock) {
				resPacket.setResult(false);
				resPacket.setMessage(ex.toString());
				lock.notifyAll();
			}
		}
	}
	
	public static SendResultPacket uploadFile(Context context,
			String filePath, boolean compressPicture,ProgressListener listener) throws IOException {
		// Passing true and compressPicture means the image is re-encoded only when compressPicture
		// is true.
		return SendFile(context, filePath, true, compressPicture, listener);
	}

	public static SendResultPacket uploadFile(String filePath,ProgressListener listener) throws IOException {
		return SendFile(null, filePath, false, false, listener);
	}
	
	private static SendResultPacket SendFile(Context context, String filePath,
			boolean compressPic, boolean resize, ProgressListener listener) throws IOException {
		// result stays false on every path that does not reach the final success branch, including
		// caught exceptions.
		SendResultPacket result = new SendResultPacket();
		result.setResult(false);
		InputStream fis = null;
		FileUploadSocket cs = null;
		try {
			long t = System.currentTimeMillis();
			File f = new File(filePath);
			if (!f.exists()) {
				result.setResult(false);
				result.setMessage("文件不存在");
				return result;
			}
			String fileName = f.getName();
			// The decoded, resized bitmap is re-encoded as JPEG in memory, so the length and
			// resume offset below refer to the compressed bytes, not the file on disk.
			if (resize && compressPic) {
				Bitmap bitmap = ImageFileHelper.readBitmapAutoSize(context, filePath,
						AppConfig.getPicWidth(), AppConfig.getPicHeight());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.getPicCompressRate(), baos);
				bitmap.recycle();
				fis = new ByteArrayInputStream(baos.toByteArray());
				baos.close();
			} else {
				fis = new FileInputStream(f);
			}

			// The create time sent is the file's last-modified time, not the time of upload.
			String dateTime = Util.DateFormat_yyyyMMddHHmmss
					.format(new Date(f.lastModified()));
			
			UploadMediaInfo uploadMediaInfo = new UploadMediaInfo();
			uploadMediaInfo.setUserName(SessionState.getInstance()
					.getUserInfo().getUserAccount());
			uploadMediaInfo.setRemark("");
			uploadMediaInfo.setCreateTime(dateTime);
			uploadMediaInfo.setFileName(fileName);
			byte[] infoJson = JSONHelper.toJSON(uploadMediaInfo).toString()
					.getBytes("utf-8");
			// 11 bytes are reserved for packetHeader, the length field and two type bytes; if
			// these ever exceed 11, put overflows the buffer. Example: a 89-byte JSON gives a
			// 100-byte packet whose length field holds 100.
			int needSendLength = infoJson.length + 11;
			byte[] pClen = ByteConvert
					.ConvertIntToBytes(needSendLength);
			ByteBuffer pack = ByteBuffer.allocate(needSendLength);
			pack.put(FileTransferHelper.packetHeader);
			pack.put(pClen); // 包总长度
			pack.put(new byte[] { (byte)0x00, (byte)0x0A } ); // 包体类型
			pack.put(infoJson); // 包体
			byte[] sendData = pack.array();
			cs = new FileUploadSocket();
			if (cs.connect()) {
				SendResultPacket serverResponse = cs.sendAndReceive(sendData, sendData.length);
				if (serverResponse == null || serverResponse.getResult()
						|| !serverResponse.GetIsNeedStopUpload()) {
					// The first reply's file length is the count the server already holds.
					// Example: file 50000, server holds 20000, so remaining is 30000, the second
					// header's length field holds 30011, 20000 bytes are skipped and two
					// 10240-byte chunks and one of 9520 are sent.
					int needSend = (int) serverResponse.getFileLength();
					// fis has not been read yet, so available() is taken as the whole length.
					int fileLength = fis.available();
					int haveSend = 0;
					long remaining = fileLength - needSend;
					if (remaining < 0) {
						remaining = 0;
					}
					if (listener != null) {
						listener.onProgress(needSend, fileLength);
					}
					byte[] bphLen = ByteConvert
							.ConvertIntToBytes((int) remaining + 11);
					// This header carries no body of its own; its length field counts the file
					// bytes written after it.
					ByteBuffer bpack = ByteBuffer.allocate(11);
					bpack.put(FileTransferHelper.packetHeader);
					bpack.put(bphLen);
					bpack.put(new byte[] {(byte)0x00, (byte)0x13 } );
					cs.write(bpack.array(), bpack.capacity());
					haveSend += needSend;
					if (remaining > 0) {
						byte[] b = new byte[1024 * 10];
						int len = needSend;
						// 断点继传
						fis.skip(len);
						while ((len = fis.read(b, 0, b.length)) > 0) {
							cs.write(b, len);
							
							haveSend += len;
							if (listener != null) {
								listener.onProgress(haveSend, fileLength);
							}
						}
						fis.close();
					}
					long utime = System.currentTimeMillis() - t;

					if (listener != null) {
						// 服务器确认的消息有可能很慢，先将进度报到接近100%
						listener.onProgress((long)(haveSend*0.999), fileLength);
					}
					
					// The final reply is read after all bytes are sent; the socket is closed here
					// and again in finally.
					serverResponse = cs.receive();
					cs.close();
					LogHelper.write("uploadFile Socket Send UseTime="
							+ utime);
					
					// Success reports 100% and copies the server message; a reply that is neither
					// success nor a stop request leaves result false with no message.
					if ((serverResponse != null && serverResponse.getResult())) {
						if (listener != null) {
							listener.onProgress(fileLength, fileLength);
						}
						result.setResult(true);
						result.setMessage(serverResponse.getMessage());
					} else if (serverResponse != null && serverResponse.GetIsNeedStopUpload()) {
						result.setResult(false);
						result.setMessage(serverResponse == null?"服务器没有回复消息":serverResponse.getMessage());
					}
				} else {
					result.setResult(false);
					result.setMessage(serverResponse == null?"服务器没有回复消息":serverResponse.getMessage());
				}
			} else {
				result.setResult(false);
				result.setMessage("连接服务器失败,请重试！");
			}
		} catch (SocketException se) {
			se.printStackTrace();
			LogHelper.writeException("uploadFile Error:", se);
			result.setMessage("网络断开！");
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("uploadFile Error:", ex);
			result.setMessage("出现异常：" + ex.toString());
		}  finally {
	        if(fis != null) {
	        	fis.close();
	        }
	        if(cs != null) {
	        	cs.close();
	        }
	    }
		return result;
	}
	
}
