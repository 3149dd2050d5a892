/*
 * Asks the server to activate a list of PTT groups in the background and reports the result on the
 * UI thread. onPreExecute shows a toast, and doInBackground sends all group IDs in one
 * WebServiceRunTime.DoActivatedGroup call. On failure, onPostExecute offers a retry dialog. On
 * success, it stamps each group as active and passes the list, along with the group to show, to
 * the listener. The listener must be set before the task finishes, because onPostExecute reads it.
 * Two private helpers page through a group's members on the server and merge incremental member
 * changes into the group and the local database.
 */
package com.evrelin.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.ptt.listener.OnActiveGroupListenser;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Integer params and progress values are not read by these callbacks; only the Boolean result
 * drives onPostExecute.
 */
public class ActivatedGroupTask extends AsyncTask<Integer, Integer, Boolean> {
    private Context mContext;
    private LoadingAnimDialog loadingAnimDialogdialog;
    private List<PTTGroup> pttgrouplist;
    private OnActiveGroupListenser monActiveGroupListenser;
    /**
     * Not used in the server call; it is passed unchanged to the listener and to any retry task.
     */
    private PTTGroup mtoshowgroup;

    public ActivatedGroupTask(Context context,List<PTTGroup> pttgrouplist,PTTGroup mtoshowgroup) {
        this.mContext = context;
        this.pttgrouplist=pttgrouplist;
        this.mtoshowgroup=mtoshowgroup;
    }

