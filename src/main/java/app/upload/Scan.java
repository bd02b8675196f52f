package app.upload;

/**
 * A scan, identified by its id in a scan document, written as an XML attribute.
 */
public class Scan {

    private final String id;

    /**
     * Creates a new scan.
     *
     * @param id The id of the scan.
     */
    public Scan(final String id) {
        this.id = id;
    }

}
