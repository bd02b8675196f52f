package app.upload;

/**
 * A request for the report of a bill-of-materials scan, which may stay pending for a while.
 */
public final class ReportRequest extends PollingRequest {

    /**
     * The token that grants the download. Required.
     */
    private final String bomToken;

    /**
     * Creates a new report request with the specified data.
     *
     * @param bomToken The token that grants the download, must not be {@code null} or empty.
     * @param scanId The identifier of the scan whose report to fetch.
     * @param serverUrl The base URL of the server, must not be {@code null} or empty.
     */
    public ReportRequest(String bomToken, String scanId, String serverUrl) {
        super(scanId, serverUrl);
        this.bomToken = bomToken;
    }

    /**
     * Gets the token that grants the download.
     *
     * @return The token or {@code null} if not set.
     */
    public String getBomToken() {
        return bomToken;
    }

}
