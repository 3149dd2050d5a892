/*
 * Shows one fence alarm loaded through DBManager using the "alarmid" intent extra, and lets the
 * user switch it between handled and unhandled. A status of 0 counts as unhandled and any other
 * value as handled. Each switch writes the new status back to the database and sets RESULT_OK so
 * that the calling screen can refresh.
 */
package com.evrelin.main.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrelin.main.packet.WeiLanAlarmPacket;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.DBManager;

import evrelin.talkback.R;

/**
 * 围栏告警详细信息界面
 */
public class WeiLanAlarmDetailActivity extends Activity {
	/**
	 * Kept as a field so the button listener can read and change the status after onCreate
	 * returns.
	 */
	private WeiLanAlarmPacket alarmPacket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_wei_lan_alarm_detail);
			((ImageButton)this.findViewById(R.id.imageButtonwlad_back)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			TextView textViewwlad_time = (TextView)this.findViewById(R.id.textViewwlad_time);
			TextView textViewwlad_name = (TextView)this.findViewById(R.id.textViewwlad_name);
			TextView textViewwlad_type = (TextView)this.findViewById(R.id.textViewwlad_type);
			TextView textViewwlad_message = (TextView)this.findViewById(R.id.textViewwlad_message);
			final Button buttonwlad_chuli = (Button)this.findViewById(R.id.buttonwlad_chuli);
			// Defaults to -1 when the extra is missing. If the lookup returns null, the labels
			// keep their layout text and the button gets no listener.
			int alarmid = this.getIntent().getIntExtra("alarmid", -1);
			alarmPacket = DBManager.getWeiLanAlarm(alarmid); // 获取告警信息
			if(alarmPacket != null) {
				textViewwlad_time.setText("告警时间：" + AppDataStore.DateFormat_yyyyMMddHHmmss.format(alarmPacket.getAlarmTime())); // 时间
				textViewwlad_name.setText("告  警  人：" + alarmPacket.getUserName()); // 告警人
				textViewwlad_type.setText("告警类型：" + alarmPacket.getTypeDesc()); // 告警类型描述
				textViewwlad_message.setText("告警信息：" + alarmPacket.getMessage()); // 告警消息内容
				// The button label names the action a click will take, not the current status.
				if(alarmPacket.GetStatus() == 0) { // 未处理的消息
					buttonwlad_chuli.setText("标记为已处理");
				}
				else {
					buttonwlad_chuli.setText("恢复为未处理");
				}
				buttonwlad_chuli.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// RESULT_OK is set on every click, even when two clicks return the status
						// to its starting value.
						setResult(RESULT_OK);
						// Example: 0 becomes 1, while 1 or any other non-zero value becomes 0.
						alarmPacket.SetStatus(alarmPacket.GetStatus() == 0 ? 1 : 0); // 状态切换
						DBManager.updateWeiLanAlarmStatus(alarmPacket.getID(), alarmPacket.GetStatus()); // 更新状态
						if(alarmPacket.GetStatus() == 0) {
							((Button)v).setText("标记为已处理");
						}
						else {
							((Button)v).setText("恢复为未处理");
						}
					}
				});
			}
		}
		catch(Exception ex) {
			// The exception is only printed, and the screen stays with whatever had been filled
			// before it.
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
