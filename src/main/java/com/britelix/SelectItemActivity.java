/*
 * Shows a tabbed picker of apps and files narrowed by an item-type filter, lets the user confirm
 * one picked item in an overlay panel with a preview and an editable display name, and returns it
 * to the calling activity. The filter comes from the "ITEM_TYPE" extra or saved state, and
 * SectionsPagerAdapter turns it into a page count, tab titles and list fragments. Fragments report
 * a pick through OnItemSelected, which stores it in currentSelectedItem and opens the panel. A
 * non-null currentSelectedItem marks the panel as open, and back presses, onPause and the
 * asynchronous preview callbacks all check it. Confirming stores the item through BriteLixGlobals
 * and finishes with RESULT_OK; most other exits finish with RESULT_CANCELED.
 */
package com.britelix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sprylab.android.widget.TextureVideoView;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Registered with the list fragments as their OnItemSelectedListener, so a tap on any page ends up
 * in OnItemSelected below.
 */
public class SelectItemActivity extends FragmentActivity implements OnItemSelectedListener {
    /**
     * {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments representing each section, depending on the item type filter.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    
    private TabLayout mTabLayout;
    /**
     * Its offscreen limit is set to the page count in onCreate, so every page's fragment stays
     * alive while the user swipes.
     */
    ViewPager mViewPager;
    
    private View imgBackButton;
    
    /**
     * Page shown when the pager is first set up; it is 0 here, which makes the first tab the
     * starting page.
     */
    private int selectedPageIndex=0;

    /**
     * Stays ALL when neither saved state nor the launching intent carries an "ITEM_TYPE" string.
     */
    private ItemType currentItemTypeFilter=ItemType.ALL;
    
    /**
     * getCount, getItem and getPageTitle all switch on the same filter, so a page added for a
     * filter must be added to all three or the pager will ask for a fragment or title that is
     * null.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must be set before the adapter is attached to the ViewPager, because the pager reads
         * getCount and creates pages as soon as setAdapter runs.
         */
        private ItemType itemTypeFilter=ItemType.ALL; 
    	/**
    	 * Hold the fragments of pages 0 and 1 so onBackPressed can cast them to their list types
    	 * and ask them to handle back first.
    	 */
    	public Fragment firstFragment=null,secondFragment=null;
    	public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        public void setItemTypeFilter(ItemType itemType)
        {
        	this.itemTypeFilter=itemType;
        }
        
