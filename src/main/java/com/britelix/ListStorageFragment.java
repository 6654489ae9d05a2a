/*
 * Lets the user browse the folders of the device's storages and pick a file, which is passed as a
 * SelectedItemInfo to the host activity's OnItemSelectedListener. onCreateView wires the views and
 * loads the first storage, and every move to another folder or storage goes through
 * refreshFilesList. That method starts a ListFilesAsyncTask, which reads the non-hidden entries of
 * `directory` in the background, sorts them folders first, and fills filesInCurrentFolder, the
 * list the adapter draws. Icons are first placeholders; a delayed handler then starts
 * FileIconLoader tasks for the visible rows only. Scroll positions are saved per folder path when
 * a folder is left and restored when it is listed again.
 */
package com.britelix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ListStorageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListStorageFragment extends Fragment
{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_SECTION_NUMBER = "section_number";
    protected String[] acceptedFileExtensions;
    /**
     * Maps a folder's absolute path to the first visible list position when the user left it;
     * onPostExecute reads it to restore the scroll when that folder is listed again.
     */
    private HashMap<String, Integer> listViewPositionsCache = new HashMap<String, Integer>();
    /**
     * The folder being shown; the listing task reads it, and each navigation method changes it
     * before calling refreshFilesList.
     */
    protected File directory;
    /**
     * Target of the root button; refreshFilesList hides that button while `directory` is this
     * folder.
     */
    protected File startingRootDirectory;
    /**
     * refreshFilesList hides the parent button while `directory` is this folder.
     */
    protected File maximumRootDirectory;
    protected FilePickerListAdapter listAdapter;
    protected FileFilter folderNotEmptyFileFilter;
    /**
     * Backing list shared by reference with listAdapter, so clearing or filling it and then
     * calling notifyDataSetChanged changes what the list shows.
     */
    protected ArrayList<File> filesInCurrentFolder;
    protected boolean showHiddenFiles = false;
    private HashMap<String, Integer> folderToNoOfFilesMap = new HashMap<>();
    /**
     * Storage whose root is being browsed; the spinner listener compares against it by reference
     * to skip reloading the same storage.
     */
    private DeviceStorageType selectedDeviceStorageType = null;
    private OnItemSelectedListener mListener;
    private ProgressBar pBarListStorage;
    private ListView lvStorageItems;
    /**
     * Views whose visibility refreshFilesList sets from the current folder.
     */
    private View llListStorageGoToRootButton, llListStorageGoToParentFolderButton;
    private Spinner spDeviceStorageType;
    private TextView tvListStorageCurrentFolderPath;
    /**
     * The spinner's parent view; refreshFilesList makes it INVISIBLE, which keeps its space, when
     * neither button nor spinner is shown.
     */
    private View llButtonsContainer;
    private ListFilesAsyncTask listFilesAsyncTask = null;
    DeviceStorageType.DeviceStorageTypeArrayAdapter deviceStorageTypeArrayAdapter = null;



    public ListStorageFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sectionNumber Parameter 1.
     * @return A new instance of fragment ListStorageFragment.
     */
    public static ListStorageFragment newInstance(int sectionNumber)
    {
        // Stores sectionNumber under ARG_SECTION_NUMBER in the arguments bundle, which Android
        // restores when it re-creates the fragment.
        ListStorageFragment fragment = new ListStorageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        // The view lookups below must come before the three init calls, because those calls use
        // the found views.
        View view = inflater.inflate(R.layout.fragment_list_storage, container, false);
        // Accepts every non-directory, and a directory only when listFiles returns a non-empty
        // array, so unreadable and empty folders are rejected.
        folderNotEmptyFileFilter = new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                boolean isAccepted = true;
                if (file.isDirectory())
                {
                    File[] filesInsideFolder = file.listFiles();
                    if (filesInsideFolder == null || filesInsideFolder.length <= 0)
                    {
                        isAccepted = false;
                    }
                }
                return isAccepted;
            }
        };

        lvStorageItems = (ListView) view.findViewById(R.id.lvStorageItems);
        pBarListStorage = (ProgressBar) view.findViewById(R.id.pBarListStorage);
        llListStorageGoToRootButton = view.findViewById(R.id.llListStorageGoToRootButton);
        llListStorageGoToParentFolderButton = view.findViewById(R.id.llListStorageGoToParentFolderButton);
        spDeviceStorageType = (Spinner) view.findViewById(R.id.spDeviceStorageType);
        tvListStorageCurrentFolderPath = (TextView) view.findViewById(R.id.tvListStorageCurrentFolderPath);
        // Taken from the spinner's parent, not looked up by id.
        llButtonsContainer = (View) spDeviceStorageType.getParent();

        initializeStorageListView();
        initializeButtons();
        loadSpDeviceStorageType();
        // Loads the first storage at once; the spinner's adapter must therefore hold at least one
        // entry, or getItemAtPosition(0) has nothing to give.
        spDeviceStorageTypeChanged((DeviceStorageType) spDeviceStorageType.getItemAtPosition(0));

        return view;
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement OnItemSelectedListener; otherwise the cast fails
            // and a ClassCastException naming the activity is thrown.
            mListener = (OnItemSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching.
        mListener = null;
    }

    private void loadSpDeviceStorageType()
    {
        // The spinner is filled with the storages DeviceStorageType reports as available.
        deviceStorageTypeArrayAdapter = new DeviceStorageType.DeviceStorageTypeArrayAdapter(getActivity(), R.layout.sp_device_storage_type_list_item, DeviceStorageType.getAvailableDeviceStorages(), spDeviceStorageType);

        spDeviceStorageType.setAdapter(deviceStorageTypeArrayAdapter);
        spDeviceStorageType.setSelection(0);
        // With a single storage there is nothing to choose, so the spinner is hidden;
        // refreshFilesList then uses that GONE state to decide the container's visibility.
        if (deviceStorageTypeArrayAdapter.getCount() == 1)
        {
            spDeviceStorageType.setVisibility(View.GONE);
        }

        spDeviceStorageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                DeviceStorageType selectedValue = (DeviceStorageType) parent.getItemAtPosition(position);
                // Reference comparison: choosing the storage already shown, such as entry 0 that
                // onCreateView loaded directly, does not list it again.
                if (selectedValue != selectedDeviceStorageType)
                {
                    spDeviceStorageTypeChanged(selectedValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Resets browsing to the new storage: the shown folder, the root-button target and the
     * parent-button limit all become its root, so both buttons start hidden.
     */
    public void spDeviceStorageTypeChanged(DeviceStorageType newDeviceStorageType)
    {
        selectedDeviceStorageType = newDeviceStorageType;

        directory = selectedDeviceStorageType.getRootFileObject();
        startingRootDirectory = selectedDeviceStorageType.getRootFileObject();
        maximumRootDirectory = selectedDeviceStorageType.getRootFileObject();
        // Only listed: the scroll position of the folder left belongs to the other storage.
        refreshFilesList();
    }

    public void initializeButtons()
    {
        llListStorageGoToRootButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToRootFolder();
            }
        });

        llListStorageGoToParentFolderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToParentFolder();
            }
        });
    }

    private void goToParentFolder()
    {
        // At a filesystem root getParentFile is null and the click does nothing.
        if (directory.getParentFile() != null)
        {
            // Saves the scroll position of the folder being left, so it is restored if the user
            // comes back to it.
            listViewPositionsCache.put(directory.getAbsolutePath(), lvStorageItems.getFirstVisiblePosition());
            directory = directory.getParentFile();
            refreshFilesList(); //Show Parent Folder Contents
        }
    }

    private void goToRootFolder()
    {
        // Saves the current folder's position before jumping, as the other navigation methods do.
        listViewPositionsCache.put(directory.getAbsolutePath(), lvStorageItems.getFirstVisiblePosition());
        directory = startingRootDirectory;
        refreshFilesList();
    }

    Handler loadRealIconsHandler = new Handler();
    /**
     * Starts icon loading for the rows currently visible; any failure is logged and printed, not
     * thrown.
     */
    Runnable loadRealIconsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            log("Running handler loadRealIcons");
            try
            {
                listAdapter.loadRealImagesForItems(lvStorageItems.getFirstVisiblePosition(), lvStorageItems.getLastVisiblePosition());

            }
            catch (Exception e)
            {
                log("Error in handler loadRealIcons");
                e.printStackTrace();
            }
        }
    };


    /**
     * Removes any pending run before posting, so a burst of calls leads to one run, timeout ms
     * after the last call. Example: calls at 0 ms and 300 ms with 500 give a single run at 800 ms.
     */
    private void runLoadRealIconsHandler(int timeout)
    {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
        loadRealIconsHandler.postDelayed(loadRealIconsRunnable, timeout);
    }


    public void initializeStorageListView()
    {
        // A new list and adapter are built on each call, and both share this one list object.
        filesInCurrentFolder = new ArrayList<>();
        listAdapter = new FilePickerListAdapter(getActivity(), filesInCurrentFolder);
        lvStorageItems.setAdapter(listAdapter);
        lvStorageItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final File newFile = (File) parent.getItemAtPosition(position);

                // A file is handed to itemSelected; a folder is opened instead.
                if (newFile.isFile())
                {
                    itemSelected(newFile);
                }
                else
                {
                    // A folder whose list() returns null, such as an unreadable one, is not
                    // treated as empty and is opened; the listing task then shows it with no
                    // entries.
                    if (newFile.list() != null && newFile.list().length == 0)
                    {
                        BriteLixGlobals.showShortToast(getActivity(), "Folder is Empty");
                    }
                    else
                    {
                        listViewPositionsCache.put(directory.getAbsolutePath(), lvStorageItems.getFirstVisiblePosition());
                        directory = newFile;
                        // The click already arrives on the UI thread, where runOnUiThread runs the
                        // Runnable at once.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refreshFilesList();
                            }
                        });
                    }
                }
            }
        });


        lvStorageItems.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Idle and touch-scroll both schedule icon loading 500 ms later; a fling schedules
                // nothing until the list reaches idle.
                switch (scrollState)
                {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        runLoadRealIconsHandler(500);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        runLoadRealIconsHandler(500);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                //Not in use
            }
        });
    }


    /**
     * Returns false after moving up one folder, meaning the back press was used here; returns true
     * at the storage root or a filesystem root, leaving the back press to the caller.
     */
    public boolean handleOnBackPressed()
    {
        boolean handleBackPressed = true;

        if (directory.getParentFile() == null || directory.getAbsolutePath().equals(selectedDeviceStorageType.getRootFileObject().getAbsolutePath()))
        {
            handleBackPressed = true;
        }
        else
        {
            listViewPositionsCache.put(directory.getAbsolutePath(), lvStorageItems.getFirstVisiblePosition());
            directory = directory.getParentFile();
            refreshFilesList(); //Show Parent Folder Contents
            handleBackPressed = false;
        }

        return handleBackPressed;
    }

    protected void refreshFilesList()
    {
        // Icon tasks still running for the previous folder are cancelled and forgotten, so their
        // results do not land on the new folder's rows.
        for (FileIconLoader fileIconLoader : listAdapter.fileIconLoaders)
        {
            fileIconLoader.cancelAsyncTask(true);
        }
        listAdapter.fileIconLoaders.clear();
        // Rows, and the record of which of them got their real pictures, are kept for the folder
        // shown only: rows are built anew with current sizes and counts when a folder is listed
        // again, and get their pictures again.
        listAdapter.viewHolderCache.clear();
        listAdapter.isRealImageLoaded.clear();

        // A new listing task is made each time; it reads `directory` as set by the caller.
        listFilesAsyncTask = new ListFilesAsyncTask();
        listFilesAsyncTask.executeOnPreferredExecutor();

        tvListStorageCurrentFolderPath.setText(directory.getPath());

        boolean showButtonsContainer = false;
        // The root button shows only when the user is below the storage root.
        if (startingRootDirectory.getAbsolutePath().equals(directory.getAbsolutePath()))
        {
            llListStorageGoToRootButton.setVisibility(View.GONE);
        }
        else
        {
            showButtonsContainer = true;
            llListStorageGoToRootButton.setVisibility(View.VISIBLE);
        }

        // The parent button hides only at maximumRootDirectory; onPreExecute also sets this
        // button's visibility, based on whether a parent exists.
        if ((directory.getAbsolutePath().equals(maximumRootDirectory.getAbsolutePath())))
        {
            llListStorageGoToParentFolderButton.setVisibility(View.GONE);
        }
        else
        {
            showButtonsContainer = true;
            llListStorageGoToParentFolderButton.setVisibility(View.VISIBLE);
        }
        // With no button shown, the container stays VISIBLE only for the spinner; when the spinner
        // is GONE too, it becomes INVISIBLE rather than GONE.
        if (!showButtonsContainer)
        {
            if (spDeviceStorageType.getVisibility() == View.GONE)
            {
                llButtonsContainer.setVisibility(View.INVISIBLE);
            }
            else
            {
                llButtonsContainer.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            llButtonsContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Adapter over filesInCurrentFolder that builds one row per file path and later swaps the
     * placeholder icons of visible non-folder rows for images made by FileIconLoader.
     */
    private class FilePickerListAdapter extends ArrayAdapter<File>
    {
        private List<File> mObjects;
        /**
         * Date format used for the modified time on both file and folder rows.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm a");

        private LayoutInflater inflater;
        private PackageManager packageManager;
        private HashMap<String, Drawable> fileToDrawablesMap = new HashMap<>();
        private List<FileIconLoader> fileIconLoaders = new ArrayList<>();
        /**
         * Row views by absolute path; the icon callbacks find their ImageView through it.
         */
        public HashMap<String, View> viewHolderCache = new HashMap<>();
        /**
         * Paths whose real image has arrived; loadRealImagesForItems skips them, so each file is
         * loaded at most once per listing.
         */
        public HashMap<String, Boolean> isRealImageLoaded = new HashMap<>();

        public FilePickerListAdapter(Context context, List<File> objects)
        {
            // Passes the shared list to ArrayAdapter, so count and items follow
            // filesInCurrentFolder.
            super(context, R.layout.lv_storage_items_list_item, android.R.id.text1, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            packageManager = getActivity().getPackageManager();
            mObjects = objects;
        }

        /**
         * Starts a FileIconLoader for each position from start to end inclusive that holds a
         * non-folder file not yet marked in isRealImageLoaded, and keeps it in fileIconLoaders so
         * refreshFilesList can cancel it.
         */
        public void loadRealImagesForItems(int start, int end)
        {
            try
            {
                // end is cut to the list size; reaching an index past the last item throws
                // IndexOutOfBoundsException, which the catch below ignores, ending the loop.
                if (end > mObjects.size())
                {
                    end = mObjects.size();
                }

                for (int position = start; position <= end; position++)
                {
                    File file = mObjects.get(position);

                    if (!file.isDirectory() && !isRealImageLoaded.containsKey(file.getAbsolutePath()))
                    {
                        FileIconLoader fileIconLoader = new FileIconLoader(file, position, getContext(), new FileIconLoader.OnFileIconLoaderListener()
                        {
                            @Override
                            public void onFileIconLoadingComplete(File file, Bitmap bitmap, int position)
                            {
                                try
                                {
                                    // Marked before the view lookup, so the file is not loaded
                                    // again even if setting the bitmap fails; failures go to
                                    // ExceptionManager.
                                    isRealImageLoaded.put(file.getAbsolutePath(), true);
                                    ImageView imageView = (ImageView) viewHolderCache.get(file.getAbsolutePath()).findViewById(R.id.imgStorageItemListItemIcon);
                                    imageView.setImageBitmap(bitmap);
                                }
                                catch (Exception e)
                                {
                                    ExceptionManager.processCaughtException(getActivity(), e, "ListStorage onFileIconLoadingComplete : ");
                                }
                            }

                            @Override
                            public void onFileIconLoadingError(File file)
                            {
                                ImageView imageView = (ImageView) viewHolderCache.get(file.getAbsolutePath()).findViewById(R.id.imgStorageItemListItemIcon);
                                // On failure the row gets the default icon FileIconLoader picks
                                // for the file's extension.
                                imageView.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(file, getContext()));
                            }
                        });
                        fileIconLoader.executeOnPreferredExecutor();
                        fileIconLoaders.add(fileIconLoader);
                    }

                }
            }
            catch (Exception e)
            {
                if (e instanceof IndexOutOfBoundsException)
                {
                    //do nothing
                }
                else
                {
                    log("Error in loadRealImagesForItems");
                    e.printStackTrace();
                }
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row;

            // With an empty list a blank row is inflated and returned.
            if (mObjects.size() == 0)
            {
                row = inflater.inflate(R.layout.lv_storage_items_list_item, parent, false);
            }
            else
            {
                final File file = mObjects.get(position);


                // Rows are cached per file path and reused instead of convertView, so each file
                // keeps its own view and any icon already set on it; the cache, with the record of
                // loaded pictures, is cleared when a folder is listed.
                if (!viewHolderCache.containsKey(file.getAbsolutePath()))
                {
                    row = inflater.inflate(R.layout.lv_storage_items_list_item, parent, false);

                    ImageView imgStorageItemListItemIcon = (ImageView) row.findViewById(R.id.imgStorageItemListItemIcon);
                    TextView tvStorageItemListItemFileName = (TextView) row.findViewById(R.id.tvStorageItemListItemFileName);
                    TextView tvStorageItemListItemFileSize = (TextView) row.findViewById(R.id.tvStorageItemListItemFileSize);
                    TextView tvStorageItemListItemFileDateModified = (TextView) row.findViewById(R.id.tvStorageItemListItemFileDateModified);

                    tvStorageItemListItemFileName.setSingleLine(true);

                    if (file.isFile())
                    {
                        tvStorageItemListItemFileName.setText(file.getName());

                        // File rows show the formatted size in bytes; folder rows use the same
                        // field for an item count.
                        tvStorageItemListItemFileSize.setText(BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(BriteLixGlobals.getFileSizeInBytes(file)));
                        tvStorageItemListItemFileDateModified.setText(dateFormat.format(new Date(file.lastModified())));

                        imgStorageItemListItemIcon.setImageResource(R.drawable.ic_file);

                    }
                    else
                    {
                        imgStorageItemListItemIcon.setImageResource(R.drawable.folder);
                        tvStorageItemListItemFileDateModified.setText(dateFormat.format(new Date(file.lastModified())));
                        tvStorageItemListItemFileName.setText(file.getName());

                        //TODO : Perform An Asynctask for this to prevent Block
                        int noOfFiles = 0;
                        // Folders are counted with a synchronous listFiles call on the UI thread;
                        // a null result, such as an unreadable folder, counts as 0 and shows
                        // "Empty".
                        File[] filesInFolder = file.listFiles();
                        if (filesInFolder != null)
                        {
                            noOfFiles = filesInFolder.length;
                        }

                        if (noOfFiles == 0)
                        {
                            tvStorageItemListItemFileSize.setText(("Empty"));
                        }
                        else
                        {
                            // Singular or plural label: 1 gives "1 item", 3 gives "3 items".
                            if (noOfFiles > 1)
                            {
                                tvStorageItemListItemFileSize.setText((noOfFiles + " items"));
                            }
                            else
                            {
                                tvStorageItemListItemFileSize.setText((noOfFiles + " item"));
                            }
                        }
                    }

                    viewHolderCache.put(file.getAbsolutePath(), row);
                }
                else
                {
                    row = viewHolderCache.get(file.getAbsolutePath());
                }
            }


            return row;
        }
    }

    /**
     * Sorts folders before files, then by name ignoring case. Example: file "b.txt", folder "A",
     * file "a.txt" sort to "A", "a.txt", "b.txt".
     */
    private class FileComparator implements Comparator<File>
    {

        @Override
        public int compare(File f1, File f2)
        {
            // The same File object compares equal at once, without touching the file system.
            if (f1 == f2)
            {
                return 0;
            }
            if (f1.isDirectory() && f2.isFile())
            {
                return -1;
            }
            if (f1.isFile() && f2.isDirectory())
            {
                return 1;
            }
            // Two folders, two files, or entries that are neither file nor folder are ordered by
            // name alone.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    private void Log(String data)
    {
        Log.v(getClass().getName(), data);
    }


    /**
     * Lists `directory` off the UI thread; the list is cleared and the progress bar shown before,
     * and the result is applied and icons scheduled after.
     */
    public class ListFilesAsyncTask extends AsyncTaskV2<File, Integer, ArrayList<File>>
    {

        @Override
        protected void onPreExecute()
        {
            // Clears the old entries at once, so the previous folder's rows are not shown while
            // the new one loads.
            filesInCurrentFolder.clear();
            listAdapter.notifyDataSetChanged();

            pBarListStorage.setVisibility(View.VISIBLE);
            if (directory.getParentFile() == null)
            {
                llListStorageGoToParentFolderButton.setVisibility(View.GONE);
            }
            else
            {
                llListStorageGoToParentFolderButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<File> newFiles)
        {
            // Skips all UI work if the fragment is no longer attached or its activity is
            // finishing.
            if (getActivity() != null && !getActivity().isFinishing()) // do not execute post if activity is not alive anymore
            {
                filesInCurrentFolder.clear();
                // A null result, from the Exception path in doInBackground, leaves the list empty.
                if (newFiles != null)
                {
                    filesInCurrentFolder.addAll(newFiles);
                }
                listAdapter.notifyDataSetChanged();

                // Restores the saved scroll position only for a folder visited before; a new
                // folder opens at the top.
                if (listViewPositionsCache.containsKey(directory.getAbsolutePath()))
                {
                    lvStorageItems.setSelection(listViewPositionsCache.get(directory.getAbsolutePath()));
                }
                pBarListStorage.setVisibility(View.GONE);
                // Schedules icon loading for the rows now visible, 500 ms after the list is
                // filled.
                runLoadRealIconsHandler(500);
            }

        }

        @Override
        protected ArrayList<File> doInBackground(File... params)
        {
            ArrayList<File> listOfFiles = null;
            try
            {
                // listFiles may return null, for example for an unreadable folder; the result is
                // then an empty list.
                File[] currentFiles = directory.listFiles();
                listOfFiles = new ArrayList<File>();

                // Cancellation is checked once here; once the loop starts it runs to the end.
                if (currentFiles != null && currentFiles.length > 0 && (!isCancelled()))
                {
                    for (File file : currentFiles)
                    {
                        // Hidden entries are always left out.
                        if (!file.isHidden())
                        {
                            listOfFiles.add(file);
                        }
                    }
                    Collections.sort(listOfFiles, new FileComparator());
                }
            }
            catch (Error error)
            {
                ExceptionManager.processCaughtException(getActivity(), error, "Error in loading Files in LIst Storage Fragment");
                listOfFiles = new ArrayList<File>();
            }
            catch (Exception e)
            {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files in LIst Storage Fragment");
                listOfFiles = null;
            }

            return listOfFiles;
        }


        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning)
        {
            BriteLixGlobals.log("ListFilesAsyncTask", "Implement cancelAsyncTask Here");
            // Cancels only a task that has not finished; a finished one is left as is.
            if (this.getStatus() != AsyncTask.Status.FINISHED)
            {
                this.cancel(mayInterruptIfRunning);
            }
        }
    }


    public void itemSelected(File file)
    {
        // Unknown extensions fall back to ItemType.STORAGE, so the listener always receives a
        // non-null type.
        ItemType selectedType = ItemType.fromExtension(BriteLixGlobals.getFileExtension(file));
        if (selectedType == null)
        {
            selectedType = ItemType.STORAGE;
        }
        // Built with the application context, which outlives this activity.
        final SelectedItemInfo itemInfo = new SelectedItemInfo(file, selectedType, getActivity().getApplicationContext());
        mListener.OnItemSelected(itemInfo);
    }
    /**
     * Logs through BriteLixGlobals, tagged with the class's simple name.
     */
    private void log(String data)
    {
        BriteLixGlobals.log(getClass().getSimpleName(), data);
    }
}
