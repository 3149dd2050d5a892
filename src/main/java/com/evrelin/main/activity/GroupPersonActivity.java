/*
 * Shows the members of the session's current talk group as a searchable, letter-indexed list and
 * lets the user pick members to form a temporary group. onCreate wires the views, computes pinyin
 * sort letters with buildLetters, and fills MemberAdapter, whose checked set feeds the name field
 * and createTempGroup. Creation runs in CreateTempGroupTask, then showCallWaitDialog waits for a
 * confirm packet through packetListener, after which onConformReceived returns the new group's id,
 * name and org id to the caller and finishes. RefreshMembersTask reloads members page by page via
 * loadGroupPersons. currentDialog holds whichever alert is showing, so each new alert replaces the
 * last.
 */
package com.evrelin.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.support.PersonRegistry;
import com.evrelin.ptt.PTTGroupService;
import com.evrelin.ptt.packet.NTGConformP;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;
import com.evrelin.util.pinyin.CharacterParser;
import com.evrelin.util.pinyin.ClearEditText;
import com.evrelin.util.pinyin.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import evrelin.talkback.R;

/**
 * Runs in two modes chosen by the "isforsmallptt" intent extra. In normal mode, tapping a person
 * opens a detail dialog and selection starts from the add button. Selection-only mode has a bottom
 * bar and an options menu instead.
 */
public class GroupPersonActivity extends Activity {

