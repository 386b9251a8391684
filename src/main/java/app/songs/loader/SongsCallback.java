/*
 * Marker interface with no methods; SongLoaderTask stores its callback as this type and casts it
 * to SongsHost before use.
 */
package app.songs.loader;

public interface SongsCallback {
}
