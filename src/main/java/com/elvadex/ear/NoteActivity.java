/*
 * Help screen opened from settings; onBack simply finishes the activity.
 */
package com.elvadex.ear;

import android.os.Bundle;
import android.view.View;

public class NoteActivity extends CheckPermission  {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,true);
		setContentView(R.layout.activity_note);

	}

	public void onBack(View v) {
		finish();
	}

}
