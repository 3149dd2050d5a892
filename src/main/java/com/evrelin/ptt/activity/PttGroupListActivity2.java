/*
 * Lets the user walk a tree of group organisations held in SessionState and activate or cancel
 * push-to-talk groups. The breadcrumb list dhlist and the item mcurrentitem set which level is
 * shown: setListItmes rebuilds the adapter rows from SessionState, and showDH then redraws the
 * breadcrumb bar. Tapping an org row pushes it onto the breadcrumb, while tapping a group row
 * activates that group and finishes with its id as the result. The checkbox on a group row starts
 * ActivateGroupsTask or CancelGroupTask instead, and both update the adapter and the saved monitor
 * group ids. The refresh button reloads groups through GroupLoadTask and then rebuilds the whole
 * view.
 */
package com.evrelin.ptt.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.ptt.ActivateGroupsTask;
import com.evrelin.ptt.GroupLoadTask;
import com.evrelin.ptt.PTTGroupService;
import com.evrelin.ptt.listener.GroupListCallback;
import com.evrelin.ptt.listener.VoidCallback;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import evrelin.talkback.R;

public class PttGroupListActivity2 extends BaseSubActivity {
	private GroupListAdapter mpttGroupListAdapter;
	/**
	 * Null while the top level is listed; otherwise the org whose children setListItmes lists.
	 * Every list tap also assigns it.
	 */
	private GroupListItem mcurrentitem=null;
	/**
	 * Breadcrumb path of tapped items. After initView, index 0 is always the root item with id 0,
	 * because the back and breadcrumb handlers never remove that first entry.
	 */
	private LinkedList<GroupListItem> dhlist=new LinkedList<PttGroupListActivity2.GroupListItem>();
	private HorizontalScrollView mhorizontalScrollView;
	private LinearLayout mlldhtextviews; 
	/**
	 * Created while the activity is built, so it posts to the main thread; showDH uses it to
	 * scroll only after the new breadcrumb views are laid out.
	 */
	private Handler mHandler=new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged instead of crashing the screen.
		try{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_ptt_group_list2);
			setActivityTitle("群组列表");
			
