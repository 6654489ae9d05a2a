package com.britelix;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Keeps the application context for code that has none, starts Fresco before any screen, and saves
 * uncaught exceptions so ExceptionManager can post them on the next start.
 */
public class MyApplication extends Application {

	private static Context sharedApplicationContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so the rest of onCreate and the handler below already find it.
		sharedApplicationContext = getApplicationContext();
		Fresco.initialize(this);

		// The saved handler is still called after the exception is stored, so the platform's usual
		// crash handling and process end go on as before.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ExceptionManager.setLatestUnCaughtExceptionDetails(sharedApplicationContext, ex, "Uncaught in thread : " + thread.getName());
				if (previousHandler != null)
					previousHandler.uncaughtException(thread, ex);
			}
		});
		// The process dies after an uncaught exception, so the one saved then is posted here.
		try {
			// A failed post is only printed; it must not stop the app from starting.
			ExceptionManager.postLastSavedExceptionToServerAndClear(sharedApplicationContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Context getSharedApplicationContext() {
		return sharedApplicationContext;
	}

	/**
	 * Reports a new installed version to the ERP server. DeviceRegistrar saves the version under
	 * "APP_VERSION_SHARED_PREFS" only once the server accepts it, so a failed report is retried on
	 * the next start. Skipped until the device has a unique id.
	 */
	public static void checkAndUpdateAppUpdatedInErp(Context context) {
		if (DeviceRegistrar.isDeviceRegistered(context)) {
			try {
				String installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				String savedVersion = BriteLixGlobals.getStringFromSharedPreferences(context, "APP_VERSION_SHARED_PREFS", null);
				// With no saved version, the installed one never matches, so a first start reports
				// too.
				if (!TextUtils.equals(installedVersion, savedVersion))
					DeviceRegistrar.updateDeviceUpdatedInfoInErp(context);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
