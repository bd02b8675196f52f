package app.upload;

/**
 * The application, identified by its id in a scan document, written as an XML attribute.
 */
public class ScanApplication {

    private final String id;

    /**
     * Creates a new application.
     *
     * @param id The id of the application.
     */
    public ScanApplication(final String id) {
        this.id = id;
    }

}
