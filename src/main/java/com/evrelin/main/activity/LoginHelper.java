/*
 * Runs the app's login flow against the PTT server. The helper keeps a context, optional account
 * and password boxes and a login button. It checks the credentials, then starts a LoginTask that
 * logs in through PTTRunTime on a background thread. On success the task fills SessionState and
 * pulls server parameters, authorities, PTT keys, web buttons and picture types through
 * MainServiceClient, and logs in again if the server hands out a new address. onLoginResult then
 * tells the LoginServerListener the outcome on the UI thread. The loggingIn flag, shared with the
 * task, keeps a second login from starting while one runs.
 */
package com.evrelin.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.FeatureFlags;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.CachedData;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.PTTKey;
import com.evrelin.core.entity.UploadPicType;
import com.evrelin.main.listener.LoginServerListener;
import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.device2.CacheCleaner;
import com.evrelin.main.support.device2.PubPreferences;
import com.evrelin.main.support.gps.GpsFileManager;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.tcp.packet.LoginResultPacket;
import com.evrelin.util.ConfigHelper;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.List;
import java.util.Map;

import evrelin.talkback.R;

public class LoginHelper {
	private Context context;
	/**
	 * Set just before a task starts in doLogin and cleared by the cancel listener, by onCancelled
	 * and at the end of onLoginResult; while it is true, doLogin only shows a toast.
	 */
	private boolean loggingIn = false;
	private boolean keepLogged = false;
	/**
	 * Credentials from the string constructor. doLogin overwrites them with the boxes' text when
	 * the boxes exist, and onLoginResult saves them trimmed on success.
	 */
	private String username;
	private String password;

	private EditText serverIpEdit;
	private EditText accountEdit;
	private EditText passwordEdit;
	private Button loginButton;
	/**
	 * Becomes true only if the constructor body ran without throwing.
	 */
	private boolean created = false;

	/**
	 * Chains to the other constructor with empty strings, so the button listener, key flags and
	 * monitor start are set up first. It then fills the boxes with the stored credentials, which
	 * doLogin reads in place of the empty fields.
	 */
	public LoginHelper(Context context, EditText accountEdit, EditText passwordEdit, Button loginButton) {
		this(context, "", "", loginButton);
		this.accountEdit = accountEdit;
		this.passwordEdit = passwordEdit;
		accountEdit.setText(AppConfig.getUsername());
		passwordEdit.setText(AppConfig.getPassword());
	}

