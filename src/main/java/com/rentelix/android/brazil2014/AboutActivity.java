/*
 * Shows the about text from resources with the result of getClientVersion appended after a blank
 * line.
 */
package com.rentelix.android.brazil2014;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the about text and the app's version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView about = (TextView) findViewById(R.id.about_application);
		// The version line is built here at creation, so it is not updated while the screen stays
		// open.
		about.setText(getString(R.string.about_application) + "\n\nVersion " + getClientVersion());
	}
}
