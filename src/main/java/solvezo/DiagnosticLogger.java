package solvezo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The optional diagnostic log: one line per refresh in
 * {@code <user.home>/.edges-and-ledges/diagnostic.log}, started afresh past {@link #MAX_BYTES}.
 * Nothing is written until the first line.
 */
public final class DiagnosticLogger {
    /** Size past which the log is started afresh. */
    static final long MAX_BYTES = 1024 * 1024;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Path logPath;

    public DiagnosticLogger() {
        // The path is resolved once, so changing user.home after construction does not move the
        // log.
        logPath = Paths.get(System.getProperty("user.home"), ".edges-and-ledges", "diagnostic.log")
            .toAbsolutePath();
    }

    public String getLogPath() {
        return logPath.toString();
    }

    /** Appends {@code line} behind a local timestamp; an I/O error is swallowed. */
    public synchronized void appendLine(String line) {
        try {
            // Created on every call, so the directory may be removed while running and the next
            // line recreates it.
            Files.createDirectories(logPath.getParent());
            // The size is checked before this write, so the file can pass MAX_BYTES by up to one
            // line, and the line that triggers truncation becomes the first line of the new log.
            boolean full = Files.exists(logPath) && Files.size(logPath) > MAX_BYTES;
            Files.write(logPath,
                (LocalDateTime.now().format(STAMP) + " " + line + System.lineSeparator())
                    .getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                full ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
        } catch (Exception e) {
            // the log must never break a refresh
        }
    }
}
