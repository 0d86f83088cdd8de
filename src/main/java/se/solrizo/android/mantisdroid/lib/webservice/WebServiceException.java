/*
 * Wraps a web service error and derives a shorter message from its cause's text: the part after
 * "Error Description:", narrowed to the text between faultstring and faultactor when they appear
 * in that order.
 */
package se.solrizo.android.mantisdroid.lib.webservice;

import android.util.Log;

public class WebServiceException extends Exception {    
    private static final long serialVersionUID = -1545933581219322574L;
    private static final String ERROR_DESCRIPTION = "Error Description:";
    private static final String FAULTACTOR = "faultactor";
    private static final String FAULTSTRING = "faultstring";
    /**
     * Stays empty when there is no cause or its message is null, so getMessage never returns null.
     */
    private String message = "";
    
    public WebServiceException() {
    }

    public WebServiceException(Throwable t) {
        super(t);
        String m = t.getMessage();
        if (m != null) {
            int start = m.indexOf(ERROR_DESCRIPTION);
            if (start >= 0) {
                m = m.substring(start + ERROR_DESCRIPTION.length()).trim();
            }       
            int faultStart = m.indexOf(FAULTSTRING);
            if (faultStart >= 0) {
                // Searched from the string's start, so a faultactor before faultstring fails the
                // check below and leaves m unchanged.
                int end = m.indexOf(FAULTACTOR);
                // Keep only the text between the fault string and the fault actor
                if (end >= faultStart + FAULTSTRING.length()) {
                    m = m.substring(faultStart + FAULTSTRING.length(), end).trim();
                }
            }
            
            this.message = m;
        }
        
        Log.d("WebServiceException", "Exception occured: " + message);
    }

    @Override
    public String getMessage() {
        return message;
    }
}
