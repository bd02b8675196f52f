/*
 * Checks that a ChainedLogger built with a next logger passes each kind of call on to it. Recorder
 * is the end of the chain: it notes each call as a string and then hands the call to
 * ChainedLogger's own handling. The test drives an anonymous head logger and compares the notes,
 * in call order, with the calls made.
 */
package app.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChainedLoggerTest {

    /** The end of a chain, which records what reaches it. */
    static final class Recorder extends ChainedLogger {
        final List<String> calls = new ArrayList<>();

        Recorder() {
            super(2);
        }

        @Override
        public void log(String className, Object item) {
            calls.add("log " + className + " " + item);
            super.log(className, item);
        }

        @Override
        public void log(String level, String className, String details) {
            calls.add(level + " " + className + " " + details);
            super.log(level, className, details);
        }

        @Override
        public ChainedLogger withValue(String key, String value) {
            calls.add("value " + key + "=" + value);
            return super.withValue(key, value);
        }

        @Override
        public ChainedLogger withTag(String tag) {
            calls.add("tag " + tag);
            return super.withTag(tag);
        }

        @Override
        public void flush() {
            calls.add("flush");
            super.flush();
        }
    }

    @Test
    void forwardsEveryCallToTheEndOfTheChain() {
        final Recorder end = new Recorder();
        // An anonymous subclass is enough for the head, since it overrides nothing and only has to
        // forward to end.
        final ChainedLogger head = new ChainedLogger(1, end) { };

        head.log("a.B", 42);
        head.log("WARN", "a.B", "details");
        // The head's withValue and withTag give null here even though end's own calls go on to
        // ChainedLogger, so the test pins that return value.
        assertNull(head.withValue("k", "v"));
        assertNull(head.withTag("t"));
        head.flush();

        // One list shows both that each call arrived exactly once and that the calls arrived in
        // the order they were made.
        assertEquals(List.of("log a.B 42", "WARN a.B details", "value k=v", "tag t", "flush"), end.calls);
    }

}
