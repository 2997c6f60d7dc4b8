package app.cache.disk;

import java.io.Closeable;

/**
 * Adds nothing to Closeable; it exists only as a distinct type.
 */
public interface ClosableResource extends Closeable {
}
