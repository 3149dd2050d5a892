/*
 * Connects by TCP to the upload server address from AppConfig, writes byte buffers and reads one
 * reply of up to 1024 bytes at a time. connectTcpServer must run first, since send and receive
 * take their streams from the socket it creates.
 */
package com.evrelin.core;

import com.evrelin.core.packet.SendResultPacket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketHelper {
	private Socket clientsocket = null;
	private InputStream inputStream;
	private OutputStream outputStream;
	public boolean connectTcpServer(){
		try{
			 InetSocketAddress serverip=new InetSocketAddress(AppConfig.getFileUploadServerIp(),AppConfig.getFileUploadServerPort());
			 clientsocket=new Socket();
			 // Waits at most 10000 ms; a timeout or any other failure is printed and yields false.
			 clientsocket.connect(serverip, 10000);
			 clientsocket.setKeepAlive(true);
			 return true;
		}catch(Exception e){
			   e.printStackTrace();
		}
		return false;
	}
	
	public void close() throws Exception{
		if(outputStream!=null){
			outputStream.close();
		}
		if(inputStream!=null){
			inputStream.close();
		}
		if(clientsocket!=null){
			clientsocket.close();
		}
	}
	
	public void send(byte[] data,int len) throws Exception{
		
		outputStream=clientsocket.getOutputStream();
		outputStream.write(data, 0, len);
		outputStream.flush();
	}
	
	public SendResultPacket receive() throws Exception{
		byte[] data=new byte[1024];
		String resultstr=null;
		inputStream=clientsocket.getInputStream();
		int count=0;
		// A single read, so a longer reply or one split across segments arrives only in part; end
		// of stream gives null.
		count=inputStream.read(data);
		if(count>0){
			resultstr=new String(data,0,count);
			return new SendResultPacket(resultstr);
		}
		return null;
	}
	
	public String receiveString() throws Exception{
		byte[] data=new byte[1024];
		inputStream=clientsocket.getInputStream();
		int count=0;
		count=inputStream.read(data);
		if(count>0){
			return new String(data,0,count);
		}
		return null;
	}
}
