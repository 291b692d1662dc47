/*
 * Shows the shopper's wishlist in one of two modes, chosen by the page config's get_from_api flag:
 * a list backed by the product adapter, or a product grid filled by an API lookup of the stored
 * product IDs. Each resume reloads the data. It uses the wishlist service when that feature is on
 * and a user is signed in, and the local database otherwise. A remote load merges the server's
 * products into the local store before they are shown. Removals go through the service or the
 * store, then update the list and analytics. loadPageConfig must run before onResume, because it
 * sets the mode flag that onResume branches on.
 */
package com.qualaro.robin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.adapter.ProductListAdapter;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.analytics.clevertap.CleverTapHelper;
import com.qualaro.robin.kotlin.labels.CartLabels;
import com.qualaro.robin.kotlin.labels.AppStrings;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.other.FontTextView;

import services.EventTracker;
import services.WishlistApi;
import app.data.model.Product;
import app.core.model.AppConfig;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
 * WISHLIST PAGE - Fragment showing the user's wishlist.
 */
public class WishlistFragment extends Fragment {

    /**
     * Backs favoriteListView in list mode; its remove listener is attached in showProducts.
     */
    ProductListAdapter adapter;
    FontTextView emptyTitleText, emptyDescriptionText, startShopText;
    LinearLayout actionBarLayout , wishlistActionBarLayout, emptyLayout;
    RelativeLayout loadingLayout;
    /**
     * wishlistGrid is filled in grid mode and favoriteListView in list mode.
     */
    ProductGridView wishlistGrid, favoriteListView;
    FloatingActionButton shareButton;
    Activity activity;
    Context context;
    DatabaseHelper wishlistStore;
    /**
     * List-mode data; the positions from list clicks and removals index straight into it.
     */
    List<Product> wishlistProducts;
    ImageView emptyImage;
    /**
     * Set only by a successful remote load, which is also where the share button is made visible.
     */
    String shareText = "";
    /**
     * Grid-mode switch, read from the config's get_from_api key in applyPageConfig; false keeps
     * list mode.
     */
    boolean getFromApi = false;
    /**
     * Grid-mode data; it is created in onCreate, so the load task and the grid click handler find
     * a list even before the first load.
     */
    List<Product> gridItems = null;

    /*
     * onAttach : Called before onCreate.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /*
     * onCreate : Stores the host activity and context for the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = this.getActivity();
        context = this.getContext();
        // gridItems is only cleared and refilled after this, so the grid keeps working with one
        // list instance.
        gridItems = new ArrayList<>();

        super.onCreate(savedInstanceState);
    }

    /*
     * onCreate View : Initialize all the view Item of the Fragment and return its view object.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_wishlist, container, false);
        favoriteListView = (ProductGridView) fragView.findViewById(R.id.favlist);
        loadingLayout = (RelativeLayout) fragView.findViewById(R.id.rlWishList);
        emptyLayout = (LinearLayout) fragView.findViewById(R.id.empty_fav_layout);
        startShopText = (FontTextView) fragView.findViewById(R.id.tv_startshop);
        emptyImage = (ImageView) fragView.findViewById(R.id.empty_wishlist_imageview);
        emptyTitleText = (FontTextView) fragView.findViewById(R.id.tvEmptyWishlistTitle);
        emptyDescriptionText = (FontTextView) fragView.findViewById(R.id.tvEmptyWishlistDescription);

        actionBarLayout = (LinearLayout) fragView.findViewById(R.id.actionbar_layout);
        wishlistActionBarLayout = (LinearLayout) fragView.findViewById(R.id.wishlist_actionbar_layout);

        wishlistGrid = (ProductGridView) fragView.findViewById(R.id.wishlist_grid_view);

        adapter = new ProductListAdapter(context, getActivity());
        wishlistStore = new DatabaseHelper(context);
        wishlistProducts = new ArrayList<Product>();

        shareButton = (FloatingActionButton) fragView.findViewById(R.id.fabShare);

        Intent intent = activity.getIntent();
        if(intent.hasExtra("source")){
            intent.getStringExtra("source");
        }

        // Must come after wishlistGrid is looked up, since the config is handed on to it, and
        // before onResume, which reads getFromApi.
        loadPageConfig();

        // A failure to prepare the database is reported and setup continues.
        try {
            wishlistStore.prepareDatabase();
        } catch (IOException e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        favoriteListView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        // Each label comes from fetchTranslation, with a bundled string resource as the second
        // argument; on any failure the layout's own text stays.
        try {
            emptyTitleText.setText(StringUtils.fetchTranslation(AppStrings.INSTANCE.emptyWishlistTitleKey(), this.getResources().getString(R.string.empty_wishlist_title)));
            emptyDescriptionText.setText(StringUtils.fetchTranslation(AppStrings.INSTANCE.emptyWishlistDescriptionKey(), this.getResources().getString(R.string.empty_wishlist_description)));
            startShopText.setText(StringUtils.fetchTranslation(CartLabels.INSTANCE.emptyCartActionKey(), this.getResources().getString(R.string.empty_cart_action_text)));
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        startShopText.setOnClickListener(view -> onStartShopClick(view));

        // On a dark toolbar the share button takes the toolbar content color, otherwise the
        // primary color; both are color strings parsed by Color.parseColor.
        if (StoreUiHelper.isToolbarColorDark()) {
            shareButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR)));
        } else {
            shareButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.PRIMARY_COLOR)));
        }

        shareButton.setOnClickListener(view -> onShareClick(view));

        return fragView;
    }

    /*
     * onResume : Called to load the wishlist whenever a fragment is opened
     */
    @Override
    public void onResume() {
        super.onResume();

        Analytics.trackScreen("Wishlist", activity);

        // List mode loads straight away. Grid mode goes through refreshWishlist, which also
        // switches the action bars and attaches the grid listeners.
        if(!getFromApi) {
            if (FeatureFlags.isWishlistEnabled && UserSession.getCurrentUser() != null) {
                loadRemoteWishlist();
            } else {
                loadLocalWishlist();
            }
        }else{
            refreshWishlist(getFromApi);
            if(wishlistGrid!=null) {
                wishlistGrid.refresh();
            }
        }

       // The cart badge is refreshed on every resume, whichever mode loaded.
       StoreUiHelper.updateCartBadge(context, activity);
    }

