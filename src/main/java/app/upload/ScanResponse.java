package app.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a scan upload, read from JSON.
 */
public class ScanResponse {

    /**
     * A file the server made of the scan, with links to it.
     */
    public static class Artifact {

        private ArtifactFile file;

        private List<Link> links;

        /**
         * Gets the file of this artifact.
         *
         * @return The file or {@code null} if there is none.
         */
        public ArtifactFile getFile() {
            return file;
        }

        /**
         * Gets the links to this artifact.
         *
         * @return The links, never {@code null}.
         */
        public List<Link> getLinks() {
            if (links == null) {
                links = new ArrayList<Link>();
            }
            return links;
        }

    }

    /**
     * The file of an artifact.
     */
    public static class ArtifactFile {

        private String url;

        /**
         * Gets the URL of the file.
         *
         * @return The URL.
         */
        public String getUrl() {
            return url;
        }

        /**
         * Sets the URL of the file.
         *
         * @param url The URL.
         */
        public void setUrl(String url) {
            this.url = url;
        }

    }

    /**
     * A link to an artifact.
     */
    public static class Link {

        private String url;

        /**
         * Gets the URL of the link.
         *
         * @return The URL.
         */
        public String getUrl() {
            return url;
        }

        /**
         * Sets the URL of the link.
         *
         * @param url The URL.
         */
        public void setUrl(String url) {
            this.url = url;
        }

    }

    private String scanId;

    private String scanUrl;

    private List<Artifact> artifacts;

    /**
     * The raw body this response was read from; it is not part of the JSON.
     */
    private transient String json;

    /**
     * Gets the identifier the server gave the scan.
     *
     * @return The scan identifier.
     */
    public String getScanId() {
        return scanId;
    }

    /**
     * Gets the URL of the scan on the server.
     *
     * @return The scan URL.
     */
    public String getScanUrl() {
        return scanUrl;
    }

    /**
     * Sets the URL of the scan on the server.
     *
     * @param scanUrl The scan URL.
     */
    public void setScanUrl(String scanUrl) {
        this.scanUrl = scanUrl;
    }

    /**
     * Gets the artifacts the server made of the scan.
     *
     * @return The artifacts, never {@code null}.
     */
    public List<Artifact> getArtifacts() {
        if (artifacts == null) {
            artifacts = new ArrayList<Artifact>();
        }
        return artifacts;
    }

    /**
     * Gets the raw JSON body of this response.
     *
     * @return The JSON or {@code null} if not set.
     */
    public String getJSON() {
        return json;
    }

    /**
     * Sets the raw JSON body of this response.
     *
     * @param json The JSON.
     */
    public void setJSON(String json) {
        this.json = json;
    }

}
