/*
 * Checks a server for a newer app build, asks the user whether to upgrade, then downloads the
 * package and hands it to the system installer. start registers an UpgradeReceiver for a private
 * broadcast action and sets an hourly repeating alarm that sends that broadcast. It also runs one
 * CheckVersionTask at once, and each alarm firing runs another. A check stores the server reply in
 * the shared versionInfo field; when that reply is newer, the upgrade dialog is shown on the UI
 * thread. Its confirm button starts an ApkDownloadTask, which reads the download URL from the same
 * field. destroy unregisters the receiver and cancels the alarm that start set up.
 */
package com.evrelin.main.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evrelin.core.AppConfig;
import com.evrelin.main.entity.PTTVersonInfo;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionUpgradeHelper {
    private Context context;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private UpgradeReceiver upgradeReceiver;
    /**
     * Last reply from the server, or null. CheckVersionTask writes it on a background thread;
     * showUpgradeDialog and downloadApk read it later.
     */
    private PTTVersonInfo versionInfo;

    //每小时检查一次新版本
    private static final String checkVersionAction = "evrelin.talkback.AlarmBroadcastCheckNewVersonReceiver";

    /**
     * context用于弹出升级提示，需为界面
     */
    public VersionUpgradeHelper(Context context) {
        this.context = context;
    }

    /**
     * 注册定时检查的广播和闹钟，并立即检查一次新版本
     */
    public void start() {
        try {
            upgradeReceiver = new UpgradeReceiver();
            upgradeReceiver.upgradeHelper = this;
            // The receiver is registered on this context at run time, so it stays active until
            // destroy unregisters it.
            context.registerReceiver(upgradeReceiver, new IntentFilter(checkVersionAction));
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Request code 0 and this same action identify the PendingIntent, so cancelAlarm's
                // cancel call matches it.
                alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(checkVersionAction), PendingIntent.FLAG_IMMUTABLE);
                // The first broadcast comes one hour (3,600,000 ms) from now and then every hour
                // after that. RTC_WAKEUP wakes the device for it.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, 3600000, alarmIntent);
            }
            // Checks right away instead of waiting an hour for the first alarm.
            new CheckVersionTask().execute(new Integer[0]);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("VersionUpgradeHelper.start Error", e);
        }
    }

    /**
     * 资源释放
     */
    public void destroy() {
        try {
            unregisterReceiver();
            cancelAlarm();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("VersonUpgradeHelper.destroy Error", e);
        }
    }

    /**
     * upgradeReceiver is non-null only after start has created it.
     */
    private void unregisterReceiver() {
        if (upgradeReceiver != null)
            context.unregisterReceiver(upgradeReceiver);
    }

    private void cancelAlarm() {
        if (alarmManager != null)
            alarmManager.cancel(alarmIntent);
    }

    /**
     * 创建升级提示对话框
     */
    public void showUpgradeDialog() {
        // The message reads versionInfo, so this is meant to run only after a check has stored a
        // reply.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.btn_star_big_on)
                .setTitle("系统升级提示")
                .setCancelable(false)
                .setMessage("系统有新版本[V" + versionInfo.getVersonCode() + "]，是否需要升级？")
                .setPositiveButton("去升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        // The click callback runs on the UI thread, which AsyncTask.execute
                        // requires.
                        new ApkDownloadTask().execute(new Integer[0]);
                    }
                });
        // A forced version gets no "later" button, and the dialog cannot be cancelled, so
        // upgrading is the only way to close it.
        if ((versionInfo != null) && (!versionInfo.getIsForce())) {
            dialog.setNegativeButton("以后再说", null);
        }
        dialog.create().show();
    }

    /**
     * Queries the server off the UI thread; onPostExecute then shows the dialog on the UI thread.
     * The Integer params are passed along but not used.
     */
    class CheckVersionTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            return checkNewVersion(params);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // 执行完毕后,更新主界面数据显示结果到UI界面
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            handleProgress(values);
        }

        /**
         * Returns true only when the reply is non-null and its code is greater than the local
         * code. For example, local 12 and server 13 gives true, while server 12 gives false and is
         * logged. Exceptions also give false.
         */
        protected Boolean checkNewVersion(Integer... params) {
            try {
                LogHelper.write("start check NewVerson For Upgrade。MyVerson=" + AppConfig.getVersionName());
                float version = AppConfig.getVersionCode();
                // A non-positive local version code skips the server query and leaves versionInfo
                // unchanged.
                if (version <= 0) {
                    return false;
                } else {
                    // The device is identified to the server as brand and model joined by an
                    // underscore.
                    String deviceModel = Util.getDeviceBrand() + "_" + Util.getSystemModel();
                    String ptt_version = AppConfig.getVersionName();
                    // The reply is stored before the comparison, so an older or equal reply still
                    // replaces the earlier versionInfo.
                    versionInfo = MainServiceClient.getLatestVersion(version, ptt_version, AppConfig.getVersionType(), deviceModel);
                    if (versionInfo != null
                            && versionInfo.getVersonCode() > version) {
                        LogHelper.write("Get NewVerson For Upgrade：NewVerson="
                                + versionInfo.getVersonCode());
                        return true;
                    } else {
                        LogHelper.write("Get No NewVerson!"
                                + ((versionInfo == null) ? "空" : versionInfo
                                .getVersonCode()));
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                LogHelper.write("CheckNewVersonTask.doInBackground Error:"
                        + exception.toString());
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void handleResult(Boolean hasNewVersion) {
            // A cancelled task shows no dialog.
            if (isCancelled()) {
                return;
            }
            if (hasNewVersion) {
                showUpgradeDialog();
            }
        }

        protected void handleProgress(Integer... values) {
        }
    }

    /**
     * 新版本Apk下载异步处理类
     */
    class ApkDownloadTask extends AsyncTask<Integer, Long, String> {

        /**
         * 下载APk文件路径
         */
        private String apkPath = "";
        /**
         * 进度条提示信息
         */
        private ProgressDialog progressDialog;

        /**
         * 新版本Apk下载异步处理类 初始化
         */
        public ApkDownloadTask() {
            // The dialog is built when the task is constructed, which happens on the UI thread at
            // both call sites. onPreExecute shows it, and showResult or onCancelled dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("正在下载新版本...");
            progressDialog.setIcon(android.R.drawable.stat_sys_download);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Integer... params) {
            return downloadInBackground(params);
        }

        @Override
        protected void onPreExecute() {
            // 这里是开始前的准备工作,界面数据的初始化
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // 执行完毕后,更新主界面数据显示结果到UI界面
            showResult(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // 这里可以利用刚刚接收到的两个参数,更新进度显示
            updateProgress(values);
        }

        /**
         * 异步任务下载文件的处理逻辑
         *
         * @param params
         * @return
         */
        protected String downloadInBackground(Integer... params) {
            try {
                // downloadApk returns the full path of the finished file, or an empty string on
                // failure.
                String apkFileName = downloadApk();
                if (TextUtils.isEmpty(apkFileName)) {
                    // After a failed download, waits three seconds before returning, so the
                    // progress dialog stays up for that time.
                    Thread.sleep(3000);
                }
                LogHelper.write("New Verson File down success!");
                return apkFileName;
            } catch (Exception exception) {
                exception.printStackTrace();
                LogHelper.writeException("downloadApkFileByHttp.doInBackground Error", exception);
                return exception.toString();
            }
        }

        /**
         * 显示文件下载结果
         *
         * @param param
         */
        protected void showResult(String param) {
            if (isCancelled()) {
                return;
            }
            // Kept in a field so the install button's listener can read the path later.
            apkPath = param;
            // A non-empty result offers install; an empty or null one offers a retry.
            if ((param != null) && (param.length() > 0)) {
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.btn_star_big_on)
                        .setTitle("系统提示")
                        .setCancelable(false)
                        .setMessage("下载成功，将进行安装新版本！")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int which) {
                                        try {
                                            // Sets the app-wide install-enabled flag before
                                            // handing the file to the installer.
                                            AppConfig.setAppInstallEnabled(true);
                                            Intent intent = new Intent(
                                                    Intent.ACTION_VIEW);
                                            File file = new File(apkPath);
                                            // A file Uri with the package-archive MIME type lets
                                            // the system's package installer open the downloaded
                                            // file.
                                            intent.setDataAndType(
                                                    Uri.fromFile(file),
                                                    "application/vnd.android.package-archive");
                                            context.startActivity(intent);
                                            LogHelper.write("Start install New Verson File!");
                                        } catch (Exception e) {
                                            LogHelper.write("VersionUpgradeHelper", e.toString());
                                        }
                                    }
                                }).create().show();
            } else {
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.btn_star_big_off)
                        .setTitle("系统提示")
                        .setCancelable(false)
                        .setMessage("下载失败，请重试！\n请尽量选择网络信号比较好的地方进行升级。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重试",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int which) {
                                        // Retry needs a new task because an AsyncTask instance can
                                        // run only once. The new run resumes from any .temp file
                                        // left behind.
                                        new ApkDownloadTask()
                                                .execute(new Integer[0]);
                                    }
                                }).create().show();
            }
            // The progress dialog is dismissed after either result dialog has been shown.
            progressDialog.dismiss(); // 关闭进度条显示
        }

        /**
         * 更新文件下载过程中的进度显示
         *
         * @param progress
         */
        protected void updateProgress(Long... progress) {
            // Values come in pairs (received bytes, total bytes) from publishProgress in
            // downloadApk.
            long received = progress[0];
            long total = progress[1];
            final int N = 100;
            long rate = N * received / total;
            // Byte counts are cast to int and used directly as the bar's max and position. For
            // example, 5,242,880 of 10,485,760 shows the bar half full.
            progressDialog.setMax((int) total);
            progressDialog.setProgress((int) received);
        }

        /**
         * 新版本Apk文件下载处理逻辑
         *
         * @return
         */
        private String downloadApk() {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                String url = versionInfo.getURL();
                // The local file name is the text after the last '/' in the URL, e.g.
                // ".../app-2.apk" gives "app-2.apk".
                String apkName = new File(url).getName();

                String apkFilePath = Util.getMyFileSaveBasePath() + "/pttapkfile";
                File file = new File(apkFilePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                apkFilePath = apkFilePath + "/" + apkName;

                //已存在直接使用，没有就去服务器端下载
                File dstFile = new File(apkFilePath);
                // A completed file with this name is returned as is, and no request is made.
                if (dstFile.exists()) {
                    return apkFilePath;
                }

                // A partial download lives under the name plus ".temp", and its current length is
                // the offset to resume from.
                apkFilePath += ".temp";
                File tmpFile = new File(apkFilePath);
                // 获取已下载的文件，返回：文件大小
                long downloadLen = 0;
                if (tmpFile.exists()) {
                    downloadLen = tmpFile.length();
                } else {
                    //创建文件
                    tmpFile.createNewFile();
                }

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(1000 * 15);
                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "NetFox");//告诉服务器，我是谁
                //断点续传  告诉服务器，下次再来的时候从哪个位置开始发送
                connection.setRequestProperty("RANGE", "bytes=" + downloadLen + "-");
                inputStream = connection.getInputStream();
                // When resuming, any response other than 206 means the server sent the whole file.
                // The offset is reset so the temp file is overwritten instead of appended to.
                if (downloadLen > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    downloadLen = 0;//服务器未按断点返回，重新下载整个文件
                }
                int len = 0;
                long total = 0;
                // Total is the remaining content length plus the bytes already held. For example,
                // 4,000,000 held and a 206 reply of 6,000,000 gives 10,000,000. If the length is
                // unknown (-1) and nothing is held, total is -1 and the method returns an empty
                // string.
                total = connection.getContentLength() + downloadLen;

                long receiver = 0 + downloadLen;
                publishProgress(receiver, total);//显示当前下载进度

                if (total > 0) {
                    // Appends only when resuming from a valid partial response; otherwise the file
                    // is truncated.
                    outputStream = new FileOutputStream(tmpFile, downloadLen > 0);//有断点时从已有的文件后面进行追加
                    byte[] buffer = new byte[1024 * 10];
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                        // Flushing each 10 KB chunk keeps the temp file's length in step with the
                        // bytes received, for a later resume.
                        outputStream.flush();
                        receiver += len;
                        publishProgress(receiver, total);//显示当前下载进度
                    }
                } else {
                    return "";
                }
                // Removes the five-character ".temp" suffix; the result of renameTo is not
                // checked.
                tmpFile.renameTo(new File(apkFilePath.substring(0, apkFilePath.length() - 5)));
                return apkFilePath.substring(0, apkFilePath.length() - 5);
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.write("downloadApkFileByHttp Error:" + e.toString());
                return "";
            } finally {
                // Runs on every path, including the early returns, to close the streams and the
                // connection.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();//断开连接
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * 升级广播触发处理
     */
    class UpgradeReceiver extends BroadcastReceiver {
        /**
         * Set by start before registration, so broadcasts start checks on this helper.
         */
        VersionUpgradeHelper upgradeHelper;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // onReceive runs on the main thread, so the AsyncTask can be started here.
                upgradeHelper.new CheckVersionTask().execute(new Integer[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
