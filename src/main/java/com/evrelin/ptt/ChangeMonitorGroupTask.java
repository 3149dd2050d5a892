/*
 * Switches the monitored PTT group on the server to a single group and reports the outcome on the
 * UI thread. onPreExecute shows a loading dialog naming the group, and doInBackground calls
 * WebServiceRunTime.DoChangeMonitorGroup with the group ID as a string. onPostExecute dismisses
 * the dialog, then either offers a retry or stamps the group's last active time and notifies the
 * listener. Its private member-paging and sync helpers work the same way as those in
 * ActivatedGroupTask.
 */
package com.evrelin.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.ptt.listener.OnChangeMonitorGroupListenser;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ChangeMonitorGroupTask extends AsyncTask<Integer, Integer, Boolean> {
    private Context mContext;
    private LoadingAnimDialog loadingAnimDialogdialog;
    private PTTGroup pttgroup;
    private OnChangeMonitorGroupListenser monChangeMonitorGroupListenser;


    /**
     * pttgroup must be non-null: onPreExecute, doInBackground and onPostExecute all dereference
     * it.
     */
    public ChangeMonitorGroupTask(Context context,PTTGroup pttgroup) {
        this.mContext = context;
        this.pttgroup=pttgroup;
    }

    /**
     * Registers the OnChangeMonitorGroupListenser that onPostExecute notifies on success; the
     * retry path copies it to the new task.
     */
    public void setOnActiveGroupListenser(OnChangeMonitorGroupListenser listenser) {
        this.monChangeMonitorGroupListenser = listenser;

    }

    @Override
    protected void onPreExecute() {
        loadingAnimDialogdialog = new LoadingAnimDialog(mContext, "正在激活群组["+pttgroup.getName()+"]...", null);
        loadingAnimDialogdialog.show();
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try {
            long dodate = System.currentTimeMillis();
            // A group ID of 0 or below skips the server and counts as success, so the listener is
            // still notified.
            if (pttgroup.getID()<=0) {
                return true;
            }

            LogHelper.write("开始激活群组。");
            // The ID is sent as its decimal string; for example, 42 becomes "42".
            boolean bool=WebServiceRunTime.DoChangeMonitorGroup(String.valueOf(pttgroup.getID()));

            LogHelper.write("激活群组结束。");
            long usetm=System.currentTimeMillis() - dodate;
            LogHelper.write("Activate Group[" + pttgroup.getName() + "] Use Time:" +usetm);
            return bool;
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("DoActivatedGroup Error:" + e.toString());
            return false;
        }
    }

    /**
     * Replaces the group's member list by fetching pages keyed on the last member ID seen,
     * starting at 0. This version does not check the group ID first.
     */
    private  void getGroupPerson(PTTGroup group)
    {
        try
        {
            long dodate = System.currentTimeMillis();
            if (group.GetPersons() == null) {
                group.SetPersons(new ArrayList<PersonInfo>());
            }
            // Cleared before fetching, so an exception partway through leaves only the pages
            // already added.
            group.GetPersons().clear();
            int lastID = 0;
            while (true) {
                List<PersonInfo> talkGroupPersonList = WebServiceRunTime
                        .DoGetPTTGroupPersons(group.getID(), lastID);
                int count = 0;
                if (talkGroupPersonList != null
                        && talkGroupPersonList.size() > 0) {
                    count = talkGroupPersonList.size();
                    lastID = talkGroupPersonList.get(count - 1).getID();
                    for (PersonInfo personInfo : talkGroupPersonList) {
                        personInfo.setGroupID(group.getID());

                    }

                    group.GetPersons().addAll(talkGroupPersonList);
                } else {
                    break;
                }
                // A page with fewer than 10 entries ends the loop; for example, pages of 10 and
                // then 3 mean two requests and 13 members.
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
     * Merges member changes made since the group's sync time into the database and GetPersons(),
     * which must be non-null. Any exception is caught and logged, and stops the sync.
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

                    // The last entry's update time is the next cursor. It is saved as the sync
                    // time only when non-blank, so a blank value is still sent on the next request
                    // but is not stored.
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
                        // Types 1 and 2 are saved, then appended or copied onto the matching
                        // in-memory member; type 3 is deleted from both places; other types are
                        // skipped.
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

    @Override
    protected void onCancelled() {
        // Android does not run onPostExecute after cancellation, so the loading dialog is
        // dismissed here too.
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
        // A fresh task is built for the retry, because an AsyncTask instance can run only once.
        if (!result) {
            new AlertDialog.Builder(mContext).setTitle("系统提醒").setMessage("激活群组["+pttgroup.getName()+"]失败，请重试！")
                    .setPositiveButton("取消", null)
                    .setNegativeButton("重新激活", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            ChangeMonitorGroupTask task = new ChangeMonitorGroupTask(
                                    mContext,pttgroup);
                            task.setOnActiveGroupListenser(monChangeMonitorGroupListenser);
                            task.execute();
                        }
                    }).create().show();
        } else {
            // Only the last active time is updated; unlike group activation, no active flag is set
            // here.
            pttgroup.setLastActiveTime(System.currentTimeMillis());
            if (monChangeMonitorGroupListenser != null) {
                monChangeMonitorGroupListenser.OnActiveGroup(pttgroup);
            }
        }

    }


}
