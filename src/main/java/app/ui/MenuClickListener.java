/*
 * Toolbar menu listener. Its constructor keeps nothing and its switch has only a default branch,
 * so every click returns false and the item stays unhandled.
 */
package app.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torlelio.goodiesradio2.activities.MainActivity;

public class MenuClickListener implements Toolbar.OnMenuItemClickListener {

    public MenuClickListener(MainActivity activity) {

    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return false;
        }
    }
}
