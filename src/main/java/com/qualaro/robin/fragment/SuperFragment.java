/*
 * Builds a configurable store page inside a fragment. The host activity supplies a page config,
 * and its widgets' start and end times are saved as schedules through DbViewModel. Each schedule
 * update sets the widgets' show flags and reloads the page: loadWidgets parses every widget's JSON
 * into a matching slot of widgetData, and once every slot is filled renderWidgets turns the slots
 * into views in one scrolling container. Video widgets share playback state that lifecycle
 * callbacks, scrolling and a PlayerViewModel selection switch between players. Pull to refresh
 * fetches the app config again and recreates the activity.
 */
package com.qualaro.robin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.CrumbActivity;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.customWidget.common.ProductListWidget;
import com.qualaro.robin.kotlin.customWidget.common.ScheduleChecker;
import com.qualaro.robin.kotlin.customWidget.replayvideo.ReplayVideoWidget;
import com.qualaro.robin.kotlin.ui.viewmodel.DbViewModel;
import com.qualaro.robin.kotlin.ui.viewmodel.PlayerViewModel;
import com.qualaro.robin.kotlin.integration.backinstock.VariantsBottomSheetFragment;
import com.qualaro.robin.kotlin.data.database.entity.WidgetSchedule;
import com.qualaro.robin.receiver.AbandonedCartReceiver;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.checkout.CheckoutWidget;
import com.qualaro.widget.slider.SliderWidget;
import com.qualaro.widget.tree.LeafNode;
import com.qualaro.widget.tree.ParentNode;
import com.qualaro.widget.dynamic.video.VideoItem;
import com.qualaro.widget.dynamic.video.VideoWidget;
import com.qualaro.widget.dynamic.categorygrid.CategoryGrid;
import com.qualaro.widget.dynamic.productrow.ProductRow;
import com.qualaro.widget.dynamic.productrow.ProductRowInfo;
import com.qualaro.widget.dynamic.list.ListWidget;
import com.qualaro.widget.dynamic.banner.BannerWidget;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.horizontalview.RecyclerItemClickListener;
import com.qualaro.widget.other.FontTextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import app.core.feature.pricing.PriceTestManager;
import app.core.model.AppConfig;
import app.data.model.Category;
import app.core.model.FeatureFlags;
import app.core.model.PageConfig;
import model.ActionItem;
import app.data.model.Product;
import app.core.model.ProductCollection;
import app.core.model.Widget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so that no-internet dialogs opened with this fragment can call back
 * through onRetry. Only the "Refresh" tag leads to an action.
 */
