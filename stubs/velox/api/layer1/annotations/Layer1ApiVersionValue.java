/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.annotations;

public enum Layer1ApiVersionValue {
    VERSION2
}
