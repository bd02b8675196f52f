/*
 * Declares how XmlScanWriter instances are obtained, two methods from a File and two from an
 * existing Writer.
 */
package app.upload;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

public interface ScanWriterFactory {

    XmlScanWriter openFile(final File file) throws IOException;

    XmlScanWriter wrapWriter(final Writer writer) throws IOException;

    XmlScanWriter createFile(final File file) throws IOException;

    XmlScanWriter createWriter(final Writer writer) throws IOException;
}
