package app.upload;

/**
 * A directory, identified by its name in a scan document, written as an XML attribute.
 */
public class ScanDirectory {

    private final String name;

    /**
     * Creates a new directory.
     *
     * @param name The name of the directory.
     */
    public ScanDirectory(final String name) {
        this.name = name;
    }

}
