// Stand-in for the StartApp ad SDK (not served by any registry): an ad service that answers, later on
// the main thread as the SDK does, with as many plain ads as the preferences ask for: a title, an
// install count, a rating and a solid-colour icon of the asked size. Impressions and clicks go
// nowhere and show nothing; clicks are only counted.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {
	public static int clicks;
	private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<NativeAdDetails>();

	public StartAppNativeAd(Context context) {
	}

	/**
	 * Always succeeds in this stub, unlike the StartApp SDK, which fetches ads over the network
	 * and can report failure.
	 */
	public void loadAd(final NativeAdPreferences preferences, final AdEventListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				nativeAds.clear();
				for (int i = 1; i <= preferences.adsNumber; i++) {
					nativeAds.add(new PlainAd("Sample app " + i, preferences.imageSize.pixels));
				}
				listener.onReceiveAd(StartAppNativeAd.this);
			}
		});
	}

	public ArrayList<NativeAdDetails> getNativeAds() {
		return nativeAds;
	}

	private static class PlainAd implements NativeAdDetails {
		private final String title;
		private final Bitmap icon;

		PlainAd(String title, int size) {
			this.title = title;
			icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			icon.eraseColor(Color.rgb(255, 152, 0));
		}

		public String getTitle() {
			return title;
		}

		public String getInstalls() {
			return "10,000+";
		}

		public Bitmap getImageBitmap() {
			return icon;
		}

		public float getRating() {
			return 4.5f;
		}

		public void sendImpression(Context context) {
		}

		public void sendClick(Context context) {
			clicks++;
		}
	}
}
