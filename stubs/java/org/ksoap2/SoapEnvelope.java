// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope, base of SoapSerializationEnvelope: the
// SOAP version (VER11 is SOAP 1.1) and the outgoing method.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public final int version;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object body) {
        bodyOut = body;
    }
}