public class SuperFragment extends Fragment implements StoreUiHelper.RetryCallback {
    /**
     * Page background colour string taken from the page config. It is parsed with Color.parseColor
     * when rendering and when building a left-aligned title, so it must be a valid colour at those
     * points.
     */
    public String pageBgColor;
    /**
     * Widgets of the current page in display order. An index here is the same index used for
     * widgetData slots, for saved schedule positions and for the video maps. Stays null until
     * loadPageConfig finds a page.
     */
    public List<Widget> widgetList;
    private DbViewModel dbViewModel;
    /**
     * Players of every video widget on the page. The list is cleared at the start of each render,
     * and the playback methods iterate over it.
     */
    List<VideoItem> allVideoItems;
    /**
     * Players of the most recently rendered video widget only. setVideosPlaying acts on this list
     * when the page has a single player.
     */
    List<VideoItem> videoItems;
    /**
     * Video widget views keyed by widget index, used to test whether that widget is on screen.
     */
    HashMap<Integer, View> videoWidgetViews;
    /**
     * Holds one VideoItem per widget index. When a widget has several items, the last one put
     * replaces the others.
     */
    HashMap<Integer, VideoItem> videoItemMap;
    PlayerViewModel playerViewModel, activityPlayerViewModel;
    /**
     * Set by playVisibleVideo: whether the widget at currentVideoIndex was on screen during the
     * last scan. updateMultipleVideoPlayback reads it.
     */
    boolean isCurrentVideoVisible;
    /**
     * Scratch flags for the type 2 widget being rendered. They are copied into final locals before
     * the click listener captures them.
     */
    boolean firstCellEnabled;
    boolean lastCellEnabled;
    /**
     * Placeholder shown while widgets load. It is hidden by showShimmer(false) once rendering ends
     * or there is nothing to render.
     */
    ShimmerFrameLayout shimmerFrameLayout;
    ScheduleChecker scheduleChecker;
    /**
     * Set only when the attached context is an Activity. Several methods cast it to Activity or
     * HomeActivity.
     */
    private Context context;
    /**
     * WebViews of inline-HTML widgets, collected so the host activity can act on them as a group.
     */
    public ArrayList<WebView> webViews = new ArrayList<>();
    NestedScrollView scrollView;
    /**
     * Static, so every instance shares the layout from whichever view was created last.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;
    DatabaseHelper databaseHelper;
    View popParent;
    private Activity activity;
    /**
     * The most recently created video widget. onScrollChanged checks its visibility when the page
     * holds a single player.
     */
    VideoWidget videoWidget;
    /**
     * Recently viewed products, newest first and capped at 10. Filled by loadRecentlyViewed and
     * read by the type 4 branch of renderWidgets.
     */
    List<Product> recentProducts;
    private String prefsName = "usercount";
    /**
     * Read while the view is being created, so it must be set before onCreateView if it is to
     * switch off pull to refresh and register the checkout widget.
     */
    public boolean fromCheckout = false;
    /**
     * Widget index, not list index, of the video widget chosen to play. It is 0 until a selection
     * arrives; if no video widget sits at index 0, lookups return null and count as off screen.
     */
    int currentVideoIndex = 0;
    /**
     * Start delay in ms for the next animated view. animateView adds 500 before each use, so on a
     * fresh fragment the first animated view starts after 1500 ms.
     */
    private long animationOffset = 1000;
    /**
     * ProductRowInfo and ProductRow for each rendered product-row widget. Both lists are cleared
     * at the start of each render.
     */
    List<ProductRowInfo> productRowInfos = new ArrayList<>();
    List<ProductRow> productRows = new ArrayList<>();
    ProgressBar progressBar;
    LinearLayout widgetContainer;
    FrameLayout progressWheelLayout;
    FrameLayout parentLayout;
    /**
     * Holds one slot per widget: the parsed data list, or -1 for types rendered without their own
     * data. The field is static, so all instances share it.
     */
    public static List<Object> widgetData;
    /**
     * Expanded category-tree branches, oldest first. The list is static, so it outlives the
     * fragment and is shared by all instances.
     */
    public static List<TreeNode> expandedNodes = new ArrayList<>();
    /**
     * The tree built by the latest createCategoryTreeView call. Node click listeners read this
     * field, so they act on the newest tree.
     */
    AndroidTreeView treeView;
    /**
     * Set to true when refreshHomeData starts a fetch.
     */
    public static boolean refreshTriggered = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // context stays null unless the host is an Activity, and onCreateView dereferences it
        // right away. The fragment therefore requires an Activity host.
        if (context instanceof Activity) {
            this.context = context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for calls that need an Activity, such as the no-internet dialogs and the variants
        // sheet.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        int sdkVersion = Build.VERSION.SDK_INT;

        // Inflated without attaching to the container; the fragment manager attaches the returned
        // root.
        View rootView = inflater.inflate(R.layout.super_fragment, container, false);
        context.getSharedPreferences(prefsName, 0);

        progressWheelLayout = rootView.findViewById(R.id.progress_wheel_layout);

        shimmerFrameLayout = rootView.findViewById(R.id.shimmerFrameLayout);
        // The shimmer is started directly and then shown through showShimmer(true). That call does
        // not restart a shimmer that is already visible and running. The progress wheel stays
        // hidden.
        shimmerFrameLayout.startShimmer();
        progressWheelLayout.setVisibility(View.GONE);
        showShimmer(true);
        scrollView = rootView.findViewById(R.id.scroll_view);
        // Assigned to the static field, so setupPullToRefresh and the refresh callbacks use this
        // instance's layout until another view is created.
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        widgetContainer = rootView.findViewById(R.id.lv_customisable);
        RelativeLayout splashscreenLayout = rootView.findViewById(R.id.splashscreen_layout);
        LinearLayout templateProgressLayout = rootView.findViewById(R.id.template_progress_layout);
        ProgressWheel progressWheel = rootView.findViewById(R.id.progress_wheel);
        parentLayout = rootView.findViewById(R.id.parent_home);
        popParent = rootView.findViewById(R.id.pop_parent);
        // Created before loadPageConfig so that the database exists when loadWidgets later reads
        // recently viewed products.
        databaseHelper = new DatabaseHelper(context);
        new AbandonedCartReceiver();
        LinearLayout fragContainer = rootView.findViewById(R.id.frag_container);
        progressBar = rootView.findViewById(R.id.pbSuperFragment);
        // Scoped to this fragment. scheduleWidgets writes schedules through it, and the observer
        // below receives them back.
        dbViewModel = ViewModelProviders.of(SuperFragment.this).get(DbViewModel.class);
        // Observed with the view lifecycle as owner, so the observer is removed with the view;
        // isAdded filters any callback while this fragment is not added. In this class, loadWidgets
        // is reached only through applyWidgetSchedules, so rendering the page depends on this
        // observer delivering a schedule list.
        dbViewModel.getSchedules().observe(getViewLifecycleOwner(), new Observer<List<WidgetSchedule>>() {
            @Override
            public void onChanged(List<WidgetSchedule> widgetSchedules) {
                if (isAdded()) {
                    applyWidgetSchedules(widgetSchedules);
                }
            }
        });
        // Used on every resume to start the schedule check with this fragment's dbViewModel.
        scheduleChecker = new ScheduleChecker();
        allVideoItems = new ArrayList<>();
        videoWidgetViews = new HashMap<>();
        videoItemMap = new HashMap<>();
        // Two PlayerViewModels are used. The fragment-scoped one carries the selected video, and
        // the activity-scoped one is told when the page resumes.
        playerViewModel = ViewModelProviders.of(SuperFragment.this).get(PlayerViewModel.class);
        activityPlayerViewModel = ViewModelProviders.of(requireActivity()).get(PlayerViewModel.class);

        // A selection posted by playVisibleVideo arrives here, and playSelectedVideo makes it the
        // only playing video widget.
        playerViewModel.getSelectedVideo().observe(getViewLifecycleOwner(), new Observer<VideoItem>() {
            @Override
            public void onChanged(VideoItem videoItem) {

                playSelectedVideo(videoItem);
            }
        });
        // setIndeterminateTintList needs API 21. An invalid colour string is reported rather than
        // crashing the view creation.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                if (AppConfig.PRIMARY_COLOR != null && !AppConfig.PRIMARY_COLOR.isEmpty()) {
                    progressBar.setIndeterminateTintList(ColorStateList
                            .valueOf(Color.parseColor(AppConfig.PRIMARY_COLOR)));
                }
            } catch (Exception ex) {
                MyApplicationKt.reportException(ex, false);
                ex.printStackTrace();
            }
        }

        try {
            // Called before widgets load, because loadRecentlyViewed reads from this database. A
            // failure is only reported, and later reads then depend on isDatabaseAvailable.
            databaseHelper.createDatabase();
        } catch (IOException ex) {
            MyApplicationKt.reportException(ex, false);

            ex.printStackTrace();
        }
        // Must come after the dbViewModel setup above, because scheduleWidgets saves through
        // dbViewModel. Rendering then waits for the schedule observer.
        loadPageConfig();

        // Reads fromCheckout and HomeActivity.currentPageHandle, so both must already be set.
        setupPullToRefresh();
        // With a network, an empty test group is created and an existing one is refreshed.
        // Offline, a dialog opens with a tag that onRetry does not act on.
        if (FeatureFlags.isPriceTestingEnabled) {
            if (StoreUiHelper.isNetworkAvailable(context)) {
                if (PriceTestManager.getTestGroup(context).isEmpty()) {
                    PriceTestManager.createTestGroup(context);
                } else {
                    PriceTestManager.refreshTestGroup(context);
                }
            } else {

                StoreUiHelper.showNoInternetDialog(activity, this, "StoreCreditAndCrossSell");
            }
        }
        // View.setOnScrollChangeListener exists only from API 23. On older devices, scrolling
        // never updates video playback.
        if (sdkVersion >= Build.VERSION_CODES.M) {

            scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Stops every player before the fragment is destroyed. Errors are only reported.
            stopAllVideos();
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {
        // Pauses the video widgets while the page is not in the foreground. onResume prepares them
        // again.
        updateVideoPlayback(false, false);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // On a first load or on the native checkout page, the runnable posted here only creates a
        // Handler.
        if (widgetList == null || (fromCheckout && FeatureFlags.nativeCheckoutEnabled)) {
            Log.d("Print OResume", "1");

            getActivity().runOnUiThread(() -> {
                new Handler();
            });

        }
        try {
            // Refreshes the checkout widget that renderWidgets registered as bottomSheet. It is
            // posted to the main looper, so it runs after the current lifecycle callback returns.
            if (HomeActivity.bottomSheet != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.bottomSheet.refresh();
                    }

                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each resume gives every player its media again and prepares it, then resumes the current
        // video. This undoes the pause made in onPause.
        prepareVideos();
        scheduleChecker.startScheduleCheck(requireActivity(), dbViewModel, true);
        // Posts to the activity-scoped model so observers outside this fragment learn that the
        // page resumed.
        activityPlayerViewModel.getHomeResumed().postValue(true);
        AppConfig.initFonts(FeatureFlags.rootJson, requireActivity());

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sends a plain-text share of the product at adapterPosition. The text is check_out_text +
     * name + " on " + APP_NAME + "! " + product URL.
     */
    private void shareProduct(ProductCollection productCollection, int adapterPosition) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.check_out_text) +
                productCollection.getProducts().get(adapterPosition).getName() +
                " on " + AppConfig.APP_NAME + "! " + productCollection.getProducts().get(adapterPosition).getProductURL());
        // The chooser lets the user pick any app that handles ACTION_SEND with text/plain.
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via_text)));
    }

    /**
     * Tints the spinner to contrast with the toolbar, shows it and fetches the product's full
     * details. onProductDetailsLoaded then hides the spinner and opens the variants sheet.
     */
    private void showVariantsSheet(Product product, final ProductGridView fragmentInterface,
                                   final HorizontalRecyclerView fragmentInterface1) {
        if (StoreUiHelper.isToolbarColorDark()) {
            if (AppConfig.TOOLBAR_CONTENT_COLOR != null && !AppConfig.TOOLBAR_CONTENT_COLOR.isEmpty()) {
                progressBar.setIndeterminateTintList(ColorStateList
                        .valueOf(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR)));
            }
        } else {
            if (AppConfig.PRIMARY_COLOR != null && !AppConfig.PRIMARY_COLOR.isEmpty()) {
                progressBar.setIndeterminateTintList(ColorStateList
                        .valueOf(Color.parseColor(AppConfig.PRIMARY_COLOR)));
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        // Asynchronous. The two view arguments are passed through unchanged to
        // onProductDetailsLoaded and then to the sheet.
        ApiClient.fetchProductDetails(product, result -> {
            onProductDetailsLoaded(fragmentInterface, fragmentInterface1, result);
        });
    }

    // Renders the widgets once every widget's data slot has been filled
    private void checkAllWidgetsLoaded() {

        // Counts the filled slots. loadWidgets appends slots one per loop pass, so the count can
        // reach widgetList.size() only once the last slot is set. For example, with 3 widgets the
        // first two calls see 1 and 2, and only the third renders.
        int notNull = 0;
        for (Object item : widgetData) {
            if (item != null) {
                notNull++;
            }
        }
        // A slot left null keeps this false, and the page is not rendered. This happens with a
        // type that has no branch in loadWidgets, or a parse that threw before setting the slot.
        if (notNull == widgetList.size()) {
            renderWidgets();
        }
    }

    /**
     * Enables or disables every bottom navigation item. A pull to refresh uses it to block
     * navigation while the config reloads; any failure is reported.
     */
    private void setBottomNavEnabled(boolean prcFlag) {

        try {
            for (int i = 0; i < HomeActivity.bottomNav.getMenu().size(); i++) {
                HomeActivity.bottomNav.getMenu().getItem(i).setEnabled(prcFlag);
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    // Fills widgetData per widget type; types without own data get -1
    private void loadWidgets() {

        // A new list on every call, so the previous render's data is replaced rather than merged.
        widgetData = new ArrayList<>();
        // With no page config there is nothing to render, so only the placeholder is hidden.
        if (widgetList == null) {
            progressWheelLayout.setVisibility(View.GONE);
            showShimmer(false);
        } else {
            if (widgetList.size() > 0) {
                for (int i = 0; i < widgetList.size(); i++) {
                    try {
                        // Each slot starts null and must be set below, by a parser or with the -1
                        // marker, before checkAllWidgetsLoaded can render.
                        widgetData.add(i, null);
                        if (widgetList.get(i).getAddOnType() == 1) {
                            parseSliderData(i, widgetList.get(i).getDataJSONArray());
                        } else if (widgetList.get(i).getAddOnType() == 6) {
                            parseCategoryGridData(i, widgetList.get(i).getDataJSONArray());
                        } else if (widgetList.get(i).getAddOnType() == 7) {
                            parseBannerData(i, widgetList.get(i).getDataJSONArray());
                        } else if (widgetList.get(i).getAddOnType() == 19) {
                            parseVideoData(i, widgetList.get(i).getDataJSONArray());
                        } else if (widgetList.get(i).getAddOnType() == 21) {
                            parseSingleBannerData(i, widgetList.get(i));
                        } else if (widgetList.get(i).getAddOnType() == 4) {
                            // Recently viewed products go into recentProducts rather than the
                            // slot, so the slot only gets the marker.
                            loadRecentlyViewed();
                            widgetData.set(i, -1);
                            checkAllWidgetsLoaded();
                        } else if (widgetList.get(i).getAddOnType() == 2) {
                            // Types 2 and 11 share the product parser. They differ only in how
                            // renderWidgets wires their clicks.
                            parseProductRowData(i, widgetList.get(i));
                        } else if (widgetList.get(i).getAddOnType() == 11) {
                            parseProductRowData(i, widgetList.get(i));
                        } else if (widgetList.get(i).getAddOnType() == 10) {
                            parseListData(i, widgetList.get(i).getDataJSONArray());
                        } else if (widgetList.get(i).getAddOnType() == 9) {
                            // Spacer, HTML, checkout and category widgets read their data from the
                            // widget or from FeatureFlags at render time, so their slots only get
                            // -1.
                            widgetData.set(i, -1);
                            checkAllWidgetsLoaded();
                        } else if (widgetList.get(i).getAddOnType() == 12) {
                            parseHorizontalListData(i, widgetList.get(i));
                        } else if (widgetList.get(i).getAddOnType() == 13) {
                            widgetData.set(i, -1);
                            checkAllWidgetsLoaded();
                        } else if (widgetList.get(i).getAddOnType() == 15 || widgetList.get(i).getAddOnType() == 17) {
                            widgetData.set(i, -1);
                            checkAllWidgetsLoaded();
                        } else if (widgetList.get(i).getAddOnType() == 16) {
                            widgetData.set(i, -1);
                            checkAllWidgetsLoaded();
                        } else if (widgetList.get(i).getAddOnType() == 22) {
                            parseReplayVideoData(i, widgetList.get(i).getDataJSONArray(), widgetList.get(i).getAddOnConfig());
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                }

            } else {
                // An empty widget list ends loading with an empty page.
                progressWheelLayout.setVisibility(View.GONE);
                showShimmer(false);
            }
        }
    }

    /**
     * When true, the shimmer starts only if it is hidden or stopped, so repeated calls do not
     * restart the animation. When false, it is stopped and hidden.
     */
    private void showShimmer(boolean action) {
        try {
            if (action) {
                if (shimmerFrameLayout.getVisibility() != View.VISIBLE || !shimmerFrameLayout.isShimmerStarted()) {
                    shimmerFrameLayout.setVisibility(View.VISIBLE);
                    shimmerFrameLayout.startShimmer();
                }

            } else {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs the update on the UI thread because loadWidgets ends in view changes. If the fragment
     * is detached, requireActivity throws; the exception is caught and reported.
     */
    private void applyWidgetSchedules(List<WidgetSchedule> widgetSchedules) {
        try {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without a page config there is nothing to match, so loadWidgets only
                        // hides the placeholder.
                        if (widgetList == null) {
                            loadWidgets();
                            return;
                        }
                        // temp holds the same Widget objects as widgetList, so a flag changed on
                        // one is seen through both.
                        List<Widget> temp = new ArrayList<>(widgetList);
                        for (int i = 0; i < widgetSchedules.size(); i++) {
                            for (int j = 0; j < widgetList.size(); j++) {
                                Widget widget = new Widget();
                                widget = widgetList.get(j);
                                // A schedule applies only to the widget at its stored position,
                                // and only if the addon name still agrees. Schedules saved for a
                                // different layout therefore change nothing.
                                if ((j == widgetSchedules.get(i).getPosition()) && (widgetSchedules.get(i).getAddonName().equals(temp.get(j).getAddonName()))) {
                                    // showAnim marks a widget whose visibility changed, so
                                    // renderWidgets animates it. For example, a hidden widget that
                                    // becomes active is animated, while one already shown is not.
                                    if (widget.isShow() == widgetSchedules.get(i).getShow()) {
                                        widget.setShowAnim(false);
                                    } else {
                                        widget.setShowAnim(true);
                                    }
                                    // Hiding a video widget pauses playback before the page is
                                    // rebuilt without it.
                                    if (widget.getAddOnType() == 19) {
                                        if (!widgetSchedules.get(i).getShow()) {
                                            updateVideoPlayback(false, false);
                                        }
                                    }
                                    widget.setShow(widgetSchedules.get(i).getShow());
                                    temp.set(j, widget);
                                    // Rebuilding widgetList from temp keeps the order and carries
                                    // only the flag changes made above.
                                    widgetList.clear();
                                    widgetList.addAll(temp);
                                }

                            }

                        }
                        // Reparses and rerenders the whole page after every schedule update, even
                        // when no flag changed.
                        loadWidgets();
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }

    }

    /**
     * Chooses the page to show from the host activity and the arguments, then records its widgets'
     * schedules. A host that is neither HomeActivity nor DynamicActivity, or a null page, leaves
     * widgetList null.
     */
    private void loadPageConfig() {
        PageConfig pageInfo = null;
        if (HomeActivity.class.isInstance(getActivity())) {
            // No arguments, or a page_handle of one character or less, give the main page, and
            // "drawer" gives the drawer page. A longer handle is looked up with ProductParser2;
            // for example, "a" falls back to the main page.
            if (getArguments() == null) {
                pageInfo = ((HomeActivity) getActivity()).getPageConfig();
            } else {
                if (getArguments().getBoolean("drawer", false)) {
                    pageInfo = ((HomeActivity) getActivity()).getDrawerPageConfig();
                } else if (getArguments().getString("page_handle").length() > 1) {
                    pageInfo = ProductParser2.getPageByHandle(getArguments().getString("page_handle"));
                } else {
                    pageInfo = ((HomeActivity) getActivity()).getPageConfig();
                }
            }
            if (pageInfo != null) {
                // widgetList and pageBgColor must be set before scheduleWidgets, since the
                // schedule positions index into this list.
                widgetList = pageInfo.getWidgetList();
                pageBgColor = pageInfo.getBgColor();
                scheduleWidgets(widgetList);
            }
        } else if (DynamicActivity.class.isInstance(getActivity())) {
            // A DynamicActivity host always supplies its own page info, whatever the arguments
            // say.
            PageConfig pageInfo1 = ((DynamicActivity) getActivity()).getPageInfo();
            if (pageInfo1 != null) {
                widgetList = pageInfo1.getWidgetList();
                pageBgColor = pageInfo1.getBgColor();
                scheduleWidgets(widgetList);
            }
        }
    }

    private void onProductDetailsLoaded(ProductGridView fragmentInterface, HorizontalRecyclerView fragmentInterface1, Product product) {
        progressBar.setVisibility(View.GONE);
        // A product without a name is treated as a failed load, and only the generic error toast
        // is shown.
        if (product.getName() != null) {
            VariantsBottomSheetFragment sheetFragment = new VariantsBottomSheetFragment(context, product, activity,
                    fragmentInterface, fragmentInterface1);
            // The sheet receives the context, the product, the activity and both views, and is
            // shown through the parent fragment manager.
            sheetFragment.show(getParentFragmentManager(), "TAG");
        } else {
            StoreUiHelper.showToast(context, context.getResources().getString(R.string.generic_error_message));
        }
    }

    private void onHtmlAddonClicked(final ActionItem actionItem, View view) {
        // An HTML widget tap opens the action built from the config's type and value, with "Html
        // Addon" as the source.
        NavigationUtils.openDeepLink(getActivity(), context, actionItem, "Html Addon");
    }

    /**
     * Adds the HTML view to the container and animates it only when its visibility has just
     * changed.
     */
    private void addHtmlView(Widget widget) {
        View view = createHtmlView(widget);
        widgetContainer.addView(view);
        if (widget.isShowAnim()) {
            animateView(view);
        }
    }

    /**
     * Logs the click under the widget's addon name before navigating. For example, an addon named
     * "Offer" produces the event "Offer Clicked".
     */
    private void onBannerItemClicked(final Widget widget, final ActionItem actionItem) {
        JSONObject jO = new JSONObject();
        try {
            jO.put("Type", "Banner");
            jO.put("Name", actionItem.getName());
            jO.put("Value", actionItem.getValue());
            jO.put("App Name", AppConfig.APP_NAME);
        } catch (JSONException ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
        Analytics.trackEvent(widget.getAddonName() + " Clicked", jO, getActivity());
        NavigationUtils.openDeepLink(getActivity(), context, actionItem, "Banner");
    }

    /**
     * Clears cached strings and locks the bottom navigation before refreshing. refreshHomeData
     * unlocks the navigation on error, while success recreates the activity.
     */
    private void onPullToRefresh() {
        StringUtils.clearCache();
        if (HomeActivity.bottomNav != null) {
            setBottomNavEnabled(false);
        }
        refreshHomeData();
    }

    private void playSelectedVideo(VideoItem videoItem) {

        try {
            for (int i = 0; i < allVideoItems.size(); i++) {
                // All items of one video widget share the widget index as their position. Every
                // player of the selected widget therefore gets play-when-ready, and every other
                // player is paused.
                if (videoItem.getPosition() == allVideoItems.get(i).getPosition()) {
                    currentVideoIndex = videoItem.getPosition();
                    allVideoItems.get(i).getPlayer().setPlayWhenReady(true);
                } else {
                    allVideoItems.get(i).getPlayer().setPlayWhenReady(false);

                }
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }

    }

    private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // With two or more players, playVisibleVideo picks the first widget on screen. With
        // exactly one, playback follows the visibility of videoWidget. With none, nothing happens.
        if (allVideoItems.size() > 0) {
            if (allVideoItems.size() >= 2) {
                playVisibleVideo();
            } else {
                if (!isViewVisibleOnScreen(videoWidget)) {
                    setVideosPlaying(false);
                } else {
                    setVideosPlaying(true);
                }
            }
        }
    }

    /**
     * Adds one node per category under root. It recurses into child arrays, so the tree mirrors
     * the category hierarchy at any depth. Sizes from json default to -1 and left padding to 0. A
     * bad value stops the remaining keys from being read, but the tree is still built.
     */
    private void buildCategoryTree(TreeNode root, final List<Category> categoryList, final Context context, JSONObject json) {
        int fontSize = -1;
        int itemHeight = -1;
        int leftpadding = 0;
        int childItemHeight = -1;
        try {
            if (json.has("fontSize")) {
                fontSize = json.getInt("fontSize");
            }
            if (json.has("item_height")) {
                itemHeight = json.getInt("item_height");
            }
            if (json.has("left_padding")) {
                leftpadding = json.getInt("left_padding");
            }
            if (json.has("child_item_height")) {
                childItemHeight = json.getInt("child_item_height");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            MyApplicationKt.reportException(ex, false);
        }
        for (int index = 0; index < categoryList.size(); index++) {
            final Category category = categoryList.get(index);
            // A category with children becomes an expandable parent node. The recursive call fills
            // the node before it is attached to root.
            if (category.getChildArray().size() > 0) {
                ParentNode.ParentNodeInfo parentNodeInfo = new ParentNode.ParentNodeInfo(category.getName(), category.getImageUrl());
                parentNodeInfo.fontSize = fontSize;
                parentNodeInfo.itemHeight = itemHeight;
                parentNodeInfo.leftPadding = leftpadding;
                TreeNode first_parent = new TreeNode(parentNodeInfo);
                first_parent.setViewHolder(new ParentNode(context));
                buildCategoryTree(first_parent, category.getChildArray(), context, json);
                first_parent.setClickListener(new TreeNode.TreeNodeClickListener() {
                    @Override
                    public void onClick(TreeNode clickedNode, Object value) {
                        // A node that is already expanded, or a click before treeView exists,
                        // counts as a collapse. The node is simply removed from expandedNodes.
                        if (clickedNode.isExpanded() || treeView == null) {
                            if (expandedNodes.contains(clickedNode)) {
                                expandedNodes.remove(clickedNode);
                                Log.d("TreeviewExpansion", "Expanded node removed from level:" + clickedNode.getLevel());
                            }
                        } else {
                            // Keep only one expanded branch: collapse siblings of the clicked node
                            if (expandedNodes.size() > 0) {
                                // A level 1 click collapses every expanded top-level node and
                                // clears the list, so only one top-level branch stays open.
                                if (clickedNode.getLevel() == 1) {
                                    for (TreeNode node : expandedNodes) {
                                        if (node.getLevel() == 1) {
                                            treeView.collapseNode(node);
                                        }
                                    }
                                    expandedNodes.clear();
                                } else {
                                    // On a deeper click, the last expanded node is collapsed if
                                    // the clicked node is not its child. For example, with [A, B]
                                    // expanded and B under A, clicking C under A collapses B and
                                    // leaves [A, C].
                                    TreeNode lastExpandedNode = expandedNodes.get(expandedNodes.size() - 1);
                                    if (lastExpandedNode != null && clickedNode.getParent() != null) {
                                        if (clickedNode.getParent() != lastExpandedNode) {
                                            treeView.collapseNode(lastExpandedNode);
                                            expandedNodes.remove(lastExpandedNode);
                                        }
                                    }
                                }
                            }
                            // The clicked node is always recorded last, which is the entry the
                            // next deeper click compares against.
                            expandedNodes.add(clickedNode);
                            Log.d("TreeviewExpansion", "Expanded node added from level:" + clickedNode.getLevel());
                        }
                    }
                });
                root.addChild(first_parent);
            } else {
                LeafNode.LeafNodeInfo leafNodeInfo = new LeafNode.LeafNodeInfo(category.getName(), category.getImageUrl());
                leafNodeInfo.fontSize = fontSize;
                leafNodeInfo.itemHeight = itemHeight;
                // childItemHeight overrides itemHeight for leaves, but only when it is positive.
                if (childItemHeight > 0) {
                    leafNodeInfo.itemHeight = childItemHeight;
                }
                leafNodeInfo.leftPadding = leftpadding;
                TreeNode leaf_node1 = new TreeNode(leafNodeInfo);
                leaf_node1.setViewHolder(new LeafNode(context));
                root.addChild(leaf_node1);
                leaf_node1.setClickListener(new TreeNode.TreeNodeClickListener() {
                    @Override
                    public void onClick(TreeNode clickedNode, Object value) {
                        // A leaf click collapses the whole tree, then navigates by the category's
                        // type and value and logs the click. The cast requires the context passed
                        // in to be an Activity.
                        treeView.collapseAll();
                        ActionItem actionItem = new ActionItem();
                        actionItem.setName(category.getName());
                        actionItem.setType(category.getType());
                        actionItem.setValue(category.getValue());
                        actionItem.setImageUrl(category.getImageUrl());
                        NavigationUtils.openDeepLink((Activity) context, context, actionItem, "Category Tree");

                        final JSONObject jO = new JSONObject();
                        try {
                            jO.put("Name", category.getName());
                            jO.put("image", category.getImageUrl());
                            jO.put("Category ID", category.getCategoryId());
                            jO.put("App Name", AppConfig.APP_NAME);
                        } catch (Exception ex) {
                            MyApplicationKt.reportException(ex, false);
                            ex.printStackTrace();
                        }
                        Analytics.trackEvent("Category Menu Clicked", jO, getActivity());
                    }
                });

            }

        }
    }

    /**
     * Builds a spacer whose height comes from the config in dp, or 0 when absent. bgColor is
     * required, and an empty string gives a transparent background. Any failure returns null, and
     * the caller's catch then absorbs the failed addView.
     */
    private View createSpaceView(Widget widget) {
        try {
            int height = 0;
            if (widget.getAddOnConfig().has("height")) {
                height = widget.getAddOnConfig().getInt("height");
            }
            String bgColor = widget.getAddOnConfig().getString("bgColor");
            View view = View.inflate(context, R.layout.template_space, null);
            LinearLayout spaceParentLayout = view.findViewById(R.id.space_layout);
            if (bgColor.length() > 0) {
                spaceParentLayout.setBackgroundColor(Color.parseColor(bgColor));
            } else {
                spaceParentLayout.setBackgroundColor(0);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.height = StoreUiHelper.dpToPx(height);
            spaceParentLayout.setLayoutParams(layoutParams);
            return view;
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a WebView for an HTML widget that loads either a URL or inline HTML from the config.
     * The view is tagged with the addon name, which UrlLoadingClient passes on as the navigation
     * source.
     */
    private View createHtmlView(Widget widget) {
        View htmlcss_view = View.inflate(context, R.layout.template_htmlcss, null);
        WebView categoryName = htmlcss_view.findViewById(R.id.img_css);

        categoryName.setWebChromeClient(new WebChromeClient());

        FrameLayout webviewLayout = htmlcss_view.findViewById(R.id.webview_layout);

        // File access and JavaScript are switched on for every HTML widget, and caching is off, so
        // each load fetches fresh content.
        categoryName.getSettings().setAllowFileAccessFromFileURLs(true);
        categoryName.setTag(widget.getAddonName());
        categoryName.getSettings().setAllowFileAccess(true);

        categoryName.setBackgroundColor(Color.TRANSPARENT);
        categoryName.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        categoryName.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            categoryName.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            categoryName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        categoryName.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            categoryName.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        try {
            final ActionItem actionItem = new ActionItem();
            // type and value are required even when a URL is loaded. If either is missing, the
            // exception skips all loading and an empty view is returned.
            actionItem.setType(widget.getAddOnConfig().getString("type"));
            actionItem.setValue(widget.getAddOnConfig().getString("value"));
            if (widget.getAddOnConfig().has("loadFromUrl")
                    && widget.getAddOnConfig().getBoolean("loadFromUrl")) {
                categoryName.loadUrl(widget.getAddOnConfig().getString("url"));
            } else {
                // The viewport meta tag is prepended so the inline HTML scales to the device
                // width.
                final String meta = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> ";
                String html = "";
                // final_html takes precedence over content when both are present.
                if (widget.getAddOnConfig().has("final_html")) {
                    html = meta + widget.getAddOnConfig().getString("final_html");
                } else {
                    html = meta + widget.getAddOnConfig().getString("content");
                }
                if (FeatureFlags.multiLanguageEnabled) {
                    // With multiple languages on, the HTML is translated using the widget's data
                    // array.
                    html = StringUtils.translateHtml(html, widget.getDataJSONArray());
                }

                categoryName.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

                // With multi_click, links inside the HTML are routed by UrlLoadingClient.
                // Otherwise a tap on the surrounding layout opens the single action from the
                // config.
                boolean isMultiClick = false;
                if (widget.getAddOnConfig().has("multi_click") &&
                        widget.getAddOnConfig().getBoolean("multi_click")) {
                    categoryName.setWebViewClient(new UrlLoadingClient());
                    isMultiClick = true;
                }
                final boolean finalIsMultiClick = isMultiClick;
                if (!finalIsMultiClick) {
                    webviewLayout.setOnClickListener(v -> {
                        onHtmlAddonClicked(actionItem, v);
                    });

                }
                // Only inline-HTML views are collected. The cast that follows assumes a
                // HomeActivity host; under another host the exception is caught after the view was
                // already added.
                webViews.add(categoryName);
                Log.d("Print the refresh true", "");
                ((HomeActivity) context).resumeWebViews();
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }

        return htmlcss_view;
    }

    /**
     * Rebuilds the page from scratch. It clears the container and the per-render lists, then adds
     * one view, plus an optional title, per shown widget in widgetList order. Each view reads its
     * data from the slot with the same index.
     */
    private void renderWidgets() {
        progressWheelLayout.setVisibility(View.GONE);
        widgetContainer.removeAllViews();
        // Clearing the player list here keeps players from an earlier render out of the playback
        // loops.
        allVideoItems.clear();
        productRows.clear();
        productRowInfos.clear();
        // pageBgColor is parsed as a colour, and an invalid string throws out of this method
        // before any widget is added.
        if (pageBgColor != null && !pageBgColor.isEmpty()) {
            parentLayout.setBackgroundColor(Color.parseColor(pageBgColor));
        }

        for (int index = 0; index < widgetList.size(); index++) {
            final Widget widget = widgetList.get(index);
            // Each branch casts its slot to the list type its parser stored. The types that got
            // the -1 marker never read their slot.
            if (widget.getAddOnType() == 1) {
                if (widget.isShow()) {
                    SliderWidget sliderWidget = new SliderWidget(context);
                    sliderWidget.setData((List<ActionItem>) widgetData.get(index), widget.getAddOnConfig());
                    try {
                        // Titles are added only when enabled and non-empty. A failure skips the
                        // title but not the widget.
                        if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            final View titleView = createTitleView(widget.getTitle(), false);
                            widgetContainer.addView(titleView);
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }

                    sliderWidget.setOnItemClickedListener(new SliderWidget.OnItemClickedListener() {
                        @Override
                        public void onItemClicked(ActionItem actionItem) {
                            JSONObject jO = new JSONObject();
                            try {
                                jO.put("Type", "Slider");
                                jO.put("Name", actionItem.getName());
                                jO.put("Value", actionItem.getValue());
                                jO.put("App Name", AppConfig.APP_NAME);
                            } catch (JSONException ex) {
                                MyApplicationKt.reportException(ex, false);
                                ex.printStackTrace();
                            }
                            Analytics.trackEvent(widget.getAddonName() + " Clicked", jO, getActivity());
                            NavigationUtils.openDeepLink(getActivity(), context, actionItem, "Slider");
                        }
                    });

                    // The slider always fades in over 500 ms. The expand animation is added only
                    // when its visibility has just changed.
                    sliderWidget.setAlpha(0f);
                    sliderWidget.animate().alpha(1f).setDuration(500);

                    widgetContainer.addView(sliderWidget);
                    if (widget.isShowAnim()) {
                        animateView(sliderWidget);
                    }
                }
            } else if (widget.getAddOnType() == 2) {
                if (widget.isShow()) {
                    // Reset for each product row, so the defaults apply when html_cell is absent.
                    firstCellEnabled = false;
                    lastCellEnabled = false;
                    ProductRow productRow = new ProductRow(context);
                    final List<ProductCollection> productCollectionList = (List<ProductCollection>) widgetData.get(index);
                    if (widget.getAddOnConfig().has("html_cell")) {
                        try {
                            // Both flags are read in one try, so a missing first_cell also leaves
                            // lastCellEnabled false.
                            firstCellEnabled = widget.getAddOnConfig().getJSONObject("html_cell").getJSONObject("first_cell").getBoolean("enabled");
                            lastCellEnabled = widget.getAddOnConfig().getJSONObject("html_cell").getJSONObject("last_cell").getBoolean("enabled");
                        } catch (Exception ex) {
                            MyApplicationKt.reportException(ex, false);
                            ex.printStackTrace();
                        }
                    }
                    productRow.setData(productCollectionList, widget, StoreUiHelper.getScreenWidth());
                    // Final copies are needed because the fields are overwritten by the next type
                    // 2 widget while this listener stays alive.
                    final boolean rowFirstCellEnabled = firstCellEnabled;
                    final boolean rowLastCellEnabled = lastCellEnabled;
                    final ProductRowInfo productRowInfo = new ProductRowInfo((List<ProductCollection>) widgetData.get(index), widget, StoreUiHelper.getScreenWidth());
                    productRowInfos.add(productRowInfo);
                    productRow.setOnItemClickedListener(new ProductRow.OnItemClickedListener() {
                        @Override
                        public void onWishlistClicked(int row_position, Product product, boolean isWishlisted) {
                            StoreUiHelper.updateCartBadge(context, getActivity());
                        }

                        @Override
                        public void onAddToCartClicked(int row_position, int item_position) {
                            StoreUiHelper.updateCartBadge(context, getActivity());
                        }

                        @Override
                        public void onItemClicked(int row_position, int item_position) {
                            // Enabled html cells take the first or last position of a row and open
                            // a config action instead of a product. For example, with 6 products
                            // and the last cell enabled, position 5 opens the "last_cell" object
                            // at the top level of the config.
                            if (rowFirstCellEnabled && item_position == 0) {
                                try {
                                    ActionItem actionItem = new ActionItem(widget.getAddOnConfig().getJSONObject("first_cell"));
                                    NavigationUtils.openDeepLink(getActivity(), context, actionItem, "Html Grid");
                                } catch (Exception ex) {
                                    MyApplicationKt.reportException(ex, false);
                                    ex.printStackTrace();
                                }
                            } else if (rowLastCellEnabled && item_position == (productCollectionList.get(row_position).getProducts().size() - 1)) {
                                try {
                                    ActionItem actionItem = new ActionItem(widget.getAddOnConfig().getJSONObject("last_cell"));
                                    NavigationUtils.openDeepLink(getActivity(), context, actionItem, "Html Grid");
                                } catch (Exception ex) {
                                    MyApplicationKt.reportException(ex, false);
                                    ex.printStackTrace();
                                }
                            } else {
                                try {
                                    // With related products on, the row's products are stored in
                                    // FeatureFlags before the product opens.
                                    if (FeatureFlags.relatedProductsEnabled) {
                                        FeatureFlags.relatedProducts = productCollectionList.get(row_position).getProducts();
                                    }
                                } catch (Exception ex) {
                                    MyApplicationKt.reportException(ex, false);
                                    ex.printStackTrace();
                                }
                                // Positions index into the row's product list, as parsed by
                                // parseProductRowData.
                                Product product = productCollectionList.get(row_position).getProducts().get(item_position);
                                NavigationUtils.openProductDetails(context, product.productID, widget.getAddonName());
                                JSONObject jO = new JSONObject();
                                try {
                                    jO.put("Type", "Product");
                                    jO.put("Name", product.getName());
                                    jO.put("Value", product.getProductID());
                                    jO.put("App Name", AppConfig.APP_NAME);
                                } catch (JSONException ex) {
                                    MyApplicationKt.reportException(ex, false);
                                    ex.printStackTrace();
                                }
                                Analytics.trackEvent(widget.getAddonName() + " Clicked", jO, getActivity());
                            }
                        }

                        @Override
                        public void onShareClicked(int row_position, int item_position) {
                            shareProduct(productCollectionList.get(row_position), item_position);
                        }

                        @Override
                        public void onVariantsRequested(Product product, ProductGridView fragmentInterface, HorizontalRecyclerView fragmentInterface1) {
                            showVariantsSheet(product, fragmentInterface, fragmentInterface1);
                        }
                    });

                    productRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    productRows.add(productRow);
                    widgetContainer.addView(productRow);
                    if (widget.isShowAnim()) {
                        animateView(productRow);
                    }
                }
            } else if (widget.getAddOnType() == 11) {
                if (widget.isShow()) {
                    // Same as type 2 but without html cells, and the share callback does nothing.
                    final List<ProductCollection> productCollectionList = (List<ProductCollection>) widgetData.get(index);
                    ProductRow productRow = new ProductRow(context);
                    productRow.setData(((List<ProductCollection>) widgetData.get(index)), widget, StoreUiHelper.getScreenWidth());
                    final ProductRowInfo productRowInfo = new ProductRowInfo((List<ProductCollection>) widgetData.get(index), widget, StoreUiHelper.getScreenWidth());
                    productRowInfos.add(productRowInfo);
                    productRow.setOnItemClickedListener(new ProductRow.OnItemClickedListener() {
                        @Override
                        public void onWishlistClicked(int row_position, Product product, boolean isWishlisted) {
                            StoreUiHelper.updateCartBadge(context, getActivity());
                        }

                        @Override
                        public void onAddToCartClicked(int row_position, int item_position) {
                            StoreUiHelper.updateCartBadge(context, getActivity());
                        }

                        @Override
                        public void onItemClicked(int row_position, int item_position) {
                            try {
                                if (FeatureFlags.relatedProductsEnabled) {
                                    FeatureFlags.relatedProducts = productCollectionList.get(row_position).getProducts();
                                }
                            } catch (Exception ex) {
                                MyApplicationKt.reportException(ex, false);
                                ex.printStackTrace();
                            }
                            Product product = productCollectionList.get(row_position).getProducts().get(item_position);
                            NavigationUtils.openProductDetails(context, product.productID, widget.getAddonName());
                            JSONObject jO = new JSONObject();
                            try {
                                jO.put("Type", "Product");
                                jO.put("Name", product.getName());
                                jO.put("Value", product.getProductID());
                                jO.put("App Name", AppConfig.APP_NAME);
                            } catch (JSONException ex) {
                                MyApplicationKt.reportException(ex, false);
                                ex.printStackTrace();
                            }
                            Analytics.trackEvent(widget.getAddonName() + " Clicked", jO, getActivity());
                        }

                        @Override
                        public void onShareClicked(int row_position, int item_position) {
                        }

                        @Override
                        public void onVariantsRequested(Product product, ProductGridView fragmentInterface, HorizontalRecyclerView fragmentInterface1) {
                            showVariantsSheet(product, fragmentInterface, fragmentInterface1);
                        }
                    });
                    productRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    productRows.add(productRow);
                    widgetContainer.addView(productRow);
                    if (widget.isShowAnim()) {
                        animateView(productRow);
                    }
                }
            } else if (widget.getAddOnType() == 4) {
                if (widget.isShow()) {
                    final HorizontalRecyclerView recyclerView = new HorizontalRecyclerView(context);
                    // The title and the list are added only when recently viewed products exist.
                    // The listener is set either way.
                    if (recentProducts != null && recentProducts.size() > 0) {
                        try {
                            if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                                final View titleView = createTitleView(widget.getTitle(), false);
                                widgetContainer.addView(titleView);
                            }
                        } catch (Exception ex) {
                            MyApplicationKt.reportException(ex, false);
                            ex.printStackTrace();
                        }
                        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        recyclerView.setOptions(recentProducts, StoreUiHelper.getScreenWidth());
                        if (widget.isShow()) {
                            widgetContainer.addView(recyclerView);
                            if (widget.isShowAnim()) {
                                animateView(recyclerView);
                            }
                        }
                    }
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemEventListener() {
                        @Override
                        public void onItemClick(int position) {
                            // The position indexes recentProducts, the same list the view was
                            // filled from.
                            Product product = recentProducts.get(position);
                            NavigationUtils.openProductDetails(context, product.productID, "Recently Viewed");
                        }

                        @Override
                        public void onItemLongClick(int position) {
                        }

                        @Override
                        public void onItemChecked(Product product, boolean isSelected) {
                        }

                        @Override
                        public void onItemSelected(Product product) {
                        }
                    });
                }
            } else if (widget.getAddOnType() == 6) {
                if (widget.isShow()) {
                    try {
                        if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            // Category grid titles use the default-header background from bgColor
                            // and an optional margin in dp. bgColor is required; without it the
                            // title is skipped.
                            int margin = widget.getAddOnConfig().has("margin") ? widget.getAddOnConfig().getInt("margin") : 0;
                            final View titleView = createTitleViewWithBackground(widget.getTitle(), true, widget.getAddOnConfig().getString("bgColor"), margin);
                            widgetContainer.addView(titleView);
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }

                    // The listener reads this list, so positions match the grid's data order.
                    final List<ActionItem> actionItemList = (List<ActionItem>) widgetData.get(index);
                    CategoryGrid categoryGrid = new CategoryGrid(context);
                    categoryGrid.setData((List<ActionItem>) widgetData.get(index), widget.getAddOnConfig(), StoreUiHelper.getScreenWidth());
                    categoryGrid.setOnItemClickedListener(new CategoryGrid.OnItemClickedListener() {
                        @Override
                        public void onItemClicked(int position) {
                            final ActionItem actionItem = actionItemList.get(position);
                            JSONObject jO = new JSONObject();
                            try {
                                jO.put("Type", "Category Grid");
                                jO.put("Name", actionItem.getName());
                                jO.put("Value", actionItem.getValue());
                                jO.put("App Name", AppConfig.APP_NAME);
                            } catch (JSONException ex) {
                                MyApplicationKt.reportException(ex, false);
                                ex.printStackTrace();
                            }
                            Analytics.trackEvent(widget.getAddonName() + " Clicked", jO, getActivity());
                            NavigationUtils.openDeepLink(getActivity(), context, actionItemList.get(position), "Category Grid");
                        }
                    });
                    widgetContainer.addView(categoryGrid);
                    if (widget.isShowAnim()) {
                        animateView(categoryGrid);
                    }
                }
            } else if (widget.getAddOnType() == 7) {
                if (widget.isShow()) {
                    try {
                        if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            final View titleView = createTitleView(widget.getTitle(), true);
                            widgetContainer.addView(titleView);
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }

                    final List<ActionItem> actionItemList = (List<ActionItem>) widgetData.get(index);
                    final BannerWidget bannerWidget = new BannerWidget(context);
                    bannerWidget.setData((List<ActionItem>) widgetData.get(index), widget.getAddOnConfig(), StoreUiHelper.getScreenWidth());

                    // Banner taps arrive through an item touch listener on the list, with the
                    // tapped position.
                    bannerWidget.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.Callback() {
                        @Override
                        public void onItemClick(View v, int position) {
                            final ActionItem actionItem = actionItemList.get(position);
                            JSONObject jO = new JSONObject();
                            try {
                                jO.put("Type", "Banner");
                                jO.put("Name", actionItem.getName());
                                jO.put("Value", actionItem.getValue());
                                jO.put("App Name", AppConfig.APP_NAME);
                            } catch (JSONException ex) {
                                MyApplicationKt.reportException(ex, false);
                                ex.printStackTrace();
                            }
                            Analytics.trackEvent(widget.getAddonName() + " Clicked", jO, getActivity());
                            NavigationUtils.openDeepLink(getActivity(), context, actionItemList.get(position), "Banner");
                        }
                    }));
                    widgetContainer.addView(bannerWidget);
                    if (widget.isShowAnim()) {
                        animateView(bannerWidget);
                    }
                }
            } else if (widget.getAddOnType() == 19) {
                if (widget.isShow()) {
                    try {
                        if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            final View titleView = createTitleView(widget.getTitle(), true);
                            widgetContainer.addView(titleView);
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }

                    final List<ActionItem> actionItemList = (List<ActionItem>) widgetData.get(index);

                    // videoItems is reset for each video widget, while allVideoItems collects the
                    // players of all of them.
                    videoItems = new ArrayList<>();
                    videoWidget = new VideoWidget(context);
                    for (int i = 0; i < actionItemList.size(); i++) {
                        VideoItem videoItem = new VideoItem(actionItemList.get(i).getVideoUrl(), context);
                        // Position is the widget index, shared by every item of this widget, and
                        // the playback code matches on it.
                        videoItem.setPosition(index);
                        allVideoItems.add(videoItem);
                        videoItems.add(videoItem);
                        // Overwritten on each pass, so the map keeps this widget's last item.
                        videoItemMap.put(index, videoItem);
                    }

                    videoWidget.setData((List<ActionItem>) widgetData.get(index), widget.getAddOnConfig(), StoreUiHelper.getScreenWidth(), this, videoItems, allVideoItems);
                    videoWidget.setOnBlogClickListener(new VideoWidget.Listener() {
                        @Override
                        public void onVideoPlay(int position) {
                        }

                        @Override
                        public void onVideoPause(int position) {
                        }

                        @Override
                        public void onItemClicked(int position) {
                            final ActionItem actionItem = actionItemList.get(position);
                            JSONObject jO = new JSONObject();
                            try {
                                jO.put("Type", "Banner");
                                jO.put("Name", actionItem.getName());
                                jO.put("Value", actionItem.getValue());
                                jO.put("App Name", AppConfig.APP_NAME);
                            } catch (JSONException ex) {
                                MyApplicationKt.reportException(ex, false);
                                ex.printStackTrace();
                            }
                            Analytics.trackEvent(widget.getAddonName() + " Clicked", jO, getActivity());
                            NavigationUtils.openDeepLink(getActivity(), context, actionItemList.get(position), "Banner");
                        }
                    });

                    // Kept by widget index for on-screen checks during scrolling and playback
                    // updates.
                    videoWidgetViews.put(index, videoWidget);
                    widgetContainer.addView(videoWidget);
                    if (widget.isShowAnim()) {
                        animateView(videoWidget);
                    }
                }
            } else if (widget.getAddOnType() == 10) {
                if (widget.isShow()) {
                    try {
                        if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            final View titleView = createTitleView(widget.getTitle(), false);
                            widgetContainer.addView(titleView);
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                    final List<ActionItem> actionItemList = (List<ActionItem>) widgetData.get(index);
                    ListWidget listWidget = new ListWidget(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    try {
                        // padding is required and used as raw pixels for all four margins.
                        // left_padding is converted from dp and overrides the start margin.
                        // Without padding, neither is applied and no white background is set.
                        int padding = widget.getAddOnConfig().getInt("padding");
                        listWidget.setBackground(getResources().getDrawable(R.color.white));
                        params.setMargins(padding, padding, padding, padding);
                        try {
                            if (widget.getAddOnConfig().has("left_padding")) {
                                int leftPadding = widget.getAddOnConfig().getInt("left_padding");
                                params.setMarginStart(StoreUiHelper.dpToPx(leftPadding));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (JSONException ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                    listWidget.setLayoutParams(params);
                    listWidget.setData((List<ActionItem>) widgetData.get(index), widget);
                    listWidget.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Both navigation helpers run for the tapped item. The second one
                            // receives this fragment as its retry callback.
                            NavigationUtils.openDeepLink(getActivity(), context, actionItemList.get(position), "");
                            NavigationUtils.handleActionWithCallback(getActivity(), context, actionItemList.get(position), "", SuperFragment.this);
                        }
                    });

                    widgetContainer.addView(listWidget);
                    if (widget.isShowAnim()) {
                        animateView(listWidget);
                    }
                }
            } else if (widget.getAddOnType() == 9) {
                if (widget.isShow()) {
                    try {
                        // A null spacer from a failed createSpaceView makes addView throw, which
                        // this catch absorbs.
                        View spaceView = createSpaceView(widget);
                        widgetContainer.addView(spaceView);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else if (widget.getAddOnType() == 16) {
                if (widget.isShow()) {
                    try {
                        if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            final View titleView = createTitleView(widget.getTitle(), false);
                            widgetContainer.addView(titleView);
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                    // renderWidgets already runs on the UI thread here, so runOnUiThread executes
                    // the block immediately. The HTML view therefore keeps its place right after
                    // its title.
                    getActivity().runOnUiThread(() -> {
                        addHtmlView(widget);
                    });
                }
            } else if (widget.getAddOnType() == 12) {
                if (widget.isShow()) {
                    try {
                        // Unlike the other types, a title without a name key is skipped rather
                        // than throwing.
                        if (widget.getTitle().has("name") && widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            final View titleView = createTitleView(widget.getTitle(), false);
                            widgetContainer.addView(titleView);
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                    final List<ActionItem> nav = (List<ActionItem>) widgetData.get(index);
                    HorizontalRecyclerView recyclerView = new HorizontalRecyclerView(context);
                    recyclerView.setActionItems(context, widget, (List<ActionItem>) widgetData.get(index));
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemEventListener() {
                        @Override
                        public void onItemClick(int position) {
                            NavigationUtils.openDeepLink(getActivity(), context, nav.get(position), "Horizontal Dynamic List");
                        }

                        @Override
                        public void onItemLongClick(int position) {
                        }

                        @Override
                        public void onItemChecked(Product product, boolean isSelected) {
                        }

                        @Override
                        public void onItemSelected(Product product) {
                        }
                    });

                    recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    widgetContainer.addView(recyclerView);
                    if (widget.isShowAnim()) {
                        animateView(recyclerView);
                    }
                    try {
                        // bgAlpha, from 0 to 255 as Drawable.setAlpha takes it, is required
                        // whenever bgColor is given. Without it the colour stays fully opaque and
                        // the error is reported.
                        if (widget.getAddOnConfig().has("bgColor")) {
                            recyclerView.setBackgroundColor(Color.parseColor(widget.getAddOnConfig().getString("bgColor")));
                            recyclerView.getBackground().setAlpha(widget.getAddOnConfig().getInt("bgAlpha"));
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }

                }
            } else if (widget.getAddOnType() == 13) {
                if (widget.isShow()) {
                    final CheckoutWidget checkoutWidget = new CheckoutWidget(getActivity(), context, widget, fromCheckout);
                    widgetContainer.addView(checkoutWidget);
                    if (widget.isShowAnim()) {
                        animateView(checkoutWidget);
                    }
                    // With native checkout, a checkout page registers its widget as
                    // HomeActivity.bottomSheet, which onResume refreshes.
                    if (FeatureFlags.nativeCheckoutEnabled) {
                        if (fromCheckout) {
                            HomeActivity.bottomSheet = checkoutWidget;
                        }
                    }
                }
            } else if (widget.getAddOnType() == 15) {
                if (widget.isShow()) {
                    try {
                        if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            final View titleView = createTitleView(widget.getTitle(), false);
                            widgetContainer.addView(titleView);
                        }
                        ProductParser2.loadCategories();
                        // The tree also becomes treeView, which every node listener uses.
                        final AndroidTreeView categoryTreeView = createCategoryTreeView(FeatureFlags.getCategories(), widget.getAddOnConfig());
                        widgetContainer.addView(categoryTreeView.getView());
                        if (widget.isShowAnim()) {
                            animateView(categoryTreeView.getView());
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                }
            } else if (widget.getAddOnType() == 17) {
                if (widget.isShow()) {
                    try {
                        if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                            final View titleView = createTitleView(widget.getTitle(), false);
                            widgetContainer.addView(titleView);
                        }
                        // Lists only top-level categories. Their children are reached through the
                        // drawer fragment opened on tap.
                        final List<Category> categoryList = FeatureFlags.getCategories();
                        final List<ActionItem> actionItems = new ArrayList<>();
                        for (int i = 0; i < categoryList.size(); i++) {
                            ActionItem actionItem = new ActionItem();
                            actionItem.setName(categoryList.get(i).getName());
                            actionItem.setType(categoryList.get(i).getType());
                            actionItem.setValue(categoryList.get(i).getValue());
                            actionItems.add(actionItem);
                        }

                        ListWidget listWidget = new ListWidget(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        try {
                            int padding = widget.getAddOnConfig().getInt("padding");
                            listWidget.setBackground(getResources().getDrawable(R.color.white));

                            params.setMargins(padding, padding, padding, padding);
                        } catch (JSONException ex) {
                            MyApplicationKt.reportException(ex, false);
                            ex.printStackTrace();
                        }
                        listWidget.setLayoutParams(params);
                        listWidget.setData(actionItems, widget);
                        listWidget.setDivider(null);
                        listWidget.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                ActionItem actionItem = new ActionItem();
                                Category category = categoryList.get(position);
                                if (category.getChildArray().size() > 0) {
                                    // A category with children replaces the drawer container with
                                    // a NewFragment of those children, titled with the category
                                    // name and added to the back stack. commitAllowingStateLoss
                                    // lets the commit proceed even after state has been saved.
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.setBreadCrumbTitle(getString(R.string.title_activity_crumbview));
                                    CrumbActivity.selectedCategory = category;
                                    if (CrumbActivity.selectedCategory == null) {
                                        NewFragment crumbFragment = NewFragment.newInstance(2);
                                        crumbFragment.item = FeatureFlags.getCategories();
                                        ft.replace(R.id.drawer_linearlayout, crumbFragment);
                                        ft.addToBackStack(null);
                                        ft.commitAllowingStateLoss();
                                    } else {
                                        NewFragment crumbFragment = NewFragment.newInstance(2);
                                        crumbFragment.item = CrumbActivity.selectedCategory.getChildArray();
                                        ft.setBreadCrumbTitle(CrumbActivity.selectedCategory.getName());
                                        ft.replace(R.id.drawer_linearlayout, crumbFragment);
                                        ft.addToBackStack(null);
                                        ft.commitAllowingStateLoss();
                                    }
                                } else if (category.getChildArray().size() == 0 && TextUtils.isEmpty(category.getValue())) {
                                    // A leaf with nothing to open lists every product; any other
                                    // leaf opens its type and value below.
                                    Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                                    intent.putExtra("toolbarTitle", "");
                                    intent.putExtra("keyword", "");
                                    SuperFragment.this.startActivity(intent);
                                } else {
                                    // A leaf with a value navigates by its own type and value.
                                    actionItem.setName(category.getName());
                                    actionItem.setType(category.getType());
                                    actionItem.setValue(category.getValue());
                                    NavigationUtils.openDeepLink((Activity) context, context, actionItem, "Category Menu");
                                }
                            }
                        });
                        widgetContainer.addView(listWidget);
                        if (widget.isShowAnim()) {
                            animateView(listWidget);
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                }
            } else if (widget.getAddOnType() == 21) {
                if (widget.isShow()) {
                    try {
                        final List<ActionItem> actionItemList = (List<ActionItem>) widgetData.get(index);
                        // A single banner's slot holds one item built from the widget config, and
                        // a tap logs and navigates through onBannerItemClicked.
                        final ProductListWidget listWidget = new ProductListWidget(context, actionItemList);
                        listWidget.setOnItemClickedListener(actionItem -> {
                            onBannerItemClicked(widget, actionItem);
                        });
                        widgetContainer.addView(listWidget);
                        if (widget.isShowAnim()) {
                            animateView(listWidget);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (widget.getAddOnType() == 22) {
                if (widget.isShow()) {
                    try {
                        try {
                            if (widget.isShowTitle() && widget.getTitle().getString("name").length() > 0) {
                                final View titleView = createTitleView(widget.getTitle(), true);
                                widgetContainer.addView(titleView);
                            }
                        } catch (Exception ex) {
                            MyApplicationKt.reportException(ex, false);
                            ex.printStackTrace();
                        }
                        // view_all defaults to off and show_viewer_count to on when the keys are
                        // absent.
                        boolean isViewAllEnabled = false;
                        if (widget.getAddOnConfig().has("view_all")) {
                            isViewAllEnabled = widget.getAddOnConfig().getBoolean("view_all");
                        }
                        boolean enableViewerCount = true;
                        if (widget.getAddOnConfig().has("show_viewer_count")) {
                            enableViewerCount = widget.getAddOnConfig().getBoolean("show_viewer_count");
                        }
                        final ReplayVideoWidget replayVideoWidget = new ReplayVideoWidget(context, widget.getTitle(), isViewAllEnabled, enableViewerCount);
                        replayVideoWidget.setData((List<ActionItem>) widgetData.get(index), widget.getAddOnConfig(), StoreUiHelper.getScreenWidth());
                        final List<ActionItem> nav1 = (List<ActionItem>) widgetData.get(index);
                        replayVideoWidget.setOnVideoClickListener(new ReplayVideoWidget.OnVideoClickListener() {
                            @Override
                            public void onVideoClick(int position) {
                                final ActionItem actionItem = nav1.get(position);
                                final JSONObject jO = new JSONObject();
                                try {
                                    jO.put("Type", "Replay Live Video");
                                    jO.put("Name", actionItem.getName());
                                    jO.put("Value", actionItem.getValue());
                                    jO.put("App Name", AppConfig.APP_NAME);
                                } catch (JSONException ex) {
                                    MyApplicationKt.reportException(ex, false);
                                    ex.printStackTrace();
                                }
                                Analytics.trackEvent(widget.getAddonName() + " Clicked", jO, getActivity());
                                NavigationUtils.openDeepLink(getActivity(), context, nav1.get(position), "Replay Live Video");
                            }
                        });
                        widgetContainer.addView(replayVideoWidget);
                        if (widget.isShowAnim()) {
                            animateView(replayVideoWidget);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        }
        // Ends the placeholder once every shown widget has been added.
        showShimmer(false);
    }

    /**
     * Decides whether pull to refresh is available. It is off in preview mode without pull
     * support, when the feature flag disables it, or on the checkout page. Otherwise it is on,
     * with a spinner colour that contrasts with the toolbar.
     */
    private void setupPullToRefresh() {
        if (!AppConfig.PULL_TO_REFRESH_ENABLED && AppConfig.HAS_PREVIEW_MODE_ENABLED) {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            if (FeatureFlags.disablePullToRefresh) {
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            if (fromCheckout) {
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setRefreshing(false);
            } else {
                swipeRefreshLayout.setEnabled(true);
                if (StoreUiHelper.isToolbarColorDark()) {
                    if (AppConfig.TOOLBAR_CONTENT_COLOR != null && !AppConfig.TOOLBAR_CONTENT_COLOR.isEmpty()) {
                        swipeRefreshLayout.setColorSchemeColors(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
                    }
                } else {
                    if (AppConfig.PRIMARY_COLOR != null && !AppConfig.PRIMARY_COLOR.isEmpty()) {
                        swipeRefreshLayout.setColorSchemeColors(Color.parseColor(AppConfig.PRIMARY_COLOR));
                    }
                }

                // With a bottom bar, only the home page, or an empty page handle, keeps the
                // gesture enabled.
                if (HomeActivity.showBottomBar) {
                    if (!HomeActivity.currentPageHandle.isEmpty() && !HomeActivity.currentPageHandle.equalsIgnoreCase("home")) {
                        swipeRefreshLayout.setEnabled(false);
                    } else {
                        swipeRefreshLayout.setEnabled(true);
                    }
                }
                // Only the home page reloads on pull; other pages just stop the spinner
                if (!HomeActivity.currentPageHandle.isEmpty() && !HomeActivity.currentPageHandle.equalsIgnoreCase("home")) {
                    swipeRefreshLayout.setOnRefreshListener(() -> swipeRefreshLayout.setRefreshing(false));
                } else {
                    swipeRefreshLayout.setOnRefreshListener(() -> onPullToRefresh());
                }
            }
        }
    }

    /**
     * Fills recentProducts newest first and keeps at most 10. For example, 14 stored products
     * leave the 10 most recent. If the database is unavailable, recentProducts stays as it was.
     */
    private void loadRecentlyViewed() {
        if (databaseHelper.isDatabaseAvailable()) {
            recentProducts = CartHelper.getRecentlyViewed(" ORDER BY timestamp DESC", databaseHelper);
            if (recentProducts.size() != 0) {
                if (recentProducts.size() > 0) {
                    if (recentProducts.size() > 10) {
                        recentProducts = recentProducts.subList(0, 10);
                    }
                } else {
                    Log.e("Products available:", "0");
                }
            }
        } else {
            Log.e("Products available:", "0");
        }
    }

    /**
     * A title with no extra background and no margin.
     */
    private View createTitleView(JSONObject titleData, boolean is_slider) {
        String bgColor = "";
        return createTitleViewWithBackground(titleData, is_slider, bgColor, 0);
    }

    /**
     * Inflates a widget title, picking the layout by headerType: "left", "centre" or "center" with
     * the line hidden, or "default". fontSize, a numeric string, and fontType are required, and
     * any failure in that part returns null. The background, border and margin steps after it only
     * report errors.
     */
    private View createTitleViewWithBackground(JSONObject titleData, boolean is_slider, String bgColor, int margin) {
        View view = null;
        FontTextView title = null;
        FontTextView viewMore = null;
        FrameLayout containerLayout = null;
        String titleBgColor = "";

        try {
            if (titleData.getString("headerType").equals("left")) {
                view = View.inflate(context, R.layout.template_title_left, null);
                containerLayout = view.findViewById(R.id.container_layout);
                title = view.findViewById(R.id.tv_title_left);
                viewMore = view.findViewById(R.id.viewmore_textview);
                // A left header needs a valid pageBgColor, because a null or invalid colour makes
                // the whole title fail.
                viewMore.setBackgroundColor(Color.parseColor(pageBgColor));
            } else if (titleData.getString("headerType").equals("centre")
                    || titleData.getString("headerType").equals("center")) {
                view = View.inflate(context, R.layout.template_title_center, null);
                containerLayout = view.findViewById(R.id.container_layout);
                title = view.findViewById(R.id.tv_title_center);
                viewMore = view.findViewById(R.id.viewmore_textview);
                view.findViewById(R.id.bg_line).setVisibility(View.GONE);
            } else if (titleData.getString("headerType").equals("default")) {
                view = View.inflate(context, R.layout.template_title_center, null);
                containerLayout = view.findViewById(R.id.container_layout);
                title = view.findViewById(R.id.tv_title_center);
                viewMore = view.findViewById(R.id.viewmore_textview);

                // The title background colour applies only to the default header
                if (bgColor.length() > 0) {
                    titleBgColor = bgColor;
                }
            }
            if (titleBgColor.length() > 0) {
                title.setBackgroundColor(Color.parseColor(titleBgColor));
            }
            // Any other headerType leaves title null, so this call throws and the method returns
            // null.
            title.setText(StringUtils.getLocalizedName(titleData));
            viewMore.setVisibility(View.GONE);
            // fontSize arrives as a string and is applied in sp. For example, "16" gives 16sp for
            // both texts.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(titleData.getString("fontSize")));
            viewMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(titleData.getString("fontSize")));
            title.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            viewMore.setTypeface(AppConfig.TYPEFACE_DEFAULT);

            if (titleData.has("textColor")) {
                //color override for custom title
                title.setTextColor(Color.parseColor(titleData.getString("textColor")));
                viewMore.setTextColor(Color.parseColor(titleData.getString("textColor")));
            } else {
                title.setTextColor(getResources().getColor(R.color.secondary_text_color));
                viewMore.setTextColor(getResources().getColor(R.color.secondary_text_color));
            }

            // Only "bold" changes the typeface. Any other fontType keeps the default.
            if (titleData.getString("fontType").equals("bold")) {
                title.setTypeface(AppConfig.TYPEFACE_BOLD);
                viewMore.setTypeface(AppConfig.TYPEFACE_BOLD);
            }

        } catch (JSONException ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
            return null;
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
            return null;
        }
        try {
            // text_bg_color colours the container. border_enabled then replaces that background
            // with a border drawable.
            if (titleData.has("text_bg_color")) {
                containerLayout.setBackgroundColor(Color.parseColor(titleData.getString("text_bg_color")));
                titleData.getString("text_bg_color");
            }
            if (titleData.has("border_enabled") && titleData.getBoolean("border_enabled")) {
                containerLayout.setBackground(StoreUiHelper.getBorderDrawable(context));
            }
            // The margin is given in dp and applied to the left, top and right, leaving the bottom
            // at 0.
            if (margin > 0) {
                int marginPx = StoreUiHelper.dpToPx(margin);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(marginPx, marginPx, marginPx, 0);
                containerLayout.setLayoutParams(layoutParams);
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Items missing aspectRatio, value or type are skipped, and the rest fill the slot. The slot
     * is set even when the list is empty, so rendering is not held up.
     */
    private void parseBannerData(int position, JSONArray dataJSONArray) {
        List<ActionItem> actionItemList = new ArrayList<>();
        for (int i = 0; i < dataJSONArray.length(); i++) {
            try {
                JSONObject jO = (JSONObject) dataJSONArray.get(i);
                final ActionItem actionItem = new ActionItem();
                actionItem.setName(StringUtils.getLocalizedName(jO));
                if (jO.has("imageUrl")) {
                    actionItem.setImageUrl(jO.getString("imageUrl"));
                }
                actionItem.setValue(jO.getString("value"));
                actionItem.setType(jO.getString("type"));
                actionItem.setAspectRatio(jO.getDouble("aspectRatio"));
                if (jO.has("overlay_strings")) {
                    actionItem.setOverlayString(jO.getJSONArray("overlay_strings"));
                }
                actionItemList.add(actionItem);
            } catch (Exception ex) {
                MyApplicationKt.reportException(ex, false);
                ex.printStackTrace();
            }
        }
        widgetData.set(position, actionItemList);
        checkAllWidgetsLoaded();
    }

    /**
     * Same shape as banner parsing, with an optional videoUrl. aspectRatio, value and type are
     * required per item.
     */
    private void parseVideoData(int position, JSONArray dataJSONArray) {
        List<ActionItem> videoActionItemList = new ArrayList<>();
        for (int i = 0; i < dataJSONArray.length(); i++) {
            try {
                JSONObject jO = (JSONObject) dataJSONArray.get(i);
                final ActionItem actionItem = new ActionItem();
                actionItem.setName(StringUtils.getLocalizedName(jO));
                if (jO.has("videoUrl")) {
                    actionItem.setVideoUrl(jO.getString("videoUrl"));
                }
                actionItem.setValue(jO.getString("value"));
                actionItem.setType(jO.getString("type"));
                actionItem.setAspectRatio(jO.getDouble("aspectRatio"));
                if (jO.has("overlay_strings")) {
                    actionItem.setOverlayString(jO.getJSONArray("overlay_strings"));
                }
                videoActionItemList.add(actionItem);
            } catch (Exception ex) {
                MyApplicationKt.reportException(ex, false);
                ex.printStackTrace();
            }
        }
        widgetData.set(position, videoActionItemList);
        checkAllWidgetsLoaded();
    }

    /**
     * Builds the slot from the widget's config instead of its data array. aspectRatio is required,
     * the other fields are optional, and the title's name becomes the item name. A missing
     * aspectRatio leaves an empty list in the slot.
     */
    private void parseSingleBannerData(int position, final Widget widgets) {

        List<ActionItem> actionItems = new ArrayList<>();
        try {
            final ActionItem actionItem = new ActionItem();
            actionItem.setWidget(widgets);

            actionItem.setAspectRatio(widgets.getAddOnConfig().getDouble("aspectRatio"));
            if (widgets.getAddOnConfig().has("end_time")) {
                actionItem.setEndTime(widgets.getAddOnConfig().getString("end_time"));
            }
            if (widgets.getAddOnConfig().has("overlay_strings")) {
                actionItem.setOverlayString(widgets.getAddOnConfig().getJSONArray("overlay_strings"));
            }
            if (widgets.getAddOnConfig().has("type")) {
                actionItem.setType(widgets.getAddOnConfig().getString("type"));
            }
            if (widgets.getAddOnConfig().has("value")) {
                actionItem.setValue(widgets.getAddOnConfig().getString("value"));
            }
            if (widgets.getAddOnConfig().has("imageUrl")) {
                actionItem.setImageUrl(widgets.getAddOnConfig().getString("imageUrl"));
            }
            if (widgets.getTitle().has("name")) {
                actionItem.setName(widgets.getTitle().getString("name"));
            }
            actionItems.add(actionItem);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        widgetData.set(position, actionItems);
        checkAllWidgetsLoaded();
    }

    /**
     * imageUrl, type and value are required per item, while overlay strings are optional.
     */
    private void parseCategoryGridData(int position, JSONArray dataJSONArray) {

        List<ActionItem> categoryCollectionList = new ArrayList<>();
        for (int i = 0; i < dataJSONArray.length(); i++) {
            try {
                JSONObject jO = (JSONObject) dataJSONArray.get(i);
                final ActionItem actionItem = new ActionItem();
                actionItem.setName(StringUtils.getLocalizedName(jO));
                actionItem.setType(jO.getString("type"));
                actionItem.setValue(jO.getString("value"));
                actionItem.setImageUrl(jO.getString("imageUrl"));
                if (jO.has("overlay_strings")) {
                    actionItem.setOverlayString(jO.getJSONArray("overlay_strings"));
                }
                categoryCollectionList.add(actionItem);
            } catch (Exception ex) {
                MyApplicationKt.reportException(ex, false);
                ex.printStackTrace();
            }
        }
        widgetData.set(position, categoryCollectionList);
        checkAllWidgetsLoaded();
    }

    /**
     * Each item needs imageUrl, type and value, and items without them are skipped. The slot
     * receives only the ActionItem list.
     */
    private void parseHorizontalListData(int position, Widget widgets) {
        List<ActionItem> actionItemList = new ArrayList<>();
        List<ProductCollection> productCollectionList = new ArrayList<>();
        for (int i = 0; i < widgets.getDataJSONArray().length(); i++) {
            try {
                JSONObject jO = (JSONObject) widgets.getDataJSONArray().get(i);
                final ActionItem actionItem = new ActionItem();
                actionItem.setName(StringUtils.getLocalizedName(jO));
                actionItem.setImageUrl(jO.getString("imageUrl"));
                actionItem.setType(jO.getString("type"));
                actionItem.setValue(jO.getString("value"));
                if (jO.has("overlay_strings")) {
                    actionItem.setOverlayString(jO.getJSONArray("overlay_strings"));
                }
                actionItemList.add(actionItem);
            } catch (Exception ex) {
                MyApplicationKt.reportException(ex, false);
                ex.printStackTrace();
            }
        }
        widgetData.set(position, actionItemList);
        checkAllWidgetsLoaded();
    }

    /**
     * An empty product list gives an empty collection list. The title uses the translation of
     * translate_key, falling back to name. If parsing throws, the slot holds an empty list.
     */
    private void parseProductRowData(int position, Widget widgets) {
        // Every parsed product goes into a single collection that carries the title and the
        // widget's sort.
        List<ProductCollection> productCollectionList = new ArrayList<>();
        try {
            String row_title = "";
            List<Product> products = ProductParser2.parseProducts(widgets.getDataJSONArray(), context);
            if (products.size() > 0) {
                if (widgets.getTitle().has("name") && widgets.getTitle().has("translate_key")) {
                    row_title = StringUtils.fetchTranslation(widgets.getTitle().getString("translate_key"), widgets.getTitle().getString("name"));
                } else if (widgets.getTitle().has("name")) {
                    row_title = widgets.getTitle().getString("name");
                }
                final ProductCollection productCollection = new ProductCollection(row_title, products, widgets.getSort());
                productCollectionList.add(productCollection);
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
        widgetData.set(position, productCollectionList);
        checkAllWidgetsLoaded();
    }

    /**
     * imageUrl and config are optional per item. The slot is set inside the outer try, so only an
     * exception outside the per-item catch would leave it null.
     */
    private void parseListData(int position, JSONArray dataJSONArray) {
        List<ActionItem> actionItemList = new ArrayList<>();
        try {
            for (int i = 0; i < dataJSONArray.length(); i++) {
                try {
                    JSONObject jO = (JSONObject) dataJSONArray.get(i);
                    final ActionItem actionItem = new ActionItem();
                    actionItem.setName(StringUtils.getLocalizedName(jO));
                    actionItem.setValue(jO.getString("value"));
                    actionItem.setType(jO.getString("type"));
                    if (jO.has("imageUrl")) {
                        actionItem.setImageUrl(jO.getString("imageUrl"));
                    }

                    if (jO.has("config")) {
                        actionItem.setConfig(jO.getJSONObject("config"));
                    }
                    actionItemList.add(actionItem);
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                    ex.printStackTrace();
                }
            }
            widgetData.set(position, actionItemList);
            checkAllWidgetsLoaded();
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }

    }

    /**
     * imageUrl, value and type are required per slide.
     */
    private void parseSliderData(int position, JSONArray dataJSONArray) {
        List<ActionItem> actionItemList = new ArrayList<>();
        for (int i = 0; i < dataJSONArray.length(); i++) {
            try {
                JSONObject jO = (JSONObject) dataJSONArray.get(i);
                final ActionItem actionItem = new ActionItem();
                actionItem.setName(StringUtils.getLocalizedName(jO));
                actionItem.setImageUrl(jO.getString("imageUrl"));
                actionItem.setValue(jO.getString("value"));
                actionItem.setType(jO.getString("type"));
                if (jO.has("overlay_strings")) {
                    actionItem.setOverlayString(jO.getJSONArray("overlay_strings"));
                }
                actionItemList.add(actionItem);
            } catch (Exception ex) {
                MyApplicationKt.reportException(ex, false);
                ex.printStackTrace();
            }
        }
        widgetData.set(position, actionItemList);
        checkAllWidgetsLoaded();
    }

    /**
     * Calls stop(true) on every player. Failures are only printed.
     */
    void stopAllVideos() {
        try {
            if (allVideoItems != null) {
                for (int i = 0; i < allVideoItems.size(); i++) {
                    allVideoItems.get(i).getPlayer().stop(true);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delays each animated view by a growing offset so that views appear one after another. For
     * example, on a fresh fragment three animated views start at 1500, 2000 and 2500 ms. The field
     * keeps growing into later renders.
     */
    void animateView(View view) {
        try {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.expand_in);
            animationOffset = animationOffset + 500;
            fadeInAnimation.setStartOffset(animationOffset);
            view.startAnimation(fadeInAnimation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Stores a schedule entry for every widget that has a start or end time
    void scheduleWidgets(List<Widget> widgetList) {
        List<WidgetSchedule> widgetScheduleList = new ArrayList<>();
        for (int i = 0; i < widgetList.size(); i++) {
            // isFuture is true when the start time is blank, and isEndtime when the end time is
            // blank. A widget is scheduled when at least one of the two times is set.
            boolean isFuture = widgetList.get(i).getWidgetStarttime() == null || widgetList.get(i).getWidgetStarttime().trim().length() == 0;
            boolean isEndtime = widgetList.get(i).getWidgetEndtime() == null || widgetList.get(i).getWidgetEndtime().trim().length() == 0;
            if (!isEndtime || !isFuture) {
                // The current active state is computed now and saved with the widget's list index,
                // which applyWidgetSchedules matches against.
                Boolean show = new ScheduleChecker().isActive(widgetList.get(i).getWidgetStarttime(), widgetList.get(i).getWidgetEndtime());
                widgetScheduleList.add(new WidgetSchedule(0, i, widgetList.get(i).getAddonName(),
                        widgetList.get(i).getAddOnType().toString(),
                        widgetList.get(i).getWidgetStarttime(), widgetList.get(i).getWidgetEndtime(),
                        show));
            }
        }
        if (widgetScheduleList.size() > 0) {
            dbViewModel.saveSchedules(widgetScheduleList);
        } else {
            dbViewModel.clearSchedules();
        }
    }

    /**
     * Routes playback by player count. Two or more go through updateMultipleVideoPlayback, exactly
     * one through setVideosPlaying, and none does nothing.
     */
    void updateVideoPlayback(boolean playWhenReady, boolean playBackState) {
        try {


            if (allVideoItems.size() > 0) {
                if (allVideoItems.size() >= 2) {

                    updateMultipleVideoPlayback(playWhenReady, playBackState);
                } else {

                    setVideosPlaying(playWhenReady);
                }
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Acts only on players of the widget at currentVideoIndex. If that widget is off screen, its
     * players follow isCurrentVideoVisible from the last scroll scan; if on screen, they follow
     * playWhenReady. Players of other widgets are left unchanged.
     */
    void updateMultipleVideoPlayback(boolean playWhenReady, boolean playbackState) {
        try {
            for (int i = 0; i < allVideoItems.size(); i++) {
                if (currentVideoIndex >= 0) {
                    if (!isViewVisibleOnScreen(videoWidgetViews.get(currentVideoIndex))) {
                        if (allVideoItems.get(i).getPosition() == currentVideoIndex) {
                            if (isCurrentVideoVisible) {
                                allVideoItems.get(i).getPlayer().setPlayWhenReady(true);
                            } else {
                                allVideoItems.get(i).getPlayer().setPlayWhenReady(false);
                            }
                        } else if (allVideoItems.get(i).getPosition() == currentVideoIndex) {
                            allVideoItems.get(i).getPlayer().setPlayWhenReady(playWhenReady);

                        }
                    } else {
                        if (allVideoItems.get(i).getPosition() == currentVideoIndex) {
                            allVideoItems.get(i).getPlayer().setPlayWhenReady(playWhenReady);

                        }
                    }
                }
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Applies to videoItems, the players of the most recently rendered video widget, and skips
     * items with no player.
     */
    void setVideosPlaying(boolean playWhenReady) {

        try {
            if (videoItems != null) {
                for (int i = 0; i < videoItems.size(); i++) {
                    if (videoItems.get(i).getPlayer() != null) {
                        videoItems.get(i).getPlayer().setPlayWhenReady(playWhenReady);
                    }
                }
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every resume. It gives each player its media again, prepares it, then resumes the
     * current video.
     */
    void prepareVideos() {
        try {
            if (allVideoItems != null) {
                for (int i = 0; i < allVideoItems.size(); i++) {
                    allVideoItems.get(i).getPlayer().setMediaItems(allVideoItems.get(i).getMediaItems());
                    allVideoItems.get(i).getPlayer().prepare();
                }
                updateVideoPlayback(true, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the tree view and stores it in treeView. On failure, the previous treeView, or null,
     * is returned.
     */
    public AndroidTreeView createCategoryTreeView(List<Category> categoryList, JSONObject addonConfig) {
        try {
            TreeNode root = TreeNode.root();
            buildCategoryTree(root, categoryList, context, addonConfig);
            treeView = new AndroidTreeView(context, root);
            treeView.setDefaultAnimation(true);
            treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
        return treeView;
    }

    // Plays the first video widget that is on screen and pauses the off-screen ones before it
    void playVisibleVideo() {
        if (allVideoItems.size() > 0) {
            // Players are scanned in the order they were added, which follows the page order of
            // the widgets.
            for (int i = 0; i < allVideoItems.size(); i++) {
                try {
                    View view = videoWidgetViews.get(allVideoItems.get(i).getPosition());
                    // The map holds one item per widget, so every player of a widget resolves to
                    // that widget's last item.
                    VideoItem vi = videoItemMap.get(allVideoItems.get(i).getPosition());
                    if (currentVideoIndex == vi.getPosition()) {
                        isCurrentVideoVisible = isViewVisibleOnScreen(view);
                    } else {
                        isCurrentVideoVisible = false;
                    }
                    if (isViewVisibleOnScreen(view)) {
                        // Posting the selection makes the observer in onCreateView call
                        // playSelectedVideo, which pauses the players of every other widget.
                        playerViewModel.getSelectedVideo().postValue(vi);
                        vi.getPlayer().setPlayWhenReady(true);
                        // Stops at the first visible widget, so later widgets are not touched in
                        // this pass.
                        break;
                    } else {
                        if (view != null) {
                            if (!isViewVisibleOnScreen(view)) {
                                vi.getPlayer().setPlayWhenReady(false);
                            }
                        }
                    }
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * A view counts as visible when it is shown and any part of its global visible rectangle
     * overlaps the full display area from the system metrics. A null view counts as not visible.
     */
    public static boolean isViewVisibleOnScreen(View view) {
        if (view == null) return false;
        if (!view.isShown()) return false;
        Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        Rect screen = new Rect(0, 0, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        return actualPosition.intersect(screen);
    }


    /**
     * Reads selected_preference.alias and video_count once and copies them onto every item. Every
     * item field is optional, so only an entry that is not a JSON object is skipped.
     */
    public void parseReplayVideoData(int position, JSONArray dataJSONArray, JSONObject addonConfig) {
        List<ActionItem> actionItemList = new ArrayList<>();
        String selected_preference = "";
        if (addonConfig.has("selected_preference")) {
            try {
                JSONObject preference = addonConfig.getJSONObject("selected_preference");
                if (preference.has("alias")) {
                    selected_preference = preference.getString("alias");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // video_count defaults to 0 when it is absent or not an integer.
        int video_count = 0;
        try {
            if (addonConfig.has("video_count")) {
                video_count = addonConfig.getInt("video_count");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < dataJSONArray.length(); i++) {
            try {
                JSONObject jO = (JSONObject) dataJSONArray.get(i);
                final ActionItem actionItem = new ActionItem();
                actionItem.setName(StringUtils.getLocalizedName(jO));
                if (jO.has("thumbnail_image")) {
                    actionItem.setThumbnailImage(jO.getString("thumbnail_image"));
                }
                if (jO.has("value")) {
                    actionItem.setValue(jO.getString("value"));
                }
                if (jO.has("type")) {
                    actionItem.setType(jO.getString("type"));
                }
                if (jO.has("start_time")) {
                    actionItem.setStartTime(jO.getString("start_time"));
                }
                if (jO.has("end_time")) {
                    actionItem.setEndTime(jO.getString("end_time"));
                }
                if (jO.has("live_video_name")) {
                    actionItem.setLiveVideoName(jO.getString("live_video_name"));
                }
                if (jO.has("viewer_count")) {
                    actionItem.setViewerCount(jO.getString("viewer_count"));
                }
                if (jO.has("translate_key")) {
                    actionItem.setTranslateKey(jO.getString("translate_key"));
                }
                actionItem.setReplayWidgetType(selected_preference);
                actionItem.setVideoCount(video_count);
                actionItemList.add(actionItem);
            } catch (Exception ex) {
                MyApplicationKt.reportException(ex, false);
                ex.printStackTrace();
            }
        }
        widgetData.set(position, actionItemList);
        checkAllWidgetsLoaded();
    }

    /**
     * Offline, this opens a no-internet dialog tagged "Refresh" whose retry calls back into
     * onRetry. Online, it fetches the app config, parses it, stops the spinner and recreates the
     * activity 400 ms later, so the page is built from the new config.
     */
    public void refreshHomeData() {
        if (StoreUiHelper.isNetworkAvailable(context)) {
            refreshTriggered = true;
            ApiClient.fetchAppConfig(new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(final JSONObject response) {
                    ProductParser2.parseAppConfig(response, context);
                    try {

                        requireActivity().runOnUiThread(() -> {
                            finishRefresh();
                        });

                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    try {
                        requireActivity().runOnUiThread(() -> {
                            // On error, the spinner stops and the bottom navigation locked by
                            // onPullToRefresh is unlocked.
                            swipeRefreshLayout.setRefreshing(false);
                            if (HomeActivity.bottomNav != null) {
                                setBottomNavEnabled(true);
                            }
                        });
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }
                }

                private void finishRefresh() {
                    swipeRefreshLayout.setRefreshing(false);
                    // A Handler without arguments binds to the current thread's looper. That is
                    // the UI thread here, since finishRefresh runs inside runOnUiThread.
                    new Handler().postDelayed(() -> recreateActivity(), 400);
                }

                private void recreateActivity() {
                    requireActivity().recreate();
                }
            });
        } else {
            StoreUiHelper.showNoInternetDialog(activity, this, "Refresh");
        }
    }

    /**
     * A silent reload that is skipped while the activity is finishing. It clears the cache,
     * fetches the app config and recreates the activity at once. Errors are ignored, and no
     * spinner or navigation state is touched.
     */
    public void reloadHomeData() {
        if (!((Activity) context).isFinishing()) {
            StringUtils.clearCache();
            ApiClient.fetchAppConfig(new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(final JSONObject response) {
                    ProductParser2.parseAppConfig(response, context);
                    try {
                        requireActivity().runOnUiThread(() -> recreateActivity());

                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex, false);
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onError(String error) {

                }

                private void recreateActivity() {
                    getActivity().recreate();
                }
            });

        }
    }

    @Override
    public void onRetry(String retry_string) {
        // Only the "Refresh" tag repeats an action. Other tags, such as the one from the
        // price-testing dialog, are ignored here.
        if (retry_string.equals("Refresh")) {
            refreshHomeData();
        }
    }

    /**
     * Keeps HTML widgets from navigating inside the WebView. Every link is consumed, and links
     * with a matching scheme become app navigations with the WebView's tag, the addon name, as
     * source.
     */
    private class UrlLoadingClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);
            // For a scheme containing "vjr", the name, type and value query parameters build the
            // action; for example, ?type=t&value=v opens action t with value v. A scheme
            // containing "http" opens the whole URL as a "url" action. Other schemes are consumed
            // and ignored.
            if (uri.getScheme().contains("vjr")) {//Deeplinking
                try {
                    final ActionItem actionItem = new ActionItem();
                    actionItem.setName(uri.getQueryParameter("name"));
                    actionItem.setType(uri.getQueryParameter("type"));
                    actionItem.setValue(uri.getQueryParameter("value"));
                    NavigationUtils.openDeepLink(getActivity(), context, actionItem, view.getTag().toString());
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                    ex.printStackTrace();
                }
            } else if (uri.getScheme().contains("http")) {
                try {
                    final ActionItem actionItem = new ActionItem();
                    actionItem.setName("");
                    actionItem.setType("url");
                    actionItem.setValue(url);

                    NavigationUtils.openDeepLink(getActivity(), context, actionItem, view.getTag().toString());
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                    ex.printStackTrace();
                }
            }

            // Always returns true, so the WebView itself never loads the link.
            return true;
        }

        /**
         * The request-based overload follows the same routing as the string overload.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uri = request.getUrl();
            }
            // Return true to stay on current WebView.
            if (uri == null) {
                // Before Lollipop, no URL is read from the request, so the load is consumed
                // without action.
                return true;
            }

            if (uri.getScheme().contains("vjr")) {//Deeplinking
                try {
                    final ActionItem actionItem = new ActionItem();
                    actionItem.setName(uri.getQueryParameter("name"));
                    actionItem.setType(uri.getQueryParameter("type"));
                    actionItem.setValue(uri.getQueryParameter("value"));
                    NavigationUtils.openDeepLink(getActivity(), context, actionItem, view.getTag().toString());
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                    ex.printStackTrace();
                }
            } else if (uri.getScheme().contains("http")) {
                try {
                    final ActionItem actionItem = new ActionItem();
                    actionItem.setName("");
                    actionItem.setType("url");
                    // The full request URL becomes the value of a "url" action, just as in the
                    // string overload.
                    actionItem.setValue(request.getUrl().toString());

                    NavigationUtils.openDeepLink(getActivity(), context, actionItem, view.getTag().toString());
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                    ex.printStackTrace();
                }
            }
            return true;
        }
    }
}
