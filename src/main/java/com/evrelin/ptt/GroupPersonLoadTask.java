/*
 * Fetches every member of one talk group in the background and hands the group to a listener when
 * done. Members arrive in pages, each requested with the ID of the last member seen as a cursor.
 * The collected list replaces the group's member list, and each member is registered by ID in
 * PersonRegistry. A null group skips all fetching but still counts as success.
 */
package com.evrelin.ptt;

import android.content.Context;
import android.os.AsyncTask;

import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.support.PersonRegistry;
import com.evrelin.ptt.listener.GroupSelectCallback;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class GroupPersonLoadTask extends AsyncTask<Integer, Integer, Boolean> {

	private PTTGroup mGroup;
	private Context mContext = null;
	public GroupPersonLoadTask(Context context, PTTGroup group) {
		mContext = context;
		this.mGroup = group;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		
		return fetchGroupPersons(mGroup);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onCancelled() {

		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onPersonsFetched(result);
	}
	private boolean fetchGroupPersons(PTTGroup group) {

try {
			
			if (group != null) {
				long usetime = System.currentTimeMillis();
				int loopcount = 0;

				List<PersonInfo> persons = null;
				int lastPersonID = 0;
				List<PersonInfo> personList = new ArrayList<PersonInfo>();
				// Paging example: 170 members arrive as 80, 80 and 10, and the short third page
				// ends the loop; exactly 160 members need a third call that returns nothing.
				do {
					loopcount++;

					persons = PTTGroupService.fetchGroupPersons(
							group.getID(), lastPersonID);
					
					if (persons != null && persons.size() > 0) {
						for (PersonInfo person:persons) {
							person.setGroupID(group.getID());
						}
						personList.addAll(persons);
						
						lastPersonID = persons.get(persons.size() - 1).getID();
					}
				
					// 每页最多80条，不足一页说明已取完
					if (persons == null || persons.size() < 80)
						break;
				} while (true);

				if (group.GetPersons() != null) {
					// Clearing empties the old list object itself, so any other holder of that
					// list also sees it empty.
					group.GetPersons().clear();
				}

				group.SetPersons(personList);
				// 按ID登记成员，在线人数供申请话权时判断
				for (PersonInfo person : personList) {
					PersonRegistry.getInstance().putPerson(person.getID(), person);
				}
				PersonRegistry.getInstance().setCurrentId(group.getOnLinePersonCount());
				usetime=System.currentTimeMillis()-usetime;
				LogHelper.write("getGroupPerson Use Time:" + usetime
						+ ",loopcount=" + loopcount);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("GetPTTGroupPersonTask.getGroupPerson Error:"
					+ e.toString());
			return false;
		}
	}

	private GroupSelectCallback listener = null;

	public void setOnGetPttGroupPersonListener(GroupSelectCallback listener) {
		this.listener = listener;
	}

	/**
	 * 获取群组成员完成后的处理
	 */
	protected void onPersonsFetched(Boolean success) {
		// On failure the listener is not called, so the caller gets no signal beyond the log.
		if (!success) {
			LogHelper.write("getGroupPerson fail.");
			
		} else {
			if(listener!=null){listener.onGroupPicked(mGroup);}
		}

	}
}
