package app.upload;

/**
 * An item, identified by its name in a scan document, written as an XML attribute.
 */
public class ScanItem {

    private final String name;

    /**
     * Creates a new item.
     *
     * @param name The name of the item.
     */
    public ScanItem(final String name) {
        this.name = name;
    }

}
