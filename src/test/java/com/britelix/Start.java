package com.britelix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the app as a device starts it, with Robolectric as the host. The replacement
 * server is up (AppTestBase), Robolectric has created MyApplication from the manifest, and the
 * launcher activity starts from its MAIN/LAUNCHER intent; the main screen is saved as a PNG and the
 * texts it shows are printed. Not a test: surefire runs it only when asked for by name.
 */
public class Start extends AppTestBase {
	@Test
	public void start() throws Exception {
		// The launcher intent comes from the manifest's MAIN/LAUNCHER filter, as on a device.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The main screen is captured only after registration, so it shows the registered state.
		waitUntil(20, () -> DeviceRegistrar.isDeviceRegistered(app));
		View root = activity.getWindow().getDecorView();
		// setup() has laid the window out; a zero width or height would make createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// Relative to the working directory, the project folder under Maven.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen (" + activity.getClass().getSimpleName() + ") saved as " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Only shown TextViews with text are printed; hidden groups are still walked, but their
		// texts fail isShown.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
