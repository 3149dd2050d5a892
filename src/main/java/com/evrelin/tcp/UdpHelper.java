/*
 * Sends JSON packets to one configured host and port over UDP, each prefixed with two 0xFF bytes,
 * and listens on the same socket for replies, routing them by their "Class" field to at most one
 * listener each. The socket is created in the constructor, setServer must come before sending, and
 * start launches one receiver thread. Each received datagram is handled on a new thread of its
 * own, so listeners can run concurrently and out of order. stop closes the socket, drops the
 * cached address and clears the listeners; nothing here reopens the socket.
 */
package com.evrelin.tcp;

import android.text.TextUtils;

import com.evrelin.tcp.callback.StringListener;
import com.evrelin.tcp.packet.Packet;
import com.evrelin.util.LogHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UdpHelper {
	private DatagramSocket socket;
	/**
	 * Resolved from host on the first send and reused afterwards; only stop sets it back to null.
	 */
	private InetAddress address;

	public String host;
	public int port = 0;
	private boolean running = false;
	// 使用自定义的协议UDP发送Json
	// 前2位为包的完整性校验 为FFFF
	private Thread receiverThread;
	/**
	 * Synchronized because packet threads read it while callers add and remove listeners.
	 */
	private Map<String, StringListener> jsonListeners = Collections.synchronizedMap(new HashMap<String, StringListener>());

	public UdpHelper() {
		this.initSocket();
	}

	private void initSocket() {
		try {
			running = false;
			socket = new DatagramSocket();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("UDPHelper.initUDPSocket error:", ex);
		}
	}

	public void start() {
		try {
			startReceive();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("UDPHelper.start error:", ex);
		}
	}
	public void stop(){
		try {
			running = false;
			if (receiverThread != null && !receiverThread.isInterrupted()) {
				receiverThread.interrupt();
			}

			if (socket != null) socket.close();

			this.address = null;
			jsonListeners.clear();

		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("UDPHelper.stop error:", ex);
		}
	}

	public void setServer(String ip, int port) {
		this.port = port;
		this.host = ip;
	}

	public void sendJsonPacket(Packet packet) throws IOException {
		if (packet == null) return;
		if (TextUtils.isEmpty(this.host)) return;
		if (this.port <= 0) return;
		// Encoded here, and decoded in PacketProcessor, with the platform default charset.
		byte[] b = packet.toJson().getBytes();
		ByteBuffer bb = ByteBuffer.allocate(b.length + 2);
		bb.put((byte) 0xFF);
		bb.put((byte) 0xFF);
		bb.put(b);
		this.sendBytes(bb.array());
	}

	public void sendBytes(byte[] bytes) throws IOException {
		if (address == null) {
			address = InetAddress.getByName(host);
		}
		DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
				address, port);
		socket.send(packet);
	}

	private void startReceive() {
		try {
			if (running) return;
			running = true;
			receiverThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						while (running) {
							// A new 512-byte buffer per datagram because each one is handed to its
							// own thread; receive truncates longer datagrams to 512 bytes.
							byte[] bBuf = new byte[512];
							DatagramPacket packet = new DatagramPacket(bBuf,
									bBuf.length);
							// Blocks until a datagram arrives; closing the socket in stop makes it
							// throw, which ends the loop.
							socket.receive(packet);
							handlePacket(packet);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						LogHelper.writeException(
								"receive udp data thread error:", ex);
					}
				}

			});
			receiverThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void handlePacket(DatagramPacket packet) {
		Thread th = new Thread(new PacketProcessor(packet));
		th.start();
	}

	public void addJsonListener(String classname, StringListener listener)
			throws Exception {
		if (TextUtils.isEmpty(classname)) return;
		if (listener == null) return;
		// Only one listener per class name; a second registration throws instead of replacing the
		// first.
		if (jsonListeners.containsKey(classname)) {
			throw new Exception("jsonpacket [" + classname
					+ "] has be add listenser");
		}
		jsonListeners.put(classname, listener);
	}

	public void removeJsonListener(String classname) {
		if (jsonListeners.containsKey(classname)) {
			jsonListeners.remove(classname);
		}
	}

	class PacketProcessor implements Runnable {
		private DatagramPacket packet;

		public PacketProcessor(DatagramPacket packet) {
			this.packet = packet;
		}

		@Override
		public void run() {
			try {
				if (packet == null) return;
				String strClassName = "";
				byte[] bData = packet.getData();
				int nDataLen = packet.getLength();
				// 默认编码为UTF8
				String packstr = new String(bData, 2, nDataLen - 2);
				JSONObject jsonObj = new JSONObject(packstr);
				// 使用Class(json类的class名)区分不同类型的json
				strClassName = jsonObj.getString("Class");

				StringListener listener = jsonListeners.get(strClassName);
				if (listener == null) return;
				listener.onMessage(packstr);
			} catch (Exception ex) {
				ex.printStackTrace();
				LogHelper.write("UDPHelper.PacketProcessRunnable Error:"
						+ ex.toString());
			}

		}
	}

}