    public void setOnActiveGroupListenser(OnActiveGroupListenser listenser) {
        this.monActiveGroupListenser = listenser;

    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(mContext, "正在激活群组", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try {
            long dodate = System.currentTimeMillis();
            // A null or empty list skips the server call and counts as success, so the listener is
            // still notified with nothing to mark.
            if (pttgrouplist != null && pttgrouplist.size()>0) {
                // Copies the IDs in list order; for example, groups with IDs 5 and 9 become {5,
                // 9}.
                int[] groupids=new int[pttgrouplist.size()];
                for(int i=0;i<groupids.length;i++)
                {
                    groupids[i]=pttgrouplist.get(i).getID();
                }
                boolean bool=WebServiceRunTime.DoActivatedGroup(groupids);

                LogHelper.write("Activate Group Use Time:" + (System.currentTimeMillis() - dodate));
                return bool;

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("DoActivatedGroup Error:" + e.toString());
            return false;
        }
    }

    /**
     * Rebuilds the group's member list in place, one page at a time. Each request passes the ID of
     * the last member received, starting from 0. Groups with an ID of 0 or below are left
     * untouched.
     */
    private  void getGroupPerson(PTTGroup group)
    {
        try
        {
            if (group.getID() <= 0) {
                return;
            }
            long dodate = System.currentTimeMillis();
            if (group.GetPersons() == null) {
                group.SetPersons(new ArrayList<PersonInfo>());
            }
            // Cleared before fetching, so an exception partway through leaves the group holding
            // only the pages fetched so far.
            group.GetPersons().clear();
            int lastID = 0;
            while (true) {
                List<PersonInfo> talkGroupPersonList = WebServiceRunTime
                        .DoGetPTTGroupPersons(group.getID(), lastID);
                int count = 0;
                if (talkGroupPersonList != null
                        && talkGroupPersonList.size() > 0) {
                    count = talkGroupPersonList.size();
                    // The last member's ID becomes the cursor for the next request.
                    lastID = talkGroupPersonList.get(count - 1).getID();
                    for (PersonInfo personInfo : talkGroupPersonList) {
                        personInfo.setGroupID(group.getID());

                    }

                    group.GetPersons().addAll(talkGroupPersonList);
                } else {
                    break;
                }
                // A page with fewer than 10 entries is treated as the last. For example, pages of
                // 10, 10 and 4 take three requests and yield 24 members. A full final page costs
                // one more request, which returns empty.
                if (count < 10) {
                    break;
                }

            }
            LogHelper.write("getGroupPerson Use Time:" + (System.currentTimeMillis() - dodate));
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("getGroupPerson Error:" + e.toString());
        }
    }

    /**
     * Applies member changes made since the group's stored sync time, page by page, to both the
     * local database and the group's in-memory list. GetPersons() must be non-null; otherwise the
     * exception is caught and logged, and nothing more is applied.
     */
    private void doSyncGroupPersons(PTTGroup group) {
        try {
            String lastSyncDateTime = group.getSyncTime();
            while (true) {
                List<PersonInfo> talkGroupPersonList = WebServiceRunTime
                        .DoSyncGroupPersons(group.getID(), lastSyncDateTime);
                int count = 0;
                if (talkGroupPersonList != null
                        && talkGroupPersonList.size() > 0) {
                    count = talkGroupPersonList.size();

                    // The last entry's update time becomes the next cursor. When it is non-blank,
                    // it is also saved as the group's sync time in memory and in the database, so
                    // a later call resumes from there.
                    lastSyncDateTime = talkGroupPersonList.get(count - 1)
                            .getUTime();
                    if (lastSyncDateTime != null
                            && lastSyncDateTime.trim().length() > 0) {
                        group.setSyncTime(lastSyncDateTime);
                        PTTDBManager.savePttGroupSyncTime(group.getID(),
                                lastSyncDateTime);
                    }
                    for (PersonInfo personInfo : talkGroupPersonList) {
                        personInfo.setGroupID(group.getID());
                        // Entries of type 1 or 2 are saved and merged: a member not yet in the
                        // list, judged by PersonInfo equality, is appended; an existing one gets
                        // its account, name and sort index copied over. Type 3 is deleted from the
                        // database and the list. Any other type is skipped.
                        if (personInfo.getUType() == 1
                                || personInfo.getUType() == 2) {
                            PTTDBManager.savePersonInfo(personInfo);
                            if (!group.GetPersons().contains(personInfo)) {
                                group.GetPersons().add(personInfo);
                            } else {
                                int index = group.GetPersons().indexOf(
                                        personInfo);
                                PersonInfo memPerson = group.GetPersons()
                                        .get(index);
                                memPerson.setUserAccount(personInfo
                                        .getUserAccount());
                                memPerson.setName(personInfo.getName());
                                memPerson.setSortIndex(personInfo
                                        .getSortIndex());
                            }
                        } else if (personInfo.getUType() == 3) {
                            PTTDBManager.deletePttGroupPerson(group.getID(),
                                    personInfo.getID());
                            group.GetPersons().remove(personInfo);
                        }
                    }
                } else {
                    break;
                }
                // Same stopping rule as the member paging: a page with fewer than 10 changes ends
                // the sync.
                if (count < 10) {
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("doSyncGroupPersons Error:" + e.toString());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    /**
     * Android does not run onPostExecute after cancellation, so the dialog is dismissed here as
     * well.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (loadingAnimDialogdialog != null) {
            loadingAnimDialogdialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (loadingAnimDialogdialog != null) {
            loadingAnimDialogdialog.dismiss();
        }
        // Retry builds a new task with the same groups, target and listener, because an AsyncTask
        // instance can be executed only once.
        if (!result) {
            new AlertDialog.Builder(mContext).setTitle("系统提醒").setMessage("激活群组失败，请重试！")
                    .setPositiveButton("取消", null)
                    .setNegativeButton("重新激活", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            ActivatedGroupTask task = new ActivatedGroupTask(
                                    mContext,pttgrouplist,mtoshowgroup);
                            task.setOnActiveGroupListenser(monActiveGroupListenser);
                            task.execute();
                        }
                    }).create().show();
        } else {
            if (pttgrouplist != null) {
                for(PTTGroup group:pttgrouplist)
                {
                    // Each group gets a current timestamp and the active flag before the listener
                    // is told.
                    group.setLastActiveTime(System.currentTimeMillis());
                    group.SetIsActived(true);
                }
            }
            if (monActiveGroupListenser != null) {
                monActiveGroupListenser.OnActiveGroup(pttgrouplist,mtoshowgroup);
            }
        }

    }


}
