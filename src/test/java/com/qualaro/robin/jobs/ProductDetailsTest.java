/*
 * Drives the product page under Robolectric against backends started once per class, checking what
 * a shopper sees and what reaches the cart, the wishlist and the started intents. Most tests open
 * the home page with home() and go to a product with open(), then tap views and assert on visible
 * texts, toasts, dialogs and the next started activity read through next(). Store flags are
 * switched on per test through StoreSettings.flag and put back by restore() after each test, so no
 * flag carries into a later test. Helpers firstWithId, firstOfClass and sheet search the view tree
 * or the fragment managers for views and sheets the tests have no direct handle on.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.ViewIds;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SizeChartActivity;
import com.qualaro.robin.kotlin.customWidget.contactforprice.DynamicFormDialog;
import com.qualaro.robin.kotlin.integration.backinstock.VariantsBottomSheetFragment;
import com.qualaro.robin.kotlin.ui.productdetails.activity.AskQuestionActivity;
import com.qualaro.robin.kotlin.ui.productdetails.fragment.ProductDetailShopifyOptionBottomSheetFragment;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.utils.NavigationUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.data.model.Product;

/** The product page: options and variants, add to cart, wishlist, share, size chart, pincode, rows, alerts, forms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProductDetailsTest {

    /**
     * Backends start once for the whole class, before any test launches the app.
     */
    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void restore() {
        // Runs after every test, so a flag one test turns on is off again for the next.
        StoreSettings.restore();
    }

    static Activity home() {
        // Launches the app and follows the activities it starts for up to 3000 ms, returning the
        // one it lands on, which the tests treat as the home page.
        return AppRun.follow(AppRun.launch(), 3000);
    }

    /** The product page as the home page's product rows open it. */
    static Activity open(Activity from, String productId, String name) {
        NavigationUtils.openProductDetails(from, productId, "Home");
        // Waits up to 1500 ms for the activity the navigation started.
        Activity page = AppRun.follow(from, 1500);
        assertEquals(ProductDetailsActivity.class, page.getClass());
        // The product name showing up is the sign the page's data has loaded; this wait's result
        // is not asserted, so if the name never appears it is a later assertion that fails.
        AppRun.waitFor(() -> AppRun.visibleTexts(page).contains(name), 4000);
        return page;
    }

    static Intent next() {
        // getNextStartedActivity takes the intent out of Robolectric's queue, so each call returns
        // the next activity started since the last read, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String sku(Activity page) {
        List<String> texts = AppRun.visibleTexts(page);
        // The SKU value is the visible text straight after the "SKU" label; if the label is
        // absent, indexOf gives -1 and this reads the first visible text instead.
        return texts.get(texts.indexOf("SKU") + 1);
    }

    @Test
    public void chooseAVariantAndUseTheProductPage() {
        Activity page = open(home(), "1003", "Pocket Tee");
        assertTrue(AppRun.visibleTexts(page).contains("24.00"));

        // no variant chosen yet: the add is refused and nothing reaches the cart
        page.findViewById(R.id.add_to_cart_button).performClick();
        AppRun.settle();
        // The refusal comes as a dialog, read through its decor view and dismissed so that later
        // getLatestDialog calls do not find it again.
        assertTrue(AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please select a valid option"));
        ShadowDialog.getLatestDialog().dismiss();
        // A cart count of zero confirms the refused add wrote nothing.
        assertEquals(0, (int) CartHelper.getCartCount(null));

        // Olive / L is sold out; Olive / M is the variant added
        AppRun.tap(page, "Olive");
        // with no store colour set, the chosen value's chip is filled with the default blue behind its white text
        ArrayList<View> olive = new ArrayList<>();
        // findViewsWithText matches the chip's text view; the fill sits on its parent's
        // GradientDrawable background.
        page.getWindow().getDecorView().findViewsWithText(olive, "Olive", View.FIND_VIEWS_WITH_TEXT);
        ColorStateList fill = ((GradientDrawable) ((View) olive.get(0).getParent()).getBackground()).getColor();
        // A null colour is mapped to 0, so the assertion fails with a value rather than a
        // NullPointerException.
        assertEquals(0xFF0099CC, fill == null ? 0 : fill.getDefaultColor());
        AppRun.tap(page, "L");
        // A colour plus a size picks exactly one variant, which the page shows through its SKU.
        assertEquals("POCKET-TEE-4", sku(page));
        // For a sold-out variant the buy button's only text becomes "Out of stock".
        assertEquals("[Out of stock]", AppRun.visibleTexts(page.findViewById(R.id.add_to_cart_button)).toString());
        AppRun.tap(page, "M");
        assertEquals("POCKET-TEE-3", sku(page));
        assertEquals("[Add to cart]", AppRun.visibleTexts(page.findViewById(R.id.add_to_cart_button)).toString());
        page.findViewById(R.id.add_to_cart_button).performClick();
        AppRun.settle();
        // A successful add starts the cart activity, which next() reads from the queue.
        assertEquals(CartActivity.class.getName(), next().getComponent().getClassName());
        List<Product> cart = CartHelper.getCartProducts(null, "");
        assertEquals(1, cart.size());
        // The cart line stores the variant's option values joined with " / ".
        assertEquals("Olive / M", cart.get(0).getOptionTitle());
        // the buy button now leads to the cart
        assertEquals("[View in cart]", AppRun.visibleTexts(page.findViewById(R.id.add_to_cart_button)).toString());

        // wishlist on and off
        page.findViewById(R.id.wishlist_icon).performClick();
        AppRun.settle();
        // The same icon toggles: the first click adds the product, the second removes it, each
        // with its own toast.
        assertEquals("Added to wishlist", AppRun.latestToast());
        assertTrue(CartHelper.isInWishlist("1003", null));
        page.findViewById(R.id.wishlist_icon).performClick();
        AppRun.settle();
        assertEquals("Removed from wishlist", AppRun.latestToast());
        assertFalse(CartHelper.isInWishlist("1003", null));

        // share, size chart, ask a question
        page.findViewById(R.id.share_button).performClick();
        // Share starts a chooser; the text sits in the wrapped EXTRA_INTENT and ends with the
        // product's handle path.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/products/pocket-tee"));
        // Asserting tap's result makes a missing link fail here rather than at the next() that
        // follows.
        assertTrue(AppRun.tap(page, "Size chart"));
        assertEquals(SizeChartActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(AppRun.tap(page, "Ask a question"));
        Intent ask = next();
        assertEquals(AskQuestionActivity.class.getName(), ask.getComponent().getClassName());
        // The question screen learns its product from the "productId" extra.
        assertEquals("1003", ask.getStringExtra("productId"));
        // a guest's question goes with an e-mail and no name, and is listed
        Activity asking = AppRun.start(ask);
        ((EditText) asking.findViewById(R.id.etQuestion)).setText("Does it shrink in the wash?");
        // Posting as a guest first opens a dialog that asks for an e-mail; the question goes out
        // only from that dialog's post button.
        asking.findViewById(R.id.post_button).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.tiEtEmail)).setText("guest@example.com");
        email.findViewById(R.id.post).performClick();
        // The posted question should appear in the screen's list within 5000 ms.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(asking).contains("Does it shrink in the wash?"), 5000));

        // delivery check by pincode
        ((EditText) page.findViewById(R.id.pincode_edittext)).setText("94105");
        assertTrue(AppRun.tap(page, "Check"));
        AppRun.waitFor(() -> AppRun.visibleTexts(page).contains("Delivery to 94105 in 2-4 days"), 3000);
        // After a successful check the button reads "Change", so another pincode can be entered.
        assertTrue(AppRun.visibleTexts(page).contains("Change"));
    }

    @Test
    public void aSoldOutVariantTakesAnEmailForItsReturn() {
        // With this flag on, the notify form shows only while a sold-out variant is chosen, not
        // before any choice.
        StoreSettings.flag("bactToStockFlagEnabled", "true");
        Activity page = open(home(), "1003", "Pocket Tee");
        assertFalse(page.findViewById(R.id.notify_frame_layout).isShown());
        AppRun.tap(page, "Olive");
        AppRun.tap(page, "L");
        assertTrue(page.findViewById(R.id.notify_frame_layout).isShown());

        EditText email = page.findViewById(R.id.notify_email_edittext);
        email.setText("not an address");
        page.findViewById(R.id.email_button).performClick();
        // This wait ends as soon as any toast appears.
        AppRun.waitFor(() -> AppRun.latestToast() != null, 3000);
        assertEquals("Email is invalid", AppRun.latestToast());

        email.setText("ann.lee@example.com");
        page.findViewById(R.id.email_button).performClick();
        // The invalid-address toast is still the latest, so this waits for a different one rather
        // than for any toast.
        AppRun.waitFor(() -> !"Email is invalid".equals(AppRun.latestToast()), 3000);
        // The confirmation repeats the address that was typed.
        assertEquals("We will email ann.lee@example.com when it is back in stock", AppRun.latestToast());
    }

    @Test
    public void aContactForPriceProductSendsTheFormInsteadOfAdding() {
        // With this flag on, the buy button reads "Contact for price" and a click opens a form
        // instead of adding the product.
        StoreSettings.flag("contactForPriceEnabled", "true");
        Activity page = open(home(), "1012", "Leather Wallet");
        assertTrue(AppRun.visibleTexts(page.findViewById(R.id.add_to_cart_button)).contains("Contact for price"));
        page.findViewById(R.id.add_to_cart_button).performClick();
        AppRun.settle();
        assertEquals(0, (int) CartHelper.getCartCount(null));

        // The form is a DialogFragment, found by its tag in the page's fragment manager.
        DialogFragment form = (DialogFragment) ((FragmentActivity) page).getSupportFragmentManager().findFragmentByTag("DynamicFormDialog");
        assertTrue(form instanceof DynamicFormDialog);
        View view = form.getView();
        assertTrue(AppRun.visibleTexts(view).contains("Ask for a price"));
        RecyclerView fields = view.findViewById(ViewIds.rvDynamicForm);
        String[] answers = {"Ann", "ann.lee@example.com", "Is there a bulk price?"};
        // Fills each field row in order from the answers; a form with more than three rows would
        // run past the array.
        for (int i = 0; i < fields.getChildCount(); i++) ((EditText) fields.getChildAt(i).findViewById(R.id.et_text_input)).setText(answers[i]);
        view.findViewById(ViewIds.btnSubmitForm).performClick();
        AppRun.waitFor(() -> AppRun.latestToast() != null, 3000);
        assertEquals("Thanks! We will get back to you with a price", AppRun.latestToast());
        // A form that has been sent closes itself.
        assertFalse(form.isAdded());
    }

    @Test
    public void theContactForPriceFormIsNotSentWithoutItsRequiredFields() {
        StoreSettings.flag("contactForPriceEnabled", "true");
        Activity page = open(home(), "1012", "Leather Wallet");
        page.findViewById(R.id.add_to_cart_button).performClick();
        AppRun.settle();
        DialogFragment form = (DialogFragment) ((FragmentActivity) page).getSupportFragmentManager().findFragmentByTag("DynamicFormDialog");
        // Send with nothing typed: the form stays open, asks for the fields and sends nothing
        form.getView().findViewById(ViewIds.btnSubmitForm).performClick();
        // Here the wait is expected to run out at 2000 ms with no toast at all.
        AppRun.waitFor(() -> AppRun.latestToast() != null, 2000);
        assertNull(AppRun.latestToast());
        assertTrue(form.isAdded());
        // The prompt comes as its own dialog, the latest one shown, while the form stays added.
        assertTrue(AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please fill in the required fields"));
    }

    @Test
    public void theGalleryPagesThroughTheImagesAndTheVideo() {
        Activity page = open(home(), "1007", "Fleece Crew");
        ViewPager gallery = page.findViewById(R.id.image_pager);
        // Product 1007 has three gallery items, with the video as the third.
        assertEquals(3, gallery.getAdapter().getCount());
        RecyclerView dots = page.findViewById(R.id.thumbnail_list);
        assertTrue(dots.isShown());
        assertEquals(3, dots.getAdapter().getItemCount());
        // Jumps straight to the last page without animation, so settle() is enough for the player
        // view to be laid out.
        gallery.setCurrentItem(2, false);
        AppRun.settle();
        // Only the pager's direct children are searched for the player view.
        assertNotNull(firstOfClass(gallery, PlayerView.class));
    }

    private static View firstOfClass(ViewGroup group, Class<?> type) {
        // Checks one level of children and returns the first instance of the type, or null; nested
        // views are not searched.
        for (int i = 0; i < group.getChildCount(); i++) if (type.isInstance(group.getChildAt(i))) return group.getChildAt(i);
        return null;
    }

    @Test
    public void relatedCrossSellAndRecentlyViewedRows() {
        // The cross-sell row appears only with this flag on.
        StoreSettings.flag("crossSellEnabled", "true");
        Activity home = home();
        // Viewing Pocket Tee first and finishing it gives the next product page something to list
        // under recently viewed.
        open(home, "1003", "Pocket Tee").finish();

        Activity listing = BrowseTest.open("url", "/collections/hoodies", "Hoodies");
        assertTrue(AppRun.tap(listing, "Zip Hoodie"));
        Activity page = AppRun.follow(listing, 1500);
        // Waits for "Recently viewed" as the sign that the page's rows have loaded.
        AppRun.waitFor(() -> AppRun.visibleTexts(page).contains("Recently viewed"), 4000);
        List<String> texts = AppRun.visibleTexts(page);
        // the other products of the listing, products to buy with it, and the page seen before
        assertTrue(texts.toString(), texts.contains("Related products"));
        // The list between the two headings holds the related row; if "Recently viewed" came
        // before "Related products", subList would throw.
        assertTrue(texts.subList(texts.indexOf("Related products"), texts.indexOf("Recently viewed")).contains("Fleece Crew"));
        assertTrue(texts.contains("You may also like:"));
        assertTrue(texts.subList(texts.indexOf("Recently viewed"), texts.size()).contains("Pocket Tee"));
    }

    @Test
    public void aProductWithOptionsIsAddedFromTheHomePageThroughTheVariantsSheet() {
        Activity home = home();
        assertTrue(AppRun.visibleTexts(home).contains("Best sellers"));
        // Depth-first, firstWithId returns the first shown add button in the home page's view
        // tree.
        View add = firstWithId(home.getWindow().getDecorView(), R.id.product_add);
        assertNotNull(add);
        add.performClick();
        // sheet() also looks inside each top-level fragment's child fragments, so the sheet is
        // found wherever it was added.
        AppRun.waitFor(() -> sheet(home) != null, 4000);
        Fragment sheet = sheet(home);
        assertNotNull(sheet);
        View view = ((DialogFragment) sheet).getDialog().getWindow().getDecorView();
        List<String> texts = AppRun.visibleTexts(view);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Classic Tee", "Black", "White", "S", "M", "L")));
        AppRun.tap(view, "White");
        AppRun.tap(view, "M");
        assertTrue(AppRun.tap(view, "Add to cart"));
        // Adding from the sheet shows a toast and leaves the sheet open with its button switched
        // to "View in cart".
        assertEquals("Product added to cart", AppRun.latestToast());
        assertTrue(AppRun.visibleTexts(view).contains("View in cart"));
        List<Product> cart = CartHelper.getCartProducts(null, "");
        assertEquals(1, cart.size());
        assertEquals("White / M", cart.get(0).getOptionTitle());
    }

    @Test
    public void anOptionSheetOpenWhenThePageIsRecreatedIsClosed() {
        // With this flag on, options show as drop-down cards whose click opens a bottom sheet.
        StoreSettings.flag("showShopifyOptionsInDropdown", "true");
        // Builds a controllable copy of the product page from the intent of a page opened the
        // usual way, so the test can call recreate() on it.
        ActivityController<ProductDetailsActivity> page = Robolectric.buildActivity(ProductDetailsActivity.class,
                open(home(), "1001", "Classic Tee").getIntent()).setup().visible();
        assertTrue(AppRun.waitFor(() -> firstWithId(page.get().getWindow().getDecorView(), R.id.cvDropDownShopifyOptionValue) != null, 5000));
        firstWithId(page.get().getWindow().getDecorView(), R.id.cvDropDownShopifyOptionValue).performClick();
        AppRun.settle();
        assertTrue(((FragmentActivity) page.get()).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ProductDetailShopifyOptionBottomSheetFragment));
        // recreate() destroys and rebuilds the activity as a configuration change would; the
        // option sheet must not come back with the restored fragments.
        page.recreate();
        AppRun.settle();
        assertFalse(((FragmentActivity) page.get()).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ProductDetailShopifyOptionBottomSheetFragment));
    }

    @Test
    public void theInstalmentOfferShowsItsBadgeAndLeavesTheHeart() {
        StoreSettings.flag("isShopifyEmiEnabled", "true");
        Activity page = open(home(), "1012", "Leather Wallet");
        // Both the instalment text and its badge image load asynchronously, so each gets up to
        // 8000 ms.
        assertTrue(AppRun.waitFor(() -> page.findViewById(R.id.emi_text).isShown(), 8000));
        ImageView badge = page.findViewById(R.id.emi_image);
        assertTrue(AppRun.waitFor(() -> badge.getDrawable() != null, 8000));
        // The wishlist heart must not have become a bitmap, which shows the badge image went to
        // its own view and not to the heart.
        assertFalse(((ImageView) page.findViewById(R.id.wishlist_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aVariantsSheetOpenWhenTheHomePageIsRecreatedIsClosed() {
        // Rebuilds the home page under a controller, from the launched home page's intent, so it
        // can be recreated.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, home().getIntent()).setup().visible();
        assertTrue(AppRun.waitFor(() -> firstWithId(home.get().getWindow().getDecorView(), R.id.product_add) != null, 8000));
        firstWithId(home.get().getWindow().getDecorView(), R.id.product_add).performClick();
        assertTrue(AppRun.waitFor(() -> sheet(home.get()) != null, 8000));
        home.recreate();
        AppRun.settle();
        // After recreation no variants sheet is found at either level of fragments.
        assertNull(sheet(home.get()));
    }

    private static Fragment sheet(Activity activity) {
        // Looks at top-level fragments and then one level of their children; deeper nesting is not
        // searched, and null means no sheet was found.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof VariantsBottomSheetFragment) return f;
            for (Fragment child : f.getChildFragmentManager().getFragments()) if (child instanceof VariantsBottomSheetFragment) return child;
        }
        return null;
    }

    private static View firstWithId(View view, int id) {
        // A hidden match is passed over, but its children are still searched; the first shown
        // match in depth-first order wins.
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstWithId(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
