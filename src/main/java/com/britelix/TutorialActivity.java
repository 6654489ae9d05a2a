package com.britelix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Explains in a few lines how a file is sent by link. MainActivity opens it by itself until it has
 * been seen once.
 */
public class TutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		// Marked as seen as soon as it opens, so leaving by Back counts as well.
		BriteLixGlobals.saveToSharedPreferences(this, "IS_TUTORIAL_SHOWN", true);
		findViewById(R.id.btnCloseTutorial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
