/*
 * Sends scan files and related requests to a server over HTTP. Each public method checks its
 * request, builds a URL from the server URL and encoded path segments, creates its own client and
 * issues a PUT, GET or POST; a log file that follows a scan adds a second PUT. Replies are checked
 * by status and read through readResponseOrFail, mapped from JSON, and the client is shut down in
 * finally. A rejected log upload only logs a warning unless failOnLogErrors is set.
 */
package app.upload;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

@Named
public class ScanUploader implements UploadService {
    private final Logger log;
    /**
     * When false, a rejected log upload is logged as a warning and the scan result is still
     * returned; when true, it fails the whole call.
     */
    private final boolean failOnLogErrors;

    /**
     * Scan files are sent with this type, log files as TEXT_TYPE, and validation bodies as
     * JSON_TYPE.
     */
    private static final String GZIP_TYPE = "application/x-gzip";

    private static final String TEXT_TYPE = "text/plain";
    private static final String JSON_TYPE = "application/json";

    @Inject
    public ScanUploader(Logger log, @Named("${insight.scan.upload.failOnLogErrors:-false}") boolean failOnLogErrors) {
        this.log = log;
        this.failOnLogErrors = failOnLogErrors;
    }

    @Override
    public ScanResponse uploadScan(ScanUploadRequest request) throws IOException {
        // The server URL, scan file and application id are checked before any network use. The
        // encoded id becomes the last path segment after the mode-specific path from
        // getUploadPath.
        checkScanFile(request);
        if ((request.getApplicationId() == null) || request.getApplicationId().isEmpty()) {
            throw new IllegalArgumentException("application id missing");
        }

        String url = UrlUtils.appendPath(request.getServerUrl(), getUploadPath(request),
                UrlUtils.encodeSegment(request.getApplicationId()));
        log.info("Uploading scan to {}", (log.isDebugEnabled()) ? url : request.getServerUrl());

        HttpClient client = createClient(request);
        try {
            HttpHost host;
            HttpResponse response;
            try {
                host = URIUtils.extractHost(URI.create(request.getServerUrl()));
                HttpPut method = createPut(url, request.getScanFile(), GZIP_TYPE,
                        request.getProgressListener());
                response = client.execute(host, method, HttpClientFactory.contextFor(host));
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }

            String body = readUploadResponse(response, false);
            ScanResponse resp = JsonMapper.fromJson(body, ScanResponse.class);
            // The raw JSON is kept next to the mapped fields. The URLs in the reply are then
            // rebased onto the server URL that this client used.
            resp.setJSON(body);
            rewriteUrls(resp, request.getServerUrl());

            // The log is sent only in asynchronous mode and only after the scan, since its URL
            // needs the scan id from the first reply: the scan URL plus /log/ and that id. Its
            // failure is handled by readUploadResponse with isLog set to true.
            if ((request.getLogFile() != null) && ScanUploadRequest.UploadMode.ASYNCHRONOUS.equals(request.getMode())) {
                url = UrlUtils.appendPath(url, "/log/", resp.getScanId());
                log.info("Uploading scan log to {}", (log.isDebugEnabled()) ? url : request.getServerUrl());
                try {
                    HttpPut method = createPut(url, request.getLogFile(), TEXT_TYPE,
                            request.getProgressListener());
                    response = client.execute(host, method, HttpClientFactory.contextFor(host));
                } catch (IllegalArgumentException e) {
                    throw new IOException(e.getMessage(), e);
                }

                readUploadResponse(response, true);
            }

            return resp;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private String getUploadPath(ScanUploadRequest request) {
        // Maps each upload mode to its server path; any other mode throws
        // IllegalArgumentException.
        switch (request.getMode()) {
            case ASYNCHRONOUS:
                return "rest/service/scandata/";
            case SYNCHRONOUS:
                return "rest/service/tools/scandata/";
            default:
                throw new IllegalArgumentException("unknown upload mode " + request.getMode());
        }
    }

    /**
     * Replaces the base of the scan URL, of every artifact's file URL and of every artifact link
     * URL with baseUrl. An artifact without a file still has its links rewritten.
     */
    private void rewriteUrls(ScanResponse resp, String baseUrl) {
        resp.setScanUrl(UrlUtils.replaceBase(resp.getScanUrl(), baseUrl));
        for (ScanResponse.Artifact artifact : resp.getArtifacts()) {
            ScanResponse.ArtifactFile file = artifact.getFile();
            if (file != null) {
                file.setUrl(UrlUtils.replaceBase(file.getUrl(), baseUrl));
            }
            for (ScanResponse.Link link : artifact.getLinks()) {
                link.setUrl(UrlUtils.replaceBase(link.getUrl(), baseUrl));
            }
        }
    }

    @Override
    public UploadResponse uploadByEmail(EmailUploadRequest request) throws IOException {
        // Unlike uploadScan, the log goes up whenever a log file is set, in any mode. Its URL is
        // built from baseUrl, without the email segment and query, plus /log/ and the scan id from
        // the first reply.
        checkScanFile(request);
        if ((request.getEmailAddress() == null) || request.getEmailAddress().isEmpty()) {
            throw new IllegalArgumentException("email address missing");
        }

        String query = UrlUtils.buildQuery("instanceId", request.getInstanceId(),
                "reportCreditCode", request.getReportCreditCode());
        String baseUrl = UrlUtils.appendPath(request.getServerUrl(), "rest/ac/scandata");
        String url = UrlUtils.appendPath(baseUrl, UrlUtils.encodeSegment(request.getEmailAddress())) + query;

        log.info("Uploading scan to {}", (log.isDebugEnabled()) ? url : request.getServerUrl());
        HttpClient client = createClient(request);
        try {
            HttpHost host;
            HttpResponse response;
            try {
                host = URIUtils.extractHost(URI.create(request.getServerUrl()));
                HttpPut method = createPut(url, request.getScanFile(), GZIP_TYPE,
                        request.getProgressListener());
                response = client.execute(host, method, HttpClientFactory.contextFor(host));
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
            UploadResponse resp = JsonMapper.fromJson(readUploadResponse(response, false), UploadResponse.class);
            if (request.getLogFile() != null) {
                url = UrlUtils.appendPath(baseUrl, "/log/", resp.getScanId());
                log.info("Uploading scan log to {}", (log.isDebugEnabled()) ? url : request.getServerUrl());
                try {
                    HttpPut method = createPut(url, request.getLogFile(), TEXT_TYPE,
                            request.getProgressListener());
                    response = client.execute(host, method, HttpClientFactory.contextFor(host));
                } catch (IllegalArgumentException e) {
                    throw new IOException(e.getMessage(), e);
                }
                readUploadResponse(response, true);
            }
            return resp;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public UploadResponse validateEmailRequest(EmailUploadRequest request) throws IOException {
        // Only the request and the server URL are checked; the email address is not. The server's
        // reply carries the emailInvalid and reportCreditInvalid flags.
        checkUploadRequest(request);
        String query = UrlUtils.buildQuery("instanceId", request.getInstanceId());
        String url = UrlUtils.appendPath(request.getServerUrl(), "rest/ac/scandata/validate") + query;
        log.info("Validating request with {}", (log.isDebugEnabled()) ? url : request.getServerUrl());

        UploadResponse resp = new UploadResponse();
        HttpClient client = createClient(request);
        try {
            ValidationRequest req = new ValidationRequest();
            req.setEmail(request.getEmailAddress());
            // The credit code is sent only when it is non-empty, so an empty one is left out of
            // the JSON body.
            if ((request.getReportCreditCode() != null) && !request.getReportCreditCode().isEmpty()) {
                req.setReportCreditCode(request.getReportCreditCode());
            }
            req.setClientVersion(ClientInfo.getVersion());
            HttpResponse response;
            try {
                HttpHost host = URIUtils.extractHost(URI.create(request.getServerUrl()));
                response = client.execute(host, createPost(url, JsonMapper.toJson(req)), HttpClientFactory.contextFor(host));
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
            String json = readResponseOrFail(response, "Could not validate upload request parameters");
            // The reply is read with the same ValidationRequest type, and its flags and update URL
            // are copied into a fresh UploadResponse.
            req = JsonMapper.fromJson(json, ValidationRequest.class);
            resp.setEmailInvalid(req.getEmailInvalid());
            resp.setReportCreditInvalid(req.getReportCreditInvalid());
            resp.setClientUpdateUrl(req.getClientUpdateUrl());
            return resp;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public BomUploadResponse uploadBomScan(BomUploadRequest request) throws IOException {
        checkScanFile(request);
        final String token = request.getBomToken();
        if ((token == null) || token.isEmpty()) {
            throw new IllegalArgumentException("bill-of-materials token missing");
        }

        // The token is an encoded path segment under rest/ci/scan, and the instance and job ids go
        // into the query. No log file is sent for this kind of upload.
        String query = UrlUtils.buildQuery("instanceId", request.getInstanceId(), "jobId", request.getJobId());
        String baseUrl = UrlUtils.appendPath(request.getServerUrl(), "rest/ci/scan");
        String url = UrlUtils.appendPath(baseUrl, UrlUtils.encodeSegment(token)) + query;

        log.info("Uploading scan to {}", (log.isDebugEnabled()) ? url : request.getServerUrl());
        HttpClient client = createClient(request);
        try {
            HttpHost host;
            HttpResponse response;
            try {
                host = URIUtils.extractHost(URI.create(request.getServerUrl()));
                HttpPut method = createPut(url, request.getScanFile(), GZIP_TYPE,
                        request.getProgressListener());
                response = client.execute(host, method, HttpClientFactory.contextFor(host));
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
            return JsonMapper.fromJson(readUploadResponse(response, false), BomUploadResponse.class);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public String validateBomUpload(BomUploadRequest request) throws IOException {
        if (request == null) {
            throw new IllegalArgumentException("upload request missing");
        } else if ((request.getServerUrl() == null) || (request.getServerUrl().length() <= 0)) {
            throw new IllegalArgumentException("server URL missing");
        }

        final String token = request.getBomToken();
        if ((token == null) || token.isEmpty()) {
            // A missing token is reported as this text instead of an exception, so callers must
            // compare the returned string.
            return "Missing Token";
        }

        String baseUrl = UrlUtils.appendPath(request.getServerUrl(), "rest/ci/validate");
        String url = UrlUtils.appendPath(baseUrl, UrlUtils.encodeSegment(token));
        log.info("Validating with {}", (log.isDebugEnabled()) ? url : request.getServerUrl());

        HttpClient client = createClient(request);
        try {
            HttpHost host;
            HttpResponse response;
            try {
                host = URIUtils.extractHost(URI.create(request.getServerUrl()));
                response = client.execute(host, createGet(url), HttpClientFactory.contextFor(host));
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
            // The raw body is returned whatever the status, and null when the reply has no entity;
            // no error is raised for a status of 300 or above.
            return readBody(response);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public BomUploadResponse uploadRiskScan(InstanceScanUploadRequest request) throws IOException {
        // Works like uploadBomScan, but the path segment under rest/rm/scan is the application id,
        // and only the instance id is sent in the query.
        checkScanFile(request);
        final String applicationId = request.getApplicationId();
        if ((applicationId == null) || applicationId.isEmpty()) {
            throw new IllegalArgumentException("application ID missing");
        }

        String query = UrlUtils.buildQuery("instanceId", request.getInstanceId());
        String baseUrl = UrlUtils.appendPath(request.getServerUrl(), "rest/rm/scan");
        String url = UrlUtils.appendPath(baseUrl, UrlUtils.encodeSegment(applicationId)) + query;

        log.info("Uploading scan to {}", (log.isDebugEnabled()) ? url : request.getServerUrl());
        HttpClient client = createClient(request);
        try {
            HttpHost host;
            HttpResponse response;
            try {
                host = URIUtils.extractHost(URI.create(request.getServerUrl()));
                HttpPut method = createPut(url, request.getScanFile(), GZIP_TYPE,
                        request.getProgressListener());
                response = client.execute(host, method, HttpClientFactory.contextFor(host));
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
            return JsonMapper.fromJson(readUploadResponse(response, false), BomUploadResponse.class);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Only presence is checked: a null request, or a null or empty server URL, throws
     * IllegalArgumentException.
     */
    private void checkUploadRequest(FileUploadRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("upload request missing");
        } else if ((request.getServerUrl() == null) || (request.getServerUrl().length() <= 0)) {
            throw new IllegalArgumentException("server URL missing");
        }
    }

    private void checkScanFile(FileUploadRequest request) {
        checkUploadRequest(request);

        // Only null is checked here. A file that cannot be read fails later with an IOException,
        // when ProgressFileEntity opens it during the write.
        if (request.getScanFile() == null) {
            throw new IllegalArgumentException("scan file missing");
        }
    }

    private HttpClient createClient(HttpClientFactory.ClientSettings settings) {
        HttpClient client = HttpClientFactory.create(settings);
        // The Accept header is set as a default header, so every request from this client asks for
        // JSON.
        client.getParams().setParameter(ClientPNames.DEFAULT_HEADERS,
            Collections.singleton(new BasicHeader(HttpHeaders.ACCEPT, "application/json, text/json")));
        Object proxy = client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
        log.debug("Uploading via proxy {}", (proxy != null) ? proxy : "(none)");
        return client;
    }

    private HttpPut createPut(String path, File contentFile, String contentType,
            FileUploadRequest.UploadProgressListener progressListener) {
        HttpPut put = new HttpPut(path);
        // The same progress listener is passed for the scan and for the log, so a listener sees
        // progress start again from zero for the log upload.
        put.setEntity(new ProgressFileEntity(contentFile, contentType, progressListener));
        put.setHeader(HttpHeaders.CONNECTION, "Close");
        return put;
    }

    private HttpGet createGet(String path) {
        HttpGet get = new HttpGet(path);
        get.setHeader(HttpHeaders.CONNECTION, "Close");
        return get;
    }

    private HttpPost createPost(String path, String content) {
        HttpPost post = new HttpPost(path);
        try {
            post.setEntity(new StringEntity(content, JSON_TYPE, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this path does not occur in practice; the
            // checked exception is wrapped so callers need not declare it.
            throw new IllegalStateException(e);
        }
        post.setHeader(HttpHeaders.CONNECTION, "Close");
        return post;
    }

    private String readUploadResponse(HttpResponse response, boolean isLog) throws IOException {
        try {
            // For example, a log upload answered with 500 fails with the message "Could not upload
            // scan log: 500" followed by the detail text.
            return readResponseOrFail(response, "Could not upload scan" + ((isLog) ? " log" : ""));
        } catch (HttpResponseException e) {
            // Only log uploads can be let through. With failOnLogErrors false, the error is logged
            // as a warning and an empty body is returned; scan uploads always rethrow.
            if (isLog && !failOnLogErrors) {
                log.warn(e.getMessage());
                return "";
            }
            throw e;
        }
    }

    private String readResponseOrFail(HttpResponse response, String errorMessage) throws IOException {
        final int status = response.getStatusLine().getStatusCode();
        final String reason = response.getStatusLine().getReasonPhrase();
        // The body is read before the status check, so it can be logged at debug level and used as
        // the error text; reading it also consumes the entity.
        final String body = readBody(response);
        log.debug("Server response: {} {}, {}", status, reason, body);

        if (status >= 300) {
            final String message = errorMessage + ": " + status + " " + pickErrorMessage(reason, body);
            throw new HttpResponseException(status, message);
        }

        return body;
    }

    private String readBody(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // With no entity, the body is null, which pickErrorMessage treats as empty.
        return (entity != null) ? EntityUtils.toString(entity) : null;
    }

    private String pickErrorMessage(String reason, String body) {
        // For example, status 404 with reason "Not Found" and an HTML page gives "… 404 Not
        // Found", while a plain-text body "bad token" gives "… 404 bad token".
        if ((body == null) || body.length() <= 0 || body.contains("<html")) {
            // empty or HTML bodies are not used as error text
            return reason;
        }
        return body;
    }

}
