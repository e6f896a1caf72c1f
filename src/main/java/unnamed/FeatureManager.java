package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Features added to a banner by name; the callback builds each one when it is added
 */
public final class FeatureManager {
    public interface Callback {
        /**
         * Asked to enable a feature; true when it was accepted
         */
        boolean acceptFlag(boolean flag);
    }

    private final Callback callback;
    private final Set<String> features = new HashSet<String>();

    public FeatureManager(Callback callback, String spaceId) {
        this.callback = callback;
    }

    /**
     * A feature already present is not built again.
     */
    public void addFeature(String name) {
        if (!features.contains(name) && callback.acceptFlag(true)) {
            features.add(name);
        }
    }

    public boolean hasFeature(String name) {
        return features.contains(name);
    }
}
