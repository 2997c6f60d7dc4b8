/*
 * Joins PreloadState, PreloadCallback and Closeable; adds no methods, so implementers supply only
 * close().
 */
package app.cache.disk;

import java.io.Closeable;

public interface PreloadResource extends PreloadState, PreloadCallback, Closeable {
}
