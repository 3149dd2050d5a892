// Stand-in for ksoap2-android's SoapSerializationEnvelope (called here under its obfuscated name
// org.ksoap2.a.j): holds the outgoing method (field b / a(Object)) and, after the transport call,
// the response value (a()). Field p is the .NET-style flag; this client always writes .NET style.
package org.ksoap2.a;

public class j {
    public static final int VER11 = 110;
    public final int version;
    public Object b;
    public boolean p;
    Object response;

    public j(int version) {
        this.version = version;
    }

    /** setOutputSoapObject */
    public void a(Object body) {
        b = body;
    }

    /** getResponse: the value read by the last call, or null when the reply had no result element. */
    public Object a() {
        return response;
    }

    /** Used by the transport to store the parsed reply. */
    public void setResponse(Object response) {
        this.response = response;
    }
}
