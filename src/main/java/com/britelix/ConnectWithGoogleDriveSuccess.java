/*
 * Screen shown after Google Drive is connected. On each resume it records the connection, shows a
 * toast, clears the two ShareItemManager flags and closes. Unless the finish-only flag was set, it
 * also opens the main activity on its live-shares page.
 */
package com.britelix;

import android.app.Activity;
import android.os.Bundle;

public class ConnectWithGoogleDriveSuccess extends Activity {
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_connect_with_google_drive_success);
}
@Override
protected void onResume() {
	
	super.onResume();
	DeviceRegistrar.setDeviceAsConnectedWithGoogleDrive(this);
	BriteLixGlobals.showLongToast(this,"Connected with google drive. You can start sending files now");

	if(ShareItemManager.justFinishActivityInsteadOfOpeningAnyOtherActivityOnConnectWithGoogleDriveSuccess){
		// The flag is cleared before finishing, so a later success screen opens the main activity
		// again.
		ShareItemManager.justFinishActivityInsteadOfOpeningAnyOtherActivityOnConnectWithGoogleDriveSuccess = false;
		ShareItemManager.openMainActivityOnConnectWithGoogleDriveSuccess = false;
		finish();
	}
	else {
		BriteLixGlobals.openMainActivity(getApplicationContext(),MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES);
		ShareItemManager.openMainActivityOnConnectWithGoogleDriveSuccess = false;
		finish();
	}

}

}
