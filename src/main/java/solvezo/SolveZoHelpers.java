package solvezo;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure helpers for the volume node marker: settings strings, high/low volume node
 * detection, CSV rows, and symbol and time-zone utilities.
 */
public final class SolveZoHelpers {
    private SolveZoHelpers() {}

    /** Display version. */
    public static final String VERSION = "1.3.9";

    /** CSV header. */
    public static final String CSV_HEADER =
        "Description,Symbol,Price Level,Note,Foreground Color,Background Color,Text Alignment,Draw Note Price Horizontal Line";

    /** Path of the merged CSV holding every instrument's rows. */
    public static final String MERGED_CSV_PATH = "/hvn_levels.csv";

    /** Prefix of the per-instrument CSV paths: {@code /hvn_levels_<symbol>.csv}. */
    public static final String INSTRUMENT_CSV_PREFIX = "/hvn_levels_";

    /**
     * Its fields are mutable, so it is never handed out; callers only get copies from
     * copyDefaultSettings.
     */
    private static final Settings DEFAULT_SETTINGS = new Settings(5, 5, 0, 4.0, 3.0, 6, 4);

    /** Node detection parameters, serialized as a compact key=value string. */
    public static final class Settings {
        public int hvnDistance, lvnDistance, lvnThresholdPct;
        public double lvnFlankRatio, hvnProminenceRatio;
        public int hvnMaxNodes, lvnMaxNodes;

        public Settings() {}
        public Settings(int hvnDistance, int lvnDistance, int lvnThresholdPct,
                        double lvnFlankRatio, double hvnProminenceRatio,
                        int hvnMaxNodes, int lvnMaxNodes) {
            this.hvnDistance = hvnDistance;
            this.lvnDistance = lvnDistance;
            this.lvnThresholdPct = lvnThresholdPct;
            this.lvnFlankRatio = lvnFlankRatio;
            this.hvnProminenceRatio = hvnProminenceRatio;
            this.hvnMaxNodes = hvnMaxNodes;
            this.lvnMaxNodes = lvnMaxNodes;
        }

        /**
         * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
         * the boxed Double hashing in hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Settings)) return false;
            Settings s = (Settings) o;
            return hvnDistance == s.hvnDistance
                && lvnDistance == s.lvnDistance
                && lvnThresholdPct == s.lvnThresholdPct
                && Double.compare(lvnFlankRatio, s.lvnFlankRatio) == 0
                && Double.compare(hvnProminenceRatio, s.hvnProminenceRatio) == 0
                && hvnMaxNodes == s.hvnMaxNodes
                && lvnMaxNodes == s.lvnMaxNodes;
        }

        @Override
        public int hashCode() {
            return Objects.hash(hvnDistance, lvnDistance, lvnThresholdPct,
                lvnFlankRatio, hvnProminenceRatio, hvnMaxNodes, lvnMaxNodes);
        }
    }

    /** Default detection parameters. */
    public static Settings defaultSettings() {
        return copyDefaultSettings();
    }

    /** Tighter parameter set: smaller distances, lower strengths and more nodes. */
    public static Settings compactSettings() {
        return new Settings(4, 4, 0, 3.0, 2.5, 8, 5);
    }

    /** An independent copy of the default settings. */
    public static Settings copyDefaultSettings() {
        return new Settings(
            DEFAULT_SETTINGS.hvnDistance, DEFAULT_SETTINGS.lvnDistance, DEFAULT_SETTINGS.lvnThresholdPct,
            DEFAULT_SETTINGS.lvnFlankRatio, DEFAULT_SETTINGS.hvnProminenceRatio,
            DEFAULT_SETTINGS.hvnMaxNodes, DEFAULT_SETTINGS.lvnMaxNodes);
    }

    /** Serializes a {@link Settings} to {@code "hd=5;ld=5;lt=0;lf=4.0;hp=3.0;hm=6;lm=4"}. */
    public static String formatSettings(Settings s) {
        if (s == null) return "";
        // Locale.US keeps '.' as the decimal point, which is the only form Double.parseDouble in
        // parseSettings accepts.
        return String.format(Locale.US, "hd=%d;ld=%d;lt=%d;lf=%s;hp=%s;hm=%d;lm=%d",
            s.hvnDistance, s.lvnDistance, s.lvnThresholdPct,
            formatNumber(s.lvnFlankRatio), formatNumber(s.hvnProminenceRatio),
            s.hvnMaxNodes, s.lvnMaxNodes);
    }

    /**
     * Parses a settings string back into a {@link Settings}, starting from {@code base}
     * (so a partial string overrides only what it names). Malformed or empty input
     * returns a copy of {@code base}; unknown keys are ignored. Every numeric field is
     * guarded independently, so one bad value never discards the others.
     */
    public static Settings parseSettings(String input, Settings base) {
        // A null base starts from a Settings with every field zero.
        Settings from = base != null ? base : new Settings();
        // Works on a copy, so the caller's base is never modified.
        Settings out = new Settings(from.hvnDistance, from.lvnDistance, from.lvnThresholdPct,
            from.lvnFlankRatio, from.hvnProminenceRatio, from.hvnMaxNodes, from.lvnMaxNodes);
        if (input == null || input.trim().isEmpty()) return out;
        for (String kv : input.split(";")) {
            int eq = kv.indexOf('=');
            // Skips pieces with no '=' and pieces with an empty key such as "=5". A repeated key
            // keeps its last valid value.
            if (eq <= 0) continue;
            String key = kv.substring(0, eq).trim();
            String val = kv.substring(eq + 1).trim();
            try {
                switch (key) {
                    case "hd": out.hvnDistance = Integer.parseInt(val); break;
                    case "ld": out.lvnDistance = Integer.parseInt(val); break;
                    case "lt": out.lvnThresholdPct = Integer.parseInt(val); break;
                    case "lf": out.lvnFlankRatio = Double.parseDouble(val); break;
                    case "hp": out.hvnProminenceRatio = Double.parseDouble(val); break;
                    case "hm": out.hvnMaxNodes = Integer.parseInt(val); break;
                    case "lm": out.lvnMaxNodes = Integer.parseInt(val); break;
                    default: break;
                }
            } catch (NumberFormatException ignored) {
                // keep the inherited (base) value for this field
            }
        }
        return out;
    }

