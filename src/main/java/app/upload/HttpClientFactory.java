package app.upload;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Creates the HTTP clients that talk to the server.
 */
public final class HttpClientFactory {

    /**
     * The settings of a client: the server it talks to.
     */
    public static class ClientSettings {

        /**
         * The base URL of the server. Required.
         */
        private String serverUrl;

        /**
         * Gets the base URL of the server.
         *
         * @return The server URL or {@code null} if not set.
         */
        public String getServerUrl() {
            return serverUrl;
        }

        /**
         * Sets the base URL of the server.
         *
         * @param serverUrl The server URL or {@code null} to unset.
         */
        public void setServerUrl(final String serverUrl) {
            this.serverUrl = serverUrl;
        }

    }

    private HttpClientFactory() {
        // hide constructor
    }

    /**
     * Creates a new client. It goes through the proxy that the http.proxyHost and http.proxyPort
     * system properties name, when they are set.
     *
     * @param settings The settings of the client.
     * @return A new client, to be shut down by the caller.
     */
    @SuppressWarnings("deprecation")
    public static HttpClient create(final ClientSettings settings) {
        final HttpClient client = new DefaultHttpClient();
        final String proxyHost = System.getProperty("http.proxyHost");
        if ((proxyHost != null) && !proxyHost.isEmpty()) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost(proxyHost, Integer.getInteger("http.proxyPort", -1)));
        }
        return client;
    }

    /**
     * Creates a fresh context for one request to the given host.
     *
     * @param host The target host.
     * @return A new context.
     */
    public static HttpContext contextFor(final HttpHost host) {
        return new BasicHttpContext();
    }

}
