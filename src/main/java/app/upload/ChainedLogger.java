/*
 * Forms a chain of loggers in which each call is passed on to the next logger, if one is set.
 * Subclasses can override any of these methods to handle a call before or instead of forwarding
 * it.
 */
package app.upload;

public abstract class ChainedLogger {

    protected final int priority;

    /**
     * The next logger in the chain, may be {@code null}.
     */
    protected ChainedLogger next;

    public ChainedLogger(int priority) {
        this(priority, null);
    }

    public ChainedLogger(int priority, ChainedLogger next) {
        this.priority = priority;
        this.next = next;
    }

    /**
     * With no next logger the item is dropped silently, and the same holds for the other void
     * methods.
     */
    public void log(String className, Object item) {
        if (next != null) {
            next.log(className, item);
        }
    }

    public void log(String level, String className, String details) {
        if (next != null) {
            next.log(level, className, details);
        }
    }

    public ChainedLogger withValue(String key, String value) {
        if (next != null) {
            return next.withValue(key, value);
        }
        // At the end of the chain no logger takes the value, so callers get null and must check
        // for it before chaining further calls; withTag behaves the same.
        return null;
    }

    public ChainedLogger withTag(String tag) {
        if (next != null) {
            return next.withTag(tag);
        }
        return null;
    }

    public void flush() {
        if (next != null) {
            next.flush();
        }
    }

}