    /** Whole numbers get one decimal, others their default rendering. */
    private static String formatNumber(double v) {
        // 4 becomes "4.0" and 2.5 stays "2.5". NaN and the infinities go to "%s", and
        // Double.parseDouble reads that text back.
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            return String.format(Locale.US, "%.1f", v);
        }
        return String.format(Locale.US, "%s", v);
    }

    /** Average traded volume per price level on the map. */
    public static double averageVolume(TreeMap<Integer, Long> levels) {
        // A null or empty map gives 0, and the callers treat 0 as "no adaptive limit".
        if (levels == null || levels.isEmpty()) return 0;
        long sum = 0;
        for (long v : levels.values()) sum += v;
        return (double) sum / levels.size();
    }

    /**
     * HVN minimum volume for the given mode.
     *
     * <ul>
     *   <li>{@code HVN_MODE_ADAPTIVE}: floor(averageVolume * percent / 100),
     *       or 0 when average volume is 0 or percent ≤ 0.</li>
     *   <li>any other mode: max(0, fixedMin).</li>
     * </ul>
     */
    public static long resolveMinVolume(int mode, long fixedMin, int percent,
                                        TreeMap<Integer, Long> levels) {
        // Any mode value other than HVN_MODE_ADAPTIVE, including unknown ones, is treated as
        // fixed.
        if (mode != HVN_MODE_ADAPTIVE) return Math.max(0, fixedMin);
        double avg = averageVolume(levels);
        if (avg <= 0.0 || percent <= 0) return 0;
        // For an average of 1200 and a percent of 30, this gives 360.
        return Math.max(0, (long) Math.floor(avg * percent / 100.0));
    }

    /**
     * The {@code p}-th percentile of the map's volume values using the
     * "nearest rank" method over a SORTED ascending copy:
     * {@code idx = ceil(p/100 * n)} clamped to {@code [1, n]}. Returns the value
     * at that zero-based index. Empty map → 0. The caller's map is never mutated.
     */
    public static long percentileVolume(TreeMap<Integer, Long> levels, int pct) {
        if (levels == null || levels.isEmpty()) return 0L;
        long[] sorted = new long[levels.size()];
        int i = 0;
        for (long v : levels.values()) sorted[i++] = v;
        java.util.Arrays.sort(sorted);
        int n = sorted.length;
        // These shortcuts keep out-of-range percentiles inside the array without going through the
        // rank formula.
        if (pct <= 0)  return sorted[0];
        if (pct >= 100) return sorted[n - 1];
        // For n = 10 and pct = 25, ceil(2.5) = 3, which returns sorted[2].
        int idx = (int) Math.ceil(pct / 100.0 * n);
        if (idx < 1) idx = 1;
        if (idx > n) idx = n;
        return sorted[idx - 1];
    }

    /** Percentile volume, never below zero. */
    public static long nonNegativePercentile(TreeMap<Integer, Long> levels, int pct) {
        return Math.max(0, percentileVolume(levels, pct));
    }

    /** Percentile volume, never below zero. */
    public static long clampedPercentile(TreeMap<Integer, Long> levels, int pct) {
        return Math.max(0, percentileVolume(levels, pct));
    }

    // ------------- Collectors -------------

