/*
 * Lays out a sorted list of apps across the pages of a grid pager, with one cell per app, and
 * plays a reveal animation once the pages exist. setApps sorts the list and calls reloadPages.
 * reloadPages either asks for a layout or invalidates the pages. onLayout then posts onDataReady,
 * which reads the grid size, sizes the pages, and on the next pre-draw builds the activity's
 * reveal animator. syncPages creates empty pages and syncPageItems fills one page from a slice of
 * the list. In launch mode, a long press opens a menu whose actions start intents through
 * startIntent. setup must run before onDataReady, because the pre-draw listener reads the
 * activity.
 */
package com.dralera.android.allApps;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;

import com.dralera.android.R;
import com.dralera.android.ResourceStyles;
import com.dralera.android.exec.UserHandleCompat;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsPagedView extends PagedView {
    /**
     * Finished in onPageBeginMoving and set to null in the callback's onDestroyActionMode.
     */
    ActionMode actionMode;
    private AllAppsActivity activity;
    /**
     * Kept in AppSorter's order: setApps sorts it, and addApps depends on that order for its
     * binary search. Page n shows a consecutive slice of it.
     */
    private ArrayList<AppInfo> apps;
    /**
     * Index into apps of the item to bring back into view, or -1 for none. onDataReady maps it to
     * a page, getSaveInstanceStateIndex fills it, and onPageEndMoving resets it.
     */
    private int pendingPageIndex = -1;

    /**
     * Measured size minus padding, set in onDataReady and used by setupPage as AT_MOST limits when
     * measuring each page.
     */
    private int pageHeight;
    private int pageWidth;
    /**
     * Number of pages syncPages builds, recomputed by updatePageCount whenever the list or the
     * grid changes.
     */
    private int pageCount;
    private final LayoutInflater inflater;

    /**
     * Request type from the launching intent. Icons get the long-press menu only when it equals
     * MODE_LAUNCH.
     */
    private int mode;

    /**
     * While bulkBinding is true, reloadPages only sets pendingRebind, and setBulkBind(false) later
     * runs the deferred reload once.
     */
    private boolean bulkBinding;
    private boolean pendingRebind;
    /**
     * Icon whose menu is open. Both the popup handler and actionModeCallback read the app from its
     * tag, so it must be set before either menu acts.
     */
    BubbleTextView selectedIcon;
    /**
     * setupPage copies this into the background alpha of each new page, so pages rebuilt during
     * the reveal keep hidden backgrounds.
     */
    boolean pageBackgroundsVisible = true;


    /**
     * Returns 0 when startActivity returns normally and -1 when it throws, for example when no
     * activity handles the intent. Callers compare the result with 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int startIntent(Context context, Intent intent) {
        int status = -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                context.startActivity(intent);
                return 0;
            }

            context.startActivity(intent);

            return 0;
        } catch (Exception e) {
            return status;
        }
    }

    public AppsPagedView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // One inflater is cached here and reused for every icon that syncPageItems creates.
        this.inflater = LayoutInflater.from(context);
        // The styled attributes are obtained and recycled at once, and no value is read from them.
        context.obtainStyledAttributes(attributeSet, ResourceStyles.Styleable.AppsCustomizePagedView, 0, 0).recycle();
    }


    protected final void onDataReady() {
        DeviceProfile grid = AppCache.getInstance().grid.profile;

        // The grid size comes from the shared AppCache device profile. It must be set before
        // updatePageCount, which divides the app count by cellCountX times cellCountY.
        cellCountX = grid.numColumns;
        cellCountY = grid.numRows;


        updatePageCount();
        this.pageWidth = (getMeasuredWidth()) - this.getPaddingLeft() - this.getPaddingRight();
        this.pageHeight = (getMeasuredHeight()) - this.getPaddingTop() - this.getPaddingBottom();
        int widthSpec = MeasureSpec.makeMeasureSpec(this.pageWidth, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(this.pageHeight, MeasureSpec.AT_MOST);

        int index = 0;
        // For example, a 5 by 4 grid holds 20 items, so a saved index of 47 selects page 2. An
        // index of -1, or one past the end of apps, leaves page 0.
        if (this.pendingPageIndex >= 0 && this.pendingPageIndex < this.apps.size()) {
            // Map the saved item index to the page that holds it
            index = this.pendingPageIndex / (cellCountX * cellCountY);

        }
        index = Math.max(0, index);


        invalidatePageData(index, true);
        // The listener removes itself first, so the reveal is built once per onDataReady call,
        // just before the next frame draws.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public final boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                AllAppsActivity activity = AppsPagedView.this.activity;


                // A reveal still held by the activity is stopped and dropped, so that a new one
                // never competes with it over the same views.
                if (activity.pageAnimator != null) {
                    activity.pageAnimator.setDuration(0);
                    activity.pageAnimator.cancel();
                    activity.pageAnimator = null;
                }
                Utilities.supportsMultipleUsers();

                Resources resources = activity.getResources();
                // Each timing comes from an integer resource. revealTime sets the length of every
                // animation below, and itemsAlphaStagger delays the current page behind the fake
                // page.
                int shortAnimTime = resources.getInteger(R.integer.config_appsCustomizeZoomInTime);
                int fadeInTime = resources.getInteger(R.integer.config_appsCustomizeFadeInTime);
                int revealTime = resources.getInteger(R.integer.config_appsCustomizeRevealTime);
                int itemsAlphaStagger = resources.getInteger(R.integer.config_appsCustomizeItemsAlphaStagger);
                int scaleFactor = resources.getInteger(R.integer.config_appsCustomizeZoomScaleFactor);
                final ArrayList<View> visibleChildren = new ArrayList();
                activity.pageAnimator = AnimatorUtils.createAnimatorSet();

                AppsPagedView appspane = activity.appsPane;

                View fakePage = activity.findViewById(R.id.fake_page);
                // Real page backgrounds are hidden and the fake page, starting transparent, fades
                // in and slides up from offsetY while the icons follow.
                appspane.setPageBackgroundsVisible(false);
                fakePage.setVisibility(View.VISIBLE);
                fakePage.setAlpha(0.0f);
                int width = fakePage.getMeasuredWidth();
                int height = fakePage.getMeasuredHeight();

                Math.sqrt((double) (((width * width) / 4) + ((height * height) / 4)));

                fakePage.setTranslationY(0.0f);
                fakePage.setTranslationX(0.0f);
                // Integer division runs before the float conversion. A height of 900 gives 600,
                // and a height of 100 gives 66, not 66.67.
                float offsetY = (height * 2) / 3;
                // A hardware layer is kept while the view animates.
                fakePage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                visibleChildren.add(fakePage);

                ObjectAnimator fakePageReveal = ObjectAnimator.ofPropertyValuesHolder(fakePage, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("alpha", new float[]{0.0f, 1.0f}), PropertyValuesHolder.ofFloat("translationY", new float[]{offsetY, 0.0f}), PropertyValuesHolder.ofFloat("translationX", new float[]{0.0f, 0.0f})});
                fakePageReveal.setDuration(revealTime);
                fakePageReveal.setInterpolator(new RevealInterpolator());
                activity.pageAnimator.play(fakePageReveal);


                // The current page may be absent when there are no pages, and then only the fake
                // page and the content animate.
                View currentPage = appspane.getChildAt(appspane.getCurrentPage());
                if (currentPage != null) {
                    currentPage.setVisibility(View.VISIBLE);
                    currentPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    visibleChildren.add(currentPage);
                    ObjectAnimator iconsTranslationY = ObjectAnimator.ofFloat(currentPage, "translationY", new float[]{offsetY, 0.0f});
                    // The start offset and zero alpha are set before play, so the page stays
                    // hidden during the itemsAlphaStagger delay instead of showing at rest.
                    currentPage.setTranslationY(offsetY);
                    iconsTranslationY.setDuration(revealTime).setInterpolator(new RevealInterpolator());
                    iconsTranslationY.setStartDelay(itemsAlphaStagger);
                    activity.pageAnimator.play(iconsTranslationY);

                    currentPage.setAlpha(0.0f);
                    ObjectAnimator iconsAlpha = ObjectAnimator.ofFloat(currentPage, "alpha", new float[]{0.0f, 1.0f});
                    // Alpha follows an accelerating curve, while the slide uses RevealInterpolator
                    // like the fake page.
                    iconsAlpha.setDuration(revealTime).setInterpolator(new AccelerateInterpolator(1.5f));
                    iconsAlpha.setStartDelay(itemsAlphaStagger);
                    activity.pageAnimator.play(iconsAlpha);
                }


                View content = activity.findViewById(R.id.content);

                content.setAlpha(0.0f);

                // With a single value, the animator runs from the current alpha, which was just
                // set to 0, up to 1.
                ObjectAnimator contentFade = ObjectAnimator.ofFloat(content, "alpha", new float[]{1.0f});
                contentFade.setDuration(revealTime);
                activity.pageAnimator.play(contentFade);


                activity.pageAnimator.addListener(new PageFadeListener(activity, appspane, fakePage, currentPage));

                AnimatorStarter animationRunnable = new AnimatorStarter(activity, activity.pageAnimator, fakePage);

                // The pane is raised and made visible now, and the starter is posted, so it runs
                // after this pre-draw pass instead of inside it.
                appspane.bringToFront();
                appspane.setVisibility(View.VISIBLE);
                appspane.post(animationRunnable);

                // Returning true lets the current frame draw.
                return true;
            }
        });
    }

    /**
     * Hardware layers are recomputed after each scroll step, because the visible pages change as
     * the pager moves.
     */
    @Override
    protected final void screenScrolled(int page) {
        super.screenScrolled(page);
        updateLayerTypes();
    }

    /**
     * Rebuilds pageCount empty pages. pagesReady is false while children are removed and added.
     * updatePageCount must have run first, and syncPageItems fills each page later.
     */
    @Override
    public final void syncPages() {
        this.pagesReady = false;

        removeAllViews();
        Context context = getContext();

        for (int i = 0; i < this.pageCount; i++) {
            PageCellLayout page = new PageCellLayout(context);
            setupPage(page);
            // Each page fills the pager in both directions.
            addView(page, new PagedView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        this.pagesReady = true;
    }


    /**
     * Fills page index with apps startIndex to endIndex, exclusive. With 20 cells per page and 47
     * apps, page 2 gets items 40 to 46 and leaves 13 cells empty.
     */
    @Override
    public final void syncPageItems(int index) {
        boolean isRtl = isRtl();

        int itemsPerPage = cellCountX * cellCountY;
        int startIndex = index * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, this.apps.size());


        // The cast relies on syncPages having created a PageCellLayout at this index.
        PageCellLayout page = (PageCellLayout) getChildAt(index);

        page.clearPage();

        for (int j = startIndex; j < endIndex; j++) {
            final AppInfo app = AppsPagedView.this.apps.get(j);

            // attachToRoot is false, so the icon is only created here and is added to the page's
            // container further down.
            final BubbleTextView iconView = (BubbleTextView) this.inflater.inflate(
                    R.layout.apps_customize_application,
                    page,
                    false);

            DeviceProfile grid = AppCache.getInstance().grid.profile;

            Drawable icon = Utilities.createIconDrawable(app.getIcon());
            icon.setBounds(0, 0, grid.iconSize, grid.iconSize);
            iconView.setCompoundDrawables(null, icon, null, null);
            iconView.setCompoundDrawablePadding(grid.iconDrawablePadding);
            iconView.setText(app.title);

            if (app.contentDescription != null) {
                iconView.setContentDescription(app.contentDescription);
            }
            // The tag carries the AppInfo that the activity's click handler and both menus read
            // back.
            iconView.setTag(app);
            iconView.setOnClickListener(this.activity);

            if (mode == AllAppsActivity.MODE_LAUNCH) {
                // The listener stores the icon in selectedIcon before building the menu, since the
                // menu handler finds its app through that field rather than through iconView.
                iconView.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {

                        AppsPagedView.this.selectedIcon = iconView;
                        final PopupMenu popup = new PopupMenu(new ContextThemeWrapper(iconView.getContext(), R.style.AppTheme), iconView);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_app_actions, popup.getMenu());


                        int flag = ((AppInfo) AppsPagedView.this.selectedIcon.getTag()).flags;
                        // The extra actions are added only when the app has DOWNLOADED_FLAG or
                        // UPDATED_SYSTEM_APP_FLAG set.
                        if ((flag & AppInfo.DOWNLOADED_FLAG) != 0 || (flag & AppInfo.UPDATED_SYSTEM_APP_FLAG) != 0) {
                            inflater.inflate(R.menu.menu_app_actions_extra, popup.getMenu());
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                final AppInfo info = (AppInfo) AppsPagedView.this.selectedIcon.getTag();
                                final ComponentName app = info.componentName;

                                switch (item.getItemId()) {
                                    case R.id.action_app_info:
                                        AppsPagedView.this.showAppInfo(app);
                                        return true;
                                    case R.id.action_play_store_page:
                                        AppsPagedView.this.openPlayStore(app);
                                        return true;
                                    case R.id.action_unstall:
                                        AppsPagedView.this.uninstallApp(info.componentName, info.flags, info.user);
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });
                        popup.show();
                        return true;
                    }
                });
            }

            // The cell comes from the offset within the page. With 4 columns, offset 6 gives x 2
            // and y 1, and right-to-left layout mirrors x to 4 - 2 - 1 = 1.
            int x = (j - startIndex) % cellCountX;
            int y = ((j - startIndex) / cellCountX);

            if (isRtl) x = cellCountX - x - 1;
            CellGridLayout.LayoutParams lp = new CellGridLayout.LayoutParams(x, y);

            iconView.setScaleX(page.getChildrenScale());
            iconView.setScaleY(page.getChildrenScale());
            // Only positions inside the page's countX by countY grid are added, and an item
            // outside it is dropped.
            if (lp.cellX < 0 || lp.cellX > page.countX - 1 || lp.cellY < 0 || lp.cellY > page.countY - 1) {
            } else {
                // A negative span fills the whole page
                if (lp.cellHSpan < 0) {
                    lp.cellHSpan = page.countX;
                }
                if (lp.cellVSpan < 0) {
                    lp.cellVSpan = page.countY;
                }

                // The id is the item's index in apps, so it is distinct across all pages.
                iconView.setId(j);
                page.shortcutsAndWidgets.addView(iconView, -1, lp);
            }

        }


        updateLayerTypes();
    }

    /**
     * Returns the apps index of the middle shown item on the current page, or -1 when there are no
     * pages or the page is empty. With 20 per page, page 1 showing 7 items gives 7 / 2 + 20 = 23.
     */
    private int getMiddleComponentIndexOnCurrentPage() {
        int i = -1;
        if (getPageCount() > 0) {
            int currentPage = getCurrentPage();

            ShortcutsAndWidgetsContainer shortcutsAndWidgets = ((PageCellLayout) getChildAt(currentPage)).getShortcutsAndWidgets();
            int numItemsPerPage = cellCountX * cellCountY;
            int numShownItems = shortcutsAndWidgets.getChildCount();

            if (numShownItems > 0) {
                i = numShownItems / 2 + currentPage * numItemsPerPage;
            }
        }

        return i;
    }

    private void updatePageCount() {
        // Rounds up, so 47 apps in 20 cells need 3 pages, 40 apps need 2, and an empty list needs
        // 0.
        this.pageCount = (int) Math.ceil(((float) this.apps.size()) / ((float) (cellCountX * cellCountY)));
    }

    // Keeps hardware layers only on the visible pages and one extra page next to them
    private void updateLayerTypes() {
        int pageCount = getChildCount();
        int[] range = tempVisiblePagesRange;
        getVisiblePages(range);
        int leftScreen = range[0];
        int rightScreen = range[1];
        // When one page is visible, the range grows by one neighbour, the right one if it exists
        // and otherwise the left, and that neighbour is forced to draw. With 6 pages, a range of
        // 3..3 becomes 3..4 forcing 4, and a range of 5..5 becomes 4..5 forcing 4. A wider range
        // forces leftScreen + 1.
        int forceDrawScreen = -1;
        if (leftScreen == rightScreen) {
            if (rightScreen < pageCount - 1) {
                rightScreen++;
                forceDrawScreen = rightScreen;
            } else if (leftScreen > 0) {
                leftScreen--;
                forceDrawScreen = leftScreen;
            }
        } else {
            forceDrawScreen = leftScreen + 1;
        }
        // The first pass drops layers outside the chosen set before the second pass creates any.
        // The second pass skips pages that already have a hardware layer.
        for (int i = 0; i < pageCount; i++) {
            View layout = getChildAt(i);
            if (leftScreen > i || i > rightScreen || !(i == forceDrawScreen || shouldDrawChild(layout))) {
                layout.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
        for (int i = 0; i < pageCount; i++) {
            View layout = getChildAt(i);
            if (leftScreen <= i && i <= rightScreen && (i == forceDrawScreen || shouldDrawChild(layout)) && layout.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    private static void setChildrenVisibility(ViewGroup vg, int visibility) {
        int childCount = vg.getChildCount();
        for (int i = 0; i < childCount; i++) {
            vg.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * Copies the grid size, allocates fresh boolean occupancy grids of countX by countY, clears
     * cached items, and measures the page within pageWidth and pageHeight. Its background alpha
     * follows pageBackgroundsVisible, so pages built during a reveal match the hidden state.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupPage(PageCellLayout page) {
        page.countX = cellCountX;
        page.countY = cellCountY;

        int[] dimensions = new int[2];
        dimensions[0] = page.countX;
        dimensions[1] = page.countY;
        page.occupied = (boolean[][]) Array.newInstance(Boolean.TYPE, dimensions);

        dimensions = new int[2];
        dimensions[0] = page.countX;
        dimensions[1] = page.countY;
        page.tmpOccupied = (boolean[][]) Array.newInstance(Boolean.TYPE, dimensions);
        page.cachedItems.clear();
        page.shortcutsAndWidgets.setCellDimensions(page.cellWidth, page.cellHeight, page.widthGap, page.heightGap, page.countX, page.countY);
        page.requestLayout();
        // Children are hidden while the page is measured and given its background, then shown
        // again.
        setChildrenVisibility(page, View.GONE);

        page.measure(MeasureSpec.makeMeasureSpec(this.pageWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(this.pageHeight, MeasureSpec.AT_MOST));

        Drawable background = getContext().getResources().getDrawable(R.drawable.material_panel);
        if (background != null) {
            background.setAlpha(this.pageBackgroundsVisible ? 255 : 0);
            // setBackgroundDrawable is used before JELLY_BEAN, and setBackground from then on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                page.setBackgroundDrawable(background);
            } else {
                page.setBackground(background);
            }
        }

        setChildrenVisibility(page, View.VISIBLE);
    }

    /**
     * Stores the activity, which becomes every icon's click listener, and reads the mode, so this
     * must run before the pages are filled.
     */
    public void setup(AllAppsActivity launcher) {
        this.activity = launcher;
        android.content.Intent intent = launcher.getIntent();
        this.mode = intent.getIntExtra(AllAppsActivity.EXTRA_REQUEST_TYPE, AllAppsActivity.MODE_LAUNCH);
    }

    void setWidgetsPageIndicatorPadding(int bottomPadding) {
        // Only the bottom padding changes, and the other three sides are kept.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomPadding);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        boolean ready = isDataReady();

        // With no apps, nothing is posted. Otherwise onDataReady is posted instead of being run
        // inside layout.
        if (!ready
                && this.apps != null && !this.apps.isEmpty()) {
            post(new Runnable() {
                public final void run() {

                    // The runnable does nothing if the view has left its window: on KITKAT and
                    // later this uses isAttachedToWindow, and earlier it checks for a key
                    // dispatcher state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? isAttachedToWindow() : getKeyDispatcherState() != null) {

                        setDataIsReady();
                        AppsPagedView.this.getMeasuredWidth();
                        AppsPagedView.this.getMeasuredHeight();

                        onDataReady();


                    }
                }
            });
        }
    }

    /**
     * The list is stored and sorted in place, so the caller's list is reordered too.
     */
    public void setApps(ArrayList<AppInfo> list) {
        this.apps = list;
        Collections.sort(this.apps, AppSorter.getComparator());
        reloadPages();
    }

    /**
     * Inserts each item at its sorted position. A negative binarySearch result of -3 means an
     * insertion point of 2. An item that compares equal to one already present is skipped, and
     * pages are not rebuilt here.
     */
    final void addApps(ArrayList<AppInfo> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            final AppInfo item = list.get(i);

            int index = Collections.binarySearch(this.apps, item, AppSorter.getComparator());
            if (index < 0) {
                this.apps.add(-(index + 1), item);
            }
        }
    }

    /**
     * For each entry, scans linearly for the first app with the same user and component and
     * removes only that one. Entries with no match are ignored.
     */
    final void removeApps(ArrayList<AppInfo> apps) {
        final int appCount = apps.size();
        for (int i = 0; i < appCount; i++) {
            AppInfo info = apps.get(i);

            List<AppInfo> list = this.apps;
            ComponentName cn = info.intent.getComponent();

            int length = list.size();
            int i2 = 0;
            while (i2 < length) {
                AppInfo inInfo = list.get(i2);
                if (inInfo.user.equals(info.user) && inInfo.intent.getComponent().equals(cn)) {
                    break;
                }
                i2++;
            }
            if (i2 >= length) {
                i2 = -1;
            }
            if (i2 >= 0) {
                this.apps.remove(i2);
            }
        }
    }

    /**
     * During a bulk bind this only records pendingRebind. Otherwise it recounts pages, then
     * requests a layout, which leads onLayout to post onDataReady, or refreshes the pages that are
     * already built.
     */
    final void reloadPages() {
        if (this.bulkBinding) {
            this.pendingRebind = true;
            return;
        }
        updatePageCount();
        boolean ready = isDataReady();
        if (!ready) {
            requestLayout();
        } else {
            invalidateOnDataChange();

        }

        this.pendingRebind = false;
    }

    public void setBulkBind(boolean bulkBind) {
        if (bulkBind) {
            // Defer page rebuilds while bulk binding is in progress

            this.bulkBinding = true;

        } else {
            // Bulk binding has ended; rebuild if changes arrived meanwhile

            this.bulkBinding = false;
            if (this.pendingRebind) {
                reloadPages();
            }
        }
    }

    @Override
    protected final int getAssociatedLowerPageBound(int page) {
        int totalPageCount = getChildCount();
        return Math.max(Math.min(page - 2, totalPageCount - Math.min(totalPageCount, 5)), 0);
    }

    @Override
    protected final int getAssociatedUpperPageBound(int page) {
        int totalPageCount = getChildCount();
        return Math.min(Math.max(page + 2, Math.min(totalPageCount, 5) - 1), totalPageCount - 1);
    }


    /**
     * Once paging settles, every child draws on the next frame, and the saved index is dropped, so
     * a later save uses the page now shown.
     */
    @Override
    protected final void onPageEndMoving() {
        super.onPageEndMoving();
        this.forceDrawAllChildrenNextFrame = true;
        this.pendingPageIndex = -1;
    }

    @Override
    protected final void onPageBeginMoving() {
        super.onPageBeginMoving();
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
    }

    /**
     * Updates the backgrounds of existing pages and remembers the choice for pages that setupPage
     * creates later.
     */
    public void setPageBackgroundsVisible(boolean visible) {
        this.pageBackgroundsVisible = visible;
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = this.getChildAt(i);
            Drawable background = v.getBackground();
            if (background == null) continue;
            background.setAlpha(visible ? 255 : 0);
        }
    }

    /**
     * Reuses a pending index that has not been cleared by paging, and otherwise takes the middle
     * item of the current page. It may return -1.
     */
    int getSaveInstanceStateIndex() {
        if (this.pendingPageIndex == -1) {
            this.pendingPageIndex = this.getMiddleComponentIndexOnCurrentPage();
        }
        return this.pendingPageIndex;
    }

    /**
     * Builds the same menu as the long-press popup from selectedIcon's tag. Each action closes the
     * mode, and onDestroyActionMode clears both actionMode and selectedIcon.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_app_actions, menu);

            int flag = 0;

            flag = ((AppInfo) AppsPagedView.this.selectedIcon.getTag()).flags;


            if ((flag & AppInfo.DOWNLOADED_FLAG) != 0 || (flag & AppInfo.UPDATED_SYSTEM_APP_FLAG) != 0) {
                inflater.inflate(R.menu.menu_app_actions_extra, menu);
            }
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final AppInfo info = (AppInfo) AppsPagedView.this.selectedIcon.getTag();
            final ComponentName app = info.componentName;

            switch (item.getItemId()) {
                case R.id.action_app_info:
                    AppsPagedView.this.showAppInfo(app);
                    mode.finish();
                    return true;
                case R.id.action_play_store_page:
                    AppsPagedView.this.openPlayStore(app);
                    mode.finish();
                    return true;
                case R.id.action_unstall:
                    AppsPagedView.this.uninstallApp(info.componentName, info.flags, info.user);
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedIcon = null;
        }
    };

    /**
     * Opens the system app details screen for the component's package in a new task that is kept
     * out of recents. A failed start is absorbed by startIntent.
     */
    final void showAppInfo(ComponentName app) {
        String packageName = app.getPackageName();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startIntent(this.getContext(), intent);
    }

    /**
     * Opens a market details URI for the package. If no activity handles it, startIntent returns
     * -1 and the result is ignored.
     */
    final void openPlayStore(ComponentName app) {
        String packageName = app.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        startIntent(this.getContext(), intent);
    }

    final boolean uninstallApp(ComponentName app, int flags, UserHandleCompat user) {
        boolean success = true;
        // When DOWNLOADED_FLAG is clear, a toast is shown and nothing is launched. A true
        // result only means the delete request was sent, not that the app was removed.
        if ((flags & AppInfo.DOWNLOADED_FLAG) == 0) {
            Toast.makeText(this.getContext(), R.string.uninstall_system_app_text, Toast.LENGTH_SHORT).show();
            success = false;
        } else {
            String packageName = app.getPackageName();
            String className = app.getClassName();
            // The delete URI carries the package as its scheme-specific part and the class name as
            // its fragment.
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, className));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // EXTRA_USER is added only when multiple users are supported and the handle is not
            // null. Otherwise the request goes out without a user.
            if(user != null && Utilities.supportsMultipleUsers()){
                final String extraName = Intent.EXTRA_USER;

                if(user.userHandle != null) {
                    intent.putExtra(extraName, user.userHandle);
                }
            }
            success = startIntent(this.getContext(), intent) == 0;
        }
        return success;
    }
}
