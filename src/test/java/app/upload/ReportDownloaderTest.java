/*
 * Tests ReportDownloader against one test scan server, started before all tests and stopped after
 * them. Each test first uploads a BOM scan with ScanUploader to get a fresh scan id, then either
 * downloads that scan's report into a byte stream or fetches its record as a raw resource with its
 * headers. With one retry at zero interval the download gets the report, and with the retries left
 * unset it ends in a 404. A second, throwaway HTTP server that answers 204 with no body checks how
 * an empty answer becomes a DataResponse.
 */
package app.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;

import scanserver.ScanServer;

class ReportDownloaderTest {

    private static ScanServer server;

    private static String url;

    private final DownloadService downloader = new ReportDownloader(LoggerFactory.getLogger(getClass()));

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws IOException {
        server = TestScans.startServer(1);
        url = TestScans.url(server);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private String uploadBomScan() throws IOException {
        // As in ScanUploaderTest, false means that errors in uploading the log do not fail the
        // upload; passing true makes them fail it.
        return new ScanUploader(LoggerFactory.getLogger(getClass()), false)
            .uploadBomScan(new BomUploadRequest(TestScans.TOKEN, TestScans.writeScan(dir, "a.jar"), url))
            .getScanId();
    }

    @Test
    void downloadsAReportOncePending() throws Exception {
        final String scanId = uploadBomScan();
        final ReportRequest request = new ReportRequest(TestScans.TOKEN, scanId, url);
        // One retry lets the download ask again after the first answer, and the zero interval
        // keeps the test from waiting between the two attempts.
        request.setRetries(1);
        request.setRetryIntervalSeconds(0);
        final ByteArrayOutputStream report = new ByteArrayOutputStream();

        downloader.download(request, report);

        // The report is the server's JSON record of the scan, written to the stream as the server
        // sent it.
        assertEquals("{\"scanId\": \"" + scanId + "\", \"token\": \"t1\", \"items\": [\"a.jar\"], \"log\": false}",
            report.toString(StandardCharsets.UTF_8));
    }

    @Test
    void failsOnAPendingReportWithNoRetriesLeft() throws Exception {
        // With the retries left unset, the download gives up and throws HttpResponseException
        // carrying the server's 404.
        final ReportRequest request = new ReportRequest(TestScans.TOKEN, uploadBomScan(), url);

        final HttpResponseException e = assertThrows(HttpResponseException.class,
            () -> downloader.download(request, new ByteArrayOutputStream()));
        assertEquals(404, e.getStatusCode());
    }

    @Test
    void fetchesAResourceWithItsHeaders() throws IOException {
        final String scanId = uploadBomScan();

        final DataResponse resp = downloader.fetchResource(new DataRequest("scans/" + scanId, url));

        assertEquals(200, resp.getStatusCode());
        assertEquals("application/json; charset=UTF-8", resp.getHeader("Content-Type"));
        // This server builds the ETag from the scan id and its log flag, in quotes; the other
        // headers are passed through by name as the server set them.
        assertEquals("\"" + scanId + "-false\"", resp.getHeader("ETag"));
        assertEquals("private, max-age=60", resp.getHeader("Cache-Control"));
        assertTrue(resp.getHeader("Last-Modified").endsWith(" GMT"));
        assertTrue(new String(resp.getData(), StandardCharsets.UTF_8).contains("\"items\": [\"a.jar\"]"));

        // Port 0 lets the system pick a free port, which is read back through getAddress, and
        // backlog 0 takes the default.
        final HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends the 204 with no body at all, and the downloader must turn that
            // into an empty array of length 0.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        try {
            final DataResponse none = downloader.fetchResource(
                new DataRequest("scans/" + scanId, "http://127.0.0.1:" + empty.getAddress().getPort() + "/"));
            assertEquals(204, none.getStatusCode());
            assertEquals(0, none.getData().length);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            empty.stop(0);
        }
    }

}
