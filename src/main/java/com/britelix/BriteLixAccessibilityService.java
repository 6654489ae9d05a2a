/*
 * Classifies each accessibility event to work out which WhatsApp screen is in front, and uses that
 * to show or hide the ShareItemManager overlay menu, paste a pending share message into the chat
 * input, and show a short callout overlay. onServiceConnected publishes the single instance and
 * calls initializeVariables. That call must come before events are handled, because
 * onAccessibilityEvent relies on shareItemManager, windowManager, clipboardManager and the API
 * flags it sets. The event handler, setSharingMessage and the callout click share the state fields
 * currentWindowType, isInsideWhatsApp and fileSharingMessage. A configuration-change receiver
 * keeps the orientation field current and tells the share manager about each change.
 */
package com.britelix;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The running service publishes itself in a static field, so other components reach it through
 * getSharedInstance rather than holding a reference.
 */
public class BriteLixAccessibilityService extends AccessibilityService
{	
	/// Public static variables
	public static final String WHATS_TOOLS_ACCESSIBILITY_SERVICE = "WHATS_TOOLS_ACCESSIBILITY_SERVICE";

    public static final String SET_USER_EDIT_TEXT_VALUE_TAG = "SET_USER_EDIT_TEXT_VALUE_TAG";
    /**
     * These static flags keep their defaults (false, false, false, 512) until initializeVariables
     * sets them from the device's API level and RAM.
     */
    public static boolean isAndroidJellyBean4_3OrGreater = false;
    public static boolean isAndroidLollipop5_0OrGreater = false;
    public static boolean isConsideredGoodPhone = false;
    /**
     * Total device RAM in megabytes, rounded down.
     */
    public static int amountOfRam = 512;


    /// private static variables
    private static BriteLixAccessibilityService sharedBriteLixAccessibilityServiceInstance = null;


    /// All available screen types
    public enum WhatsAppWindowType
    {
        /**
         * getCurrentWindowType returns one of MAIN, PERSON_CHAT, SHARE_MENU or OTHER;
         * onAccessibilityEvent can also set SHARE_MENU directly when the Attach button is clicked.
         */
        MAIN,
        PERSON_CHAT,
        GROUP_CHAT,
        FLOATING_CONTACT_CARD,
        SHARE_MENU,
        NEW_BROADCAST,
        BROADCAST_SELECT_CONTACTS,
        OTHER
    }

	/// Currently detected view details
    public Context applicationContext;
    /**
     * Holds a Configuration.orientation value and is written only when a configuration-change
     * broadcast arrives.
     */
    public int currentScreenOrientation;
    /**
     * The message entry node found in the latest PERSON_CHAT window event on API 18+, or null if
     * the event's source had none.
     */
    public AccessibilityNodeInfo currentEditText = null;
    public WhatsAppWindowType currentWindowType;
    public boolean isOpeningFromCloseChatButton = false;
    public boolean exitOnReachingMainWindow = false;
    /**
     * Updated on every event that is not a WhatsApp notification; wasInsideWhatsApp keeps the
     * value it had before that event.
     */
    public boolean isInsideWhatsApp = false;
    public boolean wasInsideWhatsApp = false;
    /**
     * Reset to null on each WhatsApp window change and set to an empty string when a chat opens on
     * API 18+.
     */
    public String currentContactName = null;
    /**
     * Pending text to paste. setSharingMessage sets it, and the next PERSON_CHAT window change
     * clears it. While it is set, a share-menu screen is backed out of instead of getting the
     * overlay menu.
     */
    public String fileSharingMessage = null;
    public boolean scrollToTopOnChatSelect = false;


    /**
     * These system services are obtained in initializeVariables and are null before the service
     * connects.
     */
    public WindowManager windowManager;
    public ClipboardManager clipboardManager;
    public LayoutInflater layoutInflater;

    /**
     * Owns the overlay menu; its isShareItemMenuOverlayVisible flag decides whether the event
     * handler calls show or hide.
     */
    public ShareItemManager shareItemManager;

    /**
     * The callout view currently attached to the window manager, or null.
     * showCalloutWithoutAutoPasteToast removes any existing one first, so at most one is attached
     * at a time.
     */
    View calloutToastLayout;


