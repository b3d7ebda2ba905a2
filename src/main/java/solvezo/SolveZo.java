/*
 * Builds a per-instrument volume-by-price profile for one trading session, finds high-volume and
 * low-volume price levels in it, and publishes them as CSV rows over a local HTTP server for Cloud
 * Notes to read. Trades flow from onTrade into the volumeByLevel map. When realtime starts and on
 * each onInterval tick, an optional history backfill from the data-structure interface runs, then
 * rebuildCsv picks the nodes and fires alerts for new prices. rebuildCsv also writes csvOutput,
 * which the shared CsvServer reads on each request through a supplier. The session window
 * (sessionStartNs, sessionEndNs) gates which trades count and when auto-reset clears the profile.
 * The settings panels only edit Swing controls until saveSettings copies them into fields,
 * persists them, clears the profile and reloads the module.
 */
package solvezo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.annotations.UnrestrictedData;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.settings.StrategySettingsVersion;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.CustomModuleAdapter;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.IntervalListener;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;
import velox.gui.StrategyPanel;

/**
 * Attached once per instrument chart; each instance keeps its own profile, settings, session
 * window and CSV endpoint, while the HTTP server and update check are shared through static state.
 */
@Layer1SimpleAttachable
@Layer1StrategyName("Edges & Ledges")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
@UnrestrictedData
public class SolveZo implements CustomModuleAdapter,
        CustomSettingsPanelProvider,
        HistoricalModeListener,
        IntervalListener,
        TimeListener,
        TradeDataListener {

    /**
     * Offered as strings because the combo box shows them directly; saveSettings parses the chosen
     * item back to an int and falls back to 1000 if parsing fails.
     */
    private static final String[] UPDATE_INTERVAL_OPTIONS = { "100", "250", "500", "1000", "2000", "5000" };

    /**
     * Fixed zone for the Globex and RTH presets, which are defined in Eastern time whatever zone
     * the user picked for a custom start.
     */
    private static final java.time.ZoneId NEW_YORK_ZONE = java.time.ZoneId.of("America/New_York");

    /**
     * These three values are also the item indices of sessionCombo, so the index can be stored as
     * sessionPreset and compared against them directly.
     */
    private static final int SESSION_GLOBEX = 0;
    private static final int SESSION_RTH = 1;
    private static final int SESSION_CUSTOM = 2;

    /**
     * rebuildCsv prints a PERF line when a single rebuild takes at least this many milliseconds.
     */
    static final double PERF_WARN_MS = 8.0;

    /**
     * Defaults here match the SolveZoSettings defaults; initialize overwrites them from persisted
     * settings when any are stored.
     */
    private int sessionPreset = SESSION_GLOBEX;
    private int sessionStartHour = 18;
    private int sessionStartMinute = 0;
    private boolean autoReset = true;
    /**
     * Distances are in price points; rebuildCsv turns them into level counts by dividing by
     * pipSize, so 5 points at a 0.25 pip becomes 20 levels.
     */
    private int minDistancePoints = 5;
    private int minVolume = 0;
    private int maxNodes = 20;
    private int updateIntervalMs = 1000;
    /**
     * Peak-strength multiple for prominence detection; both the loader and applyDetectionSettings
     * keep it at 1.0 or above.
     */
    private double hvnProminenceRatio = 2.0;
    /**
     * Address and port together form the registry key for the shared CsvServer, so instances with
     * the same pair share one listening socket.
     */
    private int httpPort = 8090;
    private String httpAddress = "127.0.0.1";
    private String noteLabel = "HVN";
    private String fgColor = "#FFFFFF";
    private String bgColor = "#00AAFF";
    private boolean drawLine = false;
    private boolean showVolume = true;

    /**
     * Alert switches for new HVN prices; the LVN pair is separate, but the cooldown and mute
     * minutes below apply to both types.
     */
    private boolean alertSoundOnNewNode = false;
    private boolean alertVoiceOnNewNode = false;
    private int alertCooldownMinutes = 2;
    private int alertMuteMinutes = 5;
    private String voiceName = "";
    private int speechRate = 0;
    /**
     * Comma-separated WORD=spoken pairs handed to applyReplacements before text is spoken; it
     * changes only what is said, never the CSV labels.
     */
    private String pronunciationMap = "HVN=High Volume Node,LVN=Low Volume Node";
    private boolean hvnEnabled = true;
    private boolean lvnEnabled = true;
    private int lvnMinDistancePoints = 5;

    /**
     * LVN ceiling as a percent of average level volume; the settings tooltip describes 0 as
     * switching the ceiling off.
     */
    private int lvnThresholdPct = 50;

    private int lvnMaxNodes = 20;

    private String lvnLabel = "LVN";
    private String lvnFgColor = "#FFFFFF";
    private String lvnBgColor = "#FF8A1E";
    private boolean alertSoundOnNewLvn = false;
    private boolean alertVoiceOnNewLvn = false;
    /**
     * Flank multiple for LVN valley detection, kept at 1.0 or above by the loader and by
     * applyDetectionSettings.
     */
    private double lvnFlankRatio = 2.0;

    private boolean lvnDrawLine = false;
    private boolean lvnShowVolume = true;

    private boolean showTooltips = true;

    private boolean checkUpdates = true;

    /**
     * Read only when sessionPreset is SESSION_CUSTOM; sessionZone uses the fixed Eastern zone for
     * the two presets.
     */
    private String sessionZoneId = "America/New_York";

    private boolean diagnosticLog = false;

    /**
     * Serialized detection presets; each is parsed with parseSettings against its own default
     * Settings, so the fallback values differ between the two slots.
     */
    private String ethPresetBlob = "";
    private String rthPresetBlob = "";

    private boolean autoApplyPresetBySession = false;

    /**
     * Either HVN_MODE_FIXED or HVN_MODE_ADAPTIVE; the loader turns any other stored value into
     * FIXED.
     */
    private int hvnMinVolumeMode = SolveZoHelpers.HVN_MODE_FIXED;
    private int hvnMinVolumePct = 15;

    /**
     * When on, rebuildCsv replaces the absolute HVN floor and LVN percent ceiling with percentiles
     * of the live profile.
     */
    private boolean adaptiveMode = false;
    private int adaptiveHvnPctile = 80;
    private int adaptiveLvnPctile = 30;

    /**
     * 0 selects prominence or flank detection, and 1 selects plain highest or lowest volume; the
     * loader turns anything other than 1 into 0.
     */
    private int hvnDetectionMode = 0;
    private int lvnDetectionMode = 0;

    // 0 = reconstructed profile, 1 = Bookmap session profile
    private int volumeSource = 0;
    /**
     * Wall-clock milliseconds of the last alert that actually fired, shared by HVN and LVN so one
     * cooldown covers both.
     */
    private long lastAlertMillis = 0;

    /**
     * Node prices from the previous rebuild, compared with the new set to detect new prices; both
     * sets are replaced rather than mutated.
     */
    private Set<Integer> hvnPrices = new HashSet<>();
    private Set<Integer> lvnPrices = new HashSet<>();

    /**
     * Settings controls stay null until getCustomSettingsPanels builds them; saveSettings reads
     * most of them without null checks, so it must only run from that panel.
     */
    private JCheckBox autoResetCheck;
    private JComboBox<String> sessionCombo;
    private JComboBox<String> startHourCombo;
    private JComboBox<String> startMinuteCombo;
    private JComboBox<String> timeZoneCombo;
    private JLabel sessionTimeLabel;
    private JSpinner hvnMinDistanceSpinner;
    private JSpinner hvnMinVolumeSpinner;
    private JSpinner hvnMaxNodesSpinner;
    private JSpinner hvnStrengthSpinner;
    private JComboBox<String> hvnDetectionCombo;
    private JComboBox<String> lvnDetectionCombo;
    private JComboBox<String> volumeSourceCombo;
    private JCheckBox hvnEnabledCheck;
    private JCheckBox lvnEnabledCheck;
    private JSpinner lvnMinDistanceSpinner;
    private JSpinner lvnThresholdSpinner;
    private JSpinner lvnMaxNodesSpinner;
    private JSpinner lvnFlankSpinner;
    private JTextField lvnLabelField;
    private JButton lvnTextColorButton;
    private JButton lvnBgColorButton;
    private JTextField addressField;
    private JTextField portField;
    private JComboBox<String> updateIntervalCombo;
    private JTextField hvnLabelField;
    private JButton hvnTextColorButton;
    private JButton hvnBgColorButton;
    private JCheckBox hvnDrawLineCheck;
    private JCheckBox hvnShowVolumeCheck;
    private JCheckBox lvnDrawLineCheck;
    private JCheckBox lvnShowVolumeCheck;

    private JCheckBox tooltipsCheck;
    /**
     * Registry of every control given a tooltip with its wrapped text, so the tooltip checkbox can
     * turn them all off and back on without rebuilding the panel.
     */
    private final List<JComponent> tooltipComponents = new ArrayList<>();
    private final Map<JComponent, String> tooltipTexts = new HashMap<>();

    private JCheckBox checkUpdatesCheck;
    private JCheckBox diagnosticLogCheck;

    private JComboBox<String> hvnMinVolumeModeCombo;
    private JSpinner hvnMinVolumePctSpinner;

    private JCheckBox autoApplyPresetCheck;

    private JCheckBox adaptiveCheck;
    private JSpinner hvnFloorPctileSpinner;
    private JSpinner lvnCeilingPctileSpinner;

    private JCheckBox newHvnSoundCheck;
    private JCheckBox newHvnVoiceCheck;
    private JCheckBox newLvnSoundCheck;
    private JCheckBox newLvnVoiceCheck;

    private JSpinner cooldownSpinner;
    private JSpinner muteSpinner;

    private JComboBox<String> voiceCombo;
    private JSpinner speedSpinner;
    private JTextField pronunciationField;

    /**
     * Set in initialize; saveSettings uses it to persist settings and reload, and
     * rebuildFromHistory uses it to reach the provider.
     */
    private Api api;
    private String instrumentAlias;
    /**
     * Price size of one level; formatTick uses it to turn integer level keys back into prices, and
     * rebuildCsv divides point distances by it.
     */
    private double pipSize;
    /**
     * False until onRealtimeStart; onInterval and rebuildFromHistory do nothing before it, so
     * historical replay only fills the profile through onTrade.
     */
    private boolean realtimeStarted = false;

    /**
     * Latest data-clock time in nanoseconds from onTimestamp; 0 until the first callback, which
     * makes nowNanos and maybeAlert fall back or skip.
     */
    private long latestTimestamp;
    /**
     * Current session window in epoch nanoseconds: trades before the start are dropped, and
     * passing the end triggers auto-reset.
     */
    private long sessionStartNs;
    private long sessionEndNs;

    /**
     * Summed traded size per integer price level, filled by onTrade merges and history rebuilds;
     * rebuildCsv copies it into a TreeMap before reading it.
     */
    private final Map<Integer, Long> volumeByLevel = new ConcurrentHashMap<>();

    /**
     * Delivered later by the provider's callback; null until then, and rebuildFromHistory does
     * nothing while it is null.
     */
    private DataStructureInterface dataInterface;
    /**
     * Guards the interface request so it is sent once; it is cleared again if sending throws.
     */
    private boolean dataInterfaceRequested = false;
    /**
     * Set after the one-time reconstructed backfill so it is not merged in a second time.
     */
    private boolean historyRebuilt = false;
    /**
     * True while the profile comes entirely from the platform's session data; onTrade then ignores
     * live trades, and every reset sets it back to false.
     */
    private boolean useBookmapProfile = false;

    /**
     * User-facing notice shown on the About panel when the session-profile source had to fall
     * back; empty means nothing to show.
     */
    private volatile String volumeSourceNote = "";

    /**
     * Latest CSV text; written by rebuildCsv and read by the server's supplier on the HTTP handler
     * thread, hence volatile.
     */
    private volatile String csvOutput = "";

    private CsvServer csvServer;
    /**
     * Endpoint name returned by addEndpoint, which may carry a numeric suffix; needed to
     * unregister and to build this instrument's URL.
     */
    private String serverKey;

    /**
     * PowerShell commands waiting to be spoken; the speech thread drains it one command at a time
     * so voice alerts never overlap.
     */
    private final ConcurrentLinkedQueue<String> speechQueue = new ConcurrentLinkedQueue<>();
    private Thread speechThread;
    private volatile boolean speechRunning = false;

    /**
     * Created lazily on the first rebuild with diagnostics on, so no log file is touched while the
     * option is off.
     */
    private DiagnosticLogger diagnosticLogger;

    /**
     * Version endpoint fetched by runUpdateCheck; the same text is shown in the update-check
     * tooltip.
     */
    static final String VERSION_URL = "https://vendor.example/edges-and-ledges/version.json";
    private static final long UPDATE_CHECK_DELAY_MS = 3000;
    private static final int HTTP_TIMEOUT_MS = 5000;
    /**
     * Static, so only the first instance in the JVM that has update checks enabled runs the check;
     * the results below are shared by every instance.
     */
    private static final AtomicBoolean updateCheckStarted = new AtomicBoolean(false);
    private static volatile String latestVersion = null;
    private static volatile String latestUrl = null;
    private static volatile boolean updateCheckDone = false;
    /**
     * Install identifier set before the check thread starts; runUpdateCheck sanitizes it and
     * leaves the query parameter off when it comes back empty.
     */
    private static volatile String instanceId = "";

    /**
     * Loads persisted settings over the defaults, with range guards on the values the detectors
     * rely on, then sets up the session window, CSV endpoint, speech thread, history interface
     * request and update check in that order.
     */
    @Override
    public void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState) {
        instrumentAlias = alias;
        pipSize = info.pips;
        this.api = api;

        // getSettings may return null or throw; either way the field defaults declared above
        // remain in force.
        try {
            SolveZoSettings s = api.getSettings(SolveZoSettings.class);
            if (s != null) {
                sessionPreset = s.sessionPreset;
                sessionStartHour = s.sessionStartHour;
                sessionStartMinute = s.sessionStartMinute;
                autoReset = s.autoReset;
                minDistancePoints = s.minDistancePoints;
                minVolume = s.minVolume;
                maxNodes = s.maxNodes;
                updateIntervalMs = s.updateIntervalMs;
                // Ratios below 1.0 would let a level count as a peak over a dip higher than
                // itself, so such stored values are ignored.
                if (s.hvnProminenceRatio >= 1.0) {
                    hvnProminenceRatio = s.hvnProminenceRatio;
                }
                httpPort = s.httpPort;
                httpAddress = s.httpAddress;
                noteLabel = s.noteLabel;
                fgColor = s.fgColor;
                bgColor = s.bgColor;
                drawLine = s.drawLine;
                showVolume = s.showVolume;
                alertSoundOnNewNode = s.alertSoundOnNewNode;
                alertVoiceOnNewNode = s.alertVoiceOnNewNode;
                alertCooldownMinutes = s.alertCooldownMinutes;
                alertMuteMinutes = s.alertMuteMinutes;
                voiceName = s.voiceName;
                speechRate = s.speechRate;
                pronunciationMap = s.pronunciationMap;
                hvnEnabled = s.hvnEnabled;
                lvnEnabled = s.lvnEnabled;
                lvnMinDistancePoints = s.lvnMinDistancePoints;
                lvnThresholdPct = s.lvnThresholdPct;
                lvnMaxNodes = s.lvnMaxNodes;
                if (s.lvnFlankRatio >= 1.0) {
                    lvnFlankRatio = s.lvnFlankRatio;
                }
                lvnLabel = s.lvnLabel;
                lvnFgColor = s.lvnFgColor;
                lvnBgColor = s.lvnBgColor;
                alertSoundOnNewLvn = s.alertSoundOnNewLvn;
                alertVoiceOnNewLvn = s.alertVoiceOnNewLvn;

                // saveSettings always writes this flag as true; when a stored object has it false,
                // the LVN line and volume options copy the HVN ones.
                if (s.lvnAppearanceSet) {
                    lvnDrawLine = s.lvnDrawLine;
                    lvnShowVolume = s.lvnShowVolume;
                } else {
                    lvnDrawLine = drawLine;
                    lvnShowVolume = showVolume;
                }
                showTooltips = s.showTooltips;
                checkUpdates = s.checkUpdates;
                // A null or empty zone id keeps the New York default rather than handing an empty
                // id to the zone parser.
                if (s.sessionZoneId != null && !s.sessionZoneId.isEmpty()) {
                    sessionZoneId = s.sessionZoneId;
                }
                diagnosticLog = s.diagnosticLog;
                if (s.ethPresetBlob != null) {
                    ethPresetBlob = s.ethPresetBlob;
                }
                if (s.rthPresetBlob != null) {
                    rthPresetBlob = s.rthPresetBlob;
                }
                autoApplyPresetBySession = s.autoApplyPresetBySession;
                hvnMinVolumeMode = s.hvnMinVolumeMode == SolveZoHelpers.HVN_MODE_ADAPTIVE
                        ? SolveZoHelpers.HVN_MODE_ADAPTIVE : SolveZoHelpers.HVN_MODE_FIXED;
                // Accepts 0 to 1000 percent; outside that range the default of 15 stays.
                if (s.hvnMinVolumePct >= 0 && s.hvnMinVolumePct <= 1000) {
                    hvnMinVolumePct = s.hvnMinVolumePct;
                }
                adaptiveMode = s.adaptiveMode;
                // Percentiles must lie between 1 and 99; anything else keeps the defaults of 80
                // and 30.
                if (s.adaptiveHvnPctile >= 1 && s.adaptiveHvnPctile <= 99) {
                    adaptiveHvnPctile = s.adaptiveHvnPctile;
                }
                if (s.adaptiveLvnPctile >= 1 && s.adaptiveLvnPctile <= 99) {
                    adaptiveLvnPctile = s.adaptiveLvnPctile;
                }
                // Only 0 and 1 are meaningful for these three modes, so any other stored value
                // becomes 0.
                hvnDetectionMode = s.hvnDetectionMode == 1 ? 1 : 0;
                lvnDetectionMode = s.lvnDetectionMode == 1 ? 1 : 0;
                volumeSource = s.volumeSource == 1 ? 1 : 0;
            }
        } catch (Exception e) {
            System.out.println("[Edges & Ledges] Using default settings.");
        }
        // The window must exist before the first trade arrives, because onTrade compares each
        // timestamp with sessionStartNs; before any timestamp it is computed from the wall clock.
        resetSessionWindow();
        // The server is started before the log line below so hvnCsvUrl can print the endpoint key
        // actually assigned.
        startServer();
        startSpeechThread();
        requestDataStructureInterface();
        startUpdateCheck();
        System.out.println("[Edges & Ledges] v" + SolveZoHelpers.VERSION + " init: " + alias
                + " | " + sessionStartHour + ":" + String.format("%02d", sessionStartMinute)
                + " " + (sessionPreset == SESSION_CUSTOM
                        ? SolveZoHelpers.TIMEZONE_LABELS[SolveZoHelpers.timezoneIndex(sessionZoneId)] : "ET")
                + " | " + hvnCsvUrl());
    }

    @Override
    public void stop() {
        stopServer();
        stopSpeechThread();
    }

    /**
     * Runs once when historical data ends and live data begins: re-anchors the session to the data
     * clock, backfills from history, applies the session preset and publishes a first CSV.
     */
    @Override
    public void onRealtimeStart() {
        realtimeStarted = true;

        // initialize may have computed the window from the wall clock because no timestamp had
        // arrived yet; if the data clock puts the session elsewhere, as when replaying a past day,
        // everything collected so far is discarded and the window is reset.
        if (latestTimestamp > 0) {
            long[] fresh = SolveZoHelpers.tradingWindowNanos(
                    latestTimestamp, sessionStartHour, sessionStartMinute, sessionZone());
            if (fresh[0] != sessionStartNs) {
                volumeByLevel.clear();
                hvnPrices    = new HashSet<>();
                lvnPrices    = new HashSet<>();
                csvOutput    = "";
                sessionStartNs = fresh[0];
                sessionEndNs   = fresh[1];
                System.out.println("[Edges & Ledges] Replay detected -- session re-anchored to data clock.");
            }
        }

        // Backfill runs before applySessionPreset and rebuildCsv so the first published CSV
        // already includes the stored session trades.
        rebuildFromHistory();
        applySessionPreset();
        System.out.println("[Edges & Ledges] Realtime | " + volumeByLevel.size()
                + " levels" + (presetLabel.isEmpty() ? "" : " | preset " + presetLabel));
        rebuildCsv();
    }

    /**
     * Sends a single request for the data-structure interface. The callback stores it and, if
     * realtime has already started, rebuilds at once, because the rebuild in onRealtimeStart would
     * have returned early while the interface was still null.
     */
    private void requestDataStructureInterface() {
        if (dataInterfaceRequested || api == null) {
            return;
        }
        Layer1ApiProvider provider;
        try {
            provider = api.getProvider();
        } catch (Exception e) {
            provider = null;
        }
        if (provider == null) {
            return;
        }
        // Set before sending so a second call cannot send a duplicate request; the catch below
        // clears it when sending fails.
        dataInterfaceRequested = true;
        try {
            provider.sendUserMessage(new Layer1ApiDataInterfaceRequestMessage(dsi -> {
                dataInterface = dsi;
                if (realtimeStarted) {
                    try {
                        rebuildFromHistory();
                    } catch (Exception ex) {
                        System.out.println("[Edges & Ledges] history rebuild (late DSI) failed: " + ex.getMessage());
                    }
                }
            }));
        } catch (Exception e) {
            dataInterfaceRequested = false;
            System.out.println("[Edges & Ledges] DSI request failed: " + e.getMessage());
        }
    }

    // Builds the session profile from Bookmap's stored trades: a one-time backfill for the
    // reconstructed source, or a full replacement when matching Bookmap's session profile.
    private synchronized void rebuildFromHistory() {
        // Session-profile mode replaces the whole map on every call, while reconstructed mode
        // merges history once and then relies on live trades.
        boolean wantSvp = (volumeSource == 1);

        // Reconstructed backfill is one-shot; session-profile mode keeps going, because onInterval
        // calls this on each tick to stay in step with the platform's profile.
        if (!wantSvp && historyRebuilt) {
            return;
        }

        if (dataInterface == null || !realtimeStarted || instrumentAlias == null || instrumentAlias.isEmpty()) {
            return;
        }

        // Prefers the provider's clock over the last timestamp seen, falling back to
        // latestTimestamp when the provider is missing, reports 0, or throws.
        long refTime = latestTimestamp;
        try {
            Layer1ApiProvider p = (api != null) ? api.getProvider() : null;
            long pt = (p != null) ? p.getCurrentTime() : 0;
            if (pt > 0) {
                refTime = pt;
            }
        } catch (Exception ignored) {
        }
        // Nothing to query before the session has started or when either clock is unknown.
        if (refTime <= 0 || sessionStartNs <= 0 || refTime <= sessionStartNs) {
            return;
        }

        // Falls back to 0.25 when the instrument reports no pip size, so the aggregation maps can
        // still be bucketed.
        double tickSize = (pipSize > 0) ? pipSize : 0.25;
        long windowNs = refTime - sessionStartNs;
        final int MAX_POINTS = 2000;
        // The step is at least 60 seconds and grows so that at most 2000 points cover the window.
        // For example, a 23-hour window of 82,800 s gives 41.4 s per point, which is raised to 60
        // s, so numPoints is 82,800 / 60 + 1 = 1381.
        long stepNs = Math.max(60L * 1_000_000_000L, windowNs / MAX_POINTS + 1);
        int numPoints = (int) Math.max(1, Math.min(MAX_POINTS, windowNs / stepNs + 1));

        List<DataStructureInterface.TreeResponseInterval> intervals;
        try {
            // Asks for numPoints + 1 intervals starting at session start, containing trade events
            // only.
            intervals = dataInterface.get(sessionStartNs, stepNs, numPoints + 1, instrumentAlias,
                    new DataStructureInterface.StandardEvents[] { DataStructureInterface.StandardEvents.TRADE });
        } catch (Exception e) {
            System.out.println("[Edges & Ledges] history get() failed: " + e.getMessage());
            if (wantSvp) {
                fallBackToReconstructed("DSI query failed");
            }
            return;
        }
        // A null or empty answer means no history; session-profile mode then falls back, and
        // reconstructed mode simply tries again on a later call.
        if (intervals == null || intervals.isEmpty()) {
            if (wantSvp) {
                fallBackToReconstructed("no DSI intervals (replay?)");
            }
            return;
        }

        Map<Integer, Long> built = new HashMap<>();
        long totalAggressors = 0;
        // Index 0 is skipped; only intervals from index 1 onward are added into the profile.
        for (int i = 1; i < intervals.size(); i++) {
            DataStructureInterface.TreeResponseInterval interval = intervals.get(i);
            if (interval == null || interval.events == null) {
                continue;
            }
            TradeAggregationEvent tradeEvent = null;
            // Only the first TradeAggregationEvent in each interval's event map is used.
            for (Object v : interval.events.values()) {
                if (v instanceof TradeAggregationEvent) {
                    tradeEvent = (TradeAggregationEvent) v;
                    break;
                }
            }
            if (tradeEvent == null) {
                continue;
            }
            // Bid-aggressor and ask-aggressor sizes are both added per level, so each level holds
            // buy plus sell volume; the returned counts make up the logged contract total.
            totalAggressors += SolveZoHelpers.accumulateLevelVolume(tradeEvent.bidAggressorMap, tickSize, built);
            totalAggressors += SolveZoHelpers.accumulateLevelVolume(tradeEvent.askAggressorMap, tickSize, built);
        }

        // An empty result is treated like a failed query in session-profile mode, so the markers
        // fall back to the reconstructed profile instead of staying empty.
        if (built.isEmpty()) {
            if (wantSvp) {
                fallBackToReconstructed("DSI returned 0 volume (replay)");
            } else {
                System.out.println("[Edges & Ledges] history rebuild: no session trades returned");
            }
            return;
        }

        // Replaces the live profile wholesale and sets useBookmapProfile, which makes onTrade stop
        // adding trades that the session data already contains.
        if (wantSvp) {
            volumeByLevel.clear();
            volumeByLevel.putAll(built);
            useBookmapProfile = true;
            volumeSourceNote = "";
            System.out.println("[Edges & Ledges] Bookmap SVP profile: " + built.size() + " levels, "
                    + totalAggressors + " contracts (bid+ask summed) from session start");
        } else {
            // The merge keeps the larger of the live and history totals per level, so trades seen
            // live since attaching are not counted twice; for example, live 120 and history 450 at
            // one level gives 450.
            for (Map.Entry<Integer, Long> e : built.entrySet()) {
                volumeByLevel.merge(e.getKey(), e.getValue(), Math::max);
            }
            historyRebuilt = true;
            System.out.println("[Edges & Ledges] history rebuild: " + built.size() + " levels, "
                    + totalAggressors + " contracts from session start; profile now "
                    + volumeByLevel.size() + " levels");
        }
    }

    /**
     * Marks the profile as reconstructed, records a user-facing note, and logs it only when the
     * note changes, so a fallback repeated on every interval logs once.
     */
    private void fallBackToReconstructed(String reason) {
        useBookmapProfile = false;
        String note = "Live-session profile is live-only \u2014 using reconstructed in replay.";
        if (!note.equals(volumeSourceNote)) {
            volumeSourceNote = note;
            System.out.println("[Edges & Ledges] Volume source: " + note + " (" + reason + ")");
        }
        // Runs the reconstructed backfill once by switching volumeSource to 0 for the nested call.
        // The method's lock is reentrant, so calling back into the synchronized rebuild works, and
        // the finally block restores the setting even if it throws.
        if (!historyRebuilt) {
            // Run the reconstructed backfill once without changing the configured source.
            int saved = volumeSource;
            volumeSource = 0;
            try {
                rebuildFromHistory();
            } finally {
                volumeSource = saved;
            }
        }
    }

    /**
     * Starts at most one update check per JVM on a daemon thread, which does not keep the process
     * alive; it does nothing when checks are off or another instance has already started one.
     */
    private void startUpdateCheck() {
        if (!checkUpdates) {
            return;
        }
        if (!updateCheckStarted.compareAndSet(false, true)) {
            return;
        }

        instanceId = InstallId.getOrCreateId();
        Thread t = new Thread(SolveZo::runUpdateCheck, "enl-update-check");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Waits three seconds, fetches the version document with the sanitized install id as a query
     * parameter, and records the newer version and its link in static fields. Any failure is
     * swallowed and leaves updateCheckDone false, so the status label keeps showing "checking".
     */
    private static void runUpdateCheck() {
        try {
            Thread.sleep(UPDATE_CHECK_DELAY_MS);

            String iid = InstallId.sanitizeId(instanceId);
            String fetchUrl = iid.isEmpty() ? VERSION_URL
                    : VERSION_URL + "?iid="
                            + URLEncoder.encode(iid, StandardCharsets.UTF_8.name());

            HttpURLConnection conn = (HttpURLConnection) new URL(fetchUrl).openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");

            String body;
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int off = 0;
                int n;
                // Reads until the 4096-byte buffer is full or the stream ends; anything longer is
                // cut off before the JSON fields are extracted.
                while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) {
                    off += n;
                }
                body = new String(buf, 0, off, StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }

            String latest = UpdateChecker.extractJsonField(body, "latest");
            String url    = UpdateChecker.extractJsonField(body, "url");

            // Fields are published only when the remote version is newer; otherwise just the done
            // flag changes.
            if (UpdateChecker.isNewerThan(SolveZoHelpers.VERSION, latest)) {
                latestVersion = latest;
                // The link is kept only when isTrustedUrl accepts it; with a null link,
                // updateLinkLabel shows the message without click handling.
                latestUrl = UpdateChecker.isTrustedUrl(url) ? url : null;
                System.out.println("[Edges & Ledges] Update available: v" + latest
                        + " (running v" + SolveZoHelpers.VERSION + ") — vendor.example");
            }
            updateCheckDone = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks a status in priority order: a known newer version wins, then a finished check, then
     * checks being switched off, otherwise still checking.
     */
    private JLabel updateStatusLabel() {
        if (latestVersion != null) {
            return updateLinkLabel();
        }
        if (updateCheckDone) {
            return styledLabel("v" + SolveZoHelpers.VERSION + " · up to date");
        }
        if (!checkUpdates) {
            return styledLabel("v" + SolveZoHelpers.VERSION + " · update check off");
        }
        return styledLabel("v" + SolveZoHelpers.VERSION + " · checking…");
    }

    /**
     * Builds the update message label; it becomes clickable only when a link was accepted and the
     * desktop can open a browser, and browse failures are ignored.
     */
    private static JLabel updateLinkLabel() {
        JLabel link = styledLabel(UpdateChecker.updateMessage(latestVersion));
        final String url = latestUrl;
        if (url != null && Desktop.isDesktopSupported()) {
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            link.setToolTipText(url);
            link.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        Desktop.getDesktop().browse(new URI(url));
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        return link;
    }

    /**
     * Joins or creates the server for the configured address and port and registers this
     * instrument. The supplier reads csvOutput at request time, so each later rebuild is served
     * without registering again.
     */
    private void startServer() {
        csvServer = CsvServer.acquire(httpAddress, httpPort);
        serverKey = csvServer.addEndpoint(SolveZoHelpers.sanitizeRootSymbol(instrumentAlias), () -> csvOutput);
    }

    /**
     * Unregisters this endpoint before releasing the server; the last release stops the shared
     * socket, and clearing the fields makes a second call do nothing.
     */
    private void stopServer() {
        if (csvServer == null) {
            return;
        }
        csvServer.removeEndpoint(serverKey);
        CsvServer.release(csvServer);
        csvServer = null;
        serverKey = null;
    }

    /**
     * Uses the key actually assigned, which may carry a suffix such as "_2" when two instances
     * share a root symbol, and falls back to the plain symbol before registration.
     */
    private String hvnCsvUrl() {
        return "http://" + httpAddress + ":" + httpPort + SolveZoHelpers.INSTRUMENT_CSV_PREFIX
                + (serverKey != null ? serverKey : SolveZoHelpers.sanitizeRootSymbol(instrumentAlias)) + ".csv";
    }

    private String mergedCsvUrl() {
        return "http://" + httpAddress + ":" + httpPort + SolveZoHelpers.MERGED_CSV_PATH;
    }

    /**
     * Asks PowerShell's speech library for installed voice names, one per output line, and blocks
     * until the process exits. "(Default)" always comes first, and any failure yields only that
     * entry.
     */
    private String[] listVoices() {
        try {
            ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-Command",
                    "Add-Type -AssemblyName System.Speech; " +
                            "(New-Object System.Speech.Synthesis.SpeechSynthesizer).GetInstalledVoices() " +
                            "| ForEach { $_.VoiceInfo.Name }");
            pb.redirectErrorStream(true);
            Process proc = pb.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            List<String> voices = new ArrayList<>();
            voices.add("(Default)");
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    voices.add(line);
                }
            }
            reader.close();
            proc.waitFor();
            return voices.toArray(new String[0]);
        } catch (Exception e) {
            return new String[] { "(Default)" };
        }
    }

    /**
     * Consumer loop for speechQueue: each command runs in its own PowerShell process and is waited
     * for before the next one, and an empty queue is polled every 100 ms. An interrupt during the
     * sleep ends the loop at once.
     */
    private void startSpeechThread() {
        speechRunning = true;
        speechThread = new Thread(() -> {
            while (speechRunning) {
                String text = speechQueue.poll();
                if (text != null) {
                    try {
                        ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-Command", text);
                        pb.redirectErrorStream(true);
                        pb.start().waitFor();
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        speechThread.setDaemon(true);
        speechThread.setName("HVN-Speech");
        speechThread.start();
    }

    private void stopSpeechThread() {
        // Clearing the flag ends the loop after any command in progress; the interrupt cuts short
        // a pending sleep.
        speechRunning = false;
        if (speechThread != null) {
            speechThread.interrupt();
        }
    }

    /**
     * Beeps on a short-lived thread so the interval callback that triggered the alert does not
     * wait on the toolkit.
     */
    private void playBeep() {
        new Thread(() -> {
            try {
                Toolkit.getDefaultToolkit().beep();
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Builds a PowerShell script that selects the voice and rate and speaks the text, then queues
     * it. Single quotes are doubled so names and text stay inside PowerShell's single-quoted
     * literals; for example, "Dave's" becomes 'Dave''s'.
     */
    private void speakAlert(String text) {
        String spoken = applyPronunciation(text, pronunciationMap);

        String voiceCmd = "";
        if (voiceName != null && !voiceName.isEmpty() && !voiceName.equals("(Default)")) {
            voiceCmd = "$s.SelectVoice('" + voiceName.replace("'", "''") + "'); ";
        }
        String ps = "Add-Type -AssemblyName System.Speech; "
                + "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; "
                + voiceCmd
                + "$s.Rate = " + speechRate + "; "
                + "$s.Speak('" + spoken.replace("'", "''") + "')";
        speechQueue.add(ps);
    }

    /**
     * Same script as speakAlert, but built from the caller's values and started immediately,
     * without the queue or waiting, so the Test Voice button uses unsaved choices.
     */
    private void speakWithVoice(String text, String voice, int rate, String pronunciation) {
        String spoken = applyPronunciation(text, pronunciation);
        String voiceCmd = "";
        if (voice != null && !voice.isEmpty() && !voice.equals("(Default)")) {
            voiceCmd = "$s.SelectVoice('" + voice.replace("'", "''") + "'); ";
        }
        String ps = "Add-Type -AssemblyName System.Speech; "
                + "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; "
                + voiceCmd
                + "$s.Rate = " + rate + "; "
                + "$s.Speak('" + spoken.replace("'", "''") + "')";
        try {
            ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-Command", ps);
            pb.redirectErrorStream(true);
            pb.start();
        } catch (Exception ignored) {
        }
    }

    private String applyPronunciation(String text, String map) {
        return SolveZoHelpers.applyReplacements(text, map);
    }

    /**
     * Fires the configured sound and voice for one node type, subject to a wall-clock cooldown and
     * a mute period measured on the data clock from session start. For example, with a 5-minute
     * mute, a timestamp 3 minutes after start gives 180,000 ms, below 300,000, so the alert is
     * dropped.
     */
    private void maybeAlert(boolean hvn) {
        boolean doSound = hvn ? alertSoundOnNewNode : alertSoundOnNewLvn;
        boolean doVoice = hvn ? alertVoiceOnNewNode : alertVoiceOnNewLvn;
        if (!doSound && !doVoice) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        // The cooldown is shared between HVN and LVN because lastAlertMillis is one field; 0
        // minutes disables it.
        if (alertCooldownMinutes > 0 && nowMs - lastAlertMillis < (long) alertCooldownMinutes * 60_000) {
            return;
        }
        if (alertMuteMinutes > 0 && latestTimestamp > 0) {
            long sinceOpenMs = (latestTimestamp - sessionStartNs) / 1_000_000L;
            if (sinceOpenMs < (long) alertMuteMinutes * 60_000) {
                return;
            }
        }
        // Updated only when an alert passes both gates, so suppressed alerts do not extend the
        // cooldown.
        lastAlertMillis = nowMs;

        if (doSound) {
            playBeep();
        }
        if (doVoice) {
            speakAlert(SolveZoHelpers.describeNode(instrumentAlias, hvn));
        }
    }

    @Override
    public void onTimestamp(long nanos) {
        latestTimestamp = nanos;
    }

    /**
     * Adds each trade's size to its level unless the session-profile source is active or the trade
     * predates the session window.
     */
    @Override
    public void onTrade(double price, int size, TradeInfo tradeInfo) {
        // Bookmap's session profile already holds the volume; live trades would double-count it.
        if (useBookmapProfile) {
            return;
        }

        // Trades stamped before the session start are left out; with no timestamp yet, every trade
        // is counted.
        if (latestTimestamp > 0 && latestTimestamp < sessionStartNs) {
            return;
        }
        // The price is rounded to an integer key, the same key space the history rebuild fills and
        // formatTick converts back with pipSize.
        int tick = (int) Math.round(price);
        volumeByLevel.merge(tick, (long) size, Long::sum);
    }

    /**
     * Converts the configured milliseconds to the nanoseconds the interval listener expects; 1000
     * ms gives 1,000,000,000 ns.
     */
    @Override
    public long getInterval() {
        return updateIntervalMs * 1_000_000L;
    }

    /**
     * On each tick: resets the profile once the data clock has passed the session end, refreshes
     * the session-profile source when it is selected, then republishes the CSV.
     */
    @Override
    public void onInterval() {
        // Checked before the rebuild so the first CSV after a boundary is built from the new,
        // empty session and not from the previous one.
        if (autoReset && realtimeStarted && latestTimestamp > sessionEndNs) {
            autoReset();
        }

        if (realtimeStarted) {
            if (volumeSource == 1 && dataInterface != null) {
                try {
                    rebuildFromHistory();
                } catch (Exception e) {
                    System.out.println("[Edges & Ledges] SVP refresh failed: " + e.getMessage());
                }
            }
            rebuildCsv();
        }
    }

    /**
     * Clears the profile, node sets, CSV and source flags for a new session; the window is
     * recomputed from the data clock, which is already past the old end, and the matching preset
     * is then applied.
     */
    private void autoReset() {
        volumeByLevel.clear();
        hvnPrices = new HashSet<>();
        lvnPrices = new HashSet<>();
        csvOutput = "";
        useBookmapProfile = false;
        volumeSourceNote = "";
        resetSessionWindow();
        applySessionPreset();
        System.out.println("[Edges & Ledges] Auto-reset — new session.");
    }

    /**
     * The ETH slot falls back to the default settings and the RTH slot to the compact settings
     * when their stored text is empty or unparseable.
     */
    private SolveZoHelpers.Settings ethPreset() {
        return SolveZoHelpers.parseSettings(ethPresetBlob, SolveZoHelpers.defaultSettings());
    }

    private SolveZoHelpers.Settings rthPreset() {
        return SolveZoHelpers.parseSettings(rthPresetBlob, SolveZoHelpers.compactSettings());
    }

    /**
     * Packs the seven detection fields in the Settings constructor's argument order.
     */
    private SolveZoHelpers.Settings currentDetectionSettings() {
        return new SolveZoHelpers.Settings(
                minDistancePoints, lvnMinDistancePoints, lvnThresholdPct,
                lvnFlankRatio, hvnProminenceRatio, maxNodes, lvnMaxNodes);
    }

    /**
     * Copies a preset's seven detection values into the live fields, keeping both ratios at least
     * 1.0 and both node caps at least 1, and records the label for the log lines.
     */
    private void applyDetectionSettings(SolveZoHelpers.Settings s, String label) {
        if (s == null) {
            return;
        }
        minDistancePoints = s.hvnDistance;
        lvnMinDistancePoints = s.lvnDistance;
        lvnThresholdPct = s.lvnThresholdPct;
        lvnFlankRatio = Math.max(1.0, s.lvnFlankRatio);
        hvnProminenceRatio = Math.max(1.0, s.hvnProminenceRatio);
        maxNodes = Math.max(1, s.hvnMaxNodes);
        lvnMaxNodes = Math.max(1, s.lvnMaxNodes);
        presetLabel = label;
    }

    /**
     * Only the Globex and RTH session types map to a slot; a custom window leaves the detection
     * settings untouched.
     */
    private void applySessionPreset() {
        if (!autoApplyPresetBySession) {
            return;
        }
        if (sessionPreset == SESSION_GLOBEX) {
            applyDetectionSettings(ethPreset(), "ETH");
        } else if (sessionPreset == SESSION_RTH) {
            applyDetectionSettings(rthPreset(), "RTH");
        }
    }

    /**
     * Prefers the data clock so replayed sessions anchor to their own day, and falls back to the
     * wall clock converted to nanoseconds.
     */
    private long nowNanos() {
        return latestTimestamp > 0 ? latestTimestamp : System.currentTimeMillis() * 1_000_000L;
    }

    private java.time.ZoneId sessionZone() {
        return sessionPreset == SESSION_CUSTOM
                ? SolveZoHelpers.parseZoneOrDefault(sessionZoneId) : NEW_YORK_ZONE;
    }

    /**
     * tradingWindowNanos returns the start and end of the session containing the given instant as
     * a two-element array.
     */
    private void resetSessionWindow() {
        long[] window = SolveZoHelpers.tradingWindowNanos(
                nowNanos(), sessionStartHour, sessionStartMinute, sessionZone());
        sessionStartNs = window[0];
        sessionEndNs = window[1];
    }

    /**
     * Sorts a snapshot of the profile, resolves the volume thresholds, selects HVN and LVN levels
     * with the configured method, alerts on new prices and serializes both sets into csvOutput.
     * Diagnostics and timing are optional extras at the end.
     */
    private void rebuildCsv() {
        long t0 = System.nanoTime();

        // The TreeMap copy orders levels by price and stays fixed while live trades keep changing
        // volumeByLevel.
        TreeMap<Integer, Long> sorted = new TreeMap<>(volumeByLevel);

        List<long[]> hvNodes = java.util.Collections.emptyList();
        List<long[]> lvNodes = java.util.Collections.emptyList();

        int[] hvnCounts = null;
        SolveZoHelpers.Analysis lvnReport = null;

        // Point distances become level counts, rounded and at least 1; for example, 5 points with
        // a 0.25 pip gives 20, and 0.1 points gives 1.
        int distTicks = Math.max(1, (int) Math.round(minDistancePoints / pipSize));
        int lvnDistTicks = Math.max(1, (int) Math.round(lvnMinDistancePoints / pipSize));

        long minVolResolved;
        long lvnCeiling = -1;
        // Adaptive mode takes the HVN floor and LVN ceiling from percentiles of the current level
        // volumes; lvnCeiling stays -1 when adaptive mode is off.
        if (adaptiveMode) {
            minVolResolved = SolveZoHelpers.nonNegativePercentile(sorted, adaptiveHvnPctile);
            lvnCeiling = SolveZoHelpers.clampedPercentile(sorted, adaptiveLvnPctile);
        } else {
            // Non-adaptive floor: either the absolute minimum volume or a percent of average level
            // volume, depending on hvnMinVolumeMode.
            minVolResolved = SolveZoHelpers.resolveMinVolume(
                    hvnMinVolumeMode, minVolume, hvnMinVolumePct, sorted);
        }

        boolean hvnByVolume = (hvnDetectionMode == 1);
        boolean lvnByVolume = (lvnDetectionMode == 1);

        int lvThresh = lvnThresholdPct;
        // Turns the adaptive volume ceiling into a percent of the average so the lowest-volume LVN
        // collector can use the same scale; for example, a ceiling of 40 with an average of 200
        // gives ceil(41 × 100 / 200) = 21. The result is 0 when no ceiling or average is
        // available.
        if (adaptiveMode) {
            double avg = SolveZoHelpers.averageVolume(sorted);
            lvThresh = (lvnCeiling > 0 && avg > 0)
                    ? Math.max(1, (int) Math.ceil((lvnCeiling + 1) * 100.0 / avg))
                    : 0;
        }

        if (hvnEnabled) {
            if (hvnByVolume) {
                hvNodes = SolveZoHelpers.collectAboveVolume(
                        sorted, distTicks, minVolResolved, maxNodes);
                // Diagnostic counts are the distance in levels, the second figure from
                // summarizeNodes, and the number of nodes kept.
                if (diagnosticLog) {
                    hvnCounts = new int[] {
                            distTicks,
                            SolveZoHelpers.summarizeNodes(sorted, distTicks, minVolResolved,
                                    maxNodes, hvnProminenceRatio)[1],
                            hvNodes.size()
                    };
                }
            } else {
                if (diagnosticLog) {
                    hvnCounts = SolveZoHelpers.summarizeNodes(
                            sorted, distTicks, minVolResolved, maxNodes, hvnProminenceRatio);
                }
                hvNodes = SolveZoHelpers.findIsolatedNodes(
                        sorted, distTicks, minVolResolved, maxNodes, hvnProminenceRatio);
            }
        }
        if (lvnEnabled) {
            // LVN selection has four paths: lowest volume under the percent ceiling, an adaptive
            // percentile analysis, a full analysis kept for the diagnostic log, or the plain
            // valley finder.
            if (lvnByVolume) {
                lvNodes = SolveZoHelpers.collectBelowPercent(
                        sorted, lvnDistTicks, lvThresh, lvnMaxNodes);
            } else if (adaptiveMode) {
                lvnReport = SolveZoHelpers.analyzeLevelsByPercentile(
                        sorted, lvnDistTicks, adaptiveLvnPctile, lvnMaxNodes, lvnFlankRatio);
                lvNodes = lvnReport.nodes;
            } else if (diagnosticLog) {
                lvnReport = SolveZoHelpers.analyzeLevels(sorted, lvnDistTicks, lvnThresholdPct,
                        lvnMaxNodes, lvnFlankRatio);
                lvNodes = lvnReport.nodes;
            } else {
                lvNodes = SolveZoHelpers.findLowVolumeNodes(
                        sorted, lvnDistTicks, lvnThresholdPct, lvnMaxNodes, lvnFlankRatio);
            }
        }

        Set<Integer> newHvnPrices = SolveZoHelpers.extractPrices(hvNodes);
        // No alert while the previous set is empty, so the first nodes after attaching or a reset
        // never alert; after that, any price not in the previous set counts as new.
        if (!hvnPrices.isEmpty() && SolveZoHelpers.hasNewPrices(hvnPrices, newHvnPrices)) {
            maybeAlert(true);
        }
        hvnPrices = newHvnPrices;

        Set<Integer> newLvnPrices = SolveZoHelpers.extractPrices(lvNodes);
        if (!lvnPrices.isEmpty() && SolveZoHelpers.hasNewPrices(lvnPrices, newLvnPrices)) {
            maybeAlert(false);
        }
        lvnPrices = newLvnPrices;

        StringBuilder sb = new StringBuilder();
        // The draw-line column holds "TRUE" or stays empty, chosen separately for each node type.
        String hvnLine = drawLine ? "TRUE" : "";
        String lvnLine = lvnDrawLine ? "TRUE" : "";

        for (long[] node : hvNodes) {
            String price = SolveZoHelpers.formatTick((int) node[0], pipSize);
            // The label may carry the formatted volume, as in "HVN 12.5K", and is passed twice to
            // csvRow.
            String label = showVolume
                    ? noteLabel + " " + SolveZoHelpers.formatVolume(node[1])
                    : noteLabel;
            sb.append(SolveZoHelpers.csvRow(label, instrumentAlias, price, label, fgColor, bgColor, hvnLine));
        }
        for (long[] node : lvNodes) {
            String price = SolveZoHelpers.formatTick((int) node[0], pipSize);
            String label = lvnShowVolume
                    ? lvnLabel + " " + SolveZoHelpers.formatVolume(node[1])
                    : lvnLabel;

            sb.append(SolveZoHelpers.csvRow(label, instrumentAlias, price, label, lvnFgColor, lvnBgColor, lvnLine));
        }
        // One volatile write publishes the whole CSV, so the HTTP handler reads either the old
        // text or the new text, never a partly built one.
        csvOutput = sb.toString();

        if (diagnosticLog) {
            if (diagnosticLogger == null) {
                diagnosticLogger = new DiagnosticLogger();
            }
            // When the LVN path above produced no report, one is computed here so every diagnostic
            // line has LVN figures.
            if (lvnReport == null) {
                lvnReport = adaptiveMode
                        ? SolveZoHelpers.analyzeLevelsByPercentile(sorted, lvnDistTicks,
                                adaptiveLvnPctile, lvnMaxNodes, lvnFlankRatio)
                        : SolveZoHelpers.analyzeLevels(sorted, lvnDistTicks, lvnThresholdPct,
                                lvnMaxNodes, lvnFlankRatio);
            }
            diagnosticLogger.appendLine(instrumentAlias + " | "
                    + SolveZoHelpers.describeFullReport(presetLabel, adaptiveMode, minVolResolved,
                            lvnCeiling, hvnCounts, lvnReport));
        }

        // Measured from System.nanoTime at entry, so the figure covers sorting, detection,
        // serialization and logging.
        double ms = (System.nanoTime() - t0) / 1_000_000.0;
        if (ms >= PERF_WARN_MS) {
            System.out.println(String.format(java.util.Locale.US,
                    "[PERF] buildCsv(%s) = %.2fms levels=%d hvn=%d lvn=%d", instrumentAlias, ms, sorted.size(),
                    hvNodes.size(), lvNodes.size()));
        }
    }

    /**
     * Label of the last preset applied, shown in the realtime log line and the diagnostic report;
     * it is empty until a preset is applied, and Restore Recommended sets it to empty.
     */
    private String presetLabel = "";

    /**
     * Builds the eight settings tabs from the current fields. Controls only hold edits until a
     * Save button runs saveSettings, except the tooltip checkbox and the preset buttons, which
     * change things at once. The tooltip registries are cleared first because every control
     * re-registers on each build.
     */
    @Override
    public StrategyPanel[] getCustomSettingsPanels() {
        tooltipComponents.clear();
        tooltipTexts.clear();

        StrategyPanel pSession = new StrategyPanel("Session");
        pSession.setLayout(new GridBagLayout());
        GridBagConstraints gS = gridConstraints();

        gS.gridx = 0;
        gS.gridy = 0;
        pSession.add(new JLabel("Session Type:"), gS);
        sessionCombo = new JComboBox<>(new String[] { "Globex (18:00)", "RTH (09:30)", "Custom" });
        // Works because the combo items are in the same order as the SESSION_* constants.
        sessionCombo.setSelectedIndex(sessionPreset);
        sessionCombo.addActionListener(e -> onSessionTypeChanged());
        registerTooltip(sessionCombo,
                "Which trading session the volume profile covers: Globex (18:00 ET), RTH (09:30 ET), or a custom start time. " +
                        "The presets are exchange sessions — the same instant everywhere, they self-adjust " +
                        "to your clock (the line below shows your local equivalent).");
        gS.gridx = 1;
        pSession.add(sessionCombo, gS);

        gS.gridx = 0;
        gS.gridy = 1;
        pSession.add(new JLabel("Start Hour:"), gS);
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = String.format("%02d:00", i);
        }
        startHourCombo = new JComboBox<>(hours);
        // Hour items are "00:00" to "23:00", so the item index equals the hour.
        startHourCombo.setSelectedIndex(sessionStartHour);
        startHourCombo.setEnabled(sessionPreset == SESSION_CUSTOM);
        registerTooltip(startHourCombo,
                "Session start hour, read in the selected time zone. Editable when Session Type is Custom.");
        startHourCombo.addActionListener(e -> updateSessionLabel());
        gS.gridx = 1;
        pSession.add(startHourCombo, gS);

        gS.gridx = 0;
        gS.gridy = 2;
        pSession.add(new JLabel("Start Minute:"), gS);
        startMinuteCombo = new JComboBox<>(new String[] { "00", "15", "30", "45" });
        // Only 0, 15, 30 and 45 match an item; any other stored minute leaves the first item,
        // "00", selected.
        for (int i = 0; i < 4; i++) {
            if (Integer.parseInt(startMinuteCombo.getItemAt(i)) == sessionStartMinute) {
                startMinuteCombo.setSelectedIndex(i);
            }
        }
        startMinuteCombo.setEnabled(sessionPreset == SESSION_CUSTOM);
        registerTooltip(startMinuteCombo,
                "Session start minute, read in the selected time zone. Editable when Session Type is Custom.");
        startMinuteCombo.addActionListener(e -> updateSessionLabel());
        gS.gridx = 1;
        pSession.add(startMinuteCombo, gS);

        gS.gridx = 0;
        gS.gridy = 3;
        pSession.add(new JLabel("Custom Time Zone:"), gS);
        timeZoneCombo = new JComboBox<>(SolveZoHelpers.TIMEZONE_LABELS);
        timeZoneCombo.setSelectedIndex(SolveZoHelpers.timezoneIndex(sessionZoneId));
        timeZoneCombo.setEnabled(sessionPreset == SESSION_CUSTOM);
        registerTooltip(timeZoneCombo,
                "Time zone the CUSTOM start time is read in (daylight saving handled automatically). " +
                        "Applies to Custom only — the Globex/RTH presets are exchange sessions, stay ET-defined " +
                        "and self-adjust to your clock.");
        timeZoneCombo.addActionListener(e -> updateSessionLabel());
        gS.gridx = 1;
        pSession.add(timeZoneCombo, gS);

        gS.gridx = 0;
        gS.gridy = 4;
        gS.gridwidth = 2;
        sessionTimeLabel = new JLabel();
        sessionTimeLabel.setForeground(Color.CYAN);
        registerTooltip(sessionTimeLabel,
                "The session start converted to your computer's clock ("
                        + java.time.ZoneId.systemDefault().getId() + "). Presets self-adjust automatically; "
                        + "for Custom, the hours are read in the selected time zone.");
        pSession.add(sessionTimeLabel, gS);
        gS.gridwidth = 1;

        gS.gridx = 0;
        gS.gridy = 5;
        pSession.add(new JLabel("Auto-Reset:"), gS);
        autoResetCheck = new JCheckBox("", autoReset);
        registerTooltip(autoResetCheck,
                "Clear all nodes and start a fresh volume profile automatically at the next session boundary.");
        gS.gridx = 1;
        pSession.add(autoResetCheck, gS);

        gS.gridx = 0;
        gS.gridy = 6;
        pSession.add(new JLabel("Volume source:"), gS);
        volumeSourceCombo = new JComboBox<>(new String[] {
                "Reconstructed",
                "Match Bookmap session profile (live only)"
        });
        volumeSourceCombo.setSelectedIndex(volumeSource == 1 ? 1 : 0);
        registerTooltip(volumeSourceCombo,
                "How the volume-by-price profile (which feeds BOTH the HVN and LVN detectors) is built. " +
                        "Reconstructed (default) = the add-on's own volume profile from the live trade stream plus a " +
                        "session backfill — works in replay. Match Bookmap session profile = build the profile from " +
                        "Bookmap's own session trade data so it lines up with Bookmap's Session Volume Profile " +
                        "(summing buy + sell at each price). That mode is LIVE ONLY — in a Replay session it " +
                        "automatically falls back to Reconstructed (Bookmap doesn't expose the queryable session " +
                        "data in replay), so the markers are never empty.");
        gS.gridx = 1;
        gS.gridwidth = 2;
        gS.fill = GridBagConstraints.HORIZONTAL;
        gS.weightx = 1;
        pSession.add(volumeSourceCombo, gS);
        gS.gridwidth = 1;
        gS.weightx = 0;

        gS.gridx = 0;
        gS.gridy = 7;
        gS.gridwidth = 2;
        JLabel resetNote = new JLabel(
                "<html>Profile resets each session. Nodes build from<br>cumulative volume at each price level.</html>");
        resetNote.setForeground(Color.GRAY);
        pSession.add(resetNote, gS);

        // Called once every session control exists, because the label reads the type, hour, minute
        // and zone combos.
        updateSessionLabel();

        StrategyPanel pHvn = new StrategyPanel("High Volume Nodes");
        pHvn.setLayout(new GridBagLayout());
        GridBagConstraints gH = gridConstraints();
        int row = 0;

        gH.gridx = 0;
        gH.gridy = row;
        pHvn.add(new JLabel("Enabled:"), gH);
        hvnEnabledCheck = new JCheckBox("", hvnEnabled);
        registerTooltip(hvnEnabledCheck,
                "Detect and mark High Volume Nodes — the peaks of the session volume profile (the \"Ledges\").");
        gH.gridx = 1;
        pHvn.add(hvnEnabledCheck, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Detection Mode:"), gH);
        hvnDetectionCombo = new JComboBox<>(new String[] { "Prominence", "Highest volume" });
        hvnDetectionCombo.setSelectedIndex(hvnDetectionMode == 1 ? 1 : 0);
        registerTooltip(hvnDetectionCombo,
                "How HVNs are chosen. Prominence (default) marks peaks that stand a Peak Strength multiple above " +
                        "the dip beside them — true summits. Highest volume just takes the levels with the most " +
                        "total volume (spaced by Min Distance, above the Min Volume floor, up to Max Nodes), so the " +
                        "tallest bars are always marked. Highest volume ignores the Peak Strength dial.");
        hvnDetectionCombo.addActionListener(e -> updateDetectionEnabled());
        gH.gridx = 1;
        pHvn.add(hvnDetectionCombo, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Min Distance (pts):"), gH);
        hvnMinDistanceSpinner = new JSpinner(new SpinnerNumberModel(minDistancePoints, 1, 200, 1));
        registerTooltip(hvnMinDistanceSpinner,
                "Minimum spacing between HVNs, in points: a level must hold the MOST volume within this many " +
                        "points on both sides. Lower = more nodes, higher = only the major ones.");
        gH.gridx = 1;
        pHvn.add(hvnMinDistanceSpinner, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Min Volume Mode:"), gH);
        hvnMinVolumeModeCombo = new JComboBox<>(new String[] {
                "Absolute", "Auto (% of session avg)" });
        hvnMinVolumeModeCombo.setSelectedIndex(hvnMinVolumeMode == SolveZoHelpers.HVN_MODE_ADAPTIVE ? 1 : 0);
        registerTooltip(hvnMinVolumeModeCombo,
                "How the HVN volume floor is set. Absolute = a fixed count (the Min Volume below). Auto = a " +
                        "percent of the live session's average level volume, recomputed every refresh so the floor " +
                        "scales up as volume builds through the day. The Strength dials are already volume-relative; " +
                        "Auto makes the floor relative too, so detection adapts to the day's volume on its own.");
        hvnMinVolumeModeCombo.addActionListener(e -> updateMinVolumeEnabled());
        gH.gridx = 1;
        pHvn.add(hvnMinVolumeModeCombo, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Min Volume (Absolute):"), gH);
        hvnMinVolumeSpinner = new JSpinner(new SpinnerNumberModel(minVolume, 0, 1_000_000, 100));
        registerTooltip(hvnMinVolumeSpinner,
                "Absolute mode: ignore price levels whose total traded volume is below this count. " +
                        "0 = no volume floor. (Ignored in Auto mode.)");
        gH.gridx = 1;
        pHvn.add(hvnMinVolumeSpinner, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Min Volume (Auto %):"), gH);
        hvnMinVolumePctSpinner = new JSpinner(new SpinnerNumberModel(hvnMinVolumePct, 0, 500, 5));
        registerTooltip(hvnMinVolumePctSpinner,
                "Auto mode: the floor is this percent of the session's average level volume, recomputed each " +
                        "refresh. 15% is a sane start. (Ignored in Absolute mode.)");
        gH.gridx = 1;
        pHvn.add(hvnMinVolumePctSpinner, gH);
        // Run after both spinners exist so the one not used by the current mode starts disabled.
        updateMinVolumeEnabled();

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Max Nodes:"), gH);
        hvnMaxNodesSpinner = new JSpinner(new SpinnerNumberModel(maxNodes, 1, 100, 1));
        registerTooltip(hvnMaxNodesSpinner,
                "Show at most this many HVNs — the highest-volume nodes win the cap.");
        gH.gridx = 1;
        pHvn.add(hvnMaxNodesSpinner, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Peak Strength (x):"), gH);
        hvnStrengthSpinner = new JSpinner(new SpinnerNumberModel(hvnProminenceRatio, 1.0, 10.0, 0.5));
        registerTooltip(hvnStrengthSpinner,
                "How much taller a peak must stand over the dip beside it to count as its own HVN — volume must " +
                        "fall to at most peak ÷ this on BOTH sides before rising into anything higher. 2.0 = a " +
                        "true peak is at least twice the saddle next to it. Higher = stricter; this is what stops " +
                        "the SHOULDER of a bigger peak being marked as a second node — two bumps on one mountain " +
                        "collapse to the true summit.");
        gH.gridx = 1;
        pHvn.add(hvnStrengthSpinner, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Label Prefix:"), gH);
        hvnLabelField = new JTextField(noteLabel, 12);
        registerTooltip(hvnLabelField,
                "Text shown on each HVN note on the chart. The volume is appended when Show Volume is on (e.g. \"HVN 12.5K\").");
        gH.gridx = 1;
        gH.gridwidth = 2;
        gH.fill = GridBagConstraints.HORIZONTAL;
        gH.weightx = 1;
        pHvn.add(hvnLabelField, gH);
        gH.gridwidth = 1;
        gH.weightx = 0;

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Show Volume:"), gH);
        hvnShowVolumeCheck = new JCheckBox("", showVolume);
        registerTooltip(hvnShowVolumeCheck,
                "Append each HVN's traded volume to its label, e.g. \"HVN 12.5K\".");
        gH.gridx = 1;
        pHvn.add(hvnShowVolumeCheck, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Text Color:"), gH);
        hvnTextColorButton = colorButton(fgColor, "Text color of HVN notes on the chart. Click to change.");
        gH.gridx = 1;
        pHvn.add(hvnTextColorButton, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("BG Color:"), gH);
        hvnBgColorButton = colorButton(bgColor, "Background color of HVN notes on the chart. Click to change.");
        gH.gridx = 1;
        pHvn.add(hvnBgColorButton, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(new JLabel("Draw line:"), gH);
        hvnDrawLineCheck = new JCheckBox("", drawLine);
        registerTooltip(hvnDrawLineCheck,
                "Draw a horizontal line at each HVN's price across the chart via Cloud Notes. Off = just the label marker.");
        gH.gridx = 1;
        pHvn.add(hvnDrawLineCheck, gH);

        gH.gridx = 0;
        gH.gridy = ++row;
        gH.gridwidth = 3;
        JLabel resLabel = new JLabel(
                "<html>HVN = the highest volume within ±Min Distance, above<br>" +
                        "the Min Volume floor; the cap keeps the HIGHEST volumes.</html>");
        resLabel.setForeground(Color.GRAY);
        pHvn.add(resLabel, gH);
        gH.gridwidth = 1;

        gH.gridx = 0;
        gH.gridy = ++row;
        pHvn.add(saveButton(), gH);

        StrategyPanel pLvn = new StrategyPanel("Low Volume Nodes");
        pLvn.setLayout(new GridBagLayout());
        GridBagConstraints gL = gridConstraints();
        int lvnRow = 0;

        gL.gridx = 0;
        gL.gridy = lvnRow;
        pLvn.add(new JLabel("Enabled:"), gL);
        lvnEnabledCheck = new JCheckBox("", lvnEnabled);
        registerTooltip(lvnEnabledCheck,
                "Detect and mark Low Volume Nodes — the thin valleys between traded structure (the \"Edges\").");
        gL.gridx = 1;
        pLvn.add(lvnEnabledCheck, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Detection Mode:"), gL);
        lvnDetectionCombo = new JComboBox<>(new String[] { "Prominence/Flank", "Lowest volume" });
        lvnDetectionCombo.setSelectedIndex(lvnDetectionMode == 1 ? 1 : 0);
        registerTooltip(lvnDetectionCombo,
                "How LVNs are chosen. Prominence/Flank (default) marks valleys flanked by a Flank Strength " +
                        "multiple of higher volume on BOTH sides — true saddles between humps. Lowest volume just " +
                        "takes the levels with the least total volume (spaced by Min Distance, under the Max volume " +
                        "% ceiling if set, up to Max Nodes), so the thinnest bars are always marked. Lowest volume " +
                        "ignores the Flank Strength dial.");
        lvnDetectionCombo.addActionListener(e -> updateDetectionEnabled());
        gL.gridx = 1;
        pLvn.add(lvnDetectionCombo, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Min Distance (pts):"), gL);
        lvnMinDistanceSpinner = new JSpinner(new SpinnerNumberModel(lvnMinDistancePoints, 1, 200, 1));
        registerTooltip(lvnMinDistanceSpinner,
                "Minimum spacing between LVNs, in points: a level must hold the LEAST volume within this many " +
                        "points on both sides. Independent of the HVN distance.");
        gL.gridx = 1;
        pLvn.add(lvnMinDistanceSpinner, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Max volume (% of session avg):"), gL);
        lvnThresholdSpinner = new JSpinner(new SpinnerNumberModel(lvnThresholdPct, 0, 100, 5));
        registerTooltip(lvnThresholdSpinner,
                "Optional ceiling: a level only qualifies as an LVN while its volume is at most this % of the " +
                        "session's average level volume. 0 = off (the flank test alone decides).");
        gL.gridx = 1;
        pLvn.add(lvnThresholdSpinner, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Flank Strength (x):"), gL);
        lvnFlankSpinner = new JSpinner(new SpinnerNumberModel(lvnFlankRatio, 1.0, 10.0, 0.5));
        registerTooltip(lvnFlankSpinner,
                "How much higher the volume must be on BOTH sides for a thin level to count as a valley (a " +
                        "saddle between two humps). 2.0 = a real concentration is at least twice the valley floor. " +
                        "Higher = stricter; this is what keeps LVNs off the outer edges where volume just tapers " +
                        "off on one side.");
        gL.gridx = 1;
        pLvn.add(lvnFlankSpinner, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Max Nodes:"), gL);
        lvnMaxNodesSpinner = new JSpinner(new SpinnerNumberModel(lvnMaxNodes, 1, 100, 1));
        registerTooltip(lvnMaxNodesSpinner,
                "Show at most this many LVNs — the lowest-volume nodes win the cap.");
        gL.gridx = 1;
        pLvn.add(lvnMaxNodesSpinner, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Label Prefix:"), gL);
        lvnLabelField = new JTextField(lvnLabel, 12);
        registerTooltip(lvnLabelField,
                "Text shown on each LVN note on the chart. The volume is appended when Show Volume is on (e.g. \"LVN 320\").");
        gL.gridx = 1;
        gL.gridwidth = 2;
        gL.fill = GridBagConstraints.HORIZONTAL;
        gL.weightx = 1;
        pLvn.add(lvnLabelField, gL);
        gL.gridwidth = 1;
        gL.weightx = 0;

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Show Volume:"), gL);
        lvnShowVolumeCheck = new JCheckBox("", lvnShowVolume);
        registerTooltip(lvnShowVolumeCheck,
                "Append each LVN's traded volume to its label, e.g. \"LVN 320\".");
        gL.gridx = 1;
        pLvn.add(lvnShowVolumeCheck, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Text Color:"), gL);
        lvnTextColorButton = colorButton(lvnFgColor,
                "Text color of LVN notes on the chart. Click to change.");
        gL.gridx = 1;
        pLvn.add(lvnTextColorButton, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("BG Color:"), gL);
        lvnBgColorButton = colorButton(lvnBgColor,
                "Background color of LVN notes on the chart. Click to change.");
        gL.gridx = 1;
        pLvn.add(lvnBgColorButton, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(new JLabel("Draw line:"), gL);
        lvnDrawLineCheck = new JCheckBox("", lvnDrawLine);
        registerTooltip(lvnDrawLineCheck,
                "Draw a horizontal line at each LVN's price across the chart via Cloud Notes. Off = just the label marker.");
        gL.gridx = 1;
        pLvn.add(lvnDrawLineCheck, gL);

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        gL.gridwidth = 3;
        JLabel lvnNote = new JLabel(
                "<html>LVN = a VALLEY: the lowest volume within ±Min Distance,<br>" +
                        "flanked by ≥ Flank Strength × higher volume on BOTH sides<br>" +
                        "(and ≤ Max volume %, if set). The cap keeps the LOWEST.</html>");

        lvnNote.setForeground(Color.GRAY);
        pLvn.add(lvnNote, gL);
        gL.gridwidth = 1;

        gL.gridx = 0;
        gL.gridy = ++lvnRow;
        pLvn.add(saveButton(), gL);

        // Run after both panels exist, since it disables the strength spinner the selected mode
        // ignores and swaps its tooltip.
        updateDetectionEnabled();

        StrategyPanel pPresets = new StrategyPanel("Session Presets");
        pPresets.setLayout(new GridBagLayout());
        GridBagConstraints gEP = gridConstraints();
        int presetRow = 0;

        gEP.gridx = 0;
        gEP.gridy = presetRow;
        gEP.gridwidth = 2;
        JLabel presetHeader = new JLabel(
                "<html>Presets bundle the HVN + LVN <b>detection tuning</b> only<br>" +
                        "(distances, max nodes, LVN max-vol%, peak/flank strength)<br>" +
                        "— not colors, labels, the session window or alerts.</html>");
        presetHeader.setForeground(Color.GRAY);
        pPresets.add(presetHeader, gEP);
        gEP.gridwidth = 1;

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        JButton applyEthBtn = new JButton("Apply ETH preset");
        registerTooltip(applyEthBtn,
                "Load the ETH (Electronic Trading Hours / full Globex) detection bundle into the live HVN + LVN " +
                        "settings. Built-in default: HVN/LVN distance 5 pts, LVN max-vol% off, LVN strength 4.0, HVN " +
                        "peak strength 3.0, HVN max 6, LVN max 4 — Alex's clean full-session dial-in. You can still " +
                        "tweak and Save after.");
        // Loads a slot into the live fields and spinners only; nothing is persisted until Save.
        applyEthBtn.addActionListener(e -> applyPreset(ethPreset(), "ETH"));
        pPresets.add(applyEthBtn, gEP);
        gEP.gridx = 1;
        JButton applyRthBtn = new JButton("Apply RTH preset");
        registerTooltip(applyRthBtn,
                "Load the RTH (Regular Trading Hours) detection bundle into the live HVN + LVN settings. Built-in " +
                        "default is tighter for the busier RTH session, which builds more, denser structure: HVN/LVN distance " +
                        "4 pts, LVN strength 3.0, HVN peak strength 2.5, HVN max 8, LVN max 5 — slightly looser " +
                        "strength + more nodes than ETH. You can still tweak and Save after.");
        applyRthBtn.addActionListener(e -> applyPreset(rthPreset(), "RTH"));
        pPresets.add(applyRthBtn, gEP);

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        JButton saveEthBtn = new JButton("Save current as ETH preset");
        registerTooltip(saveEthBtn,
                "Capture the CURRENT detection settings (distances, max nodes, LVN max-vol%, peak/flank strength) " +
                        "into the ETH slot, so your own dial-in becomes the ETH start point. Persisted with your " +
                        "settings.");
        // Stores the current spinner values in the chosen slot and then saves every setting.
        saveEthBtn.addActionListener(e -> savePreset(true));
        pPresets.add(saveEthBtn, gEP);
        gEP.gridx = 1;
        JButton saveRthBtn = new JButton("Save current as RTH preset");
        registerTooltip(saveRthBtn,
                "Capture the CURRENT detection settings into the RTH slot, so your own dial-in becomes the RTH " +
                        "start point. Persisted with your settings.");
        saveRthBtn.addActionListener(e -> savePreset(false));
        pPresets.add(saveRthBtn, gEP);

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        gEP.gridwidth = 2;
        JButton restoreBtn = new JButton("Restore Recommended");
        registerTooltip(restoreBtn,
                "Load the permanent factory-recommended detection baseline into the live HVN + LVN fields: " +
                        "HVN/LVN distance 5 pts, LVN max-vol% off, LVN strength 4.0, HVN peak strength 3.0, " +
                        "HVN max 6, LVN max 4. This baseline is built into the tool — \"Save current as ETH/RTH\" " +
                        "can NEVER overwrite it, so it is always here to return to. Review the fields on the " +
                        "HVN/LVN tabs, then Save. (ETH/RTH are YOUR savable slots; Recommended is the fixed " +
                        "factory set.)");
        restoreBtn.addActionListener(e -> restoreRecommended());
        pPresets.add(restoreBtn, gEP);
        gEP.gridwidth = 1;

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        gEP.gridwidth = 2;
        JLabel recLabel = new JLabel(
                "<html><b>Recommended</b> = the permanent factory baseline (always<br>" +
                        "available, never overwritten). <b>ETH / RTH</b> = your own<br>" +
                        "savable slots.</html>");
        recLabel.setForeground(Color.GRAY);
        pPresets.add(recLabel, gEP);
        gEP.gridwidth = 1;

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        gEP.gridwidth = 2;
        autoApplyPresetCheck = new JCheckBox("Auto-apply preset by session", autoApplyPresetBySession);
        registerTooltip(autoApplyPresetCheck,
                "When on, the matching preset loads automatically at the start of each session: the Globex/ETH " +
                        "window uses the ETH slot, the RTH window uses the RTH slot (a Custom window matches neither " +
                        "and is left alone). Applied live for the running session only — it never overwrites your " +
                        "saved settings on disk. Default OFF so it never fights your manual tweaks unasked.");
        pPresets.add(autoApplyPresetCheck, gEP);
        gEP.gridwidth = 1;

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        gEP.gridwidth = 2;
        JLabel applyNote = new JLabel(
                "<html>Applying a preset fills the HVN/LVN fields above — review<br>" +
                        "them on those tabs, then Save. Auto-apply keys off the<br>" +
                        "Session Type on the Session tab.</html>");
        applyNote.setForeground(Color.GRAY);
        pPresets.add(applyNote, gEP);
        gEP.gridwidth = 1;

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        gEP.gridwidth = 2;
        JLabel adaptiveHdr = new JLabel(
                "<html><b>Adaptive mode</b> — auto-calibrate to the day's volume.</html>");
        adaptiveHdr.setForeground(Color.GRAY);
        pPresets.add(adaptiveHdr, gEP);
        gEP.gridwidth = 1;

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        gEP.gridwidth = 2;
        adaptiveCheck = new JCheckBox("Adaptive detection (auto-calibrate)", adaptiveMode);
        registerTooltip(adaptiveCheck,
                "When on, the HVN volume floor and LVN volume ceiling are derived from the LIVE session's " +
                        "volume distribution as percentiles, recomputed every refresh — so detection auto-tracks " +
                        "the day (ETH vs RTH, quiet vs busy) with no absolute volume numbers to pick. The Strength " +
                        "dials still apply on top as the prominence/saddle test. Off (default) = today's manual " +
                        "behavior, exactly as before. The two percentiles below are the sensitivity.");
        adaptiveCheck.addActionListener(e -> updateAdaptiveEnabled());
        pPresets.add(adaptiveCheck, gEP);
        gEP.gridwidth = 1;

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        pPresets.add(new JLabel("HVN floor pctile:"), gEP);
        hvnFloorPctileSpinner = new JSpinner(new SpinnerNumberModel(adaptiveHvnPctile, 1, 99, 5));
        registerTooltip(hvnFloorPctileSpinner,
                "Adaptive mode: only price levels in the TOP slice of the day's volume can be HVNs — this is " +
                        "the percentile floor. 80 = top 20%. Higher = stricter (fewer HVNs).");
        gEP.gridx = 1;
        pPresets.add(hvnFloorPctileSpinner, gEP);

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        pPresets.add(new JLabel("LVN ceiling pctile:"), gEP);
        lvnCeilingPctileSpinner = new JSpinner(new SpinnerNumberModel(adaptiveLvnPctile, 1, 99, 5));
        registerTooltip(lvnCeilingPctileSpinner,
                "Adaptive mode: only price levels in the BOTTOM slice of the day's volume can be LVNs — this is " +
                        "the percentile ceiling. 30 = bottom 30%. Lower = stricter (fewer LVNs). The flank/saddle " +
                        "test still applies on top.");
        gEP.gridx = 1;
        pPresets.add(lvnCeilingPctileSpinner, gEP);

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        gEP.gridwidth = 2;
        JLabel adaptiveNote = new JLabel(
                "<html>Adaptive replaces the absolute HVN Min Volume and LVN<br>" +
                        "max-vol% with live percentiles; the Strength dials still<br>" +
                        "decide prominence. Turn on the diagnostic log to watch<br>" +
                        "the cutoffs track the day.</html>");
        adaptiveNote.setForeground(Color.GRAY);
        pPresets.add(adaptiveNote, gEP);
        gEP.gridwidth = 1;

        gEP.gridx = 0;
        gEP.gridy = ++presetRow;
        pPresets.add(saveButton(), gEP);

        updateAdaptiveEnabled();

        StrategyPanel pServer = new StrategyPanel("Cloud Notes Server");
        pServer.setLayout(new GridBagLayout());
        GridBagConstraints gNet = gridConstraints();
        gNet.gridx = 0;
        gNet.gridy = 0;
        pServer.add(new JLabel("Address:"), gNet);
        addressField = new JTextField(httpAddress, 15);
        registerTooltip(addressField,
                "Address the local CSV server binds to. Keep 127.0.0.1 (this computer only) unless another machine must read the CSV.");
        gNet.gridx = 1;
        pServer.add(addressField, gNet);

        gNet.gridx = 0;
        gNet.gridy = 1;
        pServer.add(new JLabel("Port:"), gNet);
        portField = new JTextField(String.valueOf(httpPort), 6);
        registerTooltip(portField,
                "Port the local CSV server listens on. Change it if another application already uses this port " +
                        "(the status line below turns red).");
        gNet.gridx = 1;
        pServer.add(portField, gNet);

        gNet.gridx = 0;
        gNet.gridy = 2;
        pServer.add(new JLabel("Update Interval:"), gNet);
        updateIntervalCombo = new JComboBox<>(UPDATE_INTERVAL_OPTIONS);
        // Selects the stored interval by its text; a value not in the list leaves the first option
        // selected.
        updateIntervalCombo.setSelectedItem(String.valueOf(updateIntervalMs));
        registerTooltip(updateIntervalCombo,
                "How often the node list and the CSV are rebuilt, in milliseconds. " +
                        "Cloud Notes itself re-reads the CSV at most once per minute.");
        gNet.gridx = 1;
        pServer.add(updateIntervalCombo, gNet);
        gNet.gridx = 2;
        pServer.add(new JLabel("ms"), gNet);

        gNet.gridx = 0;
        gNet.gridy = 3;
        gNet.gridwidth = 3;
        pServer.add(new JLabel("This instrument (copy into Cloud Notes):"), gNet);
        gNet.gridwidth = 1;
        gNet.gridx = 0;
        gNet.gridy = 4;
        gNet.gridwidth = 2;
        gNet.fill = GridBagConstraints.HORIZONTAL;
        gNet.weightx = 1;
        // The URL shown is fixed when the panel is built; the Copy button rebuilds it when
        // clicked.
        JTextField urlHvn = new JTextField(hvnCsvUrl());
        urlHvn.setEditable(false);
        urlHvn.setForeground(Color.CYAN);
        registerTooltip(urlHvn,
                "This instrument's nodes only. Use the Copy button (or copy by hand) into Bookmap Cloud Notes.");
        pServer.add(urlHvn, gNet);
        gNet.gridwidth = 1;
        gNet.weightx = 0;
        gNet.gridx = 2;
        pServer.add(copyButton("Copy", this::hvnCsvUrl), gNet);

        gNet.gridx = 0;
        gNet.gridy = 5;
        gNet.gridwidth = 3;
        pServer.add(new JLabel("All instruments (merged, 1.0.0-compatible):"), gNet);
        gNet.gridwidth = 1;
        gNet.gridx = 0;
        gNet.gridy = 6;
        gNet.gridwidth = 2;
        gNet.fill = GridBagConstraints.HORIZONTAL;
        gNet.weightx = 1;
        JTextField urlAll = new JTextField(mergedCsvUrl());
        urlAll.setEditable(false);
        urlAll.setForeground(Color.CYAN);
        registerTooltip(urlAll,
                "ALL attached instruments merged in one CSV — also the URL existing 1.0.0 setups already use.");
        pServer.add(urlAll, gNet);
        gNet.gridwidth = 1;
        gNet.weightx = 0;
        gNet.gridx = 2;
        pServer.add(copyButton("Copy", this::mergedCsvUrl), gNet);

        gNet.gridx = 0;
        gNet.gridy = 7;
        gNet.gridwidth = 3;
        JLabel urlNote = new JLabel(
                "<html>The CSV carries BOTH node types (HVN + LVN rows) — same<br>URLs, " +
                        "each row's label/colors carry its type.</html>");
        urlNote.setForeground(Color.GRAY);
        pServer.add(urlNote, gNet);

        gNet.gridx = 0;
        gNet.gridy = 8;
        JLabel statusLabel = new JLabel();
        // Shows whether this instance's shared server bound its socket, including the bind error
        // text when it failed.
        if (csvServer != null && csvServer.isRunning()) {
            statusLabel.setText("Server running — instruments on the same port share one server.");
            statusLabel.setForeground(Color.GRAY);
        } else {
            statusLabel.setText("SERVER NOT RUNNING: "
                    + (csvServer != null && csvServer.getBindError() != null
                            ? csvServer.getBindError() : "not attached")
                    + " — pick another port and Save.");
            statusLabel.setForeground(new Color(220, 80, 80));
        }
        pServer.add(statusLabel, gNet);

        gNet.gridwidth = 1;
        gNet.gridx = 0;
        gNet.gridy = 9;
        pServer.add(saveButton(), gNet);

        StrategyPanel pAlert = new StrategyPanel("Alerts");
        pAlert.setLayout(new GridBagLayout());
        GridBagConstraints gA = gridConstraints();

        gA.gridx = 1;
        gA.gridy = 0;
        pAlert.add(new JLabel("Sound"), gA);
        gA.gridx = 2;
        pAlert.add(new JLabel("Voice"), gA);
        gA.gridx = 3;
        pAlert.add(new JLabel("CD(min)"), gA);

        gA.gridx = 0;
        gA.gridy = 1;
        pAlert.add(new JLabel("New HVN:"), gA);
        newHvnSoundCheck = new JCheckBox("", alertSoundOnNewNode);
        registerTooltip(newHvnSoundCheck,
                "Play a beep when a genuinely NEW HVN price appears (not on every refresh).");
        gA.gridx = 1;
        pAlert.add(newHvnSoundCheck, gA);
        newHvnVoiceCheck = new JCheckBox("", alertVoiceOnNewNode);
        registerTooltip(newHvnVoiceCheck,
                "Speak the alert with the instrument named first — e.g. \""
                        + SolveZoHelpers.describeNode(instrumentAlias, true) + "\" — when a genuinely new HVN price appears.");
        gA.gridx = 2;
        pAlert.add(newHvnVoiceCheck, gA);
        cooldownSpinner = new JSpinner(new SpinnerNumberModel(alertCooldownMinutes, 0, 30, 1));
        registerTooltip(cooldownSpinner,
                "Minimum minutes between alerts, shared by both node types. 0 = no limit.");
        gA.gridx = 3;
        pAlert.add(cooldownSpinner, gA);

        gA.gridx = 0;
        gA.gridy = 2;
        pAlert.add(new JLabel("New LVN:"), gA);
        newLvnSoundCheck = new JCheckBox("", alertSoundOnNewLvn);
        registerTooltip(newLvnSoundCheck,
                "Play a beep when a genuinely NEW LVN price appears (not on every refresh).");
        gA.gridx = 1;
        pAlert.add(newLvnSoundCheck, gA);
        newLvnVoiceCheck = new JCheckBox("", alertVoiceOnNewLvn);
        registerTooltip(newLvnVoiceCheck,
                "Speak the alert with the instrument named first — e.g. \""
                        + SolveZoHelpers.describeNode(instrumentAlias, false)
                        + "\" — when a genuinely new LVN price appears.");
        gA.gridx = 2;
        pAlert.add(newLvnVoiceCheck, gA);

        gA.gridx = 0;
        gA.gridy = 3;
        pAlert.add(new JLabel("Mute at Open:"), gA);
        muteSpinner = new JSpinner(new SpinnerNumberModel(alertMuteMinutes, 0, 30, 1));
        registerTooltip(muteSpinner,
                "Suppress ALL alerts for this many minutes after the session opens — the first nodes of a " +
                        "fresh profile churn rapidly.");
        gA.gridx = 1;
        pAlert.add(muteSpinner, gA);
        gA.gridx = 2;
        gA.gridwidth = 2;
        pAlert.add(new JLabel("min after session start"), gA);
        gA.gridwidth = 1;

        gA.gridx = 0;
        gA.gridy = 4;
        pAlert.add(new JLabel("Voice:"), gA);
        // Runs the PowerShell voice listing each time the panel is built, which holds up panel
        // construction until it returns.
        String[] voices = listVoices();
        voiceCombo = new JComboBox<>(voices);
        if (voiceName != null && !voiceName.isEmpty()) {
            for (int i = 0; i < voices.length; i++) {
                if (voices[i].equals(voiceName)) {
                    voiceCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        registerTooltip(voiceCombo,
                "Windows voice used for spoken alerts. (Default) = the system's current voice.");
        gA.gridx = 1;
        gA.gridwidth = 3;
        pAlert.add(voiceCombo, gA);

        gA.gridwidth = 1;
        gA.gridx = 0;
        gA.gridy = 5;
        pAlert.add(new JLabel("Speed:"), gA);
        speedSpinner = new JSpinner(new SpinnerNumberModel(speechRate, -10, 10, 1));
        registerTooltip(speedSpinner, "Speaking speed: -10 = slowest, 0 = normal, +10 = fastest.");
        gA.gridx = 1;
        pAlert.add(speedSpinner, gA);
        gA.gridx = 2;
        gA.gridwidth = 2;
        pAlert.add(new JLabel("(-10 slow / +10 fast)"), gA);
        gA.gridwidth = 1;

        gA.gridx = 0;
        gA.gridy = 6;
        pAlert.add(new JLabel("Pronunciation:"), gA);
        pronunciationField = new JTextField(pronunciationMap, 30);
        registerTooltip(pronunciationField,
                "How abbreviations are SPOKEN, never how they are displayed. Comma-separated WORD=spoken pairs, " +
                        "e.g. \"HVN=High Volume Node,ES=S and P\".");
        gA.gridx = 1;
        gA.gridwidth = 3;
        pAlert.add(pronunciationField, gA);

        gA.gridwidth = 1;
        gA.gridx = 0;
        gA.gridy = 7;
        gA.gridwidth = 4;
        JLabel pronunciationNote = new JLabel(
                "<html>Alerts fire when a new node of that type appears. The voice<br>" +
                        "names the instrument first (\"" + SolveZoHelpers.spacedProductName(instrumentAlias)
                        + ", new high / low volume<br>node\"). CD=Cooldown, shared across both types (0=no limit).<br>" +
                        "Mute suppresses all alerts for X min after session start.<br>" +
                        "Format: WORD=spoken, WORD2=spoken2</html>");
        pronunciationNote.setForeground(Color.GRAY);
        pAlert.add(pronunciationNote, gA);

        gA.gridx = 0;
        gA.gridy = 8;
        gA.gridwidth = 4;
        JButton testBtn = new JButton("Test Voice");
        // Uses the unsaved voice, speed and pronunciation from the controls; a "(Default)"
        // selection is passed as an empty voice.
        testBtn.addActionListener(e -> {
            String sel = (String) voiceCombo.getSelectedItem();
            String voice = (sel != null && !sel.equals("(Default)")) ? sel : "";
            speakWithVoice(SolveZoHelpers.describeNode(instrumentAlias, true), voice,
                    (int) speedSpinner.getValue(), pronunciationField.getText().trim());
        });
        registerTooltip(testBtn,
                "Speak a sample alert right now with the selected voice, speed and pronunciation — nothing is saved.");
        pAlert.add(testBtn, gA);

        gA.gridx = 0;
        gA.gridy = 9;
        gA.gridwidth = 4;
        pAlert.add(saveButton(), gA);
        gA.gridwidth = 1;

        StrategyPanel pApply = new StrategyPanel("Apply");
        pApply.setLayout(new GridBagLayout());
        GridBagConstraints gAp = gridConstraints();

        gAp.gridx = 0;
        gAp.gridy = 0;
        JButton applyBtn = new JButton("Save Settings");
        applyBtn.addActionListener(e -> saveSettings());
        registerTooltip(applyBtn,
                "Save every setting and restart the add-on with them. The volume profile rebuilds from now. " +
                        "Settings are saved PER INSTRUMENT — each chart's instance keeps its own configuration.");
        pApply.add(applyBtn, gAp);

        gAp.gridy = 1;
        tooltipsCheck = new JCheckBox("Show hover tooltips", showTooltips);
        registerTooltip(tooltipsCheck,
                "Show the explanatory tooltip when you hover a control. Untick to silence all tooltips. " +
                        "Takes effect immediately.");
        tooltipsCheck.addActionListener(e -> setTooltipsVisible(tooltipsCheck.isSelected()));
        pApply.add(tooltipsCheck, gAp);

        gAp.gridy = 2;
        checkUpdatesCheck = new JCheckBox(
                "Check for updates on start (a single version check)", checkUpdates);
        registerTooltip(checkUpdatesCheck,
                "Once per Bookmap session the add-on fetches " + VERSION_URL + " to " +
                        "compare version numbers. No personal data is collected. Off = the add-on makes zero " +
                        "outbound network calls.");
        pApply.add(checkUpdatesCheck, gAp);

        gAp.gridy = 3;
        diagnosticLogCheck = new JCheckBox("Write a diagnostic log (troubleshooting — off by default)",
                diagnosticLog);
        // Without a logger yet, a throwaway DiagnosticLogger is built only to read the log path
        // for the tooltip.
        registerTooltip(diagnosticLogCheck,
                "When on, writes one compact line per refresh to " + (diagnosticLogger != null
                        ? diagnosticLogger.getLogPath()
                        : new DiagnosticLogger().getLogPath()) + " showing how many levels enter the " +
                        "HVN/LVN filters and how many survive each stage. Light (a single small, self-rolling " +
                        "file); off = no file is created at all.");
        pApply.add(diagnosticLogCheck, gAp);

        // Shown only when the check finished before the panel was built; the panel does not
        // refresh when it finishes later.
        if (latestVersion != null) {
            gAp.gridy = 4;
            pApply.add(updateLinkLabel(), gAp);
        }

        gAp.gridy = 5;
        gAp.insets = new Insets(8, 5, 3, 5);
        pApply.add(styledLabel("Created by Example Studio — support@vendor.example · vendor.example"), gAp);

        StrategyPanel pAbout = new StrategyPanel("About");
        pAbout.setLayout(new GridBagLayout());
        GridBagConstraints gAb = gridConstraints();
        gAb.gridx = 0;
        gAb.gridy = 0;
        gAb.anchor = GridBagConstraints.CENTER;
        gAb.insets = new Insets(2, 5, 2, 5);
        JLabel aboutTitle = new JLabel("Edges & Ledges v" + SolveZoHelpers.VERSION + " · Free");
        aboutTitle.setFont(aboutTitle.getFont().deriveFont(Font.BOLD, 13f));
        aboutTitle.setForeground(Color.CYAN);
        pAbout.add(aboutTitle, gAb);

        gAb.gridy = 1;
        gAb.insets = new Insets(2, 5, 2, 5);
        JLabel aboutTagline = new JLabel("HVN / LVN levels — found & marked.");
        aboutTagline.setForeground(Color.GRAY);
        pAbout.add(aboutTagline, gAb);

        // Appears only after a fallback has happened and a reset has not cleared the note.
        if (volumeSourceNote != null && !volumeSourceNote.isEmpty()) {
            gAb.gridy = 2;
            pAbout.add(styledLabel(volumeSourceNote), gAb);
        }

        gAb.gridy = 3;
        pAbout.add(updateStatusLabel(), gAb);

        gAb.gridy = 4;
        gAb.insets = new Insets(4, 5, 2, 5);
        pAbout.add(styledLabel("Created by Example Studio — support@vendor.example · vendor.example"), gAb);

        gAb.gridy = 5;
        pAbout.add(styledLabel("No personal data is collected."), gAb);

        gAb.gridy = 6;
        gAb.insets = new Insets(6, 5, 2, 5);
        JLabel renamedNote = new JLabel("Formerly \"Volume Node Marker\"");
        renamedNote.setForeground(Color.GRAY);
        renamedNote.setFont(renamedNote.getFont().deriveFont(10f));
        pAbout.add(renamedNote, gAb);

        gAb.gridy = 7;
        gAb.insets = new Insets(2, 5, 2, 5);
        JLabel copyright = new JLabel("© 2026 Example Studio. All rights reserved.");
        copyright.setForeground(Color.GRAY);
        copyright.setFont(copyright.getFont().deriveFont(10f));
        pAbout.add(copyright, gAb);

        // The array order is the tab order.
        return new StrategyPanel[] { pSession, pHvn, pLvn, pPresets, pServer, pAlert, pApply, pAbout };
    }

    /**
     * Shared defaults for every panel: 3 px vertical and 5 px horizontal padding, left-aligned
     * cells filled horizontally.
     */
    private GridBagConstraints gridConstraints() {
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(3, 5, 3, 5);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        return gc;
    }

    /**
     * Wraps the text as HTML and records it. The map keeps the latest text when a component
     * registers again, as the color buttons and strength spinners do, and that latest text is what
     * setTooltipsVisible restores.
     */
    private <T extends JComponent> T registerTooltip(T component, String text) {
        String wrapped = SolveZoHelpers.wrapHtmlDefault(text);
        tooltipComponents.add(component);
        tooltipTexts.put(component, wrapped);
        component.setToolTipText(showTooltips ? wrapped : null);
        return component;
    }

    private void setTooltipsVisible(boolean visible) {
        for (JComponent c : tooltipComponents) {
            c.setToolTipText(visible ? tooltipTexts.get(c) : null);
        }
    }

    /**
     * The supplier is read at click time so the copied URL reflects the current key and port. A
     * one-shot Swing timer restores the label after 1.2 s; a failure leaves "Copy failed" showing.
     */
    private JButton copyButton(String label, Supplier<String> urlSource) {
        JButton button = new JButton(label);
        registerTooltip(button, "Copy this URL to the clipboard.");
        button.addActionListener(e -> {
            try {
                String url = urlSource.get();
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(url), null);
                String original = button.getText();
                button.setText("Copied ✓");
                javax.swing.Timer reset = new javax.swing.Timer(1200, ev -> button.setText(original));
                reset.setRepeats(false);
                reset.start();
            } catch (Exception ignored) {
                button.setText("Copy failed");
            }
        });
        return button;
    }

    /**
     * A fresh button for each tab, all wired to the same saveSettings.
     */
    private JButton saveButton() {
        JButton button = new JButton("Save Settings");
        registerTooltip(button,
                "Save every setting and restart the add-on with them. Same as the Save at the bottom — placed " +
                        "here so you needn't scroll. Settings are saved per instrument.");
        button.addActionListener(e -> saveSettings());
        return button;
    }

    /**
     * Grey text two points smaller than the default font, but never below 9 pt.
     */
    private static JLabel styledLabel(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(new Color(140, 144, 150));
        l.setFont(l.getFont().deriveFont(Font.PLAIN, Math.max(9f, l.getFont().getSize2D() - 2f)));
        return l;
    }

    /**
     * The chosen color lives only in the button background; saveSettings reads it back through
     * formatColor, and a cancelled chooser changes nothing.
     */
    private JButton colorButton(String current, String tooltip) {
        JButton btn = new JButton();
        btn.setPreferredSize(new Dimension(45, 22));
        btn.setBackground(parseColor(current));
        btn.setOpaque(true);
        btn.setBorderPainted(true);
        registerTooltip(btn, tooltip + " Current: " + current);
        btn.addActionListener(e -> {
            Color picked = JColorChooser.showDialog(btn, "Choose Color", btn.getBackground());
            if (picked != null) {
                btn.setBackground(picked);
                registerTooltip(btn, tooltip + " Current: " + formatColor(picked));
            }
        });
        return btn;
    }

    /**
     * Both null checks exist because this runs while the panel is still being built.
     */
    private void updateMinVolumeEnabled() {
        if (hvnMinVolumeModeCombo == null) {
            return;
        }
        boolean auto = hvnMinVolumeModeCombo.getSelectedIndex() == 1;

        if (hvnMinVolumeSpinner != null) {
            hvnMinVolumeSpinner.setEnabled(!auto);
        }
        if (hvnMinVolumePctSpinner != null) {
            hvnMinVolumePctSpinner.setEnabled(auto);
        }
    }

    private void updateAdaptiveEnabled() {
        if (adaptiveCheck == null) {
            return;
        }
        boolean adaptive = adaptiveCheck.isSelected();
        if (hvnFloorPctileSpinner != null) {
            hvnFloorPctileSpinner.setEnabled(adaptive);
        }
        if (lvnCeilingPctileSpinner != null) {
            lvnCeilingPctileSpinner.setEnabled(adaptive);
        }
    }

    /**
     * Re-registering the tooltip replaces its text, so hovering a disabled strength spinner
     * explains that the selected mode ignores it.
     */
    private void updateDetectionEnabled() {
        if (hvnDetectionCombo != null && hvnStrengthSpinner != null) {
            boolean volumeMode = hvnDetectionCombo.getSelectedIndex() == 1;
            hvnStrengthSpinner.setEnabled(!volumeMode);
            registerTooltip(hvnStrengthSpinner, volumeMode
                    ? "(Prominence mode only) — the Highest-volume mode picks by total volume and does not "
                            + "use Peak Strength."
                    : "How much taller a peak must stand over the dip beside it to count as its own HVN — "
                            + "volume must fall to at most peak ÷ this on BOTH sides before rising into anything "
                            + "higher. 2.0 = a true peak is at least twice the saddle next to it. Higher = "
                            + "stricter; this is what stops the SHOULDER of a bigger peak being marked as a "
                            + "second node — two bumps on one mountain collapse to the true summit.");
        }

        if (lvnDetectionCombo != null && lvnFlankSpinner != null) {
            boolean volumeMode = lvnDetectionCombo.getSelectedIndex() == 1;
            lvnFlankSpinner.setEnabled(!volumeMode);
            registerTooltip(lvnFlankSpinner, volumeMode
                    ? "(Prominence mode only) — the Lowest-volume mode picks by total volume and does not "
                            + "use Flank Strength."
                    : "How much higher the volume must be on BOTH sides for a thin level to count as a "
                            + "valley (a saddle between two humps). 2.0 = a real concentration is at least "
                            + "twice the valley floor. Higher = stricter; this is what keeps LVNs off the "
                            + "outer edges where volume just tapers off on one side.");
        }
    }

    /**
     * Applies the built-in default Settings with an empty label; like the other presets, it is not
     * persisted until Save.
     */
    private void restoreRecommended() {
        applyPreset(SolveZoHelpers.copyDefaultSettings(), "");
        System.out.println("[Edges & Ledges] Restored the recommended factory baseline to live settings "
                + "(review on the HVN/LVN tabs, then Save).");
    }

    /**
     * Updates the fields first, then pushes the clamped values into the spinners so the tabs show
     * what is live; a later Save reads the spinners back.
     */
    private void applyPreset(SolveZoHelpers.Settings s, String label) {
        if (s == null) {
            return;
        }
        applyDetectionSettings(s, label);
        if (hvnMinDistanceSpinner != null) {
            hvnMinDistanceSpinner.setValue(minDistancePoints);
        }
        if (lvnMinDistanceSpinner != null) {
            lvnMinDistanceSpinner.setValue(lvnMinDistancePoints);
        }
        if (lvnThresholdSpinner != null) {
            lvnThresholdSpinner.setValue(lvnThresholdPct);
        }
        if (lvnFlankSpinner != null) {
            lvnFlankSpinner.setValue(lvnFlankRatio);
        }
        if (hvnStrengthSpinner != null) {
            hvnStrengthSpinner.setValue(hvnProminenceRatio);
        }
        if (hvnMaxNodesSpinner != null) {
            hvnMaxNodesSpinner.setValue(maxNodes);
        }
        if (lvnMaxNodesSpinner != null) {
            lvnMaxNodesSpinner.setValue(lvnMaxNodes);
        }
        System.out.println("[Edges & Ledges] Applied " + label
                + " preset to live settings (review on the HVN/LVN tabs, then Save).");
    }

    /**
     * Reads the spinners, so unsaved edits are captured, falling back to the live fields for any
     * spinner that is missing. The slot text is then persisted with every other setting through
     * saveSettings, which also reloads.
     */
    private void savePreset(boolean isEth) {
        String blob = SolveZoHelpers.formatSettings(new SolveZoHelpers.Settings(
                spinnerInt(hvnMinDistanceSpinner, minDistancePoints),
                spinnerInt(lvnMinDistanceSpinner, lvnMinDistancePoints),
                spinnerInt(lvnThresholdSpinner, lvnThresholdPct),
                spinnerDouble(lvnFlankSpinner, lvnFlankRatio),
                spinnerDouble(hvnStrengthSpinner, hvnProminenceRatio),
                spinnerInt(hvnMaxNodesSpinner, maxNodes),
                spinnerInt(lvnMaxNodesSpinner, lvnMaxNodes)));
        if (isEth) {
            ethPresetBlob = blob;
        } else {
            rthPresetBlob = blob;
        }
        saveSettings();
        System.out.println("[Edges & Ledges] Saved current detection settings as the "
                + (isEth ? "ETH" : "RTH") + " preset.");
    }

    /**
     * Returns the fallback when the spinner is absent or its value is not a Number.
     */
    private int spinnerInt(JSpinner spinner, int fallback) {
        if (spinner == null) {
            return fallback;
        }
        try {
            return ((Number) spinner.getValue()).intValue();
        } catch (Exception e) {
            return fallback;
        }
    }

    private double spinnerDouble(JSpinner spinner, double fallback) {
        if (spinner == null) {
            return fallback;
        }
        try {
            return ((Number) spinner.getValue()).doubleValue();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The presets force their start time: Globex selects hour 18 and minute index 0 ("00"), RTH
     * selects hour 9 and minute index 2 ("30"). Only Custom unlocks the hour, minute and zone
     * controls.
     */
    private void onSessionTypeChanged() {
        int idx = sessionCombo.getSelectedIndex();
        if (idx == SESSION_GLOBEX) {
            startHourCombo.setSelectedIndex(18);
            startMinuteCombo.setSelectedIndex(0);
            startHourCombo.setEnabled(false);
            startMinuteCombo.setEnabled(false);
        } else if (idx == SESSION_RTH) {
            startHourCombo.setSelectedIndex(9);
            startMinuteCombo.setSelectedIndex(2);
            startHourCombo.setEnabled(false);
            startMinuteCombo.setEnabled(false);
        } else {
            startHourCombo.setEnabled(true);
            startMinuteCombo.setEnabled(true);
        }

        if (timeZoneCombo != null) {
            timeZoneCombo.setEnabled(idx == SESSION_CUSTOM);
        }
        updateSessionLabel();
    }

    /**
     * Converts the chosen start time, read in its zone, to the computer's zone for today's date,
     * so the shown local time follows daylight-saving changes.
     */
    private void updateSessionLabel() {
        if (sessionTimeLabel == null || sessionCombo == null) {
            return;
        }
        int idx = sessionCombo.getSelectedIndex();
        int displayHour;
        int displayMinute;
        java.time.ZoneId zone;
        String name;
        String zoneLabel;
        if (idx == SESSION_GLOBEX) {
            displayHour = 18;
            displayMinute = 0;
            zone = NEW_YORK_ZONE;
            name = "Globex";
            zoneLabel = "ET";
        } else if (idx == SESSION_RTH) {
            displayHour = 9;
            displayMinute = 30;
            zone = NEW_YORK_ZONE;
            name = "RTH";
            zoneLabel = "ET";
        } else {
            displayHour = startHourCombo.getSelectedIndex();
            try {
                displayMinute = Integer.parseInt((String) startMinuteCombo.getSelectedItem());
            } catch (Exception e) {
                displayMinute = 0;
            }
            // Guards against a -1 index from an empty selection before indexing the zone arrays.
            int zIdx = Math.max(0, timeZoneCombo == null ? 0 : timeZoneCombo.getSelectedIndex());
            zone = SolveZoHelpers.parseZoneOrDefault(SolveZoHelpers.TIMEZONE_IDS[zIdx]);
            name = "Custom";
            zoneLabel = SolveZoHelpers.TIMEZONE_LABELS[zIdx];
        }

        String local = SolveZoHelpers.formatSessionTime(
                System.currentTimeMillis() * 1_000_000L, displayHour, displayMinute,
                zone, java.time.ZoneId.systemDefault());

        sessionTimeLabel.setText(name + " " + String.format("%02d:%02d", displayHour, displayMinute)
                + " " + zoneLabel + " — " + local + " your time");
    }

    /**
     * Copies every control into the fields, restarts the server if the address or port changed,
     * persists everything, clears the profile and reloads. It reads the controls directly, so it
     * may only run after getCustomSettingsPanels has built them.
     */
    private void saveSettings() {
        sessionPreset = sessionCombo.getSelectedIndex();
        sessionStartHour = startHourCombo.getSelectedIndex();
        // Minute items are always numeric strings, so this parse matches one of 0, 15, 30 or 45.
        sessionStartMinute = Integer.parseInt((String) startMinuteCombo.getSelectedItem());
        autoReset = autoResetCheck.isSelected();
        sessionZoneId = SolveZoHelpers.TIMEZONE_IDS[Math.max(0, timeZoneCombo.getSelectedIndex())];
        minDistancePoints = (int) hvnMinDistanceSpinner.getValue();
        minVolume = (int) hvnMinVolumeSpinner.getValue();
        maxNodes = (int) hvnMaxNodesSpinner.getValue();
        hvnProminenceRatio = ((Number) hvnStrengthSpinner.getValue()).doubleValue();
        hvnEnabled = hvnEnabledCheck.isSelected();
        lvnEnabled = lvnEnabledCheck.isSelected();
        lvnMinDistancePoints = (int) lvnMinDistanceSpinner.getValue();
        lvnThresholdPct = (int) lvnThresholdSpinner.getValue();
        lvnMaxNodes = (int) lvnMaxNodesSpinner.getValue();
        lvnFlankRatio = ((Number) lvnFlankSpinner.getValue()).doubleValue();
        lvnLabel = lvnLabelField.getText().trim();
        lvnFgColor = formatColor(lvnTextColorButton.getBackground());
        lvnBgColor = formatColor(lvnBgColorButton.getBackground());
        lvnDrawLine = lvnDrawLineCheck.isSelected();
        lvnShowVolume = lvnShowVolumeCheck.isSelected();

        try {
            updateIntervalMs = Integer.parseInt((String) updateIntervalCombo.getSelectedItem());
        } catch (Exception e) {
            updateIntervalMs = 1000;
        }
        noteLabel = hvnLabelField.getText().trim();
        showVolume = hvnShowVolumeCheck.isSelected();
        fgColor = formatColor(hvnTextColorButton.getBackground());
        bgColor = formatColor(hvnBgColorButton.getBackground());
        drawLine = hvnDrawLineCheck.isSelected();
        showTooltips = tooltipsCheck.isSelected();
        alertSoundOnNewNode = newHvnSoundCheck.isSelected();
        alertVoiceOnNewNode = newHvnVoiceCheck.isSelected();

        alertSoundOnNewLvn = newLvnSoundCheck.isSelected();
        alertVoiceOnNewLvn = newLvnVoiceCheck.isSelected();
        alertCooldownMinutes = (int) cooldownSpinner.getValue();
        alertMuteMinutes = (int) muteSpinner.getValue();
        String selectedVoice = (String) voiceCombo.getSelectedItem();
        voiceName = (selectedVoice != null && !selectedVoice.equals("(Default)")) ? selectedVoice : "";
        speechRate = (int) speedSpinner.getValue();
        pronunciationMap = pronunciationField.getText().trim();
        checkUpdates = checkUpdatesCheck.isSelected();
        diagnosticLog = diagnosticLogCheck.isSelected();
        if (hvnMinVolumeModeCombo != null) {
            hvnMinVolumeMode = (hvnMinVolumeModeCombo.getSelectedIndex() == 1)
                    ? SolveZoHelpers.HVN_MODE_ADAPTIVE : SolveZoHelpers.HVN_MODE_FIXED;
        }
        if (hvnMinVolumePctSpinner != null) {
            hvnMinVolumePct = (int) hvnMinVolumePctSpinner.getValue();
        }
        if (autoApplyPresetCheck != null) {
            autoApplyPresetBySession = autoApplyPresetCheck.isSelected();
        }
        if (adaptiveCheck != null) {
            adaptiveMode = adaptiveCheck.isSelected();
        }
        if (hvnFloorPctileSpinner != null) {
            adaptiveHvnPctile = (int) hvnFloorPctileSpinner.getValue();
        }
        if (lvnCeilingPctileSpinner != null) {
            adaptiveLvnPctile = (int) lvnCeilingPctileSpinner.getValue();
        }
        if (hvnDetectionCombo != null) {
            hvnDetectionMode = (hvnDetectionCombo.getSelectedIndex() == 1) ? 1 : 0;
        }
        if (lvnDetectionCombo != null) {
            lvnDetectionMode = (lvnDetectionCombo.getSelectedIndex() == 1) ? 1 : 0;
        }
        if (volumeSourceCombo != null) {
            volumeSource = (volumeSourceCombo.getSelectedIndex() == 1) ? 1 : 0;
        }
        // The server is restarted only when the address or port actually changed; non-numeric port
        // text throws before either field is assigned, so the old server and address stay.
        String newAddress = addressField.getText().trim();
        try {
            int newPort = Integer.parseInt(portField.getText().trim());
            if (newPort != httpPort || !newAddress.equals(httpAddress)) {
                stopServer();
                httpPort = newPort;
                httpAddress = newAddress;
                startServer();
            }
        } catch (NumberFormatException e) {
        }

        // Every field is copied, and lvnAppearanceSet is written as true so later loads use the
        // LVN appearance values instead of the HVN ones.
        SolveZoSettings s = new SolveZoSettings();
        s.sessionPreset = sessionPreset;
        s.sessionStartHour = sessionStartHour;
        s.sessionStartMinute = sessionStartMinute;
        s.autoReset = autoReset;
        s.minDistancePoints = minDistancePoints;
        s.minVolume = minVolume;
        s.maxNodes = maxNodes;
        s.updateIntervalMs = updateIntervalMs;
        s.hvnProminenceRatio = hvnProminenceRatio;
        s.httpPort = httpPort;
        s.httpAddress = httpAddress;
        s.noteLabel = noteLabel;
        s.fgColor = fgColor;
        s.bgColor = bgColor;
        s.drawLine = drawLine;
        s.showVolume = showVolume;
        s.alertSoundOnNewNode = alertSoundOnNewNode;
        s.alertVoiceOnNewNode = alertVoiceOnNewNode;
        s.alertCooldownMinutes = alertCooldownMinutes;
        s.alertMuteMinutes = alertMuteMinutes;
        s.voiceName = voiceName;
        s.speechRate = speechRate;
        s.pronunciationMap = pronunciationMap;
        s.hvnEnabled = hvnEnabled;
        s.lvnEnabled = lvnEnabled;
        s.lvnMinDistancePoints = lvnMinDistancePoints;
        s.lvnThresholdPct = lvnThresholdPct;
        s.lvnMaxNodes = lvnMaxNodes;
        s.lvnFlankRatio = lvnFlankRatio;
        s.lvnLabel = lvnLabel;
        s.lvnFgColor = lvnFgColor;
        s.lvnBgColor = lvnBgColor;
        s.lvnDrawLine = lvnDrawLine;
        s.lvnShowVolume = lvnShowVolume;
        s.lvnAppearanceSet = true;
        s.showTooltips = showTooltips;
        s.alertSoundOnNewLvn = alertSoundOnNewLvn;
        s.alertVoiceOnNewLvn = alertVoiceOnNewLvn;
        s.checkUpdates = checkUpdates;
        s.sessionZoneId = sessionZoneId;
        s.diagnosticLog = diagnosticLog;
        s.ethPresetBlob = ethPresetBlob;
        s.rthPresetBlob = rthPresetBlob;
        s.autoApplyPresetBySession = autoApplyPresetBySession;
        s.hvnMinVolumeMode = hvnMinVolumeMode;
        s.hvnMinVolumePct = hvnMinVolumePct;
        s.adaptiveMode = adaptiveMode;
        s.adaptiveHvnPctile = adaptiveHvnPctile;
        s.adaptiveLvnPctile = adaptiveLvnPctile;
        s.hvnDetectionMode = hvnDetectionMode;
        s.lvnDetectionMode = lvnDetectionMode;
        s.volumeSource = volumeSource;
        api.setSettings(s);

        // The profile restarts from now with a window computed for the new session settings, as
        // the Save tooltip describes.
        volumeByLevel.clear();
        hvnPrices = new HashSet<>();
        lvnPrices = new HashSet<>();
        csvOutput = "";
        useBookmapProfile = false;
        volumeSourceNote = "";
        resetSessionWindow();

        System.out.println("[Edges & Ledges] Applied: " +
                (sessionPreset == SESSION_GLOBEX ? "Globex" : sessionPreset == SESSION_RTH ? "RTH" : "Custom")
                +
                " " + sessionStartHour + ":" + String.format("%02d", sessionStartMinute)
                + " " + (sessionPreset == SESSION_CUSTOM
                        ? SolveZoHelpers.TIMEZONE_LABELS[SolveZoHelpers.timezoneIndex(sessionZoneId)] : "ET"));

        // Reloads the module with the settings just stored.
        api.reload();

    }

    /**
     * Accepts anything Color.decode parses, such as "#00AAFF"; unparseable text shows as green.
     */
    private static Color parseColor(String hex) {
        try {
            return Color.decode(hex);
        } catch (Exception e) {
            return Color.GREEN;
        }
    }

    /**
     * Formats the RGB channels as uppercase hex, so pure orange becomes "#FF8000"; the alpha
     * channel is dropped.
     */
    private static String formatColor(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Persisted per instrument through api.setSettings. Stored settings tagged with any listed
     * version are still accepted, and fields absent from them keep the defaults below, which match
     * the module's own field defaults.
     */
    @StrategySettingsVersion(currentVersion = 13, compatibleVersions = {
            2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
    })

    public static class SolveZoSettings {
        public int sessionPreset = SESSION_GLOBEX;
        public int sessionStartHour = 18;
        public int sessionStartMinute = 0;
        public boolean autoReset = true;
        public int minDistancePoints = 5;
        public int minVolume = 0;
        public int maxNodes = 20;
        public int updateIntervalMs = 1000;
        public double hvnProminenceRatio = 2.0;
        public int httpPort = 8090;
        public String httpAddress = "127.0.0.1";
        public String noteLabel = "HVN";
        public String fgColor = "#FFFFFF";
        public String bgColor = "#00AAFF";
        public boolean drawLine = false;
        public boolean showVolume = true;
        public boolean alertSoundOnNewNode = false;
        public boolean alertVoiceOnNewNode = false;
        public int alertCooldownMinutes = 2;
        public int alertMuteMinutes = 5;
        public String voiceName = "";
        public int speechRate = 0;

        public String pronunciationMap = "HVN=High Volume Node,LVN=Low Volume Node";
        public boolean hvnEnabled = true;
        public boolean lvnEnabled = true;
        public int lvnMinDistancePoints = 5;
        public int lvnThresholdPct = 50;
        public int lvnMaxNodes = 20;
        public String lvnLabel = "LVN";
        public String lvnFgColor = "#FFFFFF";
        public String lvnBgColor = "#FF8A1E";

        public boolean alertSoundOnNewLvn = false;
        public boolean alertVoiceOnNewLvn = false;

        public double lvnFlankRatio = 2.0;

        public boolean lvnDrawLine = false;
        public boolean lvnShowVolume = true;

        // saveSettings always stores true; while it is false, initialize copies the HVN line and
        // volume options into the LVN ones.
        public boolean lvnAppearanceSet = false;

        public boolean showTooltips = true;

        public boolean checkUpdates = true;

        public String sessionZoneId = "America/New_York";

        public boolean diagnosticLog = false;

        public String ethPresetBlob = "";
        public String rthPresetBlob = "";

        public boolean autoApplyPresetBySession = false;

        // 0 here is the stored form of the fixed mode; initialize maps anything other than the
        // adaptive constant to fixed.
        public int hvnMinVolumeMode = 0;
        public int hvnMinVolumePct = 15;

        public boolean adaptiveMode = false;
        public int adaptiveHvnPctile = 80;
        public int adaptiveLvnPctile = 30;

        public int hvnDetectionMode = 0;
        public int lvnDetectionMode = 0;

        public int volumeSource = 0;
    }

    // One HTTP server per address:port, shared by all instrument instances through reference counting.
    private static final class CsvServer {
        /**
         * One lock guards the registry, every reference count and every instance's endpoint map.
         */
        private static final Object LOCK = new Object();
        private static final Map<String, CsvServer> REGISTRY = new HashMap<>();

        private final String host;
        private final int port;
        private HttpServer server;
        private String bindError;
        private int refCount;
        /**
         * Insertion-ordered, so the snapshot handed to the CSV loader lists instruments in the
         * order they registered.
         */
        private final LinkedHashMap<String, Supplier<String>> suppliers = new LinkedHashMap<>();

        /**
         * Binds and starts at once. On failure the instance is still returned and registered, with
         * server null and the error text kept, so later acquires get the same failed instance
         * until its count reaches zero.
         */
        private CsvServer(String host, int port) {
            this.host = host;
            this.port = port;
            try {
                server = HttpServer.create(new InetSocketAddress(host, port), 0);
                server.createContext("/", this::serve);
                // A null executor uses the default one, which runs requests on the server's own
                // dispatch thread.
                server.setExecutor(null);
                server.start();
            } catch (IOException | IllegalArgumentException e) {
                server = null;
                bindError = e.getMessage();
                System.err.println("[Edges & Ledges] HTTP bind failed on " + host + ":" + port
                        + " — " + e.getMessage());
            }
        }

        /**
         * Returns the existing server for this address and port or creates it, counting one
         * reference per caller.
         */
        static CsvServer acquire(String host, int port) {
            synchronized (LOCK) {
                String key = host + ":" + port;
                CsvServer csv = REGISTRY.get(key);
                if (csv == null) {
                    csv = new CsvServer(host, port);
                    REGISTRY.put(key, csv);
                }
                csv.refCount++;
                return csv;
            }
        }

        /**
         * When the count reaches zero, the entry is removed from the registry and the socket stops
         * with no grace delay; a later acquire then creates a new server.
         */
        static void release(CsvServer csv) {
            synchronized (LOCK) {
                if (csv == null) {
                    return;
                }
                if (--csv.refCount <= 0) {
                    REGISTRY.remove(csv.host + ":" + csv.port);
                    if (csv.server != null) {
                        csv.server.stop(0);
                        csv.server = null;
                    }
                }
            }
        }

        /**
         * Adds a numeric suffix until the name is free; for example, three registrations of "ES"
         * become "ES", "ES_2" and "ES_3".
         */
        String addEndpoint(String symbol, Supplier<String> supplier) {
            synchronized (LOCK) {
                String key = symbol;
                int n = 2;
                while (suppliers.containsKey(key)) {
                    key = symbol + "_" + (n++);
                }
                suppliers.put(key, supplier);
                return key;
            }
        }

        void removeEndpoint(String key) {
            synchronized (LOCK) {
                suppliers.remove(key);
            }
        }

        boolean isRunning() {
            return server != null;
        }

        String getBindError() {
            return bindError;
        }

        /**
         * Calls every supplier under the lock to take a snapshot, builds the response from the
         * request path outside it, and answers 404 when the loader returns null, otherwise 200
         * with the UTF-8 CSV.
         */
        private void serve(HttpExchange exchange) throws IOException {
            LinkedHashMap<String, String> snapshot = new LinkedHashMap<>();
            synchronized (LOCK) {
                for (Map.Entry<String, Supplier<String>> e : suppliers.entrySet()) {
                    snapshot.put(e.getKey(), e.getValue().get());
                }
            }
            String csv = SolveZoHelpers.loadCsvContent(exchange.getRequestURI().getPath(), snapshot);
            if (csv == null) {
                // A length of -1 means the 404 is sent without a body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] resp = csv.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=UTF-8");
            // The byte length is sent up front, so the body is written in one piece and the stream
            // is closed by the try block.
            exchange.sendResponseHeaders(200, resp.length);

            try (java.io.OutputStream os = exchange.getResponseBody()) {
                os.write(resp);
            }
        }
    }
}
