/*
 * Tests for the XML scan writer that XmlScanWriterFactory builds, reached three ways: openFile
 * writes to a gzip file, wrapWriter gives a writer whose writeScan writes a whole scan and then
 * closes the target, and createWriter writes to a plain Writer. The nesting test writes scan,
 * application, directory, project, items and summary, unzips and parses the file, and checks where
 * each element sits. The order test expects IOException whenever a scan or directory is opened or
 * closed out of turn.
 */
package app.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

class XmlScanWriterTest {

    private final ScanWriterFactory factory = new XmlScanWriterFactory(LoggerFactory.getLogger(getClass()));

    private final File lib = new File("lib");

    private final File core = new File("lib/core");

    @TempDir
    Path dir;

    @Test
    void streamsANestedScanToAGzipFile() throws Exception {
        final File file = dir.resolve("scan.xml.gz").toFile();
        final XmlScanWriter writer = factory.openFile(file);
        writer.openScan(new Scan("s1"));
        writer.writeApplication(new ScanApplication("app"));
        writer.openDirectory(new ScanDirectory("lib"), lib);
        writer.openProject(new ScanProject("core"), core);
        writer.writeItem(new ScanItem("a.jar"));
        writer.writeItem(new ScanItem("b.jar"));
        writer.closeProject(core);
        writer.closeDirectory(lib);
        writer.writeSummary(new ScanSummary(2));
        writer.closeScan();
        // Closing before reading back matters, since a gzip stream is only complete once its
        // trailer is written.
        writer.close();

        final Element scan;
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            scan = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        assertEquals("scan", scan.getTagName());
        assertEquals("s1", scan.getAttribute("id"));
        assertEquals("app", child(scan, "application").getAttribute("id"));
        final Element project = child(child(scan, "dir"), "project");
        assertEquals("core", project.getAttribute("name"));
        // Index 1 is the second item in document order, so this also checks that items keep the
        // order they were written in.
        assertEquals("b.jar", ((Element)project.getElementsByTagName("item").item(1)).getAttribute("name"));
        assertEquals("2", child(scan, "summary").getAttribute("itemCount"));
    }

    /**
     * Takes the first descendant with that tag and asserts it is a direct child, so the checks
     * prove nesting rather than mere presence.
     */
    private static Element child(final Element parent, final String name) {
        final Element child = (Element)parent.getElementsByTagName(name).item(0);
        assertEquals(parent, child.getParentNode());
        return child;
    }

    @Test
    void writesAWholeScanAndCloses() throws IOException {
        // A one-element array lets the anonymous writer record the close call, because a captured
        // local must stay effectively final.
        final boolean[] closed = new boolean[1];
        final StringWriter out = new StringWriter() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };

        factory.wrapWriter(out).writeScan(new Scan("s2"));

        // The exact text expected: a self-closing element with a trailing newline and no XML
        // declaration.
        assertEquals("<scan id=\"s2\"/>\n", out.toString());
        assertTrue(closed[0]);
    }

    @Test
    void refusesOpeningAndClosingOutOfOrder() throws IOException {
        final XmlScanWriter writer = factory.createWriter(new StringWriter());
        // Closing a scan that was never opened.
        assertThrows(IOException.class, writer::closeScan);
        writer.openScan(new Scan("s3"));
        assertThrows(IOException.class, () -> writer.openScan(new Scan("s4")));
        writer.openDirectory(new ScanDirectory("lib"), lib);
        writer.openDirectory(new ScanDirectory("core"), core);
        // lib is the outer directory and core is still open inside it, so closing lib first is out
        // of order.
        assertThrows(IOException.class, () -> writer.closeDirectory(lib));
    }

}
