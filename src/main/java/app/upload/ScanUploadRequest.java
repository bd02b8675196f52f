package app.upload;

import java.io.File;

/**
 * A request to upload a scan of an application.
 */
public final class ScanUploadRequest extends FileUploadRequest {

    /**
     * How the server processes an uploaded scan.
     */
    public enum UploadMode {
        /** The server processes the scan later; a log may follow it. */
        ASYNCHRONOUS,
        /** The server processes the scan as part of the upload. */
        SYNCHRONOUS
    }

    /**
     * The identifier of the application the scan belongs to. Required.
     */
    private String applicationId;

    /**
     * The upload mode, which picks the upload path.
     */
    private UploadMode mode = UploadMode.ASYNCHRONOUS;

    /**
     * Creates a new upload request with the specified data.
     *
     * @param applicationId The identifier of the application owning the scan, must not be {@code null} or empty.
     * @param scanFile The path to the scan file to upload, must not be {@code null}.
     * @param serverUrl The base URL of the server to upload the scan to, must not be {@code null} or empty.
     */
    public ScanUploadRequest(String applicationId, File scanFile, String serverUrl) {
        super(scanFile, serverUrl);
        this.applicationId = applicationId;
    }

    /**
     * Gets the identifier of the application the scan belongs to.
     *
     * @return The application identifier or {@code null} if not set.
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Gets the upload mode.
     *
     * @return The mode, {@link UploadMode#ASYNCHRONOUS} unless set.
     */
    public UploadMode getMode() {
        return mode;
    }

    /**
     * Sets the upload mode.
     *
     * @param mode The mode to use.
     */
    public void setMode(UploadMode mode) {
        this.mode = mode;
    }

}
