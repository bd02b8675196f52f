/*
 * Downloads a report for a scan by GET from the server's rest/ci/report path and streams it into
 * the caller's output stream, polling while the server answers 404. It also fetches a REST
 * resource into a DataResponse with its status, content type, caching headers and body. Each call
 * builds its own HttpClient with a JSON Accept header and shuts its connection manager down in
 * finally, so no connection state is kept between calls.
 */
package app.upload;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

@Named
public class ReportDownloader implements DownloadService {

    private final Logger log;

    @Inject
    public ReportDownloader(Logger log) {
        this.log = log;
    }

    @Override
    public void download(ReportRequest request, OutputStream download) throws IOException, InterruptedException {
        final String token = request.getBomToken();
        // The token is checked before any client is created; it becomes an encoded path segment,
        // and the scan id goes into the query.
        if ((token == null) || token.isEmpty()) {
            throw new IllegalArgumentException("bill-of-materials token missing");
        }

        String query = UrlUtils.buildQuery("scanId", request.getScanId());
        String baseUrl = UrlUtils.appendPath(request.getServerUrl(), "rest/ci/report");
        String url = UrlUtils.appendPath(baseUrl, UrlUtils.encodeSegment(token)) + query;

        HttpClient client = createClient(request);
        try {
            HttpHost host = URIUtils.extractHost(URI.create(request.getServerUrl()));
            HttpGet get = createGet(url);
            int retries = request.getRetries();
            boolean downloaded = false;
            // retries counts extra attempts. With getRetries() = 2, the loop may see a 404 twice,
            // sleeping the interval after each one. The third response goes to writeResponse
            // whatever its status, so a final 404 becomes an HttpResponseException.
            while (retries >= 0) {
                try {
                    HttpResponse response = client.execute(host, get, HttpClientFactory.contextFor(host));
                    // A 404 is read as not ready only while retries remain. Its body is consumed
                    // so the connection is freed before the next attempt.
                    if ((retries > 0) && (404 == response.getStatusLine().getStatusCode())) {
                        EntityUtils.consume(response.getEntity());
                        log.info("Report is still pending...");
                        // An interrupt during the wait ends the download with
                        // InterruptedException.
                        Thread.sleep(request.getRetryIntervalSeconds() * 1000);
                        retries--;
                        continue;
                    }
                    // The full URL, which holds the token, is logged only at debug level;
                    // otherwise only the server URL is logged.
                    log.info("Downloading report from {}", (log.isDebugEnabled()) ? url : request.getServerUrl());
                    writeResponse(response, download);
                    downloaded = true;
                    break;
                } catch (IllegalArgumentException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            // This is reached only when getRetries() is negative: the loop never runs and no
            // request is sent.
            if(!downloaded) {
                throw new IOException("Timed out waiting for report");
            }
        } finally {
            // Each call owns its client, so its connection manager is shut down on every exit
            // path.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public DataResponse fetchResource(DataRequest request) throws IOException {
        // The request, the server URL and the REST path are all checked before any client is
        // created.
        if (request == null) {
            throw new IllegalArgumentException("data request missing");
        } else if ((request.getServerUrl() == null) || request.getServerUrl().isEmpty()) {
            throw new IllegalArgumentException("server URL missing");
        } else if ((request.getRestPath() == null) || request.getRestPath().isEmpty()) {
            throw new IllegalArgumentException("REST URL missing");
        }

        String url = UrlUtils.appendPath(request.getServerUrl(), request.getRestPath());
        HttpClient client = createClient(request);
        try {
            DataResponse resp = new DataResponse();
            HttpHost host = URIUtils.extractHost(URI.create(request.getServerUrl()));
            HttpGet get = createGet(url);
            HttpResponse response = client.execute(host, get, HttpClientFactory.contextFor(host));
            resp.setStatusCode(response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            // The content type is copied only when the reply has an entity that declares one.
            if ((entity != null) && (entity.getContentType() != null)) {
                resp.setHeader("Content-Type", entity.getContentType().getValue());
            }
            // Only these caching headers are copied, taking the first occurrence of each; all
            // other headers are dropped.
            for (String headerKey : new String[] { "Expires", "Cache-Control", "Last-Modified", "ETag" }) {
                Header header = response.getFirstHeader(headerKey);
                if (header != null) {
                    resp.setHeader(headerKey, header.getValue());
                }
            }
            // The whole body is buffered in memory, and a response without one gives empty data. The
            // status is stored but not checked, so callers also receive non-2xx responses.
            resp.setData((entity != null) ? EntityUtils.toByteArray(entity) : new byte[0]);
            return resp;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * The Accept header is set as a default header, so every request from this client asks for
     * JSON. The proxy logged is whatever HttpClientFactory configured.
     */
    private HttpClient createClient(HttpClientFactory.ClientSettings settings) {
        HttpClient client = HttpClientFactory.create(settings);
        client.getParams().setParameter(ClientPNames.DEFAULT_HEADERS,
            Collections.singleton(new BasicHeader(HttpHeaders.ACCEPT, "application/json, text/json")));
        Object proxy = client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
        log.debug("Downloading via proxy {}", (proxy != null) ? proxy : "(none)");
        return client;
    }

    /**
     * Connection: Close asks the server not to keep the connection alive, which matches the
     * per-call client that is shut down afterwards.
     */
    private HttpGet createGet(String path) {
        HttpGet get = new HttpGet(path);
        get.setHeader(HttpHeaders.CONNECTION, "Close");
        return get;
    }

    /**
     * Any status of 300 or above, redirects included, fails with its status and reason after the
     * body is discarded. A success without an entity is reported as 204 No content. Otherwise the
     * body is written into the caller's stream.
     */
    private void writeResponse(HttpResponse response, OutputStream download) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        String reason = response.getStatusLine().getReasonPhrase();
        log.debug("Server response: {} {}", status, reason);
        HttpEntity entity = response.getEntity();
        if (status >= 300) {
            EntityUtils.consume(entity);
            String message = "Could not download report: " + status + " " + reason;
            throw new HttpResponseException(status, message);
        }

        if (entity == null) {
            throw new HttpResponseException(204, "No content");
        }
        entity.writeTo(download);
    }

}
