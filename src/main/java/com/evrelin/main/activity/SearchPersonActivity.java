/*
 * Searches accounts through the web service and lists the returned people, keeping only entries
 * whose account is numeric, in the order Collections.sort gives PersonInfo. Each search replaces
 * the adapter's list. It then fills each person's pinyin and sort letter and passes the distinct
 * first letters to the side bar, which stays hidden. Tapping a row opens a person dialog. When the
 * launching intent sets "isforsmallptt", tapping a row toggles its checkbox instead, and the
 * adapter tracks the checked people. A TCP handler for NTGConformP packets is registered in
 * onCreate and removed in onDestroy. A successful packet returns the group id, name and org id to
 * the caller and closes the screen.
 */
package com.evrelin.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.net.WebServiceClient;
import com.evrelin.ptt.packet.NTGConformP;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LogHelper;
import com.evrelin.util.pinyin.CharacterParser;
import com.evrelin.util.pinyin.ClearEditText;
import com.evrelin.util.pinyin.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evrelin.talkback.R;

public class SearchPersonActivity extends Activity {
    // UI

    private PersonAdapter adapter;
    private SideBar sideBar;

    private TextView titleView;
    private ClearEditText searchEdit;
    private TextView clickedLetterView;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private Dialog personDialog;
    private AlertDialog conformDialog;
    private PTTGroup group = null;
    /**
     * Read once from the "isforsmallptt" extra. It picks the row-click behaviour and turns on the
     * adapter's checkbox mode.
     */
    private boolean forSmallPtt = false;
    private TextView searchButton;
    private CharacterParser characterParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_search_person);
            // 初始化数据
            forSmallPtt = getIntent().getBooleanExtra("isforsmallptt", false);    // 是否为小组通话组件添加人员
            characterParser = CharacterParser.getInstance();
            // UI
            titleView = (TextView) findViewById(R.id.textViewgroupperson_gname);
            titleView.setText("搜索");
            searchButton = (TextView) findViewById(R.id.btnSearch);
            ImageButton back = (ImageButton) findViewById(R.id.imageButtongroupperson_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            clickedLetterView = (TextView) findViewById(R.id.textView_clickedLetter);
            sideBar = (SideBar) findViewById(R.id.sidrbar_pinyinsearch);
            // 该字母首次出现的位置
            sideBar.setTextView(clickedLetterView);
            sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                @Override
                public void onTouchingLetterChanged(String s) {
                    // The letter's char code is the section number. For example, touching "B"
                    // passes 66, and the list jumps to the first row whose sort letter starts with
                    // 'B'; -1 means no row matched and the list stays put.
                    int position = adapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        listView.setSelection(position);
                    }
                }
            });

            sideBar.setVisibility(View.GONE);

            searchEdit = (ClearEditText) findViewById(R.id.textview_pinyinsearch);
            listView = (ListView) findViewById(R.id.listViewgroupperson_list);
            // A null list becomes an empty one, so getCount is 0 until the first search result
            // arrives.
            adapter = new PersonAdapter(null);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                    Log.e("evrelin", itemView.toString());
                    if (!forSmallPtt) {
                        showPersonDialog((PersonInfo) adapter.getItem(position));
                    } else {
                        // Toggling the box fires the adapter's checked-change listener, which
                        // updates checkedPersons. The box is made non-focusable in getView so that
                        // this item click still reaches the list.
                        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkBoxgroupperson_item);
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                }

            });

            if (forSmallPtt) {
                // Must be set before rows are drawn, since getView reads it for every row.
                adapter.selectable = true;
            }

            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout1);
            refreshLayout.setEnabled(false);
            // Registered under the packet class's simple name. onDestroy removes it with the same
            // key and the same listener instance.
            PTTRunTime.getInstance().addTcpHandler(NTGConformP.class.getSimpleName(), conformListener);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field text is passed as typed, with no trimming and no empty check.
                    String account = searchEdit.getText().toString();
                    WebServiceClient.getInstance().queryUsers(account, new WebServiceClient.ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            // A null result leaves the list from the previous search unchanged.
                            if (result == null) return;
                            try {
                                List<PersonInfo> allPersons = new ArrayList<>();
                                JSONArray jsonArray = new JSONArray(result);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    PersonInfo pi = new PersonInfo(obj.toString());
                                    // Entries whose account is not numeric are dropped and never
                                    // shown.
                                    if (DeviceChecks.isNumeric(pi.getUserAccount())) {
                                        allPersons.add(pi);
                                    }
                                }

                                // The adapter and side bar are view state, so they are changed
                                // through runOnUiThread, which runs the block at once if already
                                // on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // setData sorts this same list object in place.
                                        // buildSectionLetters then sets pinyin and sort letters on
                                        // those objects, so the letters come out in the sorted row
                                        // order.
                                        adapter.setData(allPersons);
                                        List<String> letters = buildSectionLetters(allPersons);
                                        sideBar.setLetters(letters);
                                    }
                                });
                            } catch (JSONException e) {
                                // Malformed JSON leaves the current list unchanged; only a stack
                                // trace is printed.
                                e.printStackTrace();
                            }
                        }
                    });

                }
            });
        } catch (Exception ex) {
            // Any setup failure is only logged, and the activity stays open with whatever views
            // were wired before the exception.
            ex.printStackTrace();
            LogHelper.write("GroupPersonActivity.OnCreate Error:" + ex);
        }
    }

    private void showPersonDialog(PersonInfo person) {
        // A null person is ignored silently.
        if (person == null) {
            return;
        }
        try {
            // 当为自己的时候不处理
            if (person.getID() == SessionState.getInstance().getUserInfo().getUserID()) {
                Toast.makeText(SearchPersonActivity.this, "不能点击自己！", Toast.LENGTH_SHORT).show();
                return;
            }

            // Kept in a field so onDestroy can dismiss it if it is still showing.
            this.personDialog = new PersonInfoDialog(SearchPersonActivity.this, person);
            this.personDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as in the user lookup or dialog creation, is shown to the user as
            // a long toast.
            Toast.makeText(SearchPersonActivity.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, with the same key and listener used in onCreate.
        PTTRunTime.getInstance().removeTcpHandler(NTGConformP.class.getSimpleName(), conformListener);
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // closed here first.
        if (personDialog != null && personDialog.isShowing()) {
            personDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Sets pinyin and sort letter on every person and returns the distinct uppercased first
     * characters in first-seen order. For example, spellings "li", "zhang", "lu" give letters [L,
     * Z]. A first character outside A-Z gets sort letter "#" but is still added to the letters as
     * itself. An empty spelling gets "#" and adds no letter. A null list returns an empty list.
     */
    private List<String> buildSectionLetters(List<PersonInfo> allPersons) {
        List<String> letters = new ArrayList<>();
        if (allPersons == null) return letters;
        for (int i = 0; i < allPersons.size(); i++) {
            PersonInfo personInfo = allPersons.get(i);
            String pinyin = characterParser.getSimpleSelling(personInfo.getName());
            personInfo.setPinYin(pinyin);
            if (!TextUtils.isEmpty(pinyin)) {
                String sortString = pinyin.substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    personInfo.setSortLetter(sortString);
                } else {
                    personInfo.setSortLetter("#");
                }
                if (!letters.contains(sortString)) {
                    letters.add(sortString);
                }
            } else {
                personInfo.setSortLetter("#");
            }
        }
        return letters;
    }

    // 接收创建临时组回应包
    private StringListener conformListener = new StringListener() {
        // Field initializers run at construction, so this listener exists before onCreate
        // registers it.
        @Override
        public void onMessage(String packetJson) {
            handleConformPacket(packetJson);
        }
    };

    /**
     * Parses the packet, and only on a true result builds the reply for the caller and closes the
     * screen. A false result does nothing, so the screen stays open. Parse or lookup errors are
     * only logged.
     */
    private void handleConformPacket(String packetJson) {
        try {
            LogHelper.write("myOnReceiveNewTempGroupResultPacket:" + packetJson);
            NTGConformP confirmPacket = new NTGConformP(packetJson);
            // 创建临时组成功
            if (confirmPacket.getResult()) {
                if (conformDialog != null) {
                    // Closed only if a confirm dialog has been set.
                    conformDialog.dismiss();
                }

                // 将组ID和名称传入,供UI界面进一步处理
                Intent data = new Intent();
                data.putExtra("groupid", confirmPacket.getGID());
                // This local variable shadows the field. The lookup can return null for a group
                // not known locally, in which case the fixed fallback name is sent instead.
                PTTGroup group = SessionState.getInstance().getPttGroupById(confirmPacket.getGID());
                data.putExtra("groupname", group != null ? group.getName() : "临时组");
                data.putExtra("orgid", SessionState.getInstance().getUserInfo().getCurrentGroup().getOrgID());
                // The result is set before finish so the caller's onActivityResult receives
                // RESULT_OK with these extras.
                setResult(RESULT_OK, data);
                SearchPersonActivity.this.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("GroupPersonActivity.OnReceiveNewTempGroupConformPacket Error:" + e.toString());
        }
    }

    /**
     * Called after every checkbox change in the adapter, once checkedPersons has been updated.
     */
    interface ItemCheckListener {
        void onItemChecked();
    }

    /**
     * Backs the list with a sorted list of people and a list of checked people. Sections are the
     * char codes of the sort letters, so there is no section array. persons is never null after
     * construction, but setData stores whatever list it is given.
     */
    private class PersonAdapter extends BaseAdapter implements SectionIndexer {
        // data
        private List<PersonInfo> persons;
        /**
         * When true, getView shows and wires a checkbox on each row.
         */
        protected boolean selectable = false;
        /**
         * contains and remove rely on PersonInfo equality. The list is cleared whenever new data
         * is set.
         */
        private List<PersonInfo> checkedPersons = new ArrayList<>();
        private ItemCheckListener itemCheckListener;

        public PersonAdapter(List<PersonInfo> data) {
            persons = data;
            if (persons == null) {
                persons = new ArrayList<>();
            }
            Collections.sort(persons);
        }

        /**
         * The list must be non-null, and it is sorted in place. Checks are cleared because they
         * belonged to the previous result set.
         */
        public void setData(List<PersonInfo> data) {
            persons = data;
            Collections.sort(persons);
            checkedPersons.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return persons.size();
        }

        @Override
        public Object getItem(int position) {
            return persons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it is not stable across setData calls.
            return position;
        }

        public void setOnItemCheckedChangedListener(ItemCheckListener ic) {
            this.itemCheckListener = ic;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is ignored. Each row therefore
            // starts unchecked, with no listener carried over from another person.
            View rowView = View.inflate(SearchPersonActivity.this, R.layout.item_groupperson, null);
            TextView name = (TextView) rowView.findViewById(R.id.textViewgroupperson_item_name);
            TextView phone = (TextView) rowView.findViewById(R.id.textViewgroupperson_item_phone);
            TextView statustext = (TextView) rowView.findViewById(R.id.textViewgroupperson_item_status);
            // 首字母提示
            TextView headLetter = (TextView) rowView.findViewById(R.id.textView_item_groupperson_sortletter);
            headLetter.setVisibility(View.GONE);
            ImageView status = (ImageView) rowView.findViewById(R.id.imageViewgroupperson_item_status);
            CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBoxgroupperson_item);
            // The tag carries the row's person so the checked-change listener knows whom to add or
            // remove.
            checkBox.setTag(getItem(position));

            // 姓名
            if (SessionState.getInstance().getUserInfo() != null && persons.get(position).getID() == SessionState.getInstance().getUserInfo().getUserID()) {
                name.setText("我");
            } else {
                name.setText(persons.get(position).getName());
            }

            phone.setText(persons.get(position).getUserAccount());
            // Only statuses 1 and 2 set an icon and text; any other value leaves the layout's
            // defaults.
            switch (persons.get(position).getStatus()) {
                case 1:
                    status.setImageResource(android.R.drawable.presence_away);
                    statustext.setText("在别组");
                    break;
                case 2:
                    status.setImageResource(android.R.drawable.presence_online);
                    statustext.setText("在线");
                    break;
            }

            if (selectable) {
                // setChecked runs before the listener is attached, so restoring the checked state
                // does not add the person to checkedPersons a second time.
                if (checkedPersons.contains(this.getItem(position))) {
                    checkBox.setChecked(true);
                }
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            checkedPersons.add((PersonInfo) buttonView.getTag());
                        } else {
                            checkedPersons.remove(buttonView.getTag());
                        }

                        if (itemCheckListener != null) {
                            itemCheckListener.onItemChecked();
                        }
                    }
                });
                if (forSmallPtt) {
                    checkBox.setFocusable(false);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }

            return rowView;
        }

        @Override
        public Object[] getSections() {
            // No section array is offered; sections are addressed by char code only.
            return null;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the char code of the sort letter, for example "B" gives 66, matching what
            // getPositionForSection expects. It needs the sort letter to be set and non-empty.
            return persons.get(position).getSortLetter().charAt(0);
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Linear scan that returns the first row whose uppercased sort letter has the given
            // char code, or -1 if none does.
            for (int i = 0; i < getCount(); i++) {
                if (persons.get(i).getSortLetter().toUpperCase().charAt(0) == sectionIndex) {
                    return i;
                }
            }
            return -1;
        }
    }


}