		/**
		 * Maps a tab title, compared without case, to an index: "APKs" lowercases to "apks" and
		 * returns 1, while null becomes "" and, like any title not listed, returns 0.
		 */
		public int getItemPositionFromTitle(String title) {
	    	int retVal=0;
	    	if(title==null)
	    		title="";
	    	// An English locale keeps lowercasing independent of the device language, so titles
	    	// with an 'I' still match the case labels.
	    	title=title.toLowerCase(BriteLixGlobals.getEnglishLocale());
	        switch(title)
	        {
	        	case "apks":
	        	{
	        		retVal=1;
	        	}
	        	break;
	        	case "archives":
		        {
		        	retVal=2;
		        }
		        break;
	        	case "documents":
		        {
		        	retVal=3;
		        }
		        break;
	        	case "ebooks":
		        {
		        	retVal=4;
		        }
		        break;
	        	case "storage":
		        {
		        	retVal=5;
		        }
		        break;
	        }
	        return retVal;
	    }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fragments restored after the activity is recreated come back here without getItem,
            // so the references onBackPressed uses are taken here as well.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                firstFragment = (Fragment) fragment;
            } else if (position == 1) {
                secondFragment = (Fragment) fragment;
            }
            return fragment;
        }

        /**
         * APPLICATION and APK share an apps page and an APK list, IMAGE splits into all images and
         * a list limited to the "gif" extension, ALL builds seven pages, and each other filter
         * gets one page. A position the filter has no page for leaves its inner switch, breaks out
         * and returns null.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
        	int sectionNumber=position+1;
        	// The switch has no default, so a filter value not listed here reaches the final
        	// return null.
        	switch(itemTypeFilter)
        	{
        		case APPLICATION:
        		case APK:
        		{
        			switch(position)
                    {
                        case 0:
                        {
                            firstFragment= ListAppsFragment.newInstance(sectionNumber);
                            return firstFragment;
                        }
                        case 1:
                        {
                            secondFragment= ListItemTypeFragment.newInstance(ItemType.APK);
                            return secondFragment;
                        }
                    }
        		}
        		break;
        		case IMAGE:
        		{
        			switch(position)
                    {
                        case 0:
                        {
                            firstFragment= ListItemTypeFragment.newInstance(ItemType.IMAGE);
                            return firstFragment;
                        }
                        case 1:
                        {
                            secondFragment= ListItemTypeFragment.newInstance(ItemType.IMAGE,new String[]{"gif"});
                            return secondFragment;
                        }
                    }
        			
        		}
            	break;
        		case STORAGE:
            	{
            		switch(position)
                    {
                        case 0:
                        {
                        	firstFragment= ListStorageFragment.newInstance(sectionNumber);
                            return firstFragment;
                        }
                    }
            	}
            	break;
            	case DOCUMENT:
            	{
            		switch(position)
                    {
                        case 0:
                        {
                        	firstFragment= ListItemTypeFragment.newInstance(ItemType.DOCUMENT);
                            return firstFragment;
                        }
                    }
            	}
            	break;
            	case EBOOK:
            	{
            		switch(position)
                    {
                        case 0:
                        {
                        	firstFragment= ListItemTypeFragment.newInstance(ItemType.EBOOK);
                            return firstFragment;
                        }
                    }
            	}
            	break;
            	case ARCHIVE:
            	{
            		switch(position)
                    {
                        case 0:
                        {
                        	firstFragment= ListItemTypeFragment.newInstance(ItemType.ARCHIVE);
                            return firstFragment;
                        }
                    }
            	}
            	break;
            	case VIDEO:
            	{
            		switch(position)
                    {
                        case 0:
                        {
                        	firstFragment= ListItemTypeFragment.newInstance(ItemType.VIDEO);
                            return firstFragment;
                        }
                    }
            	}
            	break;
            	case MUSIC:
            	{
            		switch(position)
                    {
                        case 0:
                        {
                        	firstFragment= ListItemTypeFragment.newInstance(ItemType.MUSIC);
                            return firstFragment;
                        }
                    }
            	}
            	break;
            	// The ALL pages are returned without being stored; firstFragment and
            	// secondFragment are still filled by instantiateItem for positions 0 and 1.
            	case ALL:
            	{
            		switch(position)
                    {
                        case 0:
                        {
                            return ListAppsFragment.newInstance(sectionNumber);
                        }
                        case 1:
                        {
                            return ListItemTypeFragment.newInstance(ItemType.APK);
                        }
                        case 2:
                        {
                            return ListItemTypeFragment.newInstance(ItemType.ARCHIVE);
                        }
                        case 3:
                        {
                            return ListItemTypeFragment.newInstance(ItemType.DOCUMENT);
                        }
                        case 4:
                        {
                            return ListItemTypeFragment.newInstance(ItemType.EBOOK);
                        }
                        case 5:
                        {
                            return ListItemTypeFragment.newInstance(ItemType.VIDEO);
                        }
                        case 6:
                        {
                            return ListStorageFragment.newInstance(sectionNumber);
                        }
                    }
            	}
            	break;
        	}
            return null;
        }

        /**
         * Example counts: APK or APPLICATION give 2 (apps, APKs), IMAGE gives 2 (images, GIFs),
         * ALL gives 7, and STORAGE, DOCUMENT, EBOOK, ARCHIVE, VIDEO and MUSIC give 1 each.
         */
        @Override
        public int getCount() {
        	switch(itemTypeFilter)
        	{
        		case APK:
        		case APPLICATION:
        		{
        			return 2;
        			
        		}
        		case IMAGE:
        		{
        			return 2;
        		}
        		case ALL:
        		{
        			return 7;
        		}
        		default:
        		{
        			return 1;
        		}
        	}
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// Uppercasing with the English locale gives the same tab text whatever the device
        	// language is.
        	Locale l = Locale.ENGLISH;
        	switch(itemTypeFilter)
        	{
        		case APK:
        		case APPLICATION:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionApps).toUpperCase(l);
                        case 1:
                        	return getString(R.string.title_sectionApks).toUpperCase(l);
                        default:
                        	return null;
                    }
        			
        		}
        		case IMAGE:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionImages).toUpperCase(l);
                        case 1:
                        	return getString(R.string.title_sectionGifs).toUpperCase(l);
                        default:
                        	return null;
                    }
        			
        		}
        		case STORAGE:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionStorage).toUpperCase(l);
                        default:
                        	return null;
                    }
        		}
        		case DOCUMENT:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionDocuments).toUpperCase(l);
                        default:
                        	return null;
                    }
        		}
        		case EBOOK:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionEbooks).toUpperCase(l);
                        default:
                        	return null;
                    }
        		}
        		case ARCHIVE:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionArchives).toUpperCase(l);
                        default:
                        	return null;
                    }
        		}
        		case VIDEO:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionVideos).toUpperCase(l);
                        default:
                        	return null;
                    }
        		}
        		case MUSIC:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionMusic).toUpperCase(l);
                        default:
                        	return null;
                    }
        		}
        		// The order here must match the ALL case in getItem: apps, APKs, archives,
        		// documents, ebooks, videos, storage. A position outside 0 to 6 falls through to
        		// the default and returns null.
        		case ALL:
        		{
        			switch(position)
                    {
                        case 0:
                            return getString(R.string.title_sectionApps).toUpperCase(l);
                        case 1:
                            return getString(R.string.title_sectionApks).toUpperCase(l);
                        case 2:
                            return getString(R.string.title_sectionArchives).toUpperCase(l);
                        case 3:
                            return getString(R.string.title_sectionDocuments).toUpperCase(l);
                        case 4:
                            return getString(R.string.title_sectionEbooks).toUpperCase(l);
                        case 5:
                            return getString(R.string.title_sectionVideos).toUpperCase(l);
                        case 6:
                            return getString(R.string.title_sectionStorage).toUpperCase(l);
                    }
        		}
        		default:
        		{
        			return null;
        		}
        	}
        }
    }

    /**
     * Item kept aside while a Google Drive prompt is up; cloudStorageServiceSelected shows its
     * panel once Drive is the selected service and then clears it.
     */
    private SelectedItemInfo selectedItemInfoBeforeGoogleDrivePrompt;
    


    /**
     * The PhotoViewAttacher is built lazily by the zoomable preview, so it may be null here; it is
     * cleaned up and dropped so it is not reused after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher!=null)
        {
        	imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
        	imgLocalZoomablePreviewCustomIconPhotoViewAttacher=null;
        }
    }

    /**
     * Sets up the hidden confirm panel, chooses the filter, attaches the pager and tabs, and wires
     * the back arrow to cancel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);
        llConfirmShareContainer=findViewById(R.id.llConfirmShareContainer);
        // The confirm panel starts hidden and is only shown by showOnItemSelectedWindow.
        llConfirmShareContainer.setVisibility(View.GONE);
        
        mTabLayout = (TabLayout) findViewById(R.id.tlMain);
        
        imgBackButton = findViewById(R.id.imgBackButton);

        // ViewPager and its adapters use support library
        // fragments, so use support
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        
        
        String receivedItemTypeFilter;
        // Saved state wins over the intent, so a recreated activity keeps the filter it had even
        // though the intent is the same.
        if(savedInstanceState!=null)
        {
        	receivedItemTypeFilter=savedInstanceState.getString("ITEM_TYPE");
        }
        else
        {
        	receivedItemTypeFilter=getIntent().getStringExtra("ITEM_TYPE");
        }
        
        log("receivedItemTypeFilter : "+receivedItemTypeFilter);
        
        if(receivedItemTypeFilter!=null)
        	currentItemTypeFilter= ItemType.fromString(receivedItemTypeFilter);
        
        // Has to happen before the pager gets the adapter; see the field comment on
        // itemTypeFilter.
        mSectionsPagerAdapter.setItemTypeFilter(currentItemTypeFilter);
        

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Using the page count as the offscreen limit keeps all pages attached, e.g. 7 for ALL, so
        // none is destroyed and rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			TabLayout.Tab tab = mTabLayout.newTab();
			tab.setText(mSectionsPagerAdapter.getPageTitle(i));
		}
		// setupWithViewPager builds the tabs from the adapter's page titles.
		mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(selectedPageIndex);
        
    
        imgBackButton.setClickable(true);
    
    
        // The on-screen back arrow always cancels, even when a list fragment could have handled
        // back itself.
        imgBackButton.setOnClickListener(new View.OnClickListener() {
        
        	@Override
        	public void onClick(View v) {
        		setResult(RESULT_CANCELED);
	        	finish();
	        }
		});
    }
    
    /**
     * Leaving the activity without a picked item, for example by switching apps, cancels the pick
     * and closes the picker. With an item selected, the picker stays so the confirm panel and its
     * player can resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        log("On Pause Called : "+currentSelectedItem);
        // isFinishing avoids a second setResult and finish when the activity is already closing.
        if(	currentSelectedItem==null && !isFinishing())
        {
        	setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("On Resume Called : "+currentSelectedItem);
    }

    /**
     * Only the filter is saved, as its string form; onCreate reads it back with
     * ItemType.fromString, so the two must stay in step for a recreated picker to show the same
     * pages.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ITEM_TYPE", currentItemTypeFilter.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    }

    private void cloudStorageServiceSelected()
    {
        log("cloudStorageServiceSelected");
        CloudStorageService cloudStorageService=CloudStorageService.getSelectedStorageService();
        if(cloudStorageService==CloudStorageService.GOOGLE_DRIVE)
        {
            showOnItemSelectedWindow(selectedItemInfoBeforeGoogleDrivePrompt);
            selectedItemInfoBeforeGoogleDrivePrompt=null;
        }
    }

    /**
     * Root of the confirm overlay; its visibility is what shows or hides the panel.
     */
    View llConfirmShareContainer;

    /**
     * These panel views are looked up once by initializeConfirmShareDialog and stay null until the
     * first pick.
     */
    TextView tvItemTypeName,tvFileSize;
    EditText etSelectedItemToShareDisplayName;
    TextInputLayout tilSelectedItemToShareDisplayName;
    View btnConfirm,btnBack;
    View localPreviewPanel,frLocalPreviewPlayerPlayAndPreviewButtonContainer,frLocalPreviewZoomableImageViewPlayButtonContainer,frLocalPreviewPlayerContainer,frLocalPreviewGifPlayerContainer;
    TextureVideoView vidLocalPreviewPlayer;
    SimpleDraweeView sdvLocalPreviewGifPlayer;
    ImageView imgLocalPreviewPlayerThumbnail,imgLocalPreviewKenBurnsViewPlayButton,imgLocalZoomablePreviewCustomIcon,imgLocalPreviewCustomIcon,imgLocalPreviewGifPlayerViewPlayButton;
    
    /**
     * Fills the panel for one item and picks a preview: a default icon when FileIconLoader has no
     * custom icon for the file, otherwise a video player for music or playable video, an animated
     * player for GIFs, or a zoomable image.
     */
    public void showOnItemSelectedWindow(SelectedItemInfo itemInfo)
    {
        
        // The panel views and listeners are bound only on the first call; later calls reuse them.
        if(! isConfirmShareDialogInitialized)
        {
            initializeConfirmShareDialog();
            
            isConfirmShareDialogInitialized=true;
        }
        
        // The type comes from the real file's extension, while the shown suffix comes from the
        // display name, e.g. a friendly type name followed by "/" and "mp4".
        ItemType itemType=ItemType.fromExtension(BriteLixGlobals.getFileExtension(itemInfo.selectedFile));
        tvItemTypeName.setText(itemType.getFriendlyName()+"/"+BriteLixGlobals.getFileExtension(itemInfo.getDisplayFileName()));
        
        // The edit field holds the name without its extension; the confirm button appends the real
        // file's extension again.
        etSelectedItemToShareDisplayName.setText(BriteLixGlobals.getFileNameWithoutExtension(itemInfo.getName()));
        
        tvFileSize.setText(itemInfo.getFormattedFileSizeString());
        
        File file=itemInfo.selectedFile;
        if(! FileIconLoader.hasCustomIconForLocalFile(file))////////////////non-custom//////////////////////////////
        {
        	setUpLocalImageViewWithoutCustomIcon(file);
        }
        else////////////////custom/////////////////////////
	    {
	    	if(itemInfo.selectedItemType == ItemType.MUSIC || FileIconLoader.isSupportedByVideoView(file))/////////music or video--////////////////
	        {
	            setUpLocalVideoPlayer(itemInfo,file);
	        }
	        else
	        {
	        	if(FileIconLoader.isGifFile(file))////gif
		        {
		            setUpLocalGIfPlayer(file);
		        }
		        else
		        {
		        	setUpLocalZoomableImageView(file);
		        }
	        }
	    }
        
        // Focus goes to the name field so the user can edit it straight away.
        llConfirmShareContainer.setVisibility(View.VISIBLE);
        etSelectedItemToShareDisplayName.requestFocus();
    }

    /**
     * Requires currentSelectedItem to be set. The item is passed back through BriteLixGlobals
     * under "selectedItemInfoKey", not placed in the intent directly.
     */
    public void returnSelectedItemToCaller()
    {
    	// The item always leaves with the default expiry type, whatever it held before.
    	currentSelectedItem.expiryType =SharedItemExpiryType.getDefaultExpiryType();
    	
        Intent sendResult = new Intent();
        sendResult.putExtra("selectedItemInfoKey",BriteLixGlobals.setSelectedItem(currentSelectedItem));
        setResult(RESULT_OK,sendResult);
        finish();
    }
    
    /**
     * Only the first pick is taken while the panel is open; a second tap before the panel closes
     * is logged and ignored.
     */
    @Override
    public void OnItemSelected(SelectedItemInfo itemInfo) {
        if(currentSelectedItem !=null)
        {
            log("Item Selected two times : \n"+itemInfo.getName()+" -- "+ currentSelectedItem.getName());
        }
        else
        {
        	// Must be set before the panel opens, because its setup methods read and write
        	// currentSelectedItem.icon.
        	currentSelectedItem =itemInfo;
        	log("Item Selected : \n"+itemInfo);
            
            showOnItemSelectedWindow(itemInfo);
        }
    }
    
    /**
     * An open panel closes first. Otherwise the fragment for the current page may take back, for
     * example to leave a folder, and only when it returns true does the picker cancel and finish.
     */
    @Override
    public void onBackPressed() {
    	if(currentSelectedItem !=null)
	    {
    		hideOnItemSelectedWindow();
	    }
	    else
	    {
	    	boolean shouldCallBackSuper=true;
	    	if(currentItemTypeFilter== ItemType.STORAGE)
	        {
	    		// The STORAGE filter has a single ListStorageFragment page, held in firstFragment.
	    		shouldCallBackSuper=((ListStorageFragment)mSectionsPagerAdapter.firstFragment).handleOnBackPressed();
	        }
	        else if(currentItemTypeFilter== ItemType.APK || currentItemTypeFilter== ItemType.APPLICATION)
	        {
	        	// Only the APK list on page 1 is asked; on the apps page back closes the picker
	        	// directly.
	        	if(mViewPager.getCurrentItem()==1)//apks
	        	{
	        		shouldCallBackSuper=((ListItemTypeFragment)mSectionsPagerAdapter.secondFragment).handleOnBackPressed();
	        	}
	        }
	        else if(currentItemTypeFilter== ItemType.IMAGE)
	        {
	        	if(mViewPager.getCurrentItem()==0)//images
	        	{
	        		shouldCallBackSuper=((ListItemTypeFragment)mSectionsPagerAdapter.firstFragment).handleOnBackPressed();
	        	}
	        	// Only one of the two page checks can match, because the current item is either 0
	        	// or 1.
	        	if(shouldCallBackSuper)
	        	{
	        		if(mViewPager.getCurrentItem()==1)//gifs
	            	{
	            		shouldCallBackSuper=((ListItemTypeFragment)mSectionsPagerAdapter.secondFragment).handleOnBackPressed();
	            	}
	        	}
	        }
	        else if(currentItemTypeFilter != ItemType.ALL)
	        {
	        	// Every other single-page filter asks firstFragment, the fragment of its only
	        	// page. With the ALL filter back closes the picker, as on the apps page.
	        	shouldCallBackSuper=((ListItemTypeFragment)mSectionsPagerAdapter.firstFragment).handleOnBackPressed();
	        }
	    	if(shouldCallBackSuper)//if all methods return true then call super's on back.
	        {
	    		setResult(RESULT_CANCELED);
	        	finish();
	        }
	    }
    }


    /**
     * Set once initializeConfirmShareDialog has bound the panel views.
     */
    boolean isConfirmShareDialogInitialized=false;


    /**
     * Looks up the panel and preview views once and attaches their listeners; the fields it fills
     * are used by every preview setup method and by hideOnItemSelectedWindow.
     */
    private void initializeConfirmShareDialog()
    {
        tvItemTypeName=(TextView)llConfirmShareContainer.findViewById(R.id.tvSelectedItemToShareItemTypeName);
        etSelectedItemToShareDisplayName=(EditText)llConfirmShareContainer.findViewById(R.id.etSelectedItemToShareDisplayName);
        tvFileSize=(TextView)llConfirmShareContainer.findViewById(R.id.tvSelectedItemToShareFileSize);
        // The layout is expected to place the name field directly inside a TextInputLayout, which
        // shows the length error.
        tilSelectedItemToShareDisplayName=(TextInputLayout)etSelectedItemToShareDisplayName.getParent();
        btnConfirm=llConfirmShareContainer.findViewById(R.id.llConfirmShareSelectedItemButton);
        btnBack=llConfirmShareContainer.findViewById(R.id.imgSelectedItemToShareItemBackButton);

        localPreviewPanel=findViewById(R.id.localPreviewPanel);
        imgLocalPreviewPlayerThumbnail=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalPreviewPlayerThumbnail);
        frLocalPreviewPlayerPlayAndPreviewButtonContainer=localPreviewPanel.findViewById(R.id.frLocalPreviewPlayerPlayAndPreviewButtonContainer);
        vidLocalPreviewPlayer=(TextureVideoView)localPreviewPanel.findViewById(R.id.vidLocalPreviewPlayer);
        // The video, zoomable image and GIF views are hidden and shown through their parent
        // containers, so the parents are kept instead of the views.
        frLocalPreviewPlayerContainer=(View)vidLocalPreviewPlayer.getParent();
        imgLocalZoomablePreviewCustomIcon=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        imgLocalPreviewCustomIcon=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalPreviewCustomIcon);
        imgLocalPreviewKenBurnsViewPlayButton=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalPreviewKenBurnsViewPlayButton);
        frLocalPreviewZoomableImageViewPlayButtonContainer=(View)imgLocalZoomablePreviewCustomIcon.getParent();
        View frLocalPreviewKeneBurnsViewContainer=(View)frLocalPreviewZoomableImageViewPlayButtonContainer.getParent();
        // Clears the background of the container around the zoomable image.
        frLocalPreviewKeneBurnsViewContainer.setBackground(null);
        sdvLocalPreviewGifPlayer=(SimpleDraweeView)localPreviewPanel.findViewById(R.id.sdvLocalPreviewGifPlayer);
        frLocalPreviewGifPlayerContainer=(View)sdvLocalPreviewGifPlayer.getParent();
        imgLocalPreviewGifPlayerViewPlayButton=(ImageView)localPreviewPanel.findViewById(R.id.imgLocalPreviewGifPlayerViewPlayButton);
        
        // An ACTION_UP that reaches the overlay's listener closes the panel. Returning false
        // leaves the event to the view's normal handling.
        llConfirmShareContainer.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP :
                
                    hideOnItemSelectedWindow();
                
                    break;
                }
                return false;
            }
        });
        
        
        btnBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                hideOnItemSelectedWindow();
            }
        });
        
        // Checks the name as the user types; the confirm button repeats the check before
        // returning.
        etSelectedItemToShareDisplayName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            public void afterTextChanged(Editable s) {
                String newDisplayFileName=""+etSelectedItemToShareDisplayName.getText();
                // Trimming first means "  ab " counts as 2 characters and shows the error, while
                // "abc" clears it.
                if(newDisplayFileName.trim().length()<3)
                {
                    tilSelectedItemToShareDisplayName.setErrorEnabled(true);
                    tilSelectedItemToShareDisplayName.setError("Display Name must be at least 3 Characters long");
                }
                else
                {
                    tilSelectedItemToShareDisplayName.setErrorEnabled(false);
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String newDisplayFileName=""+etSelectedItemToShareDisplayName.getText();
                newDisplayFileName=newDisplayFileName.trim();
                // A short name only shows a toast and keeps the panel open; nothing is returned.
                if(newDisplayFileName.length()<3)
                {
                    BriteLixGlobals.showShortToast(SelectItemActivity.this, "Display Name must be at least 3 Characters long");
                }
                else
                {
                	// The trimmed name gets the real file's extension back, e.g. "report" and a
                	// ".pdf" file become "report.pdf".
                	currentSelectedItem.setDisplayFileName(newDisplayFileName+"."+BriteLixGlobals.getFileExtension(currentSelectedItem.selectedFile));
                    returnSelectedItemToCaller();
                }
            }
        });
    }
    
    /**
     * Closes the panel and stops any preview video. The selected item is cleared first, so preview
     * callbacks that finish later see null and leave the views alone.
     */
    public void hideOnItemSelectedWindow()
    {
        currentSelectedItem =null;
        // Errors from the controller or player are logged so the panel is still hidden below.
        try
        {
            if(mediaController!=null)
            {
                if(mediaController.isShowing())
                {
                    mediaController.hide();
                }
                // Dropping the controller lets the next video preview build a new one.
                mediaController=null;
            }
            vidLocalPreviewPlayer.setVisibility(View.GONE);
            if(vidLocalPreviewPlayer.isPlaying())
            {
            	vidLocalPreviewPlayer.stopPlayback();
            }
            
        }
        catch(Exception e)
        {
            log("Error in hideOnItemSelectedWindow "+e.getMessage());
            e.printStackTrace();
        }
        llConfirmShareContainer.setVisibility(View.GONE);
    }
    
    MediaController mediaController;
    
    /**
     * Item shown in the panel; null whenever the panel is closed.
     */
    SelectedItemInfo currentSelectedItem;
	/**
	 * Pauses or resumes the GIF preview, using the button's tag to remember its state.
	 */
	private void toggleLocalGifPlayerState() {
		Animatable animatable = sdvLocalPreviewGifPlayer.getController()
				.getAnimatable();
		// The Fresco controller has no Animatable until the image has loaded, so taps before then
		// do nothing.
		if (animatable != null) {
			// Tag "Playing" means the next tap pauses and shows the play icon; any other tag
			// resumes and shows the pause icon.
			if (imgLocalPreviewGifPlayerViewPlayButton.getTag().toString()
					.equalsIgnoreCase("Playing")) {
				imgLocalPreviewGifPlayerViewPlayButton
						.setImageResource(R.drawable.ic_play);
				imgLocalPreviewGifPlayerViewPlayButton.setTag("Paused");
				animatable.stop();
			} else {
				imgLocalPreviewGifPlayerViewPlayButton
						.setImageResource(R.drawable.pause);
				imgLocalPreviewGifPlayerViewPlayButton.setTag("Playing");
				animatable.start();
			}
		}
	}


    /**
     * Created on the first zoomable preview and reused through update() on later ones; onDestroy
     * cleans it up.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    /**
     * Shows an image in the zoomable view. For a GIF file it only swaps which static icon view is
     * visible.
     */
    private void setUpLocalZoomableImageView(File file)
    {
        if(FileIconLoader.isGifFile(file))
        {
            imgLocalPreviewCustomIcon.setVisibility(View.VISIBLE);
            imgLocalZoomablePreviewCustomIcon.setVisibility(View.GONE);        
        }
        else
        {
            // Loads a good-quality bitmap off the main thread; the view visibility below is set at
            // once, before the bitmap arrives.
            new FileIconLoader(file, this, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(File file, Bitmap resultBitmap,int adapterPosition) {
                    // The loaded bitmap is also stored on the item, so it travels back with the
                    // result. A panel closed in the meantime has no item, and nothing is shown.
                    if(currentSelectedItem==null)
                        return;
                    currentSelectedItem.icon=resultBitmap;
                    imgLocalZoomablePreviewCustomIcon.setImageBitmap(resultBitmap);
                    if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher!=null)
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                    else
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher=new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
                }
                @Override
                public void onFileIconLoadingError(File file) {
                	// On failure the zoomable view shows whatever icon the item already holds.
                	if(currentSelectedItem==null)
                	    return;
                	imgLocalZoomablePreviewCustomIcon.setImageBitmap(currentSelectedItem.icon);
                    if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher!=null)
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
                    else
                        imgLocalZoomablePreviewCustomIconPhotoViewAttacher=new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
                }
            }, true, FileIconLoader.THUMBNAIL_SIZE.GOOD)
            .executeOnPreferredExecutor();
            
            
            // Only the zoomable image and its container stay visible; the plain icon, GIF player
            // and video player are hidden.
            imgLocalPreviewCustomIcon.setVisibility(View.GONE);
            frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);
            frLocalPreviewPlayerContainer.setVisibility(View.GONE);
            imgLocalZoomablePreviewCustomIcon.setVisibility(View.VISIBLE);
            frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.VISIBLE);
            imgLocalPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows a static icon for files without a custom preview; requires currentSelectedItem to be
     * set.
     */
    private void setUpLocalImageViewWithoutCustomIcon(File file)
    {
    	// The default icon for the extension is computed once and kept on the item, so reopening
    	// the same item reuses it.
    	if(currentSelectedItem.icon == null)
    	{
    		currentSelectedItem.icon= FileIconLoader.getDefaultIconFromExtension(file, this);
    	}
    	imgLocalPreviewCustomIcon.setImageBitmap(currentSelectedItem.icon);
        
    	imgLocalPreviewCustomIcon.setVisibility(View.VISIBLE);
        imgLocalZoomablePreviewCustomIcon.setVisibility(View.GONE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);
        frLocalPreviewPlayerContainer.setVisibility(View.GONE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.VISIBLE);
        imgLocalPreviewKenBurnsViewPlayButton.setVisibility(View.GONE);
    	
    }
    
    /**
     * Plays a GIF preview with Fresco while hiding the zoomable image and video containers.
     */
    private void setUpLocalGIfPlayer(File file)
    {
        localPreviewPanel.setVisibility(View.VISIBLE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.VISIBLE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.GONE);
        frLocalPreviewPlayerContainer.setVisibility(View.GONE);
        
  
        DraweeController controller = Fresco.newDraweeControllerBuilder()
          .setUri(Uri.fromFile(file))
          .setAutoPlayAnimations(true) // automatically start playing the gif
          .build();
        sdvLocalPreviewGifPlayer.setController(controller);
        // Matches the autoplay set above, so the first tap pauses the animation.
        imgLocalPreviewGifPlayerViewPlayButton.setTag("Playing");
        imgLocalPreviewGifPlayerViewPlayButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                toggleLocalGifPlayerState();
            }
        });

    }
    
    /**
     * Prepares a video or music preview: a thumbnail with a play overlay first, and playback only
     * after the user taps.
     */
    private void setUpLocalVideoPlayer(final SelectedItemInfo itemInfo,final File file)
    {
        localPreviewPanel.setVisibility(View.VISIBLE);
        frLocalPreviewPlayerContainer.setVisibility(View.VISIBLE);
        frLocalPreviewZoomableImageViewPlayButtonContainer.setVisibility(View.GONE);
        frLocalPreviewGifPlayerContainer.setVisibility(View.GONE);
        
        
        
        // The overlay starts visible over the player.
        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setVisibility(View.VISIBLE);
        frLocalPreviewPlayerPlayAndPreviewButtonContainer.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Disabling clicks stops a second tap from loading the same file again; setting
                // the URI starts preparation, which ends in onPrepared below.
                frLocalPreviewPlayerPlayAndPreviewButtonContainer.setClickable(false);
                vidLocalPreviewPlayer.setVideoURI(Uri.fromFile(file));
            }
        });
        
        // A white background is set on the player view before any video is loaded.
        vidLocalPreviewPlayer.setBackgroundColor(Color.WHITE);
        vidLocalPreviewPlayer.setVisibility(View.VISIBLE);
        
        // A new controller is built for every video preview and anchored to the player's
        // container; hideOnItemSelectedWindow hides and drops it.
        mediaController=new MediaController(this);
        mediaController.setForegroundGravity(Gravity.CENTER);
        vidLocalPreviewPlayer.setMediaController(mediaController); 
        mediaController.setMediaPlayer(vidLocalPreviewPlayer);
        mediaController.setAnchorView((View)vidLocalPreviewPlayer.getParent());
        // The default icon for the extension shows straight away as the thumbnail; the loader
        // below replaces it if a real thumbnail is produced.
        imgLocalPreviewPlayerThumbnail.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(file,this));
        new FileIconLoader(file, this, new FileIconLoader.OnFileIconLoaderListener() {
            
            @Override
            public void onFileIconLoadingError(File file) {
            }
            
            @Override
            public void onFileIconLoadingComplete(File file,Bitmap resultBitmap,int adapterPosition) {
                // A thumbnail that arrives after the panel closed is dropped; otherwise it is
                // shown and also stored on the item.
                if(currentSelectedItem!=null)
                {
                    imgLocalPreviewPlayerThumbnail.setImageBitmap(resultBitmap);
                    currentSelectedItem.icon=resultBitmap;
                }
            }
        }, true).executeOnPreferredExecutor();
        
        
        // Once the player is prepared, playback and the controls start one second later, and only
        // if the activity is not finishing and an item is still selected.
        vidLocalPreviewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            
            @Override
            public void onPrepared(MediaPlayer mp) {
                if(! isFinishing())
                {
                    log("setOnClickListener setOnPreparedListener : "+file.getAbsolutePath());
                    // start playback and show controls a second after preparation
                    new Handler().postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            if(! isFinishing())
                            {
                                if(currentSelectedItem != null)
                                {
                                    try{
                                    	// For music the overlay stays visible during playback; for
                                    	// video it is hidden so the frames show.
                                    	if(itemInfo.selectedItemType != ItemType.MUSIC)
                                    	{
                                    		frLocalPreviewPlayerPlayAndPreviewButtonContainer.setVisibility(View.GONE);
                                    	}
                                	    vidLocalPreviewPlayer.start();
                                	    mediaController.show(0);
                                    }
                                    catch(Exception e)
                                    {
                                        log("Error in showing mediaController");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },1000);
                }
            }
        });
    }
    
    /**
     * Log lines are tagged with this class's simple name.
     */
    private void log(String data)
    {
        BriteLixGlobals.log(getClass().getSimpleName(), data);
    }
}
