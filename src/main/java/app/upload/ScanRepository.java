package app.upload;

/**
 * The repository, identified by its URL in a scan document, written as an XML attribute.
 */
public class ScanRepository {

    private final String url;

    /**
     * Creates a new repository.
     *
     * @param url The url of the repository.
     */
    public ScanRepository(final String url) {
        this.url = url;
    }

}
