package app.upload;

import com.thoughtworks.xstream.XStream;

/**
 * Sets up the XStream that writes the scan document model.
 */
final class XmlScanSupport {

    private XmlScanSupport() {
        // hide constructor
    }

    /**
     * Creates an XStream that writes each model class under its element name, with its value as
     * an attribute.
     */
    static XStream createXStream() {
        final XStream xstream = new XStream();
        alias(xstream, "scan", Scan.class, "id");
        alias(xstream, "dir", ScanDirectory.class, "name");
        alias(xstream, "project", ScanProject.class, "name");
        alias(xstream, "item", ScanItem.class, "name");
        alias(xstream, "application", ScanApplication.class, "id");
        alias(xstream, "configuration", ScanConfiguration.class, "name");
        alias(xstream, "repository", ScanRepository.class, "url");
        alias(xstream, "summary", ScanSummary.class, "itemCount");
        return xstream;
    }

    private static void alias(final XStream xstream, final String name, final Class<?> type, final String field) {
        xstream.alias(name, type);
        xstream.useAttributeFor(type, field);
    }

}
