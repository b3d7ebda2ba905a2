/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.datastructure.events;

import java.util.HashMap;
import java.util.Map;

/** Trades of one interval: level price -> trade size -> number of trades, per aggressor side. */
public class TradeAggregationEvent {
    public final Map<Double, Map<Integer, Integer>> bidAggressorMap = new HashMap<>();
    public final Map<Double, Map<Integer, Integer>> askAggressorMap = new HashMap<>();
}
