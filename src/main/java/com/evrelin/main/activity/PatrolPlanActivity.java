/*
 * Shows the patrol plans held in AppDataStore as an expandable list, with one group per plan and
 * one child row per time slot, and lets the user check in at a patrol point by scanning a barcode
 * or an NFC tag. Each slot's checked-point list is rebuilt from DBManager for today, and a fetch
 * task runs when no plans are stored yet or when the user pulls to refresh. Both scan paths end in
 * doPatrolCheck, which looks for a slot that is open now and whose plan contains the scanned code,
 * then starts PatrolPointScanMediaActivity with request code 1001. When that screen returns OK,
 * the point and slot kept in two fields are used to mark the point as checked, and the list is
 * redrawn. NFC foreground dispatch is set up in onStart, turned on in onResume and turned off in
 * onPause.
 */
package com.evrelin.main.activity;

import android.app.AlertDialog;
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
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrelin.core.activity.BarcodeScanActivity;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.entity.PatrolPlan;
import com.evrelin.main.entity.PatrolPoint;
import com.evrelin.main.entity.PatrolTime;
import com.evrelin.main.entity.RequestId;
import com.evrelin.main.util.DBManager;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import evrelin.talkback.R;

/**
 * 巡逻任务详细展示
 */
public class PatrolPlanActivity extends BaseSubActivity {
	private ExpandableListView listview;
	private SwipeRefreshLayout swipeRefreshLayout;
	private PatrolPlanAdapter myExpandableListViewAdapter;
	/**
	 * Produces zero-padded 24-hour text, so the current time is compared to slot times as plain
	 * strings. This orders correctly only when slot times use the same form, e.g. "09:05" sorts
	 * before "13:30".
	 */
	private final SimpleDateFormat timeformat=new SimpleDateFormat("HH:mm");
	/**
	 * Set by doPatrolCheck before the media screen opens and read back in onActivityResult for
	 * request 1001, so it must hold until that result arrives.
	 */
	private PatrolPoint mcuurpatrolPoint; // 当前巡更点
	private boolean misHaveNFCPoint =false; // 是否有NFC巡更点
	/**
	 * The slot that matched the scanned point. It pairs with mcuurpatrolPoint and is set at the
	 * same moment.
	 */
	private PatrolTime mcurrcontainpointtime =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patrol_plan);
		this.setActivityTitle("巡逻任务");
		// The title-bar button opens the barcode scanner, and its code comes back in
		// onActivityResult under RequestId.SCAN_BAR_CODE.
		this.getFunctionButton().setVisibility(View.VISIBLE);
		this.getFunctionButton().setImageResource(R.drawable.icon_qrcodescan);
		this.getFunctionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PatrolPlanActivity.this, BarcodeScanActivity.class);
				startActivityForResult(intent, RequestId.SCAN_BAR_CODE);
			}
		});
		swipeRefreshLayout=(SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout1);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,  
				android.R.color.holo_orange_light, android.R.color.holo_red_light);  
		swipeRefreshLayout.setProgressBackgroundColor(android.R.color.white);
		swipeRefreshLayout.setProgressViewEndTarget(true,200);
		swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				try{
					// A new task is built on every pull, because an AsyncTask instance can only be
					// executed once.
					SyncPatrolPlanTask syncPatrolPlanTask = new SyncPatrolPlanTask(PatrolPlanActivity.this);
					syncPatrolPlanTask.execute();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
		// Checked points are restored before the adapter is built, so the first draw already shows
		// the counts stored in the database.
		reSetTimeCheckedPoint();
		listview=(ExpandableListView) findViewById(R.id.expandableListView_patrolplan);
		myExpandableListViewAdapter=new PatrolPlanAdapter();
		listview.setAdapter(myExpandableListViewAdapter);
		// Every group is expanded so slots are visible without tapping; the count comes from the
		// same store the adapter just read.
		if(AppDataStore.getPatrolPlans()!=null){
			for (int i = 0; i < AppDataStore.getPatrolPlans().size(); i++) {
				listview.expandGroup(i);
			}
		}

		// With no cached plans, the list is fetched from the server; the task's result handler
		// then refreshes the adapter and expands the groups.
		if(AppDataStore.getPatrolPlans()==null){
			SyncPatrolPlanTask syncPatrolPlanTask = new SyncPatrolPlanTask(this);
			syncPatrolPlanTask.execute();
		}
	}
	
	
	/**
	 * 重新设置打卡点时间段
	 */
	private void reSetTimeCheckedPoint(){
		try{
			if(AppDataStore.getPatrolPlans()!=null){
				// The query window runs from the store's date string as is to that string plus "
				// 23:59:59", which covers the whole current day.
				String _begintime=AppDataStore.getDate();
				String _endtime=_begintime+" 23:59:59";
				for (PatrolPlan _plan : AppDataStore.getPatrolPlans()) {
					if(_plan.GetTimes()!=null){
						for (PatrolTime _time : _plan.GetTimes()) {
							// The list is cleared first so that repeated calls, on create and
							// after each sync, do not add the same points twice.
							_time.GetCheckedPoints().clear();
							List<PatrolPoint> list = DBManager.getCheckedPatrolPoint(_plan.getID(),_time.getID(),_begintime,_endtime);
							if(_time!=null){
								_time.GetCheckedPoints().addAll(list);
							}
						}
					}
				}
			}
		}catch(Exception ex){
			// A failure stops the rebuild partway and is only logged, so later slots may be left
			// with the empty list set just above.
			ex.printStackTrace();
			LogHelper.writeException("reSetTimeCheckedPoint Error",ex);
		}
	}
	
	/**
	 * 是否有NFC巡更点
	 */
	private boolean isHaveNFCPoint(){
		// Returns true at the first point with getType() equal to 1 in any plan; with no plans, or
		// on any error, the result is false.
		try{
			if(AppDataStore.getPatrolPlans()!=null){
				for (PatrolPlan plan : AppDataStore.getPatrolPlans()) {
					if(plan.GetPoints()!=null){
						for (PatrolPoint point : plan.GetPoints()) {
							if(point.getType()==1)
								return true;
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.writeException("isHaveNFCPoint Error",ex);
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If the store is still empty at this point, for example while the first sync is running,
		// NFC is not set up until a later onStart; mNFCAdapter then stays null and onResume does
		// nothing for NFC.
		if (isHaveNFCPoint()) {
			startNfc();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
			// Only OK results count; a cancelled scan or media screen leaves the checked lists
			// unchanged.
			if (resultCode == RESULT_OK) {
				if(requestCode == 1001){
					// Both fields are null when no check has been started in this instance, and
					// then the result is ignored.
					if(mcurrcontainpointtime==null || mcuurpatrolPoint==null)
						return;
					// The contains check keeps a point from being listed twice when it is checked
					// again in the same slot.
					if (!mcurrcontainpointtime.GetCheckedPoints().contains(mcuurpatrolPoint)) {
						mcurrcontainpointtime.GetCheckedPoints().add(mcuurpatrolPoint);
					}
					myExpandableListViewAdapter.notifyDataSetChanged();
				}else if(requestCode==RequestId.SCAN_BAR_CODE){
					// The scanner returns its text under the extra "result", which then follows
					// the same matching path as an NFC tag id.
					String result = data.getStringExtra("result");
					doPatrolCheck(result);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.writeException("onActivityResult Error",ex);
		}
	}
	
	/**
	 * Groups are plans and children are the time slots from GetTimes; it keeps its own reference
	 * to the store's list.
	 */
	class PatrolPlanAdapter extends BaseExpandableListAdapter {
		private List<PatrolPlan> plans;
		public PatrolPlanAdapter(){
			// A null store becomes an empty list, so the group count is 0 instead of throwing.
			plans = AppDataStore.getPatrolPlans();
			if(plans==null){
				plans = new ArrayList<PatrolPlan>();
			}
		}
		
		/**
		 * Called after a sync has replaced the stored list, because the reference taken in the
		 * constructor would still point at the old list.
		 */
		public void refreshPlans(){
			plans = AppDataStore.getPatrolPlans();
			if(plans==null){
				plans = new ArrayList<PatrolPlan>();
			}
			this.notifyDataSetChanged();
			// Groups are expanded after the notify call, so that the new groups exist when they
			// are expanded.
			for (int i = 0; i < plans.size(); i++) {
				listview.expandGroup(i);
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (plans.get(groupPosition)).GetTimes().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Requires GetTimes() to be non-null for every plan shown.
			return (plans.get(groupPosition)).GetTimes().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return plans.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return plans.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled through convertView, so every field set below must be set in all
			// cases.
			if(view==null){
				view=View.inflate(PatrolPlanActivity.this, R.layout.item_patrolplan, null);
			}
			PatrolPlan group = plans.get(groupPosition);
			
			TextView textview_name=(TextView)view.findViewById(R.id.textView_itempatrol_name);
			textview_name.setText(group.getName());
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view==null){
				view=View.inflate(PatrolPlanActivity.this, R.layout.item_patrolplantime, null);
			}
			PatrolPlan plan=plans.get(groupPosition);
			final PatrolTime time=plan.GetTimes().get(childPosition);
			LinearLayout llayout_week=(LinearLayout)view.findViewById(R.id.linearlayout_week);
			// The schedule summary appears only on a plan's first slot row and is hidden on the
			// others; both states are set because rows are reused.
			if(childPosition==0){
				llayout_week.setVisibility(View.VISIBLE);
				TextView textview_days=(TextView)view.findViewById(R.id.textView_days);
				// The text is cleared first, so a reused row with an unknown schedule type shows
				// nothing.
				textview_days.setText("");
				if(plan.getScheduleType() == 0){
					textview_days.setText("每天");
				}else if(plan.getScheduleType() == 1){
					// For type 1, getWeek() is a comma list of day numbers with 1 as Monday, e.g.
					// "1,3,7" becomes "每周：周一，周三，周日". Unknown entries are skipped, and the trailing
					// full-width comma is cut off.
					String weekdays = plan.getWeek();
					String[] weeks=weekdays.split(",");
					StringBuilder sb = new StringBuilder();
					if(weeks!=null && weeks.length>0){
						for (String s : weeks) {
							switch (s) {
							case "1":
								sb.append("周一，");
								break;
							case "2":
								sb.append("周二，");
								break;
							case "3":
								sb.append("周三，");
								break;
							case "4":
								sb.append("周四，");
								break;
							case "5":
								sb.append("周五，");
								break;
							case "6":
								sb.append("周六，");
								break;
							case "7":
								sb.append("周日，");
								break;
							}
						}
						String result = sb.toString();
						if(result.endsWith("，")){
							result =result.substring(0, result.length()-1);
						}
						textview_days.setText("每周："+result);
					}
				}else if(plan.getScheduleType() == 2){
					// For type 2, the list holds days of the month, e.g. "1,15" becomes
					// "每月：1号，15号".
					String weekdays = plan.getWeek();
					String[] weeks=weekdays.split(",");
					StringBuilder sb = new StringBuilder();
					if(weeks!=null && weeks.length>0){
						for (String s : weeks) {
							sb.append(s+"号，");
						}
						String result = sb.toString();
						if(result.endsWith("，")){
							result =result.substring(0, result.length()-1);
						}
						textview_days.setText("每月："+result);
					}
				}else if(plan.getScheduleType() == 3){
					// For type 3, the value is "count:interval", e.g. "4:7" becomes
					// "每月4次，每次至少间隔7天"; with no colon, only the count part is shown.
					String s =plan.getWeek();
					String[] weeks=s.split(":");
					s="";
					if(weeks!=null && weeks.length>0){
						s = "每月"+weeks[0]+"次";
					}
					if(weeks!=null && weeks.length>1){
						s += "，每次至少间隔"+weeks[1]+"天";
					}
					textview_days.setText(s);
				}
			}else{
				llayout_week.setVisibility(View.GONE);
			}
			TextView textviewtime=(TextView)view.findViewById(R.id.textViewtime);
			// Shows "start -- end   (checked/total)", e.g. "(2/5)" when 2 of the plan's 5 points
			// are checked in this slot.
			textviewtime.setText(time.getStartTime()+" -- "+time.getEndTime() + "   ("+time.GetCheckedPoints().size()+"/"+plan.GetPoints().size()+")");
			String currtime =timeformat.format(new Date(System.currentTimeMillis()));
			
			final ImageView img_currflag=(ImageView)view.findViewById(R.id.imageView_currflag);
			// The flag is hidden first because of row reuse, then shown only when the slot is open
			// now.
			img_currflag.setVisibility(View.INVISIBLE);
			// A string comparison on HH:mm text that includes both ends, so a slot from 08:00 to
			// 09:00 is current at 09:00 as well.
			if(currtime.compareTo(time.getStartTime())>=0 && currtime.compareTo(time.getEndTime())<=0){
				if(plan.getScheduleType() == 0){
					img_currflag.setVisibility(View.VISIBLE);
				}else if(plan.getScheduleType() == 1){
					int iweek=Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
					// Calendar numbers days from Sunday=1 to Saturday=7; this maps them to
					// Monday=1 through Sunday=7, so Sunday 1 becomes 7 and Monday 2 becomes 1.
					iweek=(iweek==1)?7:iweek-1;
					// This is a substring test on the raw text, unlike the exact token match used
					// for type 2 below.
					if(plan.getWeek().contains(String.valueOf(iweek))){
						img_currflag.setVisibility(View.VISIBLE);
					}
				}else if(plan.getScheduleType() == 2){
					int idate=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					String sdate=String.valueOf(idate);
					String[] weeks=plan.getWeek().split(",");
					for (String s : weeks) {
						if(s.equals(sdate)){
							img_currflag.setVisibility(View.VISIBLE);
							break;
						}
					}
				}else if(plan.getScheduleType() == 3){
					// Type 3 flags any slot that is open now, without checking the day.
					img_currflag.setVisibility(View.VISIBLE);
				}
			}
			return view;
		}

	}
	
	/**
	 * Shows a loading dialog, fetches plans off the UI thread, then either reports failure or
	 * redraws the list.
	 */
	class SyncPatrolPlanTask extends AsyncTask<Integer, Integer, Boolean> {
		private Context context;
		private LoadingAnimDialog loadingDialog;

		public SyncPatrolPlanTask(Context context) {
			super();
			this.context = context;
			// The dialog is built here and shown in onPreExecute on the UI thread.
			loadingDialog = new LoadingAnimDialog(this.context, "正在获取巡逻任务信息...",null);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean result = false;
			try {
				// The stored plans are replaced first, then checked points are rebuilt for the new
				// slots before the UI reads them.
				AppDataStore.setPatrolPlans(MainServiceClient.fetchPatrolPlans());
				reSetTimeCheckedPoint();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				LogHelper.write("SyncPatrolPlanTask Error:" + e.toString());
			}

			return result;
		}

		protected void updateProgress(Integer... progress) {

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// onPostExecute does not run after a cancel, so the dialog is dismissed here instead.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}

		protected void showResult(Boolean result) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			// Stops the refresh spinner whether the sync came from a pull or from onCreate.
			if(swipeRefreshLayout!=null){
				swipeRefreshLayout.setRefreshing(false);
			}
			
			if (!result) {
				new AlertDialog.Builder(context).setTitle("系统提醒")
						.setMessage("获取巡逻任务信息失败，请重试！")
						.setPositiveButton("确定", null).create().show();
			} else {
				myExpandableListViewAdapter.refreshPlans();
				Toast.makeText(context, "获取信息完成！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	// ------------------------------------------NFC Code--------------------------------------------

		private NfcAdapter mNFCAdapter;
		private PendingIntent mPendingIntent;
		private IntentFilter[] mFilters;
		private String[][] mTechLists;

		private void startNfc() {
			try {
				// Returns null when the device has no NFC hardware.
				mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
				if (mNFCAdapter == null) {// 设备不支持NFC
					showMessage("该设备不支持NFC功能！");
					return;
				}
				if (mNFCAdapter != null && !mNFCAdapter.isEnabled()) {// NFC功能被禁用，到设置中启用
					Util.showMessageDialog(PatrolPlanActivity.this,
							"NFC功能被禁用，请在系统设置中先启用NFC功能！", "去设置", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 系统NFC设置页面
									Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
									PatrolPlanActivity.this.startActivity(intent);
								}
							}, "取消", null, false);
					return;
				}

				// Built only once. The SINGLE_TOP intent targets this class, so a tag read while
				// this screen is showing goes to onNewIntent of the running instance.
				if (mNFCAdapter != null && mPendingIntent == null) {
					mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
							getApplicationContext(), this.getClass())
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0x00000000);
					IntentFilter filter2 = new IntentFilter();
					filter2.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
					filter2.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
					filter2.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
					filter2.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
					mFilters = new IntentFilter[] { filter2 };
					// Each inner array has one technology, so a tag matches if it offers any one
					// of NfcA, NfcF, NfcB or NfcV.
					mTechLists = new String[][] { new String[] { NfcA.class.getName() },
							new String[] { NfcF.class.getName() },
							new String[] { NfcB.class.getName() },
							new String[] { NfcV.class.getName() } };
				}
				// Handles a tag intent that launched this activity directly.
				if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())
						|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
					readFromNFCTag(getIntent());
					// Read once: onStart comes here again on every return to this screen.
					getIntent().setAction(null);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				LogHelper.writeException("PatrolPlanActivity.startNfc Error", ex);
			}
		}

		/**
		 * Called from onPause, because Android requires foreground dispatch to be disabled before
		 * the activity leaves the foreground.
		 */
		private void stopNfc() {
			try {
				if (mNFCAdapter != null)
					mNFCAdapter.disableForegroundDispatch(this);
			} catch (Exception ex) {
				ex.printStackTrace();
				LogHelper.writeException("PatrolPlanActivity.stopNfc Error", ex);
			}
		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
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
				// onResume runs after onStart, so the adapter, intent and filters built by
				// startNfc are already set when dispatch is enabled.
				if (mNFCAdapter != null) {
					mNFCAdapter.enableForegroundDispatch(PatrolPlanActivity.this, mPendingIntent,
							mFilters, mTechLists);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private void readFromNFCTag(Intent intent) {
			try {
				// Only the tag's id bytes are used; they are turned into hex text and matched
				// against point codes, and any tag contents are ignored.
				Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				if (tagFromIntent != null) {
					// Id
					byte[] myID = tagFromIntent.getId();
					String result = Util.ByteArrayToHexString(myID);
					doPatrolCheck(result);
				} else {
					showMessage("没有读取到NFC标签内容！");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				LogHelper.writeException("PatrolPlanActivity.readFromNFCTag Error", ex);
			}
		}

    private void doPatrolCheck(String result) {
		// Each rejection shows its own message and leaves the current point and slot fields
		// unchanged.
		if (TextUtils.isEmpty(result)) {
            showMessage("没有读取到标签内容！");
			return;
		}

		if (AppDataStore.getPatrolPlans() == null
				|| AppDataStore.getPatrolPlans().size()<=0) {
            showMessage("没有巡逻任务！");
			return;
		}
		List<PatrolTime> currtimes = getCurrPatrolTime();
		if(currtimes == null || currtimes.size()<=0){
            showMessage("当前不是巡逻时间！");
			return;
		}
		List<PatrolTime> listtime=new ArrayList<PatrolTime>();
		mcuurpatrolPoint = getPatrolPoint(result,currtimes,listtime);
		if (mcuurpatrolPoint == null) {
            showMessage("无法识别的标签或不在当前巡逻任务范围内！");
			return;
		}
		// getPatrolPoint adds exactly one slot whenever it returns a point, so index 0 is always
		// present here.
		mcurrcontainpointtime = listtime.get(0);
		Intent intent = new Intent(PatrolPlanActivity.this,
				PatrolPointScanMediaActivity.class);
		intent.putExtra("PlanID", mcurrcontainpointtime.GetPatrolPlan().getID());
		intent.putExtra("TimeID", mcurrcontainpointtime.getID());
		intent.putExtra("PointID", mcuurpatrolPoint.getID());
		intent.putExtra("PointName",mcuurpatrolPoint.getName());
		// Request code 1001 is the one onActivityResult checks to mark the point as checked.
		startActivityForResult(intent, 1001);
    }
    
    /**
     * Filters plans by today's day, then keeps each slot whose HH:mm range includes the current
     * minute. Schedule types 0 and 3 always pass the day check.
     */
    private List<PatrolTime> getCurrPatrolTime(){
    	String currtime =timeformat.format(new Date(System.currentTimeMillis()));
    	List<PatrolTime> currtimes = new ArrayList<PatrolTime>();
    	for (PatrolPlan pp : AppDataStore.getPatrolPlans()) {
    		if(pp.getScheduleType() == 1){
    			String weekday=String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    			if(weekday.equals("1"))
    				weekday="7";
    			else
    				weekday=String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1);
    			// A substring test, as in the adapter.
    			if(!pp.getWeek().contains(weekday))
    				continue;
    		}else if(pp.getScheduleType() == 2){
    			String date = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    			boolean ishave = false;
    			// Exact token matching, so "1" does not match "11".
    			String[] dates = pp.getWeek().split(",");
    			for (String s : dates) {
    				if(s.equals(date)){
    					ishave =true;
    					break;
    				}
				}
    			if(!ishave)
    				continue;
    		}
			if(pp.GetTimes()!=null){
				for (PatrolTime pt : pp.GetTimes()) {
					if(currtime.compareTo(pt.getStartTime())>=0 && currtime.compareTo(pt.getEndTime())<=0){
						currtimes.add(pt);
					}
				}
			}
		}
    	return currtimes;
    }

		/**
		 * 获取巡更点
		 * @param code  巡更点Tag Code
		 * @param times 当前巡逻时间列表
		 * @param patroltimes  Out 返回包含巡更点的巡逻时间点
		 */
	private PatrolPoint getPatrolPoint(String code, List<PatrolTime> times, List<PatrolTime> patroltimes) {
		// Slots are searched in list order, and the first plan point whose code equals the scanned
		// one wins; its slot is added to the output list.
		for (PatrolTime pt : times) {
			if (pt.GetPatrolPlan() != null
					&& pt.GetPatrolPlan().GetPoints() != null) {
				for (PatrolPoint point : pt.GetPatrolPlan().GetPoints()) {
					// code is non-null here because doPatrolCheck rejects empty input before
					// calling this.
					if (code.equals(point.getCode())) {
						patroltimes.add(pt);
						return point;
					}
				}
			}
		}
		return null;
	}

		protected void showMessage(String message) {
			// Every rejection in this screen uses the fail-style dialog.
			Util.showFailDialog(PatrolPlanActivity.this, message, true);
		}

		protected void showSuccessMessage(String message) {
			Util.showSuccessDialog(PatrolPlanActivity.this, message, true);
		}
}
