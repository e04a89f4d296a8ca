package com.elvadex.ear.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The album's grid: a thumbnail for each photo.
 */
public class GridView extends android.widget.GridView {
    private final List<Filez> files = new ArrayList<>();

    /** A photo in the album. */
    public static class Filez implements Parcelable {
        public String path;

        public Filez(String path) {
            this.path = path;
        }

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
        setAdapter(new Thumbnails());
    }

    public void setFiles(List<Filez> photos) {
        files.clear();
        files.addAll(photos);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public Filez getFile(int position) {
        return files.get(position);
    }

    /** Decodes a photo at about size pixels on its longer side. */
    static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / size);
        return BitmapFactory.decodeFile(path, options);
    }

    private class Thumbnails extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            int size = getResources().getDisplayMetrics().widthPixels / 3;
            image.setLayoutParams(new AbsListView.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(decode(files.get(position).path, size));
            return image;
        }
    }
}
