/*
 * Shows the privacy string with LinkMovementMethod so links inside it can be tapped; its setup is
 * in the two-argument onCreate overload it overrides.
 */
package com.elvadex.ear;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class PrivacyActivity extends CheckPermission  {

	@Override
	protected void onCreate(Bundle savedInstanceState,boolean darkStatusIcons) {
		super.onCreate(savedInstanceState,darkStatusIcons);
		setContentView(R.layout.activity_privacy);
		TextView textView = findViewById(R.id.tv_content);
		textView.setText(R.string.privacy);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
