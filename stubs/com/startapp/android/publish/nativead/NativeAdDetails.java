// Stand-in for the StartApp ad SDK (not served by any registry): the details of a native ad.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public interface NativeAdDetails {
	String getTitle();

	String getInstalls();

	Bitmap getImageBitmap();

	float getRating();

	void sendImpression(Context context);

	void sendClick(Context context);
}
