/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.data;

public class InstrumentInfo {
    /** Price units per level (the tick size). */
    public final double pips;

    public InstrumentInfo(double pips) {
        this.pips = pips;
    }
}
