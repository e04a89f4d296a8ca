/*
 * Shows the album as a grid of thumbnails through a PhotoAdapter in thumbnail mode. It also turns
 * a grid position into a Filez, a parcelable wrapper around one photo path, so a tapped photo can
 * travel in an Intent extra. getFile reads the adapter's path list by position, so it only sees
 * what the last setFiles call gave.
 */
package com.elvadex.ear.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import java.util.List;

/**
 * The album's grid: a thumbnail for each photo.
 */
public class GridView extends android.widget.GridView {
    private final PhotoAdapter photos;

    /** A photo in the album. */
    public static class Filez implements Parcelable {
        public String path;

        public Filez(String path) {
            this.path = path;
        }

        /**
         * Reads the single string in the same order that writeToParcel writes it.
         */
        protected Filez(Parcel in) {
            path = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Filez> CREATOR = new Creator<Filez>() {
            @Override
            public Filez createFromParcel(Parcel in) {
                return new Filez(in);
            }

            @Override
            public Filez[] newArray(int size) {
                return new Filez[size];
            }
        };
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The true flag selects square, center-cropped cells a third of the screen wide.
        photos = new PhotoAdapter(context, true);
        setAdapter(photos);
    }

    /** Shows these photo files. */
    public void setFiles(List<String> paths) {
        photos.setPaths(paths);
    }

    /**
     * A position outside the current path list throws IndexOutOfBoundsException from the list
     * lookup.
     */
    public Filez getFile(int position) {
        return new Filez(photos.paths.get(position));
    }
}
