/*
 * Tests the forwarding of servlet requests to the scan server through a ServletApiRequest
 * subclass, and the RequestUtils helpers that name a request's user and client. The request helper
 * builds a Mockito mock of HttpServletRequest from a method, headers and a body, with a fixed
 * remote address and a JSON content type. It feeds the body through a ServletInputStream over a
 * byte array. The dispatch test uploads a scan first, then sends a GET, a POST, a chunked PUT and
 * a PATCH, and checks what the server received through its last headers.
 */
package app.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.Headers;

import scanserver.ScanServer;

class ServletApiRequestTest {

    /** A caller's forwarder of servlet requests. */
    static final class Forwarder extends ServletApiRequest<Forwarder> {

        Forwarder(final ClientFactory.Config config) {
            super(config);
        }
    }

    @TempDir
    Path dir;

    private static HttpServletRequest request(final String method, final Map<String, String> headers,
        final String body) throws IOException {
        final HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getMethod()).thenReturn(method);
        when(req.getRemoteAddr()).thenReturn("192.0.2.1");
        when(req.getHeaderNames()).thenReturn(Collections.enumeration(headers.keySet()));
        // Each header name is stubbed on its own, so getHeader for a name missing from the map
        // gives Mockito's default null.
        headers.forEach((name, value) -> when(req.getHeader(name)).thenReturn(value));
        final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        // Only read is backed by the array, and isFinished turns true once every byte has been
        // read.
        when(req.getInputStream()).thenReturn(new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(final ReadListener listener) {
            }
        });
        // The length counts chars, which equals bytes here because each body is ASCII.
        when(req.getContentLength()).thenReturn(body.length());
        // Every mock reports a JSON content type whatever its headers say, and the POST case
        // relies on this.
        when(req.getContentType()).thenReturn("application/json");
        return req;
    }

    @Test
    void dispatchesServletRequestsToTheServer() throws IOException {
        final ScanServer server = TestScans.startServer(0);
        try {
            final ClientFactory.Config config = new ClientFactory.Config(TestScans.url(server));
            final String scanId = new ScanUploader(LoggerFactory.getLogger(getClass()), false)
                .uploadRiskScan(new InstanceScanUploadRequest("app", TestScans.writeScan(dir, "a.jar"),
                    config.getBaseUrl())).getScanId();

            final ServletApiResponse got = new Forwarder(config)
                .withServletRequest(request("GET", Map.of("X-Trace", "abc"), ""))
                .dispatch("scans/" + scanId, "view=full");
            assertTrue(EntityUtils.toString(got.getResponse().getEntity()).contains("\"items\": [\"a.jar\"]"));
            Headers received = server.getLastHeaders();
            // Incoming headers are copied to the outgoing request, and the remote address is added
            // as X-Forwarded-For.
            assertEquals("abc", received.getFirst("X-Trace"));
            assertEquals("192.0.2.1", received.getFirst("X-Forwarded-For"));

            final ServletApiResponse posted = new Forwarder(config)
                .withServletRequest(request("POST", Map.of("Content-Type", "text/plain",
                    "X-Forwarded-For", "198.51.100.4"), "{\"email\": \"dev@example.org\"}"))
                .dispatch("rest/ac/scandata/validate", null);
            assertTrue(EntityUtils.toString(posted.getResponse().getEntity()).contains("\"emailInvalid\": false"));
            received = server.getLastHeaders();
            assertEquals(List.of("application/json"), received.get("Content-Type"));
            assertEquals("198.51.100.4,192.0.2.1", received.getFirst("X-Forwarded-For"));

            // A chunked body has no known length, which servlets report as -1, so getContentLength
            // is restubbed and the forward must still get a 200.
            final HttpServletRequest chunked = request("PUT", Map.of("Transfer-Encoding", "chunked"), "log");
            when(chunked.getContentLength()).thenReturn(-1);
            assertEquals(200, new Forwarder(config).withServletRequest(chunked)
                .dispatch("rest/ac/scandata/log/" + scanId, null).getResponse().getStatusLine().getStatusCode());

            // PATCH is not among the methods dispatch handles, so it throws
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> new Forwarder(config)
                .withServletRequest(request("PATCH", Map.of(), "")).dispatch("scans/" + scanId, null));
        } finally {
            server.stop();
        }
    }

    @Test
    void namesTheUserAndTheClient() throws IOException {
        final HttpServletRequest anonymous = request("GET", Map.of(), "");
        // With no principal the user is named anonymous, and the client is the remote address.
        assertEquals("anonymous", RequestUtils.getUserName(anonymous));
        assertEquals("192.0.2.1", RequestUtils.getClientAddress(anonymous));

        final HttpServletRequest forwarded = request("GET",
            Map.of(RequestUtils.FORWARDED_FOR_HEADER, "localhost , , 198.51.100.4, 203.0.113.9"), "");
        final Principal principal = () -> "alice";
        when(forwarded.getUserPrincipal()).thenReturn(principal);
        assertEquals("alice", RequestUtils.getUserName(forwarded));
        // The header counts only from a proxy on this host or the local network.
        assertEquals("192.0.2.1", RequestUtils.getClientAddress(forwarded));
        when(forwarded.getRemoteAddr()).thenReturn("127.0.0.1");
        assertEquals("198.51.100.4", RequestUtils.getClientAddress(forwarded));
    }

}
