/*
 * Runs with user.home in a temp dir: the first call stores a 36-character UUID that a second call
 * reads back, and sanitizeId keeps letters, digits and dashes, capped at 64 characters.
 */
package solvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallIdTest {
    @Test
    void idIsCreatedOnceAndReadBack(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        String id = InstallId.getOrCreateId();
        assertTrue(id.matches("[0-9a-f-]{36}"), id);
        assertEquals(id, Files.readString(home.resolve(".edges-and-ledges/install-id")).trim());
        assertEquals(id, InstallId.getOrCreateId());
    }

    @Test
    void sanitizingKeepsLettersDigitsAndDashesUpTo64() {
        // The space, slash, question mark and trailing newline are dropped, leaving "ab-12".
        assertEquals("ab-12", InstallId.sanitizeId("a b/-1?2\n"));
        assertEquals(64, InstallId.sanitizeId("x".repeat(80)).length());
        assertEquals("", InstallId.sanitizeId(null));
    }
}
