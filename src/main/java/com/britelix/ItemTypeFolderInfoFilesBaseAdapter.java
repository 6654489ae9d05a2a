/*
 * Supplies one grid cell per file of a folder, building each cell once and caching it by the
 * file's absolute path. Later calls for the same path return the cached cell and ignore
 * convertView. Name and size text are filled as soon as a cell is built. Other types get an icon
 * from the file's extension at that point, but video, APK, music and image cells get theirs only
 * once loadRealImagesForItems runs over the visible positions. Its loader callbacks find the cell
 * through the same path cache, so getView must have built a cell before its loader reports back.
 */
package com.britelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

public class ItemTypeFolderInfoFilesBaseAdapter extends BaseAdapter {
	
	public ItemTypeFolderInfo itemTypeFolderInfo;
	public String[] fileNames;
	public ItemType itemType;
	/**
	 * Defaults to false; when true, getView inflates the big-icon layout for cells that aren't
	 * cached yet.
	 */
	private boolean useBiggerIcons;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Maps absolute path to the cell built for it. Entries are added in getView and are not
	 * removed here, so each file keeps one View for the adapter's lifetime.
	 */
	private HashMap<String, View> gridViewItemsCache;
	/**
	 * Set to true after a successful icon load, or after a failed load for music. Files without an
	 * entry are tried again on the next loadRealImagesForItems call that covers them.
	 */
	public HashMap<String, Boolean> isRealImageLoaded;
	private boolean forceUseThumbnailUtils;
	
	
	public ItemTypeFolderInfoFilesBaseAdapter(Context context, String[] fileList, ItemType itemType, boolean forceUseThumbnailUtils, ItemTypeFolderInfo itemTypeFolderInfo) {
		this.itemTypeFolderInfo = itemTypeFolderInfo;
		this.context = context;
		this.fileNames = fileList;
		this.itemType  = itemType;
		gridViewItemsCache = new HashMap<String, View>();
		isRealImageLoaded = new HashMap<String, Boolean>();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.forceUseThumbnailUtils = forceUseThumbnailUtils;
	}
	
	@Override
	public int getCount() {
		return fileNames.length;
	}
	
	@Override
	public Object getItem(int position) {
		
		return fileNames[position];
	}
	
	@Override
	public long getItemId(int position) {
		
		return 0;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// The cell is keyed and filled from getChildFile(position), while getCount counts
		// fileNames.
		File file = itemTypeFolderInfo.getChildFile(position);
		String fileName = file.getName();
		if (!gridViewItemsCache.containsKey(file.getAbsolutePath())) {
			if (useBiggerIcons) { rowView = inflater.inflate(R.layout.gv_item_type_files_list_item_big, parent, false);}
			else { rowView = inflater.inflate(R.layout.gv_item_type_files_list_item, parent, false);}
			
			TextView tvFileName = (TextView)rowView.findViewById(R.id.tvItemTypeFileListItemFileName);
			TextView tvFileSize = (TextView)rowView.findViewById(R.id.tvItemTypeFileListItemFileSize);
			
			// Cached before any icon work, so a later loader callback can look this cell up by
			// path.
			gridViewItemsCache.put(file.getAbsolutePath(), rowView);
			
			tvFileName.setText(BriteLixGlobals.formatFileName(fileName));
			tvFileSize.setText(BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(BriteLixGlobals.getFileSizeInBytes(file)));
			
			// These types show loaded thumbnails, so no extension icon is set for them here.
			if (itemType == ItemType.VIDEO || itemType == ItemType.APK || itemType == ItemType.MUSIC || itemType == ItemType.IMAGE) {
				//Image view will be set later by loadRealImagesForItems
			} else {
				ImageView imgIcon = (ImageView)rowView.findViewById(R.id.imgItemTypeFileListItemIcon);
				//Icon will be set by Default icon Setter
				imgIcon.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(file, context));
			}
		} else {
			rowView = gridViewItemsCache.get(file.getAbsolutePath());
		}
		return rowView;
	}
	
	public void loadRealImagesForItems(int topVisiblePosition, int bottomVisiblePosition) {
		try {
			// Clamps to the count. For example, 20 with 12 files becomes 12, and the inclusive
			// loop then also asks for position 12.
			if (bottomVisiblePosition > getCount()) {
				bottomVisiblePosition = getCount();
			}
			for (int position=topVisiblePosition; position<=bottomVisiblePosition; position++) {
					File file = itemTypeFolderInfo.getChildFile(position);
					// A file is only marked inside the callbacks, so a second call before a load
					// finishes starts another loader for the same file.
					if (!isRealImageLoaded.containsKey(file.getAbsolutePath())) {
						FileIconLoader fileIconLoader = new FileIconLoader(file, position, context, new FileIconLoader.OnFileIconLoaderListener() {
							@Override
							public void onFileIconLoadingComplete(File file, Bitmap bitmap, int position) {
								try {
					            	// Marked before the view lookup, so the file is not reloaded
					            	// even if setting the image fails.
					            	isRealImageLoaded.put(file.getAbsolutePath(), true);
					            	View rowView = gridViewItemsCache.get(file.getAbsolutePath());
					            	ImageView imageView = (ImageView)rowView.findViewById(R.id.imgItemTypeFileListItemIcon);
	                				imageView.setImageBitmap(bitmap);
	                			} catch (Exception e) {
	                				e.printStackTrace();
	                			}
							}
							
							@Override
							public void onFileIconLoadingError(File file) {
								// Other types stay unmarked after an error, so a later pass tries
								// them again.
								if (itemType == ItemType.MUSIC) {
		    						isRealImageLoaded.put(file.getAbsolutePath(), true); //Don't retry loading music icons
		    					}
		                		// Falls back to the extension icon so a failed load still shows
		                		// something.
		                		View rowView = gridViewItemsCache.get(file.getAbsolutePath());
		                		ImageView imageView = (ImageView)rowView.findViewById(R.id.imgItemTypeFileListItemIcon);
		                		imageView.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(file, context));
						        
		                	}
						});
						fileIconLoader.executeOnPreferredExecutor();
					}
			}
		} catch (Exception e){
			// An IndexOutOfBoundsException, which the clamped end of the loop can reach, ends the
			// pass without a log. Any other exception is logged.
			if (!(e instanceof IndexOutOfBoundsException)) {
				BriteLixGlobals.log("Error in loadRealImagesForItems");
				e.printStackTrace();
			}
		}
	}

	
}
