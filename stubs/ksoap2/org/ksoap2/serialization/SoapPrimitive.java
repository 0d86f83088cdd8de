// Stand-in for ksoap2's SoapPrimitive, written for this project from its callers; not the library's code.
package org.ksoap2.serialization;

/**
 * A simple typed value; the type is (namespace, name), toString() is the text.
 */
public class SoapPrimitive {
    final String namespace;
    final String name;
    final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
