/*
 * Wraps Android's AsyncTask to show a loading dialog while work supplied by an AsyncTaskDelegate
 * runs on a worker thread. The delegate's onReturn then receives the boolean result on the UI
 * thread after the dialog is dismissed.
 */
package com.evrelin.util;

import android.content.Context;

public class AsyncTask extends android.os.AsyncTask<String, Integer, Boolean> {

    private LoadingAnimDialog loadingAnimDialogdialog;
    private Context mcontext;
    private AsyncTaskDelegate masyncTaskDelegate;

    /**
     * 异步任务处理委托
     *
     * @param message 提示信息
     * @param asyncd  回调对象
     */
    public AsyncTask(Context context, String message, AsyncTaskDelegate asyncd) {
        this.mcontext = context;
        this.masyncTaskDelegate = asyncd;
        // Built once here, so the show and dismiss callbacks always find a dialog.
        this.loadingAnimDialogdialog = new LoadingAnimDialog(this.mcontext, message, null);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Without a delegate nothing runs and the result is false.
        if (this.masyncTaskDelegate != null)
            return this.masyncTaskDelegate.doInBackground(params);
        return false;
    }

    @Override
    protected void onCancelled() {
        // Android calls this instead of onPostExecute after a cancel, so a cancelled task closes
        // its dialog but never reaches onReturn.
        super.onCancelled();
        if (this.loadingAnimDialogdialog != null)
            this.loadingAnimDialogdialog.dismiss();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.loadingAnimDialogdialog.dismiss();
        if (this.masyncTaskDelegate != null)
            this.masyncTaskDelegate.onReturn(result);
    }

    @Override
    protected void onPreExecute() {
        this.loadingAnimDialogdialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

}
