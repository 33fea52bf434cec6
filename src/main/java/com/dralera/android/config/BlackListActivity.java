/*
 * Shows every app of the current user as a checkable list and lets the user mark packages. When OK
 * is pressed, the marked set, keyed by package name, is broadcast to this app's own package and
 * saved. onCreate loads the saved map from the content resolver and starts LoadAppsTask. That task
 * fills the shared label cache from the "allApps" table if the cache is empty, loads and sorts the
 * apps off the main thread, then wires the buttons, list and adapter. Row clicks only edit the
 * in-memory map, so Cancel leaves the stored state unchanged.
 */
package com.dralera.android.config;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dralera.android.R;
import com.dralera.android.allApps.AppCache;
import com.dralera.android.allApps.AppSorter;
import com.dralera.android.allApps.IconResolver;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.ImageLoader;
import com.dralera.android.db.OmniLauncherDatabase;
import com.dralera.android.exec.AppEntry;
import com.dralera.android.exec.AppRepository;
import com.dralera.android.exec.UserHandleCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lets the user choose which packages are blacklisted.
 */
public class BlackListActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * Sorted app list, assigned in doInBackground and read by the icon-preload thread.
	 */
	List<AppEntry> apps;
	IconResolver iconResolver;
	private ProgressBar progressBar;
	/**
	 * Maps a package name to its checked state. The adapter treats a missing key or false as
	 * unchecked, and only true entries survive OK.
	 */
	HashMap<String, Boolean> blacklist;
    /**
     * This is AppCache's own map, keyed by ComponentName, so labels loaded here are also seen by
     * every other user of the cache.
     */
    HashMap<Object, CharSequence> labels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.blacklist_title);
		setContentView(R.layout.blacklist_layout);
		// Requests a window that spans the full height available to it.
		getWindow().getAttributes().height = FrameLayout.LayoutParams.MATCH_PARENT;
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		labels = AppCache.getInstance().labels;
		iconResolver = AppCache.getInstance().iconResolver;
        // First copy of the saved map. It is loaded again in onPostExecute just before the list is
        // bound.
        blacklist = ActionUtils.loadPrefMap(getContentResolver());
		new LoadAppsTask().execute();
	}

    /**
     * Raw AsyncTask: doInBackground returns the sorted list as an Object, and onPostExecute casts
     * it back.
     */
    final class LoadAppsTask extends AsyncTask {
		@Override
        protected final void onPreExecute() {
        	progressBar.setVisibility(View.VISIBLE);
    	}

    	@Override
    	protected final Object doInBackground(Object[] params) {
    		// The database is read only while the shared label cache is still empty. Otherwise the
    		// labels already cached are reused for sorting and display.
    		if(labels.size() == 0) {
    			SQLiteDatabase db = OmniLauncherDatabase.getInstance(getApplicationContext()).getReadableDatabase();
    			Cursor c;

    			c = db.query("allApps", new String[] { BaseColumns._ID, "pkg", "class", "label" }, null, null, null, null, "label COLLATE NOCASE ASC");

    			if (c != null || c.getCount() > 0) {
    	        	c.moveToFirst();

    	        	// Each row becomes an entry ComponentName(pkg, class) -> label. A later row
    	        	// for the same component replaces the earlier label.
    	        	for (int i = 0;i < c.getCount();i++) {
        				c.moveToPosition(i);

        	            final int pkgIndex = c.getColumnIndex("pkg");
        	            final int classIndex = c.getColumnIndex("class");
        	            final int labelIndex = c.getColumnIndex("label");
        	            final String pkg = c.getString(pkgIndex);
        	            final String cls = c.getString(classIndex);
        	            final String label = c.getString(labelIndex);

        	            labels.put(new ComponentName(pkg, cls), label);
        			}
    	        }

    			if(c != null) {
    		        c.close();
    			}
    		}

			apps = new ArrayList<AppEntry>();

			// The apps for the current user are copied into the field before being sorted in
			// place.
			List<AppEntry> appList = AppRepository.getInstance(BlackListActivity.this).loadApps(null, UserHandleCompat.getCurrent());
    		apps.addAll(appList);
    		// The comparator is given the labels map filled above, so the order follows the
    		// display names.
    		Collections.sort(apps, new AppSorter.AppComparator(labels));

			return apps;
    	}

		@Override
    	protected final void onPostExecute(Object result) {
			final List<AppEntry> apps = (List<AppEntry>) result;
			progressBar.setVisibility(View.GONE);

		    View buttons = findViewById(R.id.buttonPanel);
		    getSharedPreferences("blacklist", Context.MODE_PRIVATE);

		    buttons.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
		        public final void onClick(View v) {
		            ArrayList<String> toRemove = new ArrayList<String>();
		            // Keys whose value is false or null are collected first and removed in a
		            // second loop, so the map is not changed while its key set is being iterated.
		            // Example: {a=true, b=false, c=true} leaves {a=true, c=true}.
		            for(Iterator<String> it=blacklist.keySet().iterator();it.hasNext();) {
		                String pkg = it.next();
		                Boolean blacklisted = blacklist.get(pkg);
		                if(blacklisted != null && blacklisted) {
		                }
		                else {
		                    toRemove.add(pkg);
		                }
		            }

		            for(String pkg: toRemove) {
		                blacklist.remove(pkg);
		            }

		            // send the new blacklist to the gesture service
		            Intent svcIntent = new Intent("com.dralera.android.SVC_CMD");
		            // Limiting the broadcast to this app's package means only receivers in this
		            // app get it.
		            svcIntent.setPackage(getPackageName());
		            svcIntent.putExtra("gesture_svc_req_type", 11);
		            // The HashMap is sent as a Serializable extra and holds only the packages that
		            // are still checked.
		            svcIntent.putExtra("blacklist", blacklist);
		            sendBroadcast(svcIntent);

		            // also persist the blacklist
					ActionUtils.savePrefMap(getContentResolver(), blacklist);
		            finish();
		        }
		    });

		    buttons.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
		        public final void onClick(View v) {
		            finish();
		        }
		    });

			// Reloads the saved map just before the adapter and the click listener start reading
			// and writing it.
			blacklist = ActionUtils.loadPrefMap(getContentResolver());
			final AppListAdapter adapter = new AppListAdapter(BlackListActivity.this, apps);
			final ListView listView = (ListView) findViewById(R.id.list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A click stores the row's current checked state, true or false. Unchecking an
					// app therefore writes false instead of deleting the key, and those false
					// entries are dropped on OK.
					String packageName = ((AppEntry) adapter.getItem(position)).getComponent().getPackageName();
					// will update the blacklist var and that's it. Until you click Ok or Cancel
					boolean checked = listView.isItemChecked(position);
					blacklist.put(packageName, checked);
				}
			});

			// preload the icons of the items below the visible ones
			listView.post(new Runnable() {
			    public final void run() {
			        new Thread() {
			            public final void run() {
			                super.run();
			                // start right after the last visible item
			                int firstPosition = listView.getLastVisiblePosition() + 1;
			                if(firstPosition < BlackListActivity.this.apps.size()) {
			                    for(int position=firstPosition;position<BlackListActivity.this.apps.size();position++) {
			                        // Each resolve holds the resolver cache's lock, so it is
			                        // serialised with any other code that locks the same object.
			                        synchronized (iconResolver.cache) {
			                            iconResolver.resolve(BlackListActivity.this.apps.get(position).getComponent(), BlackListActivity.this.apps.get(position), labels, BlackListActivity.this.apps.get(position).getKey(), false);
			                        }
			                    }
			                }
			            }
			        }.start();
			    }
			});
    	}
	}

	/**
	 * Binds each AppEntry to a CheckedTextView row that shows its icon, label and blacklist state.
	 */
	final class AppListAdapter extends BaseAdapter {
	    private ImageLoader iconLoader;
		private List<AppEntry> items;
		private Context context;

	    public AppListAdapter(Context context, List<AppEntry> items) {
	        this.context = context;
	        this.items = items;
	        iconLoader = new ImageLoader(this.context);
	    }

	    public final int getCount() {
	        return items.size();
	    }

	    public final Object getItem(int position) {
	        return items.get(position);
	    }

	    /**
	     * The row position also serves as its id.
	     */
	    public final long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Rows are reused through convertView, so the icon, text and checked state are set again
	     * on every call to keep a recycled row from showing stale data.
	     */
	    public final View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density;
            AppEntry item = items.get(position);
	        if (view == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = inflater.inflate(R.layout.blacklist_dialog_multichoice, parent, false);
	        }

	        CheckedTextView tv = (CheckedTextView) view;
	        context.getPackageManager();

	        // the icon of this application
	        Bitmap icon = null;
	        ComponentName component= item.getComponent();
	        if(item != null && component != null) {
	        	// Uses the same resolver arguments as the preload thread, so rows warmed in the
	        	// background go through the same resolver.
	        	icon = iconResolver.resolve(component, item, labels, item.getKey(), false).bitmap;
	        }

	        CharSequence name = labels.get(items.get(position).getComponent());

	        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), icon);
	        // resize the drawable associated with the package to match the size we want
	        drawable.setBounds(0, 0, (int) (40 * density), (int) (40 * density));
	        tv.setCompoundDrawables(drawable, null, null, null);

	        tv.setText(name);
	        String pkg = items.get(position).getComponent().getPackageName();
	        Boolean blacklisted = blacklist.get(pkg);
	        // The checked state is taken from the map and not from the view, so a recycled row
	        // shows the state of the app now bound to it.
	        if(blacklisted != null && blacklisted) {
	            ((ListView) parent).setItemChecked(position, true);
	        }
	        else {
	            ((ListView) parent).setItemChecked(position, false);
	        }
	        return view;
	    }
	}
}
