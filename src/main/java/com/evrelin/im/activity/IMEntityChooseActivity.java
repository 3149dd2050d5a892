/*
 * Shows the IM entries from IMService in a list for choosing where to forward a message. A pinyin
 * search box narrows the list by prefix. Tapping a row asks for confirmation, then returns the
 * entry's id, destination type, name, im type and the message id it was started with, using
 * RESULT_OK. The inner adapter drops type-3 entries on every update, both from the initial list
 * and from search results.
 */
package com.evrelin.im.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.TextView;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.im.IMService;
import com.evrelin.im.entity.ImEntity;
import com.evrelin.util.LogHelper;
import com.evrelin.util.pinyin.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import evrelin.talkback.R;

public class IMEntityChooseActivity extends BaseSubActivity {
	private ImEntityListAdapter mimListAdapter;
	/**
	 * The message id from the starting intent, 0 when absent. It is passed back unchanged so the
	 * caller knows which message to forward.
	 */
	private int immessageid;
	/**
	 * Holds the tapped entry so the dialog's positive button, which runs later, can read it.
	 */
	private ImEntity currclickimEntity;
	private ClearEditText mClearEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_imentity_choose);
		this.setActivityTitle("选择");
		immessageid= this.getIntent().getIntExtra("immessageid", 0);
	
		final ListView listView = (ListView) this.findViewById(R.id.listview_imchoose_entitylist);		
		mimListAdapter = new ImEntityListAdapter(IMService.getInstance().getImEntitieList());
		listView.setAdapter(mimListAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are looked up by position, since getItemId always returns 0.
				currclickimEntity = (ImEntity) mimListAdapter.getItem(position);
				new AlertDialog.Builder(IMEntityChooseActivity.this)
					.setTitle("系统提示")
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage("您确定要将消息转发给["+currclickimEntity.getName()+"]吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("id", currclickimEntity.getEntityId());
							resultIntent.putExtra("destype", currclickimEntity.getDestType());
							resultIntent.putExtra("desname", currclickimEntity.getName());
							resultIntent.putExtra("imtype", currclickimEntity.getImType());
							resultIntent.putExtra("immessageid", immessageid);

							IMEntityChooseActivity.this.setResult(IMEntityChooseActivity.this.RESULT_OK, resultIntent);
							IMEntityChooseActivity.this.finish();
							
						}

						
				}).create().show();				
			}
		});
		
		mClearEditText= (ClearEditText) this.findViewById(R.id.textview_pinyinsearch);
		mClearEditText.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 根据输入框输入字符的间距搜索
				filterData(s.toString());
			}
		});

	}
	
	private class ImEntityListAdapter extends BaseAdapter {
		private List<ImEntity> items = new ArrayList<ImEntity>();
		public ImEntityListAdapter(List<ImEntity> list) {
			setItems(list);
			// Sorts the entries taken from getImEntitieList: higher priority first, then newest.
			sortItems();
		}
		public void setItems(List<ImEntity> list) {
			// Type 3 (broadcast) entries are left out: a GONE row still takes its height in a ListView.
			items = new ArrayList<ImEntity>();
			if (list != null) {
				for (ImEntity entity : list) if (entity.getImType() != 3) items.add(entity);
			}
		}
		
		/**
		 * Collections.sort uses ImEntity.compareTo, so the order comes from compareEntity.
		 */
		public void sortItems() {
			if (items == null) return;
			Collections.sort(items);
			this.notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {				
				if (convertView == null) {
					// Reuses a recycled row view when the ListView offers one, and rebinds every
					// field below for each position.
					convertView = View.inflate(IMEntityChooseActivity.this, R.layout.listitem_imentitychoose, null);
				}
				ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_imlistitem_image);
				TextView groupNameView = (TextView) convertView.findViewById(R.id.textView3_imlistitem_groupname);
				TextView textView_imlistitem_flag = (TextView) convertView.findViewById(R.id.textView_imlistitem_flag);
				
				final ImEntity imEntity = items.get(position);
				groupNameView.setText(imEntity.getName());
				
				// setItems leaves type 3 out, so rows are type 2 or a chat.
				if (imEntity.getImType()==2) {
					imageView.setImageResource(R.drawable.icon_callcenter2);
					textView_imlistitem_flag.setVisibility(View.GONE);
				} else {
					textView_imlistitem_flag.setVisibility(View.VISIBLE);
					// An empty name makes substring throw; the catch logs it and the row comes
					// back partly bound.
					textView_imlistitem_flag.setText(imEntity.getName().substring(0, 1));				
					imageView.setImageResource(R.drawable.icon_circle_bg);		
				}
			} catch (Exception ex) {				
				ex.printStackTrace();
				LogHelper.write("IMListAdapter.getView Error:" + ex.toString());
			}			
			return convertView;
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
			return 0;
		}
	}
	
	
	private void filterData(String filterStr) {
		
		try	{
			if (IMService.getInstance() == null || IMService.getInstance().getImEntitieList() == null) {
				return ;
			}
			List<ImEntity> filterDataList = new ArrayList<ImEntity>();		
	
			if (TextUtils.isEmpty(filterStr)) {
				// An empty query shows the whole IMService list. setItems still removes type-3
				// entries from it.
				filterDataList = IMService.getInstance().getImEntitieList();
			} else {
				filterDataList.clear();
				for (ImEntity model : IMService.getInstance().getImEntitieList()) {
					// Prefix match on the stored pinyin, case-sensitive as typed: "zh" matches
					// "zhang" but not "Zhang".
					if (model.getPinyin().startsWith(filterStr.toString())) {
						filterDataList.add(model);
					}
				}
			}
			
			// This path calls setItems without sortItems, so the rows keep the order of the source
			// list.
			mimListAdapter.setItems(filterDataList);
			mimListAdapter.notifyDataSetChanged();
		} catch (Exception ex){
			ex.printStackTrace();
			LogHelper.writeException("IMMainActivity.filterData Error", ex);
			return ;
		}
	}
	
}
