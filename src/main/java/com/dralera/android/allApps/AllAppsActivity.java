/*
 * Shows the app list and either launches the tapped app or, when started in choose mode, returns
 * that app's intent to the caller as the result. onCreate takes the grid, sorter and icon resolver
 * from the process-wide AppCache and fits the device profile to the display. It then registers
 * this activity as the sorter's callbacks and starts loading; loaded, updated and removed apps
 * then reach the paged view through those callbacks. While paused, deferWhilePaused records a
 * refresh that onResume replays. A static locale and carrier snapshot, saved to a private file,
 * decides when the shared icon cache is cleared.
 */
package com.dralera.android.allApps;

import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.exec.AppRepository;
import com.dralera.android.exec.UserHandleCompat;
import com.dralera.android.exec.UserProfiles;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AllAppsActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, AppSorter.Callbacks {

    /**
     * Values of the request-type extra; any other value, including the -1 default, behaves as
     * launch mode in both the title and onClick.
     */
    public static int MODE_LAUNCH = 0;
    public static int MODE_CHOOSE = 1;
    public static String EXTRA_REQUEST_TYPE = "reqType";

    /**
     * Locale and mobile-code snapshot shared by every instance of this activity; null until
     * refreshLocale's background read finishes.
     */
    private static LocalePrefs cachedPrefs = null;

	private IconResolver iconResolver;
	private AppSorter appSorter;
	/**
	 * Read once in onCreate; when true, launchIntent only starts intents that LaunchUtils allows
	 * in safe mode.
	 */
	private boolean safeMode;

	/**
	 * Set from the launching intent in onCreate and again in onNewIntent; -1 when the extra is
	 * absent.
	 */
	private int requestType = -1;

    /**
     * AnimatorStarter only starts this set if it is still the same object, and PageFadeListener
     * strips its listeners, so replacing it makes older starters do nothing.
     */
    AnimatorSet pageAnimator;

    AppsPagedView appsPane;
    /**
     * True once FLAG_DISMISS_KEYGUARD was added for a locked screen; onWindowFocusChanged uses it
     * once and resets it.
     */
    private boolean dismissKeyguardPending;
    /**
     * Set by deferWhilePaused when an update arrives while paused; onResume reloads the pages once
     * and clears it.
     */
    private boolean resumeRefreshPending;
    /**
     * Starts true, is cleared in onCreate and onResume, and set again in onPause.
     */
    private boolean paused = true;

	private ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void onCreate(Bundle savedInstanceState) {

        // On a locked screen the window asks for the keyguard to be dismissed, and the pending
        // flag lets the first focus change clear that request.
        if (ActionUtils.isKeyguardLocked(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            dismissKeyguardPending = true;
        }

		requestType = getIntent().getIntExtra(EXTRA_REQUEST_TYPE, -1);

        setTitle(requestType == MODE_CHOOSE
                ? R.string.choose_app_label
				: R.string.launch_app_label);

		super.onCreate(savedInstanceState);
		// Zero for both animations, so the window appears without the default opening transition.
		overridePendingTransition(0, 0);
        paused = false;
		setContentView(R.layout.activity_all_apps);

        appsPane = (AppsPagedView) findViewById(R.id.apps_pane);

		final PackageManager pm = getPackageManager();
		safeMode = pm.isSafeMode();

		// AppCache keeps the grid, sorter and resolver across activity instances, so the grid
		// below is built only on the first creation.
		final AppCache sharedInstance = AppCache.getInstance();

		// create the model if it doesn't exist already sync
		final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);
		final Point displaySize = new Point();
		defaultDisplay.getSize(displaySize);
		int minWidth = Math.min(displaySize.x, displaySize.y);
		int minHeight = Math.min(displaySize.x, displaySize.y);
		final int maxWidth = displaySize.x;
		final int maxHeight = displaySize.y;

		// DisplayMetrics pixel sizes are passed as the real dimensions alongside the getSize
		// dimensions.
		int realWidth = metrics.widthPixels;
        int realHeight = metrics.heightPixels;

        // First creation only: the cache subscribes to profile changes after the profile exists,
        // so it is also notified once directly to see the initial profile.
        if (sharedInstance.grid == null) {
			sharedInstance.grid = new DisplayGrid(this, getResources(), minWidth, minHeight,
					maxWidth, maxHeight, realWidth, realHeight);
            DeviceProfile model = sharedInstance.grid.profile;
			model.profileListeners.add(sharedInstance);
            sharedInstance.onDeviceProfileChanged(sharedInstance.grid.profile);
		}

		DeviceProfile model = sharedInstance.grid.profile;
		// Runs on every creation so the profile matches the current display size even when the
		// grid was made earlier.
		model.updateFromDisplay(this, this.getResources(), maxWidth, maxHeight, realWidth, realHeight);

		// Loading needs the shared sorter, so without it the activity fails at once.
		if (sharedInstance.appSorter == null)
			throw new IllegalStateException("setLauncher() called before init()");

		// From here on the sorter's loaded, updated, removed and package-change calls arrive at
		// this activity.
		sharedInstance.appSorter.setCallbacks(this);
		this.appSorter = sharedInstance.appSorter;

        this.iconResolver = sharedInstance.iconResolver;

		// The resolver sizes icons from the profile refreshed just above.
		this.iconResolver.setDeviceProfile(model);

        // Must come after iconResolver is set, because a locale change clears iconResolver.cache.
        refreshLocale();

		this.appsPane.setup(this);

		// Loads starting from the pane's current page; the list comes back through onAppsLoaded.
		appSorter.startLoader(true, appsPane.getCurrentPage());

		setupBackgroundAndPadding(model);
	}

	/**
	 * Sizes the page indicator from the grid and gives the app pane and the fake page container
	 * the same padding, so the panel background sits under the pages.
	 */
	private void setupBackgroundAndPadding(final DeviceProfile grid) {

		final Resources res = getResources();
		new Rect(16, 16, 16, 16);

		LinearLayout layout = (LinearLayout) findViewById(R.id.content);
		// Icons at or above DEFAULT_ICON_SIZE give the full pageIndicatorHeight; smaller icons
		// reduce it.
		final int shiftVerticalPadding = (int) (grid.pageIndicatorHeight *
                Math.min(1f, grid.iconSize / DisplayGrid.DEFAULT_ICON_SIZE));
		final View mPageIndicators = findViewById(R.id.page_indicator);
		// The layout may have no page indicator, in which case only the pane padding below is set.
		if (mPageIndicators != null) {
			LinearLayout.LayoutParams lp =
					(LinearLayout.LayoutParams) mPageIndicators.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.height = shiftVerticalPadding;
			mPageIndicators.setLayoutParams(lp);
		}

		AppsPagedView mPane = (AppsPagedView) layout.findViewById(R.id.apps_pane);
		FrameLayout fakePageContainer = (FrameLayout) layout.findViewById(R.id.fake_page_container);
		FrameLayout fakePage = (FrameLayout) layout.findViewById(R.id.fake_page);
		Rect paddingRect = new Rect();
		if (mPane != null) {

			// Leftover width is split over numColumns + 1 gaps and halved: availableWidth 1000,
			// cellWidth 200 and 4 columns give (1000 - 800) / (5 * 2) = 20.
			int padding = (grid.availableWidth -
					(grid.cellWidth * grid.numColumns)) / ((grid.numColumns + 1) * 2);
			// Same split for rows, giving the vertical gap used for the bottom padding.
			int top = (grid.availableHeight -
					(grid.cellHeight * grid.numRows)) / ((grid.numRows + 1) * 2);

			// The smaller of the column gap and three quarters of both gaps: padding 20 and top 20
			// give min(20, 30) = 20.
			int footerHeight = Math.min(padding,
					(int) ((padding + top) * 0.75f));
			// With footerHeight 20 and top 20 this is min(20, 30) = 20.
			int bottomPadding = Math.min(top, (int) ((footerHeight + top) * 0.75f));
			// Each cell is widened by footerHeight on both sides: 4 * (200 + 40) = 960, so
			// paddingLeft = (1000 - 960) / 2 = 20.
			int rowWidth = grid.numColumns * (grid.cellWidth + 2 * footerHeight);
			int paddingLeft = (grid.availableWidth - rowWidth) / 2;
			// Only tablets are centred, and only when the margin is over a quarter cell; in the
			// example 20 is not over 50, so no side padding is added.
			if ((grid.isLargeTablet || grid.isTablet) && paddingLeft > (grid.cellWidth / 4)) {
				paddingRect.left = paddingRect.right = paddingLeft;
			}
			// Only the part of the indicator height beyond the bottom gap becomes padding, never
			// negative.
			paddingRect.bottom = Math.max(0, shiftVerticalPadding - bottomPadding);

			mPane.setWidgetsPageIndicatorPadding(shiftVerticalPadding);

			fakePage.setBackgroundResource(R.drawable.material_panel);

			// Fixed resource padding is added on top of any tablet centring.
			final int horizontalPadding = res.getDimensionPixelSize(R.dimen.apps_customize_horizontal_padding);

			paddingRect.left += horizontalPadding;
			paddingRect.right += horizontalPadding;

			// Identical padding on the pane and the fake page container keeps their edges aligned.
			mPane.setPadding(paddingRect.left, paddingRect.top,
					paddingRect.right, paddingRect.bottom);
			fakePageContainer.setPadding(paddingRect.left, paddingRect.top,
					paddingRect.right, paddingRect.bottom);
		}


	}

	@Override
	protected void onResume() {
        super.onResume();

        paused = false;
        // Any number of updates deferred while paused cause a single reload here.
        if (resumeRefreshPending) {
            appsPane.reloadPages();
            resumeRefreshPending = false;
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

	@Override
	public final void onAppsLoaded(final ArrayList<AppInfo> toShow) {
        // The full list from the first load goes to the pane in one call.
        this.appsPane.setApps(toShow);
	}

    @Override
    public final void onAppsUpdated(final ArrayList<String> pkgList,
                              final ArrayList<AppInfo> toShow,
                              final UserHandleCompat owner) {
        new Runnable() {
            @Override
            public void run() {
                onAppsUpdated(pkgList, toShow, owner);
            }
        };

        // Changed apps are removed and then added back, so the pane holds their current entries
        // before the pages are rebuilt.
        if (this.appsPane != null) {
            this.appsPane.removeApps(toShow);
            this.appsPane.addApps(toShow);
            this.appsPane.reloadPages();
        }

    }

    @Override
    public final void onPackagesChanged(final ArrayList<Long> profileIds,
                                  final ArrayList<PackageItem> pkgs,
                                  final ArrayList<PackageItem> pkgsCN,
                                  final ArrayList<AppInfo> toShow) {
        new Runnable() {
            @Override
            public void run() {
                onPackagesChanged(profileIds, pkgs, pkgsCN, toShow);
            }
        };

        if (pkgs != null && !pkgs.isEmpty()) {
            pkgs.size();

        }

        if (pkgsCN != null && !pkgsCN.isEmpty()) {
            pkgsCN.size();

        }

        // Only additions are applied; a null list or a missing pane leaves the pages as they are.
        if (toShow != null && this.appsPane != null){
            this.appsPane.addApps(toShow);
            this.appsPane.reloadPages();
        }
    }

    @Override
    public final boolean deferWhilePaused() {
        // A true result reports that the activity is paused and marks a refresh, so onResume
        // rebuilds the pages once it is visible again.
        if (paused) {
            resumeRefreshPending = true;
            return true;
        }
        return false;
    }

    @Override
    public final void onAppsRemoved(final ArrayList<AppInfo> toRemove) {

        new Runnable() {
            @Override
            public void run() {
                onAppsRemoved(toRemove);
            }
        };

        // Removes the given apps and rebuilds the pages, only when the pane exists.
        if (this.appsPane != null) {
            this.appsPane.removeApps(toRemove);
            this.appsPane.reloadPages();
        }

    }

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so the fade-out replaces the default exit animation.
		overridePendingTransition(0, R.anim.fade_out);
	}


	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() returning the newest intent for later reads.
		setIntent(intent);
		requestType = intent.getIntExtra(EXTRA_REQUEST_TYPE, -1);
		setTitle(requestType == MODE_CHOOSE ? R.string.choose_app_label : R.string.launch_app_label);
		// The pane reads the mode from the new intent and builds its pages again
		appsPane.setup(this);
		appsPane.reloadPages();

        // Same keyguard handling as onCreate, for a locked screen at the time the activity is
        // brought back.
        if (ActionUtils.isKeyguardLocked(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            dismissKeyguardPending = true;
        }
	}

    @Override
	public void onClick(final View v) {
		// Clicks on views with no window token, for example detached ones, are ignored.
		if (v.getWindowToken() != null) {
			final Object tag = v.getTag();

			if (tag instanceof AppInfo) {
				// Choose mode returns the app's intent as the result, while other modes launch it;
				// in every case, including a tag that is not an AppInfo, the activity then closes.
				if (requestType == MODE_CHOOSE) {
					this.setResult(RESULT_OK, ((AppInfo) tag).intent);
				} else {
					final Object launchTag = v.getTag();
					if (!(launchTag instanceof AppInfo)) {
						throw new IllegalArgumentException("Input must be a Shortcut or AppInfo");
					}
					launchIntent(v, ((AppInfo) launchTag).intent);
				}
			}

			// On Lollipop and later, finishAfterTransition lets any exit transition run before
			// closing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
			}
		}
	}

    /**
     * Returns false without starting anything when safe mode disallows the intent, or when no
     * activity handles it, in which case a short toast is shown.
     */
    private boolean launchIntent(final View view, final Intent intent) {
        if (!this.safeMode || LaunchUtils.isAllowedInSafeMode(this, intent)) {
            try {
                return launchWithOptions(view, intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.activity_not_found,
                        Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Returns true only when the start call completed without a SecurityException; that exception
     * shows the same not-found toast.
     */
    private boolean launchWithOptions(final View view, final Intent intent) {
        Bundle optsBundle = null;
        boolean success = false;
        // The app opens in its own task rather than in this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // No launch animation when there is no source view or the intent carries the
            // ignore-animation extra.
            final boolean shouldAnimate =
                    view != null
                            && !intent.hasExtra("com.pocket_mint.allapps"
                            + ".intent.extra.shortcut.INGORE_LAUNCH_ANIMATION");
            final AppRepository appRepository = AppRepository.getInstance(this);
            UserProfiles users = UserProfiles.create(this);
            UserHandleCompat targetUser = null;
            // A "profile" long extra picks the target user; without it targetUser stays null and
            // the launch is for the current user.
            if (intent.hasExtra("profile")) {
                targetUser = users.getUserHandle(
                        intent.getLongExtra(
                                "profile", -1));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                    shouldAnimate) {
                ActivityOptions opts = null;
                // Either the custom enter animation or a scale-up from the tapped view's measured
                // bounds.
                if (LaunchUtils.useCustomLaunchAnimation()) {
                    opts = ActivityOptions.makeCustomAnimation(this,
                            R.anim.task_open_enter, R.anim.no_anim);
                } else {
                    opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getMeasuredWidth(),
                            view.getMeasuredHeight());
                }
                optsBundle = opts.toBundle();
            }
            // Current-user launches use startActivity, with options only from Jelly Bean on; other
            // profiles start the intent's component through AppRepository with its source bounds.
            if (targetUser == null || targetUser.equals(UserHandleCompat.getCurrent())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(intent, optsBundle);
                } else {
                    startActivity(intent);
                }
            } else {
                appRepository.startActivityForProfile(intent.getComponent(), targetUser,
                        intent.getSourceBounds(), optsBundle);
            }
            success = true;
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found,
                    Toast.LENGTH_SHORT).show();
        }
        return success;
    }

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

        if (dismissKeyguardPending) {
            // A value of the inverted flag with the flag as mask clears just that bit, so the
            // dismiss request applies once and later focus changes leave it alone.
            getWindow().setFlags(~WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            dismissKeyguardPending = false;
        }

	}

	/**
	 * Saved locale string and mobile country and network codes; mcc and mnc stay -1 when nothing
	 * was read.
	 */
	private static final class LocalePrefs {
		public String locale;

		public int mcc = -1;
		public int mnc = -1;
	}

	/**
	 * Works in two passes: with no snapshot it reads the file off the main thread and calls itself
	 * again. With a snapshot it compares it to the configuration, and on any difference updates
	 * it, clears the icon cache and rewrites the file.
	 */
	private void refreshLocale() {
		if (AllAppsActivity.cachedPrefs == null) {
			(new AsyncTask<Void, Void, LocalePrefs>() {
				@Override
				protected LocalePrefs doInBackground(final Void... params) {
					LocalePrefs localePrefs = new LocalePrefs();
					DataInputStream mIn = null;
					try {
						mIn = new DataInputStream(
                                openFileInput("allAppsActivity.preferences"));
						// Reads in the order the writer uses: UTF locale, then mcc, then mnc.
						localePrefs.locale = mIn.readUTF();
						localePrefs.mcc = mIn.readInt();
						localePrefs.mnc = mIn.readInt();
					} catch (final FileNotFoundException ignored) {
						// No locale config has been saved yet

					} catch (final IOException ignored) {

					} finally {
						if (mIn != null) {
							try {
								mIn.close();
							} catch (final IOException ignored) {
							}
						}
					}
					// A missing file leaves locale null, which never equals the current locale
					// string, so the next pass rewrites the file.
					return localePrefs;
				}

				@Override
				protected void onPostExecute(final LocalePrefs localePrefs) {
					// Stored before the call again, so the second pass compares rather than
					// reading the file again.
					AllAppsActivity.cachedPrefs = localePrefs;

					refreshLocale();

				}

			}).execute();
		} else {

			final Configuration config = getResources().getConfiguration();
			boolean updatePrefs = false;
			// The locale is compared first; mcc and mnc are checked only when it matches.
			updatePrefs = !config.locale.toString().equals(AllAppsActivity.cachedPrefs.locale);

			if (!updatePrefs) {
				updatePrefs = config.mcc != AllAppsActivity.cachedPrefs.mcc ||
						config.mnc != AllAppsActivity.cachedPrefs.mnc;
			}

			if (updatePrefs) {
				AllAppsActivity.cachedPrefs.locale = config.locale.toString();
				AllAppsActivity.cachedPrefs.mcc = config.mcc;
				AllAppsActivity.cachedPrefs.mnc = config.mnc;

				// Clear the icon cache
				synchronized (iconResolver.cache) {
					// Synchronized on the cache object itself, so the clear does not overlap other
					// code holding that lock.
					iconResolver.cache.clear();
				}

				// Update the saved constants
				(new AsyncTask<LocalePrefs, Void, Void>() {
					@Override
					protected Void doInBackground(final LocalePrefs... params) {
						DataOutputStream mOut = null;
						try {
							mOut = new DataOutputStream(
                                    openFileOutput("allAppsActivity.preferences",
											Context.MODE_PRIVATE));
							mOut.writeUTF(params[0].locale);
							mOut.writeInt(params[0].mcc);
							mOut.writeInt(params[0].mnc);
							mOut.flush();
						} catch (final FileNotFoundException ignored) {

						} catch (final IOException ignored) {
							// A failed write deletes the file, so a partial record is not read
							// back later.
							getFileStreamPath("allAppsActivity.preferences").delete();
						} finally {
							if (mOut != null) {
								try {
									mOut.close();
								} catch (final IOException ignored) {
								}
							}
						}
						return null;
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						AllAppsActivity.cachedPrefs);
			}
		}
	}

}
