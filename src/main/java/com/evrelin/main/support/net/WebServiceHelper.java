/*
 * Runs SOAP queries on a thread pool and hands each response string back through
 * OnResponseListener. A lazily created singleton owns the pool, and each query method submits one
 * task. That task lists parameter names and values in matching order, using the logged-in user
 * from CachedData, and calls WebServiceRunTime against a host built from AppConfig. It reports the
 * primitive's text, or null after any exception. The listener is called on the pool thread, not on
 * the caller's thread.
 */
package com.evrelin.main.support.net;

import android.util.Log;

import com.evrelin.core.CachedData;
import com.evrelin.core.AppConfig;
import com.evrelin.util.LogHelper;
import com.evrelin.util.WebServiceRunTime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * webservice帮助类
 */
public class WebServiceHelper {
    private static final String TAG = "WebServiceHelper";

    /**
     * Passed as the SOAP action prefix for both queries.
     */
    private static final String WebServiceSoapAction = "http://www.service.example/PttService2/";
    private ExecutorService mThreadPool;
    private static WebServiceHelper mInstance;

    private WebServiceHelper() {
        // A cached pool creates threads as needed, so concurrent queries do not wait behind each
        // other.
        mThreadPool = Executors.newCachedThreadPool();
    }

    /**
     * Creates the helper on first use; later calls return the same instance and therefore the same
     * pool.
     */
    public static WebServiceHelper getInstance() {
        if (mInstance == null) {
            mInstance = new WebServiceHelper();
        }
        return mInstance;
    }

    public void queryUsers(final String queryCondition, final OnResponseListener listener) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Names and values pair up by position; the query asks for page 1 with up to
                    // 100 entries.
                    String[] arrValueNames = new String[]{"currentUserID", "currentUserName", "password", "userNameOrResNameToQuery", "pageNum", "pageSize"};
                    Object[] arrValue = new Object[]{CachedData.getInstance().getLoginUserInfo().getUserID(), CachedData.getInstance().getLoginUserInfo().getUserAccount(),
                            CachedData.getInstance().getLoginUserInfo().getPassword(), queryCondition, 1, 100};
                    // Uses the second web service port, while queryConsoles uses the first port on
                    // the same host; a non-SoapPrimitive result fails the cast and lands in the
                    // catch.
                    SoapPrimitive response = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(WebServiceSoapAction, "http://" + AppConfig.getPttServerIp() + ":" + AppConfig.getWebService2Port() + "", "QueryUsers", arrValueNames, arrValue);
                    Log.i(TAG, "res " + response.toString());
                    if (listener != null) {
                        listener.onResponse(response.toString());
                    }
                } catch (Exception e) {
                    // Any failure, including a null response that throws on toString, reaches the
                    // listener as null, so listeners must treat null as an error.
                    LogHelper.write("queryUsers exp:", e.toString());
                    if (listener != null) {
                        listener.onResponse(null);
                    }
                }
            }
        });
    }


    public void queryConsoles(final WebServiceHelper.OnResponseListener listener) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] arrValueNames = new String[]{"username", "online", "offline"};
                    // Sends online as true and offline as false for the logged-in account.
                    Object[] arrValue = new Object[]{CachedData.getInstance().getLoginUserInfo().getUserAccount(), true, false};
                    SoapPrimitive response = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(WebServiceSoapAction,
                            "http://" + AppConfig.getPttServerIp() + ":" + AppConfig.getWebServicePort() + "", "getAdminAccounts", arrValueNames, arrValue);
                    Log.i(TAG, "res " + response.toString());
                    if (listener != null)
                        listener.onResponse(response.toString());
                } catch (Exception e) {
                    LogHelper.write("TEST", e.toString());
                    if (listener != null) {
                        listener.onResponse(null);
                    }
                }

            }
        });
    }

    /**
     * Receives the response text on a pool thread, or null when the call failed.
     */
    public interface OnResponseListener {
        void onResponse(String response);
    }
}
