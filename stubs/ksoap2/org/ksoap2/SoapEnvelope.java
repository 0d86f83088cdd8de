// Stand-in for ksoap2's SoapEnvelope, written for this project from its callers; not the library's code.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the envelopes a transport sends: writes the request and reads the reply.
 */
public abstract class SoapEnvelope {
    /** SOAP 1.1, the only version supported. */
    public static final int VER11 = 110;

    /** Writes the request envelope as UTF-8 XML. */
    public abstract void write(OutputStream out) throws IOException;

    /** Reads a reply envelope; a Fault is kept and thrown later by the subclass. */
    public abstract void parse(InputStream in) throws IOException, XmlPullParserException;
}