			this.getFunctionButton().setVisibility(View.VISIBLE);
			this.getFunctionButton().setImageResource(R.mipmap.refresh);
			this.getFunctionButton().setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					refreshMyPttGroups();
				}
			});		
			
			initView();
		}
		catch(Exception ex){
			ex.printStackTrace();
			LogHelper.writeException("PttGroupListActivity.onCreate Error", ex);
	     }
	}
	
	/**
	 * Resets the breadcrumb and selection before building anything, so it can run again after a
	 * refresh.
	 */
	private void initView(){
		mhorizontalScrollView=(HorizontalScrollView)this.findViewById(R.id.horizontalScrollViewgrouplistdh);
		mlldhtextviews=(LinearLayout)findViewById(R.id.linearLayoutdhtextview);
		mlldhtextviews.removeAllViews();
		dhlist.clear();
		mcurrentitem=null;
		
		ListView lvpttgrouplist=(ListView) this.findViewById(R.id.listViewgrouplist);
		mpttGroupListAdapter = new GroupListAdapter();
		lvpttgrouplist.setAdapter(mpttGroupListAdapter);		

		lvpttgrouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mcurrentitem=(GroupListItem)mpttGroupListAdapter.getItem(position);
				// Type 2 marks a group row and type 1 an org row; only org rows lead deeper into
				// the tree.
				if(mcurrentitem.type==2){
					PTTGroup group=SessionState.getInstance().getPttGroupById(mcurrentitem.id);
					if(group!=null){
						activePTTGroup(group, true);
					}
					else{
						Toast.makeText(PttGroupListActivity2.this, "没有找到对应群组！", Toast.LENGTH_LONG).show();
					}
				}
				else{
					// Because mcurrentitem is now this org, setListItmes lists its child orgs and
					// groups.
					dhlist.add(mcurrentitem);
					setListItmes();
				}
			}			
		});
		
		// The root entry only labels the breadcrumb; setListItmes treats the null mcurrentitem,
		// not this item, as the top level.
		GroupListItem ghome=new GroupListItem();
		ghome.id=0;
		ghome.name="根目录";
		ghome.type=1;
		dhlist.add(ghome);
		setListItmes();
	}
	
	/**
	 * The loaded result is set but the activity is not finished, so the caller gets it when the
	 * user leaves the screen.
	 */
	private void refreshMyPttGroups() {
		try {
			GroupLoadTask loadTask = new GroupLoadTask(this, true);
			loadTask.setOnGroupsLoadListener(new VoidCallback() {
				@Override
				public void onDone() {
					// 刷新列表，并返回当前选中组，否则返回第一个组
					initView();
					PTTGroup selectGroup = null;
					// Picks the group whose id matches the saved current id, else the first group.
					// With groups 5 and 8, a saved id of 8 gives 8 and a saved id of 3 gives 5;
					// with no groups, -1 is returned.
					if (SessionState.getInstance().getPttGroups() != null && SessionState.getInstance().getPttGroups().size() > 0) {
						int nCurrentGroupID = AppConfig.getCurrentGroupId();
						for (PTTGroup group : SessionState.getInstance().getPttGroups()) {
							if (group.getID() == nCurrentGroupID) {
								selectGroup = group;
								break;
							}
						}
						if (selectGroup == null) {
							selectGroup = SessionState.getInstance().getPttGroups().get(0);
						}
					}
					Intent intent = new Intent();
					intent.putExtra("groupid", selectGroup == null ? -1 : selectGroup.getID());
					intent.putExtra("refreshgroup", true);
					PttGroupListActivity2.this.setResult(RESULT_OK, intent);
				}
			});
			loadTask.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("PttGroupListActivity.refreshMyPttGroups Error", ex);
		}
	}
	
	/**
	 * Each label's tag is its breadcrumb index. Tapping index i below the last one keeps entries
	 * 0..i. For example, with four entries, tapping tag 1 removes indices 3 and 2 and shows item
	 * 1's children, while tag 0 returns to the top level. Tapping the last entry does nothing.
	 */
	private void showDH(){
		mlldhtextviews.removeAllViews();
		for(int i=0;i<dhlist.size();i++){
			GroupListItem item=dhlist.get(i);
			TextView tvdhitem=new TextView(this);
			tvdhitem.setText(item.name+" > ");
			tvdhitem.setTextColor(Color.GRAY);
			tvdhitem.setTag(i);
			tvdhitem.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					int tagid=(int)v.getTag();
					if(tagid<dhlist.size()-1){
						if(tagid==0)
							mcurrentitem=null;
						else
							mcurrentitem=dhlist.get(tagid);
						for(int j=dhlist.size()-1;j>tagid;j--){
							dhlist.remove(j);
						}
						setListItmes();
					}						
				}
			});
			mlldhtextviews.addView(tvdhitem);
			// One scroll is posted per label; each runs after the layout pass, so the bar ends
			// showing the deepest entry.
			mHandler.post(new Runnable(){
			           public void run() {
			           // 将ScrollView滚动到底  
			        	mhorizontalScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
			           }  
			       });
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first climbs one breadcrumb level and leaves the screen only from the top level.
		if(dhlist.size()>1){
			dhlist.removeLast();
			if(dhlist.size()>1)
				mcurrentitem=dhlist.get(dhlist.size()-1);
			else
				mcurrentitem=null;
			setListItmes();
		}
		else{
			super.onBackPressed();				
		}
	}
	
	private void setListItmes(){
		List<GroupListItem> items=new ArrayList<PttGroupListActivity2.GroupListItem>();
		// At the top level, the code descends while an org has exactly one child org. For example,
		// if 0 has only child A and A has children B and C, pid becomes A's id and the rows are B,
		// C, then A's groups, then groups whose org id is 0.
		if(mcurrentitem==null){
			List<GroupListItem> itemcs; 
			int pid=0;
			if(SessionState.getInstance().getGroupOrgs().size()>0){
				itemcs=getChildOrgItems(0);
				while(itemcs.size()==1){
					pid=itemcs.get(0).id;
					itemcs=getChildOrgItems(pid);
				}
			}
			else{
				// With no orgs the list is empty, so the next branch lists every group flat.
				itemcs=items;
			}
			if(itemcs.size()<=0){
				for(int i=0;i<SessionState.getInstance().getPttGroups().size();i++){
					PTTGroup group=SessionState.getInstance().getPttGroups().get(i);
					GroupListItem groupitem=new  GroupListItem();
					groupitem.id=group.getID();
					groupitem.name=group.getName();
					groupitem.sort=group.getSort();
					groupitem.type=2;
					// In the flat list a row is checked by the group's active flag, unlike
					// getChildGroupItems, which checks the user's current group.
					groupitem.selected=group.GetIsActived();
					items.add(groupitem);
				}
			}
			else{
				// Child orgs first, then groups of the org descended to, then groups whose org id
				// is 0. The list is freshly built by getChildOrgItems, so appending to it changes
				// no shared state.
				items=itemcs;
				if(pid!=0)
					items.addAll(getChildGroupItems(pid));
				items.addAll(getChildGroupItems(0));
			}
		}
		else{
			if(mcurrentitem.type==1){
				items.addAll(getChildOrgItems(mcurrentitem.id));
				items.addAll(getChildGroupItems(mcurrentitem.id));
			}			
		}
		// setItems sorts the list in place before the adapter redraws it.
		mpttGroupListAdapter.setItems(items);
		mpttGroupListAdapter.notifyDataSetChanged();
		showDH();
	}
	
	/**
	 * Org rows all get sort 0 and selected false, so they compare equal; Collections.sort is
	 * stable, so they keep the SessionState order.
	 */
	private List<GroupListItem> getChildOrgItems(int pid){
		List<GroupListItem> itemcs=new  ArrayList<GroupListItem>();		
		for(int i=0;i<SessionState.getInstance().getGroupOrgs().size();i++){
			GroupOrg org=SessionState.getInstance().getGroupOrgs().get(i);
			if(org.getPID()==pid){
				GroupListItem orgitem=new  GroupListItem();
				orgitem.id=org.getID();
				orgitem.name=org.getName();
				orgitem.type=1;
				orgitem.selected=false;
				itemcs.add(orgitem);
			}			
		}
		
		return itemcs;
	}
	
	private List<GroupListItem> getChildGroupItems(int orgid){
		List<GroupListItem> itemcs=new  ArrayList<GroupListItem>();
		for(int i=0;i<SessionState.getInstance().getPttGroups().size();i++){
			PTTGroup group=SessionState.getInstance().getPttGroups().get(i);
			if(group.getOrgID()==orgid){
				GroupListItem groupitem=new  GroupListItem();
				groupitem.id=group.getID();
				groupitem.name=group.getName();
				groupitem.sort=group.getSort();
				groupitem.type=2;
				// Here a row is checked only if it is the user's current group.
				groupitem.selected=(SessionState.getInstance().getUserInfo().getCurrentGroup()!=null && SessionState.getInstance().getUserInfo().getCurrentGroup().getID()==group.getID());
				itemcs.add(groupitem);
			}
		}
		return itemcs;
	}

	public void activePTTGroup(PTTGroup group, boolean autoFinish) {
		if (group == null) {
			return;
		}

		// ActivateGroupsTask takes a list, so the single group is wrapped in one.
		List<PTTGroup> groups = new ArrayList<PTTGroup>();
		groups.add(group);
		ActivateGroupsTask actGrpTask = new ActivateGroupsTask(this, groups, null);
		actGrpTask.setCallback(new GroupListCallback() {
			@Override
			public void onGroupListChanged(List<PTTGroup> groups, PTTGroup group) {
				// The callback reads the activated group from the list it receives, not from the
				// group that was passed in.
				PTTGroup activedGroup = groups.get(0);
				if (activedGroup.getID() > 0) {
					Toast.makeText(PttGroupListActivity2.this, "激活群组[" + activedGroup.getName() + "]成功！", Toast.LENGTH_SHORT).show();
				}
				mpttGroupListAdapter.setGroupActived(activedGroup.getID(), true);
				mpttGroupListAdapter.notifyDataSetChanged();

				String groupid=String.valueOf(activedGroup.getID());
				// Monitor ids are kept as strings; the id is added and saved through AppConfig
				// only when it is new, so repeat activations add no duplicates.
				if (!SessionState.getInstance().getUserInfo().getMonitorGroupIDs().contains(groupid)) {
					SessionState.getInstance().getUserInfo().getMonitorGroupIDs().add(groupid);
					AppConfig.setMonitorGroups(SessionState.getInstance().getUserInfo().getMonitorGroupIDs());
				}

				if (autoFinish) {
					Intent intent = new Intent();
					intent.putExtra("groupid", activedGroup.getID());
					PttGroupListActivity2.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		actGrpTask.execute();
	}
	
	public void CancelActivedPTTGroup(PTTGroup group) {
		if (group == null) {
			return;
		}
		
		// The user's current group cannot be cancelled; the code stops here before any task
		// starts.
		if(SessionState.getInstance().getUserInfo().getCurrentGroup()!=null && group.getID()==SessionState.getInstance().getUserInfo().getCurrentGroup().getID()){
			Toast.makeText(this, "该群组不可取消！", Toast.LENGTH_SHORT).show();
			return;
		}
		new CancelGroupTask(this, group).execute();
	}
	
	private class GroupListItem implements Comparable{
		public int id;
		public String name;
		public int type=0;
		public boolean selected=false;
		public Integer sort=0;
		@Override
		public int compareTo(@NonNull Object that) {
			return compareWith((GroupListItem)that);
		}
		public int compareWith(@NonNull GroupListItem anotherItem) {
			int result;			
			int anotherselected=anotherItem.selected?1:0;
			int selected=this.selected?1:0;
			if(anotherselected==selected){
				result=this.sort.compareTo(anotherItem.sort);
			}
			else{
				Integer anotherinteger=anotherselected;
				Integer interger=selected;
				result=anotherinteger.compareTo(interger);				
			}			
			return result;
		}
	}
	
	private class GroupListAdapter extends BaseAdapter {
		private List<GroupListItem> items=new ArrayList<GroupListItem>();
		
		public void setItems(List<GroupListItem> groupListItem){
			// Keeps the caller's list by reference and sorts that same list.
			items=groupListItem;
			Collections.sort(items);  
		}
		
		public void setGroupActived(int groupid,boolean isactived){
			for(GroupListItem item:items){
				if(item.type==2){
					if(item.id==groupid){
						item.selected=isactived;
						Collections.sort(items);  
						// The break matters because the list was just sorted while the for-each
						// iterator is still open, so going on could throw
						// ConcurrentModificationException.
						break;
					}
				}
			}
		}

		protected boolean enabled = false;

		public GroupListAdapter() {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated for every position, so the default images and visibility start
			// fresh and only the checked or current cases need setting.
			View groupView = View.inflate(PttGroupListActivity2.this, R.layout.item_grouplist2, null);

			TextView tvName = (TextView) groupView.findViewById(R.id.textViewitemgroupname);
			ImageView ivState = (ImageView) groupView.findViewById(R.id.imageViewitemgroupstate);
			ImageView currentGrpFlagView = (ImageView) groupView.findViewById(R.id.imageViewcurrgroupflag);
			currentGrpFlagView.setVisibility(View.GONE);
			ImageView imgitemselected = (ImageView)groupView.findViewById(R.id.imageViewitemgrouplistradio);

			GroupListItem item= items.get(position);
			tvName.setText(item.name);
			// The click handler reads the row's item back from this tag instead of capturing the
			// position.
			imgitemselected.setTag(item);
			if(item.type==2){
				ivState.setImageResource(R.mipmap.ptt_button_group_normal);
				if(item.selected)
					imgitemselected.setImageResource(R.drawable.checkbox_pressed);
				if (SessionState.getInstance().getUserInfo().getCurrentGroup() != null
						&& item.id == SessionState.getInstance().getUserInfo().getCurrentGroup().getID()) {
					currentGrpFlagView.setVisibility(View.VISIBLE);
				}
			}
			else{
				// INVISIBLE keeps the checkbox's space, so org and group names stay aligned.
				imgitemselected.setVisibility(View.INVISIBLE);
			}
			imgitemselected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						GroupListItem selitem=(GroupListItem)v.getTag();
						PTTGroup group = SessionState.getInstance().getPttGroupById(selitem.id);
						if (group != null) {
							// The checkbox toggles: a checked group is cancelled, and an unchecked
							// one is activated without closing the screen.
							if (selitem.selected)
								CancelActivedPTTGroup(group);
							else
								activePTTGroup(group, false);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						LogHelper.writeException("PttGroupListActivity.imgitemselected.onClick Error", ex);
					}
				}
			});
			
			return groupView;
		}

	}
	
	/**
	 * Shows a loading dialog, asks PTTGroupService to cancel monitoring in the background, then
	 * dismisses the dialog and applies the result on the main thread.
	 */
	public class CancelGroupTask extends AsyncTask<Integer, Integer, Boolean> {
		private Context       context;
		private LoadingAnimDialog dialog;
		private PTTGroup      group;

		public CancelGroupTask(Context c, PTTGroup g) {
			context = c;
			group   = g;
		}

		protected Boolean cancelGroup(Integer... params) {
			boolean result = true;
			try {
				long lStartTime = System.currentTimeMillis();
	     		// Groups with an id of zero or less count as cancelled without calling the
	     		// service.
	     		if (group.getID() <= 0)
	     			return true;
	     		result = PTTGroupService.cancelMonitorGroup(String.valueOf(group.getID()));
	     		long lUseTime = System.currentTimeMillis() - lStartTime;
	     		LogHelper.write("Cancel ActivatedGroup["+group.getName()+"] Use Time:"+lUseTime);
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
				LogHelper.write("CancelMonitorGroupTask Error:" + e.toString());
				// A failed service call reports false, which makes showResult show a retry alert.
				result = false;
	        }
			return result;
		}

		protected void updateProgress(Integer... params) {
		}

		protected void showResult(Boolean result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			
			if (!result) {
				new AlertDialog.Builder(context).setTitle("系统提醒").setMessage("取消群组[" + group.getName() + "]失败，请重试！").
		           			setPositiveButton("确定", null).create().show();
			}
			else {
				// On success the active flag, the adapter row and the saved monitor ids are all
				// cleared, so the screen and the stored config agree.
				group.SetIsActived(false);
				mpttGroupListAdapter.setGroupActived(group.getID(), false);
				mpttGroupListAdapter.notifyDataSetChanged();
				SessionState.getInstance().getUserInfo().getMonitorGroupIDs().remove(String.valueOf(group.getID()));
				AppConfig.setMonitorGroups(SessionState.getInstance().getUserInfo().getMonitorGroupIDs());
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			return cancelGroup(params);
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
		protected void onPreExecute() {
			dialog = new LoadingAnimDialog(context, "正在取消群组[" + group.getName() + "]...", null);
			dialog.show();
		}
	}

}