    private TextView groupNameView;
    private ListView listView;
    private MemberAdapter adapter;
    /**
     * Task for the most recent create request; it is replaced on every createTempGroup call.
     */
    CreateTempGroupTask createTask;
    private ClearEditText searchEdit;
    private TextView countView;
    private EditText namesEdit;
    private LinearLayout namesLayout;
    private AlertDialog tempGroupDialog;
    private TextView clickedLetterView;
    private CharacterParser characterParser;
    private SideBar sideBar;
    /**
     * Set by createTempGroup before the task starts. Its ID is filled in only when the server
     * returns a positive id, and both the cancel button and onConformReceived read it.
     */
    private PTTGroup tempGroup=null;
    /**
     * When true, rows are checkable from the start and a row tap toggles its check box instead of
     * opening PersonInfoDialog.
     */
    private boolean isSmallPtt=false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The alert currently on screen. Each code path dismisses a showing one before replacing it,
     * and the wait dialog's dismiss listener sets it back to null.
     */
    private AlertDialog currentDialog;
    /**
     * Frame animation of the wait dialog; it is started after the dialog is shown and stopped when
     * the dialog is dismissed.
     */
    private AnimationDrawable callAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_group_person);
            // Read first because the later visibility and checkable settings depend on it.
            isSmallPtt=getIntent().getBooleanExtra("isforsmallptt",false);
            characterParser=CharacterParser.getInstance();
            namesLayout=(LinearLayout)findViewById(R.id.LinearLayoutgroupperson_names);
            // The selection panel stays hidden until the add button is tapped; onBackPressed and
            // clearSelection hide it again.
            namesLayout.setVisibility(View.GONE);
            countView=(TextView)findViewById(R.id.textViewgroupperson_count);
            namesEdit=(EditText)findViewById(R.id.editTextgroupperson_names);
            groupNameView=(TextView)findViewById(R.id.textViewgroupperson_gname);
            groupNameView.setText(SessionState.getInstance().getUserInfo().getCurrentGroup().getName());
            ImageButton backBt = (ImageButton) findViewById(R.id.imageButtongroupperson_back);
            backBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupPersonActivity.this.finish();
                }
            });
            ImageView addView=(ImageView)findViewById(R.id.imageViewgroupperson_add);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    namesLayout.setVisibility(View.VISIBLE);
                    // Only flips the flag; rows pick it up the next time getView builds them,
                    // which is when the check boxes appear.
                    adapter.checkable=true;
                }
            });
            //判断是否显示“临时群组”按钮
            if (AppConfig.getMainBtnLinShiQunZuSet()>0)
                addView.setVisibility(View.VISIBLE);
            else addView.setVisibility(View.INVISIBLE);
            // Selection-only mode hides navigation and the add button but shows the bottom bar
            // with the OK button; normal mode hides that bar.
            if (isSmallPtt){
                backBt.setVisibility(View.GONE);
                addView.setVisibility(View.GONE);
            }else{
                findViewById(R.id.linearlayout_groupperson_bottom).setVisibility(View.GONE);
            }

            //初始化
            sideBar=(SideBar)findViewById(R.id.sidrbar_pinyinsearch);
            clickedLetterView =(TextView)findViewById(R.id.textView_clickedLetter);
            sideBar.setTextView(clickedLetterView);
            sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
                @Override
                public void onTouchingLetterChanged(String s) {
                    // The letter's first char widens to int and is matched against each item's
                    // sort letter. A result of -1 means no member has that letter, so the list
                    // stays where it is.
                    int position=adapter.getPositionForSection(s.charAt(0));
                    if (position!=-1)
                    {
                        listView.setSelection(position);
                    }
                }
            });
            // The letter index is built and kept up to date but stays hidden.
            sideBar.setVisibility(View.GONE);

            searchEdit=(ClearEditText)findViewById(R.id.textview_pinyinsearch);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filtering reruns on every keystroke, including when the text is cleared.
                    filterMembers(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Runs before the adapter is built because buildLetters writes each person's pinyin
            // and sort letter in place, and the search filter and section lookup later read them.
            List<String> letters=buildLetters(SessionState.getInstance().getUserInfo().getCurrentGroup().GetPersons());
            sideBar.setLetters(letters);
            listView = (ListView) findViewById(R.id.listViewgroupperson_list);
            List<PersonInfo> personInfoList = SessionState.getInstance().getUserInfo().getCurrentGroup().GetPersons();
            // The adapter copies and sorts this list, so later changes to the group's own list do
            // not show until updateItems is called.
            adapter = new MemberAdapter(personInfoList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("evrelin",view.toString());
                    // adapter.getItem returns null past the end, and onPersonClicked ignores null.
                    if (!isSmallPtt)
                        onPersonClicked((PersonInfo)adapter.getItem(position));
                    else{
                        CheckBox ck=view.findViewById(R.id.checkBoxgroupperson_item);
                        // Toggling fires the box's change listener set in getView, which updates
                        // the checked set and, through the adapter's listener, the name field.
                        ck.setChecked(!ck.isChecked());
                    }
                }
            });

            adapter.setOnItemCheckedChangedListener(new OnItemCheckedChangedListener() {
                @Override
                public void onItemCheckedChanged() {
                    try{
                        // Example: checking A then B shows "(2人)" and "A,B"; the trailing comma
                        // left by the loop is cut off below.
                        countView.setText("("+adapter.getCheckedItems().size()+"人)");
                        String names="";
                        for(PersonInfo per:adapter.getCheckedItems())
                        {
                            names+=per.getName()+",";
                        }
                        if (names.length()>0)
                        {
                            names=names.substring(0,names.length()-1);
                        }
                        namesEdit.setText(names);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            // Selection-only mode is checkable at once, so the bottom bar's OK button can create a
            // group without the add step.
            if (isSmallPtt)
                adapter.checkable=true;
            Button okBt=(Button)findViewById(R.id.buttongroupperson_ok);
            okBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createTempGroup();
                }
            });
            refreshLayout=(SwipeRefreshLayout)findViewById(R.id.swiperefreshlayout1);
            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            refreshLayout.setProgressBackgroundColor(android.R.color.white);
            refreshLayout.setProgressViewEndTarget(true,200);
            refreshLayout.setSize(SwipeRefreshLayout.LARGE);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        // Reloads whatever group the session holds right now, not one captured in
                        // onCreate.
                        RefreshMembersTask task = new RefreshMembersTask(GroupPersonActivity.this, SessionState.getInstance().getUserInfo().getCurrentGroup());
                        task.execute(new Integer[0]);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            // 注册Tcp相关事件
            PTTRunTime.getInstance().addTcpHandler(NTGConformP.class.getSimpleName(), packetListener);
        }catch (Exception ex){
            ex.printStackTrace();
            LogHelper.write("GroupPersonActivity.OnCreate Error:"+ex);
        }
    }

    /**
     * Ignores null, and shows a toast instead of a dialog for the user's own entry. Any other
     * person opens PersonInfoDialog, and errors appear in a long toast.
     */
    private void onPersonClicked(PersonInfo info)
    {
        if (info==null)
            return;
        try{
            if (info.getID()==SessionState.getInstance().getUserInfo().getUserID()){
                Toast.makeText(this,"不能点击自己！",Toast.LENGTH_SHORT).show();
                return;
            }
            new PersonInfoDialog(this,info).show();
        }catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(this,ex.toString(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a comma-separated ID list and a group name from the checked members, always including
     * the user, then starts CreateTempGroupTask. Nothing is sent if no one is checked or the name
     * field is empty.
     */
    private void createTempGroup() {
        try{
            //1.检查选择的成员
            if (adapter.getCheckedItems().size()<=0)
            {
                Toast.makeText(this,"请勾选需要加入群组的人员！",Toast.LENGTH_LONG).show();
                return;
            }
            //2.构造成员列表
            String accounts="";
            boolean hasSelf=false;
            for (PersonInfo per:adapter.getCheckedItems())
            {
                accounts+=per.getID()+",";
                if (per.getID()==SessionState.getInstance().getUserInfo().getUserID())
                    hasSelf=true;
            }
            // Example: checked IDs 5 and 7 with own ID 3 give "5,7,3,", which is trimmed below to
            // "5,7,3".
            if (!hasSelf)
                accounts+=SessionState.getInstance().getUserInfo().getUserID()+",";
            if (accounts.length()>0)
                accounts=accounts.substring(0,accounts.length()-1);
            //3.处理群组名称
            if (namesEdit.getText().length()<=0)
            {
                Toast.makeText(this,"请输入群组名称！",Toast.LENGTH_LONG).show();
                namesEdit.requestFocus();
                return;
            }
            String groupName=namesEdit.getText().toString();
            // The user's own name is added only when the user was not checked, matching the ID
            // list.
            if (!hasSelf)
                groupName+=","+SessionState.getInstance().getUserInfo().getPersonName();
            //4.自动添加(临)前缀
            if (groupName.length()>40)
                groupName=groupName.substring(0,40);
            // Truncation happens after the user's name is appended and before the prefix is added.
            // A 45-char name becomes 40 chars plus the 3-char "(临)" prefix, 43 in all.
            groupName="(临)"+groupName;
            // Kept in a field so the task result, the cancel button and the confirm handler can
            // reach its ID and name.
            tempGroup=new PTTGroup();
            tempGroup.setName(groupName);
            tempGroup.setType(2);
            //5.开始创建任务，并弹出等待对话
            createTask=new CreateTempGroupTask(GroupPersonActivity.this,groupName,accounts);
            createTask.execute();
        }catch (Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("doCreateTempGroup Error:",ex);
        }
    }

    @Override
    public void onBackPressed() {
        try{
            // While the selection panel is open, back closes it and clears the selection instead
            // of leaving the screen.
            if(namesLayout.getVisibility()==View.VISIBLE){
                clearSelection();
            }else{
                super.onBackPressed();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no confirm packet reaches this activity while it is torn down.
        PTTRunTime.getInstance().removeTcpHandler(NTGConformP.class.getSimpleName(), packetListener);
        super.onDestroy();
        // Closes any alert still showing so it does not outlive the activity.
        if (currentDialog!=null && currentDialog.isShowing())
            currentDialog.dismiss();
    }

    /**
     * Reverses the add button: hides the panel, hides check boxes on the next redraw, and resets
     * the checked set, names and count.
     */
    private void clearSelection() {
        namesLayout.setVisibility(View.GONE);
        adapter.checkable=false;
        adapter.clearChecked();
        namesEdit.setText("");
        countView.setText("(0人)");
    }

    /**
     * 根据输入筛选成员
     * @param key
     */
    private void filterMembers(String key) {
        // Does nothing when the group has no members, leaving the list as it was.
        if (SessionState.getInstance().getUserInfo().getCurrentGroup() == null || SessionState.getInstance().getUserInfo().getCurrentGroup().GetPersons() == null || SessionState.getInstance().getUserInfo().getCurrentGroup().GetPersons().size()<=0)
            return;
        List<PersonInfo> filteredList =new ArrayList<PersonInfo>();
        if(TextUtils.isEmpty(key)){//关键字为空就返回全部
            // An empty key shows the whole group again; updateItems copies the list, so the
            // group's own list is not altered.
            filteredList =SessionState.getInstance().getUserInfo().getCurrentGroup().GetPersons();
        }else{
            filteredList.clear();
            for(PersonInfo per : SessionState.getInstance().getUserInfo().getCurrentGroup().GetPersons()){//按出现顺序存放
                // A person matches if the key appears anywhere in the account or at the start of
                // the pinyin set by buildLetters. Both tests are case-sensitive.
                if(per.getUserAccount().indexOf(key.toString()) != -1 ||
                        per.getPinYin().startsWith(key.toString())){
                    filteredList.add(per);
                }
            }
        }
        // updateItems also empties the checked set, so any filter change drops the current
        // selection.
        adapter.updateItems(filteredList);
    }

    /**
     * 生成程序用到的字母集合
     * @param list
     * @return
     */
    private List<String> buildLetters(List<PersonInfo> list)
    {
        // Returns first letters in the order people appear, without duplicates.
        List<String> letters=new ArrayList<String>();
        if (list==null)
            return letters;
        for (int i=0;i<list.size();i++){
            PersonInfo per=list.get(i);
            // Side effect: each person's pinyin is stored for the search filter.
            String pinyin=characterParser.getSimpleSelling(per.getName());
            per.setPinYin(pinyin);
            if (!TextUtils.isEmpty(pinyin)){//不空的时候按拼音首字符生成索引
                String firstL=pinyin.substring(0,1).toUpperCase();
                //每个名字都设置排序字母
                if (firstL.matches("[A-Z]")){
                    per.setSortLetter(firstL);
                }else{
                    per.setSortLetter("#");
                }
                if (!letters.contains(firstL))
                    letters.add(firstL);
            }else{//空的时候记为#
                // Empty pinyin adds nothing to the letter list.
                per.setSortLetter("#");
            }
        }
        return letters;
    }

    /**
     * Holds its own sorted copy of the members plus a checked subset. The checkable flag decides
     * whether rows show check boxes.
     */
    private class MemberAdapter extends BaseAdapter implements SectionIndexer {
        private List<PersonInfo> items=new ArrayList<PersonInfo>();
        private OnItemCheckedChangedListener checkedListener;
        protected boolean checkable=false;
        /**
         * Holds the same PersonInfo objects as items; contains and remove depend on PersonInfo
         * equality.
         */
        private List<PersonInfo> checkedItems=new ArrayList<PersonInfo>();

        public MemberAdapter(List<PersonInfo> personInfoList) {
            if (personInfoList!=null)
                items.addAll(personInfoList);
            if (items==null)
                items=new ArrayList<>();
            // Sorted with PersonInfo's own ordering, so getPositionForSection returns the first
            // matching row in that order.
            Collections.sort(items);//排序
        }

        public void updateItems(List<PersonInfo> personInfoList){
            items.clear();
            if (personInfoList!=null)
                items.addAll(personInfoList);
            Collections.sort(items);//排序
            // Checked members are dropped whenever the list is replaced, whether by filtering or
            // by refresh.
            checkedItems.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call, so each row gets a fresh check box and
                // listener.
                convertView = View.inflate(GroupPersonActivity.this, R.layout.item_groupperson, null);//布局填充器
                TextView nameView = (TextView) convertView.findViewById(R.id.textViewgroupperson_item_name);
                TextView phoneNumber = (TextView) convertView.findViewById(R.id.textViewgroupperson_item_phone);
                TextView statusView = (TextView) convertView.findViewById(R.id.textViewgroupperson_item_status);
                TextView sortLetterView=(TextView)convertView.findViewById(R.id.textView_item_groupperson_sortletter);
                sortLetterView.setVisibility(View.GONE);
                ImageView statusImage = (ImageView) convertView.findViewById(R.id.imageViewgroupperson_item_status);
                CheckBox checkBox=(CheckBox)convertView.findViewById(R.id.checkBoxgroupperson_item);
                // The tag lets the change listener recover the person without the position.
                checkBox.setTag(getItem(position));
                // The user's own row shows "我" (me) instead of the name.
                if (SessionState.getInstance().getUserInfo() != null && items.get(position).getID() == (SessionState.getInstance().getUserInfo().getUserID())) {
                    nameView.setText("我");
                } else {
                    nameView.setText(items.get(position).getName());
                }
                phoneNumber.setText(items.get(position).getUserAccount());
                // Only statuses 1 and 2 set an icon and label; other values leave the layout
                // defaults.
                switch (items.get(position).getStatus()) {
                    case 1:
                        statusImage.setImageResource(android.R.drawable.presence_away);
                        statusView.setText("在别组");
                        break;
                    case 2:
                        statusImage.setImageResource(android.R.drawable.presence_online);
                        statusView.setText("在线");
                        break;
                }
                if(checkable){
                    // The saved check state is applied before the listener is attached, so
                    // restoring it does not add the person to checkedItems a second time.
                    if (checkedItems.contains(getItem(position))){
                        checkBox.setChecked(true);
                    }
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked)
                                checkedItems.add((PersonInfo)buttonView.getTag());
                            else checkedItems.remove(buttonView.getTag());
                            if (checkedListener!=null)
                                checkedListener.onItemCheckedChanged();
                        }
                    });
                    // A focusable check box would take clicks from the row. In selection-only mode
                    // it is made non-focusable, and the row click listener toggles it instead.
                    if (isSmallPtt)
                        checkBox.setFocusable(false);
                }else{
                    checkBox.setVisibility(View.GONE);
                }
            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end instead of throwing.
            if (position < items.size())
                return items.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public List<PersonInfo> getCheckedItems(){
            // Returns the live list, not a copy, so callers see later changes.
            return checkedItems;
        }

        public void clearChecked(){
            // Does not refresh the views or notify the listener; clearSelection updates the name
            // and count itself.
            checkedItems.clear();
        }

        public void setOnItemCheckedChangedListener(OnItemCheckedChangedListener listener){
            checkedListener=listener;
        }

        @Override
        public Object[] getSections() {
            // No section labels are offered; the side bar supplies its own letters.
            return null;
        }

        @Override
        public int getPositionForSection(int i) {
            // Linear scan that returns the first row whose uppercased sort letter equals the char
            // code i, or -1.
            for (int j = 0; j < getCount(); j++) {
                if (items.get(j).getSortLetter().toUpperCase().charAt(0)==i) {
                    return j;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the sort letter's char code, the same kind of value getPositionForSection
            // takes.
            return items.get(position).getSortLetter().charAt(0);
        }
    }

    /**
     * Creates the group on a background thread while a loading dialog shows; the result is handled
     * on the UI thread.
     */
    class CreateTempGroupTask extends AsyncTask<Integer, Integer, Integer>
    {
        private Context context;
        private LoadingAnimDialog progressDialog;
        private String groupName;
        private String members;

        public CreateTempGroupTask(Context context,String name,String membs){
            this.context=context;
            this.groupName=name;
            this.members=membs;
            progressDialog=new LoadingAnimDialog(this.context,"正在创建群组["+name+"]...",null);
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            try {
                // Returns the new group's ID; any exception becomes -1, which onGroupCreated
                // treats as failure.
                return PTTGroupService.createTempGroup(groupName,members,false, SessionState.getInstance().getUserInfo().getCurrentGroup().getOrgID());
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            onGroupCreated(integer);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog!=null)
                progressDialog.dismiss();
        }

        /**
         * Zero or a negative value means failure and shows an alert; -3 gets the "other party
         * offline" message. A positive ID is stored on tempGroup and the wait dialog opens.
         */
        protected void onGroupCreated(Integer groupID)
        {
            if (progressDialog!=null)
                progressDialog.dismiss();
            if (groupID<=0){
                String msg="创建群组失败，请重试！";
                if (groupID==-3){
                    msg="创建群组失败，对方不在线！";
                }
                if (currentDialog!=null && currentDialog.isShowing())
                    currentDialog.dismiss();
                currentDialog=new AlertDialog.Builder(GroupPersonActivity.this)
                        .setTitle("系统提示")
                        .setMessage(msg)
                        .setNegativeButton("知道了",null)
                        .create();
                currentDialog.show();
            }else{
                Log.e("evrelin","CreateTempGroupID: "+groupID);
                tempGroup.setID(groupID);
                // No person is passed, so the dialog hides the callee name line.
                showCallWaitDialog(null);
            }
        }
    }

    /**
     * 临时群组呼叫等待对话框
     * @param person
     */
    private void showCallWaitDialog(PersonInfo person)
    {
        View callwaitView= getLayoutInflater().inflate(R.layout.dialog_callwait, null);
        ImageView anim= (ImageView) callwaitView.findViewById(R.id.imageViewdialog_phonecallout_anim);
        anim.setBackgroundResource(R.drawable.phonecallout_anim);
        callAnimation= (AnimationDrawable)anim.getBackground();
        TextView callName= (TextView) callwaitView.findViewById(R.id.textViewdialog_callwait_callname);
        // The callee name is shown only when a named person is given.
        if (person!=null && !TextUtils.isEmpty(person.getName()))
            callName.setText("正在呼叫["+person.getName()+"]");
        else
            callName.setVisibility(View.GONE);
        if(currentDialog!=null && currentDialog.isShowing())
            currentDialog.dismiss();
        tempGroupDialog = new AlertDialog.Builder(GroupPersonActivity.this)
                .setTitle("临时群组")
                .setView(callwaitView)
                .setCancelable(false)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        // By the time the dialog can be cancelled, onGroupCreated
                                        // has already set this ID.
                                        PTTGroupService.deleteGroup(tempGroup.getID());
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                        LogHelper.write("取消临时呼叫时Error:"+ex.toString());
                                    }
                                }
                            }).start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogHelper.write("GroupPersonActivity.showCallWaitDialog.NegativeButton.Click Error:" + ex.toString());
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismiss, whether the cancel button or onConformReceived
                        // closed the dialog.
                        if(callAnimation != null)
                            callAnimation.stop();
                        currentDialog=null;
                    }
                })
                .create();
        tempGroupDialog.show();
        // getButton returns the button only after show, so this must follow show.
        tempGroupDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
        tempGroupDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTag(person);
        // Started after show so the frames run while the dialog is visible.
        callAnimation.start();
        currentDialog=tempGroupDialog;
    }

    /**
     * 监听临时群组建立的 Conform事件
     */
    private StringListener packetListener=new StringListener() {
        // Field initializers run before onCreate, so this listener exists when onCreate registers
        // it.
        @Override
        public void onMessage(String data) {
            onConformReceived(data);
        }
    };

    //用户回复包事件(主要针对临时群组创建)
    private void onConformReceived(String data) {
        // A false result is ignored, leaving the wait dialog open until cancel or a later positive
        // packet.
        try {
            NTGConformP p=new NTGConformP(data);
            if (p.getResult()) {
                if (tempGroupDialog != null)
                    tempGroupDialog.dismiss();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("groupid", tempGroup.getID());
                resultIntent.putExtra("groupname", tempGroup.getName());
                // orgid is read from the session's current group, the same group whose org the
                // task used for creation.
                resultIntent.putExtra("orgid", SessionState.getInstance().getUserInfo().getCurrentGroup().getOrgID());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            LogHelper.write("GroupPersonActivity.OnReceiveNewTempGroupConformPacket Error:"+ex.toString());
        }
    }

    /**
     * Raw AsyncTask: doInBackground and the callbacks cast Object arrays and results to Integer[]
     * and Boolean.
     */
    class RefreshMembersTask extends AsyncTask
    {
        private Context context;
        private LoadingAnimDialog progressDialog;
        private PTTGroup group;

        public RefreshMembersTask(Context context,PTTGroup group){
            this.context=context;
            this.group=group;
        }

        protected Boolean refreshGroup(Integer... integers) {
            try {
                // A group without a positive ID counts as a successful refresh with nothing to
                // load.
                if (group.getID()<=0)
                    return true;
                loadGroupPersons(group);
                return true;
            }catch (Exception ex){
                ex.printStackTrace();
                LogHelper.write("GroupPersonActivity.GetGroupPersonTask Error:"+ex.toString());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new LoadingAnimDialog(this.context,"正在刷新群组成员...",null);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onRefreshProgress((Integer[])values);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            onRefreshResult((Boolean)result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return refreshGroup((Integer[])params);
        }

        protected void onRefreshProgress(Integer... progresses) {

        }

        protected void onRefreshResult(Boolean result) {
            // Runs on the UI thread after loading and stops both the loading dialog and the swipe
            // spinner, whether or not the refresh succeeded.
            progressDialog.dismiss();
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            if (!result) {
                if (currentDialog != null && currentDialog.isShowing())
                    currentDialog.dismiss();
                currentDialog = new AlertDialog.Builder(context)
                        .setTitle("系统提醒")
                        .setMessage("刷新群组成员失败，请重试！")
                        .setPositiveButton("确定", null)
                        .create();
                currentDialog.show();
            } else {
                group.setLastActiveTime(System.currentTimeMillis());
                // Letters are rebuilt before updateItems so the fresh person objects carry pinyin
                // and sort letters before display and search.
                sideBar.setLetters(buildLetters(group.GetPersons()));
                adapter.updateItems(group.GetPersons());
                Intent intent = new Intent();
                intent.putExtra("needrefreshperson", true);
                // Tells the caller the members changed; onConformReceived may later replace this
                // result.
                setResult(Activity.RESULT_OK, intent);
            }
        }
    }

    interface OnItemCheckedChangedListener {
        void onItemCheckedChanged();
    }

    /**
     * Clears the group's person list and refills it page by page on the calling thread. Each page
     * is fetched starting from the last ID of the previous page, and loading continues while a
     * page has at least 10 entries.
     */
    private void loadGroupPersons(PTTGroup group) throws JSONException {
        if (group.GetPersons() == null)
            group.SetPersons(new ArrayList<PersonInfo>());
        group.GetPersons().clear();
        int startid = 0;
        int pageSize;
        do {
            List<PersonInfo> personInfoList = PTTGroupService.fetchGroupPersons(group.getID(), startid);
            if (personInfoList != null && personInfoList.size() > 0) {
                //添加群组ID
                for (PersonInfo per:personInfoList){
                    per.setGroupID(group.getID());
                }
                group.GetPersons().addAll(personInfoList);
                // Example: 23 members come back as 10, 10 and 3, so the third page ends the loop;
                // exactly 20 members need one more empty fetch.
                pageSize = personInfoList.size();
                startid = personInfoList.get(pageSize - 1).getID();
            } else
                pageSize = 0;
        }
        while (pageSize >= 10);
        // 按ID登记成员，在线人数供申请话权时判断
        for (PersonInfo per : group.GetPersons())
            PersonRegistry.getInstance().putPerson(per.getID(), per);
        PersonRegistry.getInstance().setCurrentId(group.getOnLinePersonCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu entries exist only in selection-only mode and are matched by title text in
        // onMenuItemSelected.
        if (isSmallPtt){
            menu.add("呼叫");
            menu.add("刷新成员");
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // These title strings must match the ones added in onCreateOptionsMenu.
        if (item.getTitle().toString().equals("呼叫")){
            createTempGroup();
        }else if (item.getTitle().toString().equals("刷新成员")){
            try {
                RefreshMembersTask task = new RefreshMembersTask(GroupPersonActivity.this, SessionState.getInstance().getUserInfo().getCurrentGroup());
                task.execute(new Integer[0]);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
