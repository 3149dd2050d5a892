/*
 * Runs a push-to-talk client screen in two phases: a login layout first, then, once LoginHelper
 * reports success, a main layout listing talk groups. During login it binds PTTService; the
 * connected service gets this activity and listeners, and only then is auto login enabled. After
 * login, createMainView starts the runtime, loads groups and activates a stored or first group. It
 * also registers broadcast receivers whose hardware push-to-talk key events start and stop
 * speaking through PttSpeakHelper, and starts GPS that the runtime reads. Shared state lives in
 * the SessionState and AppConfig singletons, and onDestroy resets both along with PTTRunTime.
 */
package com.evrelin.pttsmall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.callback.FlagListener;
import com.evrelin.core.callback.GpsInfoProvider;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PTTKey;
import com.evrelin.db.DBManager;
import com.evrelin.main.activity.AudioRecordActivity;
import com.evrelin.main.activity.GroupPersonActivity;
import com.evrelin.main.activity.LoginHelper;
import com.evrelin.main.listener.ActivityGroupListener;
import com.evrelin.main.listener.CheckGpsEnableListener;
import com.evrelin.main.listener.LoginServerListener;
import com.evrelin.main.listener.OnRefreshShowGroupPersonCountListener;
import com.evrelin.main.service.PTTService;
import com.evrelin.main.service.ServiceBinder;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.media.activity.VedioUploadActivity;
import com.evrelin.ptt.ActivateGroupTask;
import com.evrelin.ptt.GroupLoadTask;
import com.evrelin.ptt.GroupPersonLoadTask;
import com.evrelin.ptt.PttSpeakHelper;
import com.evrelin.ptt.audio.SpeexCodec;
import com.evrelin.ptt.listener.GroupCallback;
import com.evrelin.ptt.listener.GroupSelectCallback;
import com.evrelin.ptt.listener.IntBooleanCallback;
import com.evrelin.ptt.listener.StringCallback;
import com.evrelin.ptt.listener.VoidCallback;
import com.evrelin.tcp.callback.FinishCallback;
import com.evrelin.tcp.callback.SimpleCallback;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import evrelin.talkback.R;

