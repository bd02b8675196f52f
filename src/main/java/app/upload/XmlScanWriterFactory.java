package app.upload;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;

/**
 * Creates XmlScanWriter instances that log to the logger given here.
 */
@Named
@Singleton
public class XmlScanWriterFactory implements ScanWriterFactory {

    private final Logger logger;

    @Inject
    public XmlScanWriterFactory(final Logger logger) {
        this.logger = logger;
    }

    /** Gives a writer of a gzip-compressed file. */
    @Override
    public XmlScanWriter openFile(final File file) throws IOException {
        return new XmlScanWriter(file, logger);
    }

    /** Gives a writer around the given writer. */
    @Override
    public XmlScanWriter wrapWriter(final Writer writer) throws IOException {
        return new XmlScanWriter(writer, logger);
    }

    /** Gives a writer of a gzip-compressed file, as openFile does. */
    @Override
    public XmlScanWriter createFile(final File file) throws IOException {
        return openFile(file);
    }

    /** Gives a writer around the given writer, as wrapWriter does. */
    @Override
    public XmlScanWriter createWriter(final Writer writer) throws IOException {
        return wrapWriter(writer);
    }

}
