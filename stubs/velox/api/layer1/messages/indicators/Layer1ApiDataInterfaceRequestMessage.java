/* Stand-in for Bookmap's API (Bookmap is a host program not served here): only what Edges & Ledges uses. */
package velox.api.layer1.messages.indicators;

import java.util.function.Consumer;

/** Asks the host for its data-structure interface; the host answers through {@link #setDataStructureInterface}. */
public class Layer1ApiDataInterfaceRequestMessage {
    private final Consumer<DataStructureInterface> callback;

    public Layer1ApiDataInterfaceRequestMessage(Consumer<DataStructureInterface> callback) {
        this.callback = callback;
    }

    public void setDataStructureInterface(DataStructureInterface dataStructureInterface) {
        callback.accept(dataStructureInterface);
    }
}
