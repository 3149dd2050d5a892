/*
 * Shows the earthquake records from the local database for the last seven days in a list. The
 * title-bar refresh button starts SyncEarthQuakeTask, which shows a loading dialog and, in the
 * background, fetches records newer than the latest stored one through MainServiceClient and saves
 * them with DBManager. On success the list is reloaded from the database through LoadData and the
 * adapter's setItems; on failure an alert asks the user to retry.
 */
package com.evrelin.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.entity.EarthQuakeInfo;
import com.evrelin.main.util.DBManager;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.Util;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

/**
 * 地震信息
 * 
 */
public class EarthQuakeListActivity extends BaseSubActivity
{
	/**
	 * Created in onCreate before the refresh button can be pressed;
	 * SyncEarthQuakeTask.onPostExecute replaces its items after a successful sync.
	 */
	private EarthQuakeAdapter earthQuakeListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_earth_quake_list);
		setActivityTitle("地震信息");

		getFunctionButton().setVisibility(View.VISIBLE);
		getFunctionButton().setImageResource(R.mipmap.refresh);
		getFunctionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getdataFromserver();
			}
		});

		ListView listView = (ListView) findViewById(R.id.listView_earthquake);
		earthQuakeListAdapter = new EarthQuakeAdapter(LoadData());
		listView.setAdapter(earthQuakeListAdapter);
	}

	private void getdataFromserver() {
		new SyncEarthQuakeTask(this).execute();
	}

	//加载地震信息
	private List<EarthQuakeInfo> LoadData() {
		try {
			// 7*86400000L is 604,800,000 ms, seven days back from now; the L suffix keeps the
			// product in long arithmetic so it cannot overflow int.
			return DBManager.getEarthQuakeInfo(Util.formatDateTime(System.currentTimeMillis() - 7*86400000L), 0);//最近7天的地震数据
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.writeException("EarthQuakeListActivity.LoadData Error:", ex);
		}
		// A failed query yields null, which the adapter turns into an empty list.
		return null;
	}

	private class EarthQuakeAdapter extends BaseAdapter {
		private List<EarthQuakeInfo> items;

		/**
		 * Null input becomes an empty list so getCount and getView never dereference null.
		 */
		public EarthQuakeAdapter(List<EarthQuakeInfo> items) {
			this.items = items;

			if (this.items == null) {
				this.items = new ArrayList<EarthQuakeInfo>();
			}
		}

		/**
		 * Same null-to-empty rule as the constructor; notifyDataSetChanged makes the ListView
		 * redraw with the new rows.
		 */
		public void setItems(List<EarthQuakeInfo> items) {
			this.items = items;

			if (this.items == null) {
				this.items = new ArrayList<EarthQuakeInfo>();
			}

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the record's own ID rather than the list position.
			return items.get(position).getID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call and ignores the recycled convertView.
			convertView = View.inflate(EarthQuakeListActivity.this, R.layout.item_earthquakelist, null);
			TextView textView_time = (TextView) convertView.findViewById(R.id.textView_time);
			TextView textView_address = (TextView) convertView.findViewById(R.id.textView_address);
			TextView textView_level = (TextView) convertView.findViewById(R.id.textView_level);

			textView_time.setText(items.get(position).getTime());
			textView_address.setText(this.items.get(position).getAddress());
			// Appends the unit "级" to the magnitude.
			textView_level.setText(this.items.get(position).getLevel() + "级");

			return convertView;
		}
	}

	/**
	 * 同步地震信息
	 */
	class SyncEarthQuakeTask extends AsyncTask<Integer, Integer, Boolean> {
		private LoadingAnimDialog dialog;
		private Context context;

		public SyncEarthQuakeTask(Context context){
			super();
			this.context = context;
			dialog = new LoadingAnimDialog(this.context, "正在同步地震信息...", null);
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try
			{
				// Reads the newest stored time first so only records after it are requested and
				// saved.
				List<EarthQuakeInfo> NewEarthQuakesList = MainServiceClient.syncEarthQuakeInfo(DBManager.getMaxEarthQuakeTime());
				DBManager.saveEarthQuakeInfo(NewEarthQuakesList);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.write("SyncEarthQuakeTask Error:" + e.toString());
			}
			// Reached when the fetch or the save throws; onPostExecute then shows the failure
			// alert.
			return false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Dismisses the loading dialog when the task is cancelled, since onPostExecute is not
			// called in that case.
			if(dialog != null){
				dialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(dialog != null){
				dialog.dismiss();
			}
			//同步结果处理
			if (result == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("系统提醒");
				builder.setMessage("同步地震信息失败，请重试！");
				builder.setPositiveButton("确定", null);
				builder.create().show();
			} else {
				// Reloads from the database rather than using the fetched list, so the seven-day
				// window still applies; RESULT_OK tells the caller that a sync succeeded.
				earthQuakeListAdapter.setItems(LoadData());
				setResult(RESULT_OK);
				Toast.makeText(context, "同步完成！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
