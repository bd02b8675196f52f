package app.upload;

/**
 * The summary, holding the number of items in a scan document, written as an XML attribute.
 */
public class ScanSummary {

    private final int itemCount;

    /**
     * Creates a new summary.
     *
     * @param itemCount The number of items in the scan.
     */
    public ScanSummary(final int itemCount) {
        this.itemCount = itemCount;
    }

}
