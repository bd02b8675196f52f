package app.upload;

/**
 * The server's answer to an e-mail upload or its validation.
 */
public class UploadResponse {

    private String scanId;

    private Boolean emailInvalid;

    private Boolean reportCreditInvalid;

    private String clientUpdateUrl;

    /**
     * Gets the identifier the server gave the scan.
     *
     * @return The scan identifier or {@code null} for a validation.
     */
    public String getScanId() {
        return scanId;
    }

    /**
     * Tells whether the server refused the e-mail address.
     *
     * @return {@code true} if the address is invalid.
     */
    public Boolean getEmailInvalid() {
        return emailInvalid;
    }

    /**
     * Sets whether the server refused the e-mail address.
     *
     * @param emailInvalid {@code true} if the address is invalid.
     */
    public void setEmailInvalid(Boolean emailInvalid) {
        this.emailInvalid = emailInvalid;
    }

    /**
     * Tells whether the server refused the report credit code.
     *
     * @return {@code true} if the code is invalid.
     */
    public Boolean getReportCreditInvalid() {
        return reportCreditInvalid;
    }

    /**
     * Sets whether the server refused the report credit code.
     *
     * @param reportCreditInvalid {@code true} if the code is invalid.
     */
    public void setReportCreditInvalid(Boolean reportCreditInvalid) {
        this.reportCreditInvalid = reportCreditInvalid;
    }

    /**
     * Gets the URL of a newer client, if the server offers one.
     *
     * @return The update URL or {@code null}.
     */
    public String getClientUpdateUrl() {
        return clientUpdateUrl;
    }

    /**
     * Sets the URL of a newer client.
     *
     * @param clientUpdateUrl The update URL or {@code null}.
     */
    public void setClientUpdateUrl(String clientUpdateUrl) {
        this.clientUpdateUrl = clientUpdateUrl;
    }

}
