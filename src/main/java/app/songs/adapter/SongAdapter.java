/*
 * Binds a list of Song objects to list rows: getView inflates or reuses a row, fills the title and
 * description, picks a play-state icon and tint from Song.state, and asks the shared ImageLoader
 * to load the album art. Every load reports to one ImageLoadListener, which shows or hides the
 * row's spinner through setProgressHidden and fades in a URI only the first time it completes. Row
 * clicks go through SongClickListener, which reads the public listener field at click time, so it
 * can be set after rows are bound.
 */
package app.songs.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.media.player.songs.Song;

import com.torlelio.goodiesradio2.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SongAdapter extends BaseAdapter {

    public List<Song> songs;
    public LayoutInflater inflater;

    /**
     * Read by SongClickListener on each click; while null, clicks are ignored.
     */
    public OnSongClickListener listener;

    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions displayOptions;
    public Context context;
    /**
     * One instance serves every row, so its record of loaded URIs covers the whole adapter, not a
     * single row.
     */
    public SimpleImageLoadingListener imageLoadListener = new ImageLoadListener();
    /**
     * Both tints are built once in the constructor and reused on each bind instead of being
     * rebuilt per row.
     */
    public ColorStateList tintNormal;
    public ColorStateList tintActive;

    /**
     * Expects the view to be an ImageView whose parent is a RelativeLayout holding a child with id
     * pg; if any cast or lookup fails, the exception is caught and printed and the spinner is left
     * as it was.
     */
    public static void setProgressHidden(View view, boolean hidden) {
        try {
            ImageView imageView = (ImageView) view;
            RelativeLayout parent = (RelativeLayout) imageView.getParent();
            ProgressBar progressBar = parent.findViewById(R.id.pg);
            progressBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show up in getCount,
     * getView and clicks.
     */
    public SongAdapter(Context ctx,List<Song> songs) {
        this.songs = songs;
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
        tintNormal = ColorStateList.valueOf(ctx.getResources().getColor(R.color.md_black_1000));
        tintActive = ColorStateList.valueOf(ctx.getResources().getColor(R.color.md_blue_grey_500_75));
        // The same placeholder drawable is used while loading, for an empty URI and on failure;
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bg_default_album_art)
                .showImageForEmptyUri(R.drawable.bg_default_album_art)
                .showImageOnFail(R.drawable.bg_default_album_art)

                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int pos) {
        return songs.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }


    //ViewHolder pattern
    public static class ViewHolder {
        /**
         * Looked up once when a row is inflated and stored as the row's tag, so reused rows skip
         * findViewById.
         */
        public ImageView albumArt,playState;
        public TextView title, desc;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder attached.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.inflate_allsongsitem, null);
            holder.albumArt = convertView.findViewById(R.id.img_mediaArt);
            holder.playState = convertView.findViewById(R.id.img_playState);
            holder.title = convertView.findViewById(R.id.text_mediaTitle);
            holder.desc = convertView.findViewById(R.id.text_mediaDesc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Song song = songs.get(pos);

        holder.title.setText(song.title);
        holder.desc.setText(song.desc);

        int ps = song.state;
        Drawable icon;
        ColorStateList tint;
        // State 0 shows the play icon in the normal tint.
        if (ps == 0) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_play);
            tint = tintNormal;
            DrawableCompat.setTintList(icon, tint);
        } else if (ps == 2) {
            // State 2 shows the equalizer in the active tint without starting its animation.
            icon = ContextCompat.getDrawable(context, R.drawable.equalizer);
            tint = tintActive;
            DrawableCompat.setTintList(icon, tint);
        } else if (ps == 3) {
            // State 3 starts the equalizer animation, which needs that drawable to be an
            // AnimationDrawable or the cast throws.
            icon = ContextCompat.getDrawable(context, R.drawable.equalizer);
            tint = tintNormal;
            DrawableCompat.setTintList(icon, tint);
            ((AnimationDrawable) icon).start();
        } else {
            // Any other state, 1 included, falls back to the play icon in the normal tint.
            icon = ContextCompat.getDrawable(context, R.drawable.ic_play);
            tint = tintNormal;
            DrawableCompat.setTintList(icon, tint);
        }
        holder.playState.setImageDrawable(icon);
        String uri = song.albumArt;
        imageLoader.displayImage(uri, holder.albumArt, displayOptions,imageLoadListener);
        // A fresh listener is attached on each bind, so a recycled row clicks through to its
        // current position, not the one it was first built for.
        convertView.setOnClickListener(new SongClickListener(SongAdapter.this, pos));
        return convertView;
    }

    /**
     * Static accessor that SongClickListener uses to resolve a position to a Song when a click
     * happens.
     */
    public static List<Song> getSongs(SongAdapter adapter) {
        return adapter.songs;
    }


    //interface


    public interface OnSongClickListener{
        void onSongClicked(Song song);
    }

    private class ImageLoadListener extends SimpleImageLoadingListener {

        /**
         * Remembers URIs that already completed once, so only the first display of each fades in.
         * Entries are never removed.
         */
        public final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            setProgressHidden(view,false);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            setProgressHidden(view,true);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

            if (bitmap != null) {
                ImageView imageView = (ImageView) view;
                // contains scans the linked list in order, so each check grows with the number of
                // distinct URIs already loaded.
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 200);
                    loadedUris.add(imageUri);
                }
            }

            // The spinner is hidden even when the bitmap is null; only the fade-in is skipped.
            setProgressHidden(view,true);

        }


    }


}
