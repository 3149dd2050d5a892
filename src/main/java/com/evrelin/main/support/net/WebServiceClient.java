/*
 * Runs SOAP queries against the PTT server on a cached thread pool and reports each outcome
 * through a ResultCallback. Each query reads the logged-in user from SessionState, builds the WSDL
 * address from AppConfig and calls WebServiceRunTime.DoWebserviceMethod. The callback then gets
 * the SoapPrimitive's string form on the worker thread, or null on any exception.
 */
package com.evrelin.main.support.net;

import android.util.Log;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.util.LogHelper;
import com.evrelin.util.WebServiceRunTime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.serialization.SoapPrimitive;

public class WebServiceClient {

    /**
     * Created lazily by getInstance on first use and never cleared afterwards.
     */
    private static WebServiceClient instance;

    private ExecutorService executor = null;

    private WebServiceClient() {
        // A cached pool starts threads as needed, so overlapping queries run in parallel and can
        // complete in any order.
        executor = Executors.newCachedThreadPool();
    }

    public static WebServiceClient getInstance() {
        if (instance == null)
            instance = new WebServiceClient();

        return instance;
    }

    public interface ResultCallback {
        void onResult(String result);
    }

    public void queryUsers(final String userOrResName, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Names and values are matched by position, so both arrays must keep the same
                    // order and length. Results are requested as page 1 with up to 100 entries.
                    String[] propertyNames = {"currentUserID", "currentUserName", "password", "userNameOrResNameToQuery","pageNum", "pageSize"};
                    Object[] prooertyValues = {SessionState.getInstance().getUserInfo().getUserID(),
                            SessionState.getInstance().getUserInfo().getUserAccount(),
                            SessionState.getInstance().getUserInfo().getPassword(),
                            userOrResName, 1, 100};

                    // QueryUsers goes to the WebService2 port, while getAdminAccounts below uses
                    // the WebService port.
                    SoapPrimitive ob = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod("http://www.pttvendor.example/PttService2/",
                            "http://" + AppConfig.getPttServerIp() + ":" + AppConfig.getWebService2Port() + "/PttService?wsdl",
                            "QueryUsers", propertyNames, prooertyValues);
                    Log.i("WebServiceHelper", "res " + ob.toString());
                    if (callback != null) {
                        callback.onResult(ob.toString());
                    }
                } catch (Exception e) {
                    LogHelper.write("queryUsers exp:", e.toString());
                    // A failed cast to SoapPrimitive, a null user from SessionState and a service
                    // error all end here, so callers must treat null as failure.
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    public void queryConsoles(final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] propertyNames = {"username", "online", "offline"};
                    // Sends online as true and offline as false, together with the current account
                    // name.
                    Object[] prooertyValues = {SessionState.getInstance().getUserInfo().getUserAccount(), true, false};

                    SoapPrimitive ob = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod("http://www.pttvendor.example/PttService2/",
                            "http://" + AppConfig.getPttServerIp() + ":" + AppConfig.getWebServicePort() + "/PttService?wsdl",
                            "getAdminAccounts", propertyNames, prooertyValues);
                    Log.i("WebServiceHelper", "res " + ob.toString());
                    if (callback != null) {
                        callback.onResult(ob.toString());
                    }
                } catch (Exception e) {
                    LogHelper.write("TEST", e.toString());
                    if (callback != null) {
                        callback.onResult(null);
                    }

                }
            }
        });
    }
}
