// Stand-in for ksoap2's HttpTransportSE, written for this project from its callers; not the library's code.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends a SOAP 1.1 request by HTTP POST and reads the reply into the envelope.
 */
public class HttpTransportSE {
    /**
     * Thirty seconds here; ksoap2's transports default to twenty.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT_MILLIS);
    }

    HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * A Fault reply (HTTP 500) goes into the envelope; any other non-2xx status is an IOException,
     * an unreadable reply an XmlPullParserException.
     */
    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The action is always wrapped in double quotes; ksoap2 sends it as given and
            // substitutes an empty quoted string only for null.
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                envelope.write(out);
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_INTERNAL_ERROR && connection.getErrorStream() != null) {
                try (InputStream in = connection.getErrorStream()) {
                    envelope.parse(in);
                } catch (XmlPullParserException e) {
                    throw new IOException("HTTP 500 without a SOAP Fault: " + e.getMessage());
                }
            } else if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            } else {
                try (InputStream in = connection.getInputStream()) {
                    envelope.parse(in);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
