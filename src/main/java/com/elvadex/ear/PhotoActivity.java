/*
 * Shows the .jpg files in Configuration.PATH_IMAGE in a grid and opens the tapped one in
 * ShowImageActivity, passed as the "value" extra. The list is rebuilt in onResume, so photos added
 * or removed while the screen was away appear when it returns.
 */
package com.elvadex.ear;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvadex.ear.tools.Configuration;
import com.elvadex.ear.view.GridView;

import java.io.File;
import java.util.Arrays;

/**
 * The album: the photos in Configuration.PATH_IMAGE, newest first; a tap opens the photo in
 * ShowImageActivity.
 */
public class PhotoActivity extends CheckPermission {
    private GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.activity_photo);
        grid = findViewById(R.id.grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PhotoActivity.this, ShowImageActivity.class);
                intent.putExtra("value", grid.getFile(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        File[] files = new File(Configuration.PATH_IMAGE).listFiles();
        // Configuration.images is shared and static; clearing it first leaves only this scan's
        // paths.
        Configuration.images.clear();
        // listFiles returns null when the folder is missing or unreadable; the grid then shows an
        // empty list.
        if (files != null) {
            // Names compared as strings, descending: "b.jpg" comes before "a.jpg".
            Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
            for (File file : files) {
                // The match is case-sensitive, so "x.JPG" is left out.
                if (file.getName().endsWith(".jpg")) {
                    Configuration.images.add(file.getPath());
                }
            }
        }
        grid.setFiles(Configuration.images);
    }
}
