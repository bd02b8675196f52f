package app.upload;

/**
 * The configuration, identified by its name in a scan document, written as an XML attribute.
 */
public class ScanConfiguration {

    private final String name;

    /**
     * Creates a new configuration.
     *
     * @param name The name of the configuration.
     */
    public ScanConfiguration(final String name) {
        this.name = name;
    }

}
