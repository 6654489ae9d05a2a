package com.britelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.google.api.services.drive.model.About;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The quick-send overlay, auto-paste, link taps and start-up of the service inside the messenger. */
@Config(shadows = AccessibilityServiceTest.ShadowWindowContent.class)
public class AccessibilityServiceTest extends AppTestBase {
	/**
	 * The package name the tests give every messenger event.
	 */
	private static final String MESSENGER = "com.whatsapp";
	/**
	 * Paste action id, looked for among the actions the input field records.
	 */
	private static final int ACTION_PASTE = 32768;

	/**
	 * The system answers a service's search of the window content by view id; under the host the
	 * search walks the nodes the test built.
	 */
	@Implements(AccessibilityNodeInfo.class)
	public static class ShadowWindowContent extends ShadowAccessibilityNodeInfo {
		@RealObject AccessibilityNodeInfo self;

		@Implementation
		protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
			List<AccessibilityNodeInfo> found = new ArrayList<AccessibilityNodeInfo>();
			// Depth-first from this node, the node itself included, so a root with the id is found
			// too.
			collect(self, viewId, found);
			return found;
		}

		private static void collect(AccessibilityNodeInfo node, String viewId, List<AccessibilityNodeInfo> found) {
			if (viewId.equals(node.getViewIdResourceName())) found.add(node);
			for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), viewId, found);
		}
	}

	private BriteLixAccessibilityService service;
	/**
	 * Polled through waitUntil by tests that need the background registration with the test server
	 * to finish.
	 */
	private final Callable<Boolean> registered = new Callable<Boolean>() {
		public Boolean call() {
			return DeviceRegistrar.isDeviceRegistered(app);
		}
	};

	/**
	 * These statics outlive a single test. Resetting them keeps one test's flags from leaking into
	 * the next.
	 */
	@Before
	public void resetStatics() {
		MainActivity.isEnableAccessibilityServiceSettingsWindowOpenedFromHere = false;
		ShareItemManager.isGooglePlayListingOpenedAlready = false;
	}

	private void connect() {
		service = Robolectric.setupService(BriteLixAccessibilityService.class);
		service.onServiceConnected();
		// Runs the work onServiceConnected posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AccessibilityNodeInfo node(String className, String viewId, CharSequence text, AccessibilityNodeInfo... children) {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		node.setClassName(className);
		node.setViewIdResourceName(viewId);
		node.setText(text);
		for (AccessibilityNodeInfo child : children) shadowOf(node).addChild(child);
		return node;
	}

	private void feed(int type, String packageName, String className, AccessibilityNodeInfo source, String... texts) {
		AccessibilityEvent event = AccessibilityEvent.obtain(type);
		event.setPackageName(packageName);
		event.setClassName(className);
		for (String text : texts) event.getText().add(text);
		if (source != null) shadowOf(event).setSourceNode(source);
		service.onAccessibilityEvent(event);
		// Each event's posted work is done before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openWindow(String packageName, String className, String... texts) {
		feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, packageName, className, null, texts);
	}

	private void tapAttach() {
		// Only the content description "Attach" marks this as the attach button; it has no view
		// id.
		AccessibilityNodeInfo attach = node("android.widget.ImageButton", null, null);
		attach.setContentDescription("Attach");
		feed(AccessibilityEvent.TYPE_VIEW_CLICKED, MESSENGER, "android.widget.ImageButton", attach);
	}

	private View overlay() {
		List<View> views = ((ShadowWindowManagerImpl) shadowOf(service.windowManager)).getViews();
		// The overlay is the attached window holding the item-type grid. Null if there is none,
		// which makes overlayShown throw.
		for (View view : views) if (view.findViewById(R.id.gvOverlayItemTypes) != null) return view;
		return null;
	}

	private boolean overlayShown() {
		// The view's visibility and the manager's flag must both say shown.
		return overlay().getVisibility() == View.VISIBLE && service.shareItemManager.isShareItemMenuOverlayVisible;
	}

	private void rotate(String orientation) {
		RuntimeEnvironment.setQualifiers(orientation);
		// The service learns of the rotation only through this broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void connectDrive(long used, long total) {
		BriteLixGlobals.saveToSharedPreferences(app, ShareItemManager.IS_CONNECTED_TO_GOOGLE_DRIVE, true);
		BriteLixGlobals.saveGoogleDriveDetailsToSharedPrefs(app, new About().setQuotaBytesUsed(used).setQuotaBytesTotal(total));
	}

	private Intent nextActivity() {
		// Also takes the entry off the queue. Tests call it once beforehand to discard earlier
		// starts.
		return shadowOf(app).getNextStartedActivity();
	}

	// C1
	@Test
	public void attachMenuInChatShowsQuickSendOverlay() {
		// 3L << 30 and 15L << 30 are 3 and 15 binary gigabytes, shown as "3.00 GB /15.00 GB".
		connectDrive(3L << 30, 15L << 30);
		connect();
		assertFalse(overlayShown());
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		tapAttach();
		assertTrue(overlayShown());
		View overlay = overlay();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
		assertEquals("3.00 GB /15.00 GB", ((TextView) overlay.findViewById(R.id.tvOverlayQuickSendGoogleDriveQuotaText)).getText().toString());
		assertEquals(View.GONE, overlay.findViewById(R.id.llConnectWithGoogleDrive).getVisibility());
		GridView grid = (GridView) overlay.findViewById(R.id.gvOverlayItemTypes);
		assertEquals(8, grid.getAdapter().getCount());
		// Discards activities started before the tap.
		nextActivity();
		grid.getAdapter().getView(4, null, grid).performClick();
		Intent picker = nextActivity();
		assertEquals(SelectItemFromFloatingButtonActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("Image", picker.getStringExtra("ITEM_TYPE"));
		overlay.findViewById(R.id.tvOverlayQuickSendAppName).performClick();
		assertFalse(overlayShown());
		Intent main = nextActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1001, main.getIntExtra(MainActivity.SELECTED_FRAGMENT_INDEX, 0));
	}

	// C2
	@Test
	public void returningToChatPastesPendingMessage() {
		connect();
		// A user clip that must be back in place after the paste.
		service.clipboardManager.setPrimaryClip(ClipData.newPlainText("user", "old clip"));
		final List<String> pasted = new ArrayList<String>();
		AccessibilityNodeInfo entry = node("android.widget.EditText", "com.whatsapp:id/entry", null);
		shadowOf(entry).setOnPerformActionListener(new ShadowAccessibilityNodeInfo.OnPerformActionListener() {
			public boolean onPerformAccessibilityAction(int action, android.os.Bundle arguments) {
				// Records the clipboard at the moment of the paste, which must then hold the
				// sharing message.
				pasted.add(service.clipboardManager.getPrimaryClip().getItemAt(0).getText().toString());
				return true;
			}
		});
		// The input field sits two levels down, so the search has to walk the children.
		AccessibilityNodeInfo chat = node("android.widget.FrameLayout", null, null, node("android.widget.LinearLayout", null, null, entry));
		service.setSharingMessage("report.pdf https://www.sharehub.example/d/ABCDEFGH_a123456789");
		service.showCalloutWithoutAutoPasteToast();
		assertEquals(View.VISIBLE, service.calloutToastLayout.getVisibility());
		feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, MESSENGER, "com.whatsapp.Conversation", chat);
		assertTrue(shadowOf(entry).getPerformedActions().contains(ACTION_PASTE));
		assertEquals("[report.pdf https://www.sharehub.example/d/ABCDEFGH_a123456789]", pasted.toString());
		assertEquals("old clip", service.clipboardManager.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(View.INVISIBLE, service.calloutToastLayout.getVisibility());
	}

	// C3
	@Test
	public void tappedShareLinkOpensItsDetails() {
		connect();
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		AccessibilityNodeInfo row = node("android.widget.RelativeLayout", null, null,
				node("android.widget.TextView", "com.whatsapp:id/message_text", "\uD83D\uDCC4 report.pdf (1.2 MB)\nhttps://www.sharehub.example/d/ABCDEFGH_a123456789 see you"));
		nextActivity();
		feed(AccessibilityEvent.TYPE_VIEW_CLICKED, MESSENGER, "android.widget.RelativeLayout", row);
		Intent details = nextActivity();
		assertEquals(ViewSharedItemDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("https://www.sharehub.example/d/ABCDEFGH_a123456789", details.getStringExtra(ViewSharedItemDetailsActivity.SHARED_ITEM_DOWNLOAD_URL));
	}

	// C4
	@Test
	public void startUpReportsUpdateFetchesAdsFlagAndReopensMainScreen() throws Exception {
		registerDevice();
		final String uniqueId = DeviceRegistrar.getDeviceUniqueId(app);
		// The server and the saved prefs both hold an old version, so start-up has to report the
		// installed one.
		server.devices.get(uniqueId).appVersion = "0.9";
		BriteLixGlobals.saveToSharedPreferences(app, "APP_VERSION_SHARED_PREFS", "0.9");
		final String installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// As if settings had been opened from the main screen: start-up reopens it and clears the
		// flag.
		MainActivity.isEnableAccessibilityServiceSettingsWindowOpenedFromHere = true;
		server.adsInOverlayElementsEnabled = true;
		nextActivity();
		connect();
		assertTrue(BriteLixAccessibilityService.getSharedInstance() == service);
		assertTrue(new File(BriteLixFileSystem.IMAGE_DIRECTORY).isDirectory());
		assertTrue(BriteLixAPI.UPDATE_CURRENT_APP_VERSION_TO_ERP.startsWith("https://" + DeviceRegistrar.getServerId(app) + "."));
		Intent main = nextActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(MainActivity.isEnableAccessibilityServiceSettingsWindowOpenedFromHere);
		assertEquals(DownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Done in the background. The server gets the version before it is saved locally, since
		// saving waits for the server to accept it.
		waitUntil(20, new Callable<Boolean>() {
			public Boolean call() {
				return installed.equals(server.devices.get(uniqueId).appVersion);
			}
		});
		waitUntil(5, new Callable<Boolean>() {
			public Boolean call() {
				return installed.equals(BriteLixGlobals.getStringFromSharedPreferences(app, "APP_VERSION_SHARED_PREFS", null));
			}
		});
		waitUntil(5, new Callable<Boolean>() {
			public Boolean call() {
				return BriteLixGlobals.getBooleanFromSharedPreferences(app, "ARE_ADS_IN_OVERLAY_ELEMENTS_ENABLED", false);
			}
		});
	}

	@Test
	public void overlayFollowsMessengerWindowsAndEvents() {
		connect();
		// A messenger window listing these media labels counts as its attach menu.
		openWindow(MESSENGER, "android.widget.FrameLayout", "Gallery", "Photo", "Video", "Audio");
		assertTrue(overlayShown());
		// System UI and keyboard windows leave the overlay up. A launcher window hides it and
		// marks the service as outside.
		openWindow("com.android.systemui", "android.widget.FrameLayout");
		openWindow("com.example.inputmethod.latin", "android.inputmethodservice.SoftInputWindow");
		assertTrue(overlayShown());
		openWindow("com.android.launcher3", "com.android.launcher3.Launcher");
		assertFalse(overlayShown());
		assertFalse(service.isInsideWhatsApp);
		// A notification from the messenger doesn't count as entering it.
		feed(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, MESSENGER, "android.app.Notification", null);
		assertFalse(service.isInsideWhatsApp);
		// This window, with only two of the labels, must not show the overlay.
		openWindow(MESSENGER, "android.widget.FrameLayout", "Photo", "Video");
		assertFalse(overlayShown());
		// Each of these windows hides an overlay opened from a chat, the chat window itself
		// included.
		String[] hidingWindows = {"com.whatsapp.HomeActivity", "com.whatsapp.Settings", "com.whatsapp.Conversation"};
		for (String window : hidingWindows) {
			openWindow(MESSENGER, "com.whatsapp.Conversation");
			tapAttach();
			assertTrue(overlayShown());
			openWindow(MESSENGER, window);
			assertFalse(window, overlayShown());
		}
		// Tapping attach outside a chat window shows nothing.
		openWindow(MESSENGER, "com.whatsapp.HomeActivity");
		tapAttach();
		assertFalse(overlayShown());
		AccessibilityNodeInfo send = node("android.widget.ImageButton", null, null);
		send.setContentDescription("Send");
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		// Tapping Send in a chat doesn't show it either.
		feed(AccessibilityEvent.TYPE_VIEW_CLICKED, MESSENGER, "android.widget.ImageButton", send);
		assertFalse(overlayShown());
	}

	@Test
	public void overlayStaysHiddenInLandscapeAndWhileSharing() {
		connect();
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		tapAttach();
		assertTrue(overlayShown());
		// Landscape hides it, and it stays hidden until portrait again.
		rotate("+land");
		assertFalse(overlayShown());
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		tapAttach();
		assertFalse(overlayShown());
		rotate("+port");
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		tapAttach();
		assertTrue(overlayShown());
		// While a message is waiting to be shared, the attach menu gets one Back instead of the
		// overlay.
		service.setSharingMessage("a link");
		openWindow(MESSENGER, "android.widget.FrameLayout", "video", "photo", "gallery");
		assertFalse(overlayShown());
		assertEquals("[" + AccessibilityService.GLOBAL_ACTION_BACK + "]", shadowOf(service).getGlobalActionsPerformed().toString());
	}

	@Test
	public void overlayRowsFollowDriveAndButtons() throws Exception {
		RuntimeEnvironment.setQualifiers("h800dp");
		connect();
		waitUntil(20, registered);
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		tapAttach();
		View overlay = overlay();
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.llConnectWithGoogleDrive).getVisibility());
		nextActivity();
		overlay.findViewById(R.id.llConnectWithGoogleDrive).performClick();
		// The browser auth URL with its placeholder replaced by the device's unique id.
		assertEquals(BriteLixAPI.GOOGLE_O_AUTH_URL.replace("@uniqueId@", DeviceRegistrar.getDeviceUniqueId(app)), nextActivity().getDataString());
		overlay.findViewById(R.id.imgOverlayQuickSendBackButton).performClick();
		assertFalse(overlayShown());
		connectDrive(0, 15L << 30);
		View share = overlay.findViewById(R.id.llOverlayQuickSendShareAboutBriteLix), rate = overlay.findViewById(R.id.llOverlayQuickSendRateUsOnGooglePlay);
		// The letters record which of the two rows each round shows. Once the rate row is tapped
		// in the second round, it never shows again.
		String rows = "";
		for (int i = 0; i < 4; i++) {
			openWindow(MESSENGER, "com.whatsapp.Conversation");
			tapAttach();
			assertEquals(View.GONE, overlay.findViewById(R.id.llConnectWithGoogleDrive).getVisibility());
			rows += (share.getVisibility() == View.VISIBLE ? "S" : "") + (rate.getVisibility() == View.VISIBLE ? "R" : "");
			if (i == 1) rate.performClick();
			overlay.findViewById(R.id.imgOverlayQuickSendLogo).performClick();
		}
		assertEquals("SRSS", rows);
		assertEquals(4 + 1, shadowOf(service).getGlobalActionsPerformed().size());
		assertTrue(BriteLixGlobals.getBooleanFromSharedPreferences(app, "IS_GOOGLE_PLAY_LISTING_OPENED", false));
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		tapAttach();
		share.performClick();
		Intent sendText = nextActivity();
		// Sharing about the app goes straight to the messenger's package.
		assertEquals(MESSENGER, sendText.getPackage());
	}

	@Test
	public void pasteOnlyWithPendingMessageAndOnlyOnce() {
		connect();
		AccessibilityNodeInfo entry = node("android.widget.EditText", "com.whatsapp:id/entry", null);
		AccessibilityNodeInfo chat = node("android.widget.FrameLayout", null, null, entry);
		feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, MESSENGER, "com.whatsapp.Conversation", chat);
		// With no pending message, entering a chat pastes nothing.
		assertTrue(shadowOf(entry).getPerformedActions().isEmpty());
		service.setSharingMessage("first link");
		feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, MESSENGER, "com.whatsapp.Conversation", chat);
		// Entering again with the same message must not paste a second time.
		feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, MESSENGER, "com.whatsapp.Conversation", chat);
		assertEquals("[" + ACTION_PASTE + "]", shadowOf(entry).getPerformedActions().toString());
		// With no earlier user clip, the clipboard ends up holding empty text.
		assertEquals("", service.clipboardManager.getPrimaryClip().getItemAt(0).getText().toString());
		service.setSharingMessage("second link");
		service.showCalloutWithoutAutoPasteToast();
		service.clipboardManager.setPrimaryClip(ClipData.newPlainText("user", "user clip"));
		// no input field found: nothing is pasted, and the user's clip stays
		feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, MESSENGER, "com.whatsapp.Conversation", node("android.widget.LinearLayout", null, null, entry));
		assertEquals(1, shadowOf(entry).getPerformedActions().size());
		assertEquals("user clip", service.clipboardManager.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(View.INVISIBLE, service.calloutToastLayout.getVisibility());
		// A paste that finds no field still drops the pending message.
		assertNull(service.fileSharingMessage);
	}

	@Test
	public void onlyShareLinksTappedInChatOpenDetails() {
		connect();
		String link = "https://www.sharehub.example/d/ABCDEFGH_a123456789";
		AccessibilityNodeInfo plainRow = node("android.widget.RelativeLayout", null, null, node("android.widget.TextView", "com.whatsapp:id/message_text", "see you at 5"));
		AccessibilityNodeInfo linkRow = node("android.widget.RelativeLayout", null, null, node("android.widget.TextView", "com.whatsapp:id/message_text", link));
		AccessibilityNodeInfo linkText = node("android.widget.TextView", "com.whatsapp:id/message_text", link);
		openWindow(MESSENGER, "com.whatsapp.HomeActivity");
		// Details open only for a tap in the messenger's chat window, on a row holding a link.
		// Each tap fed here misses one of these.
		feed(AccessibilityEvent.TYPE_VIEW_CLICKED, MESSENGER, "android.widget.RelativeLayout", linkRow);
		openWindow(MESSENGER, "com.whatsapp.Conversation");
		feed(AccessibilityEvent.TYPE_VIEW_CLICKED, MESSENGER, "android.widget.RelativeLayout", plainRow);
		feed(AccessibilityEvent.TYPE_VIEW_CLICKED, MESSENGER, "android.widget.TextView", linkText);
		feed(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.other", "android.widget.RelativeLayout", linkRow);
		assertNull(nextActivity());
	}

	@Test
	public void startUpRegistersNewDeviceAndReconnectHidesCallout() throws Exception {
		connect();
		waitUntil(20, registered);
		assertTrue(server.devices.containsKey(DeviceRegistrar.getDeviceUniqueId(app)));
		// Start-up on a new device opens no activity.
		assertNull(nextActivity());
		service.showCalloutWithoutAutoPasteToast();
		// Reconnecting hides a callout that was left visible.
		service.onServiceConnected();
		assertEquals(View.INVISIBLE, service.calloutToastLayout.getVisibility());
	}
}
