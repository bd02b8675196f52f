/*
 * STAND-IN: a small replacement for the scan server, which can't be had here. It is not the real
 * server. It answers only the endpoints that ScanUploader, ReportDownloader and ApiRequest call,
 * computes each answer from what it received, and keeps everything in memory.
 *
 * Start: java stubs/scanserver/ScanServer.java PORT [--tokens t1,t2] [--credit-codes c1,c2] [--pending N]
 */
package scanserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The stand-in scan server. */
public final class ScanServer {

    /** A stored scan. */
    private static final class Scan {
        final String id;
        final String sourceKey;
        final String source;
        final List<String> items;
        final ZonedDateTime modified = ZonedDateTime.now(ZoneOffset.UTC);
        volatile String log;
        int reportRequests;

        Scan(final String id, final String sourceKey, final String source, final List<String> items) {
            this.id = id;
            this.sourceKey = sourceKey;
            this.source = source;
            this.items = items;
        }
    }

    /** An answer to send. */
    private static final class Answer {
        final int status;
        final String type;
        final String body;

        Answer(final int status, final String type, final String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Set<String> tokens;
    private final Set<String> creditCodes;
    private final int pending;
    private final Map<String, Scan> scans = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private volatile Headers lastHeaders;

    /**
     * Starts a server on the port (0 for a free one) that accepts the given tokens and credit
     * codes and keeps each report pending for the given number of report requests.
     */
    public ScanServer(final int port, final Set<String> tokens, final Set<String> creditCodes, final int pending)
        throws IOException {
        this.tokens = tokens;
        this.creditCodes = creditCodes;
        this.pending = pending;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The headers of the last request received. */
    public Headers getLastHeaders() {
        return lastHeaders;
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            lastHeaders = exchange.getRequestHeaders();
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final String[] raw = Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
                .filter(s -> !s.isEmpty()).toArray(String[]::new);
            final String[] path = Arrays.stream(raw).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8))
                .toArray(String[]::new);
            final String query = exchange.getRequestURI().getRawQuery();
            final Answer answer = route(exchange.getRequestMethod() + " " + String.join("/", raw), path, query, body);
            send(exchange, answer);
        } catch (RuntimeException e) {
            send(exchange, new Answer(500, "text/plain", "Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private Answer route(final String request, final String[] p, final String query, final byte[] body) {
        if (request.matches("PUT rest/service/(tools/)?scandata/[^/]+")) {
            return store(body, "application", p[p.length - 1], true);
        } else if (request.matches("PUT rest/service/scandata/[^/]+/log/[^/]+|PUT rest/ac/scandata/log/[^/]+")) {
            return storeLog(p[p.length - 1], body);
        } else if (request.equals("POST rest/ac/scandata/validate")) {
            final String json = new String(body, StandardCharsets.UTF_8);
            final String email = jsonString(json, "email");
            final String code = jsonString(json, "reportCreditCode");
            return json(200, "{\"emailInvalid\": " + (email == null || !email.contains("@"))
                + ", \"reportCreditInvalid\": " + (code != null && !creditCodes.contains(code)) + "}");
        } else if (request.matches("PUT rest/ac/scandata/[^/]+")) {
            return store(body, "email", p[3], false);
        } else if (request.matches("PUT rest/ci/scan/[^/]+")) {
            return tokens.contains(p[3]) ? store(body, "token", p[3], false) : refuse(p[3]);
        } else if (request.matches("PUT rest/rm/scan/[^/]+")) {
            return store(body, "application", p[3], false);
        } else if (request.matches("GET rest/ci/validate/[^/]+")) {
            return tokens.contains(p[3]) ? new Answer(200, "text/plain", "Token accepted") : refuse(p[3]);
        } else if (request.matches("GET rest/ci/report/[^/]+")) {
            return tokens.contains(p[3]) ? report(query) : refuse(p[3]);
        } else if (request.matches("(GET|DELETE) scans/[^/]+")) {
            final Scan scan = request.startsWith("GET") ? scans.get(p[1]) : scans.remove(p[1]);
            return (scan == null) ? new Answer(404, "text/plain", "No scan " + p[1]) : json(200, record(scan));
        }
        return new Answer(404, "text/plain", "No such endpoint: " + request);
    }

    private Answer refuse(final String token) {
        return new Answer(401, "text/plain", "Token not accepted: " + token);
    }

    /** Stores a gzip scan document; 400 for anything else. */
    private Answer store(final byte[] body, final String sourceKey, final String source, final boolean full) {
        final List<String> items = new ArrayList<>();
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new GZIPInputStream(new ByteArrayInputStream(body)));
            if (!"scan".equals(doc.getDocumentElement().getTagName())) {
                return new Answer(400, "text/plain", "Not a scan document");
            }
            final NodeList nodes = doc.getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                items.add(((org.w3c.dom.Element)nodes.item(i)).getAttribute("name"));
            }
        } catch (Exception e) {
            return new Answer(400, "text/plain", "Not a gzip scan document: " + e.getMessage());
        }
        final Scan scan = new Scan(String.valueOf(nextId.getAndIncrement()), sourceKey, source, items);
        scans.put(scan.id, scan);
        if (!full) {
            return json(200, "{\"scanId\": \"" + scan.id + "\"}");
        }
        final String scanUrl = "http://127.0.0.1:" + getPort() + "/scans/" + scan.id;
        final StringBuilder artifacts = new StringBuilder();
        for (final String item : items) {
            artifacts.append((artifacts.length() == 0) ? "" : ", ").append("{\"file\": {\"url\": \"")
                .append(scanUrl).append("/items/").append(URLEncoder.encode(item, StandardCharsets.UTF_8).replace("+", "%20"))
                .append("\"}, \"links\": [{\"url\": \"").append(scanUrl).append("\"}]}");
        }
        return json(200, "{\"scanId\": \"" + scan.id + "\", \"scanUrl\": \"" + scanUrl + "\", \"artifacts\": ["
            + artifacts + "]}");
    }

