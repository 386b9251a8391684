/*
 * Handles a click on one row by keeping the adapter and the row position fixed when the row is
 * bound and looking up the Song from the adapter's current list only when the click happens.
 */
package app.songs.adapter;

import android.view.View;

public class SongClickListener implements View.OnClickListener {
    public final SongAdapter adapter;
    public final int position;

    public SongClickListener(SongAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        SongAdapter.OnSongClickListener l = adapter.listener;
        if (l != null) {
            l.onSongClicked(SongAdapter.getSongs(adapter).get(position));
        }
    }
}
