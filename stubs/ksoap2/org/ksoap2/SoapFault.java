// Stand-in for ksoap2's SoapFault, written for this project from its callers; not the library's code.
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault reply; getMessage() is its faultstring.
 */
public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
