/*
 * Checks the update helpers: versions compare numerically and anything that is not a plain dotted
 * number is never newer, links must be https on the vendor host, and string fields with escapes
 * are read out of the version file's JSON.
 */
package solvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {
    @Test
    void versionsCompareNumericallyAndMalformedOnesAreNeverNewer() {
        assertTrue(UpdateChecker.isNewerThan("1.3.9", "1.3.10"));
        assertTrue(UpdateChecker.isNewerThan("1.3.9", "1.4"));
        assertFalse(UpdateChecker.isNewerThan("1.3.9", "1.3.8"));
        assertFalse(UpdateChecker.isNewerThan("1.3.9", "1.3.9.0"));
        for (String bad : new String[] { null, "", " ", "1.4-beta", "v1.4", "1..4" }) {
            assertFalse(UpdateChecker.isNewerThan("1.3.9", bad), bad);
        }
    }

    @Test
    void onlyHttpsLinksOnTheVendorHostAreTrusted() {
        assertTrue(UpdateChecker.isTrustedUrl("https://vendor.example/edges-and-ledges/download"));
        assertTrue(UpdateChecker.isTrustedUrl("https://downloads.vendor.example/x"));
        for (String bad : new String[] { null, "http://vendor.example/x", "https://vendor.example.other.com/x",
                "https://evilvendor.example/x", "https://vendor.example@other.com/x", "not a url" }) {
            // The userinfo case parses with host other.com; evilvendor.example fails because only
            // the exact host or a ".vendor.example" ending passes; plain http is refused before
            // any host check.
            assertFalse(UpdateChecker.isTrustedUrl(bad), bad);
        }
    }

    @Test
    void fieldsAreReadFromTheVersionFile() {
        // In this Java literal, url holds the JSON escapes \" and \\, which come back as a quote
        // and a single backslash.
        String body = "{\"latest\": \"1.4.0\", \"url\":\"https://vendor.example/a\\\"b\\\\c\"}";
        assertEquals("1.4.0", UpdateChecker.extractJsonField(body, "latest"));
        assertEquals("https://vendor.example/a\"b\\c", UpdateChecker.extractJsonField(body, "url"));
        assertNull(UpdateChecker.extractJsonField(body, "notes"));
        assertNull(UpdateChecker.extractJsonField(null, "latest"));
    }
}
