/*
 * Shows a browsable tree of organisations and PTT groups read from the SessionState singleton,
 * with a row of clickable breadcrumb labels above the list. The breadcrumb path (dhlist) and the
 * level being listed (mcurrentitem, null for the root) are shared state. Item clicks, breadcrumb
 * clicks and back presses change that state, then initListItmes rebuilds the adapter rows and
 * showDH redraws the breadcrumbs. Picking an unselected group returns its id as the activity
 * result and finishes. The refresh button reloads groups through GroupLoadTask, rebuilds the view
 * from the root and sets a result naming a replacement group.
 */
package com.evrelin.ptt.activity;

import android.content.Intent;
import android.graphics.Color;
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

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.ptt.GroupLoadTask;
import com.evrelin.ptt.listener.VoidCallback;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import evrelin.talkback.R;

public class PttGroupListActivity extends BaseSubActivity {

	private HorizontalScrollView mhorizontalScrollView;
	private LinearLayout mlldhtextviews;
	/**
	 * Level whose children are listed: null means the root level, otherwise the organisation entry
	 * that was opened.
	 */
	private GroupListItem mcurrentitem = null;
	/**
	 * Breadcrumb path: index 0 is the root entry added by initView, and the last entry is the
	 * level currently listed.
	 */
	private LinkedList<GroupListItem> dhlist = new LinkedList<GroupListItem>();
	private GroupListAdapter mpttGroupListAdapter;
	/**
	 * Created with the activity, so posted runnables run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any setup exception is logged instead of crashing the activity.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_ptt_group_list);
			this.setActivityTitle("群组列表");
			//刷新按钮
			this.getFunctionButton().setVisibility(View.VISIBLE);
			this.getFunctionButton().setImageResource(R.mipmap.refresh);
			this.getFunctionButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refreshMyPttGroups();
				}
			});
			initView();
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("PttGroupListActivity.onCreate Error",e);
		}
	}
	
	/**
	 * Resets the breadcrumb and current level before rebuilding, which lets the refresh callback
	 * call it again to return to the root.
	 */
	private void initView(){
	    mhorizontalScrollView=(HorizontalScrollView)findViewById(R.id.horizontalScrollViewgrouplistdh);//得到HorizontalScrollView的实例
        mlldhtextviews=(LinearLayout)findViewById(R.id.linearLayoutdhtextview);
        mlldhtextviews.removeAllViews();
        dhlist.clear();
        mcurrentitem = null;
        
		ListView listViewgrouplist = (ListView)this.findViewById(R.id.listViewgrouplist);
		mpttGroupListAdapter = new GroupListAdapter();
		listViewgrouplist.setAdapter(mpttGroupListAdapter);
		listViewgrouplist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item types: 1 is an organisation to open, 2 is a PTT group to pick.
				mcurrentitem=(GroupListItem) mpttGroupListAdapter.getItem(position);
				if(mcurrentitem.itemType ==2){
					// A group marked selected is already the user's current group, so clicking it
					// does nothing.
					if(mcurrentitem.selected){
						return;
					}
					// The id is looked up again in the session; if it is not found, a toast is
					// shown and the activity stays open.
					PTTGroup pttGroup=SessionState.getInstance().getPttGroupById(mcurrentitem.groupId);
					if(pttGroup!=null){
						Intent intentData = new Intent();
						intentData.putExtra("groupid", pttGroup.getID());
						PttGroupListActivity.this.setResult(RESULT_OK, intentData);
						PttGroupListActivity.this.finish();
					}
					else{
						Toast.makeText(PttGroupListActivity.this, "没有找到对应群组！", Toast.LENGTH_LONG).show();
					}
				}
				else{
					// mcurrentitem is already set to the clicked organisation, so appending it and
					// rebuilding lists that organisation's children.
					dhlist.add(mcurrentitem);
					initListItmes();
				}
			}
        });
		// Root entry with id 0. Back presses and breadcrumb clicks stop at index 0, so it is never
		// removed.
		GroupListItem gali=new GroupListItem();
		gali.groupId=0;
		gali.name="根目录";
		gali.itemType=1;
		dhlist.add(gali);
		initListItmes();
	}
	//重新更新我的群组信息
	private void refreshMyPttGroups(){
		try{
			GroupLoadTask task = new GroupLoadTask(this,true);
			task.setOnGroupsLoadListener(new VoidCallback(){
				
				@Override
				public void onDone() {
					
					// Rebuilds from the root so the list reflects the reloaded session data.
					initView();
										
					PTTGroup resetGroup = null;
					
					List<PTTGroup> pttgroups = SessionState.getInstance().getPttGroups();
					// With a null or empty group list, resetGroup stays null.
					if(pttgroups != null && SessionState.getInstance().getPttGroups().size() > 0)
					{
						//当前用户之前选中的群组
						int currentGroupId = AppConfig.getCurrentGroupId();
						
						for(PTTGroup pttGroup : SessionState.getInstance().getPttGroups())
						{
							// Keeps the previously stored current group if it still exists;
							// otherwise the first group is used.
							if(pttGroup.getID() == currentGroupId)
							{
								resetGroup = pttGroup;
								break;
							}
						}
						
						//如果之前没有选中的群组，则取第一个群组为当前群组
						if(resetGroup == null)
						{
							resetGroup = SessionState.getInstance().getPttGroups().get(0);
						}
					}
					
					// "groupid" is -1 when there are no groups. The activity is not finished here,
					// so a later group pick replaces this result and drops the "refreshgroup"
					// flag.
					Intent intentData = new Intent();
					//如果重新分回当前群组为null，说明没有群组，则通知上层重新显示群组为空的状态
					intentData.putExtra("groupid", (resetGroup == null) ? -1 : resetGroup.getID());
					intentData.putExtra("refreshgroup", true);
					PttGroupListActivity.this.setResult(RESULT_OK, intentData);
				}
				
			});
			task.execute(new Integer[0]);
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("PttGroupListActivity.refreshMyPttGroups Error",e);
		}
	}
	
	/**
	 * Recreates one label per path entry and tags each label with its index. The click handler
	 * uses that index to cut the path back to that entry.
	 */
	private void showDH(){
		mlldhtextviews.removeAllViews();
		for(int i = 0; i <dhlist.size(); i++){
			GroupListItem gli=dhlist.get(i);
			TextView tv=new TextView(PttGroupListActivity.this);
			tv.setText(gli.name+" > ");
			tv.setTextColor(Color.GRAY);
			tv.setTag(i);
			tv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int index=(Integer) v.getTag();
					// Clicking the last label, which is the level already shown, changes nothing.
					if(index>=dhlist.size()-1){
						return;
					}
					// Index 0 is the root entry, which corresponds to a null current level.
					if(index==0){
						mcurrentitem=null;
					}
					else{
						mcurrentitem=dhlist.get(index);
					}
	        		// Removing from the end keeps the lower indices valid. For example, with root
	        		// > A > B, clicking A (index 1) removes B and then lists A's children.
	        		for(int i=dhlist.size()-1;i>index;i--){
	        			dhlist.remove(i);
	        		}
	        		initListItmes();
				}
        	});
	        mlldhtextviews.addView(tv);
	        // Posted so the scroll runs after the new labels are laid out, keeping the deepest
	        // entry in view. One scroll is posted per label.
	        mHandler.post(new Runnable(){
	            @Override
	            public void run() {
	                mhorizontalScrollView.fullScroll(ScrollView.FOCUS_RIGHT);//执行滚动
	            }
	        });
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back pops one level. For example, from root > A the path becomes root alone, the level
		// becomes null and the root list is shown. The activity closes only when the root is the
		// only entry.
		if(dhlist.size()>1){
			dhlist.removeLast();
			if(dhlist.size()>1){
				mcurrentitem=dhlist.get(dhlist.size()-1);
			}
			else{
				mcurrentitem=null;
			}
    		initListItmes();
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * At the root, several department organisations are listed as entries. A single one is skipped
	 * and its children are shown directly, and none gives an empty list. An organisation not found
	 * in getGroupOrgs, or an item that is not an organisation, also gives an empty list.
	 */
	private void initListItmes(){
		List<GroupListItem> items=new ArrayList<GroupListItem>();
		if(mcurrentitem==null){
			if(SessionState.getInstance().getDepartGroupOrgs().size()>1){
				for(GroupOrg go:SessionState.getInstance().getDepartGroupOrgs()){
					GroupListItem gli=new GroupListItem();
					gli.groupId=go.getID();
					gli.name=go.getName();
					gli.itemType=1;
					gli.selected=false;
					items.add(gli);
				}
			}else if(SessionState.getInstance().getDepartGroupOrgs().size()==1){
				GroupOrg go=SessionState.getInstance().getDepartGroupOrgs().get(0);
				initChildListItmes(go,items);
			}
		}else{
			if(mcurrentitem.itemType==1){
		        GroupOrg go=getGroupOrg(mcurrentitem.groupId);
		        if(go!=null){
		        	initChildListItmes(go,items);
		        }
			}
		}
		// The adapter keeps this list itself, so notifying is needed for the ListView to redraw.
		mpttGroupListAdapter.setItems(items);
		mpttGroupListAdapter.notifyDataSetChanged();
		showDH();
	}
	
	/**
	 * Collapses chains: an organisation with no groups and exactly one child organisation is
	 * skipped, recursively. For example, if A has no groups and only child B, and B holds two
	 * groups, then opening A lists B's two groups. Skipped levels get no breadcrumb entry. Child
	 * organisations are listed before groups.
	 */
	private void initChildListItmes(GroupOrg go,List<GroupListItem> items){
        if(go.GetChildPttGroups().size()<=0&&go.GetChildOrgs().size()==1){
        	initChildListItmes(go.GetChildOrgs().get(0),items);
        }else{
        	for(GroupOrg org:go.GetChildOrgs())
			{
				GroupListItem gli=new GroupListItem();
				gli.groupId=org.getID();
				gli.name=org.getName();
				gli.itemType=1;
				gli.selected=false;
				items.add(gli);
			}
			for(PTTGroup ptt:go.GetChildPttGroups()){
				GroupListItem gli=new GroupListItem();
				gli.groupId=ptt.getID();
				gli.name=ptt.getName();
				gli.itemType=2;
				// Marks the group equal to the user's current group, which the row shows with a
				// checkbox and which ignores clicks.
				gli.selected=(SessionState.getInstance().getUserInfo().getCurrentGroup()!=null&&SessionState.getInstance().getUserInfo().getCurrentGroup().getID()==ptt.getID());
				items.add(gli);
			}
        }
	}
	
	/**
	 * Linear search by id over all session organisations; returns null if none matches.
	 */
	private GroupOrg getGroupOrg(int groupId){
		for(GroupOrg org:SessionState.getInstance().getGroupOrgs()){
			if(org.getID()==groupId){
				return org;
			}
		}
		return null;
	}
	
	/**
	 * Builds rows from the flat organisation and group lists using parent ids. At the root it
	 * starts from organisations with a parent id of 0 or less and descends while exactly one
	 * remains. If none remain, every group is listed flat; otherwise groups with an organisation
	 * id of 0 are appended.
	 */
	private void setListItmes2() {
		List<GroupListItem> items=new ArrayList<GroupListItem>();
		if(mcurrentitem==null){
			if(SessionState.getInstance().getGroupOrgs().size()>0){
			    items=getRootOrgItems();
			}
			// For example, a single root R whose only child C has three child organisations
			// resolves to those three.
			while(items.size()==1){
				GroupListItem item=items.get(0);
		        items=getChildOrgItems(item.groupId);
			}
			if(items.size()<=0){
				for(int i = 0; i <SessionState.getInstance().getPttGroups().size(); i++)
				{
					PTTGroup pttGroup = SessionState.getInstance().getPttGroups().get(i);			
					GroupListItem gli=new GroupListItem();
					gli.groupId=pttGroup.getID();
					gli.name=pttGroup.getName();
					gli.itemType=2;
					gli.selected=(SessionState.getInstance().getUserInfo().getCurrentGroup()!=null&&SessionState.getInstance().getUserInfo().getCurrentGroup().getID()==pttGroup.getID());
					items.add(gli);
				}
			}else{
				List<GroupListItem> subItems=getChildGroupItems(0);
				items.addAll(subItems);
			}
		}else{
			if(mcurrentitem.itemType==1){
			    List<GroupListItem> subItems=getChildOrgItems(mcurrentitem.groupId);
				items.addAll(subItems);
				subItems=getChildGroupItems(mcurrentitem.groupId);
				items.addAll(subItems);
			}
		}
		mpttGroupListAdapter.setItems(items);
		mpttGroupListAdapter.notifyDataSetChanged();
		showDH();
	}
	
	private List<GroupListItem> getRootOrgItems() {
		List<GroupListItem> items=new ArrayList<GroupListItem>();
		for(int i = 0; i <SessionState.getInstance().getGroupOrgs().size(); i++){
			GroupOrg org=SessionState.getInstance().getGroupOrgs().get(i);
			// An organisation counts as a root when its parent id is 0 or less.
			if(org.getPID()<=0){//取父ID<=0的做为初始显示的目录
				GroupListItem gli=new GroupListItem();
				gli.groupId=org.getID();
				gli.name=org.getName();
				gli.itemType=1;
				gli.selected=false;
				items.add(gli);
			}
		}
		return items;
	}
	
	private List<GroupListItem> getChildOrgItems(int parentOrgId) {
		List<GroupListItem> items=new ArrayList<GroupListItem>();
		for(int i = 0; i <SessionState.getInstance().getGroupOrgs().size(); i++){
			GroupOrg org=SessionState.getInstance().getGroupOrgs().get(i);
			if(org.getPID()==parentOrgId){
				GroupListItem gli=new GroupListItem();
				gli.groupId=org.getID();
				gli.name=org.getName();
				gli.itemType=1;
				gli.selected=false;
				items.add(gli);
			}
		}
		return items;
	}
	
	/**
	 * Matches groups by their organisation id; 0 selects the groups added at the root level.
	 */
	private List<GroupListItem> getChildGroupItems(int orgId) {
		List<GroupListItem> items=new ArrayList<GroupListItem>();
		for(int i = 0; i <SessionState.getInstance().getPttGroups().size(); i++){
			PTTGroup group=SessionState.getInstance().getPttGroups().get(i);
			if(group.getOrgID()==orgId){
				GroupListItem gli=new GroupListItem();
				gli.groupId=group.getID();
				gli.name=group.getName();
				gli.itemType=2;
				gli.selected=(SessionState.getInstance().getUserInfo().getCurrentGroup()!=null&&SessionState.getInstance().getUserInfo().getCurrentGroup().getID()==group.getID());
				items.add(gli);
			}
		}
		return items;
	}
	
	/**
	 * Single row type for both kinds of entry: groupId is an organisation id when itemType is 1
	 * and a group id when it is 2. The value 0 means the type was never set.
	 */
	private class GroupListItem{
    	public int groupId;
    	public String name;
    	public int itemType=0;
    	public boolean selected=false;
    }
	
    private class GroupListAdapter extends BaseAdapter {
    	
    	private List<GroupListItem> items = new ArrayList<GroupListItem>();
        protected boolean selectable = false;
          
        public GroupListAdapter() {
        }

        public void setItems(List<GroupListItem> items){
        	this.items=items;
        }
          
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	// A new view is inflated on every call and convertView is ignored, so each row starts
        	// from the layout's defaults and needs no icon or visibility reset.
        	View view = View.inflate(PttGroupListActivity.this,R.layout.item_grouplist, null);
            TextView tvGroupName = (TextView)view.findViewById(R.id.textViewitemgroupname);
            ImageView ivGroup = (ImageView)view.findViewById(R.id.imageViewitemgroupstate);
            ImageView ivGroupDepart = (ImageView)view.findViewById(R.id.imageViewitemgrouplistradio);
            GroupListItem item=items.get(position);
            tvGroupName.setText(item.name);
            // Group rows get the group icon and show the checkbox only when selected. Organisation
            // rows hide the checkbox image, and INVISIBLE keeps its space so the names stay
            // aligned.
            if(item.itemType==2){
            	ivGroup.setImageResource(R.mipmap.ptt_button_group_normal);
            	if(item.selected){
            		ivGroupDepart.setImageResource(R.drawable.checkbox_pressed);
            	}
            }else{
            	ivGroupDepart.setVisibility(View.INVISIBLE);
            }
            return view;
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
			// The position doubles as the id, so ids are not stable across rebuilds.
			return position;
		}
		  
    }
}
