/*
 * Builds the share options a user can pick from and acts on the one chosen. getShareMenuEntryList
 * builds a list once: known messaging apps, kept only if they are installed, followed by two
 * in-app actions. It caches the list in a static field, which getShareMenuEntry later searches by
 * id. The list is shown either as a horizontal row of inflated entry views or as items in an
 * Android Menu. In the row, clicks reach the OnShareMenuItemSelectedListener stored as the row's
 * tag. A chosen entry either acts inside the app through handleShareClick or sends plain text to
 * its app package with an ACTION_SEND intent.
 */
package com.britelix;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleShareMenuFactory {

    /**
     * The row starts invisible with height 0 in FrameLayout params, so showing and sizing it is
     * left to the caller. The listener is stored as the row's tag because each entry's click
     * handler reads it through getParent().getTag(). Wrapping entries in another layout would stop
     * that lookup from finding it.
     */
    public static LinearLayout buildHorizontalShareMenu(Context context, OnShareMenuItemSelectedListener onShareMenuItemSelectedListener) {
        LinearLayout bottomMenu = new LinearLayout(context);
        bottomMenu.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams bottomMenuParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        bottomMenu.setLayoutParams(bottomMenuParams);
        bottomMenu.setVisibility(View.INVISIBLE);

        ArrayList<ShareMenuEntry> shareMenuEntryList = getShareMenuEntryList(context);
        for (ShareMenuEntry shareMenuEntry : shareMenuEntryList) {
            bottomMenu.addView(shareMenuEntry.getSimpleView(context));
        }

        bottomMenu.setTag(onShareMenuItemSelectedListener);

        return bottomMenu;
    }

    /**
     * Puts in-app entries in menu group 1 and external-app entries in group 0. Each item uses the
     * entry's uniqueId as its item id, so a selected MenuItem's id can be matched in
     * getShareMenuEntry.
     */
    public static void populateMenuObject(Context context, Menu menu) {
        ArrayList<ShareMenuEntry> shareMenuEntryList = getShareMenuEntryList(context);

        for (ShareMenuEntry shareMenuEntry : shareMenuEntryList) {
            if (shareMenuEntry.isHandledWithinBriteLix) {
                menu.add(1, shareMenuEntry.uniqueId, 0, shareMenuEntry.displayName).setIcon(shareMenuEntry.drawableResId);
            } else {
                menu.add(0, shareMenuEntry.uniqueId, 0, shareMenuEntry.displayName).setIcon(shareMenuEntry.drawableResId);
            }
        }
    }


    /**
     * Searches only the cached list. It returns null until getShareMenuEntryList has run once, and
     * for any id not in the list, such as an app dropped because it is not installed.
     */
    public static ShareMenuEntry getShareMenuEntry(int uniqueId) {
        if (shareMenuEntryList == null) {
            return null;
        }
        for (ShareMenuEntry shareMenuEntry : shareMenuEntryList) {
            if (shareMenuEntry.uniqueId == uniqueId) {
                return shareMenuEntry;
            }
        }
        return null;
    }

    /**
     * Built lazily on the first getShareMenuEntryList call and never rebuilt, so apps installed or
     * removed later in the process are not reflected.
     */
    private static ArrayList<ShareMenuEntry> shareMenuEntryList = null;

    /**
     * The context is used only for the install checks on the first call. Later calls return the
     * same list object, so a change any caller makes to it is seen by all.
     */
    public static ArrayList<ShareMenuEntry> getShareMenuEntryList(Context context) {

        if (shareMenuEntryList != null) return shareMenuEntryList;

        // Constructor order is id, display name, package, icon. The ids are what getShareMenuEntry
        // and the menu items match on, so they must stay distinct across the whole list.
        ArrayList<ShareMenuEntry> shareMenuEntryListWithoutAppFilter = new ArrayList<ShareMenuEntry>();
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(1001, "WhatsApp", "com.whatsapp", R.drawable.ic_whats_up));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(1002, "Messenger", "com.facebook.orca", R.drawable.facebook));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(1003, "Hike", "com.bsb.hike", R.drawable.ic_hike));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(1004, "Gmail", "com.google.android.gm", R.drawable.ic_gmail));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(1005, "Hangouts", "com.google.android.talk", R.drawable.ic_hangouts));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(1006, "WeChat", "com.tencent.mm", R.drawable.ic_wechat));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(1007, "Skype", "com.skype.raider", R.drawable.ic_skype));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(1009, "Imo", "com.imo.android.imoim", R.drawable.ic_imo));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(10010, "Kik", "kik.android", R.drawable.ic_kik));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(10011, "Soma", "com.instanza.baba", R.drawable.ic_soma));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(10012, "Line", "jp.naver.line.android", R.drawable.ic_line));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(10013, "BBM", "com.bbm", R.drawable.ic_bbm));
        shareMenuEntryListWithoutAppFilter.add(new ShareMenuEntry(10014, "Viber", "com.viber.voip", R.drawable.ic_viber));


        shareMenuEntryList = new ArrayList<ShareMenuEntry>();

        // only offer apps that are installed on the device
        for (ShareMenuEntry shareMenuEntry : shareMenuEntryListWithoutAppFilter) {
            if (BriteLixGlobals.isAppInstalled(context, shareMenuEntry.packageName)) {
                shareMenuEntryList.add(shareMenuEntry);
            }
        }
        // The two in-app entries are added after the install filter because their package strings
        // name no installed app. handleShareClick switches on these exact strings, so the two must
        // stay in step. These two entries always end the list, in this order.
        shareMenuEntryList.add(new ShareMenuEntry(2001, "Copy Link", "com.britelix.copyLinkWithDetails", R.drawable.copy, true));

        shareMenuEntryList.add(new ShareMenuEntry(4005, "Show Other Apps", "com.britelix.showOtherApps", R.drawable.ic_google_play, true));
        return shareMenuEntryList;
    }


    /**
     * Sends content as text/plain with ACTION_SEND, limited to packageName. FLAG_ACTIVITY_NEW_TASK
     * is needed when the context is not an Activity. A failure, such as no activity accepting the
     * intent, goes to ExceptionManager instead of being thrown.
     */
    public static void openExternalAppForSharingText(Context context, String packageName, String content, boolean openInNewTaskStack) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(packageName);
            if (openInNewTaskStack) sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sendIntent);
        } catch (Exception ex) {
            ExceptionManager.processCaughtException(context, ex, "Error in openExternalAppForSharingText :- " + openInNewTaskStack);
        }
    }


    public interface OnShareMenuItemSelectedListener {
        public void onShareMenuItemSelected(ShareMenuEntry shareMenuEntry);
    }


    /**
     * One share option: a fixed id and icon, plus a package name that serves both as the launch
     * target and as the action key for in-app entries.
     */
    public static class ShareMenuEntry {
        public final int uniqueId;
        public String packageName;
        public String displayName;
        public final int drawableResId;
        /**
         * Decides the menu group in populateMenuObject: group 1 when true, group 0 when false.
         */
        public boolean isHandledWithinBriteLix = false;

        public ShareMenuEntry(int uniqueId, String displayName, String packageName, int drawableResId, boolean isHandledWithinBriteLix) {
            this.uniqueId = uniqueId;
            this.packageName = packageName;
            this.displayName = displayName;
            this.drawableResId = drawableResId;
            this.isHandledWithinBriteLix = isHandledWithinBriteLix;
        }

        public ShareMenuEntry(int uniqueId, String displayName, String packageName, int drawableResId) {
            this.uniqueId = uniqueId;
            this.packageName = packageName;
            this.displayName = displayName;
            this.drawableResId = drawableResId;
            this.isHandledWithinBriteLix = false;
        }

        /**
         * Same as the three-argument form with openInNewTaskStack false.
         */
        public void handleShareClick(Context context, BriteLixSharedItem briteLixSharedItem) {
            handleShareClick(context, briteLixSharedItem, false);
        }


        /**
         * Acts only for the two in-app package strings. The copy entry puts the item's sharing URL
         * on the clipboard. The other opens the system share sheet with the message and URL,
         * titled "Share " plus the file name. Any other package falls to default and nothing
         * happens; shareText is the method that sends text to an external app.
         */
        public void handleShareClick(Context context, BriteLixSharedItem briteLixSharedItem, boolean openInNewTaskStack) {
            switch (packageName) {
                case "com.britelix.copyLinkWithDetails":
                    briteLixSharedItem.setSharingUrlAsClipboardData(context, true);
                    break;
                case "com.britelix.showOtherApps":
                    BriteLixGlobals.showNativeShareMenuForSharingText(context, briteLixSharedItem.getSharingMessageWithUrl(), "Share " + briteLixSharedItem.getDisplayFileName(), openInNewTaskStack, false);
                    break;
                default:
                    break;
            }
        }

        /**
         * Sends to this entry's packageName; errors are handled inside
         * openExternalAppForSharingText.
         */
        public void shareText(Context context, String content, boolean openInNewTaskStack) {
            openExternalAppForSharingText(context, packageName, content, openInNewTaskStack);
        }

        /**
         * Inflated with a null parent, so it gets its layout params only when it is added to the
         * row. Its tag holds the package name, while the row's tag holds the listener.
         */
        public LinearLayout getSimpleView(final Context context) {
            final LinearLayout simpleView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ll_simple_share_menu_entry_vertical, null, false);
            simpleView.setTag(this.packageName);

            ImageView imgSimpleShareMenuEntryIcon = (ImageView) simpleView.findViewById(R.id.imgSimpleShareMenuEntryIcon);
            imgSimpleShareMenuEntryIcon.setImageResource(this.drawableResId);

            TextView tvSimpleShareMenuEntryDisplayName = (TextView) simpleView.findViewById(R.id.tvSimpleShareMenuEntryDisplayName);
            tvSimpleShareMenuEntryDisplayName.setText(this.displayName);

            simpleView.setClickable(true);
            simpleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the parent menu carries the selection listener as its tag
                    ViewParent parent = simpleView.getParent();
                    // The click does nothing if the view has no parent yet, or if the parent's tag
                    // is not an OnShareMenuItemSelectedListener.
                    if (parent != null) {
                        Object clickListener = ((View) parent).getTag();
                        BriteLixGlobals.log("ShareMenuEntry Clicked : " + ShareMenuEntry.this.packageName + ",," + clickListener);
                        if (clickListener != null && (clickListener instanceof OnShareMenuItemSelectedListener)) {
                            ((OnShareMenuItemSelectedListener) clickListener).onShareMenuItemSelected(ShareMenuEntry.this);
                        }
                    }
                }
            });

            return simpleView;
        }
    }
}
