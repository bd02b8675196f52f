package app.upload;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public final class RequestUtils {

    public static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";

    /** An IPv4 or IPv6 address literal, which InetAddress parses without a DNS look-up. */
    private static final Pattern ADDRESS_LITERAL =
        Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)|[0-9A-Fa-f]*:.*");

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
        // When the direct peer is a trusted proxy, the first X-Forwarded-For entry that parses as an
        // address wins. Otherwise the direct peer address is used.
        String forwardedFor = request.getHeader(FORWARDED_FOR_HEADER);
        if ((forwardedFor != null) && (forwardedFor.length() > 0) && isTrustedProxy(request.getRemoteAddr())) {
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
                    // Only address literals are parsed, so no entry leads to a DNS look-up; host
                    // names and empty entries are skipped. An address is returned as written.
                    InetAddress ip = ADDRESS_LITERAL.matcher(addr).matches() ? InetAddress.getByName(addr) : null;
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

    /**
     * Only a peer on this host or the local network is taken as a proxy whose X-Forwarded-For
     * entries are trusted.
     */
    static boolean isTrustedProxy(String remoteAddr) {
        try {
            InetAddress ip = ((remoteAddr != null) && ADDRESS_LITERAL.matcher(remoteAddr).matches())
                ? InetAddress.getByName(remoteAddr) : null;
            return (ip != null) && (ip.isLoopbackAddress() || ip.isSiteLocalAddress() || ip.isLinkLocalAddress());
        } catch (UnknownHostException e) {
            return false;
        }
    }

}
