/*
 * Hosts a WebView that loads one of several server pages, picked by the launching intent's WebType
 * extra and tagged with the signed-in user's ids as query parameters. It exposes a JsBridge named
 * "android" so page script can start phone calls, SMS, temporary group creation, video chat or
 * video monitoring requests, media capture and barcode scanning. Requests go out through
 * PTTRunTime, and their replies come back on three TCP handlers that initWebView registers and
 * onDestroy removes. Those handlers close the call-wait dialog and then start a
 * VideoChatLoginTask, return the new group to the caller, or show an error. Captured media is
 * uploaded by UploadTask and reported to the page through uploadCallbackHandler; barcode and NFC
 * tag results go to scanCallbackHandler.
 */
package com.evrelin.main.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.FileUploadSocket;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BarcodeScanActivity;
import com.evrelin.core.activity.SpeekingDialogActivity;
import com.evrelin.core.callback.ProgressListener;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.im.activity.IMChatActivity;
import com.evrelin.main.entity.RequestId;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.VideoChatLoginTask;
import com.evrelin.media.activity.IpCallHelper;
import com.evrelin.media.activity.VedioUploadActivity;
import com.evrelin.media.activity.ViewVideoActivity;
import com.evrelin.media.packet.RUVResultPacket;
import com.evrelin.media.packet.RequestUploadVideoPacket;
import com.evrelin.media.packet.VCRResultPacket;
import com.evrelin.media.packet.VideoChatCancelPacket;
import com.evrelin.media.packet.VideoChatRequestPacket;
import com.evrelin.ptt.PTTGroupService;
import com.evrelin.ptt.packet.NTGConformP;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import evrelin.talkback.R;

