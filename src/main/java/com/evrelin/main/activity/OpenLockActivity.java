/*
 * Runs a two-step NFC gate-lock session: the first tag tap unlocks the lock, and later taps read
 * the lock back until it reports the closed state. Foreground dispatch routes NfcA tag intents
 * into onNewIntent, which vibrates and passes the tag to doProcess. doProcess uses the shared
 * isUnlocking flag to choose the unlock call or the read call, and Ntag_I2C_Demo reports back
 * through the handler. The handler records each step as a TokenInfo at the front of the
 * AppDataStore list, flips isUnlocking, and opens or closes a prompt that stays up until the close
 * is confirmed.
 */
package com.evrelin.main.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.entity.TokenInfo;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;
import com.syrorel.smartlock.nfc.Ntag_I2C_Demo;

import java.lang.reflect.Field;

import evrelin.talkback.R;

public class OpenLockActivity extends BaseSubActivity implements View.OnClickListener {

	private ImageView ivLock;
	private ObjectAnimator animator;
	/**
	 * Set when a tag intent arrives and cleared at the end of onResume; while it is set, onPause
	 * leaves foreground dispatch enabled and onResume skips replaying the launch intent.
	 */
	private Boolean newIntent = false;
	/**
	 * Ensures an NDEF launch intent is replayed into onNewIntent at most once per instance.
	 */
	private boolean launchIntentReplayed = false;

	private NfcAdapter mAdapter;

	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	private ProgressDialog mProgressDialog;

