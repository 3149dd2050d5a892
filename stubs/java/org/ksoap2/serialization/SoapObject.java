// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject: the outgoing SOAP method,
// i.e. its namespace, its name and its parameters in call order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    public final String namespace;
    public final String name;
    public final List<String> names = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** One child element of the method element; the value is sent as its text. */
    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }
}
