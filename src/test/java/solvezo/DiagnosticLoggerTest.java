/*
 * Checks the logger against a temporary user.home. The path is fixed at construction, but no
 * directory exists before the first line, and each line starts with a millisecond timestamp. Once
 * a write leaves the file over MAX_BYTES, the next write truncates it.
 */
package solvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticLoggerTest {
    @Test
    void linesAreAppendedOnlyOnceWrittenAndTheFileRestartsPastItsCap(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        DiagnosticLogger logger = new DiagnosticLogger();
        Path log = home.resolve(".edges-and-ledges/diagnostic.log");
        assertEquals(log.toAbsolutePath().toString(), logger.getLogPath());
        assertFalse(Files.exists(log.getParent()));

        logger.appendLine("first");
        logger.appendLine("second");
        List<String> lines = Files.readAllLines(log);
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} second"), lines.get(1));

        // This line alone takes the file past 1 MiB, so the size check made before writing "after
        // the cap" chooses truncation, and only that line remains.
        logger.appendLine("x".repeat((int) DiagnosticLogger.MAX_BYTES));
        logger.appendLine("after the cap");
        lines = Files.readAllLines(log);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith(" after the cap"));
    }
}
