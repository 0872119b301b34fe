package RalveLin;

/**
 * Connector settings: the capability flags of the component and of the connector.
 */
public class ConnectorSettings {
    protected int componentCapabilities;
    protected int connectorCapabilities;
    protected boolean initialized;

    /**
     * Readies the settings once the capability flags are set.
     *
     * @throws Exception if the settings cannot be used
     */
    public void initialize() throws Exception {
        this.initialized = true;
    }

    /**
     * Copies these settings onto another instance.
     *
     * @param target the settings to overwrite
     */
    public void copyTo(ConnectorSettings target) {
        target.componentCapabilities = this.componentCapabilities;
        target.connectorCapabilities = this.connectorCapabilities;
        target.initialized = this.initialized;
    }
}
