/*
 * Shows the current group's talk records as a two-sided list and loads further pages from
 * PTTDBManager on demand. onCreate loads the first page. The scroll listener notes when the list
 * rests at its very top and, while more data may exist, loads the next page, prepends it through
 * RecordAdapter and reselects a row so the view stays put. lastwpid is the cursor carried between
 * pages, and hasmoredata stops further loads after a short or empty page. Tapping a row's audio
 * area or icon plays that record through the GroupTalkRecorder singleton, which is stopped when
 * the screen is destroyed.
 */
package com.evrelin.ptt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.core.SessionState;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.ptt.PTTDBManager;
import com.evrelin.ptt.audio.GroupTalkRecorder;
import com.evrelin.ptt.entity.GroupTalkRecord;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

/**
 * 对讲记录界面
 */
public class GroupTalkRecordActivity extends BaseSubActivity {

    private ListView lstview;
    private RecordAdapter grouptalkrecordListAdapter = null;
    /**
     * Set to false once a page returns fewer than pagesize records or none, after which reaching
     * the top loads nothing more.
     */
    private boolean hasmoredata = true;
    private boolean isscrollbottom = false;
    /**
     * True only while row 0 is visible with its top edge exactly at the top of the list, as
     * computed in onScroll.
     */
    private boolean isscrolltop = false;
    /**
     * Paging cursor: 0 for the first query, then the ID of the first record in the most recent
     * page.
     */
    private int lastwpid = 0;
    private int pagesize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_talk_record);
        setActivityTitle("对讲记录");
        lstview = (ListView) this.findViewById(R.id.listView_gtr_list);
        grouptalkrecordListAdapter = new RecordAdapter(new ArrayList<GroupTalkRecord>());
        lstview.setAdapter(grouptalkrecordListAdapter);

        lstview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll state 0 is AbsListView.SCROLL_STATE_IDLE, so a page loads once scrolling
                // stops at the top, not on every scroll event.
                if (isscrolltop && scrollState == 0 && hasmoredata == true) {
                    int index = getNextPageRecord();
                    // The new page is inserted above the existing rows, so selecting the count
                    // added keeps the former top row in view; for example, 10 new records move the
                    // old first row to index 10.
                    lstview.setSelection(index);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (firstVisibleItem == 0) {
                    View firstVisibleItemView = lstview.getChildAt(0);
                    // getChildAt(0) is the first on-screen child; it can be null before layout,
                    // which counts as not being at the top.
                    isscrolltop = firstVisibleItemView != null && firstVisibleItemView.getTop() == 0;
                } else {
                    isscrolltop = false;
                }
            }
        });

        this.getNextPageRecord();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Stops any playback started from this list so audio does not continue after the screen is
        // gone.
        GroupTalkRecorder.getInstance().stopPlaying();
        super.onDestroy();
    }

    /**
     * 获取下一页记录
     */
    private int getNextPageRecord() {
        // Returns the number of records added, or 0 on an empty page or an error; the scroll
        // listener uses it as the selection index.
        int result = 0;
        try {
            List<GroupTalkRecord> listRecord = PTTDBManager.getGroupTalkRecord(SessionState.getInstance().getUserInfo().getCurrentGroup().getID(), lastwpid, pagesize);
            if (listRecord != null && listRecord.size() > 0) {
                // For example, 7 records with pagesize 10 are still shown, but no further page
                // will be requested.
                if (listRecord.size() < pagesize)
                    hasmoredata = false;
                // The first record's ID becomes the cursor passed to the next query.
                lastwpid = listRecord.get(0).getID();
                grouptalkrecordListAdapter.addRecords(listRecord);
                grouptalkrecordListAdapter.notifyDataSetChanged();
                result = listRecord.size();
            } else {
                hasmoredata = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("getNextPageRecord Error:" + e.toString());
            // The error is also shown to the user, and the method then returns 0.
            Toast.makeText(this, "获取对讲记录异常：" + e.toString(), Toast.LENGTH_LONG).show();
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        // Back opens MainActivity explicitly and finishes this screen instead of only closing it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private class RecordAdapter extends BaseAdapter {
        private List<GroupTalkRecord> records;

        /**
         * A null list is replaced by an empty one, so the other methods never meet a null list.
         */
        public RecordAdapter(List<GroupTalkRecord> records) {
            this.records = records;
            if (this.records == null)
                this.records = new ArrayList<GroupTalkRecord>();
        }

        /**
         * 添加记录
         */
        public void addRecords(List<GroupTalkRecord> addrecords) {
            if (addrecords == null) return;
            // Inserts the whole batch at index 0 in its own order, so each new page sits above
            // every earlier page.
            this.records.addAll(0, addrecords);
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
            // Row ids are the record IDs.
            return records.get(position).getID();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call and convertView is not reused, so nothing from
            // an earlier row carries over.
            convertView = View.inflate(GroupTalkRecordActivity.this, R.layout.item_grouptalkrecord, null);

            GroupTalkRecord record = records.get(position);
            LinearLayout layout_left = (LinearLayout) convertView.findViewById(R.id.linearlayout_gtr_item_left);
            LinearLayout layout_right = (LinearLayout) convertView.findViewById(R.id.linearlayout_gtr_item_right);
            // getIsMe picks the right-hand layout, otherwise the left. The name, duration, audio
            // and icon views are looked up on the same side.
            layout_left.setVisibility(record.getIsMe() ? View.GONE : View.VISIBLE);
            layout_right.setVisibility(record.getIsMe() ? View.VISIBLE : View.GONE);

            TextView textView_record_time = (TextView) convertView.findViewById(R.id.textView_gtr_item_time);
            TextView textView_record_name = (TextView) convertView.findViewById(record.getIsMe() ? R.id.textView_gtr_item_name_right : R.id.textView_gtr_item_name_left);
            TextView textView_record_timecount = (TextView) convertView.findViewById(record.getIsMe() ? R.id.textView_gtr_item_timecount_right : R.id.textView_gtr_item_timecount_left);
            LinearLayout linearaudio = (LinearLayout) convertView.findViewById(record.getIsMe() ? R.id.linearlayout_gtr_item_audio_right : R.id.linearlayout_gtr_item_audio_left);
            ImageView imageViewaudio = (ImageView) convertView.findViewById(record.getIsMe() ? R.id.imageView_gtr_item_icon_right : R.id.imageView_gtr_item_icon_left);

            textView_record_time.setText(record.getDateTime());
            textView_record_name.setText(record.getUserName());
            // The duration is followed by a double quote mark, so 5 is shown as 5".
            textView_record_timecount.setText(record.getTimeCount() + "\"");
            // The icon's tag holds the record and the audio area's tag holds the icon, so both
            // click handlers recover the record and the icon for playRecord from the clicked view
            // alone.
            imageViewaudio.setTag(record);

            linearaudio.setTag(imageViewaudio);
            linearaudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ImageView imageViewaudio = (ImageView) v.getTag();
                        GroupTalkRecord record = (GroupTalkRecord) imageViewaudio.getTag();
                        if (record == null) return;
                        GroupTalkRecorder.getInstance().playRecord(record, imageViewaudio);

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogHelper.write("GroupTalkRecordActivity.imageViewaudio.Onclick Error:" + e.toString());
                    }
                }
            });
            imageViewaudio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        GroupTalkRecord record = (GroupTalkRecord) v.getTag();
                        if (record == null) return;
                        ImageView imageViewaudio = (ImageView) v;
                        GroupTalkRecorder.getInstance().playRecord(record, imageViewaudio);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogHelper.write("GroupTalkRecordActivity.imageViewaudio.Onclick Error:" + e.toString());
                    }
                }
            });


            return convertView;
        }

    }


}
