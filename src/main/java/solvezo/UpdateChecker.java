package solvezo;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure helpers for the update check: reading the version file, comparing versions,
 * vetting the download link and wording the update label.
 */
public final class UpdateChecker {
    private UpdateChecker() {}

    /** Host the download link must be on (or a subdomain of it). */
    static final String TRUSTED_HOST = "vendor.example";

    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

    /** The string value of {@code key} in a flat JSON object, with {@code \"} and {@code \\}
     *  unescaped; {@code null} when the body is null or the key is missing. */
    public static String extractJsonField(String json, String key) {
        if (json == null || key == null) return null;
        // Pattern.quote makes regex characters in the key match literally. An escaped pair such as
        // \" is consumed as one unit, so it does not end the value. Only the first match counts,
        // and a non-string value (number, object) gives null.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
            .matcher(json);
        if (!m.find()) return null;
        // Only \" and \\ are unescaped, so a\"b becomes a"b, while \n stays as a backslash
        // followed by n.
        return m.group(1).replaceAll("\\\\([\"\\\\])", "$1");
    }

    /** True only when {@code candidate} is a dotted version numerically greater than
     *  {@code current}; missing parts count as 0. */
    public static boolean isNewerThan(String current, String candidate) {
        long[] cur = parseVersion(current);
        long[] cand = parseVersion(candidate);
        if (cur == null || cand == null) return false;
        // The shorter version is padded with zeros: 1.2 against 1.2.0 is not newer, and 1.10 is
        // newer than 1.2 because the parts compare as numbers.
        for (int i = 0; i < Math.max(cur.length, cand.length); i++) {
            long a = i < cur.length ? cur[i] : 0;
            long b = i < cand.length ? cand[i] : 0;
            if (a != b) return b > a;
        }
        return false;
    }

    /** The numeric parts of a dotted version, or {@code null} when it is not one. */
    private static long[] parseVersion(String v) {
        // Only digits and dots pass after trimming, so "v1.2" and "1.2-beta" both give null and
        // isNewerThan returns false.
        if (v == null || !VERSION_PATTERN.matcher(v.trim()).matches()) return null;
        String[] parts = v.trim().split("\\.");
        long[] out = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) out[i] = Long.parseLong(parts[i]);
        } catch (NumberFormatException e) {
            // A part too long for a long also ends up here, so that version is never reported as
            // newer.
            return null;
        }
        return out;
    }

    /** True only for an {@code https} URL whose host is {@link #TRUSTED_HOST} or a subdomain of it. */
    public static boolean isTrustedUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url.trim());
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
            // Locale.ROOT keeps case folding independent of the default locale.
            host = host.toLowerCase(Locale.ROOT);
            // The leading dot means a host like xvendor.example fails while a.vendor.example
            // passes.
            return host.equals(TRUSTED_HOST) || host.endsWith("." + TRUSTED_HOST);
        } catch (Exception e) {
            return false;
        }
    }

    /** Text of the update link label, e.g. "v1.3.9 · update available: v1.4.0". */
    public static String updateMessage(String latest) {
        return "v" + SolveZoHelpers.VERSION + " · update available: v" + latest;
    }
}
