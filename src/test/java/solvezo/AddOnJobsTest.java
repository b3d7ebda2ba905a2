package solvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvezo.SolveZo.SolveZoSettings;
import standin.BookmapHost;
import velox.gui.StrategyPanel;

/** One test a job, through SolveZo attached and fed by the stand-in Bookmap host. */
class AddOnJobsTest {
    static final String ES = "ESZ6.CME@RITHMIC";
    static final String NQ = "NQZ6.CME@RITHMIC";
    /**
     * Served CSVs are compared as whole strings, so a file with no rows equals HEADER exactly,
     * trailing newline included.
     */
    static final String HEADER = SolveZoHelpers.CSV_HEADER + "\n";
    /** Two humps (peaks at +5 and +15 points) with a thin valley at +10, one level a point. */
    static final int[] HUMPS = { 10, 20, 40, 60, 80, 100, 80, 50, 25, 10, 5, 10, 25, 45, 65, 90, 65, 40, 20, 10, 5 };
    /**
     * With base 6000 and one level per point, HUMPS puts its peaks at index 5 (100 at 6005.00) and
     * index 15 (90 at 6015.00) and its valley at index 10 (5 at 6010.00); these are the rows the
     * default settings are expected to give.
     */
    static final List<String> DEFAULT_NODES = List.of("HVN 100@6005.00", "HVN 90@6015.00", "LVN 5@6010.00");

    /**
     * Pips 0.25, replay off and settings windows off; some tests replace this host with another
     * one partway through.
     */
    BookmapHost host = new BookmapHost(0.25, false, false);
    /**
     * Each test instance gets its own port, picked before any host serves on it.
     */
    int port = freePort();

    @AfterEach
    void stopHost() {
        host.stop();
    }

    /**
     * Binds an ephemeral loopback port and closes the socket before returning its number, so the
     * add-on can bind that port afterwards.
     */
    static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nanoseconds since the epoch, the unit the host feeds: the epoch second times 10^9 plus the
     * nano part, e.g. 14:30:00Z has a nano part of 0.
     */
    static long at(String instant) {
        Instant i = Instant.parse(instant);
        return i.getEpochSecond() * 1_000_000_000L + i.getNano();
    }

    /**
     * Stores the settings in the host before attach, so the add-on created for this alias finds
     * them through its Api; the returned instance is the stored one, which is why callers set its
     * fields on it before session().
     */
    SolveZoSettings settings(String alias) {
        SolveZoSettings s = new SolveZoSettings();
        s.httpPort = port;
        s.checkUpdates = false;
        host.api(alias).setSettings(s);
        return s;
    }

    /** Levels from..to-1 of the humps, one trade a level, 30 s apart from 14:30Z. */
    void humps(String alias, double base, int from, int to) {
        for (int i = from; i < to; i++) {
            // Trade i lands i * 30 s after 14:30Z at base + i with volume HUMPS[i]; for ES, i = 6
            // is 80 at 6006 at 14:33:00Z.
            host.trade(alias, at("2026-12-09T14:30:00Z") + i * 30_000_000_000L, base + i, HUMPS[i]);
        }
    }

    static double base(String alias) {
        // NQ aliases trade around 21000 and all others around 6000, so NQ rows show up at 21005.00
        // and so on.
        return alias.startsWith("NQ") ? 21000 : 6000;
    }

    /** The session's trades: a few stored before attach, the rest fed, then realtime. */
    void session(String... aliases) {
        // Levels 0 to 5 are recorded before attach, so only the host's store holds them; levels 6
        // to 20 are fed to the attached add-on one trade at a time.
        for (String a : aliases) {
            humps(a, base(a), 0, 6);
        }
        host.attach();
        for (String a : aliases) {
            humps(a, base(a), 6, HUMPS.length);
        }
        // Realtime comes last, so each later trade() also ticks any add-on whose interval has come
        // due.
        host.startRealtime();
    }

