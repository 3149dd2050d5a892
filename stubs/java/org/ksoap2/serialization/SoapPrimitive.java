// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive: the response value the
// SOAP client (org.ksoap2.b.a_2) hands back; toString() returns the text of the result element.
package org.ksoap2.serialization;

public class SoapPrimitive extends org.ksoap2.a.i {
    public SoapPrimitive(String text) {
        super(text);
    }
}
