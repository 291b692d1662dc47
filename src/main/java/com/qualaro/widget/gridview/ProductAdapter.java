/*
 * Builds and fills product cells for an Android grid or list, binding name, prices, discount,
 * images, wishlist heart and cart quantity controls, and writing cart changes through CartHelper.
 * The host calls applySettings to turn a JSON settings object and several FeatureFlags into
 * display flags, and setProducts to supply the list and the view mode; setProducts must run before
 * any getView call, because getView calls equals on the mode. getView reuses or inflates a cell,
 * then calls bindProductCell, then binds either the add-to-cart button or the plus/minus controls,
 * skipping both for contact-for-price products. The shared field expandedPosition marks the one
 * cell whose minus/plus row is open; handlers change it and call notifyDataSetChanged so every
 * visible cell is rebound. Most cart and row taps report to ProductAdapterListener without a null
 * check, so setListener must be called before the user can tap.
 */
package com.qualaro.widget.gridview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.robin.R;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.customWidget.contactforprice.ContactForPriceWidget;
import com.qualaro.robin.kotlin.labels.AppStrings;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.session.DialogHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

import services.WishlistApi;
import app.data.model.Product;
import app.core.model.AppConfig;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import data.store.model.ProductOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;

public class ProductAdapter extends BaseAdapter {
    /**
     * Static, so one value is shared by every adapter instance; -1 means not yet set.
     * applySettings derives imageHeight from it only when it is positive, and bindProductCell uses
     * it as the image request width and as the base for overlay sizes.
     */
    public static float cellWidth = -1;
    private final LayoutInflater inflater;
    /**
     * Replaced with a new DatabaseHelper on every getView call; the wishlist lookups in
     * bindProductCell and the toggle handlers read whichever instance was assigned last.
     */
    DatabaseHelper wishlistHelper;
    private Context context;
    private List<Product> products;
    private JSONObject settings;
    private ColorStateList primaryTextColors, secondaryTextColors, tertiaryTextColors;
    private String layoutMode;
    /**
     * Position of the cell whose minus/plus row is open, or -1 when none is open; only one cell
     * can be open at a time because this is a single int.
     */
    private int expandedPosition = -1;
    private ProductAdapterListener listener;
    private boolean showDiscount = true;
    private boolean showMrp = true;
    /**
     * Pixels. The default of 200 is used as it stands, while a value from settings is converted
     * from dp first, and a positive cellWidth with a positive aspect ratio replaces both.
     */
    private Integer imageHeight = 200;
    /**
     * Applied to the name text only when greater than 1, so 0 or 1 leaves the layout's own line
     * setting.
     */
    private Integer nameLineCount = 1;
    /**
     * These display flags keep their defaults until applySettings reads the matching key from
     * settings.
     */
    private boolean hidePlaceholderColor = true;
    private boolean htmlCellFirstEnabled = false;
    private boolean htmlCellLastEnabled = false;
    private boolean verticalPriceDisplay = false;
    private boolean decimalDisabled = false;
    private boolean showPlusMinus = false;
    private boolean centerContents = false;
    private boolean showVendor = false;
    private boolean showSubtitle = false;
    private boolean showContactForPrice = false;
    private boolean showOptionTitle = false;
    private boolean removeImagePadding = true;
    private boolean showSecondaryDiscount = false;
    private boolean showWishlistFlag = false;
    private boolean showGridlines = true;
    /**
     * These three are copied from FeatureFlags on every applySettings call, so a later change to
     * FeatureFlags reaches the cells only after applySettings runs again.
     */
    private boolean plusMinusAtTop = true;
    private boolean wishlistAtTop = true;
    private boolean addToCartButtonEnabled = false;
    /**
     * Set through setVariantPopupEnabled; together with FeatureFlags.variantsAsPopupEnabled it
     * decides whether bindProductCell loads the in-cart variant title.
     */
    private boolean variantPopupActive = false;
    /**
     * elapsedRealtime, in milliseconds, of the last accepted popup request; addToCartWithPopup
     * ignores a popup tap that comes less than 1000 ms after it.
     */
    private long lastPopupClickTime = 0;

    /**
     * Callbacks through which the adapter reports taps and cart or wishlist changes to the host;
     * each one receives a position in the current products list or the affected Product.
     */
    public interface ProductAdapterListener {
        void onItemTapped(int position);

        void onItemRemoved(int position);

        void onCartChanged(Product product, boolean allOptionsSelected);

        void onVariantPopupRequested(Product product);

        void onRemoveRequested(int position);

        void onWishlistChanged(int position);

        void onQuantityReduced(int position);
    }

    /**
     * The list starts empty so getCount returns 0 until setProducts supplies a real list.
     */
    public ProductAdapter(Context applicationContext) {
        inflater = LayoutInflater.from(applicationContext);
        this.context = applicationContext;
        this.products = new ArrayList<>();
    }

