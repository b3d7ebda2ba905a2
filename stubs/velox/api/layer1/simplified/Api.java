/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.simplified;

import velox.api.layer1.Layer1ApiProvider;

/** What the host offers one attached instrument's add-on. */
public interface Api {
    <T> T getSettings(Class<? extends T> settingsClass);

    void setSettings(Object settings);

    /** Restarts the add-on with its saved settings. */
    void reload();

    Layer1ApiProvider getProvider();
}
