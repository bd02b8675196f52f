package app.upload;

import java.io.File;

/**
 * A request to upload a scan whose report goes to an e-mail address.
 */
public final class EmailUploadRequest extends FileUploadRequest {

    /**
     * The address to send the report to. Required.
     */
    private String emailAddress;

    /**
     * An (internal) identifier used to associate an upload with a specific instance. Optional.
     */
    private String instanceId;

    /**
     * The code of a report credit to pay with. Optional.
     */
    private String reportCreditCode;

    /**
     * Creates a new upload request with the specified data.
     *
     * @param emailAddress The address to send the report to, must not be {@code null} or empty.
     * @param scanFile The path to the scan file to upload, must not be {@code null}.
     * @param serverUrl The base URL of the server to upload the scan to, must not be {@code null} or empty.
     */
    public EmailUploadRequest(String emailAddress, File scanFile, String serverUrl) {
        super(scanFile, serverUrl);
        this.emailAddress = emailAddress;
    }

    /**
     * Gets the address to send the report to.
     *
     * @return The e-mail address or {@code null} if not set.
     */
    public String getEmailAddress() {
        return emailAddress;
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
     * Gets the code of the report credit to pay with.
     *
     * @return The credit code or {@code null} to use none.
     */
    public String getReportCreditCode() {
        return reportCreditCode;
    }

    /**
     * Sets the code of the report credit to pay with.
     *
     * @param reportCreditCode The credit code or {@code null} to use none.
     */
    public void setReportCreditCode(String reportCreditCode) {
        this.reportCreditCode = reportCreditCode;
    }

}
