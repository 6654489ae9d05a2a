/*
 * Shows the user-installed apps in a grid and reports a tapped app to the host activity. Creating
 * the view starts LoadAppsAsyncTask, which scans installed packages in the background. It keeps
 * non-system apps whose label lacks "com.", records each APK path and size, and sorts the apps by
 * name. Its onPostExecute hides the progress bar and installs the grid adapter and click listener.
 * Each grid row is built once, cached on its AppInfo, and gets its icon from a separate background
 * task. Detaching clears the listener and cancels the scan.
 */
package com.britelix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListAppsFragment extends Fragment {
	
	private ArrayList<AppInfo> appInfos;
	private ProgressBar pBarListApps;
	/**
	 * Assigned in onCreateView before the scan starts; the scan and the icon tasks both read it.
	 */
	private PackageManager pm = null;
	private GridView gvInstalledApps;
	private OnItemSelectedListener mListener;
	private LoadAppsAsyncTask loadAppsAsyncTask;
	
	private static final String ARG_SECTION_NUMBER = "section_number";

    public static ListAppsFragment newInstance(int sectionNumber) {
    	ListAppsFragment fragment = new ListAppsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public ListAppsFragment() {
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Must be set before initializeGridView, whose task reads pm.
    	pm = getActivity().getPackageManager();
    	
        View rootView = inflater.inflate(R.layout.fragment_list_apps, container, false);
        gvInstalledApps = (GridView)rootView.findViewById(R.id.gvInstalledApps);
        pBarListApps = (ProgressBar)rootView.findViewById(R.id.pBarListApps);

        initializeGridView();
        
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host activity must implement OnItemSelectedListener, otherwise attaching throws
        	// ClassCastException.
        	mListener = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops the scan; its onPostExecute also returns early once getActivity is null.
        if (loadAppsAsyncTask!=null) {
        	loadAppsAsyncTask.cancelAsyncTask(true);
        	loadAppsAsyncTask = null;
        }
    }
    
    private void initializeGridView() {
    	loadAppsAsyncTask = new LoadAppsAsyncTask();
        loadAppsAsyncTask.executeOnPreferredExecutor();
    }
    
    public void itemSelected(AppInfo appInfo) {
    	SelectedItemInfo itemInfo = new SelectedItemInfo(appInfo);
        // mListener is null after onDetach, so this relies on being reached only from grid clicks
        // while attached.
        mListener.OnItemSelected(itemInfo);
    }
    
	public class AppInfo {
		public String appName;
		public String packageName;
		public String versionName;
		public double fileSize;
		public Drawable icon;
		public File file;
		/**
		 * Caches the row built for this app, so getView hands back the same View, with its loaded
		 * icon, on later calls.
		 */
		public View rowView;
		ApplicationInfo baseInfo;
		
		public void logInfo() {
			System.out.println(appName + "\t" + packageName);
		}
		
		public String getFileSizeString() {
			return BriteLixGlobals.getFormattedFileSizeStringFromFileSizeInBytes(fileSize);
		}
	}
	
	public class ListAppsGridAdapter extends BaseAdapter {
		
		private Context context;
		private final ArrayList<AppInfo> appInfos;
		LayoutInflater inflater;
		
		public ListAppsGridAdapter(Context context, ArrayList<AppInfo> appInfos) {
			this.context = context;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.appInfos = appInfos;
		}
		
		@Override
		public int getCount() {
			return appInfos.size();
		}
		
		@Override
		public Object getItem(int position) {
			return appInfos.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final AppInfo appInfo = appInfos.get(position);
			View rowView;
			// The first request for an app inflates its row and starts the icon load. Later
			// requests reuse the row and ignore convertView.
			if (appInfo.rowView == null) {
				rowView = inflater.inflate(R.layout.gv_installed_apps_list_item, parent, false);
				TextView tvAppName = (TextView)rowView.findViewById(R.id.tvInstalledAppsListItemAppName);
				TextView tvApkSize = (TextView)rowView.findViewById(R.id.tvInstalledAppsListItemApkSize);
			
				tvAppName.setText(BriteLixGlobals.formatAppName(appInfo.appName));
				tvApkSize.setText(appInfo.getFileSizeString());
				
					final ImageView imgAppIcon = (ImageView)rowView.findViewById(R.id.imgInstalledAppsListItemIcon);
					// Load the app icon in the background
					new AsyncTaskV2<String, String, Drawable>() {
						
						@Override
						protected Drawable doInBackground(String... params) {
							Drawable icon = null;
							try {
								// Errors and exceptions from loadIcon are swallowed. A null result
								// leaves the image view as the layout set it.
								icon = appInfo.baseInfo.loadIcon(pm);
							} catch (Error e) {
								
							} catch (Exception exp) {
								
							}
							return icon;
						}
						
						@Override
						protected void onPostExecute(Drawable result) {
							// Keeps the icon on AppInfo as well as showing it, but only for a task
							// that was not cancelled.
							if (!this.isCancelled() && result != null) {
								appInfo.icon = result;
								imgAppIcon.setImageDrawable(result);
							}
						}
						
						// Left empty, so calling cancelAsyncTask on an icon task has no effect.
						@Override
						public void cancelAsyncTask(boolean mayInterruptIfRunning) {
						}
					}.executeOnPreferredExecutor();
				appInfo.rowView = rowView;
			} else {
				rowView = appInfo.rowView;
			}			
			return rowView;
		}
	}
	
	public class LoadAppsAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<AppInfo>> {
		
		private ArrayList<AppInfo> getInstalledAppsList() {
			// Cancellation is checked before the scan and before each package, so a detach
			// mid-scan returns null early.
			if (!this.isCancelled()) {
				ArrayList<AppInfo> appInfoList = new ArrayList<AppInfo>();
				PackageInfo packageInfo;
				List<PackageInfo> packages = pm.getInstalledPackages(0);
				for (int packagePosition = 0; packagePosition < packages.size(); packagePosition++) {
					if (this.isCancelled()) {
						return null;
					}
					else {
						packageInfo = packages.get(packagePosition);
						// Keeps only packages whose FLAG_SYSTEM bit is clear; any package with
						// that bit set is skipped.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
							String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
							// Lower-cased with an English locale so the match does not change with
							// the device locale. Any label containing "com." is left out.
							if (!appName.toLowerCase(BriteLixGlobals.getEnglishLocale()).contains("com.")) {
								AppInfo newInfo = new AppInfo();
								newInfo.appName = appName;
								newInfo.packageName = packageInfo.packageName;
								newInfo.versionName = packageInfo.versionName;
								newInfo.fileSize = 0;
								newInfo.baseInfo = packageInfo.applicationInfo;
								
								// An app is added only if its size lookup succeeds. A failure is
								// reported, and that app is missing from the list.
								try {
									File file = new File(packageInfo.applicationInfo.sourceDir);
									newInfo.file = file;
									newInfo.fileSize = BriteLixGlobals.getFileSizeInBytes(file);
									appInfoList.add(newInfo);
								} catch (Exception exp) {
										ExceptionManager.processCaughtException(ListAppsFragment.this.getActivity(), exp, "Getting APK Size : " + newInfo.appName);
								}
							}
						}
					}
			    }
				// Case-insensitive order, so "alpha" sorts before "Beta".
				Collections.sort(appInfoList, new Comparator<AppInfo>() {
					@Override
					public int compare(AppInfo lhs, AppInfo rhs) {
						return (lhs.appName.compareToIgnoreCase(rhs.appName));
					}
				});
				return appInfoList;
			} else {
				return null;
			}
		}

		@Override
		protected ArrayList<AppInfo> doInBackground(Object... ids) {
			ArrayList<AppInfo> appInfos;
			// A cancelled scan yields null, while a thrown Error or Exception is reported and
			// turned into an empty list.
			try {
				appInfos = getInstalledAppsList();
			} catch (Error e) {
				ExceptionManager.processCaughtException(ListAppsFragment.this.getActivity(), e, "Error in asyncTask of ListApps Fragment");
				appInfos = new ArrayList<AppInfo>();
			} catch (Exception exp) {
				ExceptionManager.processCaughtException(ListAppsFragment.this.getActivity(), exp, "Error in asyncTask of ListApps Fragment");
				appInfos = new ArrayList<AppInfo>();
			}
			return appInfos;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AppInfo> result) {
			// Skips all UI work once the fragment has no activity or the activity is finishing.
			if (getActivity() == null || getActivity().isFinishing())
				return;
			pBarListApps.setVisibility(View.GONE);
			if (this.isCancelled()) {
				// This assigns the fragment's own appInfos field. When cancelled, the grid gets no
				// adapter and only the progress bar is hidden.
				appInfos = new ArrayList<AppInfo>();
			} else {
				appInfos = result;
				final ListAppsGridAdapter listAppsGridAdapter = new ListAppsGridAdapter(getActivity(), appInfos);
				
				gvInstalledApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// Looks the app up through the adapter by its grid position.
						AppInfo appInfo = (AppInfo)listAppsGridAdapter.getItem(position);
						
						itemSelected(appInfo);
					}
				});
				
				gvInstalledApps.setAdapter(listAppsGridAdapter);
			}
		}

		@Override
		public void cancelAsyncTask(boolean mayInterruptIfRunning) {
			BriteLixGlobals.log("cancelAsyncTask : ListApps " + (getStatus() != AsyncTask.Status.FINISHED) );
			// Only cancels a task that hasn't finished, and logs whether it was still running.
			if (getStatus() != AsyncTask.Status.FINISHED) {
				cancel(mayInterruptIfRunning);
			}
		}
	}
}
