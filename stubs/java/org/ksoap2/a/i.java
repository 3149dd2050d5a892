// Stand-in for ksoap2-android's response value type (called here under its obfuscated name
// org.ksoap2.a.i): holds the text of the result element; toString() returns that text.
package org.ksoap2.a;

public class i {
    private final String text;

    public i(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
