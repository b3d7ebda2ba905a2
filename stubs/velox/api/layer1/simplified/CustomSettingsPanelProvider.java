/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.simplified;

import velox.gui.StrategyPanel;

public interface CustomSettingsPanelProvider {
    StrategyPanel[] getCustomSettingsPanels();
}