    /*
     * onDetach : Activites called when the fragment view disconnected from the parent view
     * or activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /*
     * onHiddenChanged : Activites called when the fragment
     * view hidden status changed
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding and showing a fragment does not run onResume, so showing it again calls onResume
        // directly to rerun the same reload.
        if (!hidden){
            onResume();
        }
        super.onHiddenChanged(hidden);
    }

    /*
     * LOAD WISHLIST : This is where we load the wish list , either via the remote API call
     * we initiate or locally stored wishlist.
     */

    public class WishlistLoadTask extends AsyncTask<String, Integer, Void> {
        JSONObject response;
        List<Product> products = new ArrayList<Product>();
        String productIds = "";

        /**
         * productIds is the comma-joined list built by fetchProductsByIds.
         */
        public WishlistLoadTask(String productIds) {
            this.productIds = productIds;
        }

        /**
         * Runs off the main thread. gridItems is emptied and refilled in onPostExecute on the
         * main thread. A null response or a thrown exception leaves products empty, which leads to
         * the empty state.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                response = ApiClient.fetchWishlistJson(productIds);

                products.clear();
                if (response != null) {
                    products = ProductParser.parseProducts(response);
                } else {
                    products = new ArrayList<>();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void feed) {

            // products can be null only if parseProducts returns null; that case is handled the
            // same way as an empty list.
            if (products != null) {
                if (products.size() > 0) {
                    favoriteListView.setVisibility(View.GONE);
                    gridItems.clear();
                    gridItems.addAll(products);
                    showGridView();
                } else {
                    showEmptyState();
                }
            } else {
                showEmptyState();
            }
        }
    }

    /**
     * Switches the screen to the grid. It hides the list, the empty state and the loader, shows
     * the grid, and picks 4 columns on a tablet or 2 otherwise.
     */
    private void showGridView() {
        try {
            favoriteListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            wishlistGrid.setVisibility(View.VISIBLE);
            wishlistGrid.enableHeaderPadding = true;
            loadingLayout.setVisibility(View.GONE);

            if (StoreUiHelper.isTablet(getActivity())) {
                wishlistGrid.desiredColumns = 4;
            } else {
                wishlistGrid.desiredColumns = 2;
            }
            // new Handler() binds to the calling thread's looper, here the main thread from
            // onPostExecute. renderGrid therefore runs as a later message, after this call returns
            // and the settings above are in place.
            Handler handler = new Handler();
            handler.postDelayed(() -> renderGrid(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the store is empty, so the grid keeps whatever it showed before.
     */
    private void fetchProductsByIds(){
        if(this.wishlistStore.hasItems()) {
            List<Product> products = CartHelper.getWishlist(this.wishlistStore);
            String joinedProductIds = "";
            // For stored IDs 11, 22 and 33 the loop builds "11,22,33": the first ID is added bare
            // and each later one with a leading comma.
            for (int i = 0; i < products.size(); i++) {
                if (i == 0) {
                    joinedProductIds = joinedProductIds.concat(products.get(i).productID);
                } else {
                    joinedProductIds = joinedProductIds.concat("," + products.get(i).productID);
                }
            }

            WishlistLoadTask wishlistLoadTask = new WishlistLoadTask(joinedProductIds);
            // The task fetches and parses off the main thread, then fills the grid in
            // onPostExecute.
            wishlistLoadTask.execute();
        }
    }

    /**
     * Acts only when getFromApi is true. A signed-in shopper with the wishlist feature gets the
     * remote load, which in grid mode ends in fetchProductsByIds; everyone else goes to
     * fetchProductsByIds directly.
     */
    private void refreshWishlist(boolean getFromApi){
        if(getFromApi){
            toggleActionBar(getFromApi);
            if (FeatureFlags.isWishlistEnabled && UserSession.getCurrentUser() != null) {
                loadRemoteWishlist();
            } else {
                fetchProductsByIds();
            }

            // The grid listeners are attached again on each grid-mode resume.
            setupGridListeners();
        }
    }

    /**
     * true hides the empty layout and the general action bar and shows the wishlist action bar;
     * false shows the general bar and hides the wishlist one.
     */
    private void toggleActionBar(boolean getFromApi){
        if(getFromApi){
            emptyLayout.setVisibility(View.GONE);
            actionBarLayout.setVisibility(View.GONE);
            wishlistActionBarLayout.setVisibility(View.VISIBLE);
        }else{
            actionBarLayout.setVisibility(View.VISIBLE);
            wishlistActionBarLayout.setVisibility(View.GONE);
        }
    }

    private void setupGridListeners(){
        wishlistGrid.setOnItemClickedListener(new ProductGridView.OnItemClickedListener() {
            @Override
            public void onItemClicked(int position) {
                // position indexes gridItems, the list the grid was rendered from.
                Product product =  gridItems.get(position);
                // Grid clicks pass the source label "Search Results", while list clicks pass
                // "Wishlist".
                NavigationUtils.openProductDetails(getActivity(), product.productID, "Search Results");
            }

            // Each cart-related callback only refreshes the cart badge.
            @Override
            public void onCartUpdated(int position) {
                StoreUiHelper.updateCartBadge(getActivity(), getActivity());
            }

            @Override
            public void onProductCartUpdated(Product product, boolean isFavorite) {

                StoreUiHelper.updateCartBadge(getActivity(), getActivity());
            }

            @Override
            public void onProductEvent(Product product) {

            }

            @Override
            public void onItemEvent(int position) {

            }

            @Override
            public void onReloadRequested(int position) {
                // A reload request reruns the ID lookup, which refills gridItems from the stored
                // IDs.
                fetchProductsByIds();
            }

            @Override
            public void onItemCartUpdated(int position) {
                StoreUiHelper.updateCartBadge(getActivity(), getActivity());
            }
        });

        wishlistGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    /**
     * Prefers the wishlist_page entry and falls back to search-results-page. With neither entry,
     * getFromApi stays false and list mode is used; parse errors are only printed.
     */
    private void loadPageConfig() {
        try {
            if (AppConfig.DEFAULT_PAGES_JSON.has("wishlist_page")) {
                applyPageConfig(AppConfig.DEFAULT_PAGES_JSON.getJSONObject("wishlist_page"));
            } else if (AppConfig.DEFAULT_PAGES_JSON.has("search-results-page")) {
                applyPageConfig(AppConfig.DEFAULT_PAGES_JSON.getJSONObject("search-results-page"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void renderGrid() {

        // Renders the shared gridItems list with the layout name "Grid".
        wishlistGrid.renderProducts(gridItems, "Grid");
    }

    /*
     * onItemClick : Called when a product is clicked from product list.
     * This callback redirects the app to Product Details page.
     */
    private void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
        // position comes from favoriteListView, whose adapter was given wishlistProducts, so the
        // two must stay in step.
        NavigationUtils.openProductDetails(context, wishlistProducts.get(position).productID, "Wishlist");
    }

    private void onStartShopClick(View view) {
        // With the bottom bar shown and a HomeActivity host, the home tab is selected in place; in
        // every other case a new HomeActivity is started.
        if (HomeActivity.showBottomBar) {
            try {
                if (context instanceof HomeActivity) {
                    ((HomeActivity) context).selectHomeTab();
                } else {
                    startActivity(new Intent(context, HomeActivity.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivity(new Intent(context, HomeActivity.class));
        }
    }

    /*
     * onShareClick : Whenever the share button is clicked a share intent is created and
     * the wishlist share text is shared with other apps via that intent.
     */
    private void onShareClick(View view) {
        shareWishlist();
    }

    /*
     * REMOVE FROM WISHLIST : It is passed as a listener to the Product List Adapter
     * to listen for a liked/unliked item.
     * Whenver an item is removed from the Wishlist Fragment it is called to update the local
     * storage and closed the loop.
     */

    private void removeFromWishlist(Product product, int position) {
        // remote wishlist
        if (FeatureFlags.isWishlistEnabled && UserSession.getCurrentUser() != null) {

            // In remote mode the store change and the toast wait for the service's success
            // callback, and a failure leaves the store as it was.
            WishlistApi.removeProduct(product.getProductID(), null, new WishlistApi.RemoveCallback() {
                @Override
                public void success() {
                    CartHelper.removeFromWishlist(product.getProductID(), wishlistStore);
                    StoreUiHelper.showToast(activity, StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistRemovedKey(), getResources().getString(R.string.item_removed_wishlist)));
                }

                @Override
                public void failure() {
                }
            });

        } else {
            // local wishlist
            CartHelper.removeFromWishlist(product.getProductID(), wishlistStore);
            StoreUiHelper.showToast(activity, StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistRemovedKey(), getResources().getString(R.string.item_removed_wishlist)));
        }

        // Track analytics event for item removed from wishlist.
        CartEventLogger.logRemoveFromWishlist(product, activity);

        // If put throws, the event is still sent with whatever fields were added before the
        // failure.
        JSONObject appEvent = new JSONObject();
        try {
            appEvent.put("Name", product.getName());
            appEvent.put("App Name", AppConfig.APP_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Analytics.trackEvent("Removed From Wishlist", appEvent, activity);

        // The extra analytics push needs both the app-level switch and the feature flag.
        if(AppConfig.IS_CLEVERTAP_ENABLED && FeatureFlags.cleverTapEnabled){
            CleverTapHelper.CleverTapClient client = CleverTapHelper.client;
            client.pushProductEvent(context, client.getRemovedFromWishlistEventName(), product);
        }

        // position must be a valid index into wishlistProducts. Removing the only remaining item
        // takes the size from 1 to 0 and switches to the empty state.
        wishlistProducts.remove(position);
        adapter.notifyDataSetChanged();

        if (wishlistProducts.size() == 0) {
            showEmptyState();
        }
    }


    /*
     * OTHER UTILITY METHODS
     */
    // Takes in the JSON from pages API and populates fields.
    private void applyPageConfig(JSONObject pageConfig) {
        if (pageConfig != null) {
            try {
                JSONObject config = pageConfig.getJSONObject("config");
                // These values are read but not used.
                if (pageConfig.getJSONObject("config").has("show_plus_minus"))
                    config.getBoolean("show_plus_minus");
                if (pageConfig.getJSONObject("config").has("center_contents"))
                    config.getBoolean("center_contents");
                if (pageConfig.getJSONObject("config").has("show_vendor"))
                    config.getBoolean("show_vendor");
                if (pageConfig.getJSONObject("config").has("show_subtitle"))
                    config.getBoolean("show_subtitle");
                // get_from_api is the one key in this group that changes behavior: it sets the
                // grid-mode flag that onResume reads.
                if (pageConfig.getJSONObject("config").has("get_from_api"))
                    getFromApi = config.getBoolean("get_from_api");

                // relatedProductsEnabled is a shared flag, and a config without the key resets it
                // to false. hideOutOfStockProducts instead keeps its earlier value when its key is
                // absent.
                if (config.has("related_products_enabled")) {
                    FeatureFlags.relatedProductsEnabled = config.getBoolean("related_products_enabled");
                }else{
                    FeatureFlags.relatedProductsEnabled = false;
                }

                if (config.has("hideOutOfStock")) {
                    FeatureFlags.hideOutOfStockProducts = config.getBoolean("hideOutOfStock");
                }

                wishlistGrid.applyConfig(config, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the list, the grid and the loader, then loads an empty-state image when one is
     * configured.
     */
    private void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);
        favoriteListView.setVisibility(View.GONE);
        wishlistGrid.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);

        try {
            if (AppConfig.ImageConfig.EMPTY_WISHLIST_URL.length() > 0) {
                Glide.with(this)
                        .load(AppConfig.ImageConfig.EMPTY_WISHLIST_URL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(emptyImage);
            }

            // When both image URLs are set, this second request targets the same view and Glide
            // replaces the first one, so EMPTY_STATE_WISHLIST_PAGE is the image shown.
            if (!AppConfig.EMPTY_STATE_WISHLIST_PAGE.isEmpty()) {
                Glide.with(this)
                        .load(AppConfig.EMPTY_STATE_WISHLIST_PAGE)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(emptyImage);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    private void shareWishlist() {
        try {
            // Tracking has its own try block, so a tracking failure still lets the share sheet
            // open.
            try {
                EventTracker.trackEvent("share_wishlist");
            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Intent.createChooser lets the shopper pick the target app, under a title from the
            // share_via_text resource.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via_text)));
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * When the store is empty nothing changes here, so the screen keeps what it showed before.
     */
    private void loadLocalWishlist() {
        // get the list of favorites from store and show the list

        if (wishlistStore.hasItems()) {
            // The cast requires CartHelper.getWishlist to return an ArrayList.
            wishlistProducts = (ArrayList<Product>) CartHelper.getWishlist(wishlistStore);
            showProducts();
        }
    }

    public void loadRemoteWishlist() {

        // The loader stays visible until showProducts, showGridView or showEmptyState hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        WishlistApi.fetchWishlist(new WishlistApi.WishlistCallback() {

            @Override
            public void onSuccess(ArrayList<Product> products, String shareText) {
                shareButton.setVisibility(View.VISIBLE);
                try {

                    WishlistFragment.this.shareText = shareText;

                    ArrayList<Product> newProducts = new ArrayList<Product>();
                    // Merges with the local store: stored products come first in their order, then
                    // the server products not already stored are appended and also saved. For
                    // example, with stored A,B and server b,C, b matches B ignoring case and is
                    // dropped; the result is A,B,C and only C is added to the store.
                    ArrayList<Product> oldProducts = (ArrayList<Product>) CartHelper.getWishlist(wishlistStore);

                    if (oldProducts.size() > 0) {

                        newProducts.addAll(oldProducts);

                        for (int i = 0; i < oldProducts.size(); i++) {
                            for (int j = 0; j < products.size(); j++) {
                                if (oldProducts.get(i).getProductID().equalsIgnoreCase(products.get(j).getProductID())) {
                                    products.remove(j);
                                }
                            }
                        }

                        newProducts.addAll(products);

                        for (int i = 0; i < products.size(); i++) {
                            CartHelper.addToWishlist(products.get(i), wishlistStore);
                        }

                        wishlistProducts = newProducts;
                    } else {
                        // With an empty store, the server list is shown as it came and each of its
                        // products is saved locally.
                        wishlistProducts = products;
                        for (int i = 0; i < products.size(); i++) {
                            CartHelper.addToWishlist(products.get(i), wishlistStore);
                        }
                    }

                }catch(Exception e){
                    MyApplicationKt.reportException(e, false);
                    e.printStackTrace();
                }

                // In grid mode the grid is filled as for a signed-out shopper: the products of the
                // stored IDs, which now include the server's.
                if(!getFromApi) {
                    showProducts();
                } else if (wishlistStore.hasItems()) {
                    fetchProductsByIds();
                } else {
                    showEmptyState();
                }
            }

            @Override
            public void onFailure() {
                if(!getFromApi) {
                    loadLocalWishlist();
                }
            }
        });
    }

    public void showProducts()
    {
        try {
            // Set listener for removing items from the wishlist.
            adapter.setOnRemoveListener((product, pos) -> removeFromWishlist(product, pos));

            // If we have products to show in the list, update
            // the adapter with these values and notifyDataSetChanged.
            // If no products are found, show the empty state.
            if (wishlistProducts.size() > 0) {
                adapter.setItems(wishlistProducts);
                // The adapter is set on the list on each call, and the loader is hidden below in
                // both branches.
                favoriteListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                emptyLayout.setVisibility(View.GONE);
                favoriteListView.setVisibility(View.VISIBLE);
            } else {
                showEmptyState();
            }

            loadingLayout.setVisibility(View.GONE);

        }catch(Exception e){
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

}
