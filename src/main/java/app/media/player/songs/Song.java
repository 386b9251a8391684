/*
 * A plain holder with public fields. ProgressTracker plays streamUrl and matches songs by
 * reference, and the notification shows title and album.
 */
package app.media.player.songs;

/**
 * One station of the music player's list. duration is whole seconds as text; state holds the
 * playback code the player last reported for it (0 none, 2 paused, 3 playing).
 */
public class Song {
    public String id;
    public String streamUrl;
    public String title;
    public String desc;
    public String album;
    public String artist;
    public String duration;
    public String albumArt;
    public int state;
}
