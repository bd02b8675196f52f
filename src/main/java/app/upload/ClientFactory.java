package app.upload;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Creates the clients of ApiRequest, through HttpClientFactory.
 */
public final class ClientFactory {

    /**
     * The configuration of a request builder: the base URL of the server.
     */
    public static class Config extends HttpClientFactory.ClientSettings {

        /**
         * Creates a configuration for the given server.
         *
         * @param baseUrl The base URL of the server.
         */
        public Config(final String baseUrl) {
            setServerUrl(baseUrl);
        }

        /**
         * Gets the base URL that request paths are resolved against.
         *
         * @return The server URL.
         */
        public String getBaseUrl() {
            return getServerUrl();
        }

    }

    private ClientFactory() {
        // hide constructor
    }

    /**
     * Creates a new client for the configuration.
     */
    public static HttpClient createClient(final Config config) {
        return HttpClientFactory.create(config);
    }

    /**
     * Creates a fresh context for one request to the given host.
     */
    public static HttpContext createContext(final HttpHost target) {
        return HttpClientFactory.contextFor(target);
    }

    /**
     * Gives the response back when its status is below 400; otherwise drains it and throws.
     *
     * @throws HttpResponseException carrying the status and the reason of the status line.
     */
    public static HttpResponse checkResponse(final HttpResponse response) throws IOException {
        final int status = response.getStatusLine().getStatusCode();
        if (status < 400) {
            return response;
        }
        EntityUtils.consume(response.getEntity());
        throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
    }

}