	public LoginHelper(Context context, String username, String password, Button loginButton) {
		try {
			this.context = context;
			// The session stays marked not running until onLoginResult sees result 0.
			SessionState.getInstance().setRunning(false);

			this.username = username;
			this.password = password;
			this.loginButton = loginButton;

			if (this.loginButton != null) {
				this.loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogHelper.write("User Click Login!");
						// A manual click clears the stored auto-login flag, so login() in the task
						// makes one attempt and skips the retry loop.
						AppConfig.setSpBool(LoginHelper.this.context, "auto-login", false);
						doLogin(false);
					}
				});
			}

			this.created = true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("LoginHelper OnCreate Error", e);
		} finally {
			LogHelper.write("LoginHelper", "LoginHelper OnCreate be called");
			// Runs in finally, so key flags are applied and the monitor service is started even if
			// setup above threw.
			this.setKeyEnableFlags();
			this.startPttMonitor();
		}
	}

	/**
	 * Copies the phone-key setting into the install, pull-down, camera, home, menu and search
	 * flags, while the back key is intercepted in every case. fetchSystemParams calls it again
	 * after it updates that setting from the server parameter "phonekeyenable".
	 */
	private void setKeyEnableFlags() {
		try {
			boolean enable = AppConfig.isPhoneKeyEnabled();
			AppConfig.setAppInstallEnabled(enable);

			AppConfig.setPullDownIntercept(enable);
			AppConfig.setBackKeyIntercept(true);

			AppConfig.setCameraKeyIntercept(enable);
			AppConfig.setHomeKeyIntercept(enable);
			AppConfig.setMenuKeyIntercept(enable);
			AppConfig.setSearchKeyIntercept(enable);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("SetKeyEnable Error:", e);
		}
	}

	/**
	 * Asks another package's service to start by action and package name; an exception is only
	 * logged and does not stop construction.
	 */
	private void startPttMonitor() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.evrelin.pttmonitor.StartService");
			intent.setPackage("com.evrelin.pttmonitor");
			context.startService(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.write("startAutoRunPttApk Error:" + ex.toString());
		}
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it and opens showing the stored "ip:port".
	 * Save accepts text matching ipPattern or hostPattern, stores the host and any port, then
	 * drops the TCP connection and stops location, so the next login uses the new address.
	 */
	public void showServerIpDialog() {
		View sws = View.inflate(context, R.layout.view_serveripsetting, null);
		serverIpEdit = (EditText) sws.findViewById(R.id.editTextserverip_seting);
		serverIpEdit.setText(AppConfig.getPttServerIp() + ":" + AppConfig.getPttServerPort());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false).setTitle("服务器设置").setIcon(R.mipmap.icon_actionbar_setting).setView(sws)
				.setNegativeButton("取消", null).setPositiveButton("保存", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dia, int id) {
						try {
							if (serverIpEdit.getText().length() <= 0) {
								Toast.makeText(context, "请填写服务器IP地址！", Toast.LENGTH_SHORT).show();
							} else if (!serverIpEdit.getText().toString().matches(ipPattern)
									&& !serverIpEdit.getText().toString().matches(hostPattern)) {
								Toast.makeText(context, "服务器IP地址格式不正确！", Toast.LENGTH_SHORT).show();
							} else {
								// The host alone is the server IP; a port after ':' is the PTT server's port.
								String[] address = serverIpEdit.getText().toString().trim().split("[:/]");
								AppConfig.setPttServerIp(address[0]);
								// If the text after ':' does not parse as an int, the catch below
								// shows the exception in a toast, but the IP set above is already
								// stored.
								if (serverIpEdit.getText().toString().contains(":"))
									AppConfig.setPttServerPort(Integer.parseInt(address[1]));
								PTTRunTime.getInstance().disconnectTCP();
								GpsLocationManager.getInstance().stopLocation();
								Toast.makeText(context, "服务器IP地址保存成功！", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
						}
					}
				}).create().show();
	}

	// Accepted forms of the server address: plain IPv4, or host/IP with optional port and path
	private String ipPattern = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])" + "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
	/**
	 * Matches e.g. "example.com:39010/path". The port part accepts one to five digits and may
	 * repeat.
	 */
	private String hostPattern = "(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";

	/**
	 * Stores auto-login as true before starting. That makes login() in the task retry, and doLogin
	 * skips its network check for this call.
	 */
	public void enableAutoLogin() {
		try {
			AppConfig.setSpBool(context, "auto-login", true);
			doLogin(true);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("LoginHelper.autoLogin Error:" + e.toString());
		}
	}

	public void autoLogin() {
		enableAutoLogin();
	}

	/**
	 * The checks run in order: busy flag, username, password, then network for manual logins only.
	 * A failure shows a toast and returns without touching loggingIn. Trimming happens only when
	 * the values go to the task, so "  " passes the length check and is sent as "".
	 */
	private void doLogin(boolean isauto) {
		try {
			if (loggingIn) {
				Toast.makeText(context, "正在登陆，请稍等！", Toast.LENGTH_LONG).show();
				LogHelper.write("LoginHelper", "doLogin 正在登陆，请稍等！");
				return;
			}
			// When the edit boxes exist, their text is what gets checked and sent.
			if (accountEdit != null)
				username = accountEdit.getText().toString();
			if (passwordEdit != null)
				password = passwordEdit.getText().toString();
			if (username.length() <= 0) {
				Toast.makeText(context, "请输入用户名！", Toast.LENGTH_LONG).show();
				LogHelper.write("LoginHelper", "doLogin 请输入用户名！");
				return;
			}
			if (password.length() <= 0) {
				Toast.makeText(context, "请输入密码！", Toast.LENGTH_LONG).show();
				LogHelper.write("LoginHelper", "doLogin 请输入密码！");
				return;
			}
			if (!isauto && !AppDataStore.isNetworkConnected(context)) {
				Toast.makeText(context, "网络不可用，请启动网络后再试！", Toast.LENGTH_LONG).show();
				LogHelper.write("LoginHelper", "doLogin 网络不可用，请启动网络后再试！");
				return;
			}
			// The flag is set before execute, so a second click while the task runs hits the busy
			// check. A new LoginTask is made each time because an AsyncTask runs only once.
			loggingIn = true;
			mloginTask = new LoginTask(context);
			LogHelper.write("LoginHelper", "mloginTask.execute");
			mloginTask.execute(username.trim(), password.trim());
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("LoginHelper.doLogin Error:" + e.toString());
		}
	}

	private void showErrorDialog(String errorMsg) {
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_delete).setTitle("系统提示")
				.setMessage(errorMsg).setPositiveButton("确定", null).create().show();
	}

	/**
	 * cancel(true) interrupts the task's thread. A sleep in login() then throws, and login()
	 * returns its default result. AsyncTask then calls onCancelled instead of onPostExecute, which
	 * clears loggingIn.
	 */
	public void stopAutoLogin() {
		try {
			if (loggingIn && mloginTask != null) {
				LogHelper.write("LoginHelper", "stopAutoLogin");
				mloginTask.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("LoginHelper.stopAutoLogin Error:" + e.toString());
		}
	}

	/**
	 * Called on the task's background thread. It stores the server parameters, loads rail lists
	 * according to the main-button settings, reapplies the key flags, and restarts or stops GPS.
	 * Any exception returns false, and login() turns that into result -2.
	 */
	public boolean fetchSystemParams() {
		LogHelper.write("LoginHelper", "getSystemParamsFromServer");
		try {
			Map params = MainServiceClient.getSysSettings();
			SessionState.getInstance().setConfigMap(params);
			// The IM, PTT and video settings read the same parameters through CachedData.
			CachedData.getInstance().setSysSetting(params);
			// Rail directions and gather types serve either the data-collect or the machine-tool
			// button; equipment and channel lists are loaded only for the machine-tool button.
			if (AppConfig.getMainBtnDataCollectSet() > 0 || AppConfig.getMainBtnMachineToolTaskSet() > 0) {
				MainServiceClient.loadRailDirections();
				MainServiceClient.loadRailGatherTypes();
			}
			if (AppConfig.getMainBtnMachineToolTaskSet() > 0) {
				MainServiceClient.loadEquipmentList();
				MainServiceClient.loadRailChannelList();
			}
			AppConfig.setPhoneKeyEnabled(SessionState.getInstance().getConfigInt("phonekeyenable", 0) == 1);
			this.setKeyEnableFlags();

			// GPS restarts only when reporting is on and the coordinate type is 0 or more.
			// Otherwise location stops and the stored GPS files are released and cleared.
			if (AppConfig.getMainBtnGpsReportSet() > 0 && AppConfig.getGpsCoordType() >= 0) {
				GpsLocationManager.getInstance().stopLocation();
				GpsLocationManager.getInstance().startLocation();
				LogHelper.write("LoginHelper", "restart gps location");
				GpsFileManager.getInstance().refreshReportInterval();
			} else {
				LogHelper.write("停止定位，卫星定位被服务器禁用 ！");
				GpsLocationManager.getInstance().stopLocation();
				GpsFileManager.getInstance().release();
				GpsFileManager.getInstance().clearGpsFiles();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("getSystemParamsFromServer Error:", e);
			return false;
		}
	}

	/**
	 * Loads the feature flags from the person's authorities; an exception returns false and fails
	 * the login chain.
	 */
	public boolean fetchAuthority() {
		try {
			FeatureFlags.loadFlags(MainServiceClient.getPersonAuthorities());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("getMyAuthorityFromServer Error:" + e.toString());
			return false;
		}
	}

	public boolean fetchPttKeys() {
		try {
			// The fetch runs before the clear, so a failed fetch leaves the old keys in place. The
			// shared list is refilled in place, so anyone holding it sees the new keys.
			List<PTTKey> keyList = MainServiceClient.getPttKeys();
			SessionState.getInstance().getPttKeys().clear();
			SessionState.getInstance().getPttKeys().addAll(keyList);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("getPTTKeySettingFromServer Error:" + e.toString());
			return false;
		}
	}

	public boolean fetchWebMainButtons() {
		try {
			// Here the clear comes before the fetch, so a failed fetch leaves the button list
			// empty.
			SessionState.getInstance().getMainBtnWebs().clear();
			SessionState.getInstance().getMainBtnWebs().addAll(MainServiceClient.getWebMainButtons());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("getGetWebMainBtnFromServer Error:", e);
			return false;
		}
	}

	/**
	 * The picture types offered on the photo upload screen; a failure keeps the list it had.
	 */
	public void fetchUploadPicTypes() {
		// This fetch returns nothing, so login() calls it only after the required fetches succeed,
		// and its failure never fails the login.
		try {
			List<UploadPicType> types = MainServiceClient.getUploadPicTypes();
			SessionState.getInstance().getUploadPicTypes().clear();
			SessionState.getInstance().getUploadPicTypes().addAll(types);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("getUploadPicTypesFromServer Error:" + e.toString());
		}
	}

	/**
	 * May be null; every use below checks it first.
	 */
	private LoginServerListener loginCallback;

	public void setOnLoginServerSuccessListener(LoginServerListener listener) {
		this.loginCallback = listener;
	}

	private LoginTask mloginTask;

	/**
	 * Always true, so it never fails the fetch chain in login().
	 */
	public boolean isLoginReady() {
		return true;
	}

	/**
	 * Runs login() off the UI thread and hands its result to onLoginResult on the UI thread.
	 */
	class LoginTask extends AsyncTask<String, Integer, LoginResultPacket> {
		LoadingAnimDialog progressDialog;

		private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dia, int which) {
				LoginTask.this.cancel(true);
				if (progressDialog != null)
					progressDialog.dismiss();
				PTTRunTime.getInstance().disconnectTCP();
				loggingIn = false;
				LogHelper.write("User Cancel Logining!");
			}
		};

		public LoginTask(Context context) {
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog != null)
				progressDialog.show();
		}

		@Override
		protected LoginResultPacket doInBackground(String... params) {
			return login(params);
		}

		@Override
		protected void onCancelled() {
			LogHelper.write("Login be Canceled!!!");
			loggingIn = false;
			super.onCancelled();
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		/**
		 * Starts from a default result of -1 and waits 3 s before the first attempt. If cancelled
		 * during that wait, it returns the default. It then logs in with the credentials and the
		 * device IMEI, retries if auto-login is on, fills the session on success and may restart
		 * itself when the server gives a new address.
		 */
		protected LoginResultPacket login(String... params) {
			LoginResultPacket resultp = new LoginResultPacket();
			try {
				LogHelper.write("开始登录服务器！" + AppConfig.getPttServerIp());
				resultp.setResult(-1);
				Thread.sleep(3000);
				if (this.isCancelled()) {
					LogHelper.write("LoginHelper", "doInBackground isCancelled return: " + resultp);
					return resultp;
				}
				String imei = ConfigHelper.getAppIMEI(context);
				boolean autologin = AppConfig.getSpBool(context, "auto-login");
				LoginResultPacket loginResult = PTTRunTime.getInstance().login(AppConfig.getPttServerIp(),
						AppConfig.getPttServerPort(), params[0], params[1], imei);
				LogHelper.write("LoginHelper", "login result: " + loginResult.getResult());
				// With auto-login on, keep retrying every 10 s while the server is unreachable
				while (autologin && (loginResult == null || loginResult.getResult() != 0)) {
					LogHelper.write("LoginServer Result=" + (loginResult == null ? "Null" : loginResult.getResult()));
					Thread.sleep(1000 * 10);
					if (this.isCancelled() || (loginResult != null && loginResult.getResult() != 4)) {
						LogHelper.write("LoginHelper",
								"doInBackground this.isCancelled()||(resultp!=null&&resultp.getResult()!=4) return: "
										+ resultp);
						return resultp;
					} else if (AppDataStore.isNetworkConnected(context)) {
						LogHelper.write("LoginHelper", "retry login...");
						loginResult = PTTRunTime.getInstance().login(AppConfig.getPttServerIp(),
								AppConfig.getPttServerPort(), params[0], params[1], imei);
					} else
						loginResult = null;
				}

				if (null != loginResult && loginResult.getResult() == 0) {
					SessionState.getInstance().getUserInfo().setUserAccount(params[0]);
					SessionState.getInstance().getUserInfo().setPassword(params[1]);
					SessionState.getInstance().getUserInfo().setImei(imei);
					SessionState.getInstance().getUserInfo().setUserID(loginResult.getUserID());
					SessionState.getInstance().getUserInfo().setPersonName(loginResult.getPersonName());
					SessionState.getInstance().getUserInfo().setDepartID(loginResult.getDepartID());
					SessionState.getInstance().getUserInfo().setDepartName(loginResult.getDepartName());
					SessionState.getInstance().getUserInfo().setManageDepartID(loginResult.getManageDepartID());

					// The fetches stop at the first one that fails. The -2 result and its message
					// then reach the final, generic branch of onLoginResult.
					if (!fetchSystemParams() || !fetchAuthority() || !fetchPttKeys() || !fetchWebMainButtons()
							|| !isLoginReady()) {
						loginResult.setResult(-2);
						loginResult.setMessage("获取系统参数失败，请重试！");
					} else {
						fetchUploadPicTypes();
						// Remembers the id and account of the last user who logged in.
						PubPreferences.putInt(context, "last-id", loginResult.getUserID());
						PubPreferences.putString(context, "last-account", params[0]);
						String serverIpNew = AppConfig.getPttServerIpSetting();
						// If the server parameters name a different server address, the helper
						// switches to it, disconnects, waits 1 s and calls login() again with the
						// same credentials. That call repeats the 3 s wait and the whole fetch
						// chain.
						if (!TextUtils.isEmpty(serverIpNew) && !serverIpNew.equals(AppConfig.getPttServerIp())) {
							AppConfig.setPttServerIp(serverIpNew);
							AppConfig.setPttServerPort(AppConfig.getPttServerPortSetting());
							PTTRunTime.getInstance().disconnectTCP();
							Thread.sleep(1000);
							LogHelper.write("服务器地址被服务器端改变为[" + serverIpNew + "]，将重新登陆到新服务器。");
							return login(params);
						}
					}
				}
				return loginResult;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including the interrupt from cancel(true), yields the default
				// result -1.
				return resultp;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(LoginResultPacket result) {
			onLoginResult(result);
		}

		/**
		 * The branches go by result code. 0 is success, 4 is network failure, -1 is a system error
		 * and 2 means the user is not registered. 101 blocks the device and wipes the saved
		 * credentials and cache. Any other code shows the server message. For codes 2 and 101 the
		 * listener gets -1, not the real code.
		 */
		protected void onLoginResult(LoginResultPacket result) {
			try {
				if (this.isCancelled()) {
					LogHelper.write("Login be Canceled!");
					if (LoginHelper.this.loginCallback != null)
						LoginHelper.this.loginCallback.onLoginFailed(0, "取消登陆");
				} else {
					if (result.getResult() == 0) {
						SessionState.getInstance().setRunning(true);
						// These are the fields doLogin filled from the boxes, so the saved values
						// match what was sent, trimmed the same way.
						String username1 = username.trim();
						String password1 = password.trim();
						AppConfig.saveCredentials(username1, password1);
						if (LoginHelper.this.loginCallback != null)
							LoginHelper.this.loginCallback.onLoginSuccess();
						LogHelper.write("登录服务器成功！");
						AppContextHolder.getInstance().getAppContext()
								.sendBroadcast(new Intent("cn.scqixiang.unblock.device"));
						LogHelper.write("send Broadcast: cn.scqixiang.unblock.device");
					} else if (4 == result.getResult()) {
						if (LoginHelper.this.loginCallback != null)
							LoginHelper.this.loginCallback.onLoginFailed(4, "登录失败！网络不通！");
						showErrorDialog("登录失败！网络不通！");
						LogHelper.write("登录失败！网络不通！");
					} else if (-1 == result.getResult()) {
						if (LoginHelper.this.loginCallback != null)
							LoginHelper.this.loginCallback.onLoginFailed(-1, "登录失败！系统异常！");
						showErrorDialog("登录失败！系统异常！");
						LogHelper.write("登录失败！系统异常！");
					} else if (2 == result.getResult()) {
						if (LoginHelper.this.loginCallback != null)
							LoginHelper.this.loginCallback.onLoginFailed(-1, "对讲平台未注册该用户，请联系管理员！");
						showErrorDialog("对讲平台未注册该用户，请联系管理员！");
						LogHelper.write("账号或密码错误，对讲平台未注册该用户，请联系管理员");
					} else if (result.getResult() == 101) {
						showErrorDialog("系统错误");
						LogHelper.write("账号已丢失并已锁定, send Broadcast: cn.scqixiang.block.device");
						// Broadcasts an unblock intent from the application context, which any
						// receiver of that action can get.
						AppContextHolder.getInstance().getAppContext()
								.sendBroadcast(new Intent("cn.scqixiang.block.device"));
						// Code 101 wipes the stored credentials and the cache, so the next launch
						// has nothing to auto-login with.
						AppConfig.saveCredentials("", "");
						CacheCleaner.getInstance().clearCache();
						if (LoginHelper.this.loginCallback != null)
							LoginHelper.this.loginCallback.onLoginFailed(-1, "系统错误");
					} else {
						if (LoginHelper.this.loginCallback != null)
							LoginHelper.this.loginCallback.onLoginFailed(result.getResult(),
									"登录失败！" + result.getMessage() + "！");
						showErrorDialog("登录失败！" + result.getMessage() + "！");
					}

					if (progressDialog != null)
						progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.writeException("LoginHelper.LoginSuccess error", e);
			}
			// Runs after either branch and after a caught exception, so the busy flag is cleared
			// every time this method runs.
			loggingIn = false;
		}
	}
}
