package app.upload;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public final class RequestUtils {

    public static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";

    private RequestUtils() {
        // hide constructor
    }

    /**
     * Falls back to "anonymous" when there is no principal or it has no name.
     */
    public static String getUserName(HttpServletRequest request) {
        String name = null;
        Principal principal = request.getUserPrincipal();
        if (principal != null) {
            name = principal.getName();
        }
        return (name != null) ? name : "anonymous";
    }

    public static String getClientAddress(HttpServletRequest request) {
        String client = null;
        // The first X-Forwarded-For entry that parses as an address wins. Otherwise the direct
        // peer address is used.
        String forwardedFor = request.getHeader(FORWARDED_FOR_HEADER);
        if ((forwardedFor != null) && (forwardedFor.length() > 0)) {
            // Whitespace around the commas is dropped, so entries come out trimmed.
            String[] addrs = forwardedFor.split("\\s*,\\s*");
            client = firstIpAddress(addrs);
        }
        return (client != null) ? client : request.getRemoteAddr();
    }

    static String firstIpAddress(String... addresses) {
        if (addresses != null) {
            for (String addr : addresses) {
                try {
                    // Host-name entries are resolved through DNS. If one resolves, it is returned
                    // as written.
                    InetAddress ip = InetAddress.getByName(addr);
                    if (ip instanceof Inet4Address || ip instanceof Inet6Address) {
                        return addr;
                    }
                } catch (UnknownHostException e) {
                    // nextAddress
                }
            }
        }
        // Null means no entry was usable, and the caller falls back to the remote address.
        return null;
    }

}
