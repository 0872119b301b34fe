package RalveLin;

/**
 * Default connector settings.
 */
public class DefaultSettings extends ConnectorSettings {
    /**
     * constructor
     */
    public DefaultSettings() {
        // Capability flags are fixed here before initialize runs.
        this.componentCapabilities = 384;
        this.connectorCapabilities = 104;

        try {
            // Initialization failures are ignored, so construction always succeeds.
            this.initialize();
        } catch (Exception e) {
        }
    }


    /**
     * Custom cloning code
     *
     * @return cloned copy
     * @throws CloneNotSupportedException if anything goes wrong
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // A fresh instance plus copyTo is used instead of super.clone.
        DefaultSettings copy = new DefaultSettings();
        this.copyTo(copy);
        return copy;
    }
}
