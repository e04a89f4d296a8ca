package com.elvadex.ear.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import java.util.List;

/**
 * Shows one photo at a time; the user flings to move to the others.
 */
@SuppressWarnings("deprecation")
public class D3Gallery extends Gallery {
    private final PhotoAdapter photos;

    public D3Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        photos = new PhotoAdapter(context, false);
        setAdapter(photos);
    }

    /** Shows the photo at path among images. */
    public void updateView(String path, List<String> images) {
        photos.setPaths(images);
        setSelection(Math.max(0, images.indexOf(path)));
    }
}
