/*
 * Sends SOAP 1.1 remote calls through ksoap2 and returns the service's reply. WebServiceAction
 * packs an integer action code and a JSON string into the generic call and wraps the reply text in
 * an ActionResult. Both generic call forms build an RPC object in one fixed namespace, put it in a
 * .NET-flavoured envelope, post it over HTTP and return the envelope's response. The String-valued
 * form logs through LogHelper and turns any failure into null; the Object-valued form logs through
 * Log.i and lets failures reach the caller.
 */
package com.evrelin.util;

import android.util.Log;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceRunTime 
{
    private static final String WebServiceNameSpace = "http://www.vendor.example/";
    private static final String WebServiceSoapAction = "http://www.vendor.example/IWebService/";
    private static final String WebServiceMethod_WebServiceAction = "WebServiceAction";

    protected static ActionResult WebServiceAction(String urllink, int action, String jsonstr)
    {
		Object response = null;
        // The action code travels as text, so an action of 5 is sent as the property "action" with
        // value "5", next to "jsonstr".
        response = DoWebserviceMethod(urllink, WebServiceMethod_WebServiceAction,
        	new String[]{"action", "jsonstr"},
        	new String[]{String.valueOf(action), jsonstr});
        return new ActionResult(response.toString());
    }
    protected static Object DoWebserviceMethod(String urllink, String action, String[] elements, String[] values)
    {
    	// Supplies the default SOAP action prefix, so a call to method WebServiceAction sends the
    	// header prefix followed by "WebServiceAction".
    	return DoWebserviceMethod(WebServiceSoapAction, urllink, action, elements, values); 
    }
    protected static Object DoWebserviceMethod(String webServiceSoapAction, String urllink, String action, String[] elements, String[] values)
    {
        try
        {
            SoapObject rpc = new SoapObject(WebServiceNameSpace, action);
            // Names and values are paired by index, so elements needs at least as many entries as
            // values; a shorter elements array throws inside the try and the call returns null.
            if (values != null && values.length > 0)
            	for(int i = 0; i < values.length; i++)
            		rpc.addProperty(elements[i], values[i]);

            // SOAP 1.1 envelope
            SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            env.bodyOut = rpc;
            // With dotNet set, ksoap2 writes the envelope in the form .NET SOAP services expect.
            env.dotNet = true;
            env.setOutputSoapObject(rpc);

            // The transport timeout is 10000 milliseconds.
            HttpTransportSE ht = new HttpTransportSE(urllink, 10000);
            ht.debug = true;
            LogHelper.write("TEST", "url: " + urllink);
            LogHelper.write("TEST", "webServiceSoapAction: " + webServiceSoapAction);
            LogHelper.write("TEST", "methodname: " + action);
            if (elements != null)	for (String p_name : elements) 		LogHelper.write("TEST","paramname: " + p_name);
            if (values != null) 	for (String p_value : values)		LogHelper.write("TEST","paramvalues: " + p_value);
            // The SOAP action header is the prefix joined directly to the method name, with no
            // separator added.
            ht.call(webServiceSoapAction + action, env);
            // A response that is not of type SoapPrimitive fails this cast, which also ends in null.
            LogHelper.write("TEST", "response: " +((SoapPrimitive) env.getResponse()).toString());
        	return env.getResponse();
        }
        catch (Exception e)
        {
        	// Network, parsing, indexing and cast failures all land here, so callers cannot tell
        	// them apart and receive only null.
        	LogHelper.write("DoWebservice", e.toString());
        	return null;
        }
    }
    
    /**
     * Unlike the String overload, values may be any objects, and IOException,
     * XmlPullParserException and runtime errors such as a failed cast of the response are thrown
     * to the caller. Logging happens only after the call succeeds.
     */
    public static Object DoWebserviceMethod(String webServiceSoapAction, String urllink, String action, String[] elements, Object[] values) throws IOException, XmlPullParserException
    {
        SoapObject rpc = new SoapObject(WebServiceNameSpace, action);
        if (values != null && values.length > 0)
        	for(int i = 0; i < values.length; i++)
        		rpc.addProperty(elements[i], values[i]);

        // SOAP 1.1 envelope
        SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        env.bodyOut = rpc;
        env.dotNet = true;
        env.setOutputSoapObject(rpc);

        HttpTransportSE ht = new HttpTransportSE(urllink, 10000);
        ht.debug = true;
        ht.call(webServiceSoapAction+action, env);
        
        Log.i("TEST","url: "+urllink);
        Log.i("TEST","webServiceSoapAction: "+webServiceSoapAction);
        Log.i("TEST","methodname: "+action);
        if (elements != null)	for (String p_name : elements) 		Log.i("TEST","paramname: "+p_name);
        if (values != null) 	for (Object p_value : values)		Log.i("TEST","paramvalues: "+p_value);
    	Log.i("TEST","response: "+((SoapPrimitive)env.getResponse()).toString());
        return env.getResponse();
    }
}
