package com.evrelin.main.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

/**
 * 修改密码：校验输入后调用服务端ChangePassword（0成功，-1原密码错误）
 */
public class ChangePasswordActivity extends BaseSubActivity {
    private EditText oldPassword;
    private EditText newPassword;
    private EditText newPassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setActivityTitle("修改密码");
        oldPassword = (EditText) findViewById(R.id.editTextoldpassword);
        newPassword = (EditText) findViewById(R.id.editTextnewpassword);
        newPassword2 = (EditText) findViewById(R.id.editTextnewpassword2);
        findViewById(R.id.buttonok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        String oldPass = oldPassword.getText().toString();
        final String newPass = newPassword.getText().toString();
        String message = null;
        if (TextUtils.isEmpty(oldPass)) {
            message = "请输入原密码！";
        } else if (TextUtils.isEmpty(newPass)) {
            message = "请输入新密码！";
        } else if (!newPass.equals(newPassword2.getText().toString())) {
            message = "两次输入的新密码不一致！";
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }
        new AsyncTask<String, Integer, Integer>() {
            private LoadingAnimDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new LoadingAnimDialog(ChangePasswordActivity.this, "正在修改密码...", null);
                dialog.show();
            }

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    return MainServiceClient.changePassword(params[0], params[1]);
                } catch (Exception e) {
                    LogHelper.writeException("ChangePasswordActivity.changePassword Error", e);
                    return -100;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                dialog.dismiss();
                if (result == 0) {
                    // 新密码用于断线重连和下次自动登录
                    SessionState.getInstance().getUserInfo().setPassword(newPass);
                    AppConfig.saveCredentials(SessionState.getInstance().getUserInfo().getUserAccount(), newPass);
                    Toast.makeText(ChangePasswordActivity.this, "密码修改成功！", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, result == -1 ? "原密码错误！" : "密码修改失败！", Toast.LENGTH_LONG).show();
                }
            }
        }.execute(oldPass, newPass);
    }
}
