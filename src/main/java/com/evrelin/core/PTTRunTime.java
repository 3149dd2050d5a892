/*
 * Process-wide holder for the TCP and UDP clients of the push-to-talk server, wrapping login,
 * sending and listener registration. A TCP disconnect marks the session not running, notifies
 * disconnect listeners and starts one relogin thread. That thread retries login every 3 s with the
 * server stored by the last login and the session's credentials, then sets the session running and
 * calls the connected callback. Binary packets with key 6 trigger a UDP reply carrying the user
 * account while the session runs. reset stops both clients and replaces the singleton with a fresh
 * object.
 */
package com.evrelin.core;

import com.evrelin.core.callback.ActionListener;
import com.evrelin.core.callback.FlagListener;
import com.evrelin.core.callback.GpsInfoProvider;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.tcp.TcpHelper;
import com.evrelin.tcp.UdpHelper;
import com.evrelin.tcp.callback.BytesListener;
import com.evrelin.tcp.callback.FinishCallback;
import com.evrelin.tcp.callback.SimpleCallback;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.tcp.packet.HandedPacket;
import com.evrelin.tcp.packet.LoginResultPacket;
import com.evrelin.tcp.packet.Packet;
import com.evrelin.util.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PTTRunTime {
	private TcpHelper tcpClient;
	private UdpHelper udpClient;
	private static PTTRunTime instance;
	private static Object instanceLock = new Object();

	/**
	 * Created lazily on first use; after reset, callers still holding the old reference keep an
	 * object whose clients are stopped.
	 */
	public static PTTRunTime getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new PTTRunTime();
				}
			}
		}
		return instance;
	}

	/**
	 * 构造PTT对讲对象
	 */
	private PTTRunTime() {
		// An exception here is only logged, so the instance is still returned with whatever
		// clients were created before the failure.
		try {
			this.tcpClient = new TcpHelper();
			this.tcpClient.setOnTCPDisConnectListenser(new FinishCallback() {
				@Override
				public void onFinish() {
					PTTRunTime.this.onServerDisconnected();
				}
			});
			this.udpClient = new UdpHelper();

			initListeners();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("PTTRunTime Struct Error", ex);
		}
	}

	/**
	 * 初始化事件监听
	 */
	private void initListeners() {
		try {
			//接收心跳包
			setPacketHandler((byte) 6, new BytesListener() {
				@Override
				public void onBytes(byte[] data) {
					PTTRunTime.this.onHandedRequest();
				}
			});
		} catch(Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("PTTRunTime.initListenser Error", ex);
		}
	}

	/**
	 * Prevents a second relogin thread; set under reloginLock in onServerDisconnected and cleared
	 * by the relogin thread when it ends.
	 */
	private boolean relogging = false;
	/**
	 * Recorded by each login call and reused by ReloginRunnable, so login must be called once
	 * before a disconnect can relogin.
	 */
	private String serverIp;
	private int serverPort;
	private Thread reloginThread;
	private SimpleCallback serverConnectedListener;
	private List<FinishCallback> disconnectListeners = new ArrayList<FinishCallback>();
	private FlagListener stateListener;
	private GpsInfoProvider gpsInfoProvider;
	private List<ActionListener> logoutListeners = new ArrayList<ActionListener>();

	public GPSInfo getGpsInfo() {
		if (this.gpsInfoProvider != null)
			return this.gpsInfoProvider.getGpsInfo();
		return null;
	}

	/**
	 * 重置调度对象
	 */
	public void reset() {
		this.serverConnectedListener = null;
		this.stateListener = null;
		this.gpsInfoProvider = null;

		// The disconnect callback is detached before the clients stop, so a disconnect raised
		// while stopping cannot reach onServerDisconnected.
		this.tcpClient.setOnTCPDisConnectListenser(null);
		this.disconnectListeners.clear();
		this.logoutListeners.clear();
		
		cancelReLogin();
		
		tcpClient.stop();
		udpClient.stop();

		// This object is dropped rather than reused, and the replacement builds new clients and
		// listeners.
		instance = new PTTRunTime();
	}

	public void sendBytes(byte[] head, byte[] data) throws IOException {
		this.tcpClient.sendBytes(head, data);
	}

	public void sendPacket(Packet packet) throws IOException {
		this.tcpClient.sendJsonPacket(packet);
	}

	/**
	 * 开启UDP连接
	 */
	public void startUDP() {
		try {
			udpClient.setServer(AppConfig.getPttServerIp(),
					AppConfig.getPttServerUdpPort());
			udpClient.start();
			LogHelper.write("startUDP ip " + AppConfig.getPttServerIp() + " port " + AppConfig.getPttServerUdpPort());
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("PTTRunTime.startUDP Error", ex);
		}
	}

	/**
	 * 服务器断开后调用
	 */
	private void onServerDisconnected() {
		try {
			synchronized (reloginLock) {
				// Acts only while the session is running, so further disconnect callbacks after
				// the first do nothing until relogin sets it running again.
				if (SessionState.getInstance().isRunning()) {
					SessionState.getInstance().setRunning(false);
					LogHelper.write("server disconnected!");
					notifyDisconnectListeners();
					// Listeners are notified before this check, so they hear of each disconnect
					// even while a relogin is already under way.
					if (relogging)
						return;
					relogging = true;
					this.reloginThread = new Thread(new ReloginRunnable());
					this.reloginThread.start();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("PTTRunTime.myonServerDisConnect Error:",
					ex);
		}
	}
	
	private Object reloginLock = new Object();

	/**
	 * 取消重新登录线程
	 */
	private void cancelReLogin() {
		try {
			LogHelper.write("cancel relogin!");
			// Interrupting the thread during its sleep throws InterruptedException, which run
			// catches, ending the loop.
			if (reloginThread != null && !reloginThread.isInterrupted()) {
				reloginThread.interrupt();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper
					.writeException("PTTRunTime.cancelReLogin Error:", ex);
		}
	}

	/**
	 * 重新登录线程
	 */
	class ReloginRunnable implements Runnable {
		@Override
		public void run() {
			try {
				LogHelper.write("start relogin!");
				relogging = true;
				LoginResultPacket loginResult = null;
				// Result 0 is treated as success; the loop ends only on success or an exception,
				// waiting 3 s between attempts.
				while (true) {
					loginResult = PTTRunTime.this.login(
							PTTRunTime.this.serverIp,
							PTTRunTime.this.serverPort,
							SessionState.getInstance().getUserInfo().getUserAccount(),
							SessionState.getInstance().getUserInfo().getPassword(),
							SessionState.getInstance().getUserInfo().getImei());
					if (loginResult != null && loginResult.getResult() == 0) {
						break;
					}
					Thread.sleep(3000);
				}
				if (loginResult != null && loginResult.getResult() == 0) {
					LogHelper.write("relogin success!");
					// Cleared only after a successful relogin, and before running is set again, so
					// a disconnect right after it starts a new relogin. After an exception the
					// field still points at the finished thread.
					PTTRunTime.this.reloginThread = null;
					relogging = false;
					PTTRunTime.this.onReloginSuccess();
					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				LogHelper.writeException(
						"ReloginServerRunnable.Run Error", ex);
			}
			finally {
				// Clears the flag on every exit, including after an exception or interrupt.
				relogging = false;
			}
		}
	}

	private void onHandedRequest() {
		try {
			sendHandedPacket();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sendHandedPacket() {
		try {
			// UDP replies are sent only while the session is running, so none go out between a
			// disconnect and a successful relogin.
			if (SessionState.getInstance().isRunning()) {
				HandedPacket handedPacket = new HandedPacket();
				handedPacket.setUserName(SessionState.getInstance().getUserInfo().getUserAccount());
				udpClient.sendJsonPacket(handedPacket);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper
					.write("PTTRunTime.sendUDPHandedPacket Error:" + ex.toString());
		}
	}

	/**
	 * 启动TCP连接
	 */
	public void startTCP() {
		this.tcpClient.checkTcpTimeOut();
	}

	/**
	 * 登录服务器
	 * 
	 * @param serverIP
	 * @param serverPort
	 * @param userName
	 * @param password
	 * @param imei
	 * @return 登录结果包
	 */
	public LoginResultPacket login(String serverIP, int serverPort,
			String userName, String password, String imei) {
		// The server is stored before the attempt, even if this login fails.
		this.serverIp = serverIP;
		this.serverPort = serverPort;
		return this.tcpClient
				.loginServer(serverIP, serverPort, userName, password, imei);
	}

	/**
	 * 关闭TCP监听
	 */
	public void disconnectTCP() {
		this.tcpClient.closeTcp();
	}

	public boolean isTCPConnected() {
		return this.tcpClient.isConnected();
	}

	public void setPacketHandler(byte key, BytesListener handler) {
		this.tcpClient.addBinaryListener(key, handler);
	}

	public void addTcpHandler(String actionName, StringListener listener) {
		try {
			this.tcpClient.addJsonListener(actionName, listener);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("", e);
		}
	}

	public void removeTcpHandler(String actionName, StringListener listener) {
		try {
			this.tcpClient.removeJsonListener(actionName, listener);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("", e);
		}
	}

	public void addUdpHandler(String actionName, StringListener listener) {
		try {
			this.udpClient.addJsonListener(actionName, listener);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("", e);
		}
	}

	public void removeUdpHandler(String actionName) {
		try {
			this.udpClient.removeJsonListener(actionName);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("", e);
		}
	}

	/**
	 * 重连服务器成功后调用
	 */
	private void onReloginSuccess() {
		try {
			// Running is set before the callback, so the callback sees a running session.
			SessionState.getInstance().setRunning(true);
			if (this.serverConnectedListener != null) {
				this.serverConnectedListener.onDone();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void notifyDisconnectListeners() {
		try {
			if (this.disconnectListeners != null) {
				// Each listener runs in its own try, so one that throws does not stop the rest.
				for (FinishCallback listener : this.disconnectListeners) {
					if (listener != null) {
						try {
							listener.onFinish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 设置重新连接服务器成功后的回调
	 * @param listener
	 */
	public void setOnServerConnectedListener(SimpleCallback listener) {
		this.serverConnectedListener = listener;
	}

	public void addOnTCPDisConnectListenser(FinishCallback listener) {
		// Null and duplicate listeners are ignored, so each is called at most once per disconnect.
		if (listener != null) {
			if (!this.disconnectListeners.contains(listener))
				this.disconnectListeners.add(listener);
		}
	}

	public void removeOnTCPDisConnectListenser(FinishCallback listener) {
		if (listener == null)
			return;
		this.disconnectListeners.remove(listener);
	}

	public void setGpsInfoProvider(GpsInfoProvider provider) {
		this.gpsInfoProvider = provider;
	}

	public void notifyUserLogout() {
		// A listener that throws is logged and the rest still run.
		for (ActionListener listener : logoutListeners) {
			try {
				listener.onTrigger();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void addOnUserLogoutListener(ActionListener listener) {
		if (listener != null) {
			if (!this.logoutListeners.contains(listener))
				this.logoutListeners.add(listener);
		}
	}

	public void removeOnUserLogoutListener(ActionListener listener) {
		if (listener != null) {
			this.logoutListeners.remove(listener);
		}
	}

	public void notifyStateChanged(boolean isTalking, boolean isSpeaking) {
		if (this.stateListener != null)
			this.stateListener.setFlags(isTalking, isSpeaking);
	}

}
