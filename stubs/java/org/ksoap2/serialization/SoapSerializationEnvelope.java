// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: holds the
// outgoing method (bodyOut / setOutputSoapObject, from org.ksoap2.SoapEnvelope) and, after the
// transport call, the response value (getResponse()). Field dotNet is the .NET-style flag; this
// client always writes .NET style.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The value read by the last call, or null when the reply had no result element. */
    public Object getResponse() {
        return response;
    }

    /** Used by the transport to store the parsed reply. */
    public void setResponse(Object response) {
        this.response = response;
    }
}
