/*
 * Unit checks on SolveZoHelpers with small hand-made inputs. levels() maps each index to a volume,
 * so a tick in the results is an array index, and ticks() prints each node as tick:volume. Time
 * cases build nanoseconds from millisecond instants.
 */
package solvezo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on that the job tests do not already take. */
class SolveZoHelpersRulesTest {
    static TreeMap<Integer, Long> levels(long... volumes) {
        TreeMap<Integer, Long> m = new TreeMap<>();
        for (int i = 0; i < volumes.length; i++) {
            m.put(i, volumes[i]);
        }
        return m;
    }

    static List<String> ticks(List<long[]> nodes) {
        return nodes.stream().map(n -> n[0] + ":" + n[1]).collect(Collectors.toList());
    }

    static long nanos(String instant) {
        return Instant.parse(instant).toEpochMilli() * 1_000_000L;
    }

    @Test
    void aShoulderOfABiggerPeakIsNoSecondNode() {
        // At strength 2.0 only the 100 at index 3 is expected as a node; at 1.0 the 50 at index 1
        // is kept as well.
        TreeMap<Integer, Long> shoulder = levels(10, 50, 40, 100, 30, 5);
        assertEquals(List.of("3:100"), ticks(SolveZoHelpers.findIsolatedNodes(shoulder, 1, 0, 10, 2.0)));
        assertEquals(List.of("1:50", "3:100"), ticks(SolveZoHelpers.findIsolatedNodes(shoulder, 1, 0, 10, 1.0)));
    }

    @Test
    void lowVolumeNodesPassEachStage() {
        SolveZoHelpers.Analysis a = SolveZoHelpers.analyzeLevels(
                levels(100, 40, 100, 20, 100, 30, 90, 21, 20, 100, 100, 30, 100), 2, 50, 10, 2.0);
        // The counts add up to the 13 levels: 2 nodes plus 4, 5, 1 and 1 excluded.
        assertEquals(List.of("3:20", "8:20"), ticks(a.nodes));
        assertArrayEquals(new int[] { 4, 5, 1, 1 },
                new int[] { a.edgeExcluded, a.thresholdExcluded, a.notMinExcluded, a.flankExcluded });
    }

    @Test
    void settingsStringsRoundTripAndOneBadFieldKeepsTheOthers() {
        SolveZoHelpers.Settings compact = SolveZoHelpers.compactSettings();
        assertEquals("hd=4;ld=4;lt=0;lf=3.0;hp=2.5;hm=8;lm=5", SolveZoHelpers.formatSettings(compact));
        assertEquals(compact, SolveZoHelpers.parseSettings(SolveZoHelpers.formatSettings(compact), null));
        // Fields that are missing or unreadable come from the fallback: hd=7 and hp=2.5 are taken,
        // ld=x is expected to fall back to 5, and the unknown zz has no effect.
        assertEquals(new SolveZoHelpers.Settings(7, 5, 0, 4.0, 2.5, 6, 4),
                SolveZoHelpers.parseSettings("hd=7;ld=x;hp=2.5;zz=1", SolveZoHelpers.defaultSettings()));
    }

    @Test
    void tradingWindowSpansTheDaylightSavingChange() {
        ZoneId newYork = ZoneId.of("America/New_York");
        // New York leaves daylight saving on 1 November 2026. The 18:00 window holding noon UTC
        // runs from 22:00Z (18:00 EDT) to 23:00Z (18:00 EST), 25 hours, and a time exactly at
        // 23:00Z already falls in the next window.
        assertArrayEquals(new long[] { nanos("2026-10-31T22:00:00Z"), nanos("2026-11-01T23:00:00Z") },
                SolveZoHelpers.tradingWindowNanos(nanos("2026-11-01T12:00:00Z"), 18, 0, newYork));
        assertArrayEquals(new long[] { nanos("2026-11-01T23:00:00Z"), nanos("2026-11-02T23:00:00Z") },
                SolveZoHelpers.tradingWindowNanos(nanos("2026-11-01T23:00:00Z"), 18, 0, newYork));
    }

    @Test
    void symbolsAndProductNames() {
        // ESZ6.CME@RITHMIC reduces to ESZ6, an alias with nothing before its @ gives UNKNOWN, and
        // an unlisted root such as ABC keeps its letters as the product name.
        assertEquals("ESZ6", SolveZoHelpers.sanitizeRootSymbol("ESZ6.CME@RITHMIC"));
        assertEquals("UNKNOWN", SolveZoHelpers.sanitizeRootSymbol("@RITHMIC"));
        assertEquals("MES", SolveZoHelpers.contractRoot("MESU6.CME@RITHMIC"));
        assertEquals("Gold", SolveZoHelpers.productName("GCZ25"));
        assertEquals("ABC", SolveZoHelpers.productName("ABCZ6"));
        assertEquals("Micro E S", SolveZoHelpers.spacedProductName("MESZ6"));
        assertEquals("N Q, new low volume node.", SolveZoHelpers.describeNode("NQZ6.CME@RITHMIC", false));
    }
}
