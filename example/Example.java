/*
 * Writes a two-item scan document and a one-line log to temporary files, then uploads the scan
 * with the log attached and prints the id and URL the server returns. It then uploads the same
 * file again as a bill-of-materials scan under a token and downloads that scan's report into
 * memory, waiting while it is pending.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

import app.upload.BomUploadRequest;
import app.upload.ReportDownloader;
import app.upload.ReportRequest;
import app.upload.Scan;
import app.upload.ScanDirectory;
import app.upload.ScanItem;
import app.upload.ScanResponse;
import app.upload.ScanUploadRequest;
import app.upload.ScanUploader;
import app.upload.XmlScanWriter;
import app.upload.XmlScanWriterFactory;

/**
 * Writes a scan, uploads it twice and downloads its report. Argument: the server URL.
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        // The server URL argument is required; running with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        final String serverUrl = args[0];
        final Logger log = NOPLogger.NOP_LOGGER;

        final File scanFile = File.createTempFile("scan", ".xml.gz");
        final File lib = new File("lib");
        // Try-with-resources closes the writer even if a write fails.
        try (XmlScanWriter writer = new XmlScanWriterFactory(log).openFile(scanFile)) {
            writer.openScan(new Scan("example"));
            // Both items are written between this call and the closeDirectory call on the same lib
            // file.
            writer.openDirectory(new ScanDirectory("lib"), lib);
            writer.writeItem(new ScanItem("commons-io.jar"));
            writer.writeItem(new ScanItem("guava.jar"));
            writer.closeDirectory(lib);
            writer.closeScan();
        }
        final File logFile = File.createTempFile("scan", ".log");
        Files.writeString(logFile.toPath(), "Scanned 2 items\n");

        final ScanUploader uploader = new ScanUploader(log, false);
        final ScanUploadRequest upload = new ScanUploadRequest("example-app", scanFile, serverUrl);
        // ASYNCHRONOUS is already the default mode.
        upload.setMode(ScanUploadRequest.UploadMode.ASYNCHRONOUS);
        upload.setLogFile(logFile);
        final ScanResponse scan = uploader.uploadScan(upload);
        System.out.println("Scan id:  " + scan.getScanId());
        System.out.println("Scan URL: " + scan.getScanUrl());

        final String token = "t1";
        // The report is requested by this second scan's id, not by the first upload's id.
        final String bomScanId = uploader.uploadBomScan(new BomUploadRequest(token, scanFile, serverUrl)).getScanId();
        final ReportRequest reportRequest = new ReportRequest(token, bomScanId, serverUrl);
        // The report request allows up to 5 retries, 1 second apart.
        reportRequest.setRetries(5);
        reportRequest.setRetryIntervalSeconds(1);
        final ByteArrayOutputStream report = new ByteArrayOutputStream();
        new ReportDownloader(log).download(reportRequest, report);
        System.out.println("Report:   " + report.toString(StandardCharsets.UTF_8));
    }

}
