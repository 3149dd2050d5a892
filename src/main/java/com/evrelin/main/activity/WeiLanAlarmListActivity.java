/*
 * Shows alarm records loaded from DBManager in a list and lets the user open one in
 * WeiLanAlarmDetailActivity or switch into a check mode for batch actions. Check mode starts from
 * a long press or the title-bar function button. It reveals a panel for deleting the checked rows
 * or setting their status to 0 or 1. The checked rows are held as record IDs in the adapter's
 * selectedIds and shared by the activity's handlers. Each confirmed action writes to DBManager
 * first and then either reloads the list or changes the status of the loaded rows in memory.
 */
package com.evrelin.main.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.packet.WeiLanAlarmPacket;
import com.evrelin.main.util.DBManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import evrelin.talkback.R;

public class WeiLanAlarmListActivity extends BaseSubActivity implements View.OnClickListener {
	/**
	 * Single adapter instance, created in onCreate; every handler reads its checkMode and
	 * selectedIds, so it must exist before any click can arrive.
	 */
	private WeiLanAlarmAdapter weiLanAlarmListAdapter;
	private LinearLayout linearLayoutalarmdelete;
	private CheckBox checkBoxall;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wai_lan_alarm_list);
		setActivityTitle("告警信息列表");
		getFunctionButton().setVisibility(View.VISIBLE);
		getFunctionButton().setImageResource(android.R.drawable.ic_menu_more);
		getFunctionButton().setOnClickListener(this);
		
		linearLayoutalarmdelete = (LinearLayout)findViewById(R.id.LinearLayoutalarmdelete);
		// The batch panel starts hidden and is only shown while the adapter is in check mode.
		linearLayoutalarmdelete.setVisibility(View.GONE);
		
		checkBoxall = (CheckBox)findViewById(R.id.checkBoxalarmlistcheckall);
		// This listener also fires when hideCheckPanel unchecks the box, which clears an already
		// empty selection again at no cost.
		checkBoxall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					if (isChecked) {
						weiLanAlarmListAdapter.selectAll();
					} else {
						weiLanAlarmListAdapter.clearSelection();
					}
					weiLanAlarmListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		((CheckBox)findViewById(R.id.buttonalarmlistdelete)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.buttonalarmlistweichuli)).setOnClickListener(this);
		((CheckBox)findViewById(R.id.buttonalarmlistyichuli)).setOnClickListener(this);
		
		ListView listViewalarmlist = (ListView) findViewById(R.id.listViewalarmlist);
		// LoadData returns null on a database failure; the adapter constructor swaps that for an
		// empty list so getCount still works.
		weiLanAlarmListAdapter = new WeiLanAlarmAdapter(LoadData());
		listViewalarmlist.setAdapter(weiLanAlarmListAdapter);
		
		listViewalarmlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(WeiLanAlarmListActivity.this, WeiLanAlarmDetailActivity.class);
				// The id here is the record ID from getItemId, not the row position; request code
				// 10 is the one onActivityResult reacts to.
				intent.putExtra("alarmid", (int)id);
				startActivityForResult(intent, 10);
			}
		});
		listViewalarmlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Enters check mode with the pressed record already checked; returning true
					// consumes the press so the item click does not also open the detail screen.
					showCheckPanel((int)id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
	}
	
	@Override public void onClick(View v) {
		try {
		    if (v.getId() == R.id.buttonalarmlistdelete) {
		        // All three batch buttons refuse to open a dialog while nothing is checked.
		        if (weiLanAlarmListAdapter.selectedIds.size() <= 0) {
		        	Toast.makeText(WeiLanAlarmListActivity.this, "请至少选择一项！", Toast.LENGTH_LONG).show();
		        	return;
		        }
		        AlertDialog alertDialog = new AlertDialog.Builder(this)
		         .setTitle("删除提醒") 
		         .setMessage("你确定要删除这些告警信息吗？") 
		         .setIcon(android.R.drawable.btn_star_big_on) 
		         .setNegativeButton("取消", null) 
		         .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
		             public void onClick(DialogInterface dialog, int whichButton) { 
		            	 // When every loaded row is selected and the table holds no other rows, the
		            	 // whole table is deleted in one call instead of by ID list.
		            	 List<WeiLanAlarmPacket> stored = LoadData();
		            	 // The table is reloaded when the user confirms, not when the dialog
		            	 // opens. Example: 5 stored rows, 5 shown and 5 checked go through
		            	 // deleteAllWeiLanAlarm. If 4 are checked, or the reload failed and
		            	 // returned null, the IDs are deleted one list at a time.
		            	 if (stored != null && stored.size() == weiLanAlarmListAdapter.selectedIds.size()
		            			 && weiLanAlarmListAdapter.selectedIds.size() == weiLanAlarmListAdapter.alarmList.size()) {
		            		 DBManager.deleteAllWeiLanAlarm();
		            	 } else {
		            		 DBManager.deleteWeiLanAlarm(weiLanAlarmListAdapter.selectedIds);
		            	 }
		            	 // Reload runs before hideCheckPanel, so the final notify redraws the new
		            	 // rows with check mode already off.
		            	 reLoadListData();
		            	 hideCheckPanel();
		             } 
		         }) 
		         .create();
		        alertDialog.show();
		    } else if (v.getId() == R.id.buttonalarmlistweichuli) {
		        if (weiLanAlarmListAdapter.selectedIds.size() <= 0) {
		        	Toast.makeText(WeiLanAlarmListActivity.this, "请至少选择一项！", Toast.LENGTH_LONG).show();
		        	return;
		        }
		        AlertDialog alertDialog = new AlertDialog.Builder(this)
		         .setTitle("修改提醒") 
		         .setMessage("你确定要将这些告警信息标记为未处理吗？") 
		         .setIcon(android.R.drawable.btn_star_big_on) 
		         .setNegativeButton("取消", null) 
		         .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
		             public void onClick(DialogInterface dialog, int whichButton) { 
		            	 // The database is updated first, then the same IDs are patched in the
		            	 // loaded rows, so the list redraws without reloading the table.
		            	 DBManager.updateWeiLanAlarmStatus(weiLanAlarmListAdapter.selectedIds, 0);
		            	 weiLanAlarmListAdapter.updateStatus(0);
		            	 hideCheckPanel();
		             } 
		         }) 
		         .create();
		        alertDialog.show();
		    } else if (v.getId() == R.id.buttonalarmlistyichuli) {
		        if (weiLanAlarmListAdapter.selectedIds.size() <= 0) {
		        	Toast.makeText(WeiLanAlarmListActivity.this, "请至少选择一项！", Toast.LENGTH_LONG).show();
		        	return;
		        }
		        AlertDialog alertDialog = new AlertDialog.Builder(this)
		         .setTitle("修改提醒") 
		         .setMessage("你确定要将这些告警信息标记为已处理吗？") 
		         .setIcon(android.R.drawable.btn_star_big_on) 
		         .setNegativeButton("取消", null) 
		         .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
		             public void onClick(DialogInterface dialog, int whichButton) { 
		            	 DBManager.updateWeiLanAlarmStatus(weiLanAlarmListAdapter.selectedIds, 1);
		            	 weiLanAlarmListAdapter.updateStatus(1);
		            	 hideCheckPanel();
		             } 
		         }) 
		         .create();
		        alertDialog.show();
		    } else if (v.getId() == getFunctionButton().getId()) {
		    	// The function button toggles check mode. Passing 0 opens the panel with nothing
		    	// preselected.
		    	if (weiLanAlarmListAdapter.checkMode) {
		    		hideCheckPanel();
		    	} else {
		    		showCheckPanel(0);
		    	}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a result of RESULT_OK from the detail screen started with code 10 causes a
			// reload.
			if (requestCode == 10 && resultCode == RESULT_OK) {
				try {
					reLoadListData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	private void reLoadListData() {
		try {
			// Replaces the whole row list, while selectedIds keeps its IDs until hideCheckPanel
			// clears them.
			weiLanAlarmListAdapter.setAlarmList(LoadData());
			weiLanAlarmListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private List<WeiLanAlarmPacket> LoadData() {
		try {
			return DBManager.getWeiLanAlarm();
		} catch (Exception e) {
			e.printStackTrace();
			// Null on failure; callers pass it on to the adapter.
			return null;
		}
	}
	@Override public void onBackPressed() {
		try {
			// While check mode is on, Back only leaves check mode and stays on this screen.
			if (weiLanAlarmListAdapter.checkMode) {
				hideCheckPanel();
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showCheckPanel(int id) {
		weiLanAlarmListAdapter.checkMode = true;
		linearLayoutalarmdelete.setVisibility(View.VISIBLE);
		// Only positive IDs are preselected, so a record with ID 0 or below is never checked by a
		// long press.
		if (id > 0) {
			weiLanAlarmListAdapter.selectId(id);
		}
		weiLanAlarmListAdapter.notifyDataSetChanged();
	}
	
	private void hideCheckPanel() {
		weiLanAlarmListAdapter.checkMode = false;
		linearLayoutalarmdelete.setVisibility(View.GONE);
		weiLanAlarmListAdapter.clearSelection();
		// Resets the select-all box so the next check mode starts with it unchecked.
		checkBoxall.setChecked(false);
		weiLanAlarmListAdapter.notifyDataSetChanged();
	}
	
	private class WeiLanAlarmAdapter extends BaseAdapter {
		/**
		 * Shows month, day, hour and minute with no year.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		public WeiLanAlarmAdapter(List<WeiLanAlarmPacket> alarmList) {
			super();
			this.alarmList = alarmList;
			if (this.alarmList == null) {
				this.alarmList = new ArrayList<WeiLanAlarmPacket>();
			}
		}
		public void setAlarmList(List<WeiLanAlarmPacket> alarmList) {
			this.alarmList = alarmList;
		}
		protected boolean checkMode = false;
		/**
		 * Holds record IDs, not positions, so a selection still matches the right rows after the
		 * list is reordered or reloaded.
		 */
		private List<Integer> selectedIds = new ArrayList<Integer>();
		private List<WeiLanAlarmPacket> alarmList;
		@SuppressLint("InflateParams") 
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is ignored, so no checkbox
			// listener or hidden icon carries over from another row.
			convertView = View.inflate(WeiLanAlarmListActivity.this, R.layout.item_weilanalarm, null);
			TextView textViewitem_alarm_time = (TextView)convertView.findViewById(R.id.textViewitem_alarm_time);
			TextView textViewitem_alarm_type = (TextView)convertView.findViewById(R.id.textViewitem_alarm_type);
			TextView textViewitem_alarm_name = (TextView)convertView.findViewById(R.id.textViewitem_alarm_name);
			ImageView imageViewitem_alarm_image = (ImageView)convertView.findViewById(R.id.imageViewitem_alarm_image);
			CheckBox checkBoxitem_alarm_check = (CheckBox)convertView.findViewById(R.id.checkBoxitem_alarm_check);
			// The checkbox view ID is set to the record ID so the shared listener can read which
			// record was toggled from buttonView.
			checkBoxitem_alarm_check.setId((int)getItemId(position));
			if (checkMode) {
				checkBoxitem_alarm_check.setVisibility(View.VISIBLE);
				// The listener is attached before setChecked below, so restoring the checked state
				// fires it. It only adds or removes the ID that selectedIds already has in that
				// state.
				checkBoxitem_alarm_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (!selectedIds.contains(buttonView.getId())) {
								selectedIds.add(buttonView.getId());
							}
						} else {
							// The cast makes this remove(Object) by value rather than remove(int)
							// by index.
							selectedIds.remove((Integer)buttonView.getId());
						}
					}
				});
			} else {
				checkBoxitem_alarm_check.setVisibility(View.GONE);
			}
			checkBoxitem_alarm_check.setChecked(selectedIds.contains((int)getItemId(position)));
			textViewitem_alarm_time.setText(dateFormat.format(alarmList.get(position).getAlarmTime()));
			textViewitem_alarm_type.setText(alarmList.get(position).getTypeDesc());
			textViewitem_alarm_name.setText(alarmList.get(position).getUserName());
			// The status icon stays visible unless the status equals 1.
			if (alarmList.get(position).GetStatus() == 1) {
				imageViewitem_alarm_image.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		@Override public int getCount() {
			return alarmList.size();
		}
		@Override public Object getItem(int position) {
			return alarmList.get(position);
		}
		@Override public long getItemId(int position) {
			return alarmList.get(position).getID();
		}
		/**
		 * Selects every loaded row, building the list again from scratch so no ID is added twice.
		 */
		public void selectAll() {
			selectedIds.clear();
			for (WeiLanAlarmPacket alarm : alarmList) {
				selectedIds.add(alarm.getID());
			}
			selectedIds.size();
		}
		public void clearSelection() {
			selectedIds.clear();
		}
		public void selectId(int id) {
			// The duplicate check keeps each ID once, so size comparisons in the delete dialog
			// count records.
			if(!selectedIds.contains(id)) {
				selectedIds.add(id);
			}
		}
		/**
		 * Called after the database update so the loaded rows match it. IDs that are no longer in
		 * the list are skipped.
		 */
		public void updateStatus(int status) {
			int pos;
			for (Integer alarmId : selectedIds) {
				pos = findPosition(alarmId);
				if (pos > -1) {
					alarmList.get(pos).SetStatus(status);
				}
			}
		}
		/**
		 * Linear scan over getItemId; returns the first position whose record ID matches, or -1 if
		 * none does.
		 */
		private int findPosition(int id) {
			for (int i=0;i<getCount();i++) {
				if (getItemId(i) == id) {
					return i;
				}
			}
			return -1;
		}
	}
}
