// Stand-in for ksoap2's HttpsTransportSE, written for this project from its callers; not the library's code.
package org.ksoap2.transport;

/**
 * HttpTransportSE for https://host:port + file. The connection is an HttpsURLConnection and so uses
 * its default socket factory and hostname verifier.
 */
public class HttpsTransportSE extends HttpTransportSE {

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
    }
}