    /**
     * Swaps an ImageView's resource with a zoom-out then zoom-in effect, 250 ms each; the new
     * resource is set inside the zoom-out end callback, so the change happens while the image is
     * shrunk and the zoom-in then reveals it.
     */
    public static void animateImageChange(Context context, ImageView imageView, int resource) {
        Animation anim_out, anim_in;
        anim_out = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
        anim_in = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        anim_in.setDuration(250);
        anim_out.setDuration(250);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageResource(resource);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imageView.startAnimation(anim_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView.startAnimation(anim_out);
    }

    /**
     * Validates whether all required options have been selected.
     */
    private boolean allOptionsSelected(Product product) {
        // Stops at the first option that is not optional and has no selected value; a product with
        // an empty option list always passes.
        for (ProductOption option : product.getOptions()) {
            if (option.getSelectedOptionValue() == null && !option.getOptional())
                return false;
        }
        return true;
    }

    /**
     * Stores the ColorStateLists used by bindProductCell: primary for the name, selling price and
     * option title, secondary for the subtitle, and tertiary for both retail price texts. Call it
     * before binding cells, or those setTextColor calls receive null.
     */
    void setTextColors(ColorStateList primary, ColorStateList secondary, ColorStateList tertiary, ColorStateList price) {
        this.primaryTextColors = primary;
        this.tertiaryTextColors = tertiary;
        this.secondaryTextColors = secondary;
    }

    public void applySettings(JSONObject settings, boolean showWishlist) {
        // Each key is read in this order inside one try; a value of the wrong type or a missing
        // nested object throws, and the catch then skips every key after it, so those flags keep
        // their earlier values and showWishlistFlag is not updated.
        try {
            // showMrp is read only inside this block. A missing showMrp keeps its current value.
            if (settings.has("showDiscount")) {
                this.showDiscount = settings.getBoolean("showDiscount");
                this.showMrp = settings.optBoolean("showMrp", this.showMrp);
            }

            // namesLines is read after nameLineCount, so when both keys are present namesLines
            // wins.
            if (settings.has("nameLineCount"))
                this.nameLineCount = settings.getInt("nameLineCount");

            if (settings.has("namesLines"))
                this.nameLineCount = settings.getInt("namesLines");

            // Settings give the height in dp; dpToPx turns it into pixels before storing.
            if (settings.has("imageHeight")) {
                this.imageHeight = settings.getInt("imageHeight");
                this.imageHeight = StoreUiHelper.dpToPx(this.imageHeight);
            }

            // A known cell width overrides any height from settings. Example: cellWidth 300 and an
            // aspect ratio of 1.25 give imageHeight (int) 375.0 = 375.
            if (cellWidth > 0 && AppConfig.PRODUCT_IMG_ASPECT_RATIO > 0) {
                imageHeight = (int) (cellWidth * AppConfig.PRODUCT_IMG_ASPECT_RATIO);
            }

            if (settings.has("hide_placeholder_color"))
                this.hidePlaceholderColor = settings.getBoolean("hide_placeholder_color");

            if (settings.has("vertical_price_display"))
                this.verticalPriceDisplay = settings.getBoolean("vertical_price_display");

            if (settings.has("decimal_disabled"))
                this.decimalDisabled = settings.getBoolean("decimal_disabled");

            // These two keys write global AppConfig fields rather than adapter fields, so they
            // affect every place that reads them, not only this adapter.
            if (settings.has("outOfStockImage"))
                AppConfig.OUT_OF_STOCK_IMAGE = settings.getBoolean("outOfStockImage");

            if (settings.has("hideOutOfStock"))
                AppConfig.HIDE_OUT_OF_STOCK = settings.getBoolean("hideOutOfStock");

            if (settings.has("show_plus_minus"))
                this.showPlusMinus = settings.getBoolean("show_plus_minus");

            if (settings.has("show_vendor"))
                this.showVendor = settings.getBoolean("show_vendor");

            if (settings.has("center_contents"))
                this.centerContents = settings.getBoolean("center_contents");

            if (settings.has("show_subtitle"))
                this.showSubtitle = settings.getBoolean("show_subtitle");

            if (settings.has("show_contact_for_price"))
                this.showContactForPrice = settings.getBoolean("show_contact_for_price");

            if (settings.has("show_option_title"))
                this.showOptionTitle = settings.getBoolean("show_option_title");

            if (settings.has("remove_image_padding"))
                this.removeImagePadding = settings.getBoolean("remove_image_padding");

            // Needs html_cell.first_cell.enabled and html_cell.last_cell.enabled both present; if
            // either is missing getJSONObject or getBoolean throws and the catch skips the
            // remaining keys.
            if (settings.has("html_cell")) {
                this.htmlCellFirstEnabled = settings.getJSONObject("html_cell").getJSONObject("first_cell").getBoolean("enabled");
                this.htmlCellLastEnabled = settings.getJSONObject("html_cell").getJSONObject("last_cell").getBoolean("enabled");
            }

            if (settings.has("show_secondary_discount"))
                this.showSecondaryDiscount = settings.getBoolean("show_secondary_discount");

            if (settings.has("show_gridlines"))
                this.showGridlines = settings.getBoolean("show_gridlines");

            this.showWishlistFlag = showWishlist;

        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        // Runs after the try, so vertical price display turns off the crossed-out retail price
        // even when parsing stopped early or showMrp was set true.
        if (this.verticalPriceDisplay)
            this.showMrp = false;

        this.plusMinusAtTop = FeatureFlags.plus_minus_at_top;
        this.wishlistAtTop = FeatureFlags.wishlist_at_top;
        this.addToCartButtonEnabled = FeatureFlags.addToCartButtonViewEnabled;

        // Kept so getView can read the html_cell markup at bind time; a null settings object means
        // no HTML cells are shown.
        this.settings = settings;
    }

    public void setListener(ProductAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Only resets the field; the caller has to refresh the list for cells to collapse.
     */
    public void clearExpandedPosition() {
        expandedPosition = -1;
    }

    public void setVariantPopupEnabled(Boolean enable) {
        variantPopupActive = enable;
    }

    /**
     * Stores the given list itself and does not notify. getView inflates the flat template when
     * viewMode is "Grid" and the list template for any other value, while bindProductCell binds
     * its mode-specific parts only for "Grid" or "List".
     */
    public void setProducts(List<Product> products, String viewMode) {
        this.products = products;
        this.layoutMode = viewMode;
    }

    /**
     * True only when the contact-for-price feature is on and
     * DialogHelper.BackNavigator.hasContactForPriceTag accepts the product's tags; getView uses it
     * to skip cart controls, and bindProductCell uses it for the widget and price hiding.
     */
    boolean isContactForPrice(int position) {
        if (FeatureFlags.contactForPriceEnabled) {
            Product product = products.get(position);
            return DialogHelper.BackNavigator.hasContactForPriceTag(product.tags);
        }
        return false;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids change whenever items are inserted or removed.
        return position;
    }

    /**
     * Reuses convertView and its stored holder when given, otherwise inflates the template for
     * layoutMode and caches its child views in a new holder. Every call then binds the product,
     * binds cart controls for products that are not contact-for-price, and shows an HTML cell at
     * the first or last position when configured.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ProductViewHolder viewHolder;
        // A recycled view keeps the holder and the control set chosen when it was first inflated,
        // so settings changed later do not re-pick which views the holder points to.
        if (view == null) {
            if (layoutMode.equals("Grid")) {
                view = inflater.inflate(R.layout.template_product_flat, null);
                viewHolder = new ProductViewHolder();
                viewHolder.productNameText = (FontTextView) view
                        .findViewById(R.id.product_text);
                viewHolder.productImage = (ImageView) view
                        .findViewById(R.id.product_image);
                viewHolder.overlayImage = (ImageView) view.findViewById(R.id.overlay_image);
                viewHolder.sellingPriceText = (FontTextView) view.findViewById(R.id.selling_price);
                viewHolder.retailPriceText = (FontTextView) view.findViewById(R.id.retail_price);
                viewHolder.secondaryRetailPriceText = (FontTextView) view.findViewById(R.id.secondary_retail_price);
                viewHolder.vendorText = (FontTextView) view.findViewById(R.id.vendor_text);
                viewHolder.selectedOptionTitleText = (FontTextView) view.findViewById(R.id.selected_option_title_text);
                viewHolder.subtitleText = (FontTextView) view.findViewById(R.id.subtitle_text);
                viewHolder.priceLayout = (LinearLayout) view.findViewById(R.id.price_layout);
                viewHolder.productNameLayout = (LinearLayout) view.findViewById(R.id.product_name_layout);
                viewHolder.discountText = (FontTextView) view.findViewById(R.id.discount_textview);
                viewHolder.alternateDiscountText = (FontTextView) view.findViewById(R.id.alternate_discount_textview);
                viewHolder.heightMatcherText = (FontTextView) view.findViewById(R.id.height_matcher_textview);
                viewHolder.quickCartLayout = (LinearLayout) view
                        .findViewById(R.id.quick_cart_layout);
                viewHolder.quickShareLayout = (LinearLayout) view
                        .findViewById(R.id.quick_share_layout);
                viewHolder.productLayout = (LinearLayout) view.findViewById(R.id.product_layout);
                viewHolder.parentLayout = (FrameLayout) view.findViewById(R.id.parent);
                viewHolder.outOfStockLayout = (FrameLayout) view
                        .findViewById(R.id.outofstock_layout);
                viewHolder.outOfStockImage = (ImageView) view
                        .findViewById(R.id.imgOutOfStock);
                viewHolder.customOutOfStockLayout = (FrameLayout) view.findViewById(R.id.frCustomOutOfStockLayout);
                viewHolder.outOfStockText = (FontTextView) view
                        .findViewById(R.id.outofstock_text);
                viewHolder.htmlCellLayout = (LinearLayout) view
                        .findViewById(R.id.htmlcell_layout);
                viewHolder.htmlCellContent = (WebView) view
                        .findViewById(R.id.htmlcell_content);
                viewHolder.bottomControlLayout = (FrameLayout) view
                        .findViewById(R.id.bottom_control_layout);
                viewHolder.centerControlLayout = (FrameLayout) view
                        .findViewById(R.id.center_control_layout);
                viewHolder.contactForPriceWidget = (ContactForPriceWidget) view.
                        findViewById(R.id.contactForPriceWidgetId);

                // The wishlist heart is taken from either the top or the bottom position, and both
                // paths fill the same two holder fields so the binders work with either.
                if (!this.wishlistAtTop) {
                    viewHolder.wishlistLayout = (FrameLayout) view.findViewById(R.id.wishlist_layout_bottom);
                    viewHolder.wishButton = (ImageView) view.findViewById(R.id.wish_button_bottom);
                } else {
                    viewHolder.wishlistLayout = (FrameLayout) view
                            .findViewById(R.id.wishlist_layout);
                    viewHolder.wishButton = (ImageView) view.findViewById(R.id.wish_button);
                }


                if (FeatureFlags.contactForPriceEnabled) {
                    isContactForPrice(position);
                }

                // Picks one control set in priority order: add-to-cart button, then plus/minus at
                // the image bottom, then plus/minus at the cell bottom, then plus/minus at the
                // top. For example, with the button off, image-bottom off and plusMinusAtTop
                // false, the bottom views are used. Each branch fills the same holder fields from
                // its own view ids so later binding code does not need to know which set is shown.
                if (this.addToCartButtonEnabled) {
                    viewHolder.addButtonParentLayout = (RelativeLayout) view.findViewById(R.id.addBtn_parent_view);
                    viewHolder.addButtonLayout = (LinearLayout) view.findViewById(R.id.addBtn_LlView);
                    viewHolder.plusImageBottom = (ImageView) view.findViewById(R.id.addBtn_plusiv_bottom);
                    viewHolder.minusImageBottom = (ImageView) view.findViewById(R.id.addBtn_minusiv_bottom);
                    viewHolder.minusContainerBottom = (FrameLayout) view.findViewById(R.id.addBtn_minus_container_bottom);
                    viewHolder.plusContainerBottom = (FrameLayout) view.findViewById(R.id.addBtn_plus_container_bottom);
                    viewHolder.addButtonQuantityText = (FontTextView) view.findViewById(R.id.addBtn_quantity_text_bottom);
                    viewHolder.addButton = (FontButton) view.findViewById(R.id.AddBtn);
                    viewHolder.addButtonCardView = view.findViewById(R.id.addBtnCardView);
                    viewHolder.addButtonParentLayout.setVisibility(View.VISIBLE);
                    viewHolder.addButton.setVisibility(View.VISIBLE);
                    viewHolder.addButtonLayout.setVisibility(View.VISIBLE);
                    // gridQuantityText and addButtonQuantityText point to the same view here, so
                    // the number written by updateQuantityText is the one bindAddButtonState
                    // parses back.
                    viewHolder.gridQuantityText = (FontTextView) view.findViewById(R.id.addBtn_quantity_text_bottom);
                    viewHolder.triggerQuantityText = (FontTextView) view.findViewById(R.id.trigger_quantity_textview);
                } else if (FeatureFlags.showPlusMinusAtImageBottom) {
                    viewHolder.bottomControlLayout.setVisibility(View.GONE);
                    viewHolder.centerControlLayout.setVisibility(View.VISIBLE);
                    viewHolder.gridQuantityText = view.findViewById(R.id.quantity_text_center);
                    viewHolder.triggerPlusImageView = view
                            .findViewById(R.id.trigger_plus_imageview_center);
                    viewHolder.plusImageView = view.findViewById(R.id.plusiv_center);
                    viewHolder.minusImageView = view.findViewById(R.id.minusiv_center);
                    viewHolder.minusPlusLayout = view
                            .findViewById(R.id.minus_plus_layout_center);
                    viewHolder.plusMinusTriggerLayout = view
                            .findViewById(R.id.plus_minus_trigger_layout_center);
                    viewHolder.minusContainer = view
                            .findViewById(R.id.minus_container_center);
                    viewHolder.plusContainer = view
                            .findViewById(R.id.plus_container_center);
                    viewHolder.triggerCardView = view.findViewById(R.id.trigger_card_view_center);
                    viewHolder.triggerQuantityText = view.findViewById(R.id.trigger_quantity_textview_center);
                } else if (!this.plusMinusAtTop) {
                    viewHolder.bottomControlLayout.setVisibility(View.VISIBLE);
                    viewHolder.centerControlLayout.setVisibility(View.GONE);
                    viewHolder.gridQuantityText = view.findViewById(R.id.quantity_text_bottom);
                    viewHolder.triggerPlusImageView = view
                            .findViewById(R.id.trigger_plus_imageview_bottom);
                    viewHolder.plusImageView = view.findViewById(R.id.plusiv_bottom);
                    viewHolder.minusImageView = view.findViewById(R.id.minusiv_bottom);
                    viewHolder.minusPlusLayout = view
                            .findViewById(R.id.minus_plus_layout_bottom);
                    viewHolder.plusMinusTriggerLayout = view
                            .findViewById(R.id.plus_minus_trigger_layout_bottom);
                    viewHolder.minusContainer = view
                            .findViewById(R.id.minus_container_bottom);
                    viewHolder.plusContainer = view
                            .findViewById(R.id.plus_container_bottom);
                    viewHolder.triggerCardView = view.findViewById(R.id.trigger_card_view_bottom);
                    viewHolder.triggerQuantityText = view.findViewById(R.id.trigger_quantity_textview_bottom);
                } else {
                    viewHolder.bottomControlLayout.setVisibility(View.GONE);
                    viewHolder.centerControlLayout.setVisibility(View.GONE);
                    viewHolder.gridQuantityText = view
                            .findViewById(R.id.quantity_text);
                    viewHolder.triggerPlusImageView = view
                            .findViewById(R.id.trigger_plus_imageview);
                    viewHolder.plusImageView = view.findViewById(R.id.plusiv);
                    viewHolder.minusImageView = view.findViewById(R.id.minusiv);
                    viewHolder.minusPlusLayout = view
                            .findViewById(R.id.minus_plus_layout);
                    viewHolder.plusMinusTriggerLayout = view
                            .findViewById(R.id.plus_minus_trigger_layout);
                    viewHolder.minusContainer = view
                            .findViewById(R.id.minus_container);
                    viewHolder.plusContainer = view
                            .findViewById(R.id.plus_container);
                    viewHolder.triggerCardView = view.findViewById(R.id.trigger_card_view);
                    viewHolder.triggerQuantityText = view.findViewById(R.id.trigger_quantity_textview);
                }
                view.setTag(viewHolder);
            } else {
                // The list template fills fewer holder fields; grid-only fields such as the
                // wishlist, vendor, control-layout and out-of-stock views stay null in holders
                // made here.
                view = inflater.inflate(R.layout.template_product_list, null);
                viewHolder = new ProductViewHolder();
                viewHolder.productNameText = view
                        .findViewById(R.id.product_text);
                viewHolder.productImage = view
                        .findViewById(R.id.product_image);
                viewHolder.sellingPriceText = view
                        .findViewById(R.id.selling_price);
                viewHolder.retailPriceText = view
                        .findViewById(R.id.retail_price);
                viewHolder.discountLayout = view
                        .findViewById(R.id.discount_layout);
                viewHolder.selectedOptionTextView = view
                        .findViewById(R.id.selected_option_textview);
                viewHolder.spinnerLayout = view
                        .findViewById(R.id.spinner_layout);
                viewHolder.optionsSpinner = view
                        .findViewById(R.id.options_spinner);
                viewHolder.discountText = view
                        .findViewById(R.id.discount_textview);
                viewHolder.parentLayout = (FrameLayout) view
                        .findViewById(R.id.parent);
                ListView variantsListView = (ListView) view
                        .findViewById(R.id.variants_listview);
                viewHolder.plusImageView = view.findViewById(R.id.plus_iv);
                viewHolder.minusImageView = view.findViewById(R.id.minus_iv);
                viewHolder.listQuantityText = view.findViewById(R.id.quantity);
                viewHolder.minusPlusLayout = view.findViewById(R.id.plus_minus_layout);
                viewHolder.addToCartLayout = view.findViewById(R.id.add_to_cart_layout);
                // The spinner starts with the tag -1.
                viewHolder.optionsSpinner.setTag(-1);
                view.setTag(viewHolder);
            }
        } else {
            viewHolder = (ProductViewHolder) view.getTag();
        }

        // A new helper is created before binding so the wishlist lookup and toggle handlers below
        // use a fresh instance.
        wishlistHelper = new DatabaseHelper(context);
        // bindProductCell runs first because it hides any HTML cell left from a recycled view and
        // loads the cart quantity that the cart-control binders then display.
        bindProductCell(viewHolder, position);
        if (!isContactForPrice(position)) {
            if (addToCartButtonEnabled) {
                bindGridAddButton(viewHolder, position);
            } else {
                bindCenterPlusMinus(viewHolder, position);
            }
        }
        try {
            // An HTML cell is shown at position 0 when the first cell is enabled, or at the last
            // position when the last cell is enabled; with a single product and both enabled, the
            // first cell's markup is used. The viewport meta tag is prepended so the WebView
            // scales content to the device width, and a tap on the layout reports the cell's
            // position as an item tap.
            if (this.settings != null && this.settings.has("html_cell")) {
                boolean isFirstHtmlCellPresent = this.htmlCellFirstEnabled && position == 0;
                if (isFirstHtmlCellPresent) {
                    String body = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " + this.settings.getJSONObject("html_cell").getJSONObject("first_cell").getString("html");
                    viewHolder.htmlCellLayout.setVisibility(View.VISIBLE);
                    viewHolder.htmlCellContent.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
                    viewHolder.htmlCellLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null)
                                listener.onItemTapped(position);
                        }
                    });
                } else if (this.htmlCellLastEnabled && position == this.getCount() - 1) {
                    String body = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " + this.settings.getJSONObject("html_cell").getJSONObject("last_cell").getString("html");
                    viewHolder.htmlCellLayout.setVisibility(View.VISIBLE);
                    viewHolder.htmlCellContent.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
                    viewHolder.htmlCellLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null)
                                listener.onItemTapped(position);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A failure here is reported and printed, and the cell is still returned.
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        return view;
    }

    /**
     * When a non-empty hide tag is configured and the product's tags contain it, hides both the
     * plus/minus trigger and the add-button parent; any exception is only printed.
     */
    void hideBuyButtonIfTagged(Product product, ProductViewHolder holder) {
        try {
            if (!AppConfig.HIDE_BUY_BUTTON_TAG.isEmpty() && product.tags.contains(AppConfig.HIDE_BUY_BUTTON_TAG)) {
                //  Normal View
                holder.plusMinusTriggerLayout.setVisibility(View.GONE);
                //  Grid View with Add to Cart Button
                holder.addButtonParentLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshes the plus/minus controls from the product's quantity: both labels get the number,
     * and a positive quantity shows the count in place of the plus icon on the trigger. At zero
     * the cell is undimmed and collapsed back to the trigger. The minus icon becomes a delete icon
     * when the quantity is 1, since the next tap removes the item, and every icon is tinted with
     * BUY_BUTTON_COLOR; a color string parseColor cannot read throws and is caught here.
     */
    private void updateCartControls(final ProductViewHolder viewHolder, final Product product) {

        // Context.getDrawable(int) exists from API 21, so older devices load the same drawable
        // through Resources.
        int sdk = Build.VERSION.SDK_INT;
        try {
            String quantityText = Integer.toString(product.getQuantity());
            viewHolder.gridQuantityText.setText(quantityText);
            viewHolder.triggerQuantityText.setText(quantityText);
            if (product.quantity > 0) {
                viewHolder.triggerQuantityText.setVisibility(View.VISIBLE);
                viewHolder.triggerPlusImageView.setVisibility(View.GONE);
            } else {
                viewHolder.triggerQuantityText.setVisibility(View.GONE);
                viewHolder.triggerPlusImageView.setVisibility(View.VISIBLE);
            }

            if (product.getQuantity() == 0) {
                viewHolder.productLayout.setAlpha(1f);
                viewHolder.minusPlusLayout.setVisibility(View.GONE);
                viewHolder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            } else if (product.getQuantity() != 0) {
                viewHolder.triggerQuantityText.setVisibility(View.VISIBLE);
                viewHolder.triggerPlusImageView.setVisibility(View.GONE);
            }
            hideBuyButtonIfTagged(product, viewHolder);

            if (product.getQuantity() == 1) {
                if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.minusImageView.setImageDrawable(context.getDrawable(R.drawable.ic_delete));
                    Drawable minusDrawable = viewHolder.minusImageView.getDrawable();
                    DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                } else {
                    viewHolder.minusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete));
                    Drawable minusDrawable = viewHolder.minusImageView.getDrawable();
                    DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                }
            } else {
                if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.minusImageView.setImageDrawable(context.getDrawable(R.drawable.ic_remove_circle_outline));
                    Drawable minusDrawable = viewHolder.minusImageView.getDrawable();
                    DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                } else {
                    viewHolder.minusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_remove_circle_outline));
                    Drawable minusDrawable = viewHolder.minusImageView.getDrawable();
                    DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Loads the cart quantity into the product, then shows and wires the plus/minus controls. When
     * showPlusMinus is off the trigger is hidden and the method returns before any listener is
     * set, so those cells have no cart taps.
     */
    private void bindCenterPlusMinus(final ProductViewHolder holder, final int position) {

        try {
            final Product product = products.get(position);
            product.setQuantity(CartHelper.getCartQuantity(
                    product, MyApplicationKt.Companion.getInstance().getRobinSettings()));
            if (!showPlusMinus) {
                holder.plusMinusTriggerLayout.setVisibility(View.GONE);
                return;
            }
            updateCartControls(holder, product);
            holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            holder.triggerCardView.setCardBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            Drawable plusDrawable = holder.plusImageView.getDrawable();
            DrawableCompat.setTint(plusDrawable, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            Drawable minusDrawable = holder.minusImageView.getDrawable();
            DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            holder.productLayout.setAlpha(1f);
            // The expanded cell is dimmed and shows its minus/plus row, unless variants open as a
            // popup, in which case the state set by updateCartControls stays; every other cell is
            // reset to the collapsed trigger.
            if (position == expandedPosition) {
                if (!FeatureFlags.variantsAsPopupEnabled) {
                    dimPlusMinusOverlay(holder);
                }
            } else {
                showPlusMinusControls(holder);
            }

            hideBuyButtonIfTagged(product, holder);

            // The trigger opens or adds, a tap on the open row collapses it, minus lowers the
            // count, and plus adds through the same path as the trigger.
            holder.plusMinusTriggerLayout.setOnClickListener(v -> expandVariantsPopup(product, holder, position, v));

            holder.minusPlusLayout.setOnClickListener(v -> collapseExpanded(v));

            holder.minusContainer.setOnClickListener(v -> decrementFromCart(product, position, holder, v));

            holder.plusContainer.setOnClickListener(v -> addToCartFromButton(holder, product, v));

            // With this flag on, products that report plus/minus as disabled lose both the trigger
            // and the open row.
            if (FeatureFlags.disablePlusMinusForMultipleVariants) {
                if (!product.isEnablePlusMinusView()) {
                    hidePlusMinusControls(holder);
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    private void addToCartFromButton(final ProductViewHolder holder, final Product product, View v) {
        addToCartWithPopup(holder, product);
    }

    /**
     * With variant popups on, any tap at quantity zero or above goes to addToCartWithPopup.
     * Without them only a product at quantity zero is added, so the first tap adds one item and
     * later taps just open the row. Either way this cell becomes the expanded one and every cell
     * is rebound.
     */
    private void expandVariantsPopup(final Product product, final ProductViewHolder holder, final int position, View v) {
        try {
            if (FeatureFlags.variantsAsPopupEnabled) {
                if(product.quantity == 0) {
                    addToCartWithPopup(holder, product);
                }
                else if(product.quantity > 0) {
                    addToCartWithPopup(holder, product);
                }
            } else {
                if (product.quantity == 0) {
                    addToCartWithPopup(holder, product);
                }
            }
            expandedPosition = position;
            notifyDataSetChanged();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Collapses whichever cell was open by clearing the position and rebinding all cells.
     */
    private void collapseExpanded(View v) {
        try {
            expandedPosition = -1;
            notifyDataSetChanged();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Reports the product with the current result of allOptionsSelected; the listener must be set.
     */
    private void notifyCartItemChanged(Product product, View v) {
        listener.onCartChanged(product, allOptionsSelected(product));
    }

    /**
     * Asks the host to remove the item at this position; the adapter itself changes nothing.
     */
    private void requestRemove(int position, View v) {
        listener.onRemoveRequested(position);
    }

    /**
     * Binds the shared parts of a cell: quantity, option title, mode-specific views, alignment,
     * vendor, subtitle, option title row, text sizes and colors, name, wishlist icon, row click,
     * prices, main image and overlay image. The grid branch also handles out-of-stock overlays,
     * quick actions, quantity labels and contact-for-price; the list branch wires the list
     * plus/minus buttons.
     */
    @SuppressLint("SetTextI18n")
    private void bindProductCell(final ProductViewHolder viewHolder, final int position) {
        // Hidden first so a recycled cell that showed an HTML block at another position does not
        // keep it; getView shows it again where needed.
        viewHolder.htmlCellLayout.setVisibility(View.GONE);
        final Product product = products.get(position);
        // Quantity becomes the cart quantity when positive, otherwise 1. A later step in this
        // method sets it again to the cart quantity with no floor, and that later value is the one
        // the labels show.
        if (CartHelper.getCartQuantity(
                product,
                MyApplicationKt.Companion.getInstance().getRobinSettings()) > 0) {
            product.setQuantity(CartHelper.getCartQuantity(
                    product,
                    MyApplicationKt.Companion.getInstance().getRobinSettings()));
        } else {
            product.setQuantity(1);
        }
        // The four spellings of the default variant name are blanked so the option title row
        // treats them as having no title.
        if (product.getOptionTitle().equals("Default Title") || product.getOptionTitle().equals("Default") || product.getOptionTitle().equals("default title") || product.getOptionTitle().equals("default")) {
            product.setOptionTitle("");
        }
        // A store-configured default variant name is blanked the same way when that feature is on.
        if (FeatureFlags.hideDefaultVariantEnabled) {
            if (product.getOptionTitle().equals(FeatureFlags.default_variant)) {
                product.setOptionTitle("");
            }
        }
        // In popup mode, and only when the popup is active, the title is replaced by the title of
        // the variant in the cart.
        if (FeatureFlags.variantsAsPopupEnabled) {
            if (variantPopupActive)
                loadVariantTitle(product);
        }
        product.setQuantity(CartHelper.getCartQuantity(
                product, MyApplicationKt.Companion.getInstance().getRobinSettings()));

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(300);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(300);
        fadeOut.setDuration(300);

        AnimationSet animation = new AnimationSet(false);

        if (layoutMode.equals("Grid")) {
            // The heart is made visible when either the feature flag or the settings flag asks for
            // it; nothing here hides it, though bindContactForPrice may.
            if (FeatureFlags.productWishlistFlagEnabled)
                viewHolder.wishlistLayout.setVisibility(View.VISIBLE);
            if (this.showWishlistFlag) {
                viewHolder.wishlistLayout.setVisibility(View.VISIBLE);
            }

            // Out-of-stock overlays are managed only when OUT_OF_STOCK_IMAGE is on. An unavailable
            // product shows the image from OUT_OF_STOCK_IMAGE_URL when one is configured,
            // otherwise the text overlay; an available product hides all four overlay views so a
            // recycled cell does not keep them.
            if (AppConfig.OUT_OF_STOCK_IMAGE) {
                if (!product.isStockAvailable()) {
                    if (!AppConfig.OUT_OF_STOCK_IMAGE_URL.isEmpty()) {
                        viewHolder.outOfStockLayout.setVisibility(View.GONE);
                        viewHolder.outOfStockText.setVisibility(View.GONE);
                        viewHolder.customOutOfStockLayout.setVisibility(View.VISIBLE);
                        viewHolder.outOfStockImage.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(AppConfig.OUT_OF_STOCK_IMAGE_URL)
                                .into(viewHolder.outOfStockImage);
                    } else {
                        viewHolder.customOutOfStockLayout.setVisibility(View.GONE);
                        viewHolder.outOfStockImage.setVisibility(View.GONE);
                        viewHolder.outOfStockLayout.setVisibility(View.VISIBLE);
                        viewHolder.outOfStockText.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.customOutOfStockLayout.setVisibility(View.GONE);
                    viewHolder.outOfStockImage.setVisibility(View.GONE);
                    viewHolder.outOfStockLayout.setVisibility(View.GONE);
                    viewHolder.outOfStockText.setVisibility(View.GONE);
                }
            }


            // The quick cart tap reports a cart change for this product, and the quick share tap
            // asks the host to remove this position.
            viewHolder.quickCartLayout
                    .setOnClickListener(v -> notifyCartItemChanged(product, v));

            viewHolder.quickShareLayout.setOnClickListener(v -> requestRemove(position, v));

            String quantityText = Integer.toString(product.getQuantity());
            // Each label is written only if this holder has it.
            if (viewHolder.gridQuantityText != null)
                viewHolder.gridQuantityText.setText(quantityText);
            if (viewHolder.triggerQuantityText != null)
                viewHolder.triggerQuantityText.setText(quantityText);

            // The widget is given the product's name and id; bindContactForPrice then decides
            // whether it is shown.
            if (isContactForPrice(position)) {
                if (viewHolder.contactForPriceWidget != null) {
                    viewHolder.contactForPriceWidget.setup(context, product.getName(), product.getProductID());
                }
            }

            bindContactForPrice(viewHolder, position);

            // Under a locked route the price row is made invisible, which keeps its space in the
            // cell.
            hidePriceIfLocked(viewHolder);

        } else if (layoutMode.equals("List")) {
            viewHolder.listQuantityText.setText(product.getQuantity().toString());
            // An empty click listener still makes the view clickable, so taps on it are consumed
            // and do not reach the parent row.
            viewHolder.listQuantityText.setOnClickListener(v -> {

            });

            viewHolder.plusImageView.setOnClickListener(v -> incrementListItem(product, viewHolder, v));

            viewHolder.minusImageView.setOnClickListener(v -> decrementListItem(product, viewHolder, position, v));

            viewHolder.discountLayout.setOnClickListener(v -> {

            });
            // Products with options show the add-to-cart layout in place of the plus/minus row.
            if (product.getOptions().size() > 0) {
                viewHolder.addToCartLayout.setVisibility(View.VISIBLE);
                viewHolder.minusPlusLayout.setVisibility(View.GONE);
            } else {
                viewHolder.addToCartLayout.setVisibility(View.GONE);
                viewHolder.minusPlusLayout.setVisibility(View.VISIBLE);
            }

            viewHolder.listQuantityText.setText(product.getQuantity().toString());
            viewHolder.selectedOptionTextView.setVisibility(View.GONE);
            viewHolder.spinnerLayout.setVisibility(View.GONE);
        }

        //cell alignment
        if (this.centerContents) {
            // Centered contents center both the name layout and its text; otherwise both are
            // start-aligned.
            viewHolder.productNameLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            viewHolder.productNameText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            viewHolder.productNameLayout.setGravity(Gravity.LEFT);
            viewHolder.productNameText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }

        if (this.showVendor) {
            viewHolder.vendorText.setVisibility(View.VISIBLE);
            viewHolder.vendorText.setText(product.getVendor());
            viewHolder.vendorText.setTextColor(Color.parseColor(AppConfig.VENDOR_TEXT_COLOR));
        } else {
            viewHolder.vendorText.setVisibility(View.GONE);
        }

        if (this.showSubtitle) {
            viewHolder.subtitleText.setVisibility(View.VISIBLE);
            // The subtitle may hold HTML; Jsoup keeps only its text.
            String text = Jsoup.parse(product.getSubTitle()).text();
            viewHolder.subtitleText.setText(text);
            viewHolder.subtitleText.setTextColor(secondaryTextColors);
        } else {
            viewHolder.subtitleText.setVisibility(View.GONE);
        }

        if (showOptionTitle) {
            if (!product.getOptionTitle().isEmpty()) {
                viewHolder.selectedOptionTitleText.setVisibility(View.VISIBLE);
                // Builds the label_per string, a space, then the upper-cased option title; for a
                // title "500g" the text ends in "500G".
                String optionTitle = context.getString(R.string.label_per) + " " + product.getOptionTitle().toUpperCase();
                viewHolder.selectedOptionTitleText.setText(optionTitle);
                viewHolder.selectedOptionTitleText.setTextColor(this.primaryTextColors);
            } else {
                // INVISIBLE rather than GONE keeps the row's height, so cells with and without an
                // option title stay the same size.
                viewHolder.selectedOptionTitleText.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.selectedOptionTitleText.setVisibility(View.GONE);
        }

        // A configured size of 0 leaves the layout's size; setTextSize(float) reads the value in
        // sp.
        if (AppConfig.SELLING_PRICE_LABEL != 0)
            viewHolder.sellingPriceText.setTextSize(AppConfig.SELLING_PRICE_LABEL);

        if (AppConfig.PRODUCT_NAME_LABEL != 0)
            viewHolder.productNameText.setTextSize(AppConfig.PRODUCT_NAME_LABEL);

        viewHolder.productNameText.setTextColor(this.primaryTextColors);
        viewHolder.retailPriceText.setTextColor(this.tertiaryTextColors);
        viewHolder.secondaryRetailPriceText.setTextColor(this.tertiaryTextColors);
        viewHolder.sellingPriceText.setTextColor(this.primaryTextColors);

        viewHolder.productNameText.setText(product.getName());
        try {
            // The heart icon follows the local wishlist record, and the click handler is rebound
            // for this position every time.
            if (!CartHelper.isInWishlist(product.getProductID(), wishlistHelper)) {
                viewHolder.wishButton
                        .setImageResource(R.drawable.ic_baseline_favorite_border_36);
            } else {
                viewHolder.wishButton
                        .setImageResource(R.drawable.ic_baseline_favorite_36);
            }
            bindWishlistClick(viewHolder, product, position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (nameLineCount > 1)
            viewHolder.productNameText.setLines(nameLineCount);

        // A tap anywhere on the cell reports an item tap for this position.
        viewHolder.parentLayout.setOnClickListener(v -> onRowClicked(position, v));

        //  Without gridlines the cell gets a plain white background
        if (!this.showGridlines)
            viewHolder.parentLayout.setBackgroundColor(Color.WHITE);

        bindPrices(viewHolder, product, position);

        try {
            // Only a positive height is applied to the image layout params.
            if (imageHeight > 0)
                viewHolder.productImage.getLayoutParams().height = imageHeight;

            if (AppConfig.PRODUCT_IMG_ASPECT_FILL)
                viewHolder.productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else
                viewHolder.productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Image padding is either 0 or 5 dp on every side.
            int imagePadding = this.removeImagePadding ? 0 : StoreUiHelper.dpToPx(5d);

            viewHolder.productImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

            Drawable placeholderDrawable = StoreUiHelper.getPlaceholderDrawable(context, this.hidePlaceholderColor);

            // One set of request options serves both the placeholder path and the URL path: size
            // cellWidth by imageHeight, the placeholder from StoreUiHelper, all disk caching, high
            // priority and no animation.
            RequestOptions placeholder = new RequestOptions()
                    .override((int) cellWidth, imageHeight)
                    .centerInside()
                    .placeholder(placeholderDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                    .dontAnimate()
                    .dontTransform();

            // A product with an empty image URL shows the bundled no_image drawable.
            if (product.getImageUrl().length() == 0) {
                Glide.with(context)
                        .load(R.drawable.no_image)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(placeholder)
                        .into(viewHolder.productImage);
            } else {
                Glide.with(context)
                        .load(product.getImageUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(placeholder)
                        .into(viewHolder.productImage);
            }

        } catch (Exception ex) {
            // Image errors are reported without stopping the rest of the binding.
            MyApplicationKt.reportException(ex, false);
        }

        try {
            // An overlay is shown only when its URL is non-empty. Its width is the cell width
            // times the scale percent over 100, with the width cast to int first; for example
            // cellWidth 300.7 and 40 percent give 300 * 40 / 100 = 120. A non-square overlay's
            // height uses imageHeight the same way, so 375 at 40 percent gives 150.
            if (product.overlayImage.url.length() > 0) {
                int imageWidth = (int) cellWidth * product.overlayImage.scalePrecentage / 100;
                viewHolder.overlayImage.getLayoutParams().width = imageWidth;
                if (product.overlayImage.square)
                    viewHolder.overlayImage.getLayoutParams().height = imageWidth;
                else
                    viewHolder.overlayImage.getLayoutParams().height = imageHeight * product.overlayImage.scalePrecentage / 100;

                // Position codes other than 1, 2 or 3 leave the overlay's gravity as it already
                // was.
                switch (product.overlayImage.position) {
                    case 1: //top-left
                        ((FrameLayout.LayoutParams) viewHolder.overlayImage.getLayoutParams()).gravity = Gravity.START |
                                Gravity.TOP;
                        break;
                    case 2: //top-right
                        ((FrameLayout.LayoutParams) viewHolder.overlayImage.getLayoutParams()).gravity = Gravity.END |
                                Gravity.TOP;
                        break;
                    case 3: //center
                        ((FrameLayout.LayoutParams) viewHolder.overlayImage.getLayoutParams()).gravity = Gravity.CENTER;
                        break;
                }

                // The overlay image is requested as an imageWidth square.
                RequestOptions imageOptions = new RequestOptions()
                        .override(imageWidth, imageWidth)
                        .centerInside()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .dontAnimate()
                        .dontTransform();

                Glide.with(context)
                        .load(product.overlayImage.url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(imageOptions)
                        .into(viewHolder.overlayImage);
                viewHolder.overlayImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.overlayImage.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Adds one unit when every required option is selected; otherwise it does nothing. If
     * incrementQuantity refuses, a quantity-limit toast is shown. Without variant popups, an item
     * already in the cart has its quantity updated, warning when the product limit is exceeded or,
     * with restrictCartLimitEnabled, when the cart limit is reached; a new item is added and
     * confirmed by toast. Controls are then refreshed, the listener told and the add logged. With
     * popups the quantity is still raised, but the controls are hidden and the host asked to show
     * the variant popup.
     */
    private void addToCartWithPopup(final ProductViewHolder viewHolder, final Product product) {
        try {
            if (allOptionsSelected(product)) {
                if (product.incrementQuantity()) {
                    if (!FeatureFlags.variantsAsPopupEnabled) {
                        if (CartHelper.isInCart(product)) {
                            final boolean productQuantityLimitExceeded = CartHelper.updateCartQuantity(product);
                            if (productQuantityLimitExceeded) {
                                // The translated message carries a {{quantity}} placeholder that
                                // is filled with the product's current quantity.
                                showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), context.getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", product.quantity.toString()));
                            } else {
                                try {
                                    if (FeatureFlags.restrictCartLimitEnabled) {
                                        final boolean isLocalCartLimitReached = CartHelper.isCartLimitReached(product);
                                        if (isLocalCartLimitReached) {
                                            showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartLimitRestrictedKey(), context.getResources().getString(R.string.toast_cart_quantity_limit_restricted)));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            final boolean itemAdded = CartHelper.addToCart(product,
                                    MyApplicationKt.Companion.getInstance().getRobinSettings(), context);
                            if (itemAdded) {
                                showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductAddedKey(), context.getString(R.string.toast_cart_product_added)));
                            }
                        }
                        updateCartControls(viewHolder, product);
                        listener.onCartChanged(product, allOptionsSelected(product));
                        CartEventLogger.logAddToCart(product);
                    } else {
                        // Example: a tap at 5000 ms is accepted; a tap at 5600 ms is dropped
                        // because 600 is under 1000; a tap at 6100 ms is accepted because 1100 ms
                        // have passed since the last accepted one.
                        try {
                            // Ignore repeated taps within a second
                            if ((SystemClock.elapsedRealtime() - lastPopupClickTime) < 1000) {
                                return;
                            }
                            lastPopupClickTime = SystemClock.elapsedRealtime();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hidePlusMinusControls(viewHolder);
                        listener.onVariantPopupRequested(product);
                    }
                } else {
                    StoreUiHelper.showToast(context, StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), context.getString(R.string.toast_product_quantity_limit_reached)));
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Writes the product's current quantity to the cart without raising it first and without any
     * popup, then refreshes the quantity label with the default of 1, tells the listener and logs
     * the add. It does nothing when a required option is unselected.
     */
    private void addToCartDirect(final ProductViewHolder viewHolder, final Product product) {
        try {
            if (allOptionsSelected(product)) {
                if (CartHelper.isInCart(product)) {
                    final boolean productQuantityLimitExceeded = CartHelper.updateCartQuantity(product);
                    if (productQuantityLimitExceeded) {
                        showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), context.getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", product.quantity.toString()));
                    } else {
                        try {
                            if (FeatureFlags.restrictCartLimitEnabled) {
                                final boolean isLocalCartLimitReached = CartHelper.isCartLimitReached(product);
                                if (isLocalCartLimitReached) {
                                    showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartLimitRestrictedKey(), context.getResources().getString(R.string.toast_cart_quantity_limit_restricted)));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    final boolean itemAdded = CartHelper.addToCart(product,
                            MyApplicationKt.Companion.getInstance().getRobinSettings(), context);
                    if (itemAdded) {
                        showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductAddedKey(), context.getString(R.string.toast_cart_product_added)));
                    }
                }
                updateQuantityText(viewHolder, product, true);
                listener.onCartChanged(product, allOptionsSelected(product));
                CartEventLogger.logAddToCart(product);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the heart tap for this product and position; a holder without a wishlist layout
     * throws here and the error is only printed.
     */
    void bindWishlistClick(final ProductViewHolder viewHolder, Product product, int position) {
        try {
            viewHolder.wishlistLayout.setOnClickListener(v -> toggleWishlist(product, viewHolder, position, v));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flips the wishlist state shown by the local record. Adding animates the filled heart at
     * once; signed-in users with server wishlists get the local record only after the server
     * confirms, while everyone else gets it immediately, together with a toast and a listener
     * call.
     */
    private void toggleWishlist(final Product product, final ProductViewHolder viewHolder, final int position, View v) {
        if (!CartHelper.isInWishlist(product.getProductID(), wishlistHelper)) {
            animateImageChange(context, viewHolder.wishButton, R.drawable.ic_baseline_favorite_36);
            // For signed-in users with server wishlists, the local copy changes only after the
            // server confirms. The heart animation has already started before the call returns;
            // a failure turns the heart and the flag back.
            if (FeatureFlags.isWishlistEnabled && UserSession.getCurrentUser() != null) {
                WishlistApi.addToWishlist(product.getProductID(), null, new WishlistApi.Callback() {
                    @Override
                    public void success() {
                        CartHelper.addToWishlist(product, wishlistHelper);
                        StoreUiHelper.showToast(context,
                                StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistAddedKey(), context.getResources().getString(R.string.item_added_wishlist)));
                        if (listener != null) {
                            listener.onWishlistChanged(position);
                        }
                    }

                    @Override
                    public void failure() {
                        product.isFavorite = false;
                        animateImageChange(context, viewHolder.wishButton, R.drawable.ic_baseline_favorite_border_36);
                    }
                });
            } else {
                CartHelper.addToWishlist(product, wishlistHelper);
                StoreUiHelper.showToast(context,
                        StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistAddedKey(), context.getResources().getString(R.string.item_added_wishlist)));
                if (listener != null) {
                    listener.onWishlistChanged(position);
                }
            }
            // Logging and analytics run at tap time, before any server reply, and isFavorite is
            // set true at the same point.
            CartEventLogger.logAddToWishlist(product, context);
            Analytics.trackAddToWishlist(context, product);
            product.isFavorite = true;
            // Event properties are name, app name, product id, quantity and selling price; a
            // failed put is only printed and the event is sent with what was added.
            JSONObject properties = new JSONObject();
            try {
                properties.put("Name", product.getName());
                properties.put("App Name", AppConfig.APP_NAME);
                properties.put("productId", product.getProductID());
                properties.put("quantity", product.getQuantity());
                properties.put("price", product.getSellingPrice());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Analytics.trackEvent("Added To Wishlist", properties, context);
        } else {
            if (FeatureFlags.isWishlistEnabled && UserSession.getCurrentUser() != null) {
                // On success the local record is removed, a toast is shown, the flag and icon are
                // cleared and the listener is told.
                WishlistApi.removeFromWishlist(product.getProductID(), null, new WishlistApi.Callback() {
                    @Override
                    public void success() {
                        CartHelper.removeFromWishlist(product.getProductID(), wishlistHelper);
                        StoreUiHelper.showToast(context,
                                StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistRemovedKey(), context.getResources().getString(R.string.item_removed_wishlist)));
                        product.isFavorite = false;
                        viewHolder.wishButton.setImageResource(R.drawable.ic_baseline_favorite_border_36);
                        if (listener != null) {
                            listener.onWishlistChanged(position);
                        }
                    }

                    @Override
                    public void failure() {
                        product.isFavorite = true;
                        animateImageChange(context, viewHolder.wishButton, R.drawable.ic_baseline_favorite_36);
                    }
                });
            } else {
                CartHelper.removeFromWishlist(product.getProductID(), wishlistHelper);
                StoreUiHelper.showToast(context,
                        StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistRemovedKey(), context.getResources().getString(R.string.item_removed_wishlist)));
                if (listener != null) {
                    listener.onWishlistChanged(position);
                }
            }
            // Removal is logged and tracked at tap time, with only the name and app name as
            // properties.
            CartEventLogger.logRemoveFromWishlist(product, context);
            JSONObject properties = new JSONObject();
            try {
                properties.put("Name", product.getName());
                properties.put("App Name", AppConfig.APP_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Analytics.trackEvent("Removed From Wishlist", properties, context);
            // The local flag and icon change right away. On server success the handler sets them
            // again; a failure turns them back.
            product.isFavorite = false;
            animateImageChange(context, viewHolder.wishButton, R.drawable.ic_baseline_favorite_border_36);
        }
    }

    private void loadVariantTitle(Product product) {
        //  Take the option title of the variant that is in the cart
        try {
            // An empty title from the cart leaves the product's current title.
            String optionTitle = "";
            optionTitle = CartHelper.getCartOptionTitle(product.productID, MyApplicationKt.Companion.getInstance().getRobinSettings());
            if (!optionTitle.isEmpty()) {
                product.setOptionTitle(optionTitle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lowers the quantity by one when every required option is selected and decrementQuantity
     * accepts. Reaching zero collapses any open row, removes the item from the cart, logs it and
     * shows a removal toast; a positive result updates the cart, tells the listener and shows the
     * new quantity. In both cases onItemRemoved is then called for this position and the controls
     * are refreshed.
     */
    private void decrementFromCart(Product product, int position, ProductViewHolder holder, View v) {
        try {
            if (allOptionsSelected(product)) {
                final boolean quantityReduced = product.decrementQuantity();
                if (quantityReduced) {
                    if (product.getQuantity() == 0) {
                        expandedPosition = -1;
                        notifyDataSetChanged();

                        CartHelper.removeFromCart(product);
                        CartEventLogger.logRemoveFromCart(product);
                        CartEventLogger.logCartUpdate(context);
                        showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductRemovedKey(), context.getString(R.string.toast_cart_product_removed)));
                    } else if (product.getQuantity() != 0) {
                        CartHelper.updateCartQuantity(product);
                        listener.onCartChanged(product, allOptionsSelected(product));
                        showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), context.getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", product.quantity.toString()));
                    }
                    listener.onItemRemoved(position);
                    updateCartControls(holder, product);
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Binds the add-to-cart button layout. cartQuantity is read once here and captured by the plus
     * and minus handlers, so the button compares the changing label quantity against the cart
     * amount as it was at bind time.
     */
    private void bindGridAddButton(final ProductViewHolder viewHolder, final int position) {
        try {
            final Product product = products.get(position);
            product.setQuantity(CartHelper.getCartQuantity(
                    product,
                    MyApplicationKt.Companion.getInstance().getRobinSettings()));
            int cartQuantity = CartHelper.getCartQuantity(
                    product,
                    MyApplicationKt.Companion.getInstance().getRobinSettings());

            // The quantity box gets a 2 px border in BUY_BUTTON_COLOR.
            GradientDrawable borderDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.rounded_quantity_border);
            borderDrawable.setStroke(2, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            viewHolder.addButtonCardView.setBackground(borderDrawable);
            // With addDefault true, an in-stock product not in the cart shows 1 and its quantity
            // is set to 1. Example: cartQuantity 0, so the label reads 1 and the button reads
            // add-to-cart.
            updateQuantityText(viewHolder, product, true);
            bindAddButtonState(viewHolder, cartQuantity, product);
            hideBuyButtonIfTagged(product, viewHolder);

            viewHolder.plusContainerBottom.setOnClickListener(v -> onAddButtonPlus(product, viewHolder, cartQuantity, v));

            viewHolder.addButton.setOnClickListener(v -> onAddButtonTap(viewHolder, product, position, v));

            viewHolder.minusContainerBottom.setOnClickListener(v -> onBottomMinus(product, viewHolder, cartQuantity, v));
            Drawable plusDrawable = viewHolder.plusImageBottom.getDrawable();
            DrawableCompat.setTint(plusDrawable, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            Drawable minusDrawable = viewHolder.minusImageBottom.getDrawable();
            DrawableCompat.setTint(minusDrawable, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Raises only the product's quantity, not the cart, then re-picks the button text. Example:
     * cart 2 and label 3 give the update-cart text; a refused increment shows the limit toast.
     */
    private void onAddButtonPlus(Product product, ProductViewHolder viewHolder, int qty, View v) {
        if (product.incrementQuantity()) {
            updateQuantityText(viewHolder, product, true);
            bindAddButtonState(viewHolder, qty, product);
        } else {
            showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), context.getString(R.string.toast_product_quantity_limit_reached)));
        }
    }

    /**
     * Chooses the action from the button's current translated text. The remove or update text
     * writes the quantity to the cart: at 0 it removes the item and collapses the open row,
     * otherwise it updates the quantity and tells the listener, then calls onItemRemoved in both
     * cases. The choose-options text reports an item tap so the host can open the product. Any
     * other text adds the current quantity directly, raising it first when it is 0. Example: cart
     * 2, two minus taps bring the label to 0, the button shows remove text, and a tap removes the
     * product.
     */
    private void onAddButtonTap(final ProductViewHolder viewHolder, Product product, int position, View v) {
        final String removeCartText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.removeCartKey(), context.getString(R.string.remove_cart));
        final String chooseOption = StringUtils.fetchTranslation(AlertKeys.INSTANCE.chooseOptionsKey(), context.getString(R.string.choose_options));
        if (viewHolder.addButton.getText().toString().equalsIgnoreCase(removeCartText)) {
            if (product.getQuantity() == 0) {
                expandedPosition = -1;
                notifyDataSetChanged();
                CartHelper.removeFromCart(product);
                CartEventLogger.logRemoveFromCart(product);
                CartEventLogger.logCartUpdate(context);
                showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductRemovedKey(), context.getString(R.string.toast_cart_product_removed)));
            } else if (product.getQuantity() != 0) {

                CartHelper.updateCartQuantity(product);
                listener.onCartChanged(product, allOptionsSelected(product));
                showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), context.getString(R.string.toast_cart_quantity_message))
                        .replace("{{quantity}}", product.quantity.toString()));
            }
            listener.onItemRemoved(position);
        } else if (viewHolder.addButton.getText().toString().equalsIgnoreCase(chooseOption)) {
            listener.onItemTapped(position);
        } else if (product.quantity > 0) {
            addToCartDirect(viewHolder, product);
        } else if (product.incrementQuantity())
            addToCartDirect(viewHolder, product);
        else
            showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), context.getString(R.string.toast_product_quantity_limit_reached)));
    }

    /**
     * Lowers the label quantity only while above zero; addDefault is false so the label may show
     * 0, which bindAddButtonState turns into the remove text.
     */
    private void onBottomMinus(Product product, ProductViewHolder viewHolder, int qty, View v) {
        try {
            if (product.quantity > 0) {
                product.decrementQuantity();
                updateQuantityText(viewHolder, product, false);
            }
            bindAddButtonState(viewHolder, qty, product);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * In stock, the label shows the quantity, or 1 when addDefault is set and the quantity is 0,
     * which also sets the product to 1. With no available quantity, the button is grayed, half
     * transparent and disabled with an out-of-stock text from a translation lookup with a literal
     * fallback.
     */
    private void updateQuantityText(ProductViewHolder viewHolder, Product product, boolean addDefault) {
        try {
            String quantityText = Integer.toString(product.getQuantity());
            if (product.getAvailableQuantity() > 0) {
                if (product.getQuantity() > 0)
                    viewHolder.gridQuantityText.setText(quantityText);
                else if (addDefault) {
                    product.setQuantity(1);
                    viewHolder.gridQuantityText.setText("1");
                } else
                    viewHolder.gridQuantityText.setText(quantityText);
            } else {
                String outOfStockText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.inCartKey(), "Out of Stock");
                viewHolder.addButton.setText(outOfStockText);
                Drawable buttonDrawable = context.getResources().getDrawable(R.drawable.sign_in_button);
                int grayColor = Color.GRAY;
                buttonDrawable.setColorFilter(new PorterDuffColorFilter(grayColor,
                        PorterDuff.Mode.SRC_IN));
                viewHolder.addButton.setBackground(buttonDrawable);
                viewHolder.addButton.setAlpha(0.5f);
                viewHolder.addButton.setClickable(false);
                viewHolder.addButton.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the add button's text, color and enabled state. Products with options or more than one
     * variant get the choose-options text and an invisible quantity box, which keeps its space.
     * Otherwise, in stock with a positive cart quantity, the label number is parsed: equal to the
     * cart means a gray disabled in-cart button, 0 means remove text, anything else means update
     * text. A zero cart quantity gives add-to-cart, and no stock gives a gray disabled
     * out-of-stock button. Example: cart 2 with label 2, 3 and 0 gives in-cart, update and remove.
     * A label that does not parse as an int throws, and the button keeps its previous state.
     */
    private void bindAddButtonState(ProductViewHolder viewHolder, int cartQuantity, Product product) {
        try {
            Drawable buttonDrawable = context.getResources().getDrawable(R.drawable.sign_in_button);
            if (product.isHasOptions() || (product.getVariants() != null && product.getVariants().size() > 1)) {
                final String chooseOptions = StringUtils.fetchTranslation(AlertKeys.INSTANCE.chooseOptionsKey(), context.getString(R.string.choose_options));
                viewHolder.addButton.setText(chooseOptions);
                buttonDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.BUY_BUTTON_COLOR),
                        PorterDuff.Mode.SRC_IN));
                viewHolder.addButton.setBackground(buttonDrawable);
                viewHolder.addButton.setAlpha(1f);
                viewHolder.addButton.setClickable(true);
                viewHolder.addButton.setEnabled(true);
                viewHolder.addButtonCardView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.addButtonCardView.setVisibility(View.VISIBLE);
                if (product.getAvailableQuantity() > 0) {
                    if (cartQuantity > 0) {
                        int itemQuantity = Integer.parseInt(viewHolder.addButtonQuantityText.getText().toString().trim());
                        if (cartQuantity == itemQuantity) {
                            String inCartText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.inCartKey(), context.getString(R.string.in_cart));
                            viewHolder.addButton.setText(inCartText);
                            int grayColor = Color.GRAY;
                            buttonDrawable.setColorFilter(new PorterDuffColorFilter(grayColor,
                                    PorterDuff.Mode.SRC_IN));
                            viewHolder.addButton.setBackground(buttonDrawable);
                            viewHolder.addButton.setAlpha(0.5f);
                            viewHolder.addButton.setClickable(false);
                            viewHolder.addButton.setEnabled(false);
                        } else {
                            if (itemQuantity == 0) {
                                String removeCartText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.removeCartKey(), context.getString(R.string.remove_cart));
                                viewHolder.addButton.setText(removeCartText);
                            } else {
                                String updateCartText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.updateCartKey(), context.getString(R.string.upate_cart));
                                viewHolder.addButton.setText(updateCartText);
                            }

                            buttonDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.BUY_BUTTON_COLOR), PorterDuff.Mode.SRC_IN));
                            viewHolder.addButton.setBackground(buttonDrawable);
                            viewHolder.addButton.setAlpha(1f);
                            viewHolder.addButton.setClickable(true);
                            viewHolder.addButton.setEnabled(true);
                        }
                    } else {
                        String addToCartText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.addToCartKey(), context.getString(R.string.add_to_cart));
                        viewHolder.addButton.setText(addToCartText);
                        buttonDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.BUY_BUTTON_COLOR),
                                PorterDuff.Mode.SRC_IN));
                        viewHolder.addButton.setBackground(buttonDrawable);
                        viewHolder.addButton.setAlpha(1f);
                        viewHolder.addButton.setClickable(true);
                        viewHolder.addButton.setEnabled(true);
                    }
                } else {
                    String outOfStockText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.outOfStockKey(), context.getString(R.string.out_of_stock_text));
                    viewHolder.addButton.setText(outOfStockText);
                    int grayColor = Color.GRAY;
                    buttonDrawable.setColorFilter(new PorterDuffColorFilter(grayColor,
                            PorterDuff.Mode.SRC_IN));
                    viewHolder.addButton.setBackground(buttonDrawable);
                    viewHolder.addButton.setAlpha(0.5f);
                    viewHolder.addButton.setClickable(false);
                    viewHolder.addButton.setEnabled(false);
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }


    /**
     * Reports a row tap; the listener must be set.
     */
    private void onRowClicked(int position, View view) {
        listener.onItemTapped(position);
    }

    void hidePriceIfLocked(final ProductViewHolder viewHolder) {
        if (FeatureFlags.lockedRouteHidePrice) {
            viewHolder.priceLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Raises the list quantity when every required option is selected. The label changes only
     * while stock is available, and the listener hears of the change even when it does not. A
     * refused increment shows a toast with the available quantity placed between two string
     * resources; a missing required option shows a select-option toast.
     */
    private void incrementListItem(final Product product, final ProductViewHolder viewHolder, View v) {

        if (allOptionsSelected(product)) {
            final boolean quantityIncremented = product.incrementQuantity();
            if (quantityIncremented) {
                if (product.getAvailableQuantity() > 0)
                    viewHolder.listQuantityText.setText(product.getQuantity().toString());
                listener.onCartChanged(product, allOptionsSelected(product));
            } else {
                StoreUiHelper.showToast(context,
                        context.getString(R.string.str_you_can_add_only)
                                + product.getAvailableQuantity()
                                + context.getString(R.string.str_item_to_the_cart));
            }
        } else {
            StoreUiHelper.showToast(context,
                    StringUtils.fetchTranslation(context.getString(R.string.str_select_required_option_add_to_cart)));
        }
    }

    /**
     * Lowers the list quantity and shows it; reaching zero reports onItemRemoved, any other result
     * onQuantityReduced. A refused decrement does nothing, and a missing required option shows a
     * toast.
     */
    private void decrementListItem(final Product product, final ProductViewHolder viewHolder, final int position, View v) {
        if (allOptionsSelected(product)) {
            final boolean quantityDecremented = product.decrementQuantity();
            if (quantityDecremented) {
                viewHolder.listQuantityText.setText(product.getQuantity().toString());
                if (product.getQuantity() == 0) {
                    listener.onItemRemoved(position);
                } else {
                    listener.onQuantityReduced(position);
                }
            }
        } else {
            StoreUiHelper.showToast(context,
                    StringUtils.fetchTranslation(context.getString(R.string.str_select_required_option_add_to_cart)));
        }
    }

    /**
     * Formats the selling price, then decides how retail and discount show, colors the discount,
     * and applies the settings flags last so they override the price logic.
     */
    private void bindPrices(ProductViewHolder viewHolder, Product product, int position) {
        if (product.getSellingPrice() != null) {
            viewHolder.sellingPriceText.setText(PriceFormatter.formatPrice(product.getSellingPrice(), decimalDisabled));
        }
        if (product.getRetailPrice() != null) {
            // Three cases: a zero selling price shows only the selling price; a retail price
            // strictly above the selling price shows the struck-through retail price and the
            // discount; an equal or lower retail price hides the discount.
            if (product.getSellingPrice() == 0f) {
                viewHolder.retailPriceText.setVisibility(View.GONE);
                viewHolder.sellingPriceText.setVisibility(View.VISIBLE);
                viewHolder.discountText.setVisibility(View.GONE);
                viewHolder.alternateDiscountText.setVisibility(View.INVISIBLE);
                viewHolder.heightMatcherText.setVisibility(View.INVISIBLE);
                viewHolder.secondaryRetailPriceText.setVisibility(View.GONE);
            } else if (!product.getRetailPrice().equals(product.getSellingPrice())
                    && !(product.getRetailPrice() < product.getSellingPrice())) {
                viewHolder.retailPriceText.setVisibility(View.VISIBLE);
                viewHolder.discountText.setVisibility(View.VISIBLE);
                viewHolder.alternateDiscountText.setVisibility(View.VISIBLE);
                viewHolder.heightMatcherText.setVisibility(View.GONE);
                if (this.verticalPriceDisplay)
                    viewHolder.secondaryRetailPriceText.setVisibility(View.VISIBLE);
                viewHolder.retailPriceText.setText(PriceFormatter.formatPrice(product.getRetailPrice(), decimalDisabled));
                viewHolder.retailPriceText.setPaintFlags(viewHolder.retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.secondaryRetailPriceText.setText(PriceFormatter.formatPrice(product.getRetailPrice(), decimalDisabled));
                viewHolder.secondaryRetailPriceText.setPaintFlags(viewHolder.retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // Example: retail 200 and selling 150 give (200 - 150) / 200 * 100 = 25 percent.
                float discountPercent = (product.getRetailPrice() - product.getSellingPrice()) / product.getRetailPrice() * 100f;
                viewHolder.discountText.setText(PriceFormatter.formatDiscount(discountPercent));
                // Five spaces on each side widen the alternate discount badge around its text.
                viewHolder.alternateDiscountText.setText("     " + PriceFormatter.formatDiscount(discountPercent) + "     ");
            } else {
                viewHolder.retailPriceText.setVisibility(View.GONE);
                viewHolder.discountText.setVisibility(View.GONE);
                viewHolder.alternateDiscountText.setVisibility(View.INVISIBLE);
                // With controls at the bottom the spacer is removed; otherwise it stays invisible
                // to keep the cell height matched with discounted cells.
                if (!this.plusMinusAtTop)
                    viewHolder.heightMatcherText.setVisibility(View.GONE);
                else
                    viewHolder.heightMatcherText.setVisibility(View.INVISIBLE);
                viewHolder.secondaryRetailPriceText.setVisibility(View.INVISIBLE);
            }
            try {
                viewHolder.discountText.setTextColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
                viewHolder.alternateDiscountText.setTextColor(Color.WHITE);
                // The badge background can be any of three drawable types, so each type's own
                // color setter is used; other types keep their color.
                Drawable background = viewHolder.alternateDiscountText.getBackground();
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable) background).getPaint().setColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
                }
            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }
        }
        // These run after the price branches, so a flag turned off in settings always hides its
        // view even when the branch above showed it.
        if (!this.showMrp)
            viewHolder.retailPriceText.setVisibility(View.GONE);
        if (!this.showDiscount)
            viewHolder.discountText.setVisibility(View.GONE);
        if (!this.verticalPriceDisplay)
            viewHolder.secondaryRetailPriceText.setVisibility(View.GONE);
        if (!this.showSecondaryDiscount) {
            viewHolder.alternateDiscountText.setVisibility(View.GONE);
            viewHolder.heightMatcherText.setVisibility(View.GONE);
        }
        applyDiscountTextStyle(viewHolder.discountText);
    }

    /**
     * Styles the discount text from FeatureFlags.discountText: a font size in sp, bold on the
     * current typeface when font_type is "bold", and a non-empty background color with 5 and 2
     * pixel padding. Each key is optional, and a bad value stops the remaining keys and is only
     * printed.
     */
    private void applyDiscountTextStyle(FontTextView textView) {
        if (FeatureFlags.discountText != null) {
            try {
                JSONObject discountStyle = new JSONObject();
                discountStyle = FeatureFlags.discountText;
                if (discountStyle.has("android_product_cell_font_size")) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, discountStyle.getInt("android_product_cell_font_size"));
                }
                if (discountStyle.has("font_type") && discountStyle.getString("font_type").equalsIgnoreCase("bold")) {
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                }
                if (discountStyle.has("text_bg_color")) {
                    String backgroundColor = discountStyle.getString("text_bg_color");
                    if (!backgroundColor.isEmpty()) {
                        textView.setBackgroundColor(Color.parseColor(backgroundColor));
                        textView.setPadding(5, 2, 5, 2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the toast so a failure is reported rather than thrown into a click handler.
     */
    private void showToast(String message) {
        try {
            StoreUiHelper.showToast(context, message);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Under vertical price display only the secondary retail price is toggled; otherwise the whole
     * price row is. Hidden means INVISIBLE, which keeps the cell height.
     */
    private void setPriceVisibility(ProductViewHolder viewHolder, boolean contactForPriceFlagEnabled) {
        // hide prices from the grid view cell
        if (this.verticalPriceDisplay) {
            if (viewHolder.secondaryRetailPriceText != null) {
                if (contactForPriceFlagEnabled)
                    viewHolder.secondaryRetailPriceText.setVisibility(View.INVISIBLE);
                else
                    viewHolder.secondaryRetailPriceText.setVisibility(View.VISIBLE);
            }
        } else {
            if (contactForPriceFlagEnabled)
                viewHolder.priceLayout.setVisibility(View.INVISIBLE);
            else
                viewHolder.priceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Contact-for-price products hide the heart and prices and show the widget when
     * showContactForPrice is set. Other products, while the feature is on, keep the widget
     * invisible to hold its space, or gone when the setting is off, and show prices. With the
     * feature off nothing here changes.
     */
    private void bindContactForPrice(ProductViewHolder viewHolder, int position) {
        if (isContactForPrice(position)) {
            viewHolder.wishlistLayout.setVisibility(View.GONE);
            setPriceVisibility(viewHolder, true);
            if (this.showContactForPrice) {
                viewHolder.contactForPriceWidget.setVisibility(View.VISIBLE);
            } else {
                viewHolder.contactForPriceWidget.setVisibility(View.GONE);
            }
        } else if (FeatureFlags.contactForPriceEnabled) {
            if (this.showContactForPrice) {
                viewHolder.contactForPriceWidget.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.contactForPriceWidget.setVisibility(View.GONE);
            }
            setPriceVisibility(viewHolder, false);
        }
    }

    /**
     * Hides both the trigger and the open row, leaving the cell with no cart controls.
     */
    private void hidePlusMinusControls(final ProductViewHolder viewHolder) {
        viewHolder.minusPlusLayout.setVisibility(View.GONE);
        viewHolder.plusMinusTriggerLayout.setVisibility(View.GONE);
    }

    /**
     * Collapsed state: full opacity, row closed, trigger shown.
     */
    private void showPlusMinusControls(final ProductViewHolder viewHolder) {
        viewHolder.productLayout.setAlpha(1f);
        viewHolder.minusPlusLayout.setVisibility(View.GONE);
        viewHolder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Expanded state: the cell is dimmed to 0.5, or to 0.7 with the center controls kept fully
     * opaque when they sit at the image bottom; the row opens and the trigger hides.
     */
    private void dimPlusMinusOverlay(final ProductViewHolder viewHolder) {
        viewHolder.productLayout.setAlpha(0.5f);
        if (FeatureFlags.showPlusMinusAtImageBottom) {
            viewHolder.productLayout.setAlpha(0.7f);
            viewHolder.centerControlLayout.setAlpha(1f);
        }
        viewHolder.minusPlusLayout.setVisibility(View.VISIBLE);
        viewHolder.plusMinusTriggerLayout.setVisibility(View.GONE);
    }

    // Class to hold reference to each row of ListView
    static class ProductViewHolder {
        /**
         * Views cached per inflated cell; which fields are filled depends on the template and on
         * the control set picked at inflate time, and the rest stay null.
         */
        FontTextView productNameText, retailPriceText,
                sellingPriceText, secondaryRetailPriceText, vendorText, selectedOptionTitleText, subtitleText, discountText, alternateDiscountText,
                listQuantityText;
        LinearLayout priceLayout, productNameLayout;
        FrameLayout discountLayout, spinnerLayout;
        AppCompatSpinner optionsSpinner;
        FrameLayout parentLayout, addToCartLayout;
        FontTextView heightMatcherText, outOfStockText, selectedOptionTextView;

        ImageView productImage, wishButton, overlayImage, outOfStockImage;

        FrameLayout customOutOfStockLayout;

        FrameLayout outOfStockLayout;

        LinearLayout productLayout;


        LinearLayout htmlCellLayout;

        WebView htmlCellContent;

        LinearLayout quickCartLayout, quickShareLayout;


        FrameLayout wishlistLayout;


        /**
         * Quantity label of whichever control set was picked; in the add-button set it is the same
         * view as addButtonQuantityText.
         */
        FontTextView gridQuantityText;

        LinearLayout minusPlusLayout;

        FrameLayout plusMinusTriggerLayout;

        FrameLayout minusContainer, plusContainer;

        FrameLayout bottomControlLayout, centerControlLayout;

        ImageView plusImageView, minusImageView, triggerPlusImageView;

        FontTextView triggerQuantityText;

        CardView triggerCardView;

        ContactForPriceWidget contactForPriceWidget;

        RelativeLayout addButtonParentLayout;

        LinearLayout addButtonLayout;

        FrameLayout plusContainerBottom, minusContainerBottom;

        ImageView plusImageBottom, minusImageBottom;

        FontTextView addButtonQuantityText;

        FontButton addButton;

        CardView addButtonCardView;
    }

}
