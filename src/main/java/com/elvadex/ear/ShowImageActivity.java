/*
 * Full-screen viewer that needs a Parcelable GridView.Filez under the intent extra "value". It
 * passes that item's path and Configuration.images to the D3Gallery and then sets the brightness
 * through BrightnessUtil.
 */
package com.elvadex.ear;

import android.os.Bundle;
import android.view.View;

import com.elvadex.ear.tools.BrightnessUtil;
import com.elvadex.ear.tools.Configuration;
import com.elvadex.ear.view.D3Gallery;
import com.elvadex.ear.view.GridView;

public class ShowImageActivity extends CheckPermission  {
	 @Override
	    protected void onCreate(Bundle outState) {
	        super.onCreate(outState,false);
		 setContentView(R.layout.activity_show_photo);
		 // Without a "value" extra this is null and the next call fails.
		 GridView.Filez bigImage = this.getIntent().getParcelableExtra("value");
		 D3Gallery gallery=  this.findViewById(R.id.gallery);
		 gallery.updateView(  bigImage.path,  Configuration.images);
		 BrightnessUtil.SetSystemLight(204,this);
	 }

	public void onBack(View v) {
		finish();
	}

}
