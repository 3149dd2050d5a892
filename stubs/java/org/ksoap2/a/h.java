// Stand-in for ksoap2-android's SoapObject (called here under its obfuscated name org.ksoap2.a.h):
// the outgoing SOAP method, i.e. its namespace, its name and its parameters in call order.
package org.ksoap2.a;

import java.util.ArrayList;
import java.util.List;

public class h {
    public final String namespace;
    public final String name;
    public final List<String> names = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();

    public h(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** addProperty: one child element of the method element; the value is sent as its text. */
    public h b(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }
}