    /**
     * Low-volume levels: levels below {@code pct} percent of the average volume
     * (every level when {@code pct} ≤ 0 or the average is 0), picked lowest volume
     * first and skipping any within {@code distance} of an already-kept one.
     * At most {@code maxLabels} nodes, sorted ascending by price.
     */
    public static List<long[]> collectBelowPercent(TreeMap<Integer, Long> levels,
                                                   int distance, int pct, int maxLabels) {
        List<long[]> kept = new ArrayList<>();
        if (levels == null || levels.isEmpty()) return kept;

        double avg = averageVolume(levels);
        // -1 means no volume filter. Otherwise a level must be strictly below the ceiling, so a
        // level equal to it is dropped.
        double ceiling = pct > 0 && avg > 0.0 ? avg * pct / 100.0 : -1.0;
        List<long[]> candidates = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : levels.entrySet()) {
            if (ceiling >= 0.0 && e.getValue() >= ceiling) continue;
            candidates.add(new long[]{e.getKey(), e.getValue()});
        }
        // Lowest volume first, then lowest price.
        candidates.sort((a, b) -> a[1] != b[1] ? Long.compare(a[1], b[1]) : Long.compare(a[0], b[0]));
        for (long[] c : candidates) {
            // A maxLabels of 0 or less returns an empty list.
            if (kept.size() >= maxLabels) break;
            boolean ok = true;
            for (long[] k : kept) {
                // The distance check is inclusive: with distance 5, kept prices are at least 6
                // apart. analyzeLevels uses a strict check instead.
                if (Math.abs(k[0] - c[0]) <= distance) { ok = false; break; }
            }
            if (ok) kept.add(c);
        }
        // Selection depends on the volume order above, so this price sort must stay after the
        // loop.
        kept.sort((a, b) -> Long.compare(a[0], b[0]));
        return kept;
    }

    /** Levels with volume ≥ {@code minVol}, picked highest volume first; skips any
     *  candidate whose price is within {@code distance} of an already-kept one.
     *  At most {@code maxLabels} nodes, sorted ascending by price.
     */
    public static List<long[]> collectAboveVolume(TreeMap<Integer, Long> levels,
                                                  int distance, long minVol, int maxLabels) {
        List<long[]> kept = new ArrayList<>();
        if (levels == null || levels.isEmpty()) return kept;

        // A negative minVol acts as 0, so levels with negative volume never become candidates.
        final long minVolume = Math.max(0, minVol);
        List<long[]> candidates = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : levels.entrySet()) {
            if (e.getValue() >= minVolume) {
                candidates.add(new long[]{e.getKey(), e.getValue()});
            }
        }
        // Highest volume first, then lowest price.
        candidates.sort((a, b) -> a[1] != b[1] ? Long.compare(b[1], a[1]) : Long.compare(a[0], b[0]));
        for (long[] c : candidates) {
            if (kept.size() >= maxLabels) break;
            boolean ok = true;
            for (long[] k : kept) {
                if (Math.abs(k[0] - c[0]) <= distance) { ok = false; break; }
            }
            if (ok) kept.add(c);
        }
        kept.sort((a, b) -> Long.compare(a[0], b[0]));
        return kept;
    }

    // ------------- Isolated local high/low volume node detection -------------

    /** HVN minimum volume modes for {@link #resolveMinVolume}. */
    public static final int HVN_MODE_FIXED          = 0;
    public static final int HVN_MODE_ADAPTIVE       = 1;
    public static final int LVN_MAX_PERCENT         = 80;
    public static final int HVN_DEFAULT_PERCENT     = 30;
    public static final int DIRECTION_DOWN          = 0;
    public static final int DIRECTION_UP            = 1;
    public static final int LVN_MODE_FIXED            = 0;
    public static final int LVN_MODE_ADAPTIVE         = 1;
    public static final int FLAG_OFF  = 0;
    public static final int FLAG_ON   = 1;
    static final double DEFAULT_FLANK_RATIO = 2.0;
    static final int MIN_WRAP_WIDTH = 10;
    /** Largest edge margin, in ticks, required of LVN candidates. */
    static final int MAX_EDGE_MARGIN = 2;
    /** Default ratio used by the overloads without an explicit ratio. */
    static final double DEFAULT_CEILING_MULTIPLIER = 2.0;
    static final int DEFAULT_WRAP_WIDTH = 40;

    /** Timezone selector: display labels and the matching IANA ids, index for index. */
    public static final String[] TIMEZONE_LABELS =
        {"Exchange (ET)", "Central (CT)", "Mountain (MT)", "Pacific (PT)",
         "UTC", "London", "Berlin", "Tokyo", "Sydney"};
    /**
     * This array must stay index-aligned with TIMEZONE_LABELS. Index 0 is the fallback in
     * timezoneIndex and matches the default zone in parseZoneOrDefault.
     */
    public static final String[] TIMEZONE_IDS =
        {"America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles",
         "UTC", "Europe/London", "Europe/Berlin", "Asia/Tokyo", "Australia/Sydney"};

    /** Isolated high-volume nodes whose minimum volume is the {@code pct}-th percentile
     *  of the level volumes. */
    public static List<long[]> findIsolatedNodesByPercentile(TreeMap<Integer, Long> levels,
            int radius, int pct, int maxResults, double prominenceRatio) {
        // The percentile is clamped at zero before it is used as the minimum volume.
        return findIsolatedNodes(levels, radius, nonNegativePercentile(levels, pct), maxResults, prominenceRatio);
    }

    /** Low-volume nodes of {@link #analyzeLevelsByPercentile}, without the diagnostics. */
    public static List<long[]> findLowVolumeNodesByPercentile(TreeMap<Integer, Long> levels,
            int distTicks, int percentileBound, int maxResults, double lvnCeilMultiplier) {
        return analyzeLevelsByPercentile(levels, distTicks, percentileBound, maxResults, lvnCeilMultiplier).nodes;
    }

    /** Low-volume nodes with the default ratio, without the diagnostics. */
    public static List<long[]> findNodesAnalyzed(TreeMap<Integer, Long> levels,
            int distTicks, int threshold, int maxResults) {
        return analyzeLevelsDefault(levels, distTicks, threshold, maxResults).nodes;
    }

    /** {@link #analyzeLevels} with the default ratio. */
    public static Analysis analyzeLevelsDefault(TreeMap<Integer, Long> levels,
            int distTicks, int lvnThreshold, int maxResults) {
        return analyzeLevels(levels, distTicks, lvnThreshold, maxResults, DEFAULT_CEILING_MULTIPLIER);
    }

    /** {@link #analyzeLevels} with the threshold derived from the
     *  {@code percentileBound}-th percentile volume, expressed as a percent of the
     *  average volume (0, i.e. no threshold, when either is 0). */
    public static Analysis analyzeLevelsByPercentile(TreeMap<Integer, Long> levels,
            int distTicks, int percentileBound, int maxResults, double lvnCeilMultiplier) {
        long peak = clampedPercentile(levels, percentileBound);
        double avg = averageVolume(levels);
        int pct = 0;
        if (peak > 0 && avg > 0) {
            // The +1 keeps the percentile level itself. analyzeLevels drops vol >= thresholdVol,
            // so for a peak of 50 and an average of 100, pct = 51 and the threshold is 51, which
            // admits 50. Rounding up can admit slightly more.
            pct = (int) Math.ceil((peak + 1) * 100.0 / avg);
            if (pct < 1) pct = 1;
        }
        return analyzeLevels(levels, distTicks, pct, maxResults, lvnCeilMultiplier);
    }

    /**
     * Clears {@code scratch} and accumulates into it the level volumes of the first
     * two sides of every entry in {@code step}; null entries are skipped. Returns the
     * total volume added.
     */
    public static long accumulateNodeVolume(List<Map<Double, Map<Integer, Integer>>[]> step,
            double tick, Map<Integer, Long> scratch) {
        // The map is cleared before the null check, so a reused scratch map never carries over old
        // volumes.
        scratch.clear();
        long total = 0;
        if (step == null) return 0;
        for (Map<Double, Map<Integer, Integer>>[] vg : step) {
            if (vg == null) continue;
            // Only the first two sides of each entry are counted; any further elements are
            // ignored.
            if (vg.length > 0) total += accumulateLevelVolume(vg[0], tick, scratch);
            if (vg.length > 1) total += accumulateLevelVolume(vg[1], tick, scratch);
        }
        return total;
    }

    /** {@link #findIsolatedNodes} with the default ratio. */
    public static List<long[]> findIsolatedNodesDefault(TreeMap<Integer, Long> levels,
            int radius, long minVol, int maxResults) {
        return findIsolatedNodes(levels, radius, minVol, maxResults, DEFAULT_CEILING_MULTIPLIER);
    }

    /** Isolated high-volume nodes: levels with at least {@code minVol}, no taller level
     *  within ±{@code radius}, and on both sides no taller level before the volume
     *  falls to vol / max(1, prominenceRatio) or the map ends. The {@code maxResults}
     *  largest are returned, sorted ascending by price. */
    public static List<long[]> findIsolatedNodes(TreeMap<Integer, Long> levels,
            int radius, long minVol, int maxResults, double prominenceRatio) {
        List<long[]> nodeList = new ArrayList<>();
        // Unlike the collectors, this method requires a non-null map.
        if (levels.isEmpty()) return nodeList;
        // A ratio below 1 is raised to 1, so significantVol equals vol and the first outward level
        // alone decides each side.
        final double ceil = Math.max(1.0, prominenceRatio);
        for (Map.Entry<Integer, Long> e : levels.entrySet()) {
            int price = e.getKey();
            long vol  = e.getValue();
            if (vol < minVol) continue;
            boolean neighborTaller = false;
            for (Map.Entry<Integer, Long> n : levels.subMap(price - radius, true,
                                                            price + radius, true).entrySet()) {
                if (n.getKey() == price) continue;
                // The comparison is strict, so neighbours of equal volume do not disqualify each
                // other and both levels of a flat top can be returned.
                if (n.getValue() > vol) { neighborTaller = true; break; }
            }
            if (neighborTaller) continue;
            // For a volume of 900 and a ratio of 3, each side must reach a level of 300 or less
            // before any level above 900.
            long significantVol = (long) Math.floor(vol / ceil);
            if (!isClearOnSide(levels, price, vol, significantVol, +1)) continue;
            if (!isClearOnSide(levels, price, vol, significantVol, -1)) continue;
            nodeList.add(new long[]{price, vol});
        }
        // List.sort is stable and entries were added in ascending price, so on equal volume the
        // lower price survives the cut. maxResults must not be negative for the subList call.
        nodeList.sort((a, b) -> Long.compare(b[1], a[1]));
        if (nodeList.size() > maxResults) {
            nodeList = new ArrayList<>(nodeList.subList(0, maxResults));
        }
        nodeList.sort((a, b) -> Long.compare(a[0], b[0]));
        return nodeList;
    }

    /** True if, walking from {@code price} in {@code direction} (+1 up, -1 down), a level
     *  of at most {@code significantVol} comes before any level above {@code origVol}.
     *  Reaching the edge of the map also counts as clear. */
    static boolean isClearOnSide(TreeMap<Integer, Long> levels, int price,
            long origVol, long significantVol, int direction) {
        // Levels between significantVol and origVol neither pass nor fail the side; the walk just
        // continues.
        if (direction > 0) {
            for (long v : levels.tailMap(price, false).values())
                if (v > origVol)          return false;
                else if (v <= significantVol) return true;   // decayed → clear, stop
            return true;
        } else {
            for (long v : levels.headMap(price, false).descendingMap().values())
                if (v > origVol)          return false;
                else if (v <= significantVol) return true;
            return true;
        }
    }

    /** {@link #summarizeNodes} with the default ratio. */
    public static int[] countIsolatedNodes(TreeMap<Integer, Long> levels,
            int radius, long minVol, int maxResults) {
        return summarizeNodes(levels, radius, minVol, maxResults, DEFAULT_CEILING_MULTIPLIER);
    }

    /** Returns {@code [radius, levels with volume ≥ minVol, isolated nodes found]}. */
    public static int[] summarizeNodes(TreeMap<Integer, Long> levels,
            int radius, long minVol, int maxResults, double prominenceRatio) {
        int kept = 0;
        // This counts every level at or above minVol, before the isolation tests and the
        // maxResults cut.
        for (long v : levels.values()) if (v >= minVol) kept++;
        int nodes = findIsolatedNodes(levels, radius, minVol, maxResults, prominenceRatio).size();
        // The radius is placed first because describeAnalysis reads counts[0] as distTicks.
        return new int[]{radius, kept, nodes};
    }

    /** True if, walking from {@code levelTick} in {@code dir} (+1 up, -1 down), a level
     *  of at least {@code ceilV} comes before any level below {@code lvVol}. Reaching
     *  the edge of the map returns false. */
    static boolean hasSupportOnSide(TreeMap<Integer, Long> levels,
                                    int levelTick, long lvVol, long ceilV, int dir) {
        // Levels from lvVol up to just below ceilV keep the walk going. Reaching the end returns
        // false, so a side with no taller level fails, unlike isClearOnSide.
        if (dir > 0) {
            for (long v : levels.tailMap(levelTick, false).values()) {
                if (v >= ceilV)   return true;
                if (v < lvVol)    return false;  // clean drop
            }
        } else {
            for (long v : levels.headMap(levelTick, false).descendingMap().values()) {
                if (v >= ceilV)   return true;
                if (v < lvVol)    return false;  // clean drop
            }
        }
        return false;
    }

    /** Low-volume nodes of {@link #analyzeLevels}, without the diagnostics. */
    public static List<long[]> findLowVolumeNodes(TreeMap<Integer, Long> levels,
            int distTicks, int threshold, int maxResults, double ceilMultiplier) {
        // Delegate to the analyzed path to stay single-source; strip the
        // diagnostics, return just the node list.
        return analyzeLevels(levels, distTicks, threshold, maxResults, ceilMultiplier).nodes;
    }

    /** Low-volume node detection with per-stage diagnostics. A level qualifies if it
     *  <ul>
     *  <li>lies at least min(2, distTicks) ticks from both ends of the traded range;</li>
     *  <li>is below lvnThreshold percent of the average volume (when lvnThreshold &gt; 0);</li>
     *  <li>is within 10% of the smallest other level inside ±distTicks;</li>
     *  <li>on both sides reaches a level of at least max(1, ceilVolMultiplier) × its
     *      volume before any level below its volume.</li></ul>
     *  Qualified levels are taken lowest volume first, skipping any closer than
     *  distTicks to a kept one, up to maxResults nodes, returned sorted ascending by price. */
    public static Analysis analyzeLevels(TreeMap<Integer, Long> levels,
                                    int distTicks, int lvnThreshold, int maxResults, double ceilVolMultiplier) {
        Analysis a = new Analysis();
        if (levels.isEmpty()) return a;
        a.totalLevels        = levels.size();
        a.minTick            = levels.firstKey();
        a.maxTick            = levels.lastKey();
        a.distTicks          = distTicks;
        a.lvnThreshold       = lvnThreshold;
        // A multiplier below 1 is raised to 1, so the ceiling is never below the level's own
        // volume.
        final double multiplier = Math.max(1.0, ceilVolMultiplier);
        a.ceilVolMultiplier   = multiplier;

        long sumVol = 0;
        for (long v : levels.values()) sumVol += v;
        double avgVol = (double) sumVol / levels.size();
        // With no threshold, thresholdVol holds the average only for the report; the filter is
        // skipped.
        a.thresholdVol = lvnThreshold > 0 ? avgVol * lvnThreshold / 100.0 : avgVol;
        boolean hasThreshold = lvnThreshold > 0;

        // Margins are in key distance. With minTick 100 and a margin of 2, ticks 100 and 101 are
        // excluded. A distTicks of 0 or less gives no margin.
        final int edgeMargin = Math.min(MAX_EDGE_MARGIN, distTicks);
        List<long[]> passed = new ArrayList<>();

        for (Map.Entry<Integer, Long> e : levels.entrySet()) {
            int tk = e.getKey();
            long vol = e.getValue();

            // Too close to either end of the traded range.
            if ((tk - a.minTick) < edgeMargin || (a.maxTick - tk) < edgeMargin) {
                a.edgeExcluded++;
                continue;
            }
            if (hasThreshold && vol >= a.thresholdVol) {
                a.thresholdExcluded++;
                continue;
            }
            // Smallest other volume within ±distTicks.
            long nbhdMin = Long.MAX_VALUE;
            // subMap needs distTicks >= 0; otherwise the lower bound is above the upper bound.
            for (Map.Entry<Integer, Long> nv : levels.subMap(tk - distTicks, true, tk + distTicks, true).entrySet()) {
                if (nv.getKey() == tk) continue;
                if (nv.getValue() < nbhdMin) nbhdMin = nv.getValue();
            }
            // A level with no neighbours in the window compares against itself, so it passes.
            if (nbhdMin == Long.MAX_VALUE) nbhdMin = vol; // no neighbours in the window
            // Must be within 10% of the neighbourhood minimum.
            boolean localMin = (vol <= nbhdMin + (long) Math.floor(nbhdMin * 10L / 100.0));
            if (!localMin) {
                a.notMinExcluded++;
                continue;
            }
            // Both sides must rise to the ceiling before dropping below this volume.
            long ceiling = (long) Math.ceil(vol * multiplier);
            boolean upOk   = hasSupportOnSide(levels, tk, vol, ceiling, +1);
            boolean downOk = hasSupportOnSide(levels, tk, vol, ceiling, -1);
            if (!upOk || !downOk) {
                a.flankExcluded++;
                continue;
            }
            passed.add(new long[]{tk, vol});
        }

        // Sort ascending by vol → iterate lowest-first for de-clustering.
        passed.sort((x, y) -> Long.compare(x[1], y[1]));
        List<long[]> kept = new ArrayList<>();
        for (long[] c : passed) {
            // A maxResults of 0 or less leaves no nodes.
            if (kept.size() >= maxResults) break;
            boolean ok = true;
            for (long[] k : kept) {
                long dist = Math.abs(k[0] - c[0]);
                // The check is strict, so nodes exactly distTicks apart are both kept. The
                // collectors use an inclusive check.
                if (dist < distTicks)   { ok = false; break; }   // strict decluster
            }
            if (!ok) continue;
            kept.add(c);
        }
        // Return ascending by price.
        kept.sort((x, y) -> Long.compare(x[0], y[0]));
        a.nodes = kept;
        return a;
    }

    /** One-line summary of an isolated-node count ({@link #summarizeNodes}) and an LVN analysis. */
    public static String describeAnalysis(int[] counts, Analysis a) {
        // Missing or short counts read as zeros, but a must not be null.
        int distTicks  = counts != null && counts.length > 0 ? counts[0] : 0;
        int candidates = counts != null && counts.length > 1 ? counts[1] : 0;
        int nodes = counts != null && counts.length > 2 ? counts[2] : 0;
        return String.format(Locale.US,
            "HVN: levels=%d traded-range=[%d..%d] distTicks=%d -> candidates=%d nodes=%d | " +
            "LVN: distTicks=%d thresholdPct=%d ceiling=%.1f flankRatio=%.1f " +
            "edge-excluded=%d threshold-excluded=%d not-min=%d flank-excluded=%d -> nodes=%d",
            a.totalLevels, a.minTick, a.maxTick, distTicks, candidates, nodes,
            a.distTicks, a.lvnThreshold, a.thresholdVol, a.ceilVolMultiplier,
            a.edgeExcluded, a.thresholdExcluded, a.notMinExcluded, a.flankExcluded, a.nodes.size());
    }

    /**
     * describeAnalysis prefixed with the preset name ("—" when null or empty) and the HVN minimum
     * volume.
     */
    public static String describeWithPreset(String presetName, long hvnMinVolume,
            int[] counts, Analysis a) {
        String name = (presetName == null || presetName.isEmpty()) ? "—" : presetName;
        return String.format(Locale.US, "preset=%s hvnFloor=%d | ", name, hvnMinVolume)
                + describeAnalysis(counts, a);
    }

    /** Summary prefixed with the preset, adaptive flag and both volume limits;
     *  pass lvnCeiling &lt; 0 to render "—". */
    public static String describeFullReport(String presetName, boolean isAdaptiveLvn,
            long hvnMinVolume, long lvnCeiling, int[] counts, Analysis a) {
        String name = (presetName == null || presetName.isEmpty()) ? "—" : presetName;
        String lv   = lvnCeiling >= 0 ? Long.toString(lvnCeiling) : "—";
        return String.format(Locale.US,
                "preset=%s adaptive=%s hvnFloor=%d lvnCeil=%s | ",
                name, isAdaptiveLvn ? "on" : "off", hvnMinVolume, lv)
                + describeAnalysis(counts, a);
    }

    /** Adds, per price rounded to an int, the sum of key × value over that price's
     *  inner map into {@code acc}; non-positive sums are skipped. Returns the total added. */
    public static long accumulateLevelVolume(Map<Double, Map<Integer, Integer>> side,
            double tickSize, Map<Integer, Long> acc) {
        if (side == null) return 0;
        long total = 0;
        for (Map.Entry<Double, Map<Integer, Integer>> sa : side.entrySet()) {
            // Prices are rounded to the nearest int, so keys that round to the same int merge into
            // one level. tickSize does not affect the result.
            int tk = (int) Math.round(sa.getKey());
            long lvlVol = 0;
            if (sa.getValue() != null)
                for (Map.Entry<Integer, Integer> c : sa.getValue().entrySet())
                    lvlVol += (long) c.getKey() * c.getValue();
            // Non-positive sums are skipped, so acc never gains zero or negative entries.
            if (lvlVol <= 0) continue;
            acc.merge(tk, lvlVol, Long::sum);
            total += lvlVol;
        }
        return total;
    }

    /** Wrap plain text in HTML at a target character width. Splits on whitespace and
     *  inserts {@code <br>} when a word would push a line past {@code width}. A word longer
     *  than {@code width} occupies its own line (never split). Pure passthrough for strings
     *  that already start with {@code <html} (case-insensitive) — idempotent. */
    public static String wrapHtml(String text, int width) {
        if (text == null) return "";
        text = text.trim();
        if (text.isEmpty()) return "";
        // Texts shorter than five characters never match here and are wrapped.
        if (text.regionMatches(true, 0, "<html", 0, 5)) return text;
        // Widths below MIN_WRAP_WIDTH are raised to it.
        int w = Math.max(MIN_WRAP_WIDTH, width);
        String[] words = text.split("\\s+");
        StringBuilder sb = new StringBuilder("<html>");
        int lineLen = 0;
        for (int i = 0; i < words.length; i++) {
            String word = escapeHtml(words[i]);
            // Length is measured before escaping, so "a&b" counts as 3 even though it is emitted
            // as "a&amp;b".
            int wordLen = words[i].length();
            if (lineLen > 0 && lineLen + 1 + wordLen > w) {
                sb.append("<br>");
                lineLen = 0;
            } else if (lineLen > 0) {
                sb.append(' ');
                lineLen++;
            }
            sb.append(word);
            lineLen += wordLen;
        }
        sb.append("</html>");
        return sb.toString();
    }

    /** Convenience overload using the default width. */
    public static String wrapHtmlDefault(String text) {
        return wrapHtml(text, DEFAULT_WRAP_WIDTH);
    }

    /** Minimal HTML entity escaping. */
    static String escapeHtml(String s) {
        // '&' is replaced first so the entities added for '<' and '>' are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Collect the set of price ticks from a node list (for price-set comparison). */
    public static java.util.Set<Integer> extractPrices(List<long[]> nodes) {
        java.util.Set<Integer> set = new java.util.HashSet<>();
        // Prices are truncated from long to int.
        for (long[] n : nodes) set.add((int) n[0]);
        return set;
    }

    /** Check whether any price in {@code current} is missing from {@code original}. */
    public static boolean hasNewPrices(java.util.Set<Integer> original,
                                       java.util.Set<Integer> current) {
        for (Integer tick : current)
            if (!original.contains(tick)) return true;
        return false;
    }

    /** Build one CSV row; the text alignment column is always {@code Center}. */
    public static String csvRow(String description, String symbol, String priceLevel,
                                String note, String fg, String bg, String drawLine) {
        // Each row ends with "\n", which loadCsvContent relies on when it concatenates rows after
        // the header.
        return description + "," + symbol + "," + priceLevel + "," + note + "," + fg + "," + bg + ",Center," + drawLine + "\n";
    }

    /** Text of the CSV {@code name}, or {@code null} when it is unknown.
     *
     *  • {@code "/hvn_levels.csv"}             — header + every instrument's rows;
     *  • {@code "/hvn_levels_<symbol>.csv"}    — header + the rows of that instrument. */
    public static String loadCsvContent(String name, Map<String, String> endpoints) {
        if (name == null) return null;
        StringBuilder sb;
        if (name.equals(MERGED_CSV_PATH)) {
            sb = new StringBuilder(CSV_HEADER).append("\n");
            // Rows follow the map's iteration order.
            for (String row : endpoints.values()) sb.append(row);
        } else if (name.startsWith(INSTRUMENT_CSV_PREFIX) && name.endsWith(".csv")) {
            // "/hvn_levels_ES.csv" looks up the key "ES".
            String symbol = name.substring(INSTRUMENT_CSV_PREFIX.length(), name.length() - 4);
            String row = endpoints.get(symbol);
            if (row == null) return null;
            sb = new StringBuilder(CSV_HEADER).append("\n").append(row);
        } else {
            return null;
        }
        return sb.toString();
    }

    /** Symbol cut at the first '@' and then the first '.', reduced to letters, digits,
     *  '_' and '-'; "UNKNOWN" for null or when nothing is left. */
    public static String sanitizeRootSymbol(String symbol) {
        if (symbol == null) return "UNKNOWN";
        String s = symbol;
        int at = s.indexOf('@');
        if (at >= 0) s = s.substring(0, at);
        int dot = s.indexOf('.');
        if (dot >= 0) s = s.substring(0, dot);
        String cleaned = s.replaceAll("[^A-Za-z0-9_-]", "");
        return cleaned.isEmpty() ? "UNKNOWN" : cleaned;
    }

    /** The 24-hour window, in epoch nanos {@code [start, end]}, that starts at the latest
     *  {@code startHour:startMinute} in {@code zone} not after the given timestamp. */
    public static long[] tradingWindowNanos(long timestampNs, int startHour, int startMinute, ZoneId zone) {
        // Splitting into seconds and a nano adjustment avoids overflow; ofEpochSecond normalizes a
        // negative remainder.
        Instant inst = Instant.ofEpochSecond(timestampNs / 1000000000L, timestampNs % 1000000000L);
        ZonedDateTime zdt = inst.atZone(zone);
        // Setting the local time rather than adding hours keeps the start at the same wall-clock
        // time across DST changes. The window is one calendar day, so it can be 23 or 25 hours
        // long.
        ZonedDateTime windowStart = zdt.withHour(startHour).withMinute(startMinute).withSecond(0).withNano(0);
        // With an 18:00 start and a 10:00 timestamp, the window begins at 18:00 the previous day.
        if (windowStart.isAfter(zdt)) windowStart = windowStart.minusDays(1);
        // The start has zero seconds and nanos, so millisecond precision loses nothing.
        long begNs = windowStart.toInstant().toEpochMilli() * 1_000_000L;
        long endNs = windowStart.plusDays(1).toInstant().toEpochMilli() * 1_000_000L;
        return new long[]{begNs, endNs};
    }

    /** Index of {@code suffix} in TIMEZONE_IDS, or 0 if not found. */
    public static int timezoneIndex(String suffix) {
        if (suffix != null) {
            for (int i = 0; i < TIMEZONE_IDS.length; i++) {
                if (TIMEZONE_IDS[i].equals(suffix)) return i;
            }
        }
        return 0; // Exchange (ET)
    }

    /** Resolves an IANA time-zone id, defaulting to America/New_York when it is
     *  missing or invalid. */
    public static ZoneId parseZoneOrDefault(String zoneId) {
        if (zoneId == null || zoneId.isEmpty()) return ZoneId.of("America/New_York");
        try {
            return ZoneId.of(zoneId);
        } catch (Exception e) {
            // ZoneId.of throws for unknown or malformed ids, and those fall back to New York.
            return ZoneId.of("America/New_York");
        }
    }

    /** Start of the trading window as a 12-hour time (e.g. "6:00 PM") in
     *  {@code viewZone}, suffixed " (next day)" or " (prev. day)" when its date differs
     *  from the date in {@code exchangeZone}. */
    public static String formatSessionTime(long timestampNs, int startHour, int startMinute,
                                           ZoneId exchangeZone, ZoneId viewZone) {
        long begNs = tradingWindowNanos(timestampNs, startHour, startMinute, exchangeZone)[0];
        Instant begInst = Instant.ofEpochSecond(begNs / 1000000000L, begNs % 1000000000L);
        ZonedDateTime begInExchange = begInst.atZone(exchangeZone);
        ZonedDateTime begInView = begInst.atZone(viewZone);
        String time = begInView.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
        // An 18:00 New York start viewed in Tokyo falls on the next calendar morning, giving
        // "(next day)".
        int dayDelta = begInView.toLocalDate().compareTo(begInExchange.toLocalDate());
        if (dayDelta > 0) return time + " (next day)";
        if (dayDelta < 0) return time + " (prev. day)";
        return time;
    }

    /** Extracts the futures/contract root from a ticker, stripping month codes and
     *  the suffix after '.' or '@':
     *  <ul>
     *    <li>"ESM6" → "ES"</li>
     *    <li>"NQU6" → "NQ"</li>
     *    <li>"GCZ25" → "GC"</li>
     *    <li>"MESU6" → "MES"</li>
     *    <li>"ESM6.CME" → "ES"</li>
     *  </ul>
     *  Falls back to the leading letters when the ticker is not root+month+year shaped. */
    public static String contractRoot(String ticker) {
        if (ticker == null) return "";
        int dot = ticker.indexOf('.');
        int at = ticker.indexOf('@');
        int end = ticker.length();
        if (dot >= 0) end = Math.min(end, dot);
        if (at >= 0) end = Math.min(end, at);
        String s = ticker.substring(0, end).trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        // The whole string must match. The reluctant root tries the shortest prefix first, so
        // "MESU6" settles on "MES" only because 'E' and 'S' are not month letters.
        Matcher ctr = CONTRACT_PATTERN.matcher(s);   // root (shortest match) + month + year
        if (ctr.matches()) return ctr.group(1);
        int i = 0;                                   // fallback: leading letters
        while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
        return i > 0 ? s.substring(0, i) : s;
    }

    private static final Pattern CONTRACT_PATTERN =
        Pattern.compile("([A-Z0-9]+?)[FGHJKMNQUVXZ][0-9]{1,2}");

    /** Product name for the contract root of {@code ticker} (e.g. "GCZ25" → "Gold");
     *  unknown roots return the root itself. */
    public static String productName(String ticker) {
        String root = contractRoot(ticker);
        if (root.isEmpty()) return "";
        String name = PRODUCT_NAMES.get(root);
        return name != null ? name : root;
    }

    /** productName with every all-capital word of two or more letters spelled out
     *  letter by letter (e.g. "Micro ES" → "Micro E S"). */
    public static String spacedProductName(String ticker) {
        String name = productName(ticker);
        if (name.isEmpty()) return name;
        StringBuilder sb = new StringBuilder(name.length() * 2);
        for (String word : name.split(" ")) {
            if (sb.length() > 0) sb.append(' ');
            // Single-letter words and words containing anything other than A–Z are kept as is.
            // "RTY" becomes "R T Y".
            boolean acronym = word.length() >= 2;
            for (int i = 0; acronym && i < word.length(); i++) {
                char c = word.charAt(i);
                if (c < 'A' || c > 'Z') acronym = false;
            }
            if (acronym) {
                for (int i = 0; i < word.length(); i++) {
                    if (i > 0) sb.append(' ');
                    sb.append(word.charAt(i));
                }
            } else {
                sb.append(word);
            }
        }
        return sb.toString();
    }

    private static final Map<String, String> PRODUCT_NAMES;
    static {
        Map<String, String> m = new HashMap<>();
        m.put("ES", "ES");    m.put("MES", "Micro ES");
        m.put("NQ", "NQ");    m.put("MNQ", "Micro NQ");
        m.put("YM", "YM");    m.put("MYM", "Micro YM");
        m.put("RTY", "RTY");  m.put("M2K", "Micro Russell");
        m.put("GC", "Gold");   m.put("MGC", "Micro Gold");
        m.put("SI", "Silver"); m.put("SIL", "Micro Silver");
        m.put("HG", "Copper"); m.put("MHG", "Micro Copper");
        m.put("PL", "Platinum");
        m.put("CL", "Crude"); m.put("MCL", "Micro Crude");
        m.put("NG", "Nat Gas");
        m.put("HO", "Heating Oil");
        m.put("RB", "Gasoline");
        m.put("6E", "Euro");  m.put("M6E", "Micro Euro");
        m.put("6B", "British Pound"); m.put("M6B", "Micro British Pound");
        m.put("6J", "Yen");   m.put("MJY", "Micro Yen");
        m.put("6A", "Aussie"); m.put("M6A", "Micro Aussie");
        m.put("6C", "Canadian"); m.put("MCD", "Micro Canadian");
        m.put("ZB", "Bonds"); m.put("ZN", "Ten Year");
        m.put("ZF", "Five Year"); m.put("ZT", "Two Year");
        m.put("UB", "Ultra Bond");
        m.put("ZC", "Corn");  m.put("ZS", "Beans");
        m.put("ZW", "Wheat"); m.put("ZL", "Bean Oil");
        m.put("ZM", "Bean Meal");
        m.put("BTC", "Bitcoin"); m.put("MBT", "Micro Bitcoin");
        m.put("ETH", "Ether");   m.put("MET", "Micro Ether");
        PRODUCT_NAMES = java.util.Collections.unmodifiableMap(m);
    }

    /** Sentence announcing a new high or low volume node, led by the spaced product name. */
    public static String describeNode(String ticker, boolean high) {
        String level = high ? "high" : "low";
        String name = spacedProductName(ticker);
        return name.isEmpty() ? "New " + level + " volume node."
                              : name + ", new " + level + " volume node.";
    }

    /** {@code ticks × tickSize}, formatted with as many decimals as {@code tickSize}
     *  shows in {@code String.valueOf} after trailing zeros are dropped. */
    public static String formatTick(int ticks, double tickSize) {
        // A tickSize of 0.25 prints as "0.25", giving two decimals, so 19000 ticks become
        // "4750.00". A tickSize of 1.0 strips to "1.", giving zero decimals.
        double price = ticks * tickSize;
        String raw = String.valueOf(tickSize);
        int dec = 0;
        if (raw.contains(".")) {
            raw = raw.replaceAll("0+$", "");
            dec = raw.length() - raw.indexOf('.') - 1;
        }
        return String.format(Locale.US, "%." + dec + "f", price);
    }

    /**
     * Volumes of 1000 and up get one decimal with K or M: 1500 becomes "1.5K" and 2300000 becomes
     * "2.3M".
     */
    public static String formatVolume(long vol) {
        if (vol >= 1000000) return String.format(Locale.US, "%.1fM", vol / 1000000.0);
        if (vol >= 1000) return String.format(Locale.US, "%.1fK", vol / 1000.0);
        return String.valueOf(vol);
    }

    /** Apply string replacements defined as "from=to,from2=to2".
     *  Both sides can be multi-char strings. Multiple replacements separated by commas. */
    public static String applyReplacements(String description, String replacements) {
        if (replacements == null || replacements.isEmpty()) return description;
        String result = description;
        String[] pairs = replacements.split(",");
        for (String pair : pairs) {
            // The split limit of 2 keeps later '=' in the target: "a=b=c" replaces "a" with "b=c".
            // Pairs without '=' are ignored, and each pair works on the result of the ones before
            // it.
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2)
                result = result.replace(parts[0].trim(), parts[1].trim());
        }
        return result;
    }

    /** Result of {@link #analyzeLevels}: the nodes found plus the per-stage exclusion counts. */
    public static final class Analysis {
        /**
         * The node list is never null; it stays empty when the level map is empty.
         */
        public List<long[]> nodes = new ArrayList<>();
        public int totalLevels, minTick, maxTick, distTicks, lvnThreshold;
        public double thresholdVol, ceilVolMultiplier;
        public int edgeExcluded, thresholdExcluded, notMinExcluded, flankExcluded;
    }
}
