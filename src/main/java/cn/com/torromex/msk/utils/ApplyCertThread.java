package cn.com.torromex.msk.utils;

import com.facebook.react.bridge.Callback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.com.torromex.msk.conf.ERROR_CODE;
import sansec.saas.mobileshield.sdk.postinfo.define.PostModel;

/**
 * 向证书服务（certURL）提交CSR申请签发证书：以JSON POST申请信息，HTTP 200时把返回内容交给成功回调，
 * 否则以CERT_APPLY_ERROR_CODE调用失败回调
 */
public class ApplyCertThread implements Runnable {
    private final JSONObject request = new JSONObject();
    private final String certURL;
    private final Callback success;
    private final Callback error;

    public ApplyCertThread(String criteria, String enterpriseName, String phone, String organization, String paperNo,
                           String csr, String appSecret, String appId, String certURL, PostModel postModel,
                           String userName, Callback success, Callback error) {
        this.certURL = certURL;
        this.success = success;
        this.error = error;
        try {
            request.put("appId", appId).put("appSecret", appSecret).put("userName", userName).put("csr", csr)
                    .put("criteria", criteria).put("enterpriseName", enterpriseName).put("phone", phone)
                    .put("organization", organization).put("paperNo", paperNo);
        } catch (Exception e) {
            LogUtils.error("证书申请参数错误", e);
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(certURL).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                in.close();
            }
            if (code == 200) {
                LogUtils.debug("证书申请成功");
                success.invoke(body.toString("UTF-8"));
            } else {
                LogUtils.warn("证书申请失败:" + code);
                error.invoke(ERROR_CODE.CERT_APPLY_ERROR_CODE, "证书申请失败:" + code + " " + body.toString("UTF-8"));
            }
        } catch (Exception e) {
            LogUtils.error("证书申请异常", e);
            error.invoke(ERROR_CODE.CERT_APPLY_ERROR_CODE, "证书申请异常:" + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
