package app.upload;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;

/**
 * Abstract servlet request builder.
 */
public abstract class ServletApiRequest<THIS extends ServletApiRequest<THIS>>
    extends ApiRequest {

    protected ServletApiRequest(ClientFactory.Config config) {
        super(config);
    }

    /**
     * Must be called before dispatch, which reads the servlet request without a null check.
     */
    public final THIS withServletRequest(final HttpServletRequest req)  {
        this.request = req;
        // Unchecked cast; it holds only when THIS names the concrete subclass.
        return (THIS)this;
    }

    /**
     * Dispatch incoming {@link HttpServletRequest} to another location.
     * 
     * @return a {@link ServletApiResponse} object.
     * @throws IOException on I/O error.
     */
    public ServletApiResponse dispatch(String path, String query) throws IOException {
        final String method = request.getMethod();
        if (query != null && query.length() > 0) {
            // The query becomes part of the path given to newRequest, not of withQuery.
            path += '?' + query;
        }
        if ("GET".equalsIgnoreCase(method)) {
            // The casts hold because parseResponse always returns wrapResponse's
            // ServletApiResponse.
            return (ServletApiResponse)newRequest(path).get();
        } else if ("POST".equalsIgnoreCase(method)) {
            return (ServletApiResponse)newRequest(path).post(readBody());
        } else if ("PUT".equalsIgnoreCase(method)) {
            return (ServletApiResponse)newRequest(path).put(readBody());
        } else if ("DELETE".equalsIgnoreCase(method)) {
            return (ServletApiResponse)newRequest(path).delete();
        } else throw new IllegalArgumentException("Unknown method: " + method);
    }


    /** Copy headers from servlet request. */
    @Override
    protected HttpRequest prepareRequest(HttpRequest req) {
        // Without a servlet request the outgoing request goes out unchanged.
        if (request != null) {
            for (final Enumeration<String> e = request.getHeaderNames(); e != null && e.hasMoreElements();) {
                final String headerName = e.nextElement();
                // Content and transfer headers are skipped because readBody sets them on the entity;
                // every other incoming header, Connection included, replaces what execute set.
                if (!("Content-Encoding".equalsIgnoreCase(headerName) ||
                      "Content-Length".equalsIgnoreCase(headerName) ||
                      "Transfer-Encoding".equalsIgnoreCase(headerName) ||
                      "Content-Type".equalsIgnoreCase(headerName))) {
                    req.setHeader(headerName, request.getHeader(headerName));
                }
            }
            // Example: incoming "a" and client "b" give "a,b"; with no incoming value it is just
            // "b".
            final String clientAddress = RequestUtils.getClientAddress(request);
            if (clientAddress != null) {
                final String forwarded = request.getHeader("X-Forwarded-For");
                req.setHeader("X-Forwarded-For",
                    (forwarded != null && forwarded.length() > 0) ?
                    (forwarded + ',' + clientAddress) :
                    clientAddress);
            }
        }
        return req;
    }

    /**
     * Read body from servlet request and return it.
     * 
     * @return a {@link HttpEntity} object.
     * @throws IOException on I/O error.
     */
    protected HttpEntity readBody() throws IOException {
        // Streams the body instead of buffering it, so it can be read only once; a length of -1
        // means unknown.
        final InputStreamEntity body = new InputStreamEntity(
            request.getInputStream(), request.getContentLength());
        body.setContentEncoding(request.getHeader("Content-Encoding"));
        body.setContentType(request.getContentType());
        return body;
    }

    /** Override this method to wrap the response that's received. */
    protected ServletApiResponse wrapResponse(HttpResponse response) {
        return new ServletApiResponse(response);
    }

    /** {@inheritDoc} */
    @Override
    protected ApiResponse parseResponse(HttpResponse response) {
        return wrapResponse(response);
    }

    private HttpServletRequest request;

}
