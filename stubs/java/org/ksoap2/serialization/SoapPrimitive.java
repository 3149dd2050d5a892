// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive: the response value the
// SOAP client (org.ksoap2.transport.HttpTransportSE) hands back; holds the text of the result
// element; toString() returns that text.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String text;

    public SoapPrimitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
