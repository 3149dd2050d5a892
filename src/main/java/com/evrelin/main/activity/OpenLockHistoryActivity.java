/*
 * Lists the lock records that the unlock screen adds to the AppDataStore list, newest first
 * because new records are inserted at index 0. The adapter holds that list object itself, falling
 * back to an empty list when it is null, and builds each row from one TokenInfo.
 */
package com.evrelin.main.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.entity.TokenInfo;
import com.evrelin.main.util.AppDataStore;

import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

public class OpenLockHistoryActivity extends BaseSubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_lock_history);
		setActivityTitle("开锁记录");
		ListView list = (ListView) findViewById(R.id.listview_openlockhistory);
		HistoryAdapter adapter = new HistoryAdapter(AppDataStore.getDictItems());
		list.setAdapter(adapter);
	}

	private class HistoryAdapter extends BaseAdapter {
		private List<TokenInfo> records;

		public HistoryAdapter(List<TokenInfo> recordItems) {
			records = recordItems;
			if (records == null) {
				records = new ArrayList<TokenInfo>();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and never reuses convertView.
			View view = View.inflate(OpenLockHistoryActivity.this, R.layout.item_openlockhistory, null);
			TextView tvTime = (TextView) view.findViewById(R.id.textView_openlockhistory_time);
			TextView tvName = (TextView) view.findViewById(R.id.textView_openlockhistory_name);
			TextView tvType = (TextView) view.findViewById(R.id.textView_openlockhistory_type);
			TextView tvUser = (TextView) view.findViewById(R.id.textView_openlockhistory_user);

			TokenInfo record = records.get(position);
			// Token holds the recorded date-time; each space becomes a line break, so date and
			// time sit on separate lines.
			tvTime.setText(record.getToken().replace(" ", "\n"));
			tvName.setText(record.getAccount());
			// Expiry 1 labels an unlock; any other value, such as 2 from the close confirmation,
			// labels a lock.
			tvType.setText(record.getExpiry() == 1?"开锁":"关锁");
			// Every row shows the name of the user currently logged in, not a value stored in the
			// record.
			tvUser.setText(SessionState.getInstance().getUserInfo().getPersonName());
			return view;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

	}
}
