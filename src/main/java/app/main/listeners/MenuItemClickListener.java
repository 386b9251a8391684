/*
 * The constructor stores nothing from the activity, and every menu click is left unhandled.
 */
package app.main.listeners;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torlelio.goodiesradio2.MainActivity;

/**
 * The bottom bar menu has no items, so none is handled.
 */
public class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {

    public MenuItemClickListener(MainActivity activity) {

    }

    // Returning false tells the toolbar the item was not handled.
    @Override public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