    public void openWhatsAppMainWindow()
    {
        // The explicit component targets WhatsApp's main activity. FLAG_ACTIVITY_NEW_TASK is
        // required because the start comes from the application context rather than an activity.
        // The other flags keep the launch out of history and recents and skip the animation.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage("com.whatsapp");
        intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Main"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        applicationContext.startActivity(intent);
    }

    /**
     * Kept in a field so the same receiver instance can be unregistered later.
     */
    private BroadcastReceiver screenOrientationChangedReceiver;

    private void listenToScreenOrientationChangedEvent()
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        // Any receiver already registered is removed before a new one is registered, so repeated
        // connects do not stack receivers.
        if (screenOrientationChangedReceiver != null)
            applicationContext.unregisterReceiver(screenOrientationChangedReceiver);
        // ACTION_CONFIGURATION_CHANGED fires for any configuration change, not only rotation, and
        // each one re-reads the orientation and notifies the share manager.
        applicationContext.registerReceiver(screenOrientationChangedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateCurrentOrientationFromConfiguration();
                changeCurrentVisibleOverlayAccordingToNewOrientation();
            }
        }, filter);
    }

    private void changeCurrentVisibleOverlayAccordingToNewOrientation()
    {
        shareItemManager.screenOrientationChanged();
    }

    private void updateCurrentOrientationFromConfiguration()
    {
        this.currentScreenOrientation = getResources().getConfiguration().orientation;
    }

    private boolean checkIfEventIsFromNonBlockingSource(AccessibilityEvent event)
    {
        // Concatenating with an empty string turns a null package name into the text "null", so
        // the equals checks never throw.
        String packageName = ""+event.getPackageName();
        // System UI and any package whose name contains "inputmethod", such as keyboards, are
        // treated as overlays on top of WhatsApp. Their events do not count as leaving it.
        return packageName.equals("com.android.systemui") || (packageName.indexOf("inputmethod")!=-1);
    }

    private WhatsAppWindowType getCurrentWindowType(AccessibilityEvent event)
    {
        // The flag comes from initializeVariables, so this method must not run before the service
        // has connected.
        return isAndroidJellyBean4_3OrGreater ? getCurrentWindowType_API18(event) : getCurrentWindowType_API16(event);
    }

    private WhatsAppWindowType getCurrentWindowType_API18(AccessibilityEvent event)
    {
        // Tests run in order and the first match wins. Example: an event whose class name is
        // "com.whatsapp.Conversation" fails the main test and yields PERSON_CHAT; any unmatched
        // class yields OTHER.
        return checkIfThisIsWhatsAppMainWindow_API18(event)?WhatsAppWindowType.MAIN:
               checkIfThisIsWhatsAppChatWindow_API18(event)?WhatsAppWindowType.PERSON_CHAT:
                    checkIfThisIsWhatsAppShareMenuWindow_API18(event)?WhatsAppWindowType.SHARE_MENU:WhatsAppWindowType.OTHER;
    }

    @TargetApi(18)
    private boolean checkIfThisIsWhatsAppMainWindow_API18(AccessibilityEvent event)
    {
        return event.getClassName().toString().equalsIgnoreCase("com.whatsapp.HomeActivity");
    }

    @TargetApi(18)
    private boolean checkIfThisIsWhatsAppChatWindow_API18(AccessibilityEvent event)
    {
        return event.getClassName().toString().equalsIgnoreCase("com.whatsapp.Conversation");
    }

    @TargetApi(18)
    private boolean checkIfThisIsWhatsAppShareMenuWindow_API18(AccessibilityEvent event)
    {
        boolean ret = false;
        // Only FrameLayout events qualify. Their texts are lower-cased with the English locale, so
        // the result does not depend on the device language's case rules.
        if(event.getClassName().toString().equalsIgnoreCase("android.widget.FrameLayout"))
        {
            List<CharSequence> eventTexts = event.getText();
            List<String> texts = new ArrayList<>();
            for(CharSequence text:eventTexts)
                texts.add((""+text).toLowerCase(BriteLixGlobals.getEnglishLocale()));
            // contains compares whole strings. Texts such as ["Gallery", "Photo", "Video",
            // "Audio"] match, but "Photos" in place of "Photo" would not.
            if (texts.contains("video") && texts.contains("photo") && texts.contains("gallery"))
                ret = true;
        }
        return ret;
    }

    @TargetApi(18)
    private boolean checkIfThisIsWhatsAppFloatingContactCardWindow_API18(AccessibilityEvent event)
    {
        return event.getClassName().toString().equalsIgnoreCase("com.whatsapp.QuickContactActivity");
    }

    @TargetApi(18)
    private boolean checkIfThisIsWhatsAppContactInfoWindow_API18(AccessibilityEvent event)
    {
        boolean ret = false;
        if (event.getSource() != null)
        {
            // Either marker is enough. The view id is checked first, and only if that finds
            // nothing is the content description searched in the source's descendants.
            if (event.getSource().findAccessibilityNodeInfosByViewId("com.whatsapp:id/phone_tv").size() > 0)
                ret = true;
            if (!ret && findNodeInfoByContentDescription(event.getSource(), "Contact info, Navigate up") != null)
                ret = true;
        }

        // When neither marker is found, the source's whole view tree is written to the log.
        if(!ret)
        {
            showViewsHeirachy(event.getSource());
        }

        return ret;
    }

    @TargetApi(18)
    private boolean checkIfThisIsWhatsAppBroadcastSelectContactsWindow_API18(AccessibilityEvent event)
    {
        boolean ret = false;
        // Requires the MultipleContactPicker class, exactly one event text equal to "New
        // broadcast" ignoring case, and a non-null source.
        if(event.getClassName().toString().equalsIgnoreCase("com.whatsapp.MultipleContactPicker"))
        {
            List<CharSequence> texts = event.getText();
            if (texts.size() == 1 && texts.get(0).toString().equalsIgnoreCase("New broadcast") && event.getSource() != null)
            {
                // The method returns true once exactly one action_done_text view is found under
                // the source.
                List<AccessibilityNodeInfo> views = event.getSource().findAccessibilityNodeInfosByViewId("com.whatsapp:id/action_done_text");
                if (views.size() == 1)
                {
                    if (views.get(0).getText().toString().equalsIgnoreCase("Done")) ;
                        ret = true;
                }
            }
        }
        return ret;
    }

    @TargetApi(18)
    private boolean checkIfThisIsWhatsAppNewBroadcastWindow_API18(AccessibilityEvent event)
    {
        boolean ret = false;
        // Returns true when the class is ListMembersSelector and exactly one contacts_title view
        // exists under the source.
        if (event.getSource() != null && event.getClassName().toString().equalsIgnoreCase("com.whatsapp.ListMembersSelector"))
        {
            List<AccessibilityNodeInfo> views = event.getSource().findAccessibilityNodeInfosByViewId("com.whatsapp:id/contacts_title");
            if (views.size() == 1)
            {
                if (views.get(0).getText().toString().equalsIgnoreCase("ADD BROADCAST LIST RECIPIENTS")) ;
                    ret = true;
            }
        }
        return ret;
    }


    private WhatsAppWindowType getCurrentWindowType_API16(AccessibilityEvent event)
    {
        // Applies the same three screen tests, in the same order and with the same class names and
        // texts, as the API 18 path.
        return checkIfThisIsWhatsAppMainWindow_API16(event)?WhatsAppWindowType.MAIN:
                checkIfThisIsWhatsAppChatWindow_API16(event)?WhatsAppWindowType.PERSON_CHAT:
                    checkIfThisIsWhatsAppShareMenuWindow_API16(event)?WhatsAppWindowType.SHARE_MENU:WhatsAppWindowType.OTHER;
    }

    private boolean checkIfThisIsWhatsAppMainWindow_API16(AccessibilityEvent event)
    {
        return event.getClassName().toString().equalsIgnoreCase("com.whatsapp.HomeActivity");
    }

    private boolean checkIfThisIsWhatsAppChatWindow_API16(AccessibilityEvent event)
    {
        return event.getClassName().toString().equalsIgnoreCase("com.whatsapp.Conversation");
    }

    @TargetApi(18)
    private boolean checkIfThisIsWhatsAppShareMenuWindow_API16(AccessibilityEvent event)
    {
        boolean ret = false;
        if(event.getClassName().toString().equalsIgnoreCase("android.widget.FrameLayout"))
        {
            List<CharSequence> eventTexts = event.getText();
            List<String> texts = new ArrayList<>();
            for(CharSequence text:eventTexts)
                texts.add((""+text).toLowerCase(BriteLixGlobals.getEnglishLocale()));
            if (texts.contains("video") && texts.contains("photo") && texts.contains("gallery"))
                ret = true;
        }
        return ret;
    }





    @TargetApi(18)
    private AccessibilityNodeInfo getCurrentShowContactInfoWindowButton(AccessibilityEvent event)
    {
        AccessibilityNodeInfo nodeInfoEditText = null;
        // Returns the first info_btn node under the event source, or null when the source is null
        // or has no such node.
        AccessibilityNodeInfo nodeInfo = event.getSource();
        if (nodeInfo != null)
        {
            List<AccessibilityNodeInfo> items = nodeInfo.findAccessibilityNodeInfosByViewId("com.whatsapp:id/info_btn");
            if (items.size() > 0)
            {
                 nodeInfoEditText = items.get(0);
            }
        }

        return nodeInfoEditText;
    }

    @TargetApi(18)
    private AccessibilityNodeInfo getCurrentEditText(AccessibilityEvent event)
    {
        AccessibilityNodeInfo nodeInfoEditText = null;
        AccessibilityNodeInfo nodeInfo = event.getSource();
        // Searches only when the source itself is a FrameLayout. Otherwise it returns null, and
        // the PERSON_CHAT handling passes that null on to setEditTextValue.
        if (nodeInfo != null && nodeInfo.getClassName().toString().equalsIgnoreCase("android.widget.FrameLayout"))
        {
            List<AccessibilityNodeInfo> items = nodeInfo.findAccessibilityNodeInfosByViewId("com.whatsapp:id/entry");
            if (items.size() > 0)
            {
                 nodeInfoEditText = items.get(0);
            }
        }

        return nodeInfoEditText;
    }


    public void closeWhatsAppChatAndMainWindows()
    {
        // The flag is set whether or not the back action succeeded.
        boolean backActionSuccessful = performGlobalAction(GLOBAL_ACTION_BACK);
        isOpeningFromCloseChatButton = true;
    }

    public void goBackOneWindow()
    {
        // The boolean from performGlobalAction is only logged; the caller gets no result.
        boolean backActionSuccessful = performGlobalAction(GLOBAL_ACTION_BACK);
        log("goBackOneWindow : "+backActionSuccessful);
    }

    public void goToHomeScreen()
    {
        boolean homeActionSuccessful = performGlobalAction(GLOBAL_ACTION_HOME);
        log("goToHomeScreen : "+homeActionSuccessful);
    }


    private void initializeVariables()
    {
        // Runs first so the file system helper is ready before anything that follows.
        BriteLixFileSystem.initialize(this.getApplicationContext());


        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // totalMem is in bytes. Example: 2147483648 / (1024*1024) = 2048, and integer division
        // rounds any remainder down.
        amountOfRam = new Long(memInfo.totalMem/(1024*1024)).intValue();


        isAndroidJellyBean4_3OrGreater = Build.VERSION.SDK_INT>=18;
        isAndroidLollipop5_0OrGreater = Build.VERSION.SDK_INT>=21;

        // A phone is rated low only when both conditions hold. Example: API 19 with 512 MB gives
        // false; API 19 with 1024 MB or API 21 with 512 MB gives true.
        if((!isAndroidLollipop5_0OrGreater && amountOfRam<=512))
        {
            isConsideredGoodPhone = false;
        }
        else
        {
            isConsideredGoodPhone = true;
        }

        SimpleAnimator.areSugarAnimationsEnabled = isAndroidLollipop5_0OrGreater;



        // applicationContext must be set before listenToScreenOrientationChangedEvent, which
        // registers the receiver through it.
        applicationContext = getApplicationContext();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        layoutInflater = LayoutInflater.from(applicationContext);


        // Created after the services and flags above are set, so they are already in place when
        // the manager receives this service.
        shareItemManager = new ShareItemManager(this);

        // The receiver is registered on the application context; a new connect replaces it, and
        // onDestroy unregisters it.
        listenToScreenOrientationChangedEvent();
        StartAppAdManager.initializeSdk(applicationContext);

        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted.
        notificationManager.cancelAll();

        BriteLixAPI.updateERPServer(applicationContext);

        MyApplication.checkAndUpdateAppUpdatedInErp(applicationContext);
    }



    @TargetApi(18)
    public void setEditTextValue(final String data, AccessibilityNodeInfo nodeInfoEditText)
    {
        String lastClip = "";
        try
        {
            // Saves the first item of the current clip as text. If there is no clip or anything
            // fails, lastClip stays an empty string.
            lastClip = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(applicationContext).toString();
        }
        catch (Exception exp){}

        // The previous clip is put back in the finally block, so it is restored even when the
        // paste throws, for example when no input field was found.
        try
        {
            // Paste the text through the clipboard, then restore the previous clip
            ClipData clip = ClipData.newPlainText("nfc_input", data);
            clipboardManager.setPrimaryClip(clip);

            // Refreshes the node's cached state before acting, because the node may have been
            // captured from an earlier event.
            nodeInfoEditText.refresh();

            boolean pasteSuccessful = nodeInfoEditText.performAction(AccessibilityNodeInfo.ACTION_PASTE);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        finally
        {
            // The restored clip is always plain text. A previous non-text clip comes back as its
            // text form, and when there was no clip an empty text clip is set.
            ClipData clipBack = ClipData.newPlainText("nfc_input", lastClip);
            clipboardManager.setPrimaryClip(clipBack);
        }
    }


    /**
     * Depth-first, pre-order search: each child's content description is compared ignoring case,
     * then that child's subtree is searched before the next sibling. The parent's own description
     * is never checked, and null is returned when nothing matches.
     */
    public AccessibilityNodeInfo findNodeInfoByContentDescription(final AccessibilityNodeInfo parent, final String keyword)
    {
        int noOfChildren = parent.getChildCount();
        for(int i=0;i<noOfChildren;i++)
        {
            AccessibilityNodeInfo nodeInfoFound = parent.getChild(i);
            if(nodeInfoFound!=null)
            {
                CharSequence contentDescription = nodeInfoFound.getContentDescription();
                if(contentDescription!=null && contentDescription.toString().equalsIgnoreCase(keyword))
                    return nodeInfoFound;

                nodeInfoFound = findNodeInfoByContentDescription(nodeInfoFound, keyword);


                if(nodeInfoFound!=null)
                    return nodeInfoFound;
            }
        }

        return null;
    }

    public void showViewsHeirachy(AccessibilityNodeInfo nodeInfo)
    {
        showViewsHeirachy(nodeInfo, 0);
    }

    public void showViewsHeirachy(AccessibilityNodeInfo nodeInfo, int level)
    {
        // Logs each child with one tab per depth level, so children of the root get no tabs and
        // grandchildren get one, then recurses into each child.
        int noOfChildren = nodeInfo.getChildCount();
        String levelTabs = "";
        for(int j=0;j<level;j++)
            levelTabs+="\t";

        for(int i=0;i<noOfChildren;i++)
        {
            log("showViewsHierarchy "+levelTabs+"Level "+level+" :  "+nodeInfo.getChild(i));
            showViewsHeirachy(nodeInfo.getChild(i), level+1);
        }
    }

    /**
     * Starts with the node's own text plus a newline, then appends what each non-null child
     * contributes. A node without text adds nothing of its own, and which branch a child takes
     * depends on whether the parent has text.
     */
    public static String getTextOfElementRecursively(AccessibilityNodeInfo nodeInfo)
    {
        String texts = "";
        int noOfChildren = nodeInfo.getChildCount();
        if(nodeInfo.getText()!=null)
            texts+=nodeInfo.getText()+"\n";

        for(int i=0;i<noOfChildren;i++)
        {
            AccessibilityNodeInfo nodeInfoChild = nodeInfo.getChild(i);
            if(nodeInfoChild!=null && nodeInfo.getText()!=null)
            {
                texts += nodeInfoChild.getText()+"\n"+getTextOfElementRecursively(nodeInfoChild);
            }
            else if(nodeInfoChild!=null)
            {
                texts += getTextOfElementRecursively(nodeInfoChild);
            }
        }
        return texts;
    }

    /**
     * Returns null before onServiceConnected and again after onInterrupt or onDestroy, so callers
     * must check the result.
     */
    public static BriteLixAccessibilityService getSharedInstance()
    {
        return sharedBriteLixAccessibilityServiceInstance;
    }




    private void processReceivedNotification(AccessibilityEvent event)
    {
    }

    private String getContactNameOfNotification(AccessibilityEvent event)
    {
        String contactName;
        // Only an event with exactly one text is parsed; with zero or several texts the result is
        // an empty string.
        if (event.getText().size() == 1)
        {
            contactName = event.getText().get(0).toString();
            contactName = contactName.replace("Message from", "").trim();
            if(contactName.indexOf(" @ ")!=-1)
            contactName = contactName.split(" @ ")[1];
        }
        else
            contactName = "";

        return contactName;
    }



    public void setSharingMessage(String message)
    {
        // Arms the pending message that the next chat window change pastes and then clears.
        this.fileSharingMessage = message;
    }

    public void showCalloutWithoutAutoPasteToast()
    {
        // Any callout still attached is removed first, so a new call replaces the old view instead
        // of stacking a second overlay.
        if(calloutToastLayout!=null)
        {
            windowManager.removeView(calloutToastLayout);
            calloutToastLayout = null;
        }

        // Default 5000 ms, or 400 ms on API 18+. The RAM checks below then override either value.
        // Example: API 19 with 1024 MB gives 400 ms, and API 19 with 400 MB gives 6000 ms.
        int toastTimeout = 5000;

        calloutToastLayout = layoutInflater.inflate(R.layout.toast_shared_successfully_from_accessibility_service_without_auto_paste, null);

        int posY = 70;
        if(isAndroidJellyBean4_3OrGreater)
        {
            posY = 85+40;
            toastTimeout = 400;
        }

        if(amountOfRam<300)
        {
            toastTimeout = 7000;
        }
        else if(amountOfRam<450)
        {
            toastTimeout = 6000;
        }


        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        int width = size.x;
        // The callout spans the full display width and is 120 dp tall, converted to pixels.
        int height = BriteLixGlobals.convertDpToPixels(120, applicationContext);

        int displayType = WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE keeps the overlay from taking input focus, so key input stays with
        // the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, displayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);


        params.x = 0;
        params.y = posY;
        // With BOTTOM gravity, y is measured upward from the bottom edge, so posY lifts the
        // callout above the bottom of the screen.
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;

        calloutToastLayout.setVisibility(View.INVISIBLE);

        windowManager.addView(calloutToastLayout, params);

        boolean hasAnimationStarted = SimpleAnimator.animate(calloutToastLayout, SimpleAnimator.AnimationType.COME_IN_QUICK,
                SimpleAnimator.AnimationDirection.TOP, SimpleAnimator.INTERPOLATES.ACCELERATE_DECELERATE_INTERPOLATOR, null);
        if(!hasAnimationStarted)
            calloutToastLayout.setVisibility(View.VISIBLE);

        calloutToastLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the callout inside WhatsApp, on any screen other than main or a chat,
                // first goes back one window and then hides the callout.
                if(isInsideWhatsApp && currentWindowType!=WhatsAppWindowType.MAIN && currentWindowType!=WhatsAppWindowType.PERSON_CHAT)
                    goBackOneWindow();
                hideCalloutToastLayout();
            }
        });

        // The runnable compares against this captured view, so it removes only the callout this
        // call added.
        final View shownCalloutToastLayout = calloutToastLayout;
        // new Handler() uses the calling thread's looper, so the removal runs on the same thread
        // that added the view.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // Hiding only makes the view invisible. The view is removed from the window
                // manager here, when the timeout ends, unless a newer callout has already removed
                // it and taken its place.
                if (calloutToastLayout != null && calloutToastLayout == shownCalloutToastLayout)
                {
                    windowManager.removeView(calloutToastLayout);
                    calloutToastLayout = null;
                }
            }
        }, toastTimeout);
    }

    void hideCalloutToastLayout()
    {
        // Only hides the view; it stays attached until the timeout in
        // showCalloutWithoutAutoPasteToast removes it.
        if(calloutToastLayout!=null)
        {
            calloutToastLayout.setVisibility(View.INVISIBLE);
        }
    }



    /////////////// Override Methods \\\\\\\\\\\\\\\\\\\\\\\\\
	@TargetApi(18)
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{
        // Concatenation turns a null package name into "null", which matches none of the package
        // checks below.
        String packageName = ""+event.getPackageName();
        try
        {
            // WhatsApp notification events are dropped before any state changes, so they leave
            // isInsideWhatsApp and wasInsideWhatsApp as they were.
            if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED && packageName.equals("com.whatsapp"))
            {
                // Notification events from WhatsApp are ignored
            }
            else
            {
                this.wasInsideWhatsApp = this.isInsideWhatsApp;
                if (packageName.equals("com.whatsapp"))
                {
                    this.isInsideWhatsApp = true;
                    boolean skipCheckingWindowStateChanged = false;

                    // In a chat, a click on the view described "Attach" switches the state to
                    // SHARE_MENU at once. The window-change branch then runs without waiting for a
                    // window state event or classifying this event.
                    if ((currentWindowType == WhatsAppWindowType.PERSON_CHAT || currentWindowType == WhatsAppWindowType.GROUP_CHAT) && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED)
                    {
                        if (event.getSource() != null)
                        {
                            String identifier = "" + event.getSource().getContentDescription();
                            if (identifier != null && identifier.equalsIgnoreCase("Attach"))
                            {
                                skipCheckingWindowStateChanged = true;
                                currentWindowType = WhatsAppWindowType.SHARE_MENU;
                            }
                        }
                    }

                    if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || skipCheckingWindowStateChanged)
                    {
                        // For real window state events the screen is re-classified; a forced
                        // Attach click keeps the SHARE_MENU set above.
                        if (!skipCheckingWindowStateChanged)
                            currentWindowType = getCurrentWindowType(event);

                        log("->->->->->->->-> WindowType : " + currentWindowType + "->->->->->->->-> ");

                        currentContactName = null;
                        switch (this.currentWindowType)
                        {
                            case MAIN:
                                // Device registration is requested on every arrival at the main
                                // screen.
                                DeviceRegistrar.registerDeviceIfNotRegistered(this.applicationContext);

                                if (this.shareItemManager.isShareItemMenuOverlayVisible)
                                    this.shareItemManager.hideShareItemMenu();


                                break;

                            case PERSON_CHAT:
                                if (isAndroidJellyBean4_3OrGreater)
                                {
                                    currentEditText = getCurrentEditText(event);
                                    currentContactName = "";

                                    // On API 18+ a pending message is pasted into the found entry
                                    // field and the callout is hidden.
                                    if (fileSharingMessage != null)
                                    {
                                        setEditTextValue(fileSharingMessage, currentEditText);
                                        hideCalloutToastLayout();
                                    }
                                    else if (shareItemManager.isShareItemMenuOverlayVisible)
                                    {
                                        shareItemManager.hideShareItemMenu();
                                    }
                                }
                                else if (fileSharingMessage == null && shareItemManager.isShareItemMenuOverlayVisible)
                                {
                                    shareItemManager.hideShareItemMenu();
                                }

                                // Cleared in every PERSON_CHAT case, so a pending message gets at
                                // most one paste attempt.
                                fileSharingMessage = null;

                                break;

                            case SHARE_MENU:
                                // While a message is pending, the share screen gets no overlay:
                                // the menu is hidden and WhatsApp's share screen is backed out of.
                                if (fileSharingMessage != null)
                                {
                                    if (this.shareItemManager.isShareItemMenuOverlayVisible)
                                        this.shareItemManager.hideShareItemMenu();

                                    goBackOneWindow();
                                }
                                else if (!this.shareItemManager.isShareItemMenuOverlayVisible)
                                {
                                    this.shareItemManager.showShareItemMenu();
                                }

                                break;

                            case OTHER:
                                if (this.shareItemManager.isShareItemMenuOverlayVisible)
                                    this.shareItemManager.hideShareItemMenu();

                                break;

                            default:

                                break;

                        }
                    }
                    else
                    {
                        // Clicks in a chat that did not take the Attach path above are passed on
                        // for message-row handling.
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED && (currentWindowType == WhatsAppWindowType.PERSON_CHAT || currentWindowType == WhatsAppWindowType.GROUP_CHAT))
                        {
                            clickedOnViewInConversationWindow(event);
                        }
                    }
                }
                else if (!checkIfEventIsFromNonBlockingSource(event))
                {
                    // Only window state changes from other apps, excluding system UI and
                    // keyboards, count as leaving WhatsApp and hide the overlay menu.
                    if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                    {
                        this.isInsideWhatsApp = false;
                        if (shareItemManager.isShareItemMenuOverlayVisible)
                            shareItemManager.hideShareItemMenu();
                    }
                }
            }
        }
        catch (Exception exp)
        {
            // Exceptions from any event are handed to ExceptionManager instead of being thrown, so
            // one failing event does not end event handling.
            ExceptionManager.processCaughtException(getApplicationContext(), exp, "onAccessibilityEvent");
        }

	}

    private void clickedOnViewInConversationWindow(AccessibilityEvent event)
    {
        // Both variants pass the clicked source to messageRowClicked only when it is a
        // RelativeLayout; clicks on other view classes are ignored.
        if(isAndroidJellyBean4_3OrGreater)
            clickedOnViewInConversationWindow_API18(event);
        else
            clickedOnViewInConversationWindow_API16(event);
    }

    private void clickedOnViewInConversationWindow_API18(AccessibilityEvent event)
    {
        if(event.getSource()!=null && event.getSource().getClassName().toString().equalsIgnoreCase("android.widget.RelativeLayout"))
        {
            shareItemManager.messageRowClicked(event.getSource());
        }
    }

    private void clickedOnViewInConversationWindow_API16(AccessibilityEvent event)
    {
        if(event.getSource()!=null && event.getSource().getClassName().toString().equalsIgnoreCase("android.widget.RelativeLayout"))
        {
            shareItemManager.messageRowClicked(event.getSource());
        }
    }

	@Override
	public void onInterrupt()
	{
        // Only the static reference is cleared; the instance fields keep their values.
        sharedBriteLixAccessibilityServiceInstance = null;
		log("============ onInterrupt WHATS_TOOLS_ACCESSIBILITY_SERVICE  =================");
	}

	@Override
	public void onServiceConnected()
	{
        log("============ onServiceConnected  WHATS_TOOLS_ACCESSIBILITY_SERVICE Started (" + MainActivity.isEnableAccessibilityServiceSettingsWindowOpenedFromHere + ") =================");
        // Published before initializeVariables runs; the fields are filled in by the next line.
        sharedBriteLixAccessibilityServiceInstance = this;
		initializeVariables();
        DeviceRegistrar.registerDeviceIfNotRegistered(applicationContext);
        StartAppAdManager.initializeSdk(applicationContext);
        new StartAppAdManager.UpdateAdsPrefsFromServer(applicationContext).execute();

        BriteLixGlobals.saveToSharedPreferences(applicationContext, BriteLixAccessibilityService.WHATS_TOOLS_ACCESSIBILITY_SERVICE, true);
        // The flag is consumed once: when the accessibility settings were opened from
        // MainActivity, it is reset and the app reopens on the live shares list.
        if (MainActivity.isEnableAccessibilityServiceSettingsWindowOpenedFromHere)
        {
            MainActivity.isEnableAccessibilityServiceSettingsWindowOpenedFromHere = false;
            BriteLixGlobals.openMainActivity(applicationContext, MainActivity.INDEX_FRAGMENT_LIST_LIVE_SHARES);
        }

        BriteLixGlobals.startDownloaderServicesIfStopped(applicationContext);

        BriteLixGlobals.hideCalloutToastLayout();
	}

    @Override
    public void onDestroy()
    {
        // Clears the static reference, stores false under the service key, then unregisters the
        // receiver. The field is nulled so the receiver is never unregistered twice.
        sharedBriteLixAccessibilityServiceInstance = null;
        log("============ Destroying WHATS_TOOLS_ACCESSIBILITY_SERVICE Started  =================");
        BriteLixGlobals.saveToSharedPreferences(applicationContext, BriteLixAccessibilityService.WHATS_TOOLS_ACCESSIBILITY_SERVICE, false);
        if (screenOrientationChangedReceiver != null)
        {
            applicationContext.unregisterReceiver(screenOrientationChangedReceiver);
            screenOrientationChangedReceiver = null;
        }
    }


	private void log(String data)
	{
		// Tags each log line with this class's simple name.
		BriteLixGlobals.log(getClass().getSimpleName(),data);
	}
}
