package app.upload;

import java.io.IOException;

/**
 * Uploads scans and logs to the server and validates upload parameters.
 */
public interface UploadService {

    /**
     * Uploads a scan of an application, and in asynchronous mode its log.
     */
    ScanResponse uploadScan(ScanUploadRequest request) throws IOException;

    /**
     * Uploads a scan whose report goes to an e-mail address, and its log.
     */
    UploadResponse uploadByEmail(EmailUploadRequest request) throws IOException;

    /**
     * Asks the server whether the address and credit code of an e-mail upload are valid.
     */
    UploadResponse validateEmailRequest(EmailUploadRequest request) throws IOException;

    /**
     * Uploads a scan for a bill of materials.
     */
    BomUploadResponse uploadBomScan(BomUploadRequest request) throws IOException;

    /**
     * Asks the server whether it accepts the token of a bill-of-materials upload, and gives its
     * answer.
     */
    String validateBomUpload(BomUploadRequest request) throws IOException;

    /**
     * Uploads a scan to a specific instance.
     */
    BomUploadResponse uploadRiskScan(InstanceScanUploadRequest request) throws IOException;

}
