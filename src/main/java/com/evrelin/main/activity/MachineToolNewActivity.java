/*
 * Collects a rail direction, start and end kilometer and a work description, and saves them to the
 * server as a new machine tool task. onClick validates the input, fills newTask with a fresh UUID
 * and starts saveRunnable on a worker thread. saveRunnable posts the server result to saveHandler
 * as message 10. On success the handler notifies AppDataStore listeners, so a screen such as
 * MachineToolListActivity reloads, and then closes this screen.
 */
package com.evrelin.main.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evrelin.main.entity.GsonResult;
import com.evrelin.main.entity.MachineTask;
import com.evrelin.main.entity.RailwayDirection;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.LogHelper;
import com.evrelin.util.ToastUtils;

import java.util.UUID;

import evrelin.talkback.R;

public class MachineToolNewActivity extends Activity implements
		View.OnClickListener {
	private Spinner railDirectionSpinner;
	private EditText startKmEdit;
	private EditText endKmEdit;
	private EditText contentEdit;

	private ProgressDialog progressDialog;

	/**
	 * Created once in onCreate and refilled on every save attempt, so a retry after a failure
	 * overwrites every field.
	 */
	private MachineTask newTask;

	private int taskId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.setContentView(R.layout.activity_machinetool_new);

			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			this.initProgressDialog();
			this.initFields();

			newTask = new MachineTask();

		} catch (Exception e) {
			LogHelper.writeException(e.toString(), e);
			e.printStackTrace();
		}

	}

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});

		progressDialog.setMessage("正在提交数据....");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Checks run in this order, and the first failing one shows its warning and returns. Only
		// exactly empty text fails, so a field holding just spaces passes.
		if (id == R.id.btn_addWork) {

			String startKm = startKmEdit.getText().toString();
			String endKm = endKmEdit.getText().toString();
			String content = contentEdit.getText().toString();

			if (this.railDirectionSpinner.getSelectedItem() == null) {
				ToastUtils.getToastUtils(this).showWarning("请选择行别！");
				return;
			}

			if (startKm.equals("")) {
				ToastUtils.getToastUtils(this).showWarning("请输入开始里程！");
				return;
			}

			if (endKm.equals("")) {
				ToastUtils.getToastUtils(this).showWarning("请输入结束里程！");
				return;
			}

			if (content.equals("")) {
				ToastUtils.getToastUtils(this).showWarning("请输入作业内容！");
				return;
			}

			// The spinner items come from AppDataStore.getRailDirections; the chosen item's Id
			// goes to railway and its Name to railDirection.
			RailwayDirection direction = (RailwayDirection) railDirectionSpinner.getSelectedItem();
			newTask.railway = direction.Id;
			newTask.railDirection = direction.Name;
			newTask.start = startKm;
			newTask.end = endKm;
			newTask.content = content;
			// A new UUID is made on each press, so a retried save is sent with a different uuid.
			newTask.uuid = UUID.randomUUID().toString();

			Thread thread = new Thread(saveRunnable);
			thread.start();
			progressDialog.show();

		} else if (id == R.id.btnBack) {
			finish();
		}
	}

	/**
	 * Runs on a worker thread because saveMachineToolTask is a service call; the result is
	 * returned to the UI thread through saveHandler.
	 */
	Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				GsonResult result = MainServiceClient.saveMachineToolTask(newTask);

				Message message = new Message();

				Bundle bundle = new Bundle();
				bundle.putSerializable("result", result);
				message.setData(bundle);

				message.what = 10;

				saveHandler.sendMessage(message);
			} catch (Exception e) {
				Log.i("evrelin", "finishSchedule error:" + e.getMessage() + ",line:" + e.getStackTrace()[0].getLineNumber());
			}
		}
	};

	private Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				// A null result only dismisses the dialog; a failed result shows the server's
				// Message and keeps the form open for another try.
				case 10:
					progressDialog.dismiss();

					Bundle data = msg.getData();
					GsonResult result = (GsonResult) data.getSerializable("result");
					if (result != null) {
						if (result.IsSucceesed) {
							// Listeners are notified before finish, so the task list starts
							// reloading while this screen closes.
							notifyDataChanged();

							Toast.makeText(MachineToolNewActivity.this, "保存成功！",
									Toast.LENGTH_LONG).show();

							finish();

						} else {
							ToastUtils.getToastUtils(MachineToolNewActivity.this).showWarning("保存失败：" + result.Message);
						}
					}
					break;

			}
		}
	};

	private void notifyDataChanged() {
		AppDataStore.notifyListeners();
	}

	private void initFields() {
		railDirectionSpinner = (Spinner) findViewById(R.id.spinnerRailDirection);
		startKmEdit = (EditText) findViewById(R.id.etStartKm);
		endKmEdit = (EditText) findViewById(R.id.etEndKm);
		contentEdit = (EditText) findViewById(R.id.etContent);
		// 行别取自登录时加载的铁路方向
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, AppDataStore.getRailDirections());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// ArrayAdapter shows each direction by its toString text.
		railDirectionSpinner.setAdapter(adapter);
	}
}