public class MainActivity extends Activity {
    private LoginHelper loginHelper;
    private OtherPttReceiver otherReceiver;
    ListView listView;
    private GroupAdapter groupAdapter;
    private PttSpeakHelper speakHelper;
    private Menu menu;
    /**
     * onMenuItemSelected matches the selected item's title against these entries by index, so
     * reordering or renaming them changes which action each item triggers.
     */
    private final String[] menuItems = {"查看成员", "刷新群组", "拍照回传", "视频回传", "退出", "返回桌面"};
    /**
     * Shown instead of menuItems while loggedIn is false, so before login only the server setting
     * is offered.
     */
    private final String[] serverMenuItems = {"服务器设置"};
    /**
     * Set true only in createMainView; it picks the menu contents and gates teardown of objects
     * that exist only after login.
     */
    private boolean loggedIn = false;
    private boolean ready = true;
    private boolean flag = false;
    /**
     * Holds the latest speak status so the UI runnable posted from the status callback can read it
     * when it runs.
     */
    private String statusText;
    /**
     * Result of bindService; onDestroy unbinds only when this is true.
     */
    private boolean serviceBound = false;
    private ServiceBinder serviceBinder;
    /**
     * On connection the service receives this activity and two listeners, and auto login is
     * enabled last, so an automatic login cannot start before the service reference exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("debug", "service onServiceConnected");
            MainActivity.this.serviceBinder = (ServiceBinder) binder;
            MainActivity.this.serviceBinder.getService().setActivity(MainActivity.this);
            // The service's refresh callback is posted to the UI thread because it redraws the
            // list adapter.
            MainActivity.this.serviceBinder.getService().setOnRefreshShowGroupPersonCountListener(new OnRefreshShowGroupPersonCountListener() {
                @Override
                public void OnRefreshShowGroupPersonCount() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.groupAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
            // A group activation requested by the service goes through activateGroup, the same
            // path a tap on a list row takes.
            MainActivity.this.serviceBinder.getService().setOnNeedActivityGroupListener(new ActivityGroupListener() {
                @Override
                public void onNeedActivityGroup(PTTGroup group) {
                    MainActivity.this.activateGroup(group);
                }
            });
            // If a login finishes before this runs, serviceBinder is still null and createMainView
            // skips starting the service.
            MainActivity.this.loginHelper.enableAutoLogin();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("debug", "service onServiceDisconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every step here runs inside one try, so an exception is logged and the activity keeps
        // whatever setup finished before it.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login2);
            this.loggedIn = false;
            // AppConfig is initialised before anything reads it, such as getVersionName below and
            // the server IP and group ID used after login.
            AppConfig.init(getApplicationContext());
            AppConfig.setRawResourceId(R.raw.myconfigure);
            EditText editTextUserName = (EditText) findViewById(R.id.editTextusername);
            EditText editTextPassword = (EditText) findViewById(R.id.editTextpassword);
            Button buttonLogin = (Button) findViewById(R.id.btnlogin);
            this.loginHelper = new LoginHelper(this, editTextUserName, editTextPassword, buttonLogin);
            // Only success is acted on: it swaps to the main layout. The failure callback is
            // empty, so the login layout stays on screen.
            this.loginHelper.setOnLoginServerSuccessListener(new LoginServerListener() {
                @Override
                public void onLoginSuccess() {
                    MainActivity.this.createMainView();
                }

                @Override
                public void onLoginFailed(int code, String message) {
                }
            });
            Intent intent = new Intent(this, PTTService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
            // above then finish the wiring.
            this.serviceBound = bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            TextView tvCurrentVersion = (TextView) findViewById(R.id.textViewcurrverson);
            if (tvCurrentVersion != null) {
                tvCurrentVersion.setText("系统版本：" + AppConfig.getVersionName());
            }
            ((LinearLayout) findViewById(R.id.linearlayout_groupperson_bottom)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.this.loginHelper != null) {
                        MainActivity.this.loginHelper.showServerIpDialog();
                    }
                }
            });
            LogHelper.write("PttService bind " + (this.serviceBound ? "Success" : "Fail"));
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MainActivity.onCreate Error", e);
        }
    }

    /**
     * Builds the post-login screen. initGroupList must run before the GroupLoadTask below, because
     * the task's callback uses groupAdapter. The DB is opened per user account and server IP, so
     * the login must already have stored user info in SessionState.
     */
    protected void createMainView() {
        try {
            this.loggedIn = true;
            // The menu is rebuilt before the layout changes; if it has not been created yet,
            // onCreateOptionsMenu later reads loggedIn instead.
            refreshMenu();
            setContentView(R.layout.activity_main2);
            Util.initPttSoundPool(this);
            SpeexCodec.init();
            DBManager.openDB(this, SessionState.getInstance().getUserInfo().getUserAccount(), AppConfig.getPttServerIp());
            if (this.serviceBinder != null && this.serviceBinder.getService() != null) {
                this.serviceBinder.getService().start();
            }
            ((TextView) findViewById(R.id.textView_serverconnectstatus)).setVisibility(View.GONE);
            PTTRunTime.getInstance().startUDP();
            // Connection events from the runtime are routed to handlers that post their UI work to
            // the main thread.
            PTTRunTime.getInstance().addOnTCPDisConnectListenser(new FinishCallback() {
                @Override
                public void onFinish() {
                    MainActivity.this.onServerDisconnectedUi();
                }
            });
            PTTRunTime.getInstance().setOnServerConnectedListener(new SimpleCallback() {
                @Override
                public void onDone() {
                    MainActivity.this.onServerConnectedUi();
                }
            });
            // The runtime pulls positions through this provider, which returns null when no fix is
            // available.
            PTTRunTime.getInstance().setGpsInfoProvider(new GpsInfoProvider() {
                @Override
                public GPSInfo getGpsInfo() {
                    return MainActivity.this.getCurrentGps();
                }
            });
            registerPttReceivers();
            initSpeakHelper();
            initGroupList();
            // Passes false here, while refreshMyPttGroups passes true to the same task.
            GroupLoadTask task = new GroupLoadTask(this, false);
            task.setOnGroupsLoadListener(new VoidCallback() {
                @Override
                public void onDone() {
                    // When loading finishes, the adapter takes the session's group list, then the
                    // stored group (or the first one) is activated.
                    MainActivity.this.groupAdapter.setGroups(SessionState.getInstance().getPttGroups());
                    MainActivity.this.activePttGroup();
                }
            });
            task.execute(new Integer[0]);
            startGps();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MainActivity.createMainView Error", e);
        }
    }

