/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1;

public interface Layer1ApiProvider {
    void sendUserMessage(Object message);

    /** The data clock, in epoch nanoseconds. */
    long getCurrentTime();
}
