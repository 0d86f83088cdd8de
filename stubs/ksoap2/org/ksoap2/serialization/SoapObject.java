// Stand-in for ksoap2's SoapObject, written for this project from its callers; not the library's code.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A struct (or an RPC call) typed (namespace, name), with named properties in insertion order.
 * Property values are String, Integer, Boolean, SoapObject, SoapPrimitive, List (in replies) or null.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<>();
    final List<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
    }

    /** The first property with this name, or null when there is none. */
    public Object getPropertySafely(String name) {
        return getPropertySafely(name, null);
    }

    /** The first property with this name, or defaultValue when there is none. */
    public Object getPropertySafely(String name, Object defaultValue) {
        int i = propertyNames.indexOf(name);
        return i < 0 ? defaultValue : propertyValues.get(i);
    }

    /** The property's toString(), or "" when it is absent or null. */
    public String getPropertySafelyAsString(String name) {
        Object value = getPropertySafely(name);
        return value == null ? "" : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(name)).append('{');
        for (int i = 0; i < propertyNames.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
