package app.upload;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * A response received by ApiRequest, its body read into memory, since the connection closes
 * right after the response is parsed.
 */
public class ApiResponse {

    private final HttpResponse response;

    /**
     * Wraps the response, reading its body.
     *
     * @throws UncheckedIOException if the body cannot be read.
     */
    public ApiResponse(final HttpResponse response) {
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                response.setEntity(new BufferedHttpEntity(entity));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.response = response;
    }

    /**
     * Gets the response, with its body in memory.
     *
     * @return The response.
     */
    public HttpResponse getResponse() {
        return response;
    }

}
