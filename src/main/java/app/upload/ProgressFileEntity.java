/*
 * Wraps a file as an HTTP request body that is streamed in 32 KB blocks and reports progress to an
 * optional listener after each block. The uploader uses it as the body of its PUT requests.
 */
package app.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

class ProgressFileEntity extends FileEntity {

    private final FileUploadRequest.UploadProgressListener progressListener;

    public ProgressFileEntity(File file, String contentType, FileUploadRequest.UploadProgressListener progressListener) {
        super(file, contentType);

        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        InputStream in = new FileInputStream(this.file);
        try {
            // total is the size in kB rounded up, while current counts bytes. For a 3000-byte
            // file, total is (3000 + 1023) / 1024 = 3 and current ends at 3000, so listeners must
            // not compare the two as the same unit.
            long total = (file.length() + 1023) / 1024;
            long current = 0;
            byte[] tmp = new byte[32768];
            for (int numRead; (numRead = in.read(tmp)) != -1;) {
                out.write(tmp, 0, numRead);
                current += numRead;
                if (progressListener != null) {
                    progressListener.onProgress(current, total);
                }
            }
            out.flush();
        } finally {
            // The file stream is closed even when a write or a listener call fails; the output
            // stream is not closed here.
            in.close();
        }
    }

}
