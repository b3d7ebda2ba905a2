/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

public interface CustomModuleAdapter {
    void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState);

    void stop();
}
