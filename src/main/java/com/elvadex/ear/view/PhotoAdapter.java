/*
 * Backs both the album grid and the gallery. It keeps its own copy of a list of file paths and,
 * for each position, decodes that file into a reused or new ImageView. The thumbnails flag, fixed
 * at construction, picks either square cells a third of the screen wide with center cropping, or
 * full-size cells fitted inside. Decoding is subsampled toward the cell size to keep bitmaps
 * small.
 */
package com.elvadex.ear.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo files as image views: square thumbnails for the album's grid, whole pictures for the
 * gallery.
 */
class PhotoAdapter extends BaseAdapter {
    private final Context context;
    private final boolean thumbnails;
    /**
     * GridView.getFile reads this list directly by position, so its order is the order shown.
     */
    final List<String> paths = new ArrayList<>();

    PhotoAdapter(Context context, boolean thumbnails) {
        this.context = context;
        this.thumbnails = thumbnails;
    }

    void setPaths(List<String> photos) {
        // Copies the caller's list rather than keeping it, so later changes to that list reach the
        // adapter only through another setPaths call.
        paths.clear();
        paths.addAll(photos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        if (thumbnails) {
            // On a 1080-pixel-wide screen each cell is 360 by 360, so three fit across a row.
            image.setLayoutParams(new AbsListView.LayoutParams(width / 3, width / 3));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        image.setImageBitmap(decode(paths.get(position), thumbnails ? width / 3 : width));
        return image;
    }

    /** Decodes a photo at about size pixels on its longer side. */
    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode fills only outWidth and outHeight and returns no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        // The sample size is the longer side divided by the target, but at least 1. For example,
        // an 1800 by 1200 photo for a 360-pixel thumbnail asks for 1800 / 360 = 5, while a photo
        // smaller than the target gets 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / size);
        return BitmapFactory.decodeFile(path, options);
    }
}
