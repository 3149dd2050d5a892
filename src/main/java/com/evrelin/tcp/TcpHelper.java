/*
 * Keeps one TCP connection to a server, logs in over it, frames outgoing data and splits the
 * incoming byte stream into packets for registered listeners. loginServer connects first, then
 * sends a login frame and blocks on loginLock until the receiver thread's dispatchPacket replaces
 * loginResult and notifies, or 20 seconds pass. Every frame built here is a five-byte header, a
 * four-byte total length, a two-byte command and the body. The receiver thread appends each read
 * to a ReceiveBuffer, and processReceivedBytes peels off whole frames, scanning forward to the
 * next header when bytes are out of place. Heartbeat frames refresh lastHeartbeatTime, which
 * checkTcpTimeOut compares against an 80-second limit once a login has succeeded. When the receive
 * loop ends, that thread marks the state disconnected and calls the disconnect listener unless
 * stop was called.
 */
package com.evrelin.tcp;

import android.text.TextUtils;
import android.util.Log;

import com.evrelin.main.support.gps.GpsFileManager;
import com.evrelin.tcp.callback.BytesListener;
import com.evrelin.tcp.callback.FinishCallback;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.tcp.packet.LoginResultPacket;
import com.evrelin.tcp.packet.Packet;
import com.evrelin.tcp.packet.ULP;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpHelper {

    /* TCP连接 */
    private Socket socket = null;
    private InputStream inputStream;
    private Thread receiverThread;
    /**
     * Set only by stop and never reset; once true, the receiver thread no longer reports
     * disconnects to the listener.
     */
    private boolean stopped = false;
    /**
     * Volatile because the receiver thread and callers both write it; connectServer treats
     * Conneting like Connected and returns true without opening a new socket.
     */
    private volatile TCPStatus status = TCPStatus.DisConnected;
    /**
     * Time of the last successful connect in milliseconds; checkTcpTimeOut waits at least 80
     * seconds past it before judging missing heartbeats.
     */
    private long connectTime = 0L;
    private long lastHeartbeatTime = System.currentTimeMillis();
    /**
     * True only after a login returns result 0; checkTcpTimeOut does nothing while it is false,
     * and it is cleared on a timeout and in notifyDisconnected.
     */
    private boolean heartbeatEnabled = false;
    /**
     * Marker bytes that start every frame built here and that the parser requires at offset 0 of
     * the unread data.
     */
    private static final byte[] HEADER_BYTES = new byte[]{(byte) 0xFA, (byte) 0xFB, (byte) 0xFC, (byte) 0xFD, (byte) 0xFE};
    private static final byte[] TRAILER_BYTES = new byte[]{(byte) 0xFE, (byte) 0xFD, (byte) 0xFC, (byte) 0xFB, (byte) 0xFA};
    /* TCP监听器 */
    private FinishCallback disconnectListener;
    /**
     * Keyed by the second command byte only (frame offset 10); the lists may hold the same
     * listener twice because addBinaryListener does not check.
     */
    private Map<Byte, List<BytesListener>> binaryListeners = new HashMap<>();
    /**
     * Keyed by the "Class" field of a received JSON frame.
     */
    private Map<String, List<StringListener>> jsonListeners = new HashMap<>();
    /*LoginServer*/
    private LoginResultPacket loginResult = new LoginResultPacket();
    /**
     * Monitor shared by loginServer, which waits on it, and dispatchPacket, which replaces
     * loginResult and notifies under it.
     */
    private Object loginLock = new Object();
    /*ReceiverTCPData*/
    private int pendingLength = 0;
    private List<Byte> pendingBytes = new ArrayList<>();
    /**
     * Bytes read but not yet framed; replaced with an empty buffer on each new connection so
     * leftovers of an old stream are dropped. pendingLength beside it holds the total length of a
     * frame whose header was parsed but whose body has not fully arrived, or 0.
     */
    private ReceiveBuffer receiveBuffer = new ReceiveBuffer();

    public long getConnectTime() {
        return this.connectTime;
    }

    /**
     * Closing the socket makes the blocked read in receiveLoop fail so the receiver thread exits;
     * because stopped is set first, that thread skips notifyDisconnected. status is reset by the
     * receiver thread, not here.
     */
    public void stop() {
        try {
            stopped = true;
            if (socket != null) socket.close();
            if (receiverThread != null && !receiverThread.isInterrupted()) receiverThread.interrupt();
            LogHelper.write("TcpHelper stop Success.Key=" + hashCode());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("TcpHelper.stop Error:" + ex.toString());
        }
    }

    /**
     * Does nothing unless Connected, so a socket still in Conneting is not closed here. Closing it
     * ends the receiver thread's read, and since stopped stays false that thread then calls
     * notifyDisconnected.
     */
    public void closeTcp() {
        try {
            if (status != TCPStatus.Connected) return;
            if (socket != null) socket.close();
            status = TCPStatus.DisConnected;
            if (receiverThread != null && !receiverThread.isInterrupted()) receiverThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("TcpHelper.closeTcp Error:" + ex.toString());
        }
    }

    /**
     * Fires only when both the last heartbeat and the connect are more than 80 seconds old.
     * Example: connected at t=0, last heartbeat at t=30s; a call at t=111s fires (111 > 110 and
     * 111 > 80), one at t=100s does not.
     */
    public void checkTcpTimeOut() {
        try {
            if (!heartbeatEnabled) return;
            long nowTime = System.currentTimeMillis();
            if (nowTime > lastHeartbeatTime + 80 * 1000 && nowTime > this.getConnectTime() + 80 * 1000) {
                Log.e("evrelin", "接收心跳超时。");
                LogHelper.write("接收心跳超时。");
                // While connected, the receiver thread ends on the close and reports the disconnect.
                boolean receiving = isConnected();
                // Cleared before closing so a later call cannot fire a second time for the same
                // stale connection.
                heartbeatEnabled = false;
                closeTcp();
                if (!receiving) notifyDisconnected();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("TCPHelper.checkTcpTimeOut Error", ex);
        }
    }

    /**
     * Synchronized so only one login runs at a time. Result codes set here are 4 when the
     * connection fails, 9 when connected but no reply came within 20 seconds, and -1 on any
     * exception; otherwise the caller gets the packet parsed by dispatchPacket.
     */
    public synchronized LoginResultPacket loginServer(String serverIP, int tcpPort, String user, String pwd, String deviceCode) {
        LogHelper.write("TCPHelper", "LoginServer");
        try {
            lastHeartbeatTime = System.currentTimeMillis();
            LogHelper.write("DoLogin Server By Tcp." + user);
            if (!connectServer(serverIP, tcpPort)) {
                // Connection failure code; no login frame is sent.
                loginResult.setResult(4);
            } else {
                // The lock is held from before the write until wait releases it, so a reply
                // handled by the receiver thread cannot notify before this thread is waiting.
                synchronized (loginLock) {
                    // 连接成功
                    loginResult.setResult(9);
                    // 开始登录
                    loginResult.setMessage("登录超时");
                    // Command 0x000A marks a login frame; dispatchPacket uses the same code to
                    // recognise the reply.
                    byte[] bHead = new byte[]{0x00, 0x0A};
                    ULP packet = new ULP(user, pwd, deviceCode);
                    Log.i("TEST", "lin");
                    // The login body is GB2312, unlike JSON frames, which use UTF-8; the reply is
                    // decoded as GB2312 too.
                    byte[] bBody = packet.toJson().getBytes("gb2312");
                    writeBytes(buildPacket(bHead, bBody));
                    // Returns on notifyAll from dispatchPacket or after 20 seconds; either way the
                    // code below reads whatever loginResult then holds.
                    loginLock.wait(20 * 1000);
                }
            }
        } catch (Exception ex) {
            LogHelper.write("TcpHelper.LoginServer Error:" + ex.toString());
            loginResult.setResult(-1);
        }
        // Only result 0 enables heartbeat checks; any other code leaves them off.
        if (loginResult.getResult() == 0) {
            heartbeatEnabled = true;
            lastHeartbeatTime = System.currentTimeMillis();
        }
        return loginResult;
    }

    /**
     * Returns true without reconnecting when already Connected or Conneting. On success it resets
     * the parser state, marks Connected, calls GpsFileManager's sendGpsFilesNow and starts one
     * receiver thread bound to this socket.
     */
    private boolean connectServer(String ip, int port) {
        LogHelper.write("connectTcpServer： ip " + ip + " " + port);
        try {
            if (status == TCPStatus.Connected || status == TCPStatus.Conneting) {
                LogHelper.write("TCP连接服器时，TCP状态为：" + status.toString());
                return true;
            }
            status = TCPStatus.Conneting;
            // A fresh buffer and zero pending length stop a frame cut off on an earlier connection
            // from being joined to the new stream.
            pendingLength = 0;
            receiveBuffer = new ReceiveBuffer();
            InetSocketAddress serverAddress = new InetSocketAddress(ip, port);
            socket = new Socket();
            LogHelper.write("TCP开始连接服务器。TCP Key=" + socket.hashCode());
            // Waits up to 16 seconds; a failure or timeout throws into the catch below, which sets
            // DisConnected and returns false.
            socket.connect(serverAddress, 16 * 1000);
            //设置连接成功后是否长时间无数据传输则自动断开连接
            socket.setKeepAlive(true);
            status = TCPStatus.Connected;
            connectTime = System.currentTimeMillis();
            LogHelper.write("TCP连接服务器成功。TCP Key=" + socket.hashCode());

            GpsFileManager.getInstance().sendGpsFilesNow();
            // The thread keeps its own reference so it closes and compares its own socket even
            // after a reconnect reassigns the field.
            final Socket threadSocket = socket;
            receiverThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Blocks until the stream ends or a read fails, including when
                                // stop or closeTcp closes the socket.
                                receiveLoop();
                                try {
                                    threadSocket.close();
                                } catch (IOException ex) {
                                }
                                // A newer connection has replaced this one; leave its state alone.
                                if (socket != threadSocket) return;
                                status = TCPStatus.DisConnected;
                                LogHelper.write("TCP连接断开。TCP Key=" + socket.hashCode());
                                try {
                                    //在确定Tcp断开时，等待200毫秒
                                    Thread.sleep(200);
                                } catch (Exception ex) {
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                LogHelper.write("TcpHelper.loopReceiverTcpData.Thread Error:" + ex.toString());
                            }
                            // Runs after both a normal end and an error, but is skipped after stop
                            // and by the early return above for a replaced socket.
                            if (!stopped) notifyDisconnected();
                        }
                    }
            );
            receiverThread.start();
            return true;
        } catch (Exception error) {
            status = TCPStatus.DisConnected;
            error.printStackTrace();
            LogHelper.write("TCP连接服务器失败。" + error.toString());
        }
        return false;
    }

    public boolean isConnected() {
        if (status == TCPStatus.Connected) return true;
        else return false;
    }

    //region 发送数据包
    public void sendJsonPacket(Packet packet) throws IOException {
        if (packet == null) return;
        // Command 0x0012 marks a UTF-8 JSON frame, the code dispatchPacket routes to
        // jsonListeners.
        byte[] bHead = new byte[]{0x00, 0x12};

        byte[] bBody = packet.toJson().getBytes("utf-8");
        byte[] bDatas = buildPacket(bHead, bBody);
        Log.i("TEST", "sendJsonPacket: " + packet.toJson());
        writeBytes(bDatas);
    }

    /**
     * head must hold at least two bytes; only head[0] and head[1] are used, as the command.
     */
    public void sendBytes(byte[] head, byte[] body) throws IOException {
        writeBytes(buildPacket(head, body));
    }

    private byte[] buildPacket(byte[] head, byte[] body) {
        return buildPacketWithLength(head, body, body.length);
    }

    /**
     * Clamps bodyLen to the body size, so a larger value copies the whole body and never reads
     * past it. Example: a 20-byte body gives a 31-byte frame, with the header at 0–4, the value 31
     * at 5–8, the command at 9–10 and the body from 11.
     */
    private byte[] buildPacketWithLength(byte[] head, byte[] body, int bodyLen) {
        int len = bodyLen > body.length ? body.length : bodyLen;
        //5字节包头 + 4字节包总长度 + 2字节命令 + 内容
        byte[] totalBytes = new byte[11 + len];
        System.arraycopy(HEADER_BYTES, 0, totalBytes, 0, HEADER_BYTES.length);
        // The length field counts the whole frame, header included, which is the value the parser
        // compares with the buffered byte count.
        System.arraycopy(ByteConvert.ConvertIntToBytes(11 + len), 0, totalBytes, 5, 4);
        totalBytes[9] = head[0];
        totalBytes[10] = head[1];
        System.arraycopy(body, 0, totalBytes, 11, len);
        return totalBytes;
    }

    /**
     * Writes on the caller's thread to the current socket; throws a NullPointerException if no
     * socket has been created yet, or an IOException once the stream is closed.
     */
    private void writeBytes(byte[] body) throws IOException {
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(body);
        outputStream.flush();
    }
    //endregion

    //region 接收数据
    private void receiveLoop() {
        try {
            // Reused for every read; append copies the bytes into the buffer before the next read
            // overwrites them.
            byte[] tempBytes = new byte[1024];
            int len;
            inputStream = socket.getInputStream();
            while ((len = inputStream.read(tempBytes)) > 0) {
                processReceivedBytes(tempBytes, len);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("TCPHelper.loopReceiveTcpData Error:" + ex.toString());
        }
    }

    /**
     * Appends new bytes, then takes at most one frame per call and recurses with no new bytes to
     * handle the rest, so several frames from one read are all dispatched and a partial frame
     * waits for the next read.
     */
    private void processReceivedBytes(byte[] bytes, int len) {
        try {
            receiveBuffer.append(bytes, len);
            //10位头长度+1
            if ((receiveBuffer.available() < pendingLength) || (receiveBuffer.available() <= 11)) {
                return;
            }
            // 判断是否为包头
            if ((receiveBuffer.byteAt(0) != HEADER_BYTES[0]) || (receiveBuffer.byteAt(1) != HEADER_BYTES[1]) ||
                    (receiveBuffer.byteAt(2) != HEADER_BYTES[2]) || (receiveBuffer.byteAt(3) != HEADER_BYTES[3]) ||
                    (receiveBuffer.byteAt(4) != HEADER_BYTES[4])) {
                // 如果不是包头，尝试寻找真正的包头位置
                int headIndex = receiveBuffer.findHeadIndex();
                // 消耗掉错误的包头数据
                byte[] err_bytes = receiveBuffer.readBytes(headIndex);
                // headIndex is the offset of the next header in the unread data, so everything
                // before it is dropped. Example: 20 unread bytes with a header at offset 7 drops 7
                // bytes and parsing restarts at that header.
                Log.d("Evrelin", "MainTcp丢弃错误包头数据:" + err_bytes.length + "个");
                LogHelper.write("MainTcp丢弃错误包头数据:" + err_bytes.length + "个");
                //递归处理剩余数据
                processReceivedBytes(new byte[0], 0);
                return;
            }
            //包头合法，取包的总长度
            byte[] bLen = new byte[]{receiveBuffer.byteAt(5), receiveBuffer.byteAt(6), receiveBuffer.byteAt(7), receiveBuffer.byteAt(8)};
            // Total frame length from bytes 5–8, converted by ByteConvert.ConverByteToInt.
            pendingLength = ByteConvert.ConverByteToInt(bLen);
            // A length under 11 cannot hold header, length and command, and one above the buffer's
            // 512,000-byte capacity could never be buffered. Only the five header bytes are
            // dropped, so a real header inside the rest can still be found.
            if (pendingLength < 11 || pendingLength > receiveBuffer.capacity()) {
                // 包长度不合法，丢弃该包头并重新寻找包头
                LogHelper.write("MainTcp丢弃包长度错误的包头:" + pendingLength);
                pendingLength = 0;
                receiveBuffer.readBytes(HEADER_BYTES.length);
                processReceivedBytes(new byte[0], 0);
                return;
            }
            //判断缓存是否还够完整包的大小
            if (receiveBuffer.available() < pendingLength) {
                // pendingLength stays set, so later calls return at the first check until the
                // whole frame is buffered.
                return;
            }
            // 消耗一个完整包的数据
            byte[] packet = receiveBuffer.readBytes(pendingLength);
            // Cleared so the next call reads a new header rather than waiting on this frame's
            // length.
            pendingLength = 0;
            try {
                // Listener failures are caught here so they cannot stop the parsing of the frames
                // that follow.
                dispatchPacket(packet);
            } catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.write("VideoChatTcpHelper.dispatchPacket Error:" + ex.toString());
            }
            if (receiveBuffer.available() > 0) {
                // 如果消耗掉了包后依然有数据，尝试处理已经收到的粘连包
                processReceivedBytes(new byte[0], 0);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("VideoChatTcpHelper.processReceivedBytes2 Error:" + ex.toString());
        }
    }

    /**
     * Routes by the command bytes at offsets 9 and 10, with the body from offset 11. A heartbeat
     * (0x0006) updates the timestamp and then, matching neither branch below, also reaches binary
     * listeners keyed 0x06.
     */
    private void dispatchPacket(byte[] packet) throws UnsupportedEncodingException, JSONException {
        //心跳包
        if (packet[9] == 0x00 && packet[10] == 0x06) {
            lastHeartbeatTime = System.currentTimeMillis();
        }
        //登录返回
        if (packet[9] == 0x00 && packet[10] == 0x0A) {
            synchronized (loginLock) {
                String ret = new String(Arrays.copyOfRange(packet, 11, packet.length), "gb2312");
                Log.i("TEST", "ret " + ret);
                // Replaces loginResult rather than updating it, so a LoginResultPacket already
                // returned by an earlier login keeps its values.
                loginResult = new LoginResultPacket(ret);
                loginLock.notifyAll();
            }
        }
        //JSON消息
        else if (packet[9] == 0x00 && packet[10] == 0x12) {
            String ret = new String(Arrays.copyOfRange(packet, 11, packet.length), "utf-8");
            LogHelper.write("TEST", "tcp receive " + ret);
            JSONObject jsonObj = new JSONObject(ret);
            // getString throws JSONException when Class is missing; processReceivedBytes catches
            // and logs it, and no listener is called.
            String classname = jsonObj.getString("Class");
            if (!jsonListeners.containsKey(classname) || jsonListeners.get(classname) == null) return;
            // 处理监听者
            List<StringListener> listeners = jsonListeners.get(classname);
            if (listeners != null && listeners.size() > 0) {
                // Each listener runs on the receiver thread; an exception from one is logged and
                // the rest still run.
                for (StringListener listener : listeners) {
                    try {
                        LogHelper.write("TEST", "handler for msg, classname = " + classname);
                        listener.onMessage(ret);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogHelper.writeException("processTcpPacket.OnReceiveJsonPacket Error", ex);
                    }
                }
            }
        }
        //其它
        else {
            // Keyed only by packet[10], so commands 0x0006 and 0x0106 reach the same listeners;
            // listeners receive the whole frame, header included.
            if (!binaryListeners.containsKey(packet[10])) return;
            if (binaryListeners.get(packet[10]) == null) return;
            // 处理监听者
            List<BytesListener> listeners = binaryListeners.get(packet[10]);
            if (listeners != null && listeners.size() > 0) {
                for (BytesListener listener : listeners) {
                    try {
                        listener.onBytes(packet);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogHelper.writeException("processTcpPacket.OnReceiveTCPData Error", ex);
                    }
                }
            }
        }
    }
    //endregion

    private void notifyDisconnected() {
        // Runs on whichever thread got here: the receiver thread after its loop ends, or the
        // caller of checkTcpTimeOut.
        try {
            heartbeatEnabled = false;
            if (disconnectListener != null) disconnectListener.onFinish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //region TCP 状态监听者

    public void setOnTCPDisConnectListenser(FinishCallback listener) {
        this.disconnectListener = listener;
    }

    /**
     * Appends without checking for duplicates, so adding the same listener twice calls it twice
     * per frame.
     */
    public void addBinaryListener(byte key, BytesListener listener) {
        if (listener == null) return;
        if (binaryListeners.containsKey(key)) binaryListeners.get(key).add(listener);
        else {
            List<BytesListener> listeners = new ArrayList<>();
            listeners.add(listener);
            binaryListeners.put(key, listeners);
        }
    }
    //endregion

    public void addJsonListener(String json_class_name, StringListener listener) {
        // Empty names and null listeners are ignored, and a listener already in the list for that
        // name is not added again.
        if (TextUtils.isEmpty(json_class_name) || listener == null) return;
        if (jsonListeners.containsKey(json_class_name)) {
            if (!jsonListeners.get(json_class_name).contains(listener)) jsonListeners.get(json_class_name).add(listener);
        } else {
            List<StringListener> listeners = new ArrayList<>();
            listeners.add(listener);
            jsonListeners.put(json_class_name, listeners);
        }
    }

    /**
     * Leaves an empty list in the map once its last listener goes; dispatchPacket then finds no
     * one to call.
     */
    public void removeJsonListener(String json_class_name, StringListener listener) {
        if (TextUtils.isEmpty(json_class_name) || listener == null) return;
        if (jsonListeners.containsKey(json_class_name)) jsonListeners.get(json_class_name).remove(listener);
    }

    /**
     * A 512,000-byte ByteBuffer whose position is the write cursor, with readOffset marking the
     * start of unread data; the bytes between them are what the parser sees. Reads use absolute
     * gets or a temporary position change, so the write position is kept.
     */
    private class ReceiveBuffer {
        private ByteBuffer buffer;
        private int readOffset = 0;

        public ReceiveBuffer() {
            this.buffer = ByteBuffer.allocate(512 * 1000);
        }

        public int available() {
            return buffer.position() - readOffset;
        }

        public int capacity() {
            return buffer.capacity();
        }

        /**
         * When the new bytes do not fit, the unread bytes are moved to the start and readOffset is
         * reset to 0. Example: position 511,900, readOffset 511,000 and 200 new bytes: 900 unread
         * bytes move to 0–899 and the new ones land at 900–1,099. If they still do not fit, put
         * throws BufferOverflowException.
         */
        public void append(byte[] bytes, int size) {
            if ((buffer.position() + size) > buffer.capacity()) {
                // 剩余空间不足，尝试压缩已读取数据
                byte[] tmpBytes = new byte[buffer.position() - readOffset];
                buffer.position(readOffset);
                buffer.get(tmpBytes, 0, tmpBytes.length);
                // clear sets position back to 0 so the saved unread bytes are written from the
                // start.
                buffer.clear();
                readOffset = 0;
                buffer.put(tmpBytes);
            }
            buffer.put(bytes, 0, size);
        }

        /**
         * 读取指定索引的一个字节，索引基于未读数据
         */
        public byte byteAt(int index) {
            // Absolute get, so the write position does not move.
            return buffer.get(readOffset + index);
        }

        /**
         * 读取指定数量的字节
         */
        public byte[] readBytes(int size) {
            if ((readOffset + size) > buffer.position()) throw new java.nio.BufferUnderflowException();
            byte[] dataBytes = new byte[size];
            // Saves the write position, reads from readOffset, then restores it so later appends
            // continue after the last written byte.
            int tmpOffset = buffer.position();
            buffer.position(readOffset);
            buffer.get(dataBytes, 0, dataBytes.length);
            buffer.position(tmpOffset);
            readOffset += size;
            return dataBytes;
        }

        /**
         * 在未读数据中寻找包头索引，如果未能找到则返回剩余数据不足一个包头长度的位置
         */
        public int findHeadIndex() {
            // Example: 10 unread bytes with no header stops at index 6, so only the last four
            // bytes stay, in case they begin a header split across reads.
            int index = 0;
            while ((index + HEADER_BYTES.length) <= available()) {
                if ((byteAt(index) == HEADER_BYTES[0]) && (byteAt(index + 1) == HEADER_BYTES[1]) &&
                        (byteAt(index + 2) == HEADER_BYTES[2]) && (byteAt(index + 3) == HEADER_BYTES[3]) &&
                        (byteAt(index + 4) == HEADER_BYTES[4])) {
                    break;
                }
                index++;
            }
            return index;
        }
    }
}
