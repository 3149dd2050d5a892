/*
 * Registers a user with the video recording web service through the inherited SOAP helper, and
 * reports success only when the service answers "1".
 */
package com.evrelin.media;

import android.text.TextUtils;

import com.evrelin.core.AppConfig;

public class WebServiceRunTime  extends com.evrelin.util.WebServiceRunTime{
    private static final String WebServiceMethod_AddVideoUser = "AddVideoUser";
    private static final String WebServiceSoapAction_Video = "http://www.vendor.example/IAndroidWebService/";// Webservice接口调取方法参数

    public static boolean DoAddVideoUserAccount(String username) throws Exception {
        // A null or empty name returns false without making any network call.
        if (TextUtils.isEmpty(username))
            return false;
        String[] paramnames = {"username"};
        String[] paramvalues = {username};
        Object retobj = DoWebserviceMethod(WebServiceSoapAction_Video, AppConfig.getVideoRecordServiceUrl(), WebServiceMethod_AddVideoUser, paramnames, paramvalues);
        // A null reply, or any text other than "1", gives false; for example, a reply of "0"
        // returns false.
        return retobj != null && retobj.toString().equalsIgnoreCase("1");
    }



}
