package com.evrelin.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evrelin.util.LogHelper;
import com.evrelin.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面基类：运行时权限申请。权限都已授予后调用permissionSuccess，有被拒绝的调用permissionFail。
 */
public class BaseActivity extends Activity {

    /**
     * 申请权限，已经全部授予时直接调用permissionSuccess
     */
    public void requestPermission(String[] permissions, int requestCode) {
        List<String> needed = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : permissions) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) needed.add(p);
            }
        }
        if (needed.isEmpty()) {
            permissionSuccess(requestCode);
        } else {
            requestPermissions(needed.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults == null || grantResults.length == 0) {
            permissionFail(requestCode);
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionFail(requestCode);
                return;
            }
        }
        permissionSuccess(requestCode);
    }

    /** 权限已授予 */
    public void permissionSuccess(int requestCode) {
    }

    /** 权限被拒绝 */
    public void permissionFail(int requestCode) {
        LogHelper.write("permission denied, requestCode=" + requestCode);
        showWarningToast("没有获得所需的权限！");
    }

    public void startActivityForResult(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    public void showWarningToast(String text) {
        ToastUtils.getToastUtils(this).showWarning(text);
    }
}