    private Answer storeLog(final String scanId, final byte[] body) {
        final Scan scan = scans.get(scanId);
        if (scan == null) {
            return new Answer(404, "text/plain", "No scan " + scanId);
        } else if (body.length == 0) {
            return new Answer(400, "text/plain", "Empty log for scan " + scanId);
        }
        scan.log = new String(body, StandardCharsets.UTF_8);
        return json(200, "{}");
    }

    /** 404 while the report is pending, then the report. */
    private Answer report(final String query) {
        final String scanId = (query == null) ? null : query.replaceFirst("^(.*&)?scanId=([^&]*).*$", "$2");
        final Scan scan = (scanId == null) ? null : scans.get(URLDecoder.decode(scanId, StandardCharsets.UTF_8));
        if (scan == null) {
            return new Answer(404, "text/plain", "No scan " + scanId);
        }
        synchronized (scan) {
            if (scan.reportRequests++ < pending) {
                return new Answer(404, "text/plain", "Report pending for scan " + scanId);
            }
        }
        return json(200, record(scan));
    }

    private String record(final Scan scan) {
        final StringBuilder items = new StringBuilder();
        for (final String item : scan.items) {
            items.append((items.length() == 0) ? "" : ", ").append(quote(item));
        }
        return "{\"scanId\": " + quote(scan.id) + ", " + quote(scan.sourceKey) + ": " + quote(scan.source)
            + ", \"items\": [" + items + "], \"log\": " + (scan.log != null) + "}";
    }

    private static Answer json(final int status, final String body) {
        return new Answer(status, "application/json", body);
    }

    private static String quote(final String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Reads one string member of a flat JSON object, or null. */
    private static String jsonString(final String json, final String key) {
        final Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private void send(final HttpExchange exchange, final Answer answer) throws IOException {
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        final Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", answer.type + "; charset=UTF-8");
        if (answer.status == 200 && exchange.getRequestURI().getPath().startsWith("/scans/")) {
            final Scan scan = scans.get(exchange.getRequestURI().getPath().substring("/scans/".length()));
            if (scan != null) {
                headers.set("ETag", "\"" + scan.id + "-" + (scan.log != null) + "\"");
                headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(scan.modified));
                headers.set("Cache-Control", "private, max-age=60");
            }
        }
        final String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if ("GET".equals(exchange.getRequestMethod()) && accept != null && accept.contains("gzip")) {
            final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            headers.set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(answer.status, (bytes.length == 0) ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the server from the command line. */
    public static void main(final String[] args) throws IOException {
        final Set<String> tokens = new HashSet<>();
        final Set<String> creditCodes = new HashSet<>();
        int pending = 0;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if ("--tokens".equals(args[i])) {
                tokens.addAll(Arrays.asList(args[i + 1].split(",")));
            } else if ("--credit-codes".equals(args[i])) {
                creditCodes.addAll(Arrays.asList(args[i + 1].split(",")));
            } else if ("--pending".equals(args[i])) {
                pending = Integer.parseInt(args[i + 1]);
            }
        }
        final ScanServer server = new ScanServer(Integer.parseInt(args[0]), tokens, creditCodes, pending);
        System.out.println("Stand-in scan server on http://127.0.0.1:" + server.getPort() + "/");
    }

}