	private Ntag_I2C_Demo demo;
	/**
	 * True sends the unlock call on the next tap; false reads the lock state instead. It starts
	 * true, turns false after a successful unlock (code 12), and turns true again once code 10
	 * reports the closed state.
	 */
	private boolean isUnlocking = true;
	private String LockId = "";//电子马锁编号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_open_lock);
			setActivityTitle("解锁");
			getFunctionButton().setVisibility(View.VISIBLE);
			getFunctionButton().setOnClickListener(this);
			getFunctionButton().setImageResource(android.R.drawable.ic_menu_recent_history);
			ivLock = (ImageView) findViewById(R.id.ivicon);
			playAnimar();
			// Get NfcAdapter object.
			initNfc();
			initProgressDialog();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("OpenLockActivity.onCreate Error", ex);
		}
	}

	private void playAnimar() {
		// Runs from 0.6 to 1.1 over 2 seconds; the update listener below applies each value to
		// alpha and both scales, so the icon pulses.
		animator = ObjectAnimator.ofFloat(ivLock, "zhy", 0.6f, 1.1f).setDuration(2000);
		animator.setDuration(2000);
		// 2000 repeats of 2 seconds keep the pulse going for about 4000 seconds unless onDestroy
		// cancels it.
		animator.setRepeatCount(2000);
		animator.start();

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				ivLock.setAlpha(value);
				ivLock.setScaleX(value);
				ivLock.setScaleY(value);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == getFunctionButton().getId()) {
			Intent intent = new Intent(this, OpenLockHistoryActivity.class);
			startActivity(intent);
		}
	}

	private void initNfc() {
		// Only builds the dispatch parameters; onResume is what switches dispatch on.
		setNfcForeground();

		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// Without an adapter, mAdapter stays null, so onResume and onPause skip every dispatch
		// call; a disabled adapter is only reported with a toast.
		if (mAdapter == null) {
			android.util.Log.i("evrelin", "设备不支持NFC！");
			showMessage("设备不支持NFC！");
			return;
		}
		if (mAdapter != null && !mAdapter.isEnabled()) {
			android.util.Log.i("evrelin", "请在系统设置中先启用NFC功能！");
			showMessage("请在系统设置中先启用NFC功能！");
		}
	}

	public void setNfcForeground() {
		// SINGLE_TOP sends tag intents back into this running instance through onNewIntent instead
		// of starting a new one.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		mFilters = new IntentFilter[] { new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED) };
		// Only tags exposing NfcA match.
		mTechLists = new String[][] { new String[] { NfcA.class.getName() } };
	}
 
	protected void showMessage(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}

	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		mProgressDialog.setMessage("正在提交....");
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			if (mAdapter != null) {
				mAdapter.enableForegroundDispatch(this, mPendingIntent,
						mFilters, mTechLists);
			}
			// Re-feeds an NDEF launch intent to onNewIntent after 100 ms, so the tap that started
			// the activity is handled like later taps.
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())
					&& !newIntent && !launchIntentReplayed) {
				launchIntentReplayed = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onNewIntent(getIntent());
					}
				}, 100);
			}
			newIntent = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("OpenLockActivity.onResume Error", ex);
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			if (mAdapter != null && !newIntent) {
				mAdapter.disableForegroundDispatch(this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("OpenLockActivity.onPause Error", ex);
		}
	}

	@Override
	protected void onDestroy() {
		if (animator != null) {
			animator.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		newIntent = true;
		super.onNewIntent(intent);
		long[] pattern = { 0, 100 };
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, -1);
		doProcess(intent);
	}

	public void doProcess(Intent intent) {
		// Creates a fresh demo object for each tap; its results arrive later on handler.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		demo = new Ntag_I2C_Demo(tag, this);
		
		if (isUnlocking){
			demo.UnLockBegin("827718292A3B92BD", handler);
		} else {
			demo.ReadIdEXBegin(handler);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Code 10 carries the lock's id string, code 12 carries the unlock result, and code 20
			// closes the progress dialog.
			switch (msg.what) {
			case 10:
				if(msg.obj != null){
					String sLockId = (String) msg.obj;
					
					android.util.Log.e("evrelin--LID", sLockId);
					if(sLockId != null && sLockId.length() >= 16){
						// Keeps the first 16 characters; a shorter string leaves LockId unchanged.
						LockId = sLockId.substring(0,16);
					}
					
					// Example: with a 30-character reply, characters 26 and 27 are compared with
					// "04"; a read reply of 28 characters or fewer is ignored.
					if (!isUnlocking&&sLockId.length()>28) {
						if(sLockId.substring(26, 28).equals("04")) {//关闭锁状态
							// Expiry 2 marks a close record, which the history screen labels
							// differently from expiry 1.
							TokenInfo info = new TokenInfo();
							info.setExpiry(2);
							info.setToken(Util.getDateTime());
							info.setAccount("轨道1闸门锁");
							AppDataStore.getDictItems().add(0, info);
							isUnlocking = true;
							showMessage("栅闸门还原成功！！");
							dismissDialog();
						}
					}
				}
				break;
			case 20:
				mProgressDialog.dismiss();
				break;
			case 12:
				String result = (String) msg.obj;
				android.util.Log.e("evrelin--result", result);
				// Only the exact string "true" counts as success; any other text shows the failure
				// toast.
				if ("true".equals(result)) {
					TokenInfo info = new TokenInfo();
					info.setExpiry(1);
					info.setToken(Util.getDateTime());
					info.setAccount("轨道1闸门锁");
					AppDataStore.getDictItems().add(0, info);
					// Switches the next tap to the read path so the close can be confirmed.
					isUnlocking = false;
					showDialog();
				} else {
					Toast.makeText(OpenLockActivity.this, "解锁失败！", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}

		}

	};
	private AlertDialog mDialog;

	private void showDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage("解锁成功." + "\r\n请还原栅闸门的关闭状态！！");
		builder.setTitle("提示");
		mDialog = builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Field field = null;
				try {
					// mShowing is looked up on the superclass of the dialog's class; if the lookup
					// fails, field stays null and the set calls below end in their empty catches.
					field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
				} catch (Exception e) {
				}
				// Keep the dialog open until the gate has been closed again
				if (!isUnlocking) {
					try {
						// Marking the dialog as not showing makes the button's automatic dismiss
						// do nothing, so the prompt stays up while the gate is still open.
						field.set(dialog, false);
					} catch (Exception e) {
					}
				} else {
					try {
						// Restores the flag first so that this dismiss really closes the dialog.
						field.set(dialog, true);
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		}).show();
	}
	/**
	 * Reached only from code 10 while isUnlocking is false, which happens only after a successful
	 * unlock has already set mDialog through showDialog.
	 */
	private void dismissDialog() {
		Field field = null;
		try {
			field = mDialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
		} catch (Exception e) {
		}
		try {
			// Resets the mShowing flag that the button cleared, so the dismiss below takes effect.
			field.set(mDialog, true);
		} catch (Exception e) {
		}
		mDialog.dismiss();
	}
}
