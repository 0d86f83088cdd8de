/*
 * Checks that WebServiceException turns a wrapped exception's message into just its fault text,
 * trimmed, and keeps a plain message unchanged.
 */
package se.solrizo.android.mantisdroid.lib.webservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceExceptionTest {

    /**
     * Wraps the text in a plain Exception so that only its message reaches the constructor.
     */
    private static String trimmed(String message) {
        return new WebServiceException(new Exception(message)).getMessage();
    }

    @Test
    public void messageIsTrimmedToTheFaultText() {
        assertEquals("Access denied", trimmed("SOAP fault. Error Description:  Access denied "));
        assertEquals("Issue #9 not found", trimmed("faultcode Client faultstring Issue #9 not found faultactor x"));
        // The description marker is applied first, so only the fault string after it survives.
        assertEquals("Bad id", trimmed("faultstring old Error Description: faultstring Bad id faultactor server"));
        // an actor before the fault string leaves the text after the description as it is
        assertEquals("faultactor a faultstring b", trimmed("Error Description: faultactor a faultstring b"));
        assertEquals("Connection refused", trimmed("Connection refused"));
        // A null message yields an empty string, not null.
        assertEquals("", trimmed(null));
    }
}
