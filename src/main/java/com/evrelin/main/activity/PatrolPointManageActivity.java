/*
 * Lets a user create or edit a patrol point: a name, address, number, tag code and coordinates,
 * which are then sent to the server. The tag code comes either from an NFC tag read while the
 * screen is in the foreground or from a barcode scan returned by BarcodeScanActivity, and
 * labeltype records which source filled it last. Coordinates are prefilled from GpsLocationManager
 * and refreshed through OnGpsChanged on the UI thread. Saving runs SavePointTask off the UI
 * thread; a nonzero pointid closes the screen after success, while zero clears the form for
 * another entry.
 */
package com.evrelin.main.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evrelin.core.activity.BarcodeScanActivity;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.listener.GpsChangeListener;
import com.evrelin.main.entity.PatrolPoint;
import com.evrelin.main.entity.RequestId;
import com.evrelin.main.location.MyLocation;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.ActionResult;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import evrelin.talkback.R;

public class PatrolPointManageActivity extends BaseSubActivity implements
		View.OnClickListener, GpsChangeListener {

	private EditText etname,etaddreess,etnfccode,etlng,etlat,etpno;
	
	/**
	 * Read from the "PointID" intent extra in onCreate; SavePointTask uses it after success to
	 * choose between finishing and resetting the form.
	 */
	private int pointid  = 0; //如果不为0表示当前是修改
	
	/**
	 * Overwritten by whichever tag source runs last, so a scan after an NFC read saves type 2 with
	 * the scanned code.
	 */
	private int labeltype = 1; // 1 NFC , 2 二维码
	
	// nfc
	private NfcAdapter mNFCAdapter;
	/**
	 * Built once in startNfc and reused on later onStart calls; onResume hands these three fields
	 * to enableForegroundDispatch.
	 */
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_patrol_point_manage);
		
		setActivityTitle("巡点管理");
		
		getFunctionButton().setVisibility(View.VISIBLE);
		getFunctionButton().setImageResource(R.drawable.icon_qrcodescan);
		getFunctionButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PatrolPointManageActivity.this, BarcodeScanActivity.class);
				startActivityForResult(intent, RequestId.SCAN_BAR_CODE);
			}
		});
		
		// Defaults to 0 when the extra is absent, which makes the screen add a new point.
		this.pointid = getIntent().getIntExtra("PointID", 0);
		
		initView();
	}
	
	private void initView(){
		etname = (EditText)this.findViewById(R.id.editText_name);
		etaddreess = (EditText)this.findViewById(R.id.editText_address);
		etnfccode = (EditText)this.findViewById(R.id.editText_nfccode);
		etlng = (EditText)this.findViewById(R.id.editText_lng);
		etlat = (EditText)this.findViewById(R.id.editText_lat);
		etpno = (EditText)this.findViewById(R.id.editText_pno);
		
		((Button)findViewById(R.id.button_save)).setOnClickListener(this);
		
		//定位
		GpsLocationManager.getInstance().addOnGpsChangedListener(this);
		MyLocation _location = GpsLocationManager.getInstance().getConvertedLocation();
		if(_location != null){
			String lng = String.valueOf(_location.getLongitude()) ;
			String lat = String.valueOf(_location.getLatitude()) ;
			
			etlng.setText(lng);
			etlat.setText(lat);
		}
	}
	
	//重置输入
	private void resetInput(){
		etname.setText("");
		etaddreess.setText("");
		etnfccode.setText("");
		etpno.setText("");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_save:
			// Name and tag code are required; address, number and coordinates may be empty.
			if (etname.getText().length() <= 0) {
				Toast.makeText(this, "请填写名称！", Toast.LENGTH_SHORT).show();
				etname.requestFocus();
				return;
			}
			
			if (etnfccode.getText().length() <= 0) {
				Toast.makeText(this, "请扫描标签！", Toast.LENGTH_SHORT).show();
				etnfccode.requestFocus();
				return;
			}
			
			PatrolPoint entity = new PatrolPoint();
			
			entity.setID(pointid); // 为0时表示新增巡点
			entity.setName(etname.getText().toString().trim());
			entity.setCode(etnfccode.getText().toString().trim());
			entity.setAddress(etaddreess.getText().toString().trim());
			entity.setPNo(etpno.getText().toString().trim());
			
			// Empty coordinate fields are saved as "0.0"; for example, with longitude filled and
			// latitude blank, lat becomes "0.0".
			String lng = "0.0";
			String lat = "0.0";
			if(etlng.getText().length() > 0 )
				lng = etlng.getText().toString().trim();
			if(etlat.getText().length() > 0 )
				lat = etlat.getText().toString().trim();
			entity.setLng(lng);
			entity.setLat(lat);
			entity.setType(labeltype);
			
			new SavePointTask(this, entity).execute();
			
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// 启动NFC读取
		startNfc();
	}
	
	@Override
	protected void onDestroy() {
		GpsLocationManager.getInstance().removeOnGpsChangedListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			// On cancel or any other request code the existing tag code and labeltype stay as they
			// were.
			if (resultCode == Activity.RESULT_OK && requestCode == RequestId.SCAN_BAR_CODE) {
				String result = data.getStringExtra("result");
				etnfccode.setText(result);
				labeltype = 2;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("onActivityResult Error", ex);
		}
	}
	
	// NFC Start ---------------------------------------->>

		private void startNfc() {
			try {
				// 判断是否存在NFC适配器
				mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
				// 不支持NFC时提示用户
				if (mNFCAdapter == null) {
					showMessage("该设备不支持NFC功能！");
					return;
				}

				// NFC被禁用时提示用户去设置中启用
				if (mNFCAdapter != null && !mNFCAdapter.isEnabled()) {

					Util.showMessageDialog(this,
							"NFC功能被禁用，请在系统设置中先启用NFC功能！", "去设置",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent("android.settings.NFC_SETTINGS");
									startActivity(intent);

								}
							}, "取消", null, false);

					return;
				}

				// 初始化PendingIntent，当有NFC设备连接上的时候，就交给当前Activity处理
				if (mNFCAdapter != null && mPendingIntent == null) {
					// SINGLE_TOP sends tag intents to this running instance through onNewIntent
					// instead of starting a second copy.
					mPendingIntent = PendingIntent.getActivity(this, 0,
							new Intent(getApplicationContext(), getClass())
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
							0);

					IntentFilter ndef = new IntentFilter(
							NfcAdapter.ACTION_TECH_DISCOVERED);
					ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
					ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
					ndef.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
					mFilters = new IntentFilter[] { ndef, };
					// 设置NFC技术列表
					mTechLists = new String[][] { new String[] { NfcA.class
							.getName() },
							new String[] { NfcF.class.getName() },
							new String[] { NfcB.class.getName() },
							new String[] { NfcV.class.getName() } };
				}
				// 判断 启动Input是否是从NFC启动
				if ((NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent()
						.getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED
						.equals(getIntent().getAction()))) {
					readFromNFCTag(getIntent());
				}

			} catch (Exception ioe) {
				ioe.printStackTrace();
				LogHelper.writeException("PatrolPlanActivity.startNfc Error", ioe);
			}
		}

		/**
		 * Called from onPause, because foreground dispatch may only be held while the activity is
		 * resumed.
		 */
		private void stopNfc() {
			try {
				if (mNFCAdapter != null) {
					mNFCAdapter.disableForegroundDispatch(this);
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
				LogHelper.writeException("PatrolPlanActivity.stopNfc Error", ioe);
			}
		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			// 判断是否是NFC调起本Activity
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent
							.getAction())) {
				// 读取Nfc Tag
				readFromNFCTag(intent);
			}

		}

		@Override
		public void onPause() {
			super.onPause();
			stopNfc();

		}

		@Override
		public void onResume() {
			super.onResume();
			try {
				// 针对于NFC Tag 已经处于Foreground覆盖原技术分发调度系统
				if (mNFCAdapter != null)
					mNFCAdapter.enableForegroundDispatch(this, mPendingIntent,
							mFilters, mTechLists);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// 读取NFC TAG
		private void readFromNFCTag(Intent intent) {
			try {
				Parcelable p = intent
						.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				if (p != null) {
					Tag tag = (Tag) p;
					String code = Util.ByteArrayToHexString(tag.getId());
					etnfccode.setText(code);
					
					labeltype = 1;
				} else {
					showMessage("没有读取到NFC标签内容！");

				}
			} catch (Exception ex) {
				ex.printStackTrace();
				LogHelper.writeException("PatrolPlanActivity.readFromNFCTag Error",
						ex);
			}
		}

		// NFC End <<--------------------------------------

		protected void showMessage(String msg) {
			Util.showFailDialog(this, msg, true);
		}
		
		
		/**
		 * Carries one location update onto the UI thread; a null location clears both coordinate
		 * fields.
		 */
		class GpsUpdateTask implements Runnable {
			private MyLocation _location = null;

			public GpsUpdateTask(MyLocation location) {
				_location= location;
			}

			@Override
			public void run() {
				try {
					if (_location != null) {
						String lng = String.valueOf(_location.getLongitude()) ;
						String lat = String.valueOf(_location.getLatitude()) ;
						etlng.setText(lng);
						etlat.setText(lat);
					} else {
						etlng.setText("");
						etlat.setText("");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					LogHelper.writeException("PatrolPointManageActivity OnGpsChanged Error", ex);
				}
			}

		}
		
		// GPS位置变化后在界面线程更新经纬度
		@Override
		public void OnGpsChanged(MyLocation location) {
			runOnUiThread(new GpsUpdateTask(location));
		}
		
		
		/**
		 * Holds the entity built in onClick; the dialog is shown in onPreExecute and dismissed
		 * either in showResult or on cancel.
		 */
		class SavePointTask extends AsyncTask<Integer, Integer, ActionResult> {
			private Context context;
			private PatrolPoint entity;

			private LoadingAnimDialog dialog;

			public SavePointTask(Context context, PatrolPoint entity) {
				this.context = context;
				this.entity = entity;

				dialog = new LoadingAnimDialog(this.context, "正在保存巡点信息...", null);
			}

			/**
			 * Any exception from the service call becomes a failed ActionResult whose message is
			 * the exception text, so it is shown to the user.
			 */
			protected ActionResult savePoint(Integer... params) {
				ActionResult result = new ActionResult();
				try {

					return MainServiceClient.savePatrolPoint(entity);//保存巡点信息

				} catch (Exception ex) {
					result.setResult(false);
					result.setMessage(ex.toString());
					ex.printStackTrace();
					LogHelper.write("SavePointTask Error:" + ex.toString());

					return result;
				}

			}

			@Override
			protected void onCancelled() {

				super.onCancelled();

				if (dialog != null) {
					dialog.dismiss();
				}
			}

			protected void showResult(ActionResult result) {

				if (dialog != null) {
					dialog.dismiss();
				}

				// The failure message uses \r\n to put the reason on its own line under the
				// heading.
				if (!result.getResult()) {
					showMessage(String.format("保存失败！\r\n原因：%s",result.getMessage() ));
				} else {
					Util.showSuccessDialog(context, "保存成功！", false);

					// An edit (pointid > 0) closes the screen; a new point keeps it open with
					// cleared input.
					if(pointid >0)
						finish();
					else {
						resetInput();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				dialog.show();
			}

			@Override
			protected ActionResult doInBackground(Integer... params) {
				return savePoint(params);
			}

			@Override
			protected void onPostExecute(ActionResult result) {
				showResult(result);
			}

			/**
			 * Receives onProgressUpdate calls, but nothing in this task calls publishProgress.
			 */
			protected void updateProgress(Integer... values) {

			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				updateProgress(values);
			}
		}

}
