package app.upload;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the URLs of server requests.
 */
public final class UrlUtils {

    private UrlUtils() {
        // hide constructor
    }

    /**
     * Joins the base and the parts with exactly one '/' between two pieces. Example: "http://h/",
     * "/log/" and "7" give "http://h/log/7".
     */
    public static String appendPath(final String base, final String... parts) {
        final StringBuilder url = new StringBuilder(base);
        for (final String part : parts) {
            while ((url.length() > 0) && (url.charAt(url.length() - 1) == '/')) {
                url.setLength(url.length() - 1);
            }
            url.append('/').append(part.replaceFirst("^/+", ""));
        }
        return url.toString();
    }

    /**
     * Percent-encodes one path segment in UTF-8, '/' and space included.
     */
    public static String encodeSegment(final String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Builds a query from key and value pairs, leaving out the pairs whose value is {@code null}.
     * Example: "a", "1", "b", null give "?a=1"; only {@code null} values give "".
     */
    public static String buildQuery(final String... keysAndValues) {
        final StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                query.append((query.length() == 0) ? '?' : '&').append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }

    /**
     * Gives the URL with its scheme, host and port taken from the base, or {@code null} for
     * {@code null}.
     */
    public static String replaceBase(final String url, final String base) {
        if (url == null) {
            return null;
        }
        final URI uri = URI.create(url);
        final URI baseUri = URI.create(base);
        return baseUri.getScheme() + "://" + baseUri.getRawAuthority() + uri.getRawPath()
            + ((uri.getRawQuery() != null) ? "?" + uri.getRawQuery() : "");
    }

    /**
     * Joins the query parts with '&' behind a '?', or gives "" for none.
     */
    public static String concat(final String... parts) {
        return (parts.length == 0) ? "" : "?" + String.join("&", parts);
    }

}
