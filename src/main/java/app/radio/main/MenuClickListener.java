/*
 * Holds MusicActivity without using it; onMenuItemClick ignores which item was tapped and always
 * reports false.
 */
package app.radio.main;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torlelio.goodiesradio2.MusicActivity;

/**
 * Handles no menu items: bottom_bar_menu has none.
 */
public class MenuClickListener implements Toolbar.OnMenuItemClickListener {

    public final MusicActivity activity;

    public MenuClickListener(MusicActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        // Returning false tells the toolbar the item was not handled.
        return false;
    }
}
