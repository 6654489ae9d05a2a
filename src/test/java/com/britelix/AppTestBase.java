package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.britelix.stubs.HeapPoolFactory;
import com.britelix.stubs.ReplacementServer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The host's part for the tests: the replacement server, Fresco on heap memory, and a wait that
 * lets the app's background work and main-thread callbacks run. Native graphics, as on a phone:
 * Fresco decodes into the bitmap it hands BitmapFactory, which only native graphics honours.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	/**
	 * The class reads as the app under test; each test gets it fresh from the runner.
	 */
	protected Application app;
	protected ReplacementServer server;

	@Before
	public void startHost() {
		app = RuntimeEnvironment.getApplication();
		server = ReplacementServer.start();
		// Fresco is set up again for each test with the new application, after the server is up,
		// so the image loads of earlier tests do not carry over.
		Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setPoolFactory(new HeapPoolFactory()).build());
		// AppCompat's tint resources inflate drawables through the system class loader; one
		// inflation from the application first puts the default progress drawable in the cache.
		new ProgressBar(app);
	}

	/** The running services stop while their application is still there, as they stop with the app's process. */
	@After
	public void stopServices() {
		// A service that the test never started has no shared instance, so it is skipped.
		if (BriteLixAccessibilityService.getSharedInstance() != null) {
			BriteLixAccessibilityService.getSharedInstance().onDestroy();
		}
		if (DownloaderService.getSharedInstance() != null) {
			DownloaderService.getSharedInstance().onDestroy();
		}
	}

	/** Registers the device with the server, as the app does on its first start. */
	protected void registerDevice() throws Exception {
		DeviceRegistrar.registerDeviceIfNotRegistered(app);
		// Registration finishes on a background thread with a main-thread callback, so the wait
		// must run the looper.
		waitUntil(20, () -> DeviceRegistrar.isDeviceRegistered(app));
	}

	/** Registers the device and signs in on the server's page as the browser would, then marks Drive connected. */
	protected void registerAndConnect(String email) throws Exception {
		registerDevice();
		// The sign-in page is keyed by the device's unique id, so the device must be registered
		// first; the email is the account the server signs in.
		String signIn = BriteLixAPI.GOOGLE_O_AUTH_URL.replace("@uniqueId@", DeviceRegistrar.getDeviceUniqueId(app)) + "?email=" + email;
		java.net.HttpURLConnection browser = (java.net.HttpURLConnection) new java.net.URL(signIn).openConnection();
		// Redirects are not followed, so the server's answer to the sign-in is the one checked.
		browser.setInstanceFollowRedirects(false);
		// The sign-in is taken as done only when the server answers with a redirect.
		assertEquals(302, browser.getResponseCode());
		DeviceRegistrar.setDeviceAsConnectedWithGoogleDrive(app);
	}

	/** A file of the given size with random bytes, on the phone's storage. */
	protected File randomFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeded with the size: two files of the same size have the same bytes in every run.
		new Random(size).nextBytes(bytes);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/** A real JPEG photo on the phone's storage, as a camera would leave it. */
	protected File photoFile(String name) throws Exception {
		return photoFile(name, android.graphics.Color.rgb(30, 120, 200));
	}

	/** A real JPEG photo of one colour on the phone's storage. */
	protected File photoFile(String name, int colour) throws Exception {
		// A 640x480 image of one colour, compressed at quality 90.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	protected void waitUntil(int seconds, Callable<Boolean> condition) throws Exception {
		// The deadline is a long, so the product of seconds and 1000 does not overflow an int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Runs the main-thread callbacks queued so far before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Gives the app's background threads time between checks.
			Thread.sleep(50);
		}
		// One last check after the deadline: a condition met during the final sleep still passes.
		assertTrue("condition not met in " + seconds + " s", condition.call());
	}
}
