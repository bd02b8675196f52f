package app.upload;

import java.io.File;

/**
 * A request to upload a scan to a specific Insight instance.
 */
public final class InstanceScanUploadRequest extends FileUploadRequest {

    /**
     * The identifier of the application the scan should be associated with. Required.
     */
    private String applicationId;

    /**
     * An (internal) identifier used to associate an upload with a specific Insight instance. Optional.
     */
    private String instanceId;

    /**
     * Creates a new upload request with the specified data.
     *
     * @param applicationId The identifier of the application owning the scan, must not be {@code null} or empty.
     * @param scanFile The path to the scan file to upload, must not be {@code null}.
     * @param serverUrl The base URL of the Insight server to upload the scan to, must not be {@code null} or empty.
     */
    public InstanceScanUploadRequest(String applicationId, File scanFile, String serverUrl) {
        // Nothing is validated here. ScanUploader rejects a missing scan file or server URL when
        // uploading.
        super(scanFile, serverUrl);
        setApplicationId(applicationId);
    }

    /**
     * Gets the identifier of the application the scan belongs to.
     *
     * @return The identifier of the application owning the scan or {@code null} if not set.
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Gets the (internal) identifier used to associate the upload with an Insight instance.
     *
     * @return The internal identifier to use or {@code null} to use none.
     */
    public String getInstanceId() {
        // Sent as the instanceId query parameter of the risk scan upload.
        return instanceId;
    }

    /**
     * Sets the identifier of the application the scan should be associated with. A non-empty identifier must be set
     * before starting the upload.
     *
     * @param applicationId The identifier of the application owning the scan or {@code null} to unset.
     */
    public void setApplicationId(String applicationId) {
        // An empty id is accepted here. uploadRiskScan rejects it with IllegalArgumentException
        // before any connection is opened.
        this.applicationId = applicationId;
    }

    /**
     * Sets the (internal) identifier used to associate the upload with a specific Insight instance.
     *
     * @param instanceId The internal identifier to use or {@code null} to use none.
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

}
