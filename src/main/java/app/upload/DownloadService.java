package app.upload;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Fetches reports and REST resources from the server.
 */
public interface DownloadService {

    /**
     * Writes the report of a scan to the stream, polling while it is pending.
     */
    void download(ReportRequest request, OutputStream download) throws IOException, InterruptedException;

    /**
     * Fetches a REST resource.
     */
    DataResponse fetchResource(DataRequest request) throws IOException;

}