    String get(String path) throws IOException {
        return get(port, path);
    }

    static String get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Any status other than 200 comes back as its number in text, e.g. "404", so tests can
        // assert a missing file without handling an exception.
        if (c.getResponseCode() != 200) {
            return String.valueOf(c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The rows of a CSV as "label@price". */
    static List<String> nodes(String csv) {
        return csv.lines().skip(1).map(l -> l.split(",")).map(f -> f[0] + "@" + f[2]).collect(Collectors.toList());
    }

    List<String> nodesWith(Consumer<SolveZoSettings> tweak) throws IOException {
        // The running host is stopped first so its server lets go of the port, because the fresh
        // host's add-on is given the same port.
        host.stop();
        host = new BookmapHost(0.25, false, false);
        // The tweak is applied to the stored settings before the session starts, so it holds from
        // attach on.
        tweak.accept(settings(ES));
        session(ES);
        return nodes(get("/hvn_levels_ESZ6.csv"));
    }

    static boolean portIsFree(int port) {
        // True when the loopback port can be bound right now, i.e. nothing is serving on it.
        try (ServerSocket s = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static List<Component> components(Container root) {
        List<Component> out = new ArrayList<>();
        // Lists every descendant depth first, each component ahead of its own children.
        for (Component c : root.getComponents()) {
            out.add(c);
            if (c instanceof Container) {
                out.addAll(components((Container) c));
            }
        }
        return out;
    }

    /** The control placed after the label with this text. */
    static Component field(Container panel, String label) {
        List<Component> all = components(panel);
        // Relies on each control being added right after its label; a matching label at the very
        // end of the list would make get(i + 1) throw IndexOutOfBoundsException instead of the
        // AssertionError.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof JLabel && label.equals(((JLabel) all.get(i)).getText())) {
                return all.get(i + 1);
            }
        }
        throw new AssertionError("no field " + label);
    }

    static void click(Container panel, String text) {
        // Clicks the first button with exactly this text anywhere under the panel; when none
        // matches, orElseThrow throws NoSuchElementException.
        components(panel).stream().filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                .map(c -> (AbstractButton) c).findFirst().orElseThrow().doClick();
    }

    @Test
    void attachedAddOnServesItsNodesPerInstrumentAndMerged() throws IOException {
        settings(ES);
        session(ES);
        String csv = HEADER
                + "HVN 100,ESZ6.CME@RITHMIC,6005.00,HVN 100,#FFFFFF,#00AAFF,Center,\n"
                + "HVN 90,ESZ6.CME@RITHMIC,6015.00,HVN 90,#FFFFFF,#00AAFF,Center,\n"
                + "LVN 5,ESZ6.CME@RITHMIC,6010.00,LVN 5,#FFFFFF,#FF8A1E,Center,\n";
        assertEquals(csv, get("/hvn_levels_ESZ6.csv"));
        // With one instrument, the merged file must equal the per-instrument file byte for byte.
        assertEquals(csv, get("/hvn_levels.csv"));
        // Unknown paths and an instrument with no add-on are both expected to answer 404.
        assertEquals("404", get("/levels.csv"));
        assertEquals("404", get("/hvn_levels_NQZ6.csv"));
        host.stop();
        // Stopping the host must release the HTTP port.
        assertTrue(portIsFree(port));
    }

    @Test
    void instrumentsOnOneAddressShareOneServer() throws IOException {
        String esCqg = "ESZ6.CME@CQG";
        settings(ES);
        settings(NQ);
        settings(esCqg);
        session(ES, NQ, esCqg);
        List<String> merged = nodes(get("/hvn_levels.csv"));
        // All three instruments are set to one port and are expected to share its server: nine
        // merged rows, three per instrument, with NQ's at 21005.00 and 21010.00, while the CQG
        // feed of ESZ6 is served under the _2 suffix.
        assertEquals(9, merged.size());
        assertTrue(merged.containsAll(List.of("HVN 100@6005.00", "HVN 100@21005.00", "LVN 5@21010.00")));
        assertTrue(get("/hvn_levels_ESZ6_2.csv").contains("HVN 100,ESZ6.CME@CQG,6005.00"));
    }

    @Test
    void detectionModesChangeTheRows() throws IOException {
        // Each call restarts the host with one tweak. A 2-point minimum distance leaves the
        // default rows. HVN mode 1 with up to 3 nodes adds the 40 at 6002.00. LVN mode 1 adds the
        // 10 at 6000.00 and the 5 at 6020.00, the two ends of the profile.
        assertEquals(DEFAULT_NODES, nodesWith(s -> s.minDistancePoints = 2));
        assertEquals(List.of("HVN 40@6002.00", "HVN 100@6005.00", "HVN 90@6015.00", "LVN 5@6010.00"),
                nodesWith(s -> {
                    s.hvnDetectionMode = 1;
                    s.minDistancePoints = 2;
                    s.maxNodes = 3;
                }));
        assertEquals(List.of("HVN 100@6005.00", "HVN 90@6015.00", "LVN 10@6000.00", "LVN 5@6010.00", "LVN 5@6020.00"),
                nodesWith(s -> s.lvnDetectionMode = 1));
        assertEquals(List.of("HVN 100@6005.00", "LVN 5@6010.00"), nodesWith(s -> {
            // The 21 levels hold 855 in all, about 40.7 a level; 230% of that is about 93.6,
            // between the two peaks of 100 and 90, so only one HVN is expected.
            s.hvnMinVolumeMode = 1;
            s.hvnMinVolumePct = 230;
        }));
        assertEquals(List.of("HVN 100@6005.00", "LVN 5@6010.00"), nodesWith(s -> {
            s.adaptiveMode = true;
            s.adaptiveHvnPctile = 99;
        }));
    }

    @Test
    void sessionProfileComesFromTheHostsStoreAndReplayFallsBack() throws IOException {
        settings(ES).volumeSource = 1;
        session(ES);
        assertEquals(DEFAULT_NODES, nodes(get("/hvn_levels_ESZ6.csv")));
        host.trade(ES, at("2026-12-09T15:00:00Z"), 6015, 20);
        host.tick();
        // After the tick, the extra 20 at 6015 lifts that HVN from 90 to 110.
        assertEquals(List.of("HVN 100@6005.00", "HVN 110@6015.00", "LVN 5@6010.00"), nodes(get("/hvn_levels_ESZ6.csv")));

        host.stop();
        // A replay host's store answers empty, so the expected profile holds only the trade made
        // after realtime began: HVN 20 at 6015.00. The About panel, index 7, is expected to say
        // the profile is live-only.
        host = new BookmapHost(0.25, true, false);
        settings(ES).volumeSource = 1;
        session(ES);
        host.trade(ES, at("2026-12-09T15:00:00Z"), 6015, 20);
        host.tick();
        assertEquals(List.of("HVN 20@6015.00"), nodes(get("/hvn_levels_ESZ6.csv")));
        StrategyPanel about = host.addon(ES).getCustomSettingsPanels()[7];
        assertTrue(components(about).stream().anyMatch(c -> c instanceof JLabel
                && ((JLabel) c).getText().startsWith("Live-session profile is live-only")));
    }

    @Test
    void sessionWindowResetsTheProfileAndFollowsTheCustomZone() throws IOException {
        settings(ES);
        session(ES);
        // Coming after 14:40Z, this trade past 23:00Z is expected to open a new session: trade()
        // in realtime ticks the due add-on, and the served file drops back to the header alone.
        host.trade(ES, at("2026-12-09T23:00:01Z"), 6003, 9);
        assertEquals(HEADER, get("/hvn_levels_ESZ6.csv"));
        host.trade(ES, at("2026-12-09T23:10:00Z"), 6003, 9);
        host.tick();
        // After a later trade and a tick, only the new session's volume, 9 at 6003.00, is
        // expected.
        assertEquals(List.of("HVN 9@6003.00"), nodes(get("/hvn_levels_ESZ6.csv")));

        host.stop();
        host = new BookmapHost(0.25, false, false);
        SolveZoSettings s = settings(ES);
        s.sessionPreset = 2;
        s.sessionStartHour = 8;
        s.sessionZoneId = "Europe/Berlin";
        // In December, 08:00 Berlin time is 07:00Z (UTC+1). The 1000 at 06:59Z therefore falls
        // before the window, and the 50 at 07:30Z joins the 100 peak, giving the expected 150 at
        // 6005.00.
        host.trade(ES, at("2026-12-09T06:59:00Z"), 6005, 1000);
        host.trade(ES, at("2026-12-09T07:30:00Z"), 6005, 50);
        session(ES);
        assertEquals(List.of("HVN 150@6005.00", "HVN 90@6015.00", "LVN 5@6010.00"), nodes(get("/hvn_levels_ESZ6.csv")));
    }

    @Test
    void savedEthPresetIsAppliedAtTheGlobexSessionAndRecommendedRestores() throws IOException {
        // With auto-apply on, the ETH preset saved from Max Nodes 1 is expected to keep governing
        // the served rows even after Max Nodes 5 is saved. That leaves one HVN, while the blob
        // carries the preset as hm=1.
        settings(ES).autoApplyPresetBySession = true;
        session(ES);
        StrategyPanel[] panels = host.addon(ES).getCustomSettingsPanels();
        ((JSpinner) field(panels[1], "Max Nodes:")).setValue(1);
        click(panels[3], "Save current as ETH preset");

        panels = host.addon(ES).getCustomSettingsPanels();
        ((JSpinner) field(panels[1], "Max Nodes:")).setValue(5);
        click(panels[6], "Save Settings");
        SolveZoSettings saved = host.api(ES).getSettings(SolveZoSettings.class);
        assertEquals(5, saved.maxNodes);
        assertTrue(saved.ethPresetBlob.contains("hm=1"), saved.ethPresetBlob);
        assertEquals(List.of("HVN 100@6005.00", "LVN 5@6010.00"), nodes(get("/hvn_levels_ESZ6.csv")));

        panels = host.addon(ES).getCustomSettingsPanels();
        click(panels[3], "Restore Recommended");
        assertEquals(List.of(5, 6, 3.0), Arrays.asList(((JSpinner) field(panels[1], "Min Distance (pts):")).getValue(),
                ((JSpinner) field(panels[1], "Max Nodes:")).getValue(),
                ((JSpinner) field(panels[1], "Peak Strength (x):")).getValue()));
        assertEquals(List.of(5, 0, 4.0, 4), Arrays.asList(((JSpinner) field(panels[2], "Min Distance (pts):")).getValue(),
                ((JSpinner) field(panels[2], "Max volume (% of session avg):")).getValue(),
                ((JSpinner) field(panels[2], "Flank Strength (x):")).getValue(),
                ((JSpinner) field(panels[2], "Max Nodes:")).getValue()));
    }

    @Test
    void settingsPanelsSaveThroughTheApiAndMoveTheServer() throws IOException {
        settings(ES);
        session(ES);
        StrategyPanel[] panels = host.addon(ES).getCustomSettingsPanels();
        // The eight panels in order; tests index into this array: 1 is High Volume Nodes, 2 Low
        // Volume Nodes, 3 Session Presets, 4 the server, 6 Apply and 7 About.
        assertEquals(List.of("Session", "High Volume Nodes", "Low Volume Nodes", "Session Presets",
                "Cloud Notes Server", "Alerts", "Apply", "About"),
                Arrays.stream(panels).map(Component::getName).collect(Collectors.toList()));
        int newPort = freePort();
        ((JTextField) field(panels[4], "Port:")).setText(String.valueOf(newPort));
        ((JTextField) field(panels[1], "Label Prefix:")).setText("Ledge");
        // Saving from the server panel also saves the label prefix typed into panel 1, and the
        // server moves: the old port must be free and the new one must serve HVN labels starting
        // with Ledge, while the LVN label stays as it was.
        click(panels[4], "Save Settings");

        SolveZoSettings saved = host.api(ES).getSettings(SolveZoSettings.class);
        assertEquals(newPort, saved.httpPort);
        assertEquals("Ledge", saved.noteLabel);
        assertTrue(portIsFree(port));
        assertEquals(List.of("Ledge 100@6005.00", "Ledge 90@6015.00", "LVN 5@6010.00"),
                nodes(get(newPort, "/hvn_levels_ESZ6.csv")));
    }

    @Test
    void diagnosticLogGetsALinePerRefresh(@TempDir Path home) throws IOException {
        // user.home points at the temp dir before attach so the log lands there; the count is
        // taken after the session, so only the line written for the explicit tick is measured.
        System.setProperty("user.home", home.toString());
        settings(ES).diagnosticLog = true;
        session(ES);
        Path log = home.resolve(".edges-and-ledges/diagnostic.log");
        int before = Files.readAllLines(log).size();
        host.tick();
        List<String> lines = Files.readAllLines(log);
        assertEquals(before + 1, lines.size());
        String last = lines.get(lines.size() - 1);
        // levels=21 is the whole HUMPS profile, one level per point.
        assertTrue(last.contains(ES + " | preset=— adaptive=off hvnFloor=0 lvnCeil=— | HVN: levels=21"), last);
        assertTrue(last.contains("candidates=21 nodes=2 |") && last.endsWith("-> nodes=1"), last);
    }

    @Test
    void newNodesAreSpokenOutsideTheCooldown() throws Exception {
        // Spoken lines are read from speech.log in the working directory; deleting it first keeps
        // lines from earlier runs out of the count.
        Path speech = Paths.get("speech.log");
        Files.deleteIfExists(speech);
        for (String alias : new String[] { ES, NQ }) {
            SolveZoSettings s = settings(alias);
            s.alertVoiceOnNewNode = true;
            s.alertMuteMinutes = 0;
            // ES has no cooldown and NQ a one-minute one; both rounds below trade at the same
            // 15:00Z instant, so two ES announcements and one NQ announcement are expected.
            s.alertCooldownMinutes = alias.equals(ES) ? 0 : 1;
            // Each pair maps a spelled-out symbol to a spoken name, so "E S" is read as "S and P"
            // and "N Q" as "Nasdaq".
            s.pronunciationMap = "E S=S and P,N Q=Nasdaq";
        }
        session(ES, NQ);
        for (int extra = 30; extra <= 40; extra += 10) {
            host.trade(ES, at("2026-12-09T15:00:00Z"), 6000 + extra, 200);
            host.trade(NQ, at("2026-12-09T15:00:00Z"), 21000 + extra, 400);
            host.tick();
        }
        String es = "voice=default rate=0: S and P, new high volume node.";
        // Speech lines may arrive after tick() returns, so this polls up to 100 times at 100 ms
        // for both ES lines, then waits 500 ms more so that a late extra line would still be
        // counted.
        for (int i = 0; i < 100 && !(Files.exists(speech) && Files.readAllLines(speech).stream()
                .filter(es::equals).count() == 2); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        List<String> spoken = Files.readAllLines(speech);
        assertEquals(2, spoken.stream().filter(es::equals).count(), spoken.toString());
        assertEquals(List.of("voice=default rate=0: Nasdaq, new high volume node."),
                spoken.stream().filter(l -> !l.equals(es)).collect(Collectors.toList()));
    }
}
