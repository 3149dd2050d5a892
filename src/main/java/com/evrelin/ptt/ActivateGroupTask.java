/*
 * Runs one group activation as an Android AsyncTask. onPreExecute shows a loading dialog on the UI
 * thread, doInBackground calls PTTGroupService.changeMonitorGroup on a worker thread, and
 * onPostExecute passes the boolean to showResult. On success the group's last-active time is
 * stamped and the optional callback receives the group. On failure a dialog offers a retry that
 * starts a fresh task with the same group and callback. Set the callback before execute so that
 * the result reaches it.
 */
package com.evrelin.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.evrelin.core.entity.PTTGroup;
import com.evrelin.ptt.listener.GroupCallback;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

/**
 * 激活群组
 *
 */
public class ActivateGroupTask extends AsyncTask<Integer, Integer, Boolean> {

    private Context context;
    private PTTGroup group;
    private GroupCallback callback;
    /**
     * Created in onPreExecute and dismissed either when the result arrives or when the task is
     * cancelled.
     */
    private LoadingAnimDialog loadingDialog;

    public ActivateGroupTask(Context context, PTTGroup group) {
        this.context = context;
        this.group = group;
    }

    public void setCallback(GroupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        boolean result = false;

        try {
            long t1 = System.currentTimeMillis();

            // A group ID of 0 or less skips the service call and counts as success, so showResult
            // still stamps the group and notifies the callback.
            if (group.getID() <= 0)
                return true;

            LogHelper.write("开始激活群组。");

            result = PTTGroupService.changeMonitorGroup(String.valueOf(group.getID()));

            LogHelper.write("激活群组结束。");

            long t2 = System.currentTimeMillis();
            LogHelper.write("Activate Group[" + group.getName() + "] Use Time:" + (t2 - t1));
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
        loadingDialog = new LoadingAnimDialog(this.context, "正在激活群组[" + this.group.getName() + "]..." , null);
        loadingDialog.show();
    }

    /**
     * Empty hook; nothing in this class calls publishProgress.
     */
    protected void updateProgress(Integer... values) {

    }

    protected void showResult(Boolean result) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (!result) {
            new AlertDialog.Builder(context)
                    .setTitle("系统提醒")
                    .setMessage("激活群组[" + this.group.getName() + "]失败，请重试！")
                    .setPositiveButton("取消", null)
                    .setNegativeButton("重新激活",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // A new task is built because an AsyncTask instance can be
                                    // executed only once.
                                    ActivateGroupTask task = new ActivateGroupTask(
                                            context, group);
                                    task.setCallback(callback);
                                    task.execute();
                                }
                            }).create().show();
        } else {
            // Runs on the UI thread, and only after the background call returned true.
            group.setLastActiveTime(System.currentTimeMillis());
            if (this.callback != null) {
                this.callback.onGroup(this.group);
            }
        }
    }
}
