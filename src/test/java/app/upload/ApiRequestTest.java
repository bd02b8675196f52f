/*
 * Exercises ApiRequest through a small subclass that builds scan requests against a test scan
 * server. One test runs a scan through its whole life: a PUT uploads a gzip scan file and gives a
 * scan id, a GET with query parts reads the scan's record, a POST asks for a validation, and a
 * DELETE removes the scan so a later GET fails with 404. The server is stopped in a finally block,
 * so a failed assertion does not leave it running.
 */
package app.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanserver.ScanServer;

class ApiRequestTest {

    /** A caller's request builder for scans. */
    static final class ScanApi extends ApiRequest<ApiResponse> {

        ScanApi(final ClientFactory.Config config) {
            super(config);
        }

        Request scan(final String scanId) {
            return newRequest("scans", scanId);
        }

        /**
         * The path parts carry stray slashes, as validate's does, so a passing test shows
         * newRequest joining them into a URL the server accepts.
         */
        Request upload(final String applicationId) {
            return newRequest("rest/service/scandata/", applicationId);
        }

        Request validate() {
            return newRequest("/rest/ac/scandata/validate");
        }

        /**
         * Wraps the raw HTTP response without reading it; the body helper reads the entity
         * afterwards.
         */
        @Override
        protected ApiResponse parseResponse(final HttpResponse response) {
            return new ApiResponse(response);
        }
    }

    @TempDir
    Path dir;

    private static String body(final ApiResponse response) throws IOException {
        return EntityUtils.toString(response.getResponse().getEntity());
    }

    @Test
    void getsPutsPostsAndDeletes() throws IOException {
        final ScanServer server = TestScans.startServer(0);
        try {
            final ScanApi api = new ScanApi(new ClientFactory.Config(TestScans.url(server)));

            // With no retries a failing PUT fails at once; the JSON body is parsed into a
            // ScanResponse only to get the new scan id.
            final String put = body(api.upload("app").withRetries(0).withTimeout(5000)
                .put(new FileEntity(TestScans.writeScan(dir, "a.jar"), ContentType.create("application/x-gzip"))));
            final String scanId = JsonMapper.fromJson(put, ScanResponse.class).getScanId();

            final ApiResponse got = api.scan(scanId).withQuery("view=full", "lang=en").get();
            // getLastHeaders gives the headers of the most recent request the server saw, so this
            // checks that the GET asked for a gzip-encoded answer.
            assertTrue(server.getLastHeaders().getFirst("Accept-Encoding").startsWith("gzip"));
            assertEquals("{\"scanId\": \"" + scanId + "\", \"application\": \"app\", \"items\": [\"a.jar\"], "
                + "\"log\": false}", body(got));

            // The server answers a validation POST in the same JSON form, with emailInvalid set
            // for an address it refuses.
            final String validation = body(api.validate()
                .post(new StringEntity("{\"email\": \"nobody\"}", ContentType.APPLICATION_JSON)));
            assertTrue(validation.contains("\"emailInvalid\": true"));

            api.scan(scanId).delete();
            // After the DELETE, the GET throws HttpResponseException rather than returning a
            // response, and the exception carries the 404 status.
            final HttpResponseException e = assertThrows(HttpResponseException.class, () -> api.scan(scanId).get());
            assertEquals(404, e.getStatusCode());
        } finally {
            server.stop();
        }
    }

}
