package app.upload;

/**
 * The input to fetchResource. It needs a non-empty server URL and REST path, which are checked
 * there, not here.
 */
public class DataRequest extends HttpClientFactory.ClientSettings {

    /**
     * The REST path indicating the kind of resource to fetch. Required.
     */
    private String restPath;

    /**
     * The path is appended to the server URL, so the resource is fetched from server URL plus REST
     * path.
     */
    public DataRequest(String restPath, String insightServerUrl) {
        setServerUrl(insightServerUrl);
        setRestPath(restPath);
    }

    /**
     * Gets the REST path indicating the kind of resource to fetch.
     *
     * @return The REST path, never {@code null} for valid requests.
     */
    public String getRestPath() {
        return restPath;
    }

    /**
     * Sets the REST path indicating the kind of resource to fetch.
     *
     * @param restPath The REST path, must not be {@code null} for valid requests.
     */
    public void setRestPath(String restPath) {
        this.restPath = restPath;
    }

}
