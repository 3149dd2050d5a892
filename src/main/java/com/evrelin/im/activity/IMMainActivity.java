/*
 * Shows the conversation list held by IMService in a ListView, lets the user narrow it by a pinyin
 * prefix, and opens IMChatActivity for a tapped row. onCreate builds a private BaseAdapter over
 * the service's entity list, wires the search bar and registers two IMService listeners, which
 * onDestroy removes again. Incoming messages and returns from the chat screen re-sort the
 * adapter's list and redraw it, while a send status of -1 only redraws it. Typing in the search
 * field swaps the adapter's data for a filtered copy, and an empty query swaps the service's list
 * back in.
 */
package com.evrelin.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.im.IMService;
import com.evrelin.im.listener.IMMessageReceiveListener;
import com.evrelin.im.listener.IMMessageSendStatusListener;
import com.evrelin.im.entity.ImEntity;
import com.evrelin.im.packet.IMMessage;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.util.LogHelper;
import com.evrelin.util.pinyin.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import evrelin.talkback.R;

/**
 * 即时通讯主界面
 */
public class IMMainActivity  extends BaseSubActivity {

    /**
     * Backs the ListView; filterData replaces its data, and the listeners re-sort or redraw it.
     */
    private IMListAdapter mimListAdapter;

    /**
     * Search bar container: hidden once the layout is set, shown by the title-bar function button,
     * and hidden again by back.
     */
    private LinearLayout mlinearLayoutsearch;
    private ClearEditText mClearEditText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything, including super.onCreate, runs in one try block, so an exception part way
        // through leaves the later views unwired and is only logged.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_immain);
            setActivityTitle("即时通讯");
            getFunctionButton().setVisibility(View.VISIBLE);
            getFunctionButton().setImageResource(android.R.drawable.ic_menu_search);
            // The click only reveals the search bar; mlinearLayoutsearch is assigned further down,
            // and clicks are delivered only after onCreate returns, so it is set by then.
            getFunctionButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mlinearLayoutsearch.setVisibility(View.VISIBLE);
                }
            });
            ListView _ListView = (ListView) findViewById(R.id.listview_im_main);
            // The constructor also sorts, in place, whatever list getImEntitieList returns.
            mimListAdapter = new IMListAdapter(IMService.getInstance().getImEntitieList());
            _ListView.setAdapter(mimListAdapter);
            mlinearLayoutsearch = (LinearLayout) findViewById(R.id.linearlayout_immain_search);
            mlinearLayoutsearch.setVisibility(View.GONE);
            _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Looks the entity up by position in the adapter's current data, so a tap
                    // during a search opens the filtered row, not the row at that index in the
                    // full list.
                    ImEntity _ImEntity = (ImEntity) mimListAdapter.getItem(i);
                    Intent _Intent = new Intent(IMMainActivity.this, IMChatActivity.class);
                    _Intent.putExtra("id", _ImEntity.getEntityId());
                    _Intent.putExtra("destype", _ImEntity.getDestType());
                    _Intent.putExtra("imtype", _ImEntity.getImType());
                    _Intent.putExtra("name", _ImEntity.getName());
                    // Request code 10 is matched in onActivityResult, which re-sorts the list when
                    // the chat screen closes.
                    startActivityForResult(_Intent, 10);
                }
            });
            //输入搜索内容时过滤列表
            mClearEditText = (ClearEditText) findViewById(R.id.textview_pinyinsearch);
            mClearEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit, including the setText("") in onBackPressed, which
                    // therefore restores the full list.
                    filterData(editable.toString());
                }
            });

            // Paired with the removals in onDestroy, so the service stops holding these listeners
            // once the screen is gone.
            IMService.getInstance().addOnReceiveIMMessageListener(monReceiveIMMessageListener);
            IMService.getInstance().addOnIMMessageSendStatusChangedListener(monIMMessageSendStatusChangedListener);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("IMMainActivity.onCreate Error", e);
        }

    }

    /**
     * 按输入内容过滤会话列表
     *
     * @param strFind 搜索内容，为空时显示全部
     */
    private void filterData(String strFind) {
        try {
            // Returns without touching the adapter when the service or its list is missing, so the
            // rows already shown stay.
            if (IMService.getInstance() == null) {
                return;
            }
            if (IMService.getInstance().getImEntitieList() == null) {
                return;
            }
            List<ImEntity> _ListToSearch = new ArrayList<ImEntity>();
            // An empty query hands the adapter the list object itself rather than a copy, so later
            // sortAndNotify calls reorder that list.
            if (TextUtils.isEmpty(strFind)) {
                _ListToSearch = IMService.getInstance().getImEntitieList();
            } else {
                _ListToSearch.clear();
                // Keeps entities whose pinyin starts with the query, case-sensitive as
                // String.startsWith is; for the query "zh", pinyin "zhangsan" matches and "lizhi"
                // does not.
                for (ImEntity _ImEntity : IMService.getInstance().getImEntitieList()) {
                    if (_ImEntity.getPinyin().startsWith(strFind.toString())) {
                        _ListToSearch.add(_ImEntity);
                    }
                }
            }
            // While a query is active, the adapter holds this separate ArrayList, so entities
            // added to the service list do not appear until the query changes.
            mimListAdapter.setData(_ListToSearch);
            mimListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("IMMainActivity.filterData Error", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search bar; clearing the text fires afterTextChanged, which
        // calls filterData("") and restores the full list.
        if (mlinearLayoutsearch != null && mlinearLayoutsearch.getVisibility() == View.VISIBLE) {
            mlinearLayoutsearch.setVisibility(View.GONE);
            mClearEditText.setText("");
        } else {
            // With no search bar open, back goes explicitly to MainActivity and finishes this
            // screen.
            Intent _Intent = new Intent(IMMainActivity.this, MainActivity.class);
            startActivity(_Intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {

        // Only request code 10, used when opening IMChatActivity, is handled; the result code and
        // data are ignored, so the list is re-sorted however the chat screen closed.
        switch (arg0) {
            case 10:
                mimListAdapter.sortAndNotify();
                break;
        }
    }

    /**
     * Each received message re-sorts the list by ImEntity's ordering; the work is posted to the UI
     * thread because adapter changes must happen there.
     */
    private IMMessageReceiveListener monReceiveIMMessageListener = new IMMessageReceiveListener() {

        @Override
        public void onReceiveIMMessage(IMMessage message) {
            try {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mimListAdapter.sortAndNotify();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.writeException("IMMainActivity.OnReceiveIMMessage Error", e);
            }
        }
    };

    IMMessageSendStatusListener monIMMessageSendStatusChangedListener = new IMMessageSendStatusListener() {

        @Override
        public void onSendStatusChanged(IMMessage message) {
            if (message == null) {
                return;
            }
            // Only status -1 causes a redraw, without re-sorting; any other status is ignored
            // here.
            if (message.GetSendStatus() == -1) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mimListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        try {
            // Unregisters the listeners added in onCreate; the try keeps a failure here from
            // skipping super.onDestroy.
            IMService.getInstance().removeOnReceiveIMMessageListener(monReceiveIMMessageListener);
            IMService.getInstance().removeOnIMMessageSendStatusChangedListener(monIMMessageSendStatusChangedListener);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("IMMainActivity.onDestroy Error", e);
        }
        super.onDestroy();
    }

    /**
     * Adapter over a list reference that it does not copy; sortAndNotify sorts that list in place.
     */
    private class IMListAdapter extends BaseAdapter {

        private List<ImEntity> entities = new ArrayList<ImEntity>();

        public IMListAdapter(List<ImEntity> entitieList) {
            setData(entitieList);
            sortAndNotify();
        }

        /**
         * Keeps the given reference; a null argument becomes an empty list, so getCount and
         * getView never see null.
         */
        public void setData(List<ImEntity> entitieList) {
            this.entities = entitieList;
            if (this.entities == null) {
                this.entities = new ArrayList<ImEntity>();
            }
        }

        public void sortAndNotify() {
            if (entities == null) {
                return;
            }
            // Collections.sort uses ImEntity's natural ordering and reorders the held list in
            // place, which is seen by anything else holding the same list.
            Collections.sort(entities);
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return this.entities.size();
        }

        @Override
        public Object getItem(int i) {
            return this.entities.get(i);
        }

        /**
         * Every row reports id 0; clicks are resolved through getItem by position instead.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                // Inflates a row only when there is no recycled view to reuse.
                if (view == null) {
                    view = View.inflate(IMMainActivity.this, R.layout.listitem_immain, null);
                }
                ImageView _imageView_imlistitem_image = (ImageView) view.findViewById(R.id.imageView_imlistitem_image);
                View _FrameLayout_IMListItem = view.findViewById(R.id.framelayout_imlistitem_newcount);
                TextView _TextView_NewCount = (TextView) view.findViewById(R.id.textView_imlistitem_newcount);
                TextView _TextView_GroupName = (TextView) view.findViewById(R.id.textView3_imlistitem_groupname);
                TextView _TextView_Message = (TextView) view.findViewById(R.id.textView_imlistitem_message);
                TextView _TextView_Time = (TextView) view.findViewById(R.id.textView_imlistitem_time);

                ImEntity _ImEntity = this.entities.get(i);
                // Counts above 99 show as "99+": 150 gives "99+" and 7 gives "7"; with 0 the badge
                // frame is hidden.
                _TextView_NewCount.setText(_ImEntity.getUnread() > 99 ? "99+" : String.valueOf(_ImEntity.getUnread()));
                _FrameLayout_IMListItem.setVisibility(_ImEntity.getUnread() > 0 ? View.VISIBLE : View.GONE);
                _TextView_GroupName.setText(_ImEntity.getName());
                _TextView_Message.setText(_ImEntity.getLastMessage());
                _TextView_Time.setText(_ImEntity.getTimeText());


                // The IM type is tested before the destination type, so an entity with imType 3
                // gets the first icon whatever its destType; destType 2 and 4 share the group
                // icon.
                if (_ImEntity.getImType() == 3) {
                    _imageView_imlistitem_image.setImageResource(R.drawable.icon_tongzhi2);
                } else if (_ImEntity.getImType() == 2) {
                    _imageView_imlistitem_image.setImageResource(R.drawable.icon_callcenter2);
                } else if (_ImEntity.getDestType() == 1) {
                    _imageView_imlistitem_image.setImageResource(R.drawable.icon_im_person);
                } else if (_ImEntity.getDestType() == 2 || _ImEntity.getDestType() == 4) {
                    _imageView_imlistitem_image.setImageResource(R.drawable.icon_group);
                } else if (_ImEntity.getDestType() == 3) {
                    _imageView_imlistitem_image.setImageResource(R.drawable.icon_depart);
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.write("IMListAdapter.getView Error:" + e.toString());
            }
            return view;
        }
    }


}
