package app.upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import org.slf4j.LoggerFactory;

import scanserver.ScanServer;

/** Writes scan files and starts the stand-in server for the tests. */
final class TestScans {

    static final String TOKEN = "t1";

    static final String CREDIT_CODE = "c1";

    private TestScans() {
    }

    /** Starts the stand-in server on a free port, keeping each report pending for that many requests. */
    static ScanServer startServer(final int pending) throws IOException {
        return new ScanServer(0, Set.of(TOKEN), Set.of(CREDIT_CODE), pending);
    }

    /** The server URL as a caller writes it, which differs from the one the server writes. */
    static String url(final ScanServer server) {
        return "http://localhost:" + server.getPort() + "/";
    }

    /** Writes a gzip scan of one directory with the given items. */
    static File writeScan(final Path dir, final String... items) throws IOException {
        final File file = dir.resolve("scan.xml.gz").toFile();
        try (XmlScanWriter writer = new XmlScanWriterFactory(LoggerFactory.getLogger(TestScans.class))
            .openFile(file)) {
            writer.openScan(new Scan("s1"));
            writer.openDirectory(new ScanDirectory("lib"), new File("lib"));
            for (final String item : items) {
                writer.writeItem(new ScanItem(item));
            }
            writer.closeDirectory(new File("lib"));
            writer.closeScan();
        }
        return file;
    }

}
