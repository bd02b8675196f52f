/*
 * Drives all six UploadService methods of ScanUploader against one test scan server shared by the
 * class. Each upload is checked by reading the scan's record back through
 * ReportDownloader.fetchResource. Fresh scan and log files are written before each test into a
 * temporary directory, and one item name holds a space. Calls that must be refused point at
 * NOWHERE, so an IllegalArgumentException, rather than a connection error, shows the check comes
 * before any request. A second uploader built with true covers the case where log errors fail the
 * upload.
 */
package app.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import scanserver.ScanServer;

class ScanUploaderTest {

    /** A URL where no server listens, for calls that must not connect. */
    private static final String NOWHERE = "http://localhost:1/";

    private static ScanServer server;

    private static String url;

    /**
     * With false, errors in uploading the log do not fail the upload, as
     * failsOnLogErrorsOnlyWhenAsked shows.
     */
    private final UploadService uploader = new ScanUploader(LoggerFactory.getLogger(getClass()), false);

    @TempDir
    Path dir;

    private File scanFile;

    private File logFile;

    @BeforeAll
    static void startServer() throws IOException {
        server = TestScans.startServer(0);
        url = TestScans.url(server);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void writeFiles() throws IOException {
        scanFile = TestScans.writeScan(dir, "a.jar", "b c.jar");
        // The log only has to be non-empty; an empty log is what the server refuses in the last
        // test.
        logFile = Files.writeString(dir.resolve("scan.log"), "scanned 2 items").toFile();
    }

    /** The scan's record on the server, through the library's own fetch. */
    private String record(final String scanId) throws IOException {
        final DataResponse resp = new ReportDownloader(LoggerFactory.getLogger(getClass()))
            .fetchResource(new DataRequest("scans/" + scanId, url));
        return new String(resp.getData(), StandardCharsets.UTF_8);
    }

    @Test
    void uploadsAScanAndItsLogAndRebasesUrls() throws IOException {
        final ScanUploadRequest request = new ScanUploadRequest("team/app 1", scanFile, url);
        request.setLogFile(logFile);

        final ScanResponse resp = uploader.uploadScan(request);

        // The URLs come back on the request's base URL, and the item URL percent-encodes the space
        // in "b c.jar" as %20.
        final String scanUrl = url + "scans/" + resp.getScanId();
        assertEquals(scanUrl, resp.getScanUrl());
        assertEquals(2, resp.getArtifacts().size());
        assertEquals(scanUrl + "/items/b%20c.jar", resp.getArtifacts().get(1).getFile().getUrl());
        assertEquals(scanUrl, resp.getArtifacts().get(0).getLinks().get(0).getUrl());
        // getJSON gives the raw body as the server sent it, not the rebased URLs.
        assertTrue(resp.getJSON().contains("127.0.0.1"));
        assertTrue(record(resp.getScanId()).contains("\"application\": \"team/app 1\""));
        // With the mode left unset, the log file is uploaded too, so the record's log flag is
        // true.
        assertTrue(record(resp.getScanId()).contains("\"log\": true"));
    }

    @Test
    void uploadsSynchronouslyWithoutTheLogAndReportsProgress() throws IOException {
        final long[] progress = new long[2];
        final ScanUploadRequest request = new ScanUploadRequest("app", scanFile, url);
        // Synchronous mode leaves the log out even though a log file is set, so the record shows
        // log false.
        request.setMode(ScanUploadRequest.UploadMode.SYNCHRONOUS);
        request.setLogFile(logFile);
        request.setProgressListener((current, total) -> {
            progress[0] = current;
            progress[1] = total;
        });

        final ScanResponse resp = uploader.uploadScan(request);

        assertTrue(record(resp.getScanId()).contains("\"log\": false"));
        assertEquals(scanFile.length(), progress[0]);
        // The listener's last call gives the bytes sent as current and the size in whole KiB,
        // rounded up, as total; for example a 2500-byte file gives 2500 and (2500 + 1023) / 1024 =
        // 3.
        assertEquals((scanFile.length() + 1023) / 1024, progress[1]);
    }

    @Test
    void uploadsByEmailWithTheLog() throws IOException {
        final EmailUploadRequest request = new EmailUploadRequest("dev@example.org", scanFile, url);
        request.setLogFile(logFile);
        // CREDIT_CODE is the code the test server accepts, as validatesEmailAndCreditCode checks.
        request.setReportCreditCode(TestScans.CREDIT_CODE);

        final UploadResponse resp = uploader.uploadByEmail(request);

        final String record = record(resp.getScanId());
        assertTrue(record.contains("\"email\": \"dev@example.org\""));
        assertTrue(record.contains("\"log\": true"));
    }

    @Test
    void validatesEmailAndCreditCode() throws IOException {
        // Validation sends no scan, so the file is null.
        final EmailUploadRequest request = new EmailUploadRequest("nobody", null, url);
        request.setReportCreditCode("unknown");
        UploadResponse resp = uploader.validateEmailRequest(request);
        // The server refuses the address and the unknown code in one answer, each through its own
        // flag.
        assertTrue(resp.getEmailInvalid());
        assertTrue(resp.getReportCreditInvalid());

        final EmailUploadRequest valid = new EmailUploadRequest("dev@example.org", null, url);
        valid.setReportCreditCode(TestScans.CREDIT_CODE);
        resp = uploader.validateEmailRequest(valid);
        assertFalse(resp.getEmailInvalid());
        assertFalse(resp.getReportCreditInvalid());
    }

    @Test
    void uploadsABomScan() throws IOException {
        final BomUploadRequest request = new BomUploadRequest(TestScans.TOKEN, scanFile, url);
        // The job id holds a space, and the test checks only that the upload succeeds and the
        // record carries the token.
        request.setJobId("job 7");

        final BomUploadResponse resp = uploader.uploadBomScan(request);

        assertTrue(record(resp.getScanId()).contains("\"token\": \"t1\""));
    }

    @Test
    void validatesBomTokens() throws IOException {
        // validateBomUpload gives the server's answer as text; a null token gives "Missing Token"
        // even against NOWHERE, so that answer is made before any connection.
        assertEquals("Token accepted", uploader.validateBomUpload(new BomUploadRequest(TestScans.TOKEN, null, url)));
        assertEquals("Token not accepted: t2", uploader.validateBomUpload(new BomUploadRequest("t2", null, url)));
        assertEquals("Missing Token", uploader.validateBomUpload(new BomUploadRequest(null, null, NOWHERE)));
    }

    @Test
    void uploadsARiskScan() throws IOException {
        final InstanceScanUploadRequest request = new InstanceScanUploadRequest("risky", scanFile, url);
        request.setInstanceId("i1");

        final BomUploadResponse resp = uploader.uploadRiskScan(request);

        assertTrue(record(resp.getScanId()).contains("\"application\": \"risky\""));
    }

    @Test
    void failsOnMissingArgumentsAndRejectedUploads() throws IOException {
        // An empty application name, a null address, a null token and a null scan file are each
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> uploader.uploadScan(new ScanUploadRequest("", scanFile, NOWHERE)));
        assertThrows(IllegalArgumentException.class,
            () -> uploader.uploadByEmail(new EmailUploadRequest(null, scanFile, NOWHERE)));
        assertThrows(IllegalArgumentException.class,
            () -> uploader.uploadBomScan(new BomUploadRequest(null, scanFile, NOWHERE)));
        assertThrows(IllegalArgumentException.class,
            () -> uploader.uploadRiskScan(new InstanceScanUploadRequest("app", null, NOWHERE)));

        final HttpResponseException rejected = assertThrows(HttpResponseException.class,
            () -> uploader.uploadBomScan(new BomUploadRequest("t2", scanFile, url)));
        // A refusal by the server comes back as HttpResponseException, with the status and the
        // server's message behind a fixed prefix in the reason phrase.
        assertEquals(401, rejected.getStatusCode());
        assertEquals("Could not upload scan: 401 Token not accepted: t2", rejected.getReasonPhrase());
    }

    @Test
    void failsOnLogErrorsOnlyWhenAsked() throws IOException {
        final ScanUploadRequest request = new ScanUploadRequest("app", scanFile, url);
        // With an empty log file the server answers 400 to the log, and the default uploader still
        // gives a scan id.
        request.setLogFile(Files.createFile(dir.resolve("empty.log")).toFile());
        assertNotNull(uploader.uploadScan(request).getScanId());

        final HttpResponseException e = assertThrows(HttpResponseException.class,
            () -> new ScanUploader(LoggerFactory.getLogger(getClass()), true).uploadScan(request));
        assertEquals(400, e.getStatusCode());
        assertTrue(e.getReasonPhrase().startsWith("Could not upload scan log: 400 Empty log"));
    }

}
