/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.simplified;

public interface HistoricalModeListener {
    /** Called once the history has been fed and live data begins. */
    void onRealtimeStart();
}