    /**
     * Binds the adapter to the list view. A tap activates the tapped group unless it is already
     * current.
     */
    private void initGroupList() {
        this.listView = (ListView) findViewById(R.id.listview_grouplist);
        this.groupAdapter = new GroupAdapter();
        this.listView.setAdapter(this.groupAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PTTGroup group = (PTTGroup) MainActivity.this.groupAdapter.getItem(position);
                // Example: with current group ID 5, tapping the row for ID 5 does nothing, while
                // tapping ID 8 starts activation. With no current group, any tap activates.
                if (group != null && (SessionState.getInstance().getUserInfo().getCurrentGroup() == null || group.getID() != SessionState.getInstance().getUserInfo().getCurrentGroup().getID())) {
                    MainActivity.this.activateGroup(group);
                }
            }
        });
    }

    /**
     * Activates the group whose ID AppConfig last stored, falling back to the first group in the
     * list. Example: stored ID 7 not found in [3, 9] activates 3. A null or empty list activates
     * nothing.
     */
    public void activePttGroup() {
        try {
            if (SessionState.getInstance().getPttGroups() != null && SessionState.getInstance().getPttGroups().size() > 0) {
                int groupId = AppConfig.getCurrentGroupId();
                PTTGroup group = SessionState.getInstance().getPttGroupById(groupId);
                activateGroup(group == null ? SessionState.getInstance().getPttGroups().get(0) : group);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MainActivity.activePTTGroup Error:", e);
        }
    }

    /**
     * Activation runs in a task. On completion its callback makes the result current, reloads its
     * members, scrolls to the top and toasts for positive IDs. A null group is ignored before any
     * task is created.
     */
    public void activateGroup(PTTGroup group) {
        if (group == null) {
            return;
        }
        ActivateGroupTask task = new ActivateGroupTask(this, group);
        task.setCallback(new GroupCallback() {
            @Override
            public void onGroup(PTTGroup group2) {
                MainActivity.this.setCurrentGroup(group2);
                MainActivity.this.refreshGroupPersons(group2);
                if (MainActivity.this.groupAdapter.getCount() > 0) {
                    // Scrolling to index 0 works because setCurrentGroup has just sorted the
                    // current group to the front.
                    MainActivity.this.listView.setSelection(0);
                }
                // Groups with ID 0 or less, such as the empty placeholder group, are activated
                // silently.
                if (group2 != null && group2.getID() > 0) {
                    Toast.makeText(MainActivity.this, "激活群组[" + group2.getName() + "]成功！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(new Integer[0]);
    }

    /**
     * Records the group in SessionState. Only a positive ID resets the speak status and is
     * persisted; then the list is re-sorted around the new current group.
     */
    public void setCurrentGroup(PTTGroup group) {
        SessionState.getInstance().getUserInfo().setCurrentGroup(group);
        if (group != null && group.getID() > 0) {
            group.setSpeekStatus("空闲");
            // Persisting the ID lets activePttGroup and refreshMyPttGroups reselect this group
            // later.
            AppConfig.setCurrentGroupId(group.getID());
        }
        this.groupAdapter.sortGroups();
    }

    /**
     * Loads the group's members in a task and redraws when they arrive.
     */
    private void refreshGroupPersons(PTTGroup group) {
        GroupPersonLoadTask task = new GroupPersonLoadTask(this, group);
        task.setOnGetPttGroupPersonListener(new GroupSelectCallback() {
            @Override
            public void onGroupPicked(PTTGroup group2) {
                // The redraw is skipped when the loaded group is no longer current. Example:
                // members of group 4 arriving after the user switched to group 6 do not trigger a
                // redraw.
                if (group2 != null && group2.getID() == SessionState.getInstance().getUserInfo().getCurrentGroup().getID()) {
                    MainActivity.this.groupAdapter.notifyDataSetChanged();
                }
            }
        });
        task.execute(new Integer[0]);
    }

    @Override
    public void onBackPressed() {
        // Pressing back twice within two seconds moves the app to the background
        if (AppConfig.isMainViewCanHide()) {
            // Example: a press at t=0 ms shows the toast and records the time; a second press at
            // 1500 ms is within 2000 and moves the task back; one at 2500 ms only shows the toast
            // again.
            if (System.currentTimeMillis() - this.lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), "连按两次隐藏系统", Toast.LENGTH_SHORT).show();
                this.lastBackPressTime = System.currentTimeMillis();
                return;
            }
            // When the main view cannot hide, back does nothing, because super.onBackPressed is
            // never called and the activity is not finished.
            moveTaskToBack(false);
        }
    }

    /**
     * Starting at 0 makes the first press always exceed the 2000 ms window, so it only shows the
     * toast.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (!this.loggedIn) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Teardown order: stop the runtime from calling back into this activity, unbind the service,
     * stop auto login, release login-time objects only when loggedIn, then reset the three
     * singletons so a new launch starts empty.
     */
    @Override
    protected void onDestroy() {
        try {
            LogHelper.write("MainActivity.onDestroy Fire!key=" + hashCode());
            // Cleared first so a reconnect event cannot run onServerConnectedUi on this destroyed
            // activity.
            PTTRunTime.getInstance().setOnServerConnectedListener(null);
            if (this.serviceBound) {
                unbindService(this.serviceConnection);
            }
            this.loginHelper.stopAutoLogin();
            // The receivers, speak helper, GPS and codec are set up only in createMainView, so
            // they are released only after a login.
            if (this.loggedIn) {
                unregisterPttReceivers();
                if (this.speakHelper != null) {
                    this.speakHelper.destroy();
                }
                stopGps();
                SpeexCodec.destory();
            }
            AppConfig.reset();
            PTTRunTime.getInstance().reset();
            SessionState.getInstance().reset();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MainActivity.onDestroy Error", e);
        }
        // Kept outside the try so the framework's destroy step runs even when teardown throws.
        super.onDestroy();
    }

    /**
     * Handles request code 11 from the member screen. A returned positive group ID is turned into
     * a type-2 group that is added and activated; otherwise a refresh flag only redraws the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK && requestCode == 11) {
                if (data.getIntExtra("groupid", 0) > 0) {
                    PTTGroup group = new PTTGroup();
                    group.setID(data.getIntExtra("groupid", 0));
                    group.setName(data.getStringExtra("groupname"));
                    group.setType(2);
                    group.setOrgID(data.getIntExtra("orgid", 0));
                    // Membership is judged by PTTGroup's equals. When the list already holds the
                    // group, nothing is added.
                    if (!SessionState.getInstance().getPttGroups().contains(group)) {
                        SessionState.getInstance().getPttGroups().add(0, group);
                    }
                    // Looked up again by ID so the instance actually in the session list is
                    // activated, whether it was there already or just added.
                    PTTGroup group2 = SessionState.getInstance().getPttGroupById(group.getID());
                    activateGroup(group2);
                } else if (data.getBooleanExtra("needrefreshperson", false)) {
                    this.groupAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("mainActivity.onActivityResult Error:" + e.toString());
        }
    }

    private String tag = "SamplePTT";

    /**
     * Keeps the menu so refreshMenu can rebuild it after login.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        for (String s : this.loggedIn ? this.menuItems : this.serverMenuItems) {
            menu.add(s);
        }
        Log.e(this.tag, "onCreateOptionsMenu.");
        return true;
    }

    /**
     * Replaces the menu with the post-login items. It does nothing before the menu exists, because
     * onCreateOptionsMenu then builds from loggedIn itself.
     */
    private void refreshMenu() {
        if (this.menu == null) {
            return;
        }
        this.menu.clear();
        for (String s : this.menuItems) {
            this.menu.add(s);
        }
    }

    /**
     * Dispatches on the item's title text. Each branch acts, then super's result is returned,
     * except when there is no current group, which returns true early.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getTitle().toString().equals(this.serverMenuItems[0])) {
            this.loginHelper.showServerIpDialog();
        } else if (item.getTitle().toString().equals(this.menuItems[0])) {
            // Member viewing needs a current group with a positive ID; the empty placeholder group
            // from a disconnect fails this check.
            if (SessionState.getInstance().getUserInfo().getCurrentGroup() == null || SessionState.getInstance().getUserInfo().getCurrentGroup().getID() <= 0) {
                Toast.makeText(this, "当前没有监听群组！", Toast.LENGTH_SHORT).show();
                return true;
            }
            Intent intent = new Intent(this, GroupPersonActivity.class);
            intent.putExtra("isforsmallptt", true);
            // Request code 11 is the one onActivityResult handles.
            startActivityForResult(intent, 11);
        } else if (item.getTitle().toString().equals(this.menuItems[1])) {
            refreshMyPttGroups();
        } else if (item.getTitle().toString().equals(this.menuItems[2])) {
            startActivity(new Intent(this, UploadPicActivity.class));
        } else if (item.getTitle().toString().equals(this.menuItems[3])) {
            Intent intent2 = new Intent(this, VedioUploadActivity.class);
            intent2.putExtra("IsForSmallScreen", true);
            startActivity(intent2);
        } else if (item.getTitle().toString().equals(this.menuItems[4])) {
            // Finishing leads to onDestroy, which tears down the runtime, session and config
            // state.
            finish();
        } else if (item.getTitle().toString().equals(this.menuItems[5])) {
            moveTaskToBack(false);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Supplies group rows. sortGroups sorts, in place, the list object it was given, which is the
     * one SessionState returned.
     */
    private class GroupAdapter extends BaseAdapter {
        /**
         * SessionState may return null here; the constructor swaps in an empty list so getCount
         * never dereferences null.
         */
        private List<PTTGroup> groups = SessionState.getInstance().getPttGroups();

        public GroupAdapter() {
            if (this.groups == null) {
                this.groups = new ArrayList<>();
            }
        }

        /**
         * Applies the same null-to-empty rule as the constructor, then redraws.
         */
        public void setGroups(List<PTTGroup> groups) {
            this.groups = groups;
            if (this.groups == null) {
                this.groups = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        // Moves the current group to the top of the list
        public void sortGroups() {
            // Marks the current group with sort 1 and every other group with 0. Sorting descending
            // then moves only the current group to the front; because Collections.sort is stable,
            // the others keep their order. Example: [A,B,C] with current C becomes [C,A,B].
            if (this.groups != null && this.groups.size() > 0) {
                for (PTTGroup g : this.groups) {
                    if (g.getID() == SessionState.getInstance().getUserInfo().getCurrentGroup().getID()) {
                        g.setSort(1);
                    } else {
                        g.setSort(0);
                    }
                }
                Collections.sort(this.groups, new Comparator<PTTGroup>() {
                    @Override
                    public int compare(PTTGroup g1, PTTGroup g2) {
                        return compareGroups(g1, g2);
                    }

                    public int compareGroups(PTTGroup g1, PTTGroup g2) {
                        // The sort values are only 0 or 1, so this subtraction cannot overflow.
                        return g2.getSort() - g1.getSort();
                    }
                });
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return this.groups.size();
        }

        @Override
        public Object getItem(int pos) {
            return this.groups.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row ID is the group's own ID.
            return this.groups.get(pos).getID();
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // A new row is inflated on every call, so no text colour or visibility carries over
            // from an earlier row.
            View rtnView = View.inflate(MainActivity.this, R.layout.listviewitem_group2, null);
            TextView groupName = (TextView) rtnView.findViewById(R.id.textView_itemgroup_groupname);
            TextView onlineCount = (TextView) rtnView.findViewById(R.id.textView_itemgroup_onlineusercount);
            TextView speekStatus = (TextView) rtnView.findViewById(R.id.textView_itemgroup_speekstatus);
            RadioButton radioButton = (RadioButton) rtnView.findViewById(R.id.radioButton_itemgroup_isactived);
            View statusLayout = rtnView.findViewById(R.id.linearlayout_itemgroup_status);
            PTTGroup group = this.groups.get(pos);
            groupName.setText(group.getName());
            // Only the current group's row shows its status area: online and total member counts
            // plus speak status. Example: 3 of 10 members online shows "(3/10)", and an unloaded
            // member list shows "(0/0)".
            if (group.getID() == SessionState.getInstance().getUserInfo().getCurrentGroup().getID()) {
                statusLayout.setVisibility(View.VISIBLE);
                int OnlineCount = 0;
                int AllCount = 0;
                if (group.GetPersons() != null) {
                    AllCount = group.GetPersons().size();
                    OnlineCount = group.getOnLinePersonCount();
                } else {
                    Log.d("TEST", "GetPersons() == null");
                }
                onlineCount.setText("(" + OnlineCount + "/" + AllCount + ")");
                speekStatus.setText(group.getSpeekStatus());
                groupName.setTextColor(MainActivity.this.getResources().getColor(R.color.groupnametextcolor));
            } else {
                statusLayout.setVisibility(View.GONE);
            }
            // The radio button marks the same current-group match that decides the status area.
            radioButton.setChecked(group.getID() == SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
            return rtnView;
        }
    }

    /**
     * The runtime calls this on TCP disconnect. The try only covers posting the runnable; an
     * exception inside the runnable is thrown later on the UI thread, outside it.
     */
    private void onServerDisconnectedUi() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The current group is replaced with a new, empty PTTGroup before its status
                    // is set, so the status applies to the placeholder. The later reconnect
                    // reactivates the stored group through activePttGroup.
                    SessionState.getInstance().getUserInfo().setCurrentGroup(new PTTGroup());
                    TextView connectStatus = (TextView) MainActivity.this.findViewById(R.id.textView_serverconnectstatus);
                    connectStatus.setVisibility(View.VISIBLE);
                    connectStatus.setText("与服务器断开连接");
                    SessionState.getInstance().getUserInfo().getCurrentGroup().setSpeekStatus("空闲");
                    MainActivity.this.groupAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MainActivity.myonServerDisConnect Error", e);
        }
    }

    /**
     * On reconnect, hides the banner, resets the status and re-runs activation of the stored or
     * first group.
     */
    private void onServerConnectedUi() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) MainActivity.this.findViewById(R.id.textView_serverconnectstatus)).setVisibility(View.GONE);
                    SessionState.getInstance().getUserInfo().getCurrentGroup().setSpeekStatus("空闲");
                    MainActivity.this.activePttGroup();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MainActivity.myonServerDisConnect Error", e);
        }
    }

    /**
     * Registers three receivers. The down and up receivers use fixed vendor actions plus PTTKey
     * entries of type 1 (down) and type 2 (up), and one configured action each. The third receiver
     * takes actions whose extras carry the key state, plus type-3 keys. The PTT keys come from
     * SessionState, so this runs after login.
     */
    private void registerPttReceivers() {
        this.downReceiver = new PttDownReceiver();
        IntentFilter intentFilterDown = new IntentFilter();
        for (String s : new String[]{"android.intent.action.ACTION_PTTKEY_DOWN", "android.intent.action.PTT.down", "android.intent.action.PPTEVEVT_ACTION_DOWN", "com.runbo.ptt.key.down", "com.android.ctyon.PTT.KEY_DOWN", "com.ntdj.ptt_down"}) {
            intentFilterDown.addAction(s);
        }
        for (PTTKey k : SessionState.getInstance().getPttKeys()) {
            // The hasAction check keeps an action that is already in the filter from being added
            // twice.
            if (k.getType() == 1 && !intentFilterDown.hasAction(k.getKeyName())) {
                intentFilterDown.addAction(k.getKeyName());
            }
        }
        // An empty configured key action is skipped, so only the fixed and session-defined actions
        // apply.
        if (!TextUtils.isEmpty(AppConfig.getPttKeyDown()) && !intentFilterDown.hasAction(AppConfig.getPttKeyDown())) {
            intentFilterDown.addAction(AppConfig.getPttKeyDown());
        }
        registerReceiver(this.downReceiver, intentFilterDown);
        this.upReceiver = new PttUpReceiver();
        IntentFilter intentFilterUp = new IntentFilter();
        for (String s2 : new String[]{"android.intent.action.ACTION_PTTKEY_UP", "android.intent.action.PTT.up", "android.intent.action.PPTEVEVT_ACTION_UP", "com.android.ctyon.PTT.KEY_UP", "com.runbo.ptt.key.up", "com.ntdj.ptt_up"}) {
            intentFilterUp.addAction(s2);
        }
        for (PTTKey k2 : SessionState.getInstance().getPttKeys()) {
            if (k2.getType() == 2 && !intentFilterUp.hasAction(k2.getKeyName())) {
                intentFilterUp.addAction(k2.getKeyName());
            }
        }
        if (!TextUtils.isEmpty(AppConfig.getPttKeyUp()) && !intentFilterUp.hasAction(AppConfig.getPttKeyUp())) {
            intentFilterUp.addAction(AppConfig.getPttKeyUp());
        }
        registerReceiver(this.upReceiver, intentFilterUp);
        this.otherReceiver = new OtherPttReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ppt");
        filter.addAction("com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION");
        filter.addAction("com.android.action.OPEN_PTT_APPLICATION");
        filter.addAction("com.android.action.ptt");
        for (PTTKey k3 : SessionState.getInstance().getPttKeys()) {
            if (k3.getType() == 3 && !filter.hasAction(k3.getKeyName())) {
                filter.addAction(k3.getKeyName());
            }
        }
        registerReceiver(this.otherReceiver, filter);
    }

    /**
     * Each receiver is unregistered only if it was created; onDestroy calls this only after a
     * login.
     */
    private void unregisterPttReceivers() {
        if (this.downReceiver != null) {
            unregisterReceiver(this.downReceiver);
        }
        if (this.upReceiver != null) {
            unregisterReceiver(this.upReceiver);
        }
        if (this.otherReceiver != null) {
            unregisterReceiver(this.otherReceiver);
        }
    }

    /**
     * The configured PTT server port also acts as a switch here: a port of 0 or less only logs
     * that location is disabled. Otherwise a listener that warns when GPS is off is set before
     * location starts.
     */
    private void startGps() {
        try {
            if (AppConfig.getPttServerPort() <= 0) {
                LogHelper.write("启动卫星定位失败，卫星定位被禁用 ！");
            } else {
                GpsLocationManager.getInstance().setOnCheckGPSEnableListenser(new CheckGpsEnableListener() {
                    @Override
                    public void onCheckGpsEnable(boolean isgpsenabled) {
                        MainActivity.this.showGpsDisabledDialog(isgpsenabled);
                    }
                });
                GpsLocationManager.getInstance().startLocation();
                LogHelper.write("启动卫星定位成功！");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("启动卫星定位出错：", ex);
            Toast.makeText(this, "启动卫星定位出错：" + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same port check as startGps, so stopping is skipped whenever starting was.
     */
    private void stopGps() {
        try {
            if (AppConfig.getPttServerPort() <= 0) {
                return;
            }
            GpsLocationManager.getInstance().stopLocation();
            LogHelper.write("停止卫星定位！");
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("stop卫星定位出错", ex);
            Toast.makeText(this, "stop卫星定位出错：" + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new GPSInfo from the converted location on each call, storing latitude and
     * longitude as strings and the time via AppDataStore.formatDateTime. It returns null when no
     * location is available or when any step throws.
     */
    private GPSInfo getCurrentGps() {
        try {
            if (GpsLocationManager.getInstance().isAvailable()) {
                GPSInfo gpsInfo = new GPSInfo();
                gpsInfo.setLat(String.valueOf(GpsLocationManager.getInstance().getConvertedLocation().getLatitude()));
                gpsInfo.setLng(String.valueOf(GpsLocationManager.getInstance().getConvertedLocation().getLongitude()));
                gpsInfo.setGpsTime(AppDataStore.formatDateTime(GpsLocationManager.getInstance().getConvertedLocation().getTime()));
                gpsInfo.setAddress(GpsLocationManager.getInstance().getConvertedLocation().getStreet());
                return gpsInfo;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("MainActivity.getCurrGPS Error：", ex);
            return null;
        }
    }

    /**
     * Does nothing when GPS is enabled. Otherwise it shows a dialog that cannot be dismissed by
     * back: the negative button just closes it, and the positive one opens the system location
     * settings.
     */
    private void showGpsDisabledDialog(boolean isgpsenabled) {
        if (isgpsenabled) {
            return;
        }
        new AlertDialog.Builder(this).setTitle("系统提示").setMessage("GPS被禁用，请开启!").setCancelable(false).setNegativeButton("取消", null).setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent callGPSSettingIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                MainActivity.this.startActivity(callGPSSettingIntent);
            }
        }).show();
    }

    /**
     * Set by the first key-down and cleared by stopPttSpeak, so repeated down broadcasts during
     * one press request speaking only once.
     */
    private boolean pttKeyPressed = false;
    private PttDownReceiver downReceiver;
    private PttUpReceiver upReceiver;

    // Short presses of hardware keys: 131/277 record video, 132/27 take a photo, 278 record audio
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Trace: a short press of 27 passes the first test (not 131/277), fails the second, and
        // opens the photo screen. A short press of 131 skips both tests and reaches the video
        // branch. Long presses of any key fall through to super.onKeyUp.
        if ((keyCode != 131 && keyCode != 277) || event.isLongPress()) {
            if ((keyCode != 132 && keyCode != 27) || event.isLongPress()) {
                if (keyCode == 278 && !event.isLongPress()) {
                    startActivity(new Intent(this, AudioRecordActivity.class));
                    return true;
                }
                return super.onKeyUp(keyCode, event);
            }
            startActivity(new Intent(this, UploadPicActivity.class));
            return true;
        }
        // The video screen, with auto-record, opens only while SessionState.isDataLoaded() is
        // false. The key event is consumed either way.
        if (!SessionState.getInstance().isDataLoaded()) {
            Intent intent = new Intent(this, VedioUploadActivity.class);
            intent.putExtra("AutoStartRecord", true);
            intent.putExtra("IsForSmallScreen", true);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Every matching broadcast counts as a key press. Speaking starts unless
     * DeviceChecks.isCtyonDevice() returns true, in which case down broadcasts are ignored.
     */
    class PttDownReceiver extends BroadcastReceiver {
        PttDownReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DeviceChecks.isCtyonDevice()) {
                MainActivity.this.startPttSpeak();
            }
        }
    }

    /**
     * The release is applied without the device check that gates the down receiver.
     */
    class PttUpReceiver extends BroadcastReceiver {
        PttUpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.stopPttSpeak();
        }
    }

    /**
     * Reads press or release from the intent extras, choosing the extra by action. A missing extra
     * counts as a press, except for a type-3 custom action that matches no PTT key, which stays a
     * release.
     */
    class OtherPttReceiver extends BroadcastReceiver {
        OtherPttReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isKeyDown = false;
            String action = intent.getAction();
            int c;
            // Maps each fixed action to a case number for the second switch; any other action,
            // including custom key actions, falls to -1.
            switch (action) {
                case "com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION":
                    c = 0;
                    break;
                case "com.android.action.OPEN_PTT_APPLICATION":
                    c = 1;
                    break;
                case "com.android.action.ptt":
                    c = 3;
                    break;
                case "android.intent.action.ppt":
                    c = 2;
                    break;
                default:
                    c = -1;
                    break;
            }
            switch (c) {
                case 0:
                case 1:
                    isKeyDown = intent.getBooleanExtra("fromPttDown", true);
                    break;
                case 2:
                    isKeyDown = intent.getBooleanExtra("isKeyDown", true);
                    break;
                case 3:
                    // A ptt_action of 0, or a missing value that defaults to 0, means pressed; any
                    // other integer means released.
                    if (intent.getIntExtra("ptt_action", 0) == 0) {
                        isKeyDown = true;
                    }
                    break;
                default:
                    // Custom keys of type 3 carry the key state in their own extra
                    Iterator<PTTKey> it = SessionState.getInstance().getPttKeys().iterator();
                    while (it.hasNext()) {
                        PTTKey k = it.next();
                        if (k.getType() == 3 && intent.getAction().equals(k.getKeyName())) {
                            isKeyDown = intent.getBooleanExtra(k.getParamName(), true);
                            break;
                        }
                    }
                    break;
            }
            // On devices where DeviceChecks.isCtyonDevice() returns true, neither press nor
            // release from this receiver takes effect.
            if (!DeviceChecks.isCtyonDevice()) {
                if (isKeyDown) {
                    MainActivity.this.startPttSpeak();
                } else {
                    MainActivity.this.stopPttSpeak();
                }
            }
        }
    }

    /**
     * Only the first press after a release reaches requestSpeak. Exceptions are logged and the
     * press flag stays as set.
     */
    private void startPttSpeak() {
        try {
            if (!this.pttKeyPressed) {
                this.pttKeyPressed = true;
                this.speakHelper.requestSpeak();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("startSpeekByPTTKey Error", e);
        }
    }

    /**
     * stopSpeaking is called on every release, even without a recorded press. If it throws,
     * pttKeyPressed stays true and later presses are skipped until a release succeeds.
     */
    private void stopPttSpeak() {
        try {
            this.speakHelper.stopSpeaking();
            this.pttKeyPressed = false;
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("stopSpeekByPTTKey Error", e);
        }
    }

    /**
     * Only the status callback does work. It stores the text and posts a UI update that writes it
     * into the current group's speak status and redraws the list. The state and time callbacks are
     * empty.
     */
    private void initSpeakHelper() {
        this.speakHelper = new PttSpeakHelper(this);
        this.speakHelper.setStatusListener(new StringCallback() {
            @Override
            public void onText(String status) {
                // Since the runnable reads the field when it runs, a newer status arriving first
                // is the one displayed.
                MainActivity.this.statusText = status;
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SessionState.getInstance().getUserInfo().getCurrentGroup().setSpeekStatus(MainActivity.this.statusText);
                        MainActivity.this.groupAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        this.speakHelper.setStateCallback(new FlagListener() {
            @Override
            public void setFlags(boolean state, boolean isMe) {
            }
        });
        this.speakHelper.setTimeListener(new IntBooleanCallback() {
            @Override
            public void onIdFlagChanged(int timeLeft, boolean isMe) {
            }
        });
    }

    /**
     * Reloads the groups, passing true to the task, then reactivates the stored group. Example:
     * stored ID 12 with groups [3, 12] activates 12; stored ID 40 activates 3.
     */
    private void refreshMyPttGroups() {
        try {
            GroupLoadTask task = new GroupLoadTask(this, true);
            task.setOnGroupsLoadListener(new VoidCallback() {
                @Override
                public void onDone() {
                    PTTGroup group = null;
                    MainActivity.this.groupAdapter.setGroups(SessionState.getInstance().getPttGroups());
                    if (SessionState.getInstance().getPttGroups() != null && SessionState.getInstance().getPttGroups().size() > 0) {
                        int groupId = AppConfig.getCurrentGroupId();
                        Iterator<PTTGroup> it = SessionState.getInstance().getPttGroups().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            PTTGroup g = it.next();
                            if (g.getID() == groupId) {
                                group = g;
                                break;
                            }
                        }
                        // A stored ID that is missing from the list falls back to the first group,
                        // as in activePttGroup.
                        if (group == null) {
                            group = SessionState.getInstance().getPttGroups().get(0);
                        }
                    }
                    if (group != null) {
                        MainActivity.this.activateGroup(group);
                    } else {
                        // With a null or empty list an empty PTTGroup is activated; being
                        // non-null, it still runs the activation task.
                        MainActivity.this.activateGroup(new PTTGroup());
                    }
                }
            });
            task.execute(new Integer[0]);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("PttGroupListActivity.refreshMyPttGroups Error", e);
        }
    }
}