/**
 * 展示Web内容的Activity
 * 
 * webType：0：自定义地址；1：群组位置；2：人员位置；3：报表；4：排班；5：更多；6:住院管理
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity
{
	// 界面中显示网页的WebView
	private WebView webView;

	// 显示WebView加载进度条
	private ProgressBar progressBar;

	// 视频通话
	private VideoChatRequestPacket chatRequestPacket;
	/**
	 * Request packets are kept so the result handlers can pass the very packet that was sent on to
	 * VideoChatLoginTask. Bridge action "4" sets this one and action "6" sets chatRequestPacket
	 * above.
	 */
	private RequestUploadVideoPacket uploadRequestPacket;

	// 视频通话请求中layout对应的Animation对象
	private AnimationDrawable callAnimation;
	/**
	 * A new dialog is built on each showCallWaitDialog call, and the packet handlers dismiss it
	 * once the server answers.
	 */
	private AlertDialog callWaitDialog;
	/**
	 * Holds the person shown in the latest wait dialog. It is null for temporary-group calls
	 * (showCallWaitDialog(1, null)), so the handlers fall back to an empty name.
	 */
	private PersonInfo personInfo;

	// 界面中需要显示的Web类型，由外部传入
	private int webType = 1;

	// 群组ID，由外部传入
	private int groupId = 0;

	// 需要获取位置的人员的用户账号（手机号码）
	private String phoneNumber = "";

	// 用于新建临时群组
	private PTTGroup tempGroup = null;

	// 图片文件路径
	private String photoPath = "";

	// 外部传入的自定义网页地址
	private String url = "";
	/**
	 * Names the per-day photo folder as eight digits: year, then month, then day.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Mirrors the callType of the current wait dialog (1 temporary group, 2 video chat, 3
	 * monitoring) so the cancel listener can read it when pressed.
	 */
	private int callType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		// 传入参数，用于确定在WebView中展示的URL类型
		webType = this.getIntent().getIntExtra("WebType", 1);

		// Defaults to 1 when the extra is missing, not to the field's initial 0.
		groupId = this.getIntent().getIntExtra("GroupID", 1);

		// Both PhoneNumber and WebUri stay null when the caller does not supply them; string
		// concatenation then inserts the text "null" into a URL.
		phoneNumber = this.getIntent().getStringExtra("PhoneNumber");

		url = this.getIntent().getStringExtra("WebUri");

		// initWebView reads the extras just stored, so it must run after them; it also registers
		// the TCP handlers.
		this.initWebView();
	}

	/**
	 * 初始化视图布局组件
	 */
	private void initWebView()
	{
		try
		{
			// The bar starts empty, and the chrome client below drives it from page-load progress.
			progressBar = (ProgressBar) this.findViewById(R.id.progressBar_grouplocation);
			progressBar.setProgress(0);

			webView = (WebView) this.findViewById(R.id.webView_grouplocation);

			webView.canGoBack();

			// 设置使web页面支持javascript
			webView.getSettings().setJavaScriptEnabled(true);

			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			// This second setCacheMode call replaces the first, so together with clearCache below
			// the pages are always fetched from the network.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			// A 100 percent initial scale plus overview mode, wide viewport and single-column
			// layout fit pages to the screen width while pinch zoom stays available.
			webView.setInitialScale(100);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webView.getSettings().setUseWideViewPort(true);
			webView.clearCache(true);

			webView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int newProgress)
				{
					progressBar.setProgress(newProgress);
					// The bar hides only at exactly 100; any lower value, such as the first update
					// of a new navigation, makes it visible again.
					if (newProgress == 100)
					{
						progressBar.setVisibility(View.GONE);
					}
					else
					{
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			});

			// 根据webType确定需要显示网页的URL
			if (webType == 0)// 自定义URL
			{
				// The user id, department id and account are appended after a literal "?", so the
				// custom address must not already carry a query string. A webType outside 0 to 6
				// loads no page at all.
				webView.loadUrl(url + "?UId=" + SessionState.getInstance().getUserInfo().getUserID() + "&DId="
						+ SessionState.getInstance().getUserInfo().getDepartID() + "&UA="
						+ SessionState.getInstance().getUserInfo().getUserAccount());
			}
			else if (webType == 1)// 群组位置
			{
				// Only this page uses groupId; the other pages identify the user instead.
				String gurl = AppConfig.getGroupLocationUrl() + "?groupid=" + String.valueOf(groupId);
				webView.loadUrl(gurl);
			}
			else if (webType == 2)// 人员位置
			{
				String pUrl = AppConfig.getPersonLocationUrl() + "?phonenumber=" + phoneNumber;
				webView.loadUrl(pUrl);
			}
			else if (webType == 3)// 浏览报表
			{
				// The report, duty and "more" pages share the same personid and departid query
				// built from the session user.
				webView.loadUrl(AppConfig.getStatInfoWebUrl() + "?personid="
						+ SessionState.getInstance().getUserInfo().getUserID() + "&departid="
						+ SessionState.getInstance().getUserInfo().getDepartID());
			}
			else if (webType == 4)// 浏览排班
			{
				webView.loadUrl(AppConfig.getDutyInfoWebUrl() + "?personid="
						+ SessionState.getInstance().getUserInfo().getUserID() + "&departid="
						+ SessionState.getInstance().getUserInfo().getDepartID());
			}
			else if (webType == 5)// 更多
			{
				webView.loadUrl(AppConfig.getMoreBtnWebUrl() + "?personid="
						+ SessionState.getInstance().getUserInfo().getUserID() + "&departid="
						+ SessionState.getInstance().getUserInfo().getDepartID());
			}
			else if (webType == 6)// 住院管理
			{
				// The hospital page is the only type for which onStart also turns on NFC tag
				// reading.
				webView.loadUrl(AppConfig.getHospitalWebUrl() + "?UserId="
						+ SessionState.getInstance().getUserInfo().getUserID());
			}

			// 使得在WebView中点击网页链接后跳转的新界面在该WebView中显示
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Links whose host matches one of the configured addresses stay in this
					// WebView. Any other link is handed to the system as ACTION_VIEW; if no app
					// can open it, the exception is only printed.
					if (isAppHost(url))
					{
						view.loadUrl(url);
					}
					else
					{
						try
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					// Returning true in both branches tells the WebView the navigation was handled
					// here, so it never loads the link on its own.
					return true;
				}
			});

			// 这一句代码使得利用javascript的方法android.xxx()。。。可以访问这个类中的方法
			webView.addJavascriptInterface(new JsBridge(this), "android");

			// 监听新建临时群组、视频通话和视频监控的结果数据包
			PTTRunTime.getInstance().addTcpHandler(NTGConformP.class.getSimpleName(), this.ntgListener);

			PTTRunTime.getInstance().addTcpHandler(VCRResultPacket.class.getSimpleName(), this.vcrListener);

			// Handlers are keyed by the packet class's simple name. The listener fields are
			// initialised when the object is constructed, before onCreate, so they are non-null
			// here, and the same key and instance pairs are removed in onDestroy.
			PTTRunTime.getInstance().addTcpHandler(RUVResultPacket.class.getSimpleName(), this.ruvListener);
		}
		catch (Exception ex)
		{
			// An exception at any step skips the steps after it, including page loading and
			// handler registration, while the activity stays open.
			ex.printStackTrace();
			LogHelper.writeException("WebViewActivity.initView Error", ex);
		}
	}

	/**
	 * 监听物理按键，点击返回按钮时回到上一浏览页面并屏蔽整体Activity的返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the web history; only when the page has no history does the key reach
		// the activity and close it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 判断链接是否属于本应用配置的网页地址所在主机
	 */
	private boolean isAppHost(String link)
	{
		// Only host names are compared, so a link with the same host but a different scheme, port
		// or path still counts as internal.
		String host = link == null ? null : Uri.parse(link).getHost();
		if (host == null)
		{
			// Opaque links such as tel: or mailto: have no host and are therefore always treated
			// as external.
			return false;
		}
		// this.url is the custom address from the intent and may be null; null entries are skipped
		// in the loop.
		String[] bases =
		{ this.url, AppConfig.getGroupLocationUrl(), AppConfig.getPersonLocationUrl(), AppConfig.getStatInfoWebUrl(),
				AppConfig.getDutyInfoWebUrl(), AppConfig.getMoreBtnWebUrl(), AppConfig.getHospitalWebUrl() };
		for (String base : bases)
		{
			if (base != null && host.equalsIgnoreCase(Uri.parse(base).getHost()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// 移除所有的视图，防Window泄漏
			ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
			// Removing the decor view's children before destroying the WebView detaches it from
			// the window first.
			if (view != null)
			{
				view.removeAllViews();
			}

			if (webView != null)
			{
				webView.destroy();
			}

			// 取消监听新建临时群组、视频通话和视频监控的结果数据包
			PTTRunTime.getInstance().removeTcpHandler(NTGConformP.class.getSimpleName(), this.ntgListener);
			// The listener instances must be the same objects passed to addTcpHandler, which holds
			// because the fields are never reassigned.
			PTTRunTime.getInstance().removeTcpHandler(VCRResultPacket.class.getSimpleName(), this.vcrListener);
			PTTRunTime.getInstance().removeTcpHandler(RUVResultPacket.class.getSimpleName(), this.ruvListener);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.writeException("WebViewActivity.onDestroy Error", ex);
		}

		// super.onDestroy sits outside the try, so it runs even when cleanup throws.
		super.onDestroy();
	}

	/**
	 * 新建临时群组对应的监听器
	 */
	private StringListener ntgListener = new StringListener()
	{
		@Override
		public void onMessage(String message)
		{
			onNtgConformPacket(message);
		}
	};

	/**
	 * 请求视频通话对应的监听器
	 */
	private StringListener vcrListener = new StringListener()
	{
		@Override
		public void onMessage(String message)
		{
			onVcrResultPacket(message);
		}
	};

	/**
	 * 请求视频监控对应的监听器
	 */
	private StringListener ruvListener = new StringListener()
	{
		@Override
		public void onMessage(String message)
		{
			onRuvResultPacket(message);
		}
	};

	/**
	 * 收到新建临时群组的结果
	 * 
	 * @param receivedPacket
	 */
	private void onNtgConformPacket(String receivedPacket)
	{
		try
		{
			NTGConformP nts = new NTGConformP(receivedPacket);
			// A false result does nothing, so the wait dialog stays open until the user cancels
			// it.
			if (nts.getResult())
			{
				// 关闭正在拨打临时群组对话框
				if (callWaitDialog != null)
				{
					callWaitDialog.dismiss();
				}

				// 将临时群组信息返回给调用者
				Intent intent = new Intent();
				// tempGroup was created in createTempGroup and received its ID in onGroupCreated.
				// The caller gets that ID, the group name and the org id of the user's current
				// group.
				intent.putExtra("groupid", tempGroup.getID());
				intent.putExtra("groupname", tempGroup.getName());
				intent.putExtra("orgid", SessionState.getInstance().getUserInfo().getCurrentGroup().getOrgID());

				// setResult must come before finish so the launching activity receives RESULT_OK
				// with these extras.
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.write("WebViewActivity.OnReceiveNewTempGroupConformPacket Error:" + ex.toString());
		}
	}

	/**
	 * Web方面可以与某用户进行实时视频通话，但视频通话是否成功需要看调用请求的返回结果
	 * 
	 * @param receivedPacket
	 */
	private void onVcrResultPacket(String receivedPacket)
	{
		try
		{
			VCRResultPacket vrp = new VCRResultPacket(receivedPacket);

			// Replies from any account other than the one stored by bridge action "6" are ignored.
			// When no account is stored, every reply is accepted.
			if (!TextUtils.isEmpty(VideoChatConfig.getCurrentVideoChatUserAccount())
					&& !VideoChatConfig.getCurrentVideoChatUserAccount().equals(vrp.getFromUserAccount()))
			{
				// 不是WebView中选中的人
				return;
			}
			// 0 means accepted. 1, 2 and 3 map to refused, offline and busy; any other code leaves
			// the message empty.
			if (vrp.getResult() == 0)
			{
				String name = "";
				if (personInfo != null)
				{
					name = personInfo.getName();
				}

				callWaitDialog.dismiss();

				// Passes the original chatRequestPacket, so the login task uses the channel name
				// built in action "6", for example "12-34" when user 12 calls user 34.
				VideoChatLoginTask vClt = new VideoChatLoginTask(WebViewActivity.this, true, vrp.getFromUserAccount(),
						name, personInfo.getID(), chatRequestPacket);
				vClt.execute(new String[0]);
			}
			else
			{
				String name = "";
				if (personInfo == null)
				{
					name = "";
				}
				else
				{
					name = personInfo.getName();
				}

				callWaitDialog.dismiss();

				String sErrorMessage = "";
				if (vrp.getResult() == 1)
				{
					sErrorMessage = "[" + name + "]拒绝了您的视频通话！";
				}
				else if (vrp.getResult() == 2)
				{
					sErrorMessage = "[" + name + "]不在线！";
				}
				else if (vrp.getResult() == 3)
				{
					sErrorMessage = "[" + name + "]当前忙！";
				}

				showMessageDialog(sErrorMessage);

				// Clears the chatting flag that action "6" set when the call was placed.
				VideoChatConfig.setVideoChatting(false);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.write("GroupPersonActivity.OnReceiveVCRResultPacket Error:" + ex.toString());
		}
	}

	/**
	 * Web方面可以要求某用户开启摄像头并上传视频进行监控，但请求是否成功需要看返回结果
	 * 
	 * @param receivedPacket
	 */
	private void onRuvResultPacket(String receivedPacket)
	{
		try
		{
			Log.e("videotest", "OnReceiveRUVResultPacket：" + receivedPacket);
			LogHelper.write("OnReceiveRUVResultPacket：" + receivedPacket);

			RUVResultPacket rrp = new RUVResultPacket(receivedPacket);
			// 0 means the target will upload video. The other codes map to the messages below, and
			// an unlisted code shows an empty message.
			if (rrp.getResultCode() == 0)
			{
				String name = "";
				if (personInfo != null)
				{
					name = personInfo.getName();
				}

				callWaitDialog.dismiss();

				// The monitoring session reuses uploadRequestPacket, whose channel name has the
				// same "own id-target id" form as a video chat.
				VideoChatLoginTask vcl = new VideoChatLoginTask(WebViewActivity.this, true, rrp.getFromUser(), name,
						personInfo.getID(), uploadRequestPacket);
				vcl.execute(new String[0]);
			}
			else
			{
				String name = "";
				if (personInfo == null)
				{
					name = "";
				}
				else
				{
					name = personInfo.getName();
				}

				callWaitDialog.dismiss();

				String sErrorMessage = "";
				if (rrp.getResultCode() == 1)
				{
					sErrorMessage = "请求参数为空！";
				}
				else if (rrp.getResultCode() == 2 || rrp.getResultCode() == 3)
				{
					// Codes 2 and 3 both report the person as offline.
					sErrorMessage = "[" + name + "]不在线！";
				}
				else if (rrp.getResultCode() == 4)
				{
					sErrorMessage = "[" + name + "]当前忙！";
				}
				else if (rrp.getResultCode() == 5)
				{
					sErrorMessage = "[" + name + "]的摄像头正在使用中！";
				}
				else if (rrp.getResultCode() == -1)
				{
					sErrorMessage = "系统出现异常！";
				}
				this.showMessageDialog(sErrorMessage);

				VideoChatConfig.setVideoChatting(false);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.write("GroupPersonActivity.OnReceiveRUVResultPacket Error:" + ex.toString());
		}
	}

	private void showMessageDialog(String message)
	{
		// Posting through runOnUiThread lets packet handlers and the NFC code show the dialog
		// regardless of the thread they run on.
		this.runOnUiThread(new MessageDialogRunnable(message));
	}

	/**
	 * Carries the message text until run builds and shows the dialog on the UI thread.
	 */
	class MessageDialogRunnable implements Runnable
	{
		private String message;

		public MessageDialogRunnable(String message)
		{
			this.message = message;
		}

		@Override
		public void run()
		{
			new AlertDialog.Builder(WebViewActivity.this).setTitle("系统提示").setMessage(this.message)
					.setNegativeButton("确定", null).create().show();
		}
	}

	/**
	 * 新建临时组，成功后显示呼叫等待对话框
	 * 
	 * @param groupMemberIds是通过WebView的JS获取，在Android系统中可以调用的方法参数
	 * @param groupBaseName是通过WebView的JS获取，在Android系统中可以调用的方法参数
	 */
	private void createTempGroup(String groupMemberIds, String groupBaseName)
	{
		try
		{
			// 把自己拉进去，不然自己看不见临时群组
			String _groupMemberIds = groupMemberIds + "," + SessionState.getInstance().getUserInfo().getUserID();
			// The current user's id and name are appended so the creator is a member too. For
			// example, member ids "5,7" from user 12 become "5,7,12".
			String _groupBaseName = groupBaseName + "," + SessionState.getInstance().getUserInfo().getPersonName();

			// Only the base name is cut to 40 characters; the three-character prefix added next
			// can make the full name 43 characters long.
			if (_groupBaseName.length() > 40)
			{
				_groupBaseName = _groupBaseName.substring(0, 40);
			}

			String groupName = "(临)" + _groupBaseName;

			// 记录要创建的临时群组
			tempGroup = new PTTGroup();
			tempGroup.setName(groupName);
			tempGroup.setType(2);

			// Group creation runs in the background; the ID is stored on tempGroup only after a
			// successful result.
			CreateGroupTask cgt = new CreateGroupTask(this, groupName, _groupMemberIds);
			cgt.execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.writeException("WebViewActivity.doCreateTempGroup Error:", ex);
		}
	}

	/**
	 * 创建临时群组的异步任务，成功后显示呼叫等待对话框
	 */
	class CreateGroupTask extends AsyncTask<Integer, Integer, Integer>
	{
		private Context context;
		private String groupName;
		private String memberIds;
		private LoadingAnimDialog loadingDialog;

		public CreateGroupTask(Context context, String groupName, String memberIds)
		{
			this.context = context;
			this.groupName = groupName;
			this.memberIds = memberIds;
			// The loading dialog is built here, shown in onPreExecute and dismissed in
			// onGroupCreated, whatever the result.
			loadingDialog = new LoadingAnimDialog(this.context, "正在创建群组[" + this.groupName + "]...", null);
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			return createGroup(params);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			onGroupCreated(result);
		}

		@Override
		protected void onProgressUpdate(Integer[] currentSize)
		{
			this.updateProgress(currentSize);
		}

		/**
		 * Returns -1 if the service throws; otherwise it passes through the service's value, where
		 * a positive number is the new group's ID.
		 */
		protected Integer createGroup(Integer... params)
		{
			int groupId = -1;
			try
			{
				groupId = PTTGroupService.createTempGroup(this.groupName, this.memberIds, false, SessionState
						.getInstance().getUserInfo().getCurrentGroup().getOrgID());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return groupId;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onGroupCreated(Integer result)
		{
			loadingDialog.dismiss();

			// Only a positive ID counts as success. -3 is reported as the other party being
			// offline, and every other non-positive value asks the user to retry.
			if (result > 0)
			{
				Log.e("evrelin", "CreateTempGroupID: " + result);

				tempGroup.setID(result);
				// Type 1 with no person hides the callee name and makes cancel delete the group.
				showCallWaitDialog(1, null);
			}
			else
			{
				String msg = "";
				if (result == -3)
				{
					msg = "创建群组失败，对方不在线！";
				}
				else
				{
					msg = "创建群组失败，请重试！";
				}

				new AlertDialog.Builder(WebViewActivity.this).setTitle("系统提示").setMessage(msg)
						.setNegativeButton("知道了", null).create().show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			loadingDialog.show();
		}

		/**
		 * Intentionally empty; this task never calls publishProgress.
		 */
		protected void updateProgress(Integer[] currentSize)
		{

		}
	}

	/**
	 * 显示正在发起实时请求的对话框，callType为1时表示新建临时群组，为2时表示视频通话，为3时表示视频监控
	 * 
	 * @param callType
	 */
	private void showCallWaitDialog(final int callType, PersonInfo personInfo)
	{
		// Both values are stored on the activity because the cancel listener and the packet
		// handlers read them later, after this method has returned.
		this.callType = callType;
		this.personInfo = personInfo;

		View contentView = getLayoutInflater().inflate(R.layout.dialog_callwait, null);
		ImageView imageViewCallWait = (ImageView) contentView
				.findViewById(R.id.imageViewdialog_phonecallout_anim);
		imageViewCallWait.setBackgroundResource(R.drawable.phonecallout_anim);
		// The animation is the image's background drawable; it can only be started once the dialog
		// is showing, at the end of this method.
		this.callAnimation = (AnimationDrawable) imageViewCallWait.getBackground();

		TextView callName = (TextView) contentView.findViewById(R.id.textViewdialog_callwait_callname);

		// 对话框显示出正在调用的对象姓名
		if (personInfo == null || TextUtils.isEmpty(personInfo.getName()))
		{
			callName.setVisibility(View.GONE);
		}
		else
		{
			// Monitoring reads "calling [name]'s video" and every other type reads "calling
			// [name]".
			callName.setText(callType == 3 ? "正在调用[" + personInfo.getName() + "]的视频" : "正在呼叫["
					+ personInfo.getName() + "]");
		}

		// With setCancelable(false) the back key cannot close the dialog; only the cancel button
		// or a result handler can.
		callWaitDialog = new AlertDialog.Builder(this)
				.setTitle(callType == 1 ? "临时群组" : (callType == 2 ? "视频通话" : "视频监控")).setView(contentView)
				.setCancelable(false).setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// Reads the activity's field rather than the parameter, so it reflects
							// the most recent showCallWaitDialog call.
							if (WebViewActivity.this.callType == 1)// 新建临时群组
							{
								// Deleting the group is a network call, so it runs on its own
								// thread, using the ID set by onGroupCreated.
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											PTTGroupService.deleteGroup(tempGroup.getID());
										}
										catch (Exception ex)
										{
											ex.printStackTrace();
											LogHelper.write("取消临时呼叫时Error:" + ex.toString());
										}
									}
								}).start();
							}
							else if (WebViewActivity.this.callType == 2) // 视频通话
							{
								AlertDialog alertDialog = (AlertDialog) dialog;
								Button negativeButton = alertDialog.getButton(which);
								// The callee comes back from the tag that was attached to the
								// negative button after show.
								PersonInfo personInfo = (PersonInfo) negativeButton.getTag();

								// The cancel packet goes from the current user to the callee's
								// account so the other side can stop ringing.
								VideoChatCancelPacket vPacket = new VideoChatCancelPacket();
								vPacket.setToUserAccount(personInfo.getUserAccount());
								vPacket.setFromUserAccount(SessionState.getInstance().getUserInfo().getUserAccount());
								vPacket.setFromUserID(SessionState.getInstance().getUserInfo().getUserID());

								PTTRunTime.getInstance().sendPacket(vPacket);

								VideoChatConfig.setVideoChatting(false);
							}
							else if (WebViewActivity.this.callType == 3)// 视频监控
							{
								AlertDialog alertDialog = (AlertDialog) dialog;
								Button negativeButton = alertDialog.getButton(which);
								PersonInfo personInfo = (PersonInfo) negativeButton.getTag();
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							LogHelper.write("GroupPersonActivity.showCallWaitDialog.NegativeButton.Click Error:"
									+ ex.toString());
						}
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Runs on every dismissal, whether from cancel or from a handler, so the
						// animation always stops with the dialog.
						if (callAnimation != null)
						{
							callAnimation.stop();
						}
					}
				}).create();

		// AlertDialog creates its buttons only on show, so getButton must follow this call.
		callWaitDialog.show();

		// 更改取消按钮的字体大小
		Button negativeBtn = callWaitDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeBtn.setTextSize(20);
		// The tag carries the callee to the cancel listener.
		negativeBtn.setTag(personInfo);

		callAnimation.start();
	}

	/**
	 * 处理拍照、选图、录像、录音和扫码的返回结果
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);

			// Any other result code, such as a cancelled capture, is ignored.
			if (resultCode == RESULT_OK)
			{
				switch (requestCode)
				{
				case 1:// 拍照完成
				{
					// Action "12" set photoPath before launching the camera, because the camera
					// result carries no path. Upload type 0 means an image.
					new UploadTask(photoPath, 0).execute();

					try
					{
						// 通知媒体库扫描新拍的照片
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						File f = new File(photoPath);
						Uri contentUri = Uri.fromFile(f);
						mediaScanIntent.setData(contentUri);
						// The broadcast lets the gallery list the new photo. A failure here is
						// only printed, since the upload has already started.
						this.sendBroadcast(mediaScanIntent);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					break;
				}
				case 2:// 从相册中选择照片
				{
					// 加载图片
					Uri selectedImage = data.getData();
					String[] filePathColumn =
					{ MediaStore.Images.Media.DATA };
					// Reads the DATA column to turn the picked content URI into a file path that
					// UploadTask can open, overwriting photoPath.
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					try
					{
						cursor.moveToFirst();

						photoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					}
					finally
					{
						// The cursor is closed in finally even if reading the column throws.
						cursor.close();
					}
					new UploadTask(photoPath, 0).execute();
					break;
				}
				case 3:// 录像完成
				{
					// The recorder returns its file under "videofilename"; an empty path or a
					// missing file stops here with a toast and no upload.
					String videoPath = data.getStringExtra("videofilename");
					if (TextUtils.isEmpty(videoPath))
					{
						Toast.makeText(this, "录像内容为空！", Toast.LENGTH_LONG).show();
						return;
					}

					File file = new File(videoPath);
					if (file.exists() == false)
					{
						Toast.makeText(this, "录像文件不存在！", Toast.LENGTH_LONG).show();
						return;
					}
					new UploadTask(videoPath, 1).execute();
					break;
				}
				case 4:// 录音完成
				{
					// The audio recorder uses the "audiofileurl" key, with the same checks as
					// video and upload type 2.
					String audioPath = data.getStringExtra("audiofileurl");
					if (TextUtils.isEmpty(audioPath))
					{
						Toast.makeText(this, "录音内容为空！", Toast.LENGTH_LONG).show();
						return;
					}
					File file = new File(audioPath);
					if (file.exists() == false)
					{
						Toast.makeText(this, "录音文件不存在！", Toast.LENGTH_LONG).show();
						return;
					}
					new UploadTask(audioPath, 2).execute();
					break;
				}
				case RequestId.SCAN_BAR_CODE:// 扫描二维码返回结果
				{
					String scanResult = data.getStringExtra("result");
					// 转义后再拼入JS字符串，防止扫描内容注入脚本
					if (scanResult != null)
					{
						// Backslashes are escaped first so the ones added for quotes and line
						// breaks are not doubled. For example, it's becomes it\'s, which keeps the
						// text inside the single-quoted JS string; a null result is written as the
						// word null.
						scanResult = scanResult.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
								.replace("\r", "\\r");
					}
					webView.loadUrl("javascript:scanCallbackHandler('" + scanResult + "')");
					break;
				}
				default:
				{
					break;
				}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.writeException("WebViewActivity.onActivityResult Error", ex);
		}
	}

	class UploadTask extends AsyncTask<Integer, Long, String>
	{
		/**
		 * Stores the server's message on success; it is passed to the page as the second callback
		 * argument.
		 */
		private String resultMessage = "";
		private ProgressDialog progressDialog;
		private String filePath = "";
		private int uploadType = 0;// 0代表上传图片，1代表上传录像，2代表上传录音

		public UploadTask(String filePath, int uploadType)
		{
			this.filePath = filePath;

			this.uploadType = uploadType;

			// 创建进度条对话框
			progressDialog = new ProgressDialog(WebViewActivity.this);

			// 设置进度条对话框显示的风格
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			// 设置进度条对话框的标题
			progressDialog.setTitle("正在上传" + (uploadType == 0 ? "图片" : uploadType == 1 ? "录像" : "录音") + "...");

			// 设置进度条对话框的图标
			progressDialog.setIcon(android.R.drawable.stat_sys_upload);

			// 设置进度条对话框不能被取消
			progressDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(Integer... params)
		{
			return this.uploadFile(params);
		}

		@Override
		protected void onPostExecute(String result)
		{
			this.showUploadResult(result);
		}

		@Override
		protected void onProgressUpdate(Long[] values)
		{
			this.showProgress(values);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog.show();
		}

		protected String uploadFile(Integer... params)
		{
			try
			{
				SendResultPacket sPacket = null;
				// Images use the overload that also takes the activity and a true flag; recordings
				// use the path-only overload.
				if (uploadType == 0)
				{
					// 上传文件，进度显示在进度条上
					sPacket = FileUploadSocket.uploadFile(WebViewActivity.this, filePath, true,
							new ProgressListener()
							{
								@Override
								public void onProgress(long currentSize, long totalSize)
								{
									// publishProgress moves the byte counts to showProgress on the
									// UI thread.
									publishProgress(currentSize, totalSize);
								}
							});
				}
				else
				{
					// 上传文件，进度显示在进度条上
					sPacket = FileUploadSocket.uploadFile(filePath, new ProgressListener()
					{
						@Override
						public void onProgress(long currentSize, long totalSize)
						{
							publishProgress(currentSize, totalSize);
						}
					});
				}

				if (sPacket.getResult())
				{
					resultMessage = sPacket.getMessage();
				}

				// Returns the sentinel "ok" on success and the server message otherwise. An
				// exception is returned as its text so showUploadResult shows it as the failure
				// reason.
				return sPacket.getResult() ? "ok" : sPacket.getMessage();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return ex.toString();
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();

			// 移除进度条对话框
			progressDialog.dismiss();
		}

		protected void showUploadResult(String result)
		{
			// A cancelled task returns here because onCancelled has already dismissed the progress
			// dialog.
			if (this.isCancelled())
			{
				return;
			}

			if (result == null)
			{
				return;
			}

			if (result.equals("ok"))
			{
				// The page receives code "1" for an image, "3" for a video and "2" for audio;
				// video is uploadType 1 but code "3".
				Util.showSuccessDialog(WebViewActivity.this, "" + (uploadType == 0 ? "图片" : uploadType == 1 ? "录像" : "录音") + "上传成功！", false);

				// 把上传结果返回给WebView界面
				webView.loadUrl("javascript:uploadCallbackHandler('" + (uploadType == 0 ? "1" : uploadType == 1 ? "3" : "2") + "','"
						+ this.resultMessage + "')");
			}
			else
			{
				Util.showFailDialog(WebViewActivity.this, ""
						+ (uploadType == 0 ? "图片" : uploadType == 1 ? "录像" : "录音") + "上传失败!原因：" + result, false);
			}

			// The progress dialog closes only after the result dialog has been shown.
			progressDialog.dismiss();
		}

		protected void showProgress(Long... progress)
		{
			long currentSize = progress[0];
			long totalSize = progress[1];

			// The product is computed in long before the cast, so large files do not overflow; 512
			// of 2048 bytes gives 25.
			int percent = (int) (currentSize * 100 / totalSize);

			// 显示百分比进度
			progressDialog.setMessage(percent + "%");
			// The bar's maximum and position are the raw byte counts cast to int.
			progressDialog.setMax((int) totalSize);
			progressDialog.setProgress((int) currentSize);
		}
	}

	/**
	 * WebView中的JS通过该对象调用Android端的方法
	 */
	public class JsBridge
	{
		private Context context;

		public JsBridge(Context context)
		{
			this.context = context;
		}

		/**
		 * 供JS调用，根据type执行对应的操作
		 * 
		 * @param userid
		 * @param useraccount
		 * @param type
		 * @param name
		 */
		@JavascriptInterface
		public void action(String userid, String useraccount, String type, String name)
		{
			try
			{
				// Each argument is logged with null written out as "null", so the log line itself
				// cannot throw.
				LogHelper.write("WebView JS ToPersonAction:userid=" + (userid == null ? "null" : userid)
						+ ",useraccount=" + (useraccount == null ? "null" : useraccount) + ",type="
						+ (type == null ? "null" : type) + ",args=" + (name == null ? "null" : name));

				// type is a numeric string. A value with no case falls through and nothing
				// happens.
				switch (type)
				{
				case "-1":// 关闭当前窗体
				{
					finish();
					break;
				}
				case "1":
				{
					// 打电话
					Intent intent = new Intent();
					// The direct CALL action dials at once instead of opening the dialer, which
					// requires the CALL_PHONE permission.
					intent.setAction("android.intent.action.CALL");
					intent.setData(Uri.parse("tel:" + useraccount));
					startActivity(intent);
					break;
				}
				case "2":
				{
					// 发短信
					Intent intent = new Intent();
					intent.setAction("android.intent.action.SENDTO");
					intent.setData(Uri.parse("smsto:" + useraccount));
					startActivity(intent);
					break;
				}
				case "3":
				{
					// Here userid is a comma-separated list of member ids and name is the base
					// group name.
					createTempGroup(userid, name);
					break;
				}
				case "4":// 视频监控
				{
					PersonInfo receivedP = new PersonInfo();
					// A non-numeric userid makes parseInt throw; the catch below logs it, and no
					// packet is sent.
					receivedP.setID(Integer.parseInt(userid));
					receivedP.setName(name);
					receivedP.setUserAccount(useraccount);

					uploadRequestPacket = new RequestUploadVideoPacket();
					uploadRequestPacket.setRequestUser(SessionState.getInstance().getUserInfo().getUserAccount());
					uploadRequestPacket.setRequestUserID(SessionState.getInstance().getUserInfo().getUserID());
					// Channel name is "own id-target id", for example "12-34".
					uploadRequestPacket.setChannelName(SessionState.getInstance().getUserInfo().getUserID() + "-"
							+ userid);
					uploadRequestPacket.setToUser(useraccount);

					// The packet is sent before the wait dialog appears; onRuvResultPacket handles
					// the reply.
					PTTRunTime.getInstance().sendPacket(uploadRequestPacket);

					showCallWaitDialog(3, receivedP);
					LogHelper.write("开始调用[" + receivedP.getUserAccount() + "]的视频监控 by web。");
					break;
				}
				case "5":// 呼叫该人员
				{
					PersonInfo receivedP = new PersonInfo();
					receivedP.setID(Integer.parseInt(userid));
					receivedP.setName(name);
					receivedP.setUserAccount(useraccount);

					IpCallHelper.getInstance().callPerson(receivedP);
					break;
				}
				case "6":// 视频通话
				{
					PersonInfo receivedP = new PersonInfo();
					receivedP.setID(Integer.parseInt(userid));
					receivedP.setName(name);
					receivedP.setUserAccount(useraccount);

					chatRequestPacket = new VideoChatRequestPacket();
					chatRequestPacket.setFromUserAccount(SessionState.getInstance().getUserInfo().getUserAccount());
					chatRequestPacket.setFromUserName(SessionState.getInstance().getUserInfo().getPersonName());
					chatRequestPacket.setFromUserID(SessionState.getInstance().getUserInfo().getUserID());
					chatRequestPacket.setChannelName(SessionState.getInstance().getUserInfo().getUserID() + "-"
							+ receivedP.getID());
					chatRequestPacket.setToUserAccount(receivedP.getUserAccount());

					PTTRunTime.getInstance().sendPacket(chatRequestPacket);

					// The wait dialog appears after the packet is sent, and its cancel button
					// sends VideoChatCancelPacket.
					showCallWaitDialog(2, receivedP);

					// Stores the callee's account for onVcrResultPacket's filter and sets the flag
					// that a refusal or cancel clears.
					VideoChatConfig.setCurrentVideoChatUserAccount(receivedP.getUserAccount());
					VideoChatConfig.setVideoChatting(true);
					break;
				}
				case "7":
				{
					Intent intent = new Intent(WebViewActivity.this, IMChatActivity.class);
					intent.putExtra("id", Integer.parseInt(userid));
					intent.putExtra("destype", 1);
					intent.putExtra("imtype", 1);
					intent.putExtra("name", name);
					startActivity(intent);
					break;
				}
				case "8":
				{
					// Opens another instance of this activity on the person-location page (webType
					// 2) for the given account.
					Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
					intent.putExtra("WebType", 2);
					intent.putExtra("PhoneNumber", useraccount);
					intent.putExtra("PersonName", name);
					startActivity(intent);
					break;
				}
				case "9":// 扫描二维码
				{
					Intent intent = new Intent(WebViewActivity.this, BarcodeScanActivity.class);
					// The scan result comes back through onActivityResult and is escaped before
					// reaching the page.
					startActivityForResult(intent, RequestId.SCAN_BAR_CODE);
					break;
				}
				case "10":
				case "11":
				{
					// Types 10 and 11 both open the viewer, and name holds the video address.
					Intent intent = new Intent(WebViewActivity.this, ViewVideoActivity.class);
					intent.putExtra("videourl", name);
					startActivity(intent);
					break;
				}
				case "12":// 拍照
				{
					// The path is built before the camera starts: a per-day folder under
					// ptttakephoto, then the current milliseconds with ".jpg". It is kept in
					// photoPath for the request-code-1 branch.
					photoPath = "";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String pathDir = Util.getMyFileSaveBasePath() + "/ptttakephoto/"
							+ dateFormat.format(new Date(System.currentTimeMillis())) + "/";
					File file = new File(pathDir);
					if (file.exists() == false)
					{
						file.mkdirs();
					}
					long dt = System.currentTimeMillis();
					photoPath = pathDir + dt + ".jpg";

					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));

					startActivityForResult(intent, 1);
					break;
				}
				case "13":// 从相册中获取照片
				{
					// Request code 2 routes the picked image to the cursor lookup in
					// onActivityResult.
					Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, 2);
					break;
				}
				case "14":// 录音
				{
					Intent mIntent = new Intent(WebViewActivity.this, SpeekingDialogActivity.class);
					// Request codes 4 for audio and 3 for video match the branches in
					// onActivityResult.
					startActivityForResult(mIntent, 4);
					break;
				}
				case "15":// 录像
				{
					Intent intent = new Intent(WebViewActivity.this, VedioUploadActivity.class);
					intent.putExtra("WorkType", 1);// 录像类型
					startActivityForResult(intent, 3);
					break;
				}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				LogHelper.writeException("WebViewActivity.action", ex);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// NFC is used only by the hospital page. onStart runs each time the activity becomes
		// visible, so the adapter checks repeat.
		if (webType == 6)
		{
			this.startNfc();
		}
	}

	/**
	 * 开启NFC
	 */
	private void startNfc()
	{
		try
		{
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter == null)
			{
				// With no adapter, nfcAdapter stays null, and onResume and stopNfc then do
				// nothing.
				showMessageDialog("该设备不支持NFC功能！");
				return;
			}

			if (nfcAdapter != null && nfcAdapter.isEnabled() == false)
			{
				// The dialog offers the NFC settings screen; returning early leaves the dispatch
				// objects unbuilt.
				Util.showMessageDialog(this, "NFC功能被禁用，请在系统设置中先启用NFC功能！", "去设置", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
						startActivity(intent);
					}
				}, "取消", null, false);
				return;
			}

			if (nfcAdapter != null)
			{
				// The pending intent, filters and tech lists are built once and reused on later
				// starts.
				if (nfcPendingIntent == null)
				{
					// SINGLE_TOP delivers tag intents to this running instance through onNewIntent
					// instead of starting a new one.
					nfcPendingIntent = PendingIntent.getActivity(this, 0,
							new Intent(getApplicationContext(), this.getClass())
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

					// 过滤器
					IntentFilter ndef = new IntentFilter();
					ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
					ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
					ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
					ndef.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

					nfcFilters = new IntentFilter[]
					{ ndef };// 过滤器
					// Each inner array is one alternative, so a tag supporting any one of NfcA,
					// NfcF, NfcB or NfcV matches.
					nfcTechLists = new String[][]
					{
					{ NfcA.class.getName() },
					{ NfcF.class.getName() },
					{ NfcB.class.getName() },
					{ NfcV.class.getName() } };// 允许扫描的标签类型
				}

				// 判断是不是在Activity中点击NFC出发的
				if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(this.getIntent().getAction())
						|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(this.getIntent().getAction()))
				{
					// Handles the case where a tag intent launched the activity itself.
					this.readNfcTag(this.getIntent());
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.writeException("WebViewActivity.startNfc Error", ex);
		}
	}

	/**
	 * 停止NFC
	 */
	private void stopNfc()
	{
		try
		{
			if (nfcAdapter != null)
			{
				// Foreground dispatch is allowed only while the activity is resumed, so it is
				// turned off on every pause.
				nfcAdapter.disableForegroundDispatch(this);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.writeException("PatrolPlanActivity.stopNfc Error", ex);
		}
	}

	/**
	 * 接收扫描到NFC标签时的Intent
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Only NDEF and TECH intents are read; a TAG_DISCOVERED intent reaches here but is
		// ignored.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
		{
			this.readNfcTag(intent);
		}
	}

	/**
	 * 停止NFC监听
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		stopNfc();
	}

	/**
	 * 重新开启NFC监听
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// onStart runs before onResume and sets the adapter, so dispatch is enabled from the
			// first resume. For other page types the adapter stays null and this is skipped.
			if (nfcAdapter != null)
			{
				nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcFilters, nfcTechLists);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 读取标签信息
	 * 
	 * @param intent
	 */
	private void readNfcTag(Intent intent)
	{
		try
		{
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null)
			{
				// 读取NFC标签信息
				byte[] byteIds = tag.getId();
				// The tag ID, rendered in hex, goes to the same scanCallbackHandler as barcodes,
				// so the page treats both alike.
				String tagId = Util.ByteArrayToHexString(byteIds);
				webView.loadUrl("javascript:scanCallbackHandler('" + tagId + "')");
			}
			else
			{
				showMessageDialog("没有读取到NFC标签内容！");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			LogHelper.writeException("WebViewActivity.readFromNFCTag Error", ex);
		}
	}

	/**
	 * startNfc sets these NFC fields; onResume and stopNfc only read them.
	 */
	private NfcAdapter nfcAdapter;
	private PendingIntent nfcPendingIntent;
	private IntentFilter[] nfcFilters;
	private String[][] nfcTechLists;
}
