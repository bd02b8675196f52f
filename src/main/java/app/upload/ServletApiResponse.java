package app.upload;

import org.apache.http.HttpResponse;

/**
 * The response to a servlet request that ServletApiRequest dispatched.
 */
public class ServletApiResponse extends ApiResponse {

    /**
     * Wraps the response, reading its body.
     */
    public ServletApiResponse(final HttpResponse response) {
        super(response);
    }

}
