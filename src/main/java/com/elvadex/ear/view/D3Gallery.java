package com.elvadex.ear.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one photo at a time; the user flings to move to the others.
 */
@SuppressWarnings("deprecation")
public class D3Gallery extends Gallery {
    private final List<String> images = new ArrayList<>();

    public D3Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new Photos());
    }

    /** Shows the photo at path among images. */
    public void updateView(String path, List<String> images) {
        this.images.clear();
        this.images.addAll(images);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        setSelection(Math.max(0, this.images.indexOf(path)));
    }

    private class Photos extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(GridView.decode(images.get(position), getResources().getDisplayMetrics().widthPixels));
            image.setTag(images.get(position));
            return image;
        }
    }
}
