/*
 * Shows an organization directory as an expandable list of departments and people, with a
 * breadcrumb bar of visited departments and a search box above it. Department data is held in
 * AppDataStore; LoadTxlTask fills it from DBManager or, when that is empty or a refresh is asked
 * for, from MainServiceClient, then rebuilds the top level. getTXLGroup turns one department into
 * list groups, appends it to dhlist and redraws the breadcrumbs through showDH. Child clicks,
 * breadcrumb taps and the back key all move along dhlist, while the search buttons replace the
 * list with flat matches.
 */
package com.evrelin.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.core.entity.DepartInfo;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.DBManager;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;
import com.evrelin.util.pinyin.ClearEditText;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import evrelin.talkback.R;

public class QYTXLActivity extends BaseSubActivity implements OnClickListener{
	private ExpandableListView listview;
	private TxlAdapter myExpandableListViewAdapter;
	private ClearEditText mClearEditText;
	private LinearLayout linearLayoutsearchmenu;
	private Button btnsearchperson,btnsearchdepart,btnsearchduty;
	private HorizontalScrollView mhorizontalScrollView;
	private LinearLayout mlldhtextviews;
	/**
	 * Breadcrumb path from the top level to the current department; its first element may be a
	 * made-up entry with ID 0 standing for the list of several root departments.
	 */
	private LinkedList<DepartInfo> dhlist=new LinkedList<DepartInfo>();
	/**
	 * Indexes 0, 1 and 2 label the person, department and duty search buttons, in that order.
	 */
	private final String[] SearchMenuTexts={"搜索人员：","搜索部门：","搜索职务："}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qytxl);
		setActivityTitle("单位通讯录");
        
        // The refresh button passes forceRefresh true, so the task skips the database and always
        // asks the server.
        getFunctionButton().setVisibility(View.VISIBLE);
        getFunctionButton().setImageResource(R.mipmap.refresh);
        getFunctionButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh
				new LoadTxlTask(QYTXLActivity.this,true).execute();
			}
		});
        
        mhorizontalScrollView=(HorizontalScrollView)this.findViewById(R.id.horizontalScrollViewgrouplistdh);
        mlldhtextviews=(LinearLayout)this.findViewById(R.id.linearLayoutdhtextview);
        mlldhtextviews.removeAllViews();
        dhlist.clear();
        
		mClearEditText = (ClearEditText)this.findViewById(R.id.clearEditText_search);
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing "张" labels the buttons "搜索人员：张" and so on; clearing the box hides the
				// menu and returns to the top level.
				if(s.length()>0)
				{
					btnsearchperson.setText(SearchMenuTexts[0]+s.toString());
					btnsearchdepart.setText(SearchMenuTexts[1]+s.toString());
					btnsearchduty.setText(SearchMenuTexts[2]+s.toString());
					linearLayoutsearchmenu.setVisibility(View.VISIBLE);
				}
				else
				{
					linearLayoutsearchmenu.setVisibility(View.GONE);
					// Must run before getTXLGroup(null), which appends to dhlist, or the old path
					// would stay in front of the new root entry.
					dhlist.clear();
					myExpandableListViewAdapter.setGroups(getTXLGroup(null));
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		linearLayoutsearchmenu=(LinearLayout)this.findViewById(R.id.linearlayout_searchmenu);
		linearLayoutsearchmenu.setVisibility(View.GONE);
		btnsearchperson=(Button)this.findViewById(R.id.button_searchperson);
		btnsearchperson.setOnClickListener(this);
		btnsearchdepart=(Button)this.findViewById(R.id.button_searchdepart);
		btnsearchdepart.setOnClickListener(this);
		btnsearchduty=(Button)this.findViewById(R.id.button_searchduty);
		btnsearchduty.setOnClickListener(this);
		
		listview = (ExpandableListView)this.findViewById(R.id.expandableListView_departperson);
		myExpandableListViewAdapter =new TxlAdapter();
		listview.setAdapter(myExpandableListViewAdapter);
		listview.setOnChildClickListener(new OnChildClickListener(){
		     public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
		    	 TxlGroup tg = (TxlGroup) myExpandableListViewAdapter.getGroup(groupPosition);
		    	 // Type 0 is a department group, so a tap drills into that department; any other
		    	 // group holds persons, so the tap opens that person's details.
		    	 if(tg.getType() == 0){
		    		 DepartGroup dg = (DepartGroup) tg;
		    		 myExpandableListViewAdapter.setGroups(getTXLGroup(dg.getDeparts().get(childPosition)));
		    	 }else{
		    		 PersonGroup pg = (PersonGroup)tg;
		    		 showPersonInfoDialog(pg.getPersons().get(childPosition));
		    	 }
		         // Returning false reports the click as not consumed to the list view.
		         return false;
		     }
		});
		
		myExpandableListViewAdapter.setGroups(getTXLGroup(null));
		// If nothing is loaded yet, getRootDepart returns null and the first call above shows an
		// empty list; the task's showResult rebuilds it once data arrives.
		if(AppDataStore.getDeparts()==null) new LoadTxlTask(QYTXLActivity.this,false).execute();
	}

	@Override
	public void onClick(View v) {
		// Each search button builds exactly one group from the trimmed box text and replaces the
		// list with it.
		try{
			linearLayoutsearchmenu.setVisibility(View.GONE);
			List<TxlGroup> ls=new ArrayList<TxlGroup>();
			 String seachText=mClearEditText.getText().toString().trim();
			if(v.getId()==R.id.button_searchperson)
			{
				PersonGroup pg = new PersonGroup();
				ls.add(pg);
				if(AppDataStore.getDeparts()!=null)
				{
					for(DepartInfo d : AppDataStore.getDeparts())
					{
						if(d.GetPersons()!=null)
						{
							for(PersonInfo p : d.GetPersons())
							{
								// A person matches when the account contains the text or the
								// pinyin or name starts with it; for "li", pinyin "lisi" and
								// account "zli01" both match.
								if(p.getUserAccount().indexOf(seachText)!=-1||p.getPinYin().startsWith(seachText)||p.getName().startsWith(seachText))
									pg.getPersons().add(p);
							}
						}
					}
				}
			}else if(v.getId()==R.id.button_searchdepart){
				DepartGroup dg = new DepartGroup();
				ls.add(dg);
				if(AppDataStore.getDeparts()!=null)
				{
					for(DepartInfo d : AppDataStore.getDeparts())
					{
						// Departments match only by prefix of the name or its pinyin, so "ke"
						// finds a department whose pinyin is "keji" but not one whose pinyin is
						// "yanke".
						if(d.getName().startsWith(seachText)||d.GetNamePY().startsWith(seachText)) dg.getDeparts().add(d);
					}
				}
			}else if(v.getId()==R.id.button_searchduty){
				PersonGroup pg = new PersonGroup();
				ls.add(pg);
				if(AppDataStore.getDeparts()!=null)
				{
					for(DepartInfo d : AppDataStore.getDeparts())
					{
						if(d.GetPersons()!=null)
						{
							for(PersonInfo p : d.GetPersons())
							{
								// Duty matches anywhere in the string, not only at the start.
								if(p.getDuty().indexOf(seachText)!=-1)
									pg.getPersons().add(p);
							}
						}
					}
				}
			}
			myExpandableListViewAdapter.setGroups(ls);
			// Search results belong to no department, so the breadcrumb is cut back to its first
			// entry; tapping it returns to the top level.
			if(dhlist.size()>0) 
			{
				DepartInfo first=dhlist.getFirst();
				dhlist.clear();
				dhlist.add(first);
				showDH();
			}
		}catch(Exception ex){
			// Failures are printed and logged only; the list keeps whatever was last set before
			// the exception.
			ex.printStackTrace();
			LogHelper.writeException("QYTXLActivity.myonClickListener Error",ex);
		}
	}
	
	@Override
	public void onBackPressed() {
		// With more than one breadcrumb, back goes up one level; with one or none, the default
		// back behavior runs.
		if(dhlist.size()>1)
		{
			dhlist.removeLast();
			// The department is already in dhlist (or has ID 0), so getTXLGroup does not append it
			// a second time.
			myExpandableListViewAdapter.setGroups(getTXLGroup(dhlist.getLast()));
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * Rebuilds every breadcrumb view from dhlist; each TextView's tag holds its index so the click
	 * handler knows which level to return to.
	 */
	private void showDH() {
		mlldhtextviews.removeAllViews();
		for(int i=0;i<dhlist.size();i++) {
			DepartInfo depart = dhlist.get(i);
			TextView textView = new TextView(this);
			textView.setText(depart.getName()+" > ");
			textView.setTextColor(0xFF888888);
			textView.setTag(i);
			textView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Integer _position=(Integer)v.getTag();
					// Tapping the last entry reloads its level, which also leaves search results.
					if(_position>dhlist.size()-1) return;
					// Removes from the end down to just after the tapped index, so the indexes
					// still to be removed stay valid; tapping index 1 of [root, A, B] leaves
					// [root, A].
					for(int k=dhlist.size()-1;k>_position;k--)
					{
						dhlist.remove(k);
					}
					// Rebuilding from the tapped level also replaces any search results on screen.
					List<TxlGroup> groups=getTXLGroup(dhlist.get(_position));
					myExpandableListViewAdapter.setGroups(groups);
				}
			});
			mlldhtextviews.addView(textView);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Scrolls to the right end so the newest breadcrumb stays in view.
					if(mhorizontalScrollView!=null) mhorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			});
		}
	}
	
	/**
	 * With null, a single root department is opened directly, several roots become one department
	 * group plus a made-up "根目录" entry appended to dhlist, and no data gives an empty list.
	 */
	private List<TxlGroup> getTXLGroup(DepartInfo depart){
		List<TxlGroup> groups=new ArrayList<TxlGroup>();
		if(depart==null)   //加载根目录
		{
			List<DepartInfo> depars=this.getRootDepart();
			if(depars!=null&&depars.size()==1) 
			{
				// Recursing means a lone root is shown with its children and people, and it
				// becomes the first breadcrumb.
				return getTXLGroup(depars.get(0));
			}
			else if(depars!=null&&depars.size()>1)
			{
				DepartGroup dg = new DepartGroup();
				dg.setDeparts(depars);
				groups.add(dg);
				DepartInfo di=new DepartInfo();
				di.setID(0);
				di.setName("根目录");
				dhlist.add(di);
			}
		}
		else
		{
			// ID 0 is the made-up root entry, so it lists the root departments again and leaves
			// dhlist as it is.
			if(depart.getID()==0){
				List<DepartInfo> rootdepart=getRootDepart();
				DepartGroup dg = new DepartGroup();
				dg.setDeparts(rootdepart);
				groups.add(dg);
			}else{   //加载下级
				List<DepartInfo> childdepart=geteChildDepart(depart);
				// Empty groups are left out, so no header is shown without rows; child departments
				// come first, people second.
				if(childdepart!=null&&childdepart.size()>0){
					DepartGroup dg = new DepartGroup();
					dg.setDeparts(childdepart);
					groups.add(dg);
				}
				if(depart.GetPersons()!=null&&depart.GetPersons().size()>0){
					PersonGroup pg=new PersonGroup();
					pg.setPersons(depart.GetPersons());
					groups.add(pg);
				}
				// The contains check stops a department from being appended again when it is
				// reopened from a breadcrumb or from back.
				if(!dhlist.contains(depart)) dhlist.add(depart);
			}
		}
		// Runs on every path, including the recursive one, so the breadcrumb bar always matches
		// dhlist.
		showDH();
		return groups;
	}
	

	/**
	 * Adapts a list of TxlGroup objects: each group is one header and its departments or persons
	 * are the rows under it.
	 */
	class TxlAdapter extends BaseExpandableListAdapter {
		private List<TxlGroup> groups = new ArrayList<TxlGroup>();
		public TxlAdapter() {
		}
		public void setGroups(List<TxlGroup> groups) {
			this.groups = groups;
			// A null list is treated as empty rather than kept.
			if (this.groups == null) {
				this.groups = new ArrayList<TxlGroup>();
			}
			this.notifyDataSetChanged();
	         // Expand all
	         for(int i=0;i<this.groups.size();i++){
	        	 listview.expandGroup(i);
	         }
	         if(this.groups.size() > 0)
	        	 listview.setSelection(0);
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			TxlGroup group = groups.get(groupPosition);
			if(group.getType() == 0) return ((DepartGroup)group).getDeparts().get(childPosition);
			return ((PersonGroup)group).getPersons().get(childPosition);
		}
		@Override
		public int getGroupCount() {
			return groups.size();
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).getChildCount();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			
			if(convertView == null)
				convertView = View.inflate(QYTXLActivity.this, R.layout.item_txlgroup, null);
			TxlGroup group = groups.get(groupPosition);
			TextView name = (TextView)convertView.findViewById(R.id.textView_groupname);
			// The header shows only the kind of group, "部门" for departments and "人员" for people.
			String text = group.getType() == 0 ? "部门" : "人员";
			name.setText(text);
			return convertView;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			if(convertView == null)
				convertView = View.inflate(QYTXLActivity.this,R.layout.item_txlmember, null);
			TxlGroup group = groups.get(groupPosition);
			TextView nametv = (TextView)convertView.findViewById(R.id.textView_name);
			TextView phonetv = (TextView)convertView.findViewById(R.id.textView_phonenumber);
			ImageView memberFlagView = (ImageView)convertView.findViewById(R.id.imageView_memberflag);
			// Rows are reused through convertView, so both branches set the icon and the second
			// line's visibility every time.
			if(group.getType() == 0){
				DepartInfo depart = ((DepartGroup)group).getDeparts().get(childPosition);
				memberFlagView.setImageResource(android.R.drawable.ic_input_add);
				phonetv.setVisibility(View.GONE);
				nametv.setText(depart.getName());
			}else{
				PersonInfo person = ((PersonGroup)group).getPersons().get(childPosition);
				memberFlagView.setImageResource(R.drawable.tab_me_normal);
				phonetv.setVisibility(View.VISIBLE);
				nametv.setText(person.getName());
				// The second line reads "duty,account", or just the account when the duty is
				// empty: duty "经理" with account "1001" gives "经理,1001".
				String duty=TextUtils.isEmpty(person.getDuty())?"":person.getDuty()+",";
				phonetv.setText(duty+person.getUserAccount());
			}
			return convertView;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which is why hasStableIds returns false.
			return childPosition;
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	/**
	 * Type 0 marks a department group and type 1 a person group; each subclass sets it in its
	 * constructor, and the adapter and click handler cast on it.
	 */
	abstract class TxlGroup{
		private int type = 0;
		private String label ="";
		public TxlGroup(){}
		public abstract int getChildCount();
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
	class DepartGroup extends TxlGroup{
		private List<DepartInfo> departs = new ArrayList<DepartInfo>();
		public DepartGroup(){
			super();
			setType(0);
		}
		public List<DepartInfo> getDeparts() {
			return departs;
		}
		public void setDeparts(List<DepartInfo> departs) {
			this.departs = departs;
		}
		@Override
		public int getChildCount() {
			return departs.size();
		}
	}
	class PersonGroup extends TxlGroup{
		private List<PersonInfo> persons = new ArrayList<PersonInfo>();
		public PersonGroup(){
			super();
			setType(1);
		}
		public List<PersonInfo> getPersons() {
			return persons;
		}
		public void setPersons(List<PersonInfo> persons) {
			this.persons = persons;
		}
		@Override
		public int getChildCount() {
			return persons.size();
		}
	}
	
	/**
	 * 取根部门
	 */
	private List<DepartInfo> getRootDepart(){
		// Returns null when no data is loaded; callers treat that as having no roots.
		if(AppDataStore.getDeparts()==null) return null;
		List<DepartInfo> rootdepart = new ArrayList<DepartInfo>();
		for(DepartInfo d : AppDataStore.getDeparts()){
			// A department is a root when its parent ID matches no loaded department ID, so a
			// department whose parent is missing from the data also counts as a root.
			if(!isExistsParentDepart(d)){
				rootdepart.add(d);
			}
		}
		return rootdepart;
	}
	/**
	 * 判断是否存在父部门
	 * @param depart
	 */
	private boolean isExistsParentDepart(DepartInfo depart){
		// Linear scan over all departments, so finding the roots takes time proportional to the
		// square of the department count.
		for(DepartInfo d : AppDataStore.getDeparts()){
			if(d.getID() == depart.getParentID()){
				return true;
			}
		}
		return false;
	}
	/**
	 * 取子部门
	 * @param parent
	 */
	private List<DepartInfo> geteChildDepart(DepartInfo parent){
		List<DepartInfo> childdep = new ArrayList<DepartInfo>();
		// Expects AppDataStore.getDeparts() to be non-null; it returns only direct children,
		// matched by parent ID.
		for(DepartInfo p : AppDataStore.getDeparts()){
			if(p.getParentID() == parent.getID()){
				childdep.add(p);
			}
		}
		return childdep;
	}
	

    /**
     * Loads department data off the UI thread while a loading dialog is shown, then rebuilds the
     * view or shows an error alert.
     */
    class LoadTxlTask extends AsyncTask<Integer, Integer, Boolean>{
    	private Context context;
    	private LoadingAnimDialog loadingDialog; 
    	private boolean forceRefresh=false;
    	public LoadTxlTask(Context context,boolean forceRefresh){
    		this.context=context;
    		this.forceRefresh=forceRefresh;
    		loadingDialog = new LoadingAnimDialog(this.context, "正在加载单位通讯录数据...", null);
    	}
    	@Override
    	protected void onPreExecute() {
    		loadingDialog.show();
    	}
		@Override
		protected Boolean doInBackground(Integer... params) {
			try{
				List<DepartInfo> departs=null;
				// Without forceRefresh the database is tried first; a null or empty result falls
				// through to the server.
				if(!forceRefresh) departs=DBManager.getAllDepartInfo();
				if(departs==null||departs.size()<=0)
				{
					departs=MainServiceClient.getQytxlDeparts();
					// Both local tables are cleared before the fresh departments are inserted.
					DBManager.deleteAllDepartinfo();
					DBManager.deleteAllPersoninfo();
					DBManager.insertDepartinfo(departs);
					// Logs the count, or "null" when the server returned no list.
					LogHelper.write("Get Txl from server.Depart Count="+(departs==null?"null":String.valueOf(departs.size())));
				}
				// Runs on the background thread; whatever list was obtained, even null, is stored
				// for the screen to read.
				AppDataStore.setDeparts(departs);
				return true;
			}
			catch(Exception ex){
				ex.printStackTrace();
				LogHelper.write("GetDepartsTask Error:"+ex.toString());
				// Any failure in loading or storing leads to the retry alert in showResult.
				return false;
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			showResult(result);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(loadingDialog!=null) loadingDialog.dismiss();
		}
		
		protected void showResult(Boolean result){
			if(loadingDialog!=null) loadingDialog.dismiss();
			if(!result){
				AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
				alertBuilder.setTitle("系统提醒").setMessage("加载单位通讯录失败，请重试！").setPositiveButton("确定",null).create().show();
			}
			else
			{
				// Clearing first is needed because getTXLGroup(null) appends a new root entry to
				// dhlist.
				dhlist.clear();
				myExpandableListViewAdapter.setGroups(getTXLGroup(null));
				Toast.makeText(context, "加载单位通讯录完成！", Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    //显示人员个人信息Dialog
	private void showPersonInfoDialog(PersonInfo pi){
		// A null person is ignored; exceptions raised while opening the dialog are shown as a long
		// toast with the exception text.
		if(pi==null) return;
		try {
			// A person whose ID equals the session user's ID is the current user, who gets a toast
			// instead of the dialog.
			if(pi.getID()==SessionState.getInstance().getUserInfo().getUserID())
			{
				Toast.makeText(QYTXLActivity.this, "不能点击自己！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				new PersonInfoDialog(QYTXLActivity.this, pi).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(QYTXLActivity.this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	
}
