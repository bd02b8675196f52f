/*
 * Builds HTTP requests against a configured base URL and turns each response into a
 * subclass-defined result type. newRequest appends path segments to the base URL and returns an
 * inner Request whose fluent setters record a query, a retry count and a timeout. One of get,
 * post, put or delete then builds the matching HttpClient method and hands it to execute. execute
 * configures a client from ClientFactory, passes the request through the prepareRequest hook,
 * checks the response with ClientFactory.checkResponse and hands it to parseResponse, which
 * subclasses must supply.
 */
package app.upload;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * Abstract request builder.
 */
public abstract class ApiRequest<R extends ApiResponse> {

    /**
     * Connection settings shared by every Request built from this object; its base URL feeds both
     * the request URL and the target host.
     */
    final ClientFactory.Config config;

    protected ApiRequest(ClientFactory.Config config) {
        this.config = config;
    }

    /**
     * Each path segment is appended to the configured base URL through UrlUtils.appendPath; the
     * query starts empty and both limits start unset.
     */
    protected final Request newRequest(String... path) {
        return new Request(UrlUtils.appendPath(config.getBaseUrl(), path));
    }

    public final class Request {

        private final String baseUrl;
        private String query = "";
        /**
         * -1 means unset, because execute applies a value only when it is 0 or more;
         * withRetries(0) therefore still installs a handler, one that allows no retries.
         */
        private int retryCount = -1;
        private int timeoutMillis = -1;

        Request(final String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public Request withQuery(String... query) {
            this.query = UrlUtils.concat(query);
            return this;
        }

        public Request withRetries(int retries) {
            retryCount = retries;
            return this;
        }

        public Request withTimeout(int millis) {
            timeoutMillis = millis;
            return this;
        }

        /**
         * The query is appended to the base URL as is, and no separator is inserted here.
         */
        public R get() throws IOException {
            return execute(new HttpGet(baseUrl + query));
        }

        public R post(HttpEntity entity) throws IOException {
            final HttpPost post = new HttpPost(baseUrl + query);
            post.setEntity(entity);
            return execute(post);
        }

        public R put(HttpEntity entity) throws IOException {
            final HttpPut put = new HttpPut(baseUrl + query);
            put.setEntity(entity);
            return execute(put);
        }

        public R delete() throws IOException {
            return execute(new HttpDelete(baseUrl + query));
        }

        /**
         * The connection manager is shut down in finally only after parseResponse returns, so a
         * result that still needs the response body must read it inside parseResponse.
         */
        private R execute(HttpRequest req) throws IOException {
            final HttpClient client = ClientFactory.createClient(config);
            // The content-decoding interceptor and the retry handler can only be set on an
            // AbstractHttpClient; any other client gets neither, though the timeouts below still
            // apply.
            if (client instanceof AbstractHttpClient) {
                final AbstractHttpClient abstractHttpClient = (AbstractHttpClient)client;
                abstractHttpClient.addResponseInterceptor(new ResponseContentEncoding());
                if (0 <= retryCount) {
                    // The false flag tells DefaultHttpRequestRetryHandler not to retry a request
                    // whose content was already sent.
                    abstractHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, false));
                }
            }
            if (0 <= timeoutMillis) {
                HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutMillis);
                HttpConnectionParams.setSoTimeout(client.getParams(), timeoutMillis);
            }
            if (acceptGzip) {
                req.setHeader("Accept-Encoding", "gzip,deflate");
            }
            try {
                // These headers are set before prepareRequest runs, so an override of it can
                // replace them.
                req.setHeader("Connection", "Close");
                // The target host comes from the configured base URL, not from the request's own
                // URL.
                final HttpHost target = URIUtils.extractHost(URI.create(config.getBaseUrl()));
                final HttpContext context = ClientFactory.createContext(target);
                req = prepareRequest(req);
                return parseResponse(ClientFactory.checkResponse(client.execute(target, req, context)));
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /** Override this method to modify the request to be sent. */
    protected HttpRequest prepareRequest(HttpRequest req) {
        // Returning the request unchanged keeps the headers execute set; an override may return a
        // different object, and that object is the one executed.
        return req;
    }

    /** Override this method to wrap the response that's received. */
    protected abstract R parseResponse(HttpResponse response);

    /**
     * Read once when the class loads; a missing property counts as true, and any value other than
     * true, in any case, leaves the Accept-Encoding header unset.
     */
    final static boolean acceptGzip =
        Boolean.parseBoolean(System.getProperty("insight.client.accept.gzip", "true"));
}
