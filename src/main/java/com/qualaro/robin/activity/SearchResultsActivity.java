/*
 * Shows a paged product grid for one of several sources (a keyword, a category id, a vendor, a
 * collection handle, an image URL or a pending query), chosen in initSearch from a deep-link URI
 * or the launch intent. startSearchTask starts one loader for the first source that is set, and
 * each loader adds its page to the shared products list and then calls showProducts or
 * showNoResults. Paging state (currentPage, pageCursor, hasNextPage, isLoadingMore, loadFailed) is
 * shared by the loaders, by the scroll listener that asks for the next page, and by the sort and
 * filter handlers, which cancel the running task and restart from page one. Page config JSON
 * decides the sort options, the sub-collection lookup, the collection image and description, and
 * automatic paging.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.SortAdapter;
import com.qualaro.robin.adapters.SubCategoryAdapter;
import com.qualaro.robin.kotlin.analytics.clevertap.CleverTapHelper;
import com.qualaro.robin.kotlin.customWidget.ProgressDialogManager;
import com.qualaro.robin.kotlin.integration.backinstock.VariantsBottomSheetFragment;
import com.qualaro.robin.kotlin.labels.SearchLabels;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.KartRocketParser;
import com.qualaro.robin.network.ProductListParser;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.AnalyticsUtils;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.horizontalview.HorizontalItemClickListener;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import app.data.api.ImageSearcher;
import app.data.api.pricing.StoreCreditController;
import model.ActionItem;
import app.core.model.AppConfig;
import app.data.model.Category;
import app.core.model.FeatureFlags;
import app.data.model.Product;
import app.data.model.SortOption;
import app.core.model.UserSession;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onRetry implements StoreUiHelper.RetryCallback by sending a retry tag back to the sort dialog,
 * the filter screen or initSearch. onInAppButtonClick handles in-app notification buttons by
 * passing their extras to NavigationUtils.
 */
