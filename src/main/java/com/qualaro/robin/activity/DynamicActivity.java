/*
 * Hosts a configurable page, named by the "page" intent extra, inside a MainFragment. onCreate
 * picks the toolbar: fixed titles for "cart" and "wishlist", or else a PageConfig loaded through
 * ProductParser2. That config's title and flag JSON set the toolbar title and decide which buttons
 * show. onResume logs the screen and replaces the fragment each time the activity resumes.
 * onBackPressed returns to HomeActivity when the optional "source" extra says the page came from a
 * notification.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

import app.core.model.PageConfig;

import org.json.JSONObject;

public class DynamicActivity extends LocalizationActivity{

    Intent intent;
    FragmentTransaction transaction;
    PageConfig pageInfo;
    MainFragment mainFragment;
    String pageTitle;
    /**
     * Starts as an empty string so the equalsIgnoreCase call in onBackPressed still works when no
     * "source" extra is given.
     */
    String source ="";
    String pageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic);
        Toolbar toolbar = findViewById(R.id.toolbar);
        intent =getIntent();
        if (intent.hasExtra(("source"))){
            source= intent.getStringExtra("source");
        }
        // A "page" extra is required: without it pageName is null and the equals calls below throw
        // NullPointerException.
        pageName = intent.getStringExtra("page");

        // Cart and wishlist get fixed titles and never load a PageConfig, so pageInfo stays null
        // for them and applyToolbarFlags is not called.
        if(pageName.equals("cart")|| pageName.equals("wishlist")){
            if(pageName.equals("cart")){
                StoreUiHelper.setupToolbar(this, "My Cart");
                pageTitle ="My Cart";
            }
            else if(pageName.equals("wishlist")){
                StoreUiHelper.setupToolbar(this, "Wishlist");
                pageTitle ="Wishlist";
            }
        }
        else {
              // If loading throws, pageInfo stays this empty object and pageTitle stays null; the
              // error is reported and the activity carries on.
              pageInfo = new PageConfig();
            try {
                pageInfo = ProductParser2.loadPageConfig(pageName);
                setPageInfo(pageInfo);
                StoreUiHelper.setupToolbar(this, pageInfo.getPageTitle());
                pageTitle = pageInfo.getPageTitle();
                // Runs after pageInfo is set, because it reads the toolbar flags from it.
                applyToolbarFlags();
            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }
        }
        // Runs for every page type, cart and wishlist included.
        StoreUiHelper.updateCartBadge(this, this);
    }

    /**
     * Wires the search and wishlist buttons, then makes visible each of the four views whose flag
     * is true; a view whose flag is false keeps its layout visibility. A missing "flags" object or
     * key throws JSONException, which is caught and reported. Flags after the missing one are then
     * not applied: if "cart" is missing, the account view may already be shown, but search and
     * wishlist stay as they were.
     */
    private void applyToolbarFlags(){

        try {
            FrameLayout cartbuttonLayout= findViewById(R.id.cartButtonLayout);
            ImageButton searchButton = findViewById(R.id.searchButton);
            ImageButton wishlist = findViewById(R.id.wishlistButton);
            ImageButton login = findViewById(R.id.loginButton);
            FrameLayout myAccount= findViewById(R.id.myaccount_layout);

            searchButton.setOnClickListener((v) -> openSearch(v));
            wishlist.setOnClickListener((v) -> openWishlist(v));

            JSONObject flags = pageInfo.getToolbarProperties().getJSONObject("flags");

            if (flags.getBoolean("account")){myAccount.setVisibility(View.VISIBLE);};
            if (flags.getBoolean("cart")){cartbuttonLayout.setVisibility(View.VISIBLE);};
            if (flags.getBoolean("search")){searchButton.setVisibility(View.VISIBLE);};
            if (flags.getBoolean("wishlist")){ wishlist.setVisibility(View.VISIBLE);};
        }  catch (Exception e) {
           MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

    }

    private void openSearch(View view){
        Intent search = new Intent(this, SearchActivity.class);
        startActivity(search);
    }

    private void openWishlist(View view){
        Intent wishlist = new Intent(this, WishlistActivity.class);
        startActivity(wishlist);
    }

    public PageConfig getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageConfig info) {
        this.pageInfo = info;
    }

    @Override
    public void onBackPressed() {
        // A page opened from a notification goes to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP,
        // which brings an existing HomeActivity to the front and removes activities above it,
        // instead of doing a plain back.
        if (source.equalsIgnoreCase("Notification")){
            Intent intent = new Intent(DynamicActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            super.onBackPressed();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // pageTitle is null here if the page config failed to load.
        Analytics.trackScreen(pageTitle, this);
        // A new MainFragment replaces the old one on every resume, so coming back to this screen
        // rebuilds the page from pageName with fresh fragment state.
        mainFragment = MainFragment.newInstance(pageName, "", false);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.dynamic_fragment, mainFragment);
        transaction.commit();
    }
}
