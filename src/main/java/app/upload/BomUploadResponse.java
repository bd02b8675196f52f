package app.upload;

/**
 * The server's answer to a bill-of-materials or risk scan upload.
 */
public class BomUploadResponse {

    private String scanId;

    /**
     * Gets the identifier the server gave the scan.
     *
     * @return The scan identifier.
     */
    public String getScanId() {
        return scanId;
    }

}
