/*
 * Stand-in for Bookmap, the host program that loads the add-on (not served here). It attaches
 * solvezo.SolveZo to the instruments of a trades file, feeds it their trades, ticks its intervals,
 * answers its settings and data-structure requests, and can show its settings panels; no more.
 *
 *   java -cp target/classes standin.BookmapHost [--pips 0.25] [--replay] [--settings] TRADES.csv
 *
 * TRADES.csv: one trade a line, "instrument,time,price,size" (time an ISO-8601 instant, price in
 * price units); blank and '#' lines are skipped; optional marker lines "attach" and "realtime".
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import solvezo.SolveZo;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.InitialState;
import velox.gui.StrategyPanel;

public final class BookmapHost implements Layer1ApiProvider, DataStructureInterface {
    private record Trade(long timeNs, double price, int size) {}

    private final double pips;
    private final boolean replay;
    private final boolean showSettings;
    private final Map<String, Instrument> instruments = new LinkedHashMap<>();
    private long clockNs;
    private boolean attached;
    private boolean realtime;

    public BookmapHost(double pips, boolean replay, boolean showSettings) {
        this.pips = pips;
        this.replay = replay;
        this.showSettings = showSettings;
    }

    /** One instrument: the trades the host recorded, its saved settings and its add-on. */
    private final class Instrument implements Api {
        final String alias;
        final InstrumentInfo info = new InstrumentInfo(pips);
        final List<Trade> trades = new ArrayList<>();
        final Map<Class<?>, Object> settings = new HashMap<>();
        int attachedFrom;
        SolveZo addon;
        long nextTickNs;
        JFrame window;

        Instrument(String alias) {
            this.alias = alias;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getSettings(Class<? extends T> settingsClass) {
            synchronized (BookmapHost.this) {
                return (T) settings.computeIfAbsent(settingsClass, c -> {
                    try {
                        return c.getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }

        @Override
        public void setSettings(Object s) {
            synchronized (BookmapHost.this) {
                settings.put(s.getClass(), s);
            }
        }

        @Override
        public void reload() {
            synchronized (BookmapHost.this) {
                addon.stop();
                start(this);
                for (Trade t : trades.subList(attachedFrom, trades.size())) {
                    feed(this, t);
                }
                if (realtime) {
                    startRealtime(this);
                }
                if (showSettings) {
                    showSettings(this);
                }
            }
        }

        @Override
        public Layer1ApiProvider getProvider() {
            return BookmapHost.this;
        }
    }

    /** The Api of an instrument, which is named to the host by this call or by its first trade. */
    public synchronized Api api(String alias) {
        return instrument(alias);
    }

    /** The add-on now attached to an instrument. */
    public synchronized SolveZo addon(String alias) {
        return instrument(alias).addon;
    }

    private Instrument instrument(String alias) {
        return instruments.computeIfAbsent(alias, Instrument::new);
    }

    /** Creates and initializes one add-on per instrument named so far. */
    public synchronized void attach() {
        attached = true;
        for (Instrument in : instruments.values()) {
            in.attachedFrom = in.trades.size();
            start(in);
            if (showSettings) {
                showSettings(in);
            }
        }
    }

    private void start(Instrument in) {
        in.addon = new SolveZo();
        in.addon.initialize(in.alias, in.info, in, new InitialState());
    }

    /** Records a trade; after attach, feeds it to the instrument's add-on, then ticks due intervals. */
    public synchronized void trade(String alias, long timeNs, double price, int size) {
        Instrument in = instrument(alias);
        Trade t = new Trade(timeNs, price, size);
        in.trades.add(t);
        clockNs = timeNs;
        if (attached) {
            feed(in, t);
            if (realtime) {
                tickDue(clockNs);
            }
        }
    }

    private void feed(Instrument in, Trade t) {
        in.addon.onTimestamp(t.timeNs);
        // Every trade goes in with a default TradeInfo, so no aggressor side or other trade flags
        // reach the add-on the way Bookmap passes them.
        in.addon.onTrade(t.price / pips, t.size, new TradeInfo());
    }

    /** The history is done: onRealtimeStart() on every add-on. */
    public synchronized void startRealtime() {
        realtime = true;
        for (Instrument in : instruments.values()) {
            startRealtime(in);
        }
    }

    private void startRealtime(Instrument in) {
        in.addon.onRealtimeStart();
        in.nextTickNs = clockNs + in.addon.getInterval();
    }

    /** One refresh now: onInterval() on every add-on. */
    public synchronized void tick() {
        for (Instrument in : instruments.values()) {
            in.addon.onInterval();
        }
    }

    /** onInterval() on each add-on whose interval has passed by {@code nowNs}. */
    synchronized void tickDue(long nowNs) {
        for (Instrument in : instruments.values()) {
            if (nowNs >= in.nextTickNs) {
                in.addon.onInterval();
                in.nextTickNs = nowNs + in.addon.getInterval();
            }
        }
    }

    /** Stops every add-on. */
    public synchronized void stop() {
        for (Instrument in : instruments.values()) {
            if (in.addon != null) {
                in.addon.stop();
            }
        }
    }

    @Override
    public synchronized long getCurrentTime() {
        return clockNs;
    }

    @Override
    public void sendUserMessage(Object message) {
        // Only data-interface requests are answered here; any other message is dropped, whereas
        // Bookmap acts on many other message types.
        if (message instanceof Layer1ApiDataInterfaceRequestMessage) {
            ((Layer1ApiDataInterfaceRequestMessage) message).setDataStructureInterface(this);
        }
    }

    @Override
    public synchronized List<TreeResponseInterval> get(long t0, long intervalWidthNs, int intervalsNumber,
            String alias, StandardEvents[] events) {
        List<TreeResponseInterval> out = new ArrayList<>();
        if (replay) {
            return out;
        }
        List<TradeAggregationEvent> aggregates = new ArrayList<>();
        for (int i = 0; i <= intervalsNumber; i++) {
            TradeAggregationEvent e = new TradeAggregationEvent();
            aggregates.add(e);
            out.add(new TreeResponseInterval(Map.of("trades", e)));
        }
        for (Trade t : instrument(alias).trades) {
            int i = t.timeNs < t0 ? 0 : (int) Math.min(intervalsNumber + 1L, (t.timeNs - t0) / intervalWidthNs + 1);
            if (i <= intervalsNumber) {
                // Every trade is counted in bidAggressorMap, whatever its side, and the ask map
                // stays empty, whereas Bookmap splits aggregated trades between the bid- and
                // ask-aggressor maps.
                aggregates.get(i).bidAggressorMap.computeIfAbsent(t.price / pips, k -> new HashMap<>())
                        .merge(t.size, 1, Integer::sum);
            }
        }
        return out;
    }

    private void showSettings(Instrument in) {
        SolveZo addon = in.addon;
        SwingUtilities.invokeLater(() -> {
            if (in.window != null) {
                in.window.dispose();
            }
            JPanel all = new JPanel();
            all.setLayout(new BoxLayout(all, BoxLayout.Y_AXIS));
            for (StrategyPanel p : addon.getCustomSettingsPanels()) {
                all.add(p);
            }
            in.window = new JFrame(SolveZo.class.getAnnotation(Layer1StrategyName.class).value() + " — " + in.alias);
            in.window.add(new JScrollPane(all));
            in.window.setSize(560, 800);
            in.window.setVisible(true);
        });
    }

    public static void main(String[] args) throws Exception {
        double pips = 0.25;
        boolean replay = false;
        boolean settings = false;
        String file = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--pips": pips = Double.parseDouble(args[++i]); break;
                case "--replay": replay = true; break;
                case "--settings": settings = true; break;
                default: file = args[i];
            }
        }
        if (file == null) {
            System.err.println("usage: BookmapHost [--pips 0.25] [--replay] [--settings] TRADES.csv");
            System.exit(2);
        }
        List<String> rows = Files.readAllLines(Paths.get(file)).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
        BookmapHost host = new BookmapHost(pips, replay, settings);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        for (String row : rows) {
            if (row.contains(",")) {
                host.api(row.split(",")[0].trim());
            }
        }
        if (!rows.contains("attach")) {
            host.attach();
        }
        for (String row : rows) {
            if (row.equals("attach")) {
                host.attach();
            } else if (row.equals("realtime")) {
                host.startRealtime();
            } else {
                String[] f = row.split(",");
                Instant at = Instant.parse(f[1].trim());
                host.trade(f[0].trim(), at.getEpochSecond() * 1_000_000_000L + at.getNano(),
                        Double.parseDouble(f[2].trim()), Integer.parseInt(f[3].trim()));
            }
        }
        if (!rows.contains("realtime")) {
            host.startRealtime();
        }
        long clock0 = host.getCurrentTime();
        long wall0 = System.nanoTime();
        while (true) {
            Thread.sleep(50);
            host.tickDue(clock0 + System.nanoTime() - wall0);
        }
    }
}
