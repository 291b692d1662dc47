/*
 * Switches the visible page inside the R.id.main_fragment_layout container between child
 * fragments, one per page key, using the activity's support fragment manager. onCreate builds the
 * first page with replace and records it in fragmentsByPage. Each later loadFragment call hides
 * currentFragment and then either shows the fragment already mapped to the key or adds a new or
 * reused one, tagged with the key. The static currentPage, currentFragment and the map are shared
 * by every method: each switch writes currentPage first and reassigns currentFragment once the
 * transaction is built, so the next switch hides whatever is on screen. openMyAccount and
 * reopenMyAccount route to the account page and then refresh the home widget, while
 * openMyAccountWith puts an OTP fragment on top.
 */
package com.qualaro.robin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.qualaro.robin.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.ui.about.fragment.AboutFragmentKt;
import com.qualaro.robin.kotlin.ui.contactus.fragment.ContactFragmentKt;
import com.qualaro.robin.kotlin.ui.html.fragment.HtmlFragmentKt;
import com.qualaro.robin.kotlin.ui.login.fragment.LoginFragmentKt;
import com.qualaro.robin.kotlin.ui.login.fragment.OtpFragment;
import com.qualaro.robin.kotlin.ui.notification.fragment.NotificationFragmentKt;
import com.qualaro.widget.view.HomeWidget;

