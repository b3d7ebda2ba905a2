package solvezo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * The anonymous install id sent with the version check: a random UUID kept in
 * {@code <user.home>/.edges-and-ledges/install-id}.
 */
public final class InstallId {
    private InstallId() {}

    /** Longest id that is sent. */
    static final int MAX_LENGTH = 64;

    /** The stored id, created there on first use; "" when it cannot be read or stored. */
    public static String getOrCreateId() {
        try {
            Path file = Paths.get(System.getProperty("user.home"), ".edges-and-ledges", "install-id");
            if (Files.isRegularFile(file)) {
                // A stored id is passed through sanitizeId, so a hand-edited file can shrink to ""
                // instead of being replaced with a new id.
                return sanitizeId(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim());
            }
            // A random UUID string has only hex digits and '-' and 36 characters, so it already
            // passes sanitizeId.
            String id = UUID.randomUUID().toString();
            Files.createDirectories(file.getParent());
            // If this write fails, the catch returns "" and the next call generates a different
            // id.
            Files.write(file, id.getBytes(StandardCharsets.UTF_8));
            return id;
        } catch (Exception e) {
            return "";
        }
    }

    /** Only letters, digits and '-', at most {@link #MAX_LENGTH} characters; "" for null. */
    public static String sanitizeId(String id) {
        if (id == null) return "";
        // Cleaning happens before truncation, so removed characters do not count toward
        // MAX_LENGTH; "ab_cd" becomes "abcd".
        String cleaned = id.replaceAll("[^A-Za-z0-9-]", "");
        return cleaned.length() > MAX_LENGTH ? cleaned.substring(0, MAX_LENGTH) : cleaned;
    }
}
