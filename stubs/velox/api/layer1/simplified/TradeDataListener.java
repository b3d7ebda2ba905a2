/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.simplified;

import velox.api.layer1.data.TradeInfo;

public interface TradeDataListener {
    /** A trade at a level price (price units / pips). */
    void onTrade(double price, int size, TradeInfo tradeInfo);
}
