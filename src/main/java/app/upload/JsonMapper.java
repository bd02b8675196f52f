package app.upload;

import com.google.gson.Gson;

/**
 * Reads and writes the JSON bodies of server requests.
 */
public final class JsonMapper {

    private static final Gson GSON = new Gson();

    private JsonMapper() {
        // hide constructor
    }

    /**
     * Reads an object of the given type from JSON.
     */
    public static <T> T fromJson(final String json, final Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * Writes an object as JSON.
     */
    public static String toJson(final Object value) {
        return GSON.toJson(value);
    }

}
