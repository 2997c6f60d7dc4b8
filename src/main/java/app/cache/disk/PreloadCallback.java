/*
 * Declares an empty marker interface that PreloadResource extends.
 */
package app.cache.disk;

public interface PreloadCallback {
}