public class SearchResultsActivity extends LocalizationActivity implements
        StoreUiHelper.RetryCallback, InAppNotificationButtonListener {
    /**
     * Static, so the value that applySearchPageConfig reads from the page config holds for every
     * instance. True makes findSubCategories require the parsed URI path to equal
     * /collections/<handle>; false accepts any value that contains that text.
     */
    public static boolean compareExactCollectionPath;
    /**
     * Set to this in onCreate and used by the network callbacks, the variant sheet and the
     * analytics calls that need a Context.
     */
    Context context;
    /**
     * Read only from the rootValue extra on the handle path of the intent branch and passed on to
     * fetchCollectionProducts; otherwise it stays null.
     */
    String rootValue;
    /**
     * Static query read by fetchSearchResults. startSearchTask falls back to it when no other
     * source is set, and onDestroy clears it so a later instance does not search it again.
     */
    public static String pendingSearchQuery;

    /**
     * Depth-first search of the category tree for the url-type entry whose value points at
     * /collections/<handle>; it returns that entry's child list. A url entry that does not match
     * has its children searched, and the first non-empty result wins. Entries of any other type
     * are skipped together with their children. A null list, no match or an outer failure each
     * give a new empty list, so callers can test size() directly.
     */
    private List<Category> findSubCategories(String handle, List<Category> subCategories) {
        try {
            if (subCategories == null) {
                return new ArrayList<>();
            }

            for (int i = 0; i < subCategories.size(); i++) {
                try {
                    if (subCategories.get(i).getType().equalsIgnoreCase("url")) {
                        String collectionUrl = "/collections/" + handle;
                        String testString = subCategories.get(i).getValue();
                        // Only values that contain the sequence %D are URL-decoded as UTF-8 before
                        // matching; other values are compared as stored, percent escapes included.
                        if (subCategories.get(i).getValue().contains("%D")) {
                            testString = URLDecoder.decode(
                                    subCategories.get(i).getValue(), "UTF-8");
                        }
                        if (compareExactCollectionPath) {
                            // Exact mode compares only the path part. For handle shoes, a value of
                            // /collections/shoes?page=2 parses to the path /collections/shoes and
                            // matches, while /collections/shoes-sale does not.
                            if (Objects.equals(Uri.parse(testString).getPath(), collectionUrl)) {
                                return subCategories.get(i).getChildArray();
                            } else {
                                // A url entry that does not match still has its children searched;
                                // an empty result there lets the loop go on to the next sibling.
                                List<Category> cats = findSubCategories(handle, subCategories.get(i).getChildArray());
                                if (cats.size() > 0) {
                                    return cats;
                                }
                            }
                        } else {
                            // Substring mode is looser. For handle shoes, both /collections/shoes
                            // and /collections/shoes-sale contain /collections/shoes, so whichever
                            // comes first in list order wins.
                            if (testString.contains(collectionUrl)) {
                                return subCategories.get(i).getChildArray();
                            } else {
                                List<Category> cats = findSubCategories(handle, subCategories.get(i).getChildArray());
                                if (cats.size() > 0) {
                                    return cats;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one entry, such as a null type or value, is logged and only
                    // that entry is skipped; the loop goes on with its siblings.
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Defaults for the page-config flags. applySearchPageConfig overwrites each one only when its
     * key is present in the config.
     */
    private boolean showSubCategories = true;
    private boolean showCollectionDescription = false;
    private boolean showCollectionImage = false;
    /**
     * Set when the filter screen returns an empty filter object. HandleLoadTask then sends an
     * empty cursor and clears the flag once a response carries a new cursor.
     */
    private boolean resetFilter = false;
    /**
     * Children found for the current collection handle. onSubCategoryClicked indexes into it by
     * adapter position, so it must stay the list the adapter was built from.
     */
    List<Category> subCategories = new ArrayList<>();
    /**
     * When true, HandleLoadTask keeps requesting pages by itself up to maxAutoLoadPage instead of
     * waiting for the user to scroll.
     */
    boolean autoLoadPages = false;
    int maxAutoLoadPage = 6;
    /**
     * Set by showNoResults; while it is true, the scroll listener stops requesting pages. Sort and
     * filter changes reset it to false, and so does a non-empty handle page loaded without
     * auto-loading.
     */
    boolean loadFailed = false;
    /**
     * Parallel lists: sortTitles.get(i) is the display title of sortOptions.get(i), so one dialog
     * position indexes both. The two sort-option loaders always rebuild them together.
     */
    ArrayList<String> sortTitles = new ArrayList<>();
    ArrayList<SortOption> sortOptions = new ArrayList<>();
    /**
     * Alias sent with every page request. The config default, the sortParam extra and the sort
     * dialog can each replace it.
     */
    String sortOrder = "relevance";
    /**
     * Store path fetched by fetchCollectionUrl and appended to STORE_URL when a category is
     * shared; it stays empty until that request succeeds.
     */
    String collectionUrl = "";
    /**
     * filterJson holds the filter string returned by the filter screen and is sent with each
     * request; onCreate sets it to empty, which means no filter.
     */
    String vendorName, filterJson;
    String categoryId;
    String collectionHandle;
    String collectionName;
    String collectionId;
    String imageUrl;
    String sourceActivity = "";
    String sourceClassName = "";
    /**
     * All products of the pages loaded so far, in grid order. The grid callbacks index into it,
     * and it is replaced with a fresh list in onCreate and on a filter change.
     */
    List<Product> products = null;
    DatabaseHelper cacheHelper;
    ProductGridView productGridView;
    AlertDialog sortDialog;
    LinearLayout noProductsLayout;
    LinearLayout loadMoreLayout;
    FontTextView noProductFoundTitle;
    FontTextView noProductFoundDesc;
    FrameLayout progressWheelLayout;
    String keyword, toolbarTitle;
    /**
     * One-based page number sent to the loaders. loadNextPage and auto-loading raise it, sort and
     * filter changes set it back to 1, and the empty-state layout appears only while it is 1.
     */
    int currentPage = 1;
    ImageButton displayTypeButton;
    ImageButton shareButton;
    ImageButton searchButton;
    ImageButton homeButton;
    LinearLayout filterLayout;
    LinearLayout sortLayout;
    FontTextView filterText;
    FontTextView sortText;
    LinearLayout filterSortLayout;
    FrameLayout filterSortSeparatorLayout;
    Intent launchIntent;
    /**
     * Index into sortOptions of the current sort, passed to the sort adapter as the selected row;
     * it stays -1 when the current alias matches no option.
     */
    int selectedSortIndex = -1;
    LinearLayout subscribeProductLayout;
    LinearLayout subCollectionsLayout;
    LinearLayout topSubscribeLayout;
    FontTextView topSubscribeText;
    WebView collectionDescWebView;
    ImageView collectionImage;
    ImageView noProductImage;
    FontTextView subscribeText;
    ShimmerFrameLayout shimmerLayout;
    View collectionDivider;
    private ScrollView scrollView;
    private Boolean hideSearchIcon = false;
    /**
     * Paging cursor from the last response, sent with the next request; empty means start from the
     * first page.
     */
    String pageCursor = "";

    /**
     * Reads the deep link or the launch intent, fixes the search source and the sort, starts the
     * first page load and wires the toolbar buttons. With no network it only shows the no-internet
     * dialog, whose retry comes back here through onRetry with an empty tag.
     */
    public void initSearch() {
        if (!StoreUiHelper.isNetworkAvailable(SearchResultsActivity.this)) {
            StoreUiHelper.showNoInternetDialog(SearchResultsActivity.this, this, "");

        } else {
            // Config is applied first because it sets the auto-load, sub-category and search-icon
            // fields that the rest of this method and the loaders read.
            applySearchPageConfig();
            setupGridListeners();

            StoreUiHelper.updateCartBadge(this, this);

            // Set default sort option from config
            try {
                // The config default sort is taken first so that a sortParam extra read below can
                // override it.
                if (FeatureFlags.addonConfigJson.has("sort")) {
                    if (FeatureFlags.addonConfigJson.getJSONObject("sort").has("default")) {
                        sortOrder = FeatureFlags.addonConfigJson.getJSONObject("sort").getString("default");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            launchIntent = getIntent();
            // source names the calling screen. It later decides whether the subscribe prompts
            // appear and whether back goes to the home screen.
            if (launchIntent.hasExtra("source")) {
                sourceActivity = launchIntent.getStringExtra("source");
            }

            if (launchIntent.hasExtra("sortParam")) {
                sortOrder = launchIntent.getStringExtra("sortParam");
            }

            if (launchIntent.hasExtra("sourceClassName")) {
                sourceClassName = launchIntent.getStringExtra("sourceClassName");
            }

            // Check if we opened this screen through a deeplink
            Uri uri = launchIntent.getData();

            if (FeatureFlags.sortFilterEnabled) {
                showSortFilter = true;
            }

            // Sort options are loaded here so that selectedSortIndex is known before the dialog
            // opens. The bar stays hidden in both branches until showProducts reveals it with the
            // first page.
            if (showSortFilter) {
                filterSortLayout.setVisibility(View.GONE);
                loadSortOptionsFromConfig();

                // Highlight the current sort option
                for (int p = 0; p < sortOptions.size(); p++) {
                    // The loop does not stop at the first match, so when two options share an
                    // alias the later index is kept; with no match the index stays -1.
                    if (sortOrder.equalsIgnoreCase(sortOptions.get(p).getAlias())) {
                        selectedSortIndex = p;
                    }
                }
            } else {
                filterSortLayout.setVisibility(View.GONE);
            }

            try {
                // A deep-link URI takes precedence over all intent extras. q wins over name, name
                // wins over the handle extra, and a URI with none of them shows the error dialog,
                // whose confirm button closes the screen.
                if (uri != null) {
                    collectionId = uri.getQueryParameter("id");
                    collectionName = uri.getQueryParameter("name");

                    if (uri.getQueryParameter("q") != null) {
                        keyword = uri.getQueryParameter("q");
                        // Set toolbar title from keyword
                        toolbarTitle = keyword;
                        startSearchTask();

                    } else if (collectionName != null) {
                        // keyword is also set to the id, but startSearchTask checks categoryId
                        // first, so this path loads through CategoryVendorTask.
                        categoryId = collectionId;
                        keyword = collectionId;
                        // Set toolbar title from collection
                        toolbarTitle = collectionName;
                        startSearchTask();
                    } else if (launchIntent.hasExtra("handle")) {
                        collectionHandle = launchIntent.getStringExtra("handle");
                        // Set toolbar title from collection handle
                        toolbarTitle = collectionHandle;
                        startSearchTask();
                    } else {
                        showNetworkError();
                    }
                } else {
                    // Without a URI, the extras are tried in a fixed order (keyword,
                    // categoryString, handle, vendor, image_url) and only the first one present is
                    // used. pendingSearchQuery is the last option before the error dialog.
                    if (launchIntent.hasExtra("keyword")) {
                        keyword = launchIntent.getStringExtra("keyword");
                        startSearchTask();
                        // The keyword-searched event is pushed only when both the build flag and
                        // the runtime flag are on.
                        if (AppConfig.IS_CLEVERTAP_ENABLED && FeatureFlags.cleverTapEnabled) {
                            CleverTapHelper.Companion.pushEvent(context,
                                    CleverTapHelper.Companion.getKeywordSearchedEvent(), keyword);
                        }
                    } else if (launchIntent.hasExtra("categoryString")) {
                        keyword = launchIntent.getStringExtra("categoryString");
                        categoryId = launchIntent.getStringExtra("categoryId");
                        startSearchTask();
                    } else if (launchIntent.hasExtra("handle")) {
                        collectionHandle = launchIntent.getStringExtra("handle");
                        if (launchIntent.hasExtra("rootValue")) {
                            rootValue = launchIntent.getStringExtra("rootValue");
                        }
                        startSearchTask();
                    } else if (launchIntent.hasExtra("vendor")) {
                        vendorName = launchIntent.getStringExtra("vendor");
                        startSearchTask();
                    } else if (launchIntent.hasExtra("image_url")) {
                        imageUrl = launchIntent.getStringExtra("image_url");
                        startSearchTask();
                    } else if (pendingSearchQuery != null) {
                        startSearchTask();

                    } else {
                        showNetworkError();
                    }
                    // Set toolbar title from intent
                    toolbarTitle = launchIntent.getStringExtra("toolbarTitle");
                    if (toolbarTitle == null) {
                        toolbarTitle = "";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            StoreUiHelper.setupToolbar(SearchResultsActivity.this, toolbarTitle);

            try {
                // Opens the database helper that the list parsers receive; an IOException is only
                // logged, and setup continues.
                cacheHelper.open();
            } catch (IOException e) {
                e.printStackTrace();
            }

            filterLayout.setOnClickListener(v -> onFilterClicked(v));
            shareButton.setOnClickListener(v -> onShareClicked(v));

            // When the flag is on, updateHomeButton shows the button unless the caller was the
            // home screen; with the flag off, the button keeps the visibility set by the layout.
            if (FeatureFlags.homeIconInSearchResultsPagesEnabled) {
                updateHomeButton();
            }
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(v -> onSearchClicked(v));
            // CLEAR_TOP returns to an existing home screen in this task and closes the screens
            // above it, instead of stacking a new one.
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SearchResultsActivity.this, HomeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
            displayTypeButton.setOnClickListener(v -> onDisplayTypeClicked(v));
            sortLayout.setOnClickListener(v -> onSortClicked(v));
            // With collection sharing enabled, the share button replaces the search button
            // whenever there is a category id or a collection handle to build a link from.
            if (FeatureFlags.shareCollectionEnabled) {
                // The collection path arrives asynchronously; collectionUrl stays empty until the
                // response comes in.
                if (categoryId != null) {
                    fetchCollectionUrl();
                }
                if (categoryId == null && collectionHandle == null) {
                    shareButton.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                }
            }
            // Checked last, so the config's hideSearchIcon overrides every search-button
            // visibility set above.
            if (hideSearchIcon) {
                searchButton.setVisibility(View.GONE);
            }

        }
    }

    private HorizontalItemClickListener subCategoryClickListener;

    /**
     * Shows the horizontal sub-collection strip when the config allows it and findSubCategories
     * finds children for the current handle; otherwise it hides the strip. It runs on each
     * showProducts call and builds a new adapter each time.
     */
    private void setupSubCategories() {
        RecyclerView rv_subCategories = null;
        try {
            // With no handle the method returns before touching either view, so the strip keeps
            // whatever visibility it already had.
            if (collectionHandle == null) {
                return;
            }
            rv_subCategories = findViewById(R.id.subitems_horrizontal_list);
            // An empty handle or a false config flag falls through to the hiding code at the end.
            if (showSubCategories && collectionHandle.length() > 0) {
                subCategories = findSubCategories(collectionHandle,
                        FeatureFlags.getCategories());
                if (subCategories.size() > 0) {
                    // Show subCollectionsLayout
                    rv_subCategories.setVisibility(View.VISIBLE);
                    subCollectionsLayout.setVisibility(View.VISIBLE);

                    rv_subCategories.setLayoutManager(new LinearLayoutManager(SearchResultsActivity.this, RecyclerView.HORIZONTAL, false));
                    SubCategoryAdapter subCategoryAdapter = new SubCategoryAdapter(SearchResultsActivity.this, subCategories);
                    subCategoryAdapter.setItems(subCategories);
                    rv_subCategories.setAdapter(subCategoryAdapter);

                    // Added once: showProducts runs again for each page loaded.
                    if (subCategoryClickListener == null) {
                        subCategoryClickListener = new HorizontalItemClickListener(SearchResultsActivity.this, (view, position) -> onSubCategoryClicked(view, position));
                        rv_subCategories.addOnItemTouchListener(subCategoryClickListener);
                    }
                    // This early return is what keeps the strip visible; every other path,
                    // including an exception, reaches the hiding code below.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        rv_subCategories.setVisibility(View.GONE);
        subCollectionsLayout.setVisibility(View.GONE);
    }

    /**
     * Builds up to ten randomly chosen other products from the loaded list and stores them in the
     * static FeatureFlags.relatedProducts, replacing any earlier list on every tap. It does
     * nothing when related products are disabled in the page config.
     */
    private void prepareRelatedProducts(int index) {
        try {
            if (FeatureFlags.relatedProductsEnabled) {
                List<Product> prods = new ArrayList<>();
                prods.addAll(products);
                // remove(int) drops the tapped product by position, so it is never among its own
                // related products; working on a copy leaves the shared products list untouched.
                prods.remove(index);
                // Randomize array elements
                Collections.shuffle(prods);
                // Pick first 10 elements
                List<Product> rel = new ArrayList<>();
                for (int c = 0; c < prods.size(); c++) {
                    // Stops once ten are taken. From 25 loaded products, 24 remain after the
                    // removal and the first 10 after shuffling are kept; from 5 loaded, all 4
                    // others are kept.
                    if (c != 10) {
                        rel.add(prods.get(c));
                    } else {
                        break;
                    }
                }
                FeatureFlags.relatedProducts = rel;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renders the full list after a page arrives: it hides the placeholders, sets the column
     * count, gives the list to the grid and updates the sort, filter and subscribe bars. It runs
     * once per successful page, so each step here must tolerate repeated calls.
     */
    private void showProducts() {
        try {
            //Set sub collection properties
            setupSubCategories();
            // Render updated list
            productGridView.setVisibility(View.VISIBLE);
            progressWheelLayout.setVisibility(View.GONE);
            setLoading(false);
            //Check if we are on tablet or not
            if (StoreUiHelper.isTablet(this)) {
                // Show 4 col in grid
                productGridView.columnCount = 4;
            } else {
                // Show 2 col in grid
                productGridView.columnCount = 2;
            }

            // The whole list collected so far is passed on each call, not only the newly loaded
            // page.
            productGridView.setProducts(products, "Grid");
            if (FeatureFlags.variantsAsPopupEnabled) {
                productGridView.setVariantsAsPopup(true);
            }
            // From the second page on, this hides the load-more footer and clears isLoadingMore,
            // which lets the scroll listener request the next page.
            if (currentPage > 1) {
                hideLoadMore();
            }

            if (showSortFilter) {
                // The filter button and its separator show only when FilterActivity.filters has
                // entries; the combined bar is shown either way once products exist.
                if (FilterActivity.filters.size() == 0) {
                    filterLayout.setVisibility(View.GONE);
                    filterSortSeparatorLayout.setVisibility(View.GONE);
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                    filterSortSeparatorLayout.setVisibility(View.VISIBLE);
                }
                filterSortLayout.setVisibility(View.VISIBLE);
            } else {
                filterSortLayout.setVisibility(View.GONE);
            }

            // The top subscribe banner is offered only for searches that came from SearchActivity
            // while saved-search notifications are enabled.
            if (FeatureFlags.savedSearchNotifEnabled && sourceActivity.equalsIgnoreCase(SearchActivity.class.getSimpleName())) {
                topSubscribeLayout.setVisibility(View.VISIBLE);
            } else {
                topSubscribeLayout.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the category's store path by id so the share button can send a full collection
     * link. A response without url resets collectionUrl to empty, and a request error leaves it
     * unchanged.
     */
    private void fetchCollectionUrl() {
        ApiClient.get(AppConfig.BASE_API_URL + "/v1/search_category_by_id?id=" + categoryId + "&appid=" + AppConfig.APP_ID,
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            collectionUrl = response.getString("url");
                        } catch (Exception e) {
                            e.printStackTrace();
                            collectionUrl = "";
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
    }

    /**
     * Loads a page for an image URL or the pending query through ImageSearcher, then takes the
     * same showProducts or showNoResults path as the task loaders.
     */
    void fetchSearchResults() {
        try {
            ImageSearcher.search(currentPage, pendingSearchQuery, imageUrl, new ApiCallback<List>() {

                /**
                 * Called when the search results are loaded
                 *
                 * @param list the list of products
                 */
                @Override
                public void onSuccess(List list) {
                    if (list != null) {
                        if (list.size() > 0) {
                            // Appends to the shared list before rendering, so later pages add to
                            // the earlier ones.
                            products.addAll(list);
                            showProducts();
                        } else {
                            // No products found
                            showNoResults();
                        }
                    } else {
                        showNoResults();
                    }
                }

                /**
                 * Called when the search results failed to load
                 */
                @Override
                public void onError(String str) {
                    // Products of earlier pages stay, as the grid still shows them.
                    if (currentPage == 1) products = new ArrayList<>();
                    showNoResults();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one page load for the first source that is set, in this order: categoryId,
     * vendorName, keyword, collectionHandle, then imageUrl or pendingSearchQuery; with none set it
     * does nothing. It is the single entry point for first pages, next pages, auto-loads and sort
     * or filter reloads, so each loader reads currentPage, sortOrder, filterJson and pageCursor at
     * the moment it runs.
     */
    void startSearchTask() {
        // Turns a null cursor into the empty first-page value before any loader sends it.
        if (pageCursor == null) {
            pageCursor = "";
        }
        if (categoryId != null) {
            CategoryVendorTask categoryVendorTask = new CategoryVendorTask();
            // The returned task is kept in searchTask so that a sort or filter change can cancel
            // it.
            searchTask = categoryVendorTask.execute();
        } else if (vendorName != null) {
            CategoryVendorTask categoryVendorTask = new CategoryVendorTask();
            searchTask = categoryVendorTask.execute();
        } else if (keyword != null) {
            KeywordSearchTask keywordSearchTask = new KeywordSearchTask();
            searchTask = keywordSearchTask.execute();
        } else if (collectionHandle != null) {
            HandleLoadTask handleLoadTask = new HandleLoadTask();
            searchTask = handleLoadTask.execute();
        } else if (imageUrl != null || pendingSearchQuery != null) {
            fetchSearchResults();
        }
    }

    /**
     * Rebuilds the sort options from the sort section of the addon config, translating titles that
     * have a translate_key, then applies the config default sort. With no sort section, or on any
     * failure outside the per-entry loop, the four built-in options replace whatever was partly
     * built.
     */
    private void loadSortOptionsFromConfig() {
        try {
            sortTitles = new ArrayList<>();
            sortOptions = new ArrayList<>();
            if (FeatureFlags.addonConfigJson.has("sort")) {
                JSONArray sortValues;
                try {
                    // Pages with neither a category id nor a handle, such as keyword or vendor
                    // searches, prefer qvalues; collection pages always use values.
                    if (categoryId == null && collectionHandle == null) {
                        if (FeatureFlags.addonConfigJson.getJSONObject("sort").has("qvalues")) {
                            sortValues = FeatureFlags.addonConfigJson.getJSONObject("sort").getJSONArray("qvalues");
                        } else {
                            sortValues = FeatureFlags.addonConfigJson.getJSONObject("sort").getJSONArray("values");
                        }
                    } else {
                        sortValues = FeatureFlags.addonConfigJson.getJSONObject("sort").getJSONArray("values");
                    }

                } catch (JSONException ex) {
                    // A missing array inside the try falls back to values. If values is missing
                    // too, this line throws to the outer catch, which loads the built-in options.
                    sortValues = FeatureFlags.addonConfigJson.getJSONObject("sort").getJSONArray("values");
                }

                for (int i = 0; i < sortValues.length(); i++) {
                    // An entry missing alias or title is logged and skipped before anything is
                    // added, which keeps the two lists the same length.
                    try {
                        JSONObject object = sortValues.getJSONObject(i);
                        SortOption sortOption = new SortOption();
                        sortOption.setAlias(object.getString("alias"));
                        if (object.has("translate_key")) {
                            // translate_key is looked up with the config title passed as the
                            // second argument.
                            sortOption.setTitle(StringUtils.fetchTranslation(object.optString("translate_key"), object.getString("title")));
                        } else {
                            sortOption.setTitle(object.getString("title"));
                        }
                        sortOptions.add(sortOption);
                        sortTitles.add(sortOption.getTitle());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Set default sort order from config
                if (FeatureFlags.addonConfigJson.getJSONObject("sort").has("default")) {
                    // sortOrder is set to the config default after the list is built, and
                    // initSearch then highlights the option that matches this value.
                    sortOrder = FeatureFlags.addonConfigJson.getJSONObject("sort").getString("default");
                }

            } else {
                // Load default options
                loadDefaultSortOptions();
            }
        } catch (Exception e) {
            // Load default options
            loadDefaultSortOptions();
            e.printStackTrace();
        }
    }

    /**
     * Built-in fallback of four options, shown in the order recent, pricea, priced, relevance;
     * their titles are fixed English text with no translation lookup.
     */
    private void loadDefaultSortOptions() {
        sortTitles = new ArrayList<>();
        sortOptions = new ArrayList<>();

        // add recent sort option
        SortOption sortOption = new SortOption();
        sortOption.setAlias("recent");
        sortOption.setTitle("What's New");
        sortOptions.add(sortOption);

        // add price low to high sort option
        sortOption = new SortOption();
        sortOption.setAlias("pricea");
        sortOption.setTitle("Price - Low to High");
        sortOptions.add(sortOption);

        // add price high to low sort option
        sortOption = new SortOption();
        sortOption.setAlias("priced");
        sortOption.setTitle("Price - High to Low");
        sortOptions.add(sortOption);

        // add relevance sort option
        sortOption = new SortOption();
        sortOption.setAlias("relevance");
        sortOption.setTitle("Relevance");
        sortOptions.add(sortOption);

        for (SortOption so : sortOptions) {
            sortTitles.add(so.getTitle());
        }
    }

    /**
     * Full display height in pixels, read from the default display's metrics.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Turned on from FeatureFlags.sortFilterEnabled in initSearch; decides whether showProducts
     * reveals the sort and filter bar.
     */
    boolean showSortFilter = false;

    /**
     * Handles an empty or failed page. Only on page 1 does it replace the loading state with an
     * empty-state view; on later pages it just ends the load-more state and leaves the products
     * already shown.
     */
    private void showNoResults() {
        hideLoadMore();
        // Marks paging as failed, so the scroll listener stops calling loadNextPage and only hides
        // the footer.
        loadFailed = true;
        if (currentPage == 1) {
            progressWheelLayout.setVisibility(View.GONE);
            setLoading(false);
            // Searches from SearchActivity with saved-search notifications enabled get the
            // subscribe prompt instead of the empty-state layout and image.
            if (FeatureFlags.savedSearchNotifEnabled
                    && sourceActivity.equalsIgnoreCase(SearchActivity.class.getSimpleName())) {
                subscribeProductLayout.setVisibility(View.VISIBLE);
                topSubscribeLayout.setVisibility(View.GONE);
            } else {
                // show no products layout message
                noProductsLayout.setVisibility(View.VISIBLE);
                collectionImage.setVisibility(View.GONE);
                collectionDescWebView.setVisibility(View.GONE);
                loadEmptyStateImage();
            }
        }
    }

    /**
     * Hides the home button when sourceClassName equals HomeActivity's simple name; an empty or
     * different name shows it.
     */
    private void updateHomeButton() {
        try {
            if (!sourceClassName.equals(HomeActivity.class.getSimpleName())) {
                homeButton.setVisibility(View.VISIBLE);
            } else {
                homeButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows and runs the shimmer placeholder while true, and stops and hides it while false;
     * onPause also calls it with false.
     */
    private void setLoading(boolean status) {
        try {
            if (status) {
                shimmerLayout.setVisibility(View.VISIBLE);
                shimmerLayout.startShimmer();
            } else {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs sortDialog to exist already. It is only called from the dialog's own item listener,
     * after showSortDialog has assigned it.
     */
    private void dismissSortDialog() {
        if (sortDialog.isShowing()) {
            sortDialog.dismiss();
        }
    }

    /**
     * Shown when no source can be resolved. The confirm button finishes the activity; the other
     * button leaves the screen open.
     */
    private void showNetworkError() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.show(this, getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.internet_trouble_text));
        messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onPositive() {
                finish();
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Attaches the grid's product callbacks and the endless-scroll listener. It is called from
     * initSearch after applySearchPageConfig has passed the config to the grid.
     */
    private void setupGridListeners() {
        // Set height here
        ViewGroup.LayoutParams layoutParams = productGridView.getLayoutParams();
        // The grid height is fixed to the full screen height in pixels.
        layoutParams.height = getScreenHeight();
        productGridView.setLayoutParams(layoutParams);

        productGridView.setOnItemClickedListener(new ProductGridView.OnItemClickedListener() {
            // index is the grid position and is used directly on products, the same list the grid
            // received in showProducts.
            @Override
            public void onProductClicked(int index) {
                // Get product id and open details page
                Product p = products.get(index);
                //prepare related products
                prepareRelatedProducts(index);
                // Show product details page
                NavigationUtils.openProductDetails(SearchResultsActivity.this, p.productID, "Search Results");
            }

            @Override
            public void onAddedToCart(Product product, boolean buyButtonPressed) {
                StoreUiHelper.updateCartBadge(SearchResultsActivity.this, SearchResultsActivity.this);
            }

            @Override
            public void onItemAction(int index) {
            }

            @Override
            public void onVariantsRequested(Product product) {
                progressWheelLayout.setVisibility(View.VISIBLE);
                // Shows the progress overlay while the full product is fetched;
                // openVariantSelector hides it again when the result comes back.
                ApiClient.fetchProductDetails(product, product1 -> openVariantSelector(product1));

            }

            private void openVariantSelector(Product prod) {
                progressWheelLayout.setVisibility(View.GONE);
                // A product with no name after the fetch is treated as a failed load and gets the
                // generic error toast instead of the variant sheet.
                if (prod.getName() != null) {
                    VariantsBottomSheetFragment bottomSheetDialog = new VariantsBottomSheetFragment(context, prod, SearchResultsActivity.this, productGridView, null);
                    bottomSheetDialog.show(getSupportFragmentManager(), "TAG");
                } else {
                    StoreUiHelper.showToast(context, getResources().getString(R.string.generic_error_message));
                }
            }

            @Override
            public void onShareClicked(int index) {
                // Get product and create url string to be shared, then open share view
                shareProduct(index);
            }

            @Override
            public void onCartItemChanged(int index) {
                StoreUiHelper.updateCartBadge(SearchResultsActivity.this, SearchResultsActivity.this);
            }

            @Override
            public void onCartSizeChanged(int cartSize) {
                StoreUiHelper.updateCartBadge(SearchResultsActivity.this, SearchResultsActivity.this);
            }
        });

        // Add scroll listener for endless scrolling of products
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                // The scroll view's last child is its content, and diff is how far that content's
                // bottom lies below the visible bottom. With a 3000 px child, a 1200 px view and
                // scrollY 1800, diff is 3000 - (1200 + 1800) = 0, the exact bottom.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                        .getScrollY()));
                // Paging is considered only at the exact bottom and while the last response said
                // more pages exist.
                if (diff == 0 && hasNextPage) {
                    int lastItemPosition = productGridView.getLastVisiblePosition();
                    // Within ten items of the end: with 40 items, any last visible position of 29
                    // or more qualifies. isLoadingMore blocks a second request while one is
                    // running, and loadFailed blocks requests after an empty or failed page.
                    if (lastItemPosition >= (productGridView.getCount() - 1 - 10) && !isLoadingMore && !loadFailed) {
                        loadNextPage();
                    } else {
                        // After a failed page, the footer is hidden instead of sending another
                        // request.
                        if (lastItemPosition >= (productGridView.getCount() - 1 - 10) && !isLoadingMore && loadFailed) {
                            hideLoadMore();
                        }

                    }


                }

            }

        });
    }

    /**
     * Moves to the next page before loading so the loader reads the new number. isLoadingMore
     * stays true until showProducts or showNoResults calls hideLoadMore.
     */
    void loadNextPage() {
        currentPage++;
        isLoadingMore = true;
        loadMoreLayout.setVisibility(View.VISIBLE);
        startSearchTask();
    }

    /**
     * Ends the load-more state; the scroll listener can request another page only after this has
     * run.
     */
    void hideLoadMore() {
        loadMoreLayout.setVisibility(View.GONE);
        isLoadingMore = false;
    }

    /**
     * Loads the configured empty-state image into the no-products view with a cross-fade; an empty
     * configured URL leaves the view as it is.
     */
    private void loadEmptyStateImage() {
        try {
            if (!AppConfig.EMPTY_STATE_SEARCH_RESULTS_PAGE.isEmpty()) {
                Glide.with(SearchResultsActivity.this).load(AppConfig.EMPTY_STATE_SEARCH_RESULTS_PAGE).transition(DrawableTransitionOptions.withCrossFade()).into(noProductImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the search-results-page config into this screen's fields and the global FeatureFlags,
     * then gives the whole config object to the grid. A page entry without a config object throws
     * on the first read and is logged, leaving every field at its default.
     */
    private void applySearchPageConfig() {
        try {
            if (AppConfig.DEFAULT_PAGES_JSON.has("search-results-page")) {
                JSONObject searchPage = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("search-results-page");
                JSONObject config = searchPage.getJSONObject("config");
                // Show/hide sub categories
                if (searchPage.getJSONObject("config").has("show_subcategories")) {
                    showSubCategories = config.getBoolean("show_subcategories");
                }
                // Show/hide collection description
                if (searchPage.getJSONObject("config").has("show_collection_description")) {
                    showCollectionDescription = config.getBoolean("show_collection_description");
                }
                // Show/hide collection image
                if (searchPage.getJSONObject("config").has("show_collection_image")) {
                    showCollectionImage = config.getBoolean("show_collection_image");
                }
                // Show/hide plus minus
                if (searchPage.getJSONObject("config").has("show_plus_minus")) {
                    config.getBoolean("show_plus_minus");
                }
                // Center contents
                if (searchPage.getJSONObject("config").has("center_contents")) {
                    config.getBoolean("center_contents");
                }
                // Compare type
                if (searchPage.getJSONObject("config").has("compare_exact_collection_path_for_sub_collections")) {
                    // Written to the static flag, so it changes findSubCategories for every
                    // instance.
                    compareExactCollectionPath = config.getBoolean("compare_exact_collection_path_for_sub_collections");
                }
                // Show vendor
                if (searchPage.getJSONObject("config").has("show_vendor")) {
                    config.getBoolean("show_vendor");
                }
                // Show subtitle
                if (searchPage.getJSONObject("config").has("show_subtitle")) {
                    config.getBoolean("show_subtitle");
                }
                //Check if Related products enabled
                if (config.has("related_products_enabled")) {
                    // Unlike the other flags, related products is switched off when its key is
                    // absent, so a value set earlier does not carry over.
                    FeatureFlags.relatedProductsEnabled = config.getBoolean("related_products_enabled");
                } else {
                    FeatureFlags.relatedProductsEnabled = false;
                }
                if (config.has("hideOutOfStock")) {
                    FeatureFlags.hideOutOfStockProducts = config.getBoolean("hideOutOfStock");
                }
                // auto_load_pages and auto_load_max_page control HandleLoadTask's automatic
                // paging; the maximum stays 6 when its key is absent.
                if (config.has("auto_load_pages")) {
                    autoLoadPages = config.getBoolean("auto_load_pages");
                }
                if (config.has("auto_load_max_page")) {
                    maxAutoLoadPage = config.getInt("auto_load_max_page");
                }
                if (config.has("hideSearchIcon")) {
                    // Stored in hideSearchIcon, which initSearch applies last.
                    hideSearchIcon = config.getBoolean("hideSearchIcon");
                }

                productGridView.setConfig(config);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns the tapped sub-category into an ActionItem with its name, type and value, and opens it
     * through the shared deep-link navigation with the label Sub Collections.
     */
    private void onSubCategoryClicked(View view, int position) {
        ActionItem ai = new ActionItem();
        Category category = subCategories.get(position);
        ai.setName(category.getName());
        ai.setType(category.getType());
        ai.setValue(category.getValue());
        NavigationUtils.openDeepLink(SearchResultsActivity.this, SearchResultsActivity.this, ai, "Sub Collections");
    }

    private void onFilterClicked(View view) {
        openFilter();
    }

    /**
     * A category id takes precedence and shares STORE_URL plus the fetched collectionUrl.
     * Otherwise a handle shares STORE_URL plus /collections/<handle>. With neither, the tap does
     * nothing.
     */
    private void onShareClicked(View view) {
        if (categoryId != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.STORE_URL + collectionUrl);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    "Share via"));
        } else if (collectionHandle != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.STORE_URL + "/collections/" + collectionHandle);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    "Share via"));
        }
    }

    private void onSearchClicked(View view) {
        // A local intent with the same name as the field is used, so the launchIntent field still
        // holds the intent that opened this screen.
        Intent launchIntent = new Intent(SearchResultsActivity.this,
                SearchActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
    }

    /**
     * Toggles the saved display type. Type 1 switches to a single-column list with 1 dp spacing;
     * any other value switches to a grid of 4 columns on tablets or 2 on phones with 4 dp spacing.
     * The button icon shows the mode the next tap will switch to.
     */
    private void onDisplayTypeClicked(View view) {
        try {
            if (AppConfig.getDisplayType(SearchResultsActivity.this) == 1) {
                // Change to show list view
                AppConfig.setDisplayType(SearchResultsActivity.this, 0);
                displayTypeButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_grid));
                // Go to show one by one products in a vertical list
                productGridView.setNumColumns(1);
                productGridView.setVerticalSpacing(StoreUiHelper.dpToPx(1.0));

            } else {
                // Change to show grid view
                displayTypeButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_list));
                AppConfig.setDisplayType(SearchResultsActivity.this, 1);
                //check if device is tablet
                if (StoreUiHelper.isTablet(this)) {
                    productGridView.setNumColumns(4);
                } else {
                    productGridView.setNumColumns(2);
                }
                productGridView.setVerticalSpacing(StoreUiHelper.dpToPx(4.0));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sort dialog opens only once at least one product is loaded.
     */
    private void onSortClicked(View view) {
        if (products.size() > 0) {
            showSortDialog();
        }
    }

    /**
     * Opens the filter screen with request code 1, which onActivityResult matches, and only when
     * FilterActivity.filters has entries. With no network, the no-internet dialog retries through
     * onRetry with the FilterPopup tag.
     */
    public void openFilter() {
        if (StoreUiHelper.isNetworkAvailable(SearchResultsActivity.this)) {
            if (FilterActivity.filters.size() > 0) {
                Intent intent = new Intent(SearchResultsActivity.this, FilterActivity.class);
                intent.putExtra("keyword", keyword);
                startActivityForResult(intent, 1);
            }
        } else {
            StoreUiHelper.showNoInternetDialog(SearchResultsActivity.this, this, "FilterPopup");

        }
    }

    /**
     * After a confirmed filter, empties the grid and all paging state and reloads from page 1 with
     * the new filter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Dump current products
                productGridView.clearProducts();
                productGridView.setVisibility(View.GONE);
                subCollectionsLayout.setVisibility(View.GONE);
                subscribeProductLayout.setVisibility(View.GONE);
                noProductsLayout.setVisibility(View.GONE);

                // Show progress view
                progressWheelLayout.setVisibility(View.GONE);
                setLoading(true);

                // Extract filters string
                String filtersString = data.getStringExtra("filter");
                // An empty filter object {} is sent as the empty string, meaning no filter, and
                // sets resetFilter so HandleLoadTask restarts from an empty cursor.
                if (filtersString.equals("{}")) {
                    filtersString = "";
                    resetFilter = true;
                }
                filterJson = filtersString;
                // Restart loading; a page still loading for the old filter is dropped
                if (searchTask != null) searchTask.cancel(false);
                hideLoadMore();
                // products gets a new list instead of being cleared. currentPage, loadFailed and
                // pageCursor return to their first-page values so that startSearchTask loads page
                // 1.
                products = new ArrayList<>();
                currentPage = 1;
                loadFailed = false;
                pageCursor = "";
                // Reload data
                startSearchTask();
            }
        }
    }

    /**
     * A screen opened from a notification goes to the home screen and closes itself; any other
     * source gets the normal back behavior.
     */
    @Override
    public void onBackPressed() {
        if (sourceActivity.equalsIgnoreCase("Notification")) {
            Intent intent = new Intent(SearchResultsActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a new sort dialog on each call from sortTitles, with selectedSortIndex highlighted.
     * With no network it shows the no-internet dialog, whose retry uses the SortPopup tag.
     */
    private void showSortDialog() {
        try {
            if (StoreUiHelper.isNetworkAvailable(SearchResultsActivity.this)) {
                LayoutInflater inflater = LayoutInflater.from(SearchResultsActivity.this);
                View dialogView = inflater.inflate(R.layout.template_sort, null);
                ListView listView = dialogView.findViewById(R.id.sort_params_listview);
                FontTextView tvSortByTitle = dialogView.findViewById(R.id.tvSortByTitle);

                tvSortByTitle.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSortByTitleKey(),
                        getResources().getString(R.string.sort_by_title_text)));

                final SortAdapter sortAdapter = new SortAdapter(this);
                sortAdapter.setItems(sortTitles);
                sortAdapter.setSelectedIndex(selectedSortIndex);

                listView.setAdapter(sortAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Picking the alias already in use only closes the dialog; a different alias
                    // restarts loading from page 1.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // First check if the sort index is different from previous sort index
                        if (!sortOrder.equals(sortOptions.get(position).getAlias())) {
                            // We are selecting a new sort order,
                            selectedSortIndex = position; // save current selection
                            sortAdapter.setSelectedIndex(position);
                            sortAdapter.notifyDataSetChanged();
                            sortOrder = sortOptions.get(position).getAlias();

                            // Dump current products
                            products.clear();
                            // Old results are cleared from both the shared list and the grid, and
                            // the shimmer placeholder replaces them while the first page in the
                            // new order loads.
                            productGridView.clearProducts();
                            productGridView.setVisibility(View.GONE);
                            progressWheelLayout.setVisibility(View.GONE);
                            setLoading(true);
                            subscribeProductLayout.setVisibility(View.GONE);
                            noProductsLayout.setVisibility(View.GONE);
                            subCollectionsLayout.setVisibility(View.GONE);
                            dismissSortDialog();
                            // Restart loading; a page still loading for the old order is dropped
                            if (searchTask != null) searchTask.cancel(false);
                            hideLoadMore();
                            currentPage = 1;
                            loadFailed = false;
                            pageCursor = "";
                            startSearchTask();

                        } else {
                            dismissSortDialog();
                        }
                    }

                });

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SearchResultsActivity.this, R.style.MyDialogTheme);
                dialogBuilder.setView(dialogView);
                sortDialog = dialogBuilder.create();
                sortDialog.show();
            } else {
                // No internet connection
                StoreUiHelper.showNoInternetDialog(SearchResultsActivity.this, this, "SortPopup");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares text built from the check_out_text resource, the product name, " on ", the app name,
     * "! " and the product URL. For a product named Mug this reads <check-out text>Mug on <app
     * name>! <url>.
     */
    private void shareProduct(int index) {
        // Get product and create url string to be shared, then open share view
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getResources().getString(R.string.check_out_text)
                + products.get(index).getName() + " on "
                + AppConfig.APP_NAME + "! "
                + (products.get(index)).getProductURL();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent,
                getResources().getString(R.string.share_via_text)));
    }

    /**
     * Last hasNextPage value reported by a loader. It starts true and is updated only by responses
     * that carry the key.
     */
    Boolean hasNextPage = true;
    /** The page load running last; a new sort or filter cancels it. */
    AsyncTask<String, Integer, Void> searchTask;

    /**
     * Async task that loads the products of a category or a vendor
     */
    public class CategoryVendorTask extends AsyncTask<String, Integer, Void> {
        /**
         * Holds only the page parsed by this task; it shadows the activity's products field, to
         * which onPostExecute appends it.
         */
        List<Product> products = new ArrayList<>();

        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject root = null;
                // categoryId is checked before vendorName, the same order as in startSearchTask.
                if (categoryId != null) {
                    // Do search
                    root = ApiClient.fetchCategoryProducts(categoryId,
                            currentPage, filterJson, sortOrder, pageCursor);
                } else if (vendorName != null) {
                    // Do search
                    root = ApiClient.fetchVendorProducts(vendorName,
                            currentPage, filterJson, sortOrder, pageCursor);
                }
                if (root != null) {
                    products = ProductListParser.parseProducts(root, cacheHelper,
                            false);
                    // A cancelled task must not overwrite a cursor that a sort or filter change
                    // has just reset. cancel(false) lets doInBackground finish, but AsyncTask then
                    // calls onCancelled instead of onPostExecute, so its page is not appended
                    // either.
                    if (root.has("cursor") && !isCancelled()) {
                        pageCursor = root.getString("cursor");
                    }
                    // hasNextPage changes only when the response carries the key; otherwise the
                    // previous value stays.
                    if (root.has("hasNextPage")) {
                        hasNextPage = root.getBoolean("hasNextPage");
                    }
                }


            } catch (Exception e) {
                // A failure before parsing leaves this task's page as the empty list it started
                // with, so onPostExecute reports no results.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A page with products is appended and rendered. An empty or null page goes to
            // showNoResults, which shows the empty layout only on page 1.
            if (products != null) {
                if (products.size() > 0) {
                    SearchResultsActivity.this.products
                            .addAll(products);
                    showProducts();
                } else {
                    // No products found
                    showNoResults();
                }

            } else {
                showNoResults();
            }
        }
    }

    /**
     * Async task that searches products by keyword
     */
    public class KeywordSearchTask extends AsyncTask<String, Integer, Void> {
        JSONObject root;
        List<Product> products = new ArrayList<>();

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Do search
                root = ApiClient.searchProducts(keyword, currentPage, filterJson, sortOrder, pageCursor);
                if (root != null) {
                    products = ProductListParser.parseProducts(root, cacheHelper, true);
                    if (root.has("cursor") && !isCancelled()) {
                        pageCursor = root.getString("cursor");
                    }
                    if (root.has("hasNextPage")) {
                        hasNextPage = root.getBoolean("hasNextPage");
                    }
                } else {
                    // A null response becomes an empty page, so the no-results path handles it.
                    products = new ArrayList<>();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (products != null) {
                if (products.size() > 0) {
                    SearchResultsActivity.this.products.addAll(products);
                    showProducts();
                } else {
                    // No products found
                    showNoResults();
                }
            } else {
                showNoResults();
            }
        }
    }

    /**
     * Async task that loads the products of a collection by its handle
     */
    public class HandleLoadTask extends AsyncTask<String, Integer, Void> {
        List<Product> products = new ArrayList<>();
        /**
         * Set when openDeepLink has started another screen and finished this one, so onPostExecute
         * skips the no-results view.
         */
        Boolean hadDeepLink = false;

        @Override
        protected Void doInBackground(String... params) {
            // Do search
            if (resetFilter) {
                pageCursor = "";
            }
            // Sends rootValue along with the shared paging, filter and sort state.
            JSONObject root = ApiClient.fetchCollectionProducts(collectionHandle,
                    currentPage, filterJson, sortOrder, pageCursor, rootValue);
            if (root != null) {

                // Get page title from json
                JSONObject eventProps = new JSONObject();
                try {
                    if (root.has("title")) {
                        // An empty toolbar title, as the intent path leaves it when there is no
                        // toolbarTitle extra, is replaced by the response title and added to the
                        // analytics properties; a non-empty title is kept.
                        if (toolbarTitle != null) {
                            if (toolbarTitle.length() == 0) {
                                toolbarTitle = root.getString("title");
                                eventProps.put("title", toolbarTitle);
                                StoreUiHelper.setToolbarTitle(SearchResultsActivity.this, toolbarTitle);
                            }

                            // The collection-viewed event fires whenever the response has a title
                            // and toolbarTitle is non-null, so it fires again on each page of the
                            // collection.
                            if (AppConfig.IS_CLEVERTAP_ENABLED && FeatureFlags.cleverTapEnabled) {
                                CleverTapHelper.Companion.pushEvent(context,
                                        CleverTapHelper.Companion.getCollectionViewedEvent(), toolbarTitle);
                            }
                        }
                    }
                    // The cursor is taken only when this task was not cancelled, and receiving one
                    // ends the resetFilter state.
                    if (root.has("cursor") && !isCancelled()) {
                        pageCursor = root.getString("cursor");
                        resetFilter = false;
                    }
                    if (root.has("hasNextPage")) {
                        hasNextPage = root.getBoolean("hasNextPage");
                    }
                    // The collection id is recorded for cart events and logged together with the
                    // handle and, if it was just set, the title.
                    if (root.has("collectionid")) {
                        CartEventLogger.setCollectionId(root.getString("collectionid"));
                        eventProps.put("collection_id", root.getString("collectionid"));
                        eventProps.put("handle", collectionHandle);
                        AnalyticsUtils.logCollectionViewed(eventProps);
                    }
                    // The image and description views are updated on the UI thread because
                    // doInBackground runs on a worker thread.
                    runOnUiThread(() -> {
                        try {
                            // With the image flag on and the key present, Glide loads the URL, and
                            // an empty value hides the image, the description and the divider
                            // together. With the flag off, the image and divider are hidden.
                            if (showCollectionImage) {
                                if (root.has("collection_image")) {
                                    Glide.with(SearchResultsActivity.this.context).load(root.optString("collection_image")).into(collectionImage);
                                    if (root.getString("collection_image").isEmpty()) {
                                        collectionImage.setVisibility(View.GONE);
                                        collectionDescWebView.setVisibility(View.GONE);
                                        collectionDivider.setVisibility(View.GONE);

                                    } else {
                                        collectionImage.setVisibility(View.VISIBLE);
                                        collectionDivider.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                collectionImage.setVisibility(View.GONE);
                                collectionDivider.setVisibility(View.GONE);
                            }

                            if (showCollectionDescription) {
                                if (root.has("collection_description")) {
                                    String data = root.getString("collection_description");
                                    String js = StringUtils.getExtraHtml();
                                    // Limits embedded content to the view width, sets spacing for
                                    // nested divs and fixes iframe height at 180 px.
                                    String css = "<style>div,img,iframe,ul,li,p,body,table{max-width:100%;}div{margin-bottom: 10px; padding-left: 10px; padding-right: 10px;}p{margin-bottom:20px; padding:0px;}div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}div > div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;} iframe {height:180px !important;}</style>";
                                    String html;

                                    // A full document that already has both closing body and head
                                    // tags gets the style and script inserted before </head>. Any
                                    // other fragment is wrapped in a complete document with a
                                    // UTF-8 charset and a device-width viewport.
                                    if (data.contains("</body>") && data.contains("</head>")) {
                                        // Insert css into existing head
                                        html = data.replace("</head>", css + js + "</head>");
                                    } else {
                                        // Add full html tags
                                        html = "<!doctype html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" + css + "</head>"
                                                + "<body>" + data + js + "</body></html>";
                                    }
                                    // JavaScript and DOM storage are enabled, and the cache is
                                    // bypassed for every load.
                                    collectionDescWebView.getSettings().setJavaScriptEnabled(true);
                                    collectionDescWebView.getSettings().setDomStorageEnabled(true);
                                    collectionDescWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                                    collectionDescWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    // STORE_URL is the base URL, so relative links and images in
                                    // the description resolve against the store.
                                    collectionDescWebView.loadDataWithBaseURL(AppConfig.STORE_URL, html, "text/html", "utf-8", null);
                                    // An empty description hides the description view together
                                    // with the image and divider, whatever the image branch above
                                    // decided.
                                    if (root.getString("collection_description").isEmpty()) {
                                        collectionDescWebView.setVisibility(View.GONE);
                                        collectionImage.setVisibility(View.GONE);
                                        collectionDivider.setVisibility(View.GONE);
                                    } else {
                                        collectionDescWebView.setVisibility(View.VISIBLE);
                                        collectionDivider.setVisibility(View.VISIBLE);
                                    }

                                }
                            } else {
                                collectionDescWebView.setVisibility(View.GONE);
                                collectionDivider.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Products are parsed according to the configured store platform; for any other
                // platform value, the page stays the empty list it started with.
                if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                    // Parse products
                    products = ProductParser.parseProducts(root);
                } else if (AppConfig.STORE_PLATFORM.equals("KartRocket")) {
                    // Parse products

                    products = KartRocketParser.parseProducts(root);
                    // In the second platform branch, a null or empty page makes openDeepLink look
                    // in the response for a product or a webpage to open instead.
                    if (products == null) {
                        // Might have a deepLink, try to open deep link
                        openDeepLink(root);
                    } else if (products.size() == 0) {
                        openDeepLink(root);
                    }
                }
                // Filters are parsed from every handle response, whichever platform branch ran.
                ProductParser2.parseFilters(root);
            }

            return null;
        }

        /**
         * Runs on the worker thread, called from doInBackground. A product key opens the details
         * screen with the parsed product stored in FeatureFlags, and a true webpage flag opens the
         * store path in the in-app browser. In both cases this screen finishes and hadDeepLink is
         * set.
         */
        private void openDeepLink(JSONObject root) {

            try {
                if (root.has("product")) {
                    // Open product details page
                    Intent intent = new Intent(SearchResultsActivity.this,
                            ProductDetailsActivity.class);
                    Product selectedProduct = KartRocketParser.parseProduct(root);
                    intent.putExtra("source", "Deeplink");
                    FeatureFlags.setSelectedProduct(selectedProduct);
                    startActivity(intent);
                    hadDeepLink = true;
                    finish();
                } else if (root.has("webpage")) {
                    if (root.getBoolean("webpage")) {
                        // Open url webpage
                        try {
                            // Built as STORE_URL plus the handle. With auto mapp enabled, a URL X
                            // becomes X?mapp=1, or X&mapp=1 when X already has a query.
                            String url = AppConfig.STORE_URL + collectionHandle;
                            if (AppConfig.AUTO_MAPP_ENABLED_KARTROCKET) {
                                // Append "mapp=1" as the first or an additional query parameter
                                if (url.contains("?")) {
                                    url = url + "&mapp=1";
                                } else {
                                    url = url + "?mapp=1";
                                }
                            }

                            Intent intent = new Intent(SearchResultsActivity.this, BrowserActivity.class);
                            intent.putExtra("source", "Deeplink");
                            intent.putExtra("url", url);
                            intent.putExtra("screenName", "");
                            startActivity(intent);
                            hadDeepLink = true;
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            // A null page from the parser is turned into an empty list so the size checks below
            // can run.
            if (products == null) {
                products = new ArrayList<>();
            }

            // Auto-load mode appends every page, even an empty one, and keeps fetching in the
            // background until enough products have been collected or the page limit is reached.
            if (autoLoadPages) {
                // Handle auto load
                SearchResultsActivity.this.products.addAll(products);
                // With the default limit of 6, if page 1 gives 8 products, then 8 < 20 and 1 < 6,
                // so page 2 loads; if that brings the total to 23, the grid renders. The grid is
                // not shown until at least 20 products exist or page 6 has loaded.
                if (SearchResultsActivity.this.products.size() > 0) {
                    // Products found, check if we should auto load more
                    if (currentPage < maxAutoLoadPage && SearchResultsActivity.this.products.size() < 20) {
                        currentPage++;
                        startSearchTask();
                    } else {
                        showProducts();
                        // After rendering, a filtered page that returned fewer than 10 products
                        // triggers one more page while the server reports more, so sparse filtered
                        // results keep filling in.
                        if (products.size() < 10 && filterJson.length() > 0 && hasNextPage) {
                            // Auto load next page
                            currentPage++;
                            startSearchTask();
                        }
                    }
                } else {
                    // No products found, check if we should auto load more
                    if (currentPage < maxAutoLoadPage) {
                        // An empty total keeps paging up to the limit. Only after that, and only
                        // if no deep link has taken over, is the no-results view shown.
                        currentPage++;
                        startSearchTask();
                    } else if (!hadDeepLink) {
                        // Show no result view
                        showNoResults();
                    }
                }
            } else {
                // Without auto-loading, a non-empty page also clears loadFailed, so scrolling can
                // resume after an earlier empty page.
                if (products.size() > 0) {
                    SearchResultsActivity.this.products.addAll(products);
                    loadFailed = false;
                    showProducts();
                } else {
                    // Check if we already opened a deep link
                    if (!hadDeepLink) {
                        // No products found
                        showNoResults();
                    }
                }
            }
        }
    }

    /**
     * Subscribes the current keyword for saved-search notifications for the logged-in user,
     * showing a progress dialog until the server answers; a signed-out user only gets a
     * login-prompt toast.
     */
    public void subscribeKeyword() {
        try {
            if (UserSession.getCurrentUser() != null) {
                ProgressDialogManager.Companion.show(this);
                String url = AppConfig.BASE_API_URL + "/v4/addkeywords" + "?appid=" + AppConfig.APP_ID + "&type=subscribe";
                JSONObject object = new JSONObject();
                JSONObject header = new JSONObject();
                // The Authorization header is the hex form of the SHA-256 bytes of the request
                // URL.
                header.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(url)));
                object.put("keyword", keyword);
                object.put("email", UserSession.getCurrentUser().email);
                ApiClient.post(url, object, header, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // Both outcomes show the server's message as a toast and dismiss the
                        // progress dialog.
                        StoreUiHelper.showToast(context, s);
                        ProgressDialogManager.Companion.dismiss();
                    }

                    @Override
                    public void onError(String s) {
                        StoreUiHelper.showToast(context, s);
                        ProgressDialogManager.Companion.dismiss();
                    }
                });
            } else {
                // Please register or login message
                StoreUiHelper.showToast(SearchResultsActivity.this,
                        StringUtils.fetchTranslation(SearchLabels.INSTANCE.getLoginRequiredKey(), getString(R.string.pls_register_or_login)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The top banner text and the bottom subscribe layout both lead to the same subscribeKeyword
     * call.
     */
    private void onTopSubscribeClicked(View view) {
        subscribeKeyword();
    }

    private void onSubscribeClicked(View view) {
        subscribeKeyword();
    }

    /**
     * True from loadNextPage until hideLoadMore; it keeps the scroll listener from starting
     * overlapping page loads.
     */
    boolean isLoadingMore = false;

    /**
     * Binds every view, resets per-screen state and the global filter list, then calls initSearch,
     * which needs all views and cacheHelper assigned already.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        context = this;
        currentPage = 1;
        AppConfig.IS_INITIAL_FILTER = true;
        productGridView = findViewById(R.id.grid_view);
        shimmerLayout = findViewById(R.id.shimmerFrameLayout);
        // Show loading placeholder
        setLoading(true);
        AnimationUtils.loadAnimation(this,
                R.anim.load_progress);
        AnimationUtils.loadAnimation(this,
                R.anim.hide_progress);
        noProductsLayout = findViewById(R.id.no_products_layout);
        subscribeProductLayout = findViewById(R.id.llSubscribeProduct);
        topSubscribeLayout = findViewById(R.id.llTopSubscribeProduct);
        topSubscribeText = findViewById(R.id.tvTopSubscribeProduct);
        subscribeText = findViewById(R.id.tvSubscribeProduct);
        loadMoreLayout = findViewById(R.id.load_more_layout);
        filterLayout = findViewById(R.id.filter_layout);
        sortLayout = findViewById(R.id.sort_layout);
        filterSortLayout = findViewById(R.id.filter_sort_layout);
        filterSortSeparatorLayout = findViewById(R.id.filter_sort_seperator_layout);
        noProductFoundTitle = findViewById(R.id.tvNoProductFound);
        noProductFoundDesc = findViewById(R.id.tvNoProductFoundDesc);
        progressWheelLayout = findViewById(R.id.progress_wheel_layout);
        subCollectionsLayout = findViewById(R.id.linear_sub);
        filterText = findViewById(R.id.tvFilter);
        sortText = findViewById(R.id.tvSort);
        collectionDivider = findViewById(R.id.viewCollectionDivider);

        displayTypeButton = findViewById(R.id.display_type);
        shareButton = findViewById(R.id.share_type);
        searchButton = findViewById(R.id.searchButton);
        homeButton = findViewById(R.id.homeButton);
        collectionDescWebView = findViewById(R.id.wvCollectionDesc);
        collectionImage = findViewById(R.id.imgCollection);
        noProductImage = findViewById(R.id.imgNoProductFound);
        scrollView = findViewById(R.id.scroll_view);
        searchButton.setVisibility(View.VISIBLE);
        // products, filterJson and cacheHelper must exist before initSearch, because it may start
        // a loader that appends to products and sends filterJson.
        products = new ArrayList<>();
        filterJson = "";
        cacheHelper = new DatabaseHelper(SearchResultsActivity.this);
        // The shared filter list is emptied so that filters left over from another search do not
        // turn on the filter button here.
        FilterActivity.filters = new ArrayList<>();
        progressWheelLayout.setVisibility(View.GONE);
        ProgressWheel progressWheel = findViewById(R.id.progress_wheel);
        // ACCENT_COLOR must be a color string that Color.parseColor accepts, or this line throws
        // during onCreate.
        progressWheel.setBarColor(Color.parseColor(AppConfig.ACCENT_COLOR));
        // toolbarTitle is still null at this point; initSearch sets up the toolbar again with the
        // resolved title.
        StoreUiHelper.setupToolbar(SearchResultsActivity.this, toolbarTitle);
        initSearch();
        SearchLabels searchLabels = SearchLabels.INSTANCE;
        // Label texts come from translation keys, with the string resources passed as the second
        // argument.
        topSubscribeText.setText(StringUtils.fetchTranslation(searchLabels.getSubscribeMessageKey(),
                getResources().getString(R.string.label_saved_search_subscribe_msg)));
        subscribeText.setText(StringUtils.fetchTranslation(searchLabels.getSubscribeMessageKey(),
                getResources().getString(R.string.label_saved_search_subscribe_msg)));
        sortText.setText(StringUtils.fetchTranslation(searchLabels.getSortButtonKey(),
                getResources().getString(R.string.sort_button_title)));
        filterText.setText(StringUtils.fetchTranslation(searchLabels.getFilterButtonKey(),
                getResources().getString(R.string.filter_button_title)));
        noProductFoundTitle.setText(StringUtils.fetchTranslation(searchLabels.getNoProductsTitleKey(),
                getResources().getString(R.string.empty_products_found_title)));
        noProductFoundDesc.setText(StringUtils.fetchTranslation(searchLabels.getNoProductsDescriptionKey(),
                getResources().getString(R.string.empty_products_found_description)));
        topSubscribeText.setOnClickListener(v -> onTopSubscribeClicked(v));
        subscribeProductLayout.setOnClickListener(v -> onSubscribeClicked(v));

        // With price testing on, store credit data is loaded when nothing is cached and reloaded
        // otherwise. When offline, the no-internet dialog's retry comes back through onRetry and
        // runs initSearch.
        if (FeatureFlags.isPriceTestingEnabled) {
            if (StoreUiHelper.isNetworkAvailable(context)) {
                if (StoreCreditController.getCachedData(this).isEmpty()) {
                    StoreCreditController.loadData(context);
                } else {
                    StoreCreditController.reloadData(context);
                }
            } else {
                StoreUiHelper.showNoInternetDialog(this, this, "StoreCreditAndCrossSell");
            }
        }
    }

    @Override
    public void onDestroy() {
        // pendingSearchQuery is static, so it is cleared here to keep a later instance from
        // searching it again.
        pendingSearchQuery = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the shimmer while the screen is not in the foreground.
        setLoading(false);

        try {
            collectionDescWebView.onPause();
            // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
            // process, so onResume must call resumeTimers to undo it.
            collectionDescWebView.pauseTimers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the grid and the cart badge each time the screen comes back to the foreground.
        if (productGridView != null) {
            productGridView.refresh();
        }

        StoreUiHelper.updateCartBadge(this, this);

        try {
            collectionDescWebView.onResume();
            collectionDescWebView.resumeTimers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // keyword is non-null for keyword searches and also for collection deep links opened
            // by name, which set it to the id, so those are tracked as Keyword Search.
            if (keyword != null) {
                // Keyword search
                Analytics.trackScreen("Keyword Search", this);
            } else {
                // Collection search
                Analytics.trackScreen("Collection Page", this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes a retry by its tag. SortPopup reopens the sort dialog, FilterPopup reopens the filter
     * screen, and any other tag, including the empty one from initSearch and the store-credit one
     * from onCreate, runs initSearch again.
     */
    @Override
    public void onRetry(String tag) {
        if (tag.equals("SortPopup")) {
            // Retry sort
            showSortDialog();
        } else if (tag.equals("FilterPopup")) {
            // Retry filter
            openFilter();
        } else {
            // Retry main products loading
            initSearch();
        }
    }

    @Override
    public void onInAppButtonClick(HashMap<String, String> extras) {
        NavigationUtils.openFromMap(this, this, extras);
    }
}
