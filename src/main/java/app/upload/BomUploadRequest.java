package app.upload;

import java.io.File;

/**
 * A request to upload a scan for a bill of materials.
 */
public final class BomUploadRequest extends FileUploadRequest {

    /**
     * The token that grants the upload. Required.
     */
    private String bomToken;

    /**
     * An (internal) identifier used to associate an upload with a specific instance. Optional.
     */
    private String instanceId;

    /**
     * The identifier of the build job that made the scan. Optional.
     */
    private String jobId;

    /**
     * Creates a new upload request with the specified data.
     *
     * @param bomToken The token that grants the upload, must not be {@code null} or empty.
     * @param scanFile The path to the scan file to upload, must not be {@code null}.
     * @param serverUrl The base URL of the server to upload the scan to, must not be {@code null} or empty.
     */
    public BomUploadRequest(String bomToken, File scanFile, String serverUrl) {
        super(scanFile, serverUrl);
        this.bomToken = bomToken;
    }

    /**
     * Gets the token that grants the upload.
     *
     * @return The token or {@code null} if not set.
     */
    public String getBomToken() {
        return bomToken;
    }

    /**
     * Gets the (internal) identifier used to associate the upload with an instance.
     *
     * @return The internal identifier or {@code null} to use none.
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Sets the (internal) identifier used to associate the upload with an instance.
     *
     * @param instanceId The internal identifier or {@code null} to use none.
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Gets the identifier of the build job that made the scan.
     *
     * @return The job identifier or {@code null} to send none.
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * Sets the identifier of the build job that made the scan.
     *
     * @param jobId The job identifier or {@code null} to send none.
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

}
