package app.upload;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource fetched from the server: its status, some of its headers and its data.
 */
public class DataResponse {

    private int statusCode;

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private byte[] data;

    /**
     * Gets the HTTP status of the response.
     *
     * @return The status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Sets the HTTP status of the response.
     *
     * @param statusCode The status code.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Gets a header of the response.
     *
     * @param name The header name.
     * @return The value or {@code null} if the header was not kept.
     */
    public String getHeader(String name) {
        return headers.get(name);
    }

    /**
     * Sets a header of the response.
     *
     * @param name The header name.
     * @param value The value.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Gets the data of the response.
     *
     * @return The body bytes.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the data of the response.
     *
     * @param data The body bytes.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

}
