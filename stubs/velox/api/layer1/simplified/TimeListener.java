/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.simplified;

public interface TimeListener {
    void onTimestamp(long nanoseconds);
}