import store.core.model.BottomBarItem;
import app.core.model.AppConfig;
import app.core.model.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MainFragment extends Fragment {
    /**
     * Static, so it is shared by every instance. newInstance, onCreate and loadFragment each
     * overwrite it, and every branch test in this class compares against it.
     */
    public static String currentPage = "";
    /**
     * Reused for every switch. Each branch begins a fresh transaction and only stages hide, show
     * or add on it; the commit happens once, at the end of loadFragment or onCreate.
     */
    FragmentTransaction transaction;
    /**
     * The fragment currently on screen. Every switch hides it first, so it must already be set,
     * which onCreate does, before loadFragment or openMyAccountWith runs.
     */
    Fragment currentFragment;
    /**
     * Built only by onCreate's default branch, holding that first page's handle. It is the only
     * source for getPageWebViews.
     */
    SuperFragment pageFragment;
    /**
     * Holds only the most recent SuperFragment created for a page key that matches no named
     * bottom-bar page. Earlier ones stay reachable only through fragmentsByPage.
     */
    SuperFragment defaultPageFragment;
    MyAccountFragment myAccountFragment;
    LoginFragmentKt loginFragment;
    CartFragmentNew cartFragment;
    /**
     * Replaced by a new SuperFragment on every visit to the collection page.
     */
    SuperFragment collectionFragment;
    WishlistFragment wishlistFragment;
    BlogListFragment blogListFragment;
    NotificationFragmentKt notificationFragment;
    ContactFragmentKt contactFragment;
    SearchFragment searchFragment;
    AboutFragmentKt aboutFragment;
    HtmlFragmentKt htmlFragment;

    OtpFragment otpFragment;

    /**
     * Tells loadFragment to hide otpFragment instead of currentFragment when the account fragment
     * is first added.
     */
    boolean otpAdded = false;

    /**
     * Maps a page key to the fragment last shown for it. A hit with showWithHidden false skips
     * every per-page branch and just shows the stored fragment.
     */
    public Map<String, Fragment> fragmentsByPage = new HashMap<>();

    /**
     * Writes the static currentPage at once and also stores it under "Page", which onCreate reads
     * back. The title and fetchBlogs parameters go nowhere in this method.
     */
    public static MainFragment newInstance(String currentPage, String title, Boolean fetchBlogs) {
        MainFragment fragment = new MainFragment();
        Bundle arguments = new Bundle();
        MainFragment.currentPage = currentPage;
        arguments.putString("Page", currentPage);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Posts the refresh of the static HomeActivity.homeWidget to the UI thread, skipping it when
     * the widget is null. If getActivity() returns null, the resulting exception is caught and
     * printed.
     */
    private void notifyHomeActivity() {
        try {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            HomeWidget homeWidget = HomeActivity.homeWidget;
                            if (homeWidget != null) {
                                homeWidget.refresh();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Branches on the page key. store is read only when a blog list is first built, and
     * bottomBarItem only on the blog branch, so callers such as openMyAccount can pass null.
     * showWithHidden true bypasses the map lookup, so the per-page branch runs again. Any
     * exception is reported and swallowed; if it is thrown before the final commit, nothing staged
     * is applied.
     */
    public void loadFragment(String currentPage, String store, boolean showWithHidden, BottomBarItem bottomBarItem) {
        // Assigned before the try block, so the static holds the requested key even if the switch
        // then fails.
        MainFragment.currentPage = currentPage;
        try {

            //if fragment stored in map

            if (fragmentsByPage.containsKey(currentPage) && !showWithHidden) {
                // Cached path, for example cart to search after search was added once: search is
                // found in the map, and hiding cart and showing search go into one transaction.
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.hide(currentFragment);
                transaction.show(Objects.requireNonNull(fragmentsByPage.get(MainFragment.currentPage)));
                currentFragment = Objects.requireNonNull(fragmentsByPage.get(MainFragment.currentPage));
            }
            //check for an existing cart fragment instance or create a new one
            else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_CART)) {
                // The cart instance is kept across calls and added with the page key as its tag.
                if (cartFragment == null) {
                    cartFragment = new CartFragmentNew();
                }

                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.hide(currentFragment);
                transaction.add(R.id.main_fragment_layout, cartFragment, currentPage);
                currentFragment = cartFragment;
                fragmentsByPage.put(MainFragment.currentPage, cartFragment);
            }
            //check for an existing myaccount fragment instance or else create a new one; login is always created anew
            else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_MY_ACCOUNT)) {
                // The session decides the target: a logged-in user gets the account fragment,
                // otherwise a login fragment fills the same page key.
                if (UserSession.getCurrentUser() != null) {
                    if (myAccountFragment == null) {
                        myAccountFragment = MyAccountFragment.newInstance(this);
                    }

                    transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                    // The account fragment is shown when already attached, which happens when
                    // reopenMyAccount runs after an earlier add, so it is not added a second time.
                    if (myAccountFragment.isAdded()) {
                        transaction.hide(currentFragment).show(myAccountFragment);
                    } else {
                        // After openMyAccountWith the OTP fragment is what is on screen, so it is
                        // hidden instead. This class never clears otpAdded once it is set.
                        if (otpAdded) {
                            transaction.hide(otpFragment).add(R.id.main_fragment_layout, myAccountFragment, currentPage);
                        } else {
                            transaction.hide(currentFragment).add(R.id.main_fragment_layout, myAccountFragment, currentPage);
                        }
                    }
                    // The account fragment becomes currentFragment in every sub-case, including
                    // when the OTP fragment was the one hidden.
                    currentFragment = myAccountFragment;
                    fragmentsByPage.put(MainFragment.currentPage, myAccountFragment);
                } else {
                    // Receives this container, so the login fragment can call back into it, for
                    // example through openMyAccountWith or reopenMyAccount.
                    loginFragment = LoginFragmentKt.Companion.newInstance(AppConfig.BOTTOM_BAR_MY_ACCOUNT, this, true);
                    transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                    if (loginFragment.isAdded()) {
                        transaction.hide(currentFragment).show(loginFragment);
                    } else {
                        transaction.hide(currentFragment).add(R.id.main_fragment_layout, loginFragment, currentPage);
                    }
                    currentFragment = loginFragment;
                    // The map entry for the account key now points at the login fragment. Only a
                    // call with showWithHidden true re-checks the session and replaces it.
                    fragmentsByPage.put(MainFragment.currentPage, loginFragment);
                }

            }
            //check for an existing wishlist fragment instance or else create a new one
            else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_WISH_LIST) || MainFragment.currentPage.equalsIgnoreCase(AppConfig.BOTTOM_BAR_WISHLIST)) {
                if (wishlistFragment == null) {
                    wishlistFragment = new WishlistFragment();
                }
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.hide(currentFragment);
                transaction.add(R.id.main_fragment_layout, wishlistFragment, currentPage);
                currentFragment = wishlistFragment;
                fragmentsByPage.put(MainFragment.currentPage, wishlistFragment);
            }
            //check for an existing notification fragment instance or else create a new one
            else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_NOTIFICATION)) {
                if (notificationFragment == null)
                    notificationFragment = new NotificationFragmentKt();
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.hide(currentFragment).add(R.id.main_fragment_layout, notificationFragment, currentPage);
                currentFragment = notificationFragment;
                fragmentsByPage.put(MainFragment.currentPage, notificationFragment);
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_BLOG)) {
                //webview blogs show the blog url, others the blog list
                if (bottomBarItem.blog_type.equals("webview")) {
                    if (htmlFragment == null) {
                        // Created once from the first item's blog_url. Later calls reuse this
                        // instance without passing a new URL.
                        htmlFragment = HtmlFragmentKt.newInstance(bottomBarItem.blog_url);
                    }
                    transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                    transaction.hide(currentFragment).add(R.id.main_fragment_layout, htmlFragment, currentPage);
                    currentFragment = htmlFragment;
                    fragmentsByPage.put(MainFragment.currentPage, htmlFragment);
                } else {
                    if (blogListFragment == null) {
                        // The store value reaches the blog list only on this first creation.
                        blogListFragment = BlogListFragment.newInstance(store);
                    }
                    transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();

                    transaction.hide(currentFragment).add(R.id.main_fragment_layout, blogListFragment, currentPage);
                    currentFragment = blogListFragment;
                    fragmentsByPage.put(MainFragment.currentPage, blogListFragment);
                }
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_CONTACT)) {
                if (contactFragment == null)
                    contactFragment = new ContactFragmentKt();
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.hide(currentFragment).add(R.id.main_fragment_layout, contactFragment, currentPage);
                currentFragment = contactFragment;
                fragmentsByPage.put(MainFragment.currentPage, contactFragment);
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_SEARCH)) {
                if (searchFragment == null)
                    searchFragment = new SearchFragment();
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.hide(currentFragment).add(R.id.main_fragment_layout, searchFragment, currentPage);
                currentFragment = searchFragment;
                fragmentsByPage.put(MainFragment.currentPage, searchFragment);
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_ABOUT)) {
                // The transaction is begun before the about fragment is created. Nothing is staged
                // until the add below, so this order changes nothing.
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragmentKt();
                }
                transaction.hide(currentFragment).add(R.id.main_fragment_layout, aboutFragment, currentPage);
                currentFragment = aboutFragment;
                fragmentsByPage.put(MainFragment.currentPage, aboutFragment);
            }
            //always create a new collection fragment
            else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_COLLECTION)) {
                // Each visit builds a new fragment whose page_handle argument is the page key, and
                // the map entry is overwritten with it.
                collectionFragment = new SuperFragment();
                Bundle args = new Bundle();
                args.putString("page_handle", currentPage);
                collectionFragment.setArguments(args);
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.hide(currentFragment).add(R.id.main_fragment_layout, collectionFragment, currentPage);
                currentFragment = collectionFragment;

                fragmentsByPage.put(MainFragment.currentPage, collectionFragment);
            } else {
                // pageFragment is assigned only in onCreate's default branch. It is shown for its
                // own page; any other page gets a new fragment with this page as its handle.
                if (pageFragment == null || !currentPage.equals(pageFragment.getArguments().getString("page_handle"))) {
                    defaultPageFragment = new SuperFragment();
                    Bundle args = new Bundle();
                    args.putString("page_handle", currentPage);
                    defaultPageFragment.setArguments(args);
                    transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                    transaction.hide(currentFragment).add(R.id.main_fragment_layout, defaultPageFragment, currentPage);
                    currentFragment = defaultPageFragment;
                    fragmentsByPage.put(MainFragment.currentPage, defaultPageFragment);
                } else {
                    transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                    transaction.hide(currentFragment).show(pageFragment);
                    currentFragment = pageFragment;
                    fragmentsByPage.put(MainFragment.currentPage, pageFragment);
                }
            }

            // The single commit for every branch above, since each branch only staged its changes.
            transaction.commit();
        } catch (Exception e) {
            // Failures are reported through the application helper with false as the second
            // argument and also printed.
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }


    }

    /**
     * Passes showWithHidden true, so the session check in the account branch runs even when the
     * key is already mapped. The null bottomBarItem is never read on that branch. The widget
     * refresh follows the switch.
     */
    public void openMyAccount() {
        try {
            loadFragment(AppConfig.BOTTOM_BAR_MY_ACCOUNT, "", true, null);
            notifyHomeActivity();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * The parameter currentPage is used only as the tag; it shadows the static field, which stays
     * unchanged. The OTP fragment becomes currentFragment, so the next page hides it. otpAdded
     * turns true only after the commit call returns, so it stays unchanged if the transaction
     * throws.
     */
    public void openMyAccountWith(OtpFragment otpFragment, String currentPage) {
        try {
            // Kept in the field so a later loadFragment can hide this same instance.
            this.otpFragment = otpFragment;
            transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
            transaction.hide(currentFragment).add(R.id.main_fragment_layout, this.otpFragment, currentPage);
            transaction.commit();
            currentFragment = this.otpFragment;
            otpAdded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the first page synchronously, before the view exists, from the key held in the
        // static field.
        super.onCreate(savedInstanceState);
        try {
            // Without arguments, the static keeps whatever value a caller or another instance last
            // wrote.
            if (getArguments() != null)
                currentPage = getArguments().getString("Page");

            // The first setup uses replace instead of hide/add, clearing whatever the container
            // held. The page goes into fragmentsByPage below, so loadFragment shows it again
            // instead of adding it a second time; the account page is still rebuilt there to
            // match the session.
            if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_CART)) {
                cartFragment = new CartFragmentNew();
                // Cart, wishlist and notification get the manager through getActivity() directly,
                // without the FragmentActivity cast the other branches use.
                transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, cartFragment);
                currentFragment = cartFragment;
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_MY_ACCOUNT)) {
                if (UserSession.getCurrentUser() != null) {
                    // Each onCreate builds a new account or login fragment, whichever the session
                    // allows, without checking the fields first.
                    myAccountFragment = MyAccountFragment.newInstance(this);
                    transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, myAccountFragment);
                    currentFragment = myAccountFragment;
                } else {
                    loginFragment = LoginFragmentKt.Companion.newInstance(AppConfig.BOTTOM_BAR_MY_ACCOUNT, this, true);
                    transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, loginFragment);
                    currentFragment = loginFragment;
                }
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_WISH_LIST) || MainFragment.currentPage.equalsIgnoreCase(AppConfig.BOTTOM_BAR_WISHLIST)) {
                wishlistFragment = new WishlistFragment();
                transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, wishlistFragment);
                currentFragment = wishlistFragment;
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_NOTIFICATION)) {
                notificationFragment = new NotificationFragmentKt();
                transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, notificationFragment);
                currentFragment = notificationFragment;
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_BLOG)) {
                //webview blogs show the blog url, others the blog list
                if (AppConfig.bottomBarAttribute != null && AppConfig.bottomBarAttribute.blog_type.equals("webview")) {
                    if (htmlFragment == null) {
                        htmlFragment = HtmlFragmentKt.newInstance(AppConfig.bottomBarAttribute.blog_url);
                    }
                    transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, htmlFragment);
                    currentFragment = htmlFragment;
                } else {
                    // Built with the no-argument constructor, so no store value is passed as it is
                    // in loadFragment.
                    blogListFragment = new BlogListFragment();
                    transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_fragment_layout, blogListFragment);
                    currentFragment = blogListFragment;
                }
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_CONTACT)) {
                contactFragment = new ContactFragmentKt();
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, contactFragment);
                currentFragment = contactFragment;
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_SEARCH)) {
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                searchFragment = new SearchFragment();
                transaction.replace(R.id.main_fragment_layout, searchFragment);
                currentFragment = searchFragment;
            } else if (MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_ABOUT)) {
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                aboutFragment = new AboutFragmentKt();
                transaction.replace(R.id.main_fragment_layout, aboutFragment);
                currentFragment = aboutFragment;
            } else {
                // The default page becomes pageFragment, carrying the key as page_handle. Later
                // loadFragment calls compare against this handle.
                pageFragment = new SuperFragment();
                Bundle args = new Bundle();
                args.putString("page_handle", currentPage);
                pageFragment.setArguments(args);
                transaction = ((FragmentActivity) Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_fragment_layout, pageFragment);
                currentFragment = pageFragment;
            }
            if (!MainFragment.currentPage.equals(AppConfig.BOTTOM_BAR_MY_ACCOUNT))
                fragmentsByPage.put(MainFragment.currentPage, currentFragment);
            // If getActivity() returns null, the exception is thrown before this commit, then
            // caught and reported, and currentFragment may stay unset.
            transaction.commit();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, because the fragment framework itself attaches the returned view
        // to the container.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns pageFragment's own webViews list, or a new empty list when pageFragment is null or
     * reading the list throws. Fragments created later for other keys, such as
     * defaultPageFragment, are not included.
     */
    public ArrayList<WebView> getPageWebViews() {

        try {
            if (pageFragment != null) {
                return pageFragment.webViews;
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Runs the same steps as openMyAccount: a forced account switch that re-checks the session,
     * then the widget refresh.
     */
    public void reopenMyAccount() {
        try {
            loadFragment(AppConfig.BOTTOM_BAR_MY_ACCOUNT, "", true, null);
            notifyHomeActivity();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }
}
