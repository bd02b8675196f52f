package app.upload;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

/**   An XmlScanWriter makes various calls out to a Writer to compose an entire Xml Scan document.*/
public class XmlScanWriter implements Closeable {

    /** Constructs a new XmlScanWriter to write gzip-compressed content to the specified file.
     *
     * @throws <code>IOException</code> If anything goes wrong opening the specified file.
     */
    XmlScanWriter(final File file, final Logger logger) throws IOException {
        // getAbsoluteFile makes sure a bare file name still has a parent directory to create.
        this.logger = logger;
        final File parentFile = file.getAbsoluteFile().getParentFile();
        parentFile.mkdirs();

        // Output goes through a 32 KiB buffer, gzip and UTF-8; close must be called or the gzip
        // trailer is never written.
        writer = new OutputStreamWriter(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file), 32768)), "UTF-8");
        // Runs from the constructor, so an override must not rely on its own subclass's fields
        // being set yet.
        configure(xstream);
    }

    /** Constructs a new scan writer.  The passed in writer is used to write all scan content to.
     * @param wrappedWriter The writer to use to write all of the scan content out to.
     */
    XmlScanWriter(final Writer wrappedWriter, final Logger logger) {
        this.logger = logger;
        this.writer = wrappedWriter;
        configure(xstream);
    }

    /** Hook for extending classes.  Called so that any post-configuration of the xstream can be done. */
    protected void configure(final XStream xstream) {
    }

    /**
     * Writes a 'scan' out as a single operation and closes the writer afterwards.
     *
     * @param scan The scan to write to the stream.
     * @throws <code>IOException</code> If the scan cannot be serialized or the stream cannot be written to.
     */
    public void writeScan(final Scan scan) throws IOException {
        // The writer is closed even if serialization fails, so no further writes are possible.
        logger.debug("Writing whole scan to stream and closing when complete");
        try {
            writeObject(scan);
        } finally {
            close();
        }
    }

    /**
     * Keeps everything up to the first `">`. Example: `<scan id="1"><x/></scan>` gives `<scan
     * id="1">`, and `<scan/>` gives `<scan>`.
     */
    private String extractOpenTag(final String xml) {
        int closeTagIndex = xml.indexOf("\">");
        if (closeTagIndex > -1) {
            return xml.substring(0, closeTagIndex + "\">".length()) + "\n";
        } else {
            //we might have been attributeless
            closeTagIndex = xml.indexOf("/>");
            if (closeTagIndex > -1) {
                return xml.substring(0, closeTagIndex) + ">" + "\n";
            }
        }
        return null;
    }

    /**
     * Cuts before the last `</` so the element stays open with its children. Example: `<dir
     * n="a"><f/></dir>` gives `<dir n="a"><f/>`, and `<dir n="a"/>` gives `<dir n="a">`.
     */
    private String stripCloseTag(final String xml) {
        final int closeTagIndex = xml.lastIndexOf("</");
        if (closeTagIndex > -1) {
            return xml.substring(0, closeTagIndex) + "\n";
        } else {
            final int closingBracketIndex = xml.lastIndexOf("/>");
            if(closingBracketIndex > -1) {
                return xml.substring(0,closingBracketIndex) + ">\n";
            }
        }
        return null;
    }

    /**
     * Opens up a new scan for writing.
     *
     * @param scan The newly opened scan.
     * @throws <code>IOException</code> If a scan is already open, or scan can't be opened, or stream cannot be opened.
     * @see closeScan
     */
    public void openScan(final Scan scan) throws IOException {
        logger.debug("Opening scan tag");
        if (scanOpen) {
            throw new IOException("Scan already open, cannot open a new one");
        }
        // Set before serializing, so it stays true if the open tag cannot be found.
        scanOpen = true;

        final String xml = xstream.toXML(scan);
        final String truncatedXml = extractOpenTag(xml);
        if (truncatedXml != null && !truncatedXml.isEmpty()) {
            writer.write(truncatedXml);
        } else {
            throw new IOException("XML Parse Error: Unable to retrieve open tag for scan.\n" + xml + "\n");
        }
    }

    /**
     * Closes a previously opened scan.
     *
     * @throws <code>IOException</code> If an existing scan is not open or stream cannot be written to.
     * @see openScan
     */
    public void closeScan() throws IOException {
        logger.debug("Closing scan tag");
        if (!scanOpen) {
            throw new IOException("Scan not open, cannot close it");
        }
        // The literal tag only closes what openScan wrote if the scan is serialized under the name
        // scan.
        writer.write("</scan>\n");
        scanOpen = false;
    }

    /**
     * Writes a previously computed directory item to the stream, opening it for writing.
     *
     * @param dir The directory to write.
     * @throws <code>IOException</code> If the dir can't be written, or the stream cannot be written to.
     * @see closeDirectory
     */
    public void openDirectory(final ScanDirectory dir, final File logicalDir) throws IOException {
        logger.debug("Opening directory " + logicalDir);
        final String xml = xstream.toXML(dir);
        final String truncatedXml = stripCloseTag(xml);
        if (truncatedXml != null && !truncatedXml.isEmpty()) {
            // Indents at the parent depth before pushing, so it lines up with the closing tag
            // written after the pop.
            indent();
            writer.write(truncatedXml);
            // Directories and projects share one stack, so they must be closed in reverse order of
            // opening.
            openDirs.add(logicalDir);
        } else {
            throw new IOException("XML Parse Error: Unable to retrieve open tag for directory.\n" + xml + "\n");
        }
    }

    /**
     * Closes a previously opened directory.
     *
     * @param logicalDir The directory to close.
     * @throws <code>IOException</code> If there is no open directory, or the logicalDir isn't the previously opened directory,
     *         or the stream cannot be written to.
     * @see openDirectory
     */
    public void closeDirectory(final File logicalDir) throws IOException {
        logger.debug("Closing directory " + logicalDir);
        if (openDirs.isEmpty()) {
            throw new IOException("Tried to close a directory item when none were open");
        } else if (!equalsNullSafe(openDirs.peek(), logicalDir)) {
            throw new IOException("Tried to close a directory that isn't on top of stack, " + logicalDir);
        } else {
            openDirs.pop();
            indent();
            writer.write("</dir>\n");
        }
    }

    /**
     * Writes a project out for the configured scan.
     * @param project the project to write out to the stream.
     * @param logicalDir The directory that is to be assigned to the project.
     * @throws <code>IOException</code> If the project can't be written or there is trouble writing to the stream.
     * @see closeProject
     */
    public void openProject(final ScanProject project, final File logicalDir) throws IOException {
        logger.debug("Opening project " + logicalDir);
        final String xml = xstream.toXML(project);
        final String truncatedXml = stripCloseTag(xml);
        if (truncatedXml != null && !truncatedXml.isEmpty()) {
            indent();
            writer.write(truncatedXml);
            openDirs.add(logicalDir);
        } else {
            throw new IOException("XML Parse Error: Unable to retrieve open tag for project.\n" + xml + "\n");
        }
    }

    /**
     * Closes a previously opened project.
     *
     * @param logicalDir The directory to close.
     * @throws <code>IOException</code> If there is no open project, or the logicalDir isn't the previously opened project,
     *         or the stream cannot be written to.
     * @see openProject
     */
    public void closeProject(final File logicalDir) throws IOException {
        logger.debug("Closing project " + logicalDir);
        if (openDirs.isEmpty()) {
            throw new IOException("Tried to close a project item when none were open");
        } else if (!equalsNullSafe(openDirs.peek(), logicalDir)) {
            throw new IOException("Tried to close a project that isn't on top of stack, " + logicalDir);
        } else {
            openDirs.pop();
            indent();
            writer.write("</project>\n");
        }
    }

    private static <T> boolean equalsNullSafe(final T one, final T two) {
        return one != null ? one.equals(two) : two == null;
    }

    /**
     * Writes a single scan item out to the stream.
     *
     * @param item The item to write out to the stream.
     * @throws <code>IOException</code> If the item cannot be written.
     */
    public void writeItem(final ScanItem item) throws IOException {
        // Only the first line of the item is indented; XStream writes the rest unindented.
        indent();
        writeObject(item);
    }

    /**
     * Writes the summary to the stream.
     *
     * @param summary The summary to write out to the stream.
     * @throws <code>IOException</code> If the summary cannot be written
     */
    public void writeSummary(final ScanSummary summary) throws IOException {
        // Written without indentation at whatever depth is current.
        logger.debug("Writing scan summary");
        writeObject(summary);
    }

    /**
     * Writes the configuration out to the stream.
     *
     * @param configuration The configuration to write out to the stream.
     * @throws <code>IOException</code> If the configuration cannot be written.
     */
    public void writeConfiguration(final ScanConfiguration configuration) throws IOException {
        logger.debug("Writing scan configuration");
        writeObject(configuration);
    }


    /**
     * Writes the application out to the stream.
     *
     * @param application The application to write out to the stream.
     * @throws <code>IOException</code> If the application cannot be written
     */
    public void writeApplication(final ScanApplication application) throws IOException {
        logger.debug("Writing scan application");
        writeObject(application);
    }

    /**
     * Writes the repository out to the stream.
     *
     * @param repository The repository to write out to the stream.
     * @throws <code>IOException</code> If the repository cannot be written
     */
    public void writeRepository(final ScanRepository repository) throws IOException {
        logger.debug("Writing scan repository");
        writeObject(repository);
    }

    /**
     * Closes the stream for this {@link XmlScanWriter}.
     */
    @Override
    public void close() throws IOException {
        logger.debug("Closing writer");
        // Closes the stream even if a scan, directory or project is still open.
        writer.close();
    }

    private void writeObject(final Object obj) throws IOException {
        // A null object writes nothing.
        if (obj != null) {
            try {
                xstream.toXML(obj, writer);
                writer.write("\n");
            } catch (final XStreamException e) {
                // Keeps the XStreamException as the cause.
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    private final Writer writer;

    /** Indent the stream if necessary, based on the current level of logicalDirs. */
    private void indent() throws IOException {
        writeIndent(openDirs.size());
    }

    /** Write discrete number of indents. */
    private void writeIndent(final int tabCount) throws IOException {
        for (int i = 0; i < tabCount; i++) {
            writer.write("  ");
        }
    }

    /**
     * Each writer has its own XStream, passed to configure when it is constructed.
     */
    private final XStream xstream = XmlScanSupport.createXStream();

    //the logicalDirs that are open
    private Stack<File> openDirs = new Stack<File>();

    //flag for whether scan is open (and not yet closed)
    private boolean scanOpen = false;

    private final Logger logger;
}
