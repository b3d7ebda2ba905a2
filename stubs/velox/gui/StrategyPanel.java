/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** A settings panel shown under its title in the host's settings window. */
public class StrategyPanel extends JPanel {
    public StrategyPanel(String title) {
        setName(title);
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
