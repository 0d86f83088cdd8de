// Stand-in for ksoap2's HeaderProperty, written for this project from its callers; not the library's code.
package org.ksoap2;

/**
 * An extra HTTP request header.
 */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
