package app.upload;

import java.io.File;

/**
 * An abstract request to upload a scan file to an Insight server.
 */
public abstract class FileUploadRequest extends HttpClientFactory.ClientSettings {

    /**
     * A callback to indicate upload progress, e.g. to drive user feedback.
     */
    public interface UploadProgressListener {

        /**
         * Notifies this listener of the progress of a data upload.
         *
         * @param current The number of bytes uploaded so far.
         * @param total The size of the uploaded file in kB, rounded up.
         */
        void onProgress(long current, long total);

    }

    /**
     * The file containing the scan results to upload. Required.
     */
    private File scanFile;

    /**
     * An optional file containing the log of the scan to upload.
     */
    private File logFile;

    /**
     * A callback to notify on the progress of the upload. May be {@code null} to not receive progress reports.
     */
    private UploadProgressListener progressListener;

    /**
     * Creates a new upload request for the specified scan file to be uploaded to the given Insight server.
     *
     * @param scanFile The path to the scan file, must not be {@code null}.
     * @param serverUrl The base URL of the Insight server to upload the scan to, must not be {@code null} or empty.
     */
    public FileUploadRequest(File scanFile, String serverUrl) {
        // Both values go through the setters unchecked. ScanUploader checks them when the upload
        // starts.
        setScanFile(scanFile);
        setServerUrl(serverUrl);
    }

    /**
     * Gets the file containing the scan results to upload.
     *
     * @return The file containing the scan results or {@code null} if not set.
     */
    public File getScanFile() {
        // Uploads check this only for null, so a path to a missing file fails when the request
        // body is written.
        return scanFile;
    }

    /**
     * Sets the file containing the scan results to upload. A scan file must be set before starting the upload.
     *
     * @param scanFile The file containing the scan results or {@code null} to unset.
     */
    public void setScanFile(File scanFile) {
        this.scanFile = scanFile;
    }

    /**
     * Gets the optional file containing the log of the scan to upload.
     *
     * @return The file containing the scan log or {@code null} to upload none.
     */
    public File getLogFile() {
        // uploadByEmail uploads the log whenever one is set. uploadScan uploads it only in
        // asynchronous mode, and other uploads ignore it.
        return logFile;
    }

    /**
     * Sets the optional file containing the log of the scan to upload.
     *
     * @param logFile The file containing the scan log or {@code null} to upload none.
     */
    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    /**
     * Gets the callback to notify on the progress of the upload.
     *
     * @return The callback to notify on the progress or {@code null} to not report the progress.
     */
    public UploadProgressListener getProgressListener() {
        // ProgressFileEntity calls the listener once per 32 kB chunk, with current in bytes and
        // total in kB.
        return progressListener;
    }

    /**
     * Sets the callback to notify on the progress of the upload.
     *
     * @param progressListener The callback to notify on the progress or {@code null} to not report the progress.
     */
    public void setProgressListener(UploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

}
