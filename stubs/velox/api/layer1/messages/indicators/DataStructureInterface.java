/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.messages.indicators;

import java.util.List;
import java.util.Map;

/** The host's store of recorded events, queried in fixed-width time intervals. */
public interface DataStructureInterface {
    enum StandardEvents {
        TRADE
    }

    /** What one interval holds: event name -> aggregated event. */
    class TreeResponseInterval {
        public final Map<String, Object> events;

        public TreeResponseInterval(Map<String, Object> events) {
            this.events = events;
        }
    }

    /** Element 0 aggregates what came before t0; element i the interval [t0 + (i-1)*width, t0 + i*width). */
    List<TreeResponseInterval> get(long t0, long intervalWidthNs, int intervalsNumber, String alias,
            StandardEvents[] events);
}
