package app.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Facts about this client library.
 */
public final class ClientInfo {

    private ClientInfo() {
        // hide constructor
    }

    /**
     * Gets the version of this library, which the build writes into version.properties.
     */
    public static String getVersion() {
        final Properties properties = new Properties();
        try (InputStream in = ClientInfo.class.getResourceAsStream("version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties.getProperty("version");
    }

}
