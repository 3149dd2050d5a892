/*
 * Shows a fixed two-level GSM-R menu in an expandable list. initMenus builds six top-level
 * MenuItem2 groups, each with its child entries. MenuAdapter fills its list through initMenus in
 * its own constructor and then serves groups and children by position. Each group and child row is
 * a single TextView styled in code. No click listeners are attached in this class.
 */
package com.evrelin.main.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evrelin.core.activity.BaseSubActivity;

import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

/**
 * GSM-R菜单窗口
 * 
 */
public class GSMRMenuActivity extends BaseSubActivity
{
	/**
	 * Menu node holding a title and a mutable child list; callers add children through
	 * getChildren, and a leaf simply keeps an empty list.
	 */
	class MenuItem2
	{
		private String title = "";
		private List<MenuItem2> children = new ArrayList<MenuItem2>();

		public MenuItem2(String title)
		{
			setTitle(title);
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<MenuItem2> getChildren() {
			return children;
		}
	}

	class MenuAdapter extends BaseExpandableListAdapter
	{
		private List<MenuItem2> menus = new ArrayList<MenuItem2>();

		public MenuAdapter()
		{
			// Calls the outer activity's initMenus, so the menu content is fixed for the adapter's
			// lifetime.
			initMenus(menus);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return menus.get(groupPosition).getChildren().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are plain positions, which is why hasStableIds returns false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			TextView textView;
			// Builds a TextView only when no recycled view is supplied. The cast in the else
			// branch relies on recycled child views being the TextViews created here.
			if (convertView == null)
			{
				textView = new TextView(GSMRMenuActivity.this);
				// The 50 px left padding and 20 sp text indent children and set them smaller than
				// groups (45 px, 24 sp).
				textView.setPadding(50, 5, 0, 5);
				textView.setTextSize(20);
				convertView = textView;
			}
			else
			{
				textView = (TextView) convertView;
			}

			MenuItem2 menuItem2 = this.menus.get(groupPosition).getChildren()
					.get(childPosition);
			textView.setText(menuItem2.getTitle());
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			// The "已存在呼叫" group has no children, so this returns 0 for it and expanding it shows
			// no rows.
			return this.menus.get(groupPosition).getChildren().size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return this.menus.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return this.menus.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			TextView textView;
			// Same reuse pattern as getChildView; group rows differ in padding, size and white
			// text.
			if (convertView == null)
			{
				textView = new TextView(GSMRMenuActivity.this);
				textView.setPadding(45, 5, 0, 5);
				textView.setTextSize(24);
				textView.setTextColor(Color.WHITE);
				convertView = textView;
			}
			else
			{
				textView = (TextView) convertView;
			}

			MenuItem2 menuItem2 = this.menus.get(groupPosition);
			textView.setText(menuItem2.getTitle());
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			// Ids are derived from positions, so they are not stable across changes to the menu.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			// Every child row is reported as selectable, including those with no handler.
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_gsmrmenu);
		setActivityTitle("GSM-R");

		ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListViewgsmrmenu);
		listView.setAdapter(new MenuAdapter());
	}

	/**
	 * The order of the menus.add calls below sets group positions 0 to 5, and the child add order
	 * sets each child's position.
	 */
	private void initMenus(List<MenuItem2> menus)
	{
		MenuItem2 menuItem21 = new MenuItem2("通讯拨号");
		menuItem21.getChildren().add(new MenuItem2("快速拨号"));
		menuItem21.getChildren().add(new MenuItem2("车次功能号"));
		menuItem21.getChildren().add(new MenuItem2("机车功能号"));
		menuItem21.getChildren().add(new MenuItem2("车号功能号"));
		menuItem21.getChildren().add(new MenuItem2("维修及调车组功能号"));
		menuItem21.getChildren().add(new MenuItem2("调度功能号"));
		MenuItem2 menuItem22 = new MenuItem2("功能号管理");
		menuItem22.getChildren().add(new MenuItem2("注册"));
		menuItem22.getChildren().add(new MenuItem2("注销"));
		menuItem22.getChildren().add(new MenuItem2("强制注销"));
		menuItem22.getChildren().add(new MenuItem2("查询"));
		menuItem22.getChildren().add(new MenuItem2("切换功能号"));
		menuItem22.getChildren().add(new MenuItem2("注销所有功能号"));
		menuItem22.getChildren().add(new MenuItem2("同步功能号"));
		MenuItem2 menuItem23 = new MenuItem2("群组呼叫");
		menuItem23.getChildren().add(new MenuItem2("发起组呼"));
		menuItem23.getChildren().add(new MenuItem2("发起广播"));
		menuItem23.getChildren().add(new MenuItem2("紧急呼叫"));
		menuItem23.getChildren().add(new MenuItem2("管理组呼ID"));
		menuItem23.getChildren().add(new MenuItem2("管理广播ID"));
		menuItem23.getChildren().add(new MenuItem2("紧急呼叫开关"));
		// Added as a group with no children.
		MenuItem2 menuItem24 = new MenuItem2("已存在呼叫");
		MenuItem2 menuItem25 = new MenuItem2("常用号码维护");
		menuItem25.getChildren().add(new MenuItem2("常用车次号维护"));
		menuItem25.getChildren().add(new MenuItem2("常用车号维护"));
		menuItem25.getChildren().add(new MenuItem2("常用机车号维护"));
		menuItem25.getChildren().add(new MenuItem2("常用功能号维护"));
		MenuItem2 menuItem26 = new MenuItem2("呼叫优先级设置");
		// Priorities are listed from 3 down to 0, so the level equals 3 minus the child position;
		// for example, position 1 is "优先级2".
		menuItem26.getChildren().add(new MenuItem2("优先级3"));
		menuItem26.getChildren().add(new MenuItem2("优先级2"));
		menuItem26.getChildren().add(new MenuItem2("优先级1"));
		menuItem26.getChildren().add(new MenuItem2("优先级0"));

		menus.add(menuItem21);
		menus.add(menuItem22);
		menus.add(menuItem23);
		menus.add(menuItem24);
		menus.add(menuItem25);
		menus.add(menuItem26);
	}
}
