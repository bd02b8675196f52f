package app.upload;

/**
 * An abstract request-response conversation with successive requests and responses possibly remaining pending for a
 * while on the server.
 */
public abstract class PollingRequest extends HttpClientFactory.ClientSettings {

    /**
     * A callback to indicate transfer progress, e.g. to drive user feedback.
     */
    public interface TransferProgressListener {

        /**
         * Notifies this listener of the progress of a data exchange.
         *
         * @param current The current progress.
         * @param total The total amount of data to transfer.
         */
        void onProgress(long current, long total);

    }

    /**
     * The identifier of the scan this request refers to.
     */
    private String scanId;

    /**
     * A callback to notify on the progress of the transfer. May be {@code null} to not receive progress reports.
     */
    private TransferProgressListener progressListener;

    /**
     * How often to retry while the server reports the result as still pending.
     */
    private int retries = 0;

    /**
     * The number of seconds to wait between retries.
     */
    private int retryIntervalSeconds = 10;

    /**
     * The scan id is stored unchecked. ReportDownloader sends it as the scanId query parameter.
     */
    public PollingRequest(String scanId, String serverUrl) {
        setScanId(scanId);
        setServerUrl(serverUrl);
    }

    /**
     * Gets the identifier of the scan this request refers to.
     *
     * @return The scan identifier or {@code null} if not set.
     */
    public String getScanId() {
        return scanId;
    }

    /**
     * Sets the identifier of the scan this request refers to.
     *
     * @param scanId The scan identifier or {@code null} to unset.
     */
    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    /**
     * Gets the callback to notify on the progress of the exchange.
     *
     * @return The callback to notify on the progress or {@code null} to not report the progress.
     */
    public TransferProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Sets the callback to notify on the progress of the exchange.
     *
     * @param progressListener The callback to notify on the progress or {@code null} to not report the progress.
     */
    public void setProgressListener(TransferProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Extra attempts made after the first while the report is pending. 0 means a single request.
     * For example, 3 retries at 10 seconds make up to 4 requests with up to 30 seconds of waiting.
     */
    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetryIntervalSeconds() {
        return retryIntervalSeconds;
    }

    /**
     * Seconds between attempts. ReportDownloader converts this to milliseconds before sleeping.
     */
    public void setRetryIntervalSeconds(int retryIntervalSeconds) {
        this.retryIntervalSeconds = retryIntervalSeconds;
    }

}
