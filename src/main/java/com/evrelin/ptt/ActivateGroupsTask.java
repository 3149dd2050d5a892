/*
 * Activates a list of groups at once, with one of them marked as current, by calling
 * PTTGroupService.activateMonitorGroup from an AsyncTask. The UI thread shows a toast before the
 * work starts. Afterwards showResult either marks each group active with a fresh last-active time
 * and tells the callback, or shows a dialog whose retry runs a new task with the same list,
 * current group and callback. The task keeps the caller's list and group objects, so the flags set
 * on success show up in the caller's objects.
 */
package com.evrelin.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evrelin.core.entity.PTTGroup;
import com.evrelin.ptt.listener.GroupListCallback;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import java.util.List;

/**
 * 激活选定的群组
 *
 */
public class ActivateGroupsTask extends AsyncTask<Integer, Integer, Boolean> {

    private Context context;
    /**
     * May be null. In that case the first group in the list is sent as current, but the callback
     * still receives null.
     */
    private PTTGroup currentGroup;
    private List<PTTGroup> groups;
    private GroupListCallback callback;
    private LoadingAnimDialog loadingDialog;

    public ActivateGroupsTask(Context context, List<PTTGroup> groups, PTTGroup currentGroup) {
        this.context = context;
        this.groups = groups;
        this.currentGroup = currentGroup;
    }

    public void setCallback(GroupListCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        boolean result = false;

        try {
            long t1 = System.currentTimeMillis();

            // A null or empty list makes no service call and reports success, so showResult skips
            // its loop and the callback still fires.
            if (groups == null || groups.size() <= 0)
                return true;

            // The IDs keep list order; for groups with IDs 12 and 7 the array is {12, 7}.
            int[] gids = new int[groups.size()];

            for (int i = 0; i < gids.length; i++) {
                gids[i] = groups.get(i).getID();
            }

            int cgid;// 当前群组ID

            // 如果没有当前激活组，默认激活第一个群组
            if (currentGroup == null) {
                // Both branches pick gids[0], so with no current group and IDs {12, 7} the current
                // ID sent is 12.
                if (gids.length == 1)
                    cgid = gids[0];
                else
                    cgid = gids[0];
                LogHelper.write("TEST", "从群组列表里面获取currentGroupID：" + cgid);
            } else {
                cgid = currentGroup.getID();
                LogHelper.write("TEST", "从PTTGroup里面获取currentGroupID：" + cgid);
            }
            // 激活群组
            result = PTTGroupService.activateMonitorGroup(gids, cgid);

            long t2 = System.currentTimeMillis();
            LogHelper.write("Activate Group Use Time:" + (t2 - t1));
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("DoActivatedGroup Error:" + e.toString());
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(context, "正在激活群组", Toast.LENGTH_SHORT).show();
    }

    protected void updateProgress(Integer... values) {

    }

    protected void showResult(Boolean result) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (!result) {
            new AlertDialog.Builder(context)
                    .setTitle("系统提醒")
                    .setMessage("激活群组失败，请重试！")
                    .setPositiveButton("取消", null)
                    .setNegativeButton("重新激活",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    ActivateGroupsTask task = new ActivateGroupsTask(
                                            context, groups, currentGroup);
                                    task.setCallback(callback);
                                    task.execute();
                                }
                            }).create().show();
        } else {

            if (groups != null) {
                for (PTTGroup group : groups) {
                    // The time is read on each pass, so groups in a long list may get slightly
                    // different stamps.
                    group.setLastActiveTime(System.currentTimeMillis());
                    group.SetIsActived(true);
                }
            }

            if (callback != null) {
                // Receives the original currentGroup, not the ID that doInBackground chose.
                callback.onGroupListChanged(groups, currentGroup);
            }
        }
    }
}
