package app.upload;

/**
 * The JSON body of an upload validation; the server answers in the same form with the result
 * fields set.
 */
public class ValidationRequest {

    private String email;

    private String reportCreditCode;

    private String clientVersion;

    private Boolean emailInvalid;

    private Boolean reportCreditInvalid;

    private String clientUpdateUrl;

    /**
     * Sets the e-mail address to validate.
     *
     * @param email The address.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Sets the report credit code to validate.
     *
     * @param reportCreditCode The code.
     */
    public void setReportCreditCode(String reportCreditCode) {
        this.reportCreditCode = reportCreditCode;
    }

    /**
     * Sets the version of the client asking.
     *
     * @param clientVersion The version.
     */
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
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
     * Tells whether the server refused the report credit code.
     *
     * @return {@code true} if the code is invalid.
     */
    public Boolean getReportCreditInvalid() {
        return reportCreditInvalid;
    }

    /**
     * Gets the URL of a newer client, if the server offers one.
     *
     * @return The update URL or {@code null}.
     */
    public String getClientUpdateUrl() {
        return clientUpdateUrl;
    }

}
