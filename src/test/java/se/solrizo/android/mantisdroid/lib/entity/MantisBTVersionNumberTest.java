/*
 * Checks that version numbers compare part by part as numbers, and that a suffix after the build
 * number changes neither equality nor the hash.
 */
package se.solrizo.android.mantisdroid.lib.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MantisBTVersionNumberTest {

    /**
     * A positive result means a is the later version.
     */
    private static int compare(String a, String b) {
        return new MantisBTVersionNumber(a).compareTo(new MantisBTVersionNumber(b));
    }

    @Test
    public void ordersByMajorThenMinorThenBuildAsNumbers() {
        assertTrue(compare("2.0.0", "1.99.99") > 0);
        // Numeric order: 10 > 9 puts 1.10.0 above 1.9.5, although as text "1.1" sorts below "1.9".
        assertTrue(compare("1.10.0", "1.9.5") > 0);
        assertTrue(compare("1.2.10", "1.2.9") > 0);
        assertTrue(compare("1.2.3", "1.3.0") < 0);
        assertTrue(compare("1.2.3", "2.2.3") < 0);
        assertTrue(compare("1.2.2", "1.2.3") < 0);
        assertEquals(0, compare("1.2.3", "1.2.3"));
    }

    @Test
    public void buildSuffixIsIgnoredAndEqualVersionsHashAlike() {
        MantisBTVersionNumber dev = new MantisBTVersionNumber("2.26.0-dev");
        MantisBTVersionNumber release = new MantisBTVersionNumber("2.26.0");
        // "2.26.0-dev" equals "2.26.0", so both land in the same hash bucket.
        assertEquals(release, dev);
        assertEquals(release.hashCode(), dev.hashCode());
        assertNotEquals(release, new MantisBTVersionNumber("2.26.1"));
    }
}
