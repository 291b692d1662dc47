/*
 * Binds a list of products into fixed-width cards for a horizontal RecyclerView, showing name,
 * vendor, subtitle, option title, prices, discount badges, image and cart controls. The
 * constructor turns a JSON style object into display flags, and the static FeatureFlags and
 * AppConfig values pick layouts, colours and behaviour. Each bind uses one of two cart modes: an
 * add-to-cart button whose plus/minus only stages a quantity until the button is pressed, or a
 * plus/minus trigger that writes each step straight to CartHelper. Cart changes are reported to a
 * CartListener, which must be set through setListener before any tap reaches it. The shared
 * selectedPosition marks the single expanded card and is followed by notifyDataSetChanged so that
 * every card rebinds.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.robin.R;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.customWidget.contactforprice.ContactForPriceWidget;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.session.DialogHelper;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.widget.other.AspectRatioImageView;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;
import data.store.model.ProductOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the caller's list by reference, so changes made to it outside show up on the next bind,
 * and every position that a click handler receives indexes into it.
 */
public class HorizontalProductAdapter extends RecyclerView.Adapter<HorizontalProductAdapter.ProductViewHolder> {

    /**
     * Set only by setTextColors; until it is called, both are null and are passed as they are to
     * setTextColor when the subtitle or option title is shown.
     */
    private ColorStateList optionTitleColor;
    private ColorStateList subtitleColor;


    /**
     * The constructor replaces this empty default list with the list it is given.
     */
    private List<Product> items = new ArrayList<Product>();

    private boolean showDiscount = false;
    private boolean verticalPriceDisplay = false;
    private boolean showPlusMinus = false;
    private boolean centerContents = false;
    private boolean showVendor = false;
    private boolean showSubtitle = false;
    private boolean showOptionTitle = false;
    private boolean showSecondaryDiscount = false;
    /**
     * -1 means no card is expanded; onExpandClicked sets it to the tapped position, and
     * clearSelection, a minus step that reaches zero, and the remove path of the add button reset
     * it.
     */
    private int selectedPosition = -1;
    private boolean showMrp = true;
    Context context;
    /**
     * Height in dp, converted with dpToPx only when aspectRatio is 0; it stays 0 if the style has
     * no imageHeight key.
     */
    private int imageHeight;
    private boolean decimalDisabled = false;
    private boolean hidePlaceholderColor = true;
    private CartListener listener;

    /**
     * Adapter-wide field, not per holder: each ProductViewHolder constructor overwrites it, so it
     * refers to the layout of the most recently created holder.
     */
    FrameLayout bottomControlLayout;
    /**
     * Defaults to one line; when both keys are present, "nameLines" is read after "nameLineCount"
     * and wins.
     */
    private Integer nameLines = 1;
    /**
     * 0 selects the fixed-size image request in onBindViewHolder; any other value switches the
     * image view to ratio-based sizing.
     */
    private double aspectRatio = 0;
    /**
     * Set by updateState; together with variantsAsPopupEnabled it makes bindQuantity reload the
     * option title from the cart.
     */
    private boolean optionTitleFetched = false;

    /**
     * Both are copied from FeatureFlags near the end of the constructor, so a null style or an
     * exception earlier in the constructor leaves them at false and true.
     */
    private boolean addToCartButtonEnabled = false;
    private boolean plusMinusAtTop=true;
    /**
     * Time of the last accepted popup tap, on the elapsedRealtime clock in milliseconds, used by
     * the one-second debounce in increaseQuantity.
     */
    private long lastClickTime = 0;
    /**
     * Style flag that updateContactForPrice uses to choose between showing the widget and hiding
     * it as INVISIBLE or GONE.
     */
    private boolean contactForPrice = false;

    /**
     * Each key overrides its default only when present. A present key of the wrong type makes
     * getBoolean, getInt or getDouble throw a JSONException; the catch below reports it, and every
     * later key and both FeatureFlags copies are then left unapplied.
     */
    public HorizontalProductAdapter( Context mContext,List<Product> listOfProducts, int mColumnNumber, JSONObject styleData) {
        this.items = listOfProducts;
        this.context=mContext;
        // With no style, every display flag keeps its field default, including plusMinusAtTop true
        // and addToCartButtonEnabled false, whatever FeatureFlags says.
        if (styleData == null) return;
        try {

            // showMrp is read only inside this block. A missing showMrp keeps its default.
            if(styleData.has("showDiscount")) {
                this.showDiscount = styleData.getBoolean("showDiscount");
                this.showMrp = styleData.optBoolean("showMrp", this.showMrp);
            }
            if(styleData.has("nameLineCount")) {
                this.nameLines = styleData.getInt("nameLineCount");
            }
            if(styleData.has("nameLines")) {
                this.nameLines = styleData.getInt("nameLines");
            }
            if (styleData.has("imageHeight")) {
                imageHeight = styleData.getInt("imageHeight");
            }
            if(styleData.has("hide_placeholder_color")) {
                this.hidePlaceholderColor = styleData.getBoolean("hide_placeholder_color");
            }
            // Runs after the showDiscount block, so a true value forces showMrp off even when
            // showMrp is given. Example:
            // {"showDiscount":true,"showMrp":true,"vertical_price_display":true} ends with showMrp
            // false, and bindPrices then shows the struck price only in secondaryRetailPrice.
            if(styleData.has("vertical_price_display")) {
                this.verticalPriceDisplay = styleData.getBoolean("vertical_price_display");
                if(this.verticalPriceDisplay) this.showMrp=false;
            }
            if(styleData.has("decimal_disabled")) {
                this.decimalDisabled = styleData.getBoolean("decimal_disabled");
            }
            if(styleData.has("show_plus_minus")) {
                this.showPlusMinus = styleData.getBoolean("show_plus_minus");
            }
            if(styleData.has("show_vendor")) {
                this.showVendor = styleData.getBoolean("show_vendor");
            }
            if(styleData.has("center_contents")) {
                this.centerContents = styleData.getBoolean("center_contents");
            }
            if(styleData.has("show_subtitle")) {
                this.showSubtitle = styleData.getBoolean("show_subtitle");
            }
            if(styleData.has("show_option_title")) {
                this.showOptionTitle = styleData.getBoolean("show_option_title");
            }
            if(styleData.has("show_secondary_discount")) {
                this.showSecondaryDiscount = styleData.getBoolean("show_secondary_discount");
            }
            if(styleData.has("aspect_ratio")) {
                this.aspectRatio = styleData.getDouble("aspect_ratio");
            }
            if(styleData.has("show_contact_for_price")) {
                this.contactForPrice = styleData.getBoolean("show_contact_for_price");
            }

            // Copied once here, so later changes to these global flags don't reach an adapter that
            // already exists; the holder constructor reads both copies to pick its views.
            this.plusMinusAtTop  = FeatureFlags.plus_minus_at_top;
            this.addToCartButtonEnabled = FeatureFlags.addToCartButtonViewEnabled;

        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final int position) {

        try {

            // Every card is 150dp wide, converted to pixels for the screen density.
            holder.parentLayout.getLayoutParams().width = StoreUiHelper.dpToPx(150);

            final Product item = items.get(position);
            // Mutates the product in the list, so only these four exact spellings of a placeholder
            // variant name are blanked for good; another casing such as "DEFAULT TITLE" is kept.
            if (item.getOptionTitle().equals("Default Title") || item.getOptionTitle().equals("Default") || item.getOptionTitle().equals("default title") || item.getOptionTitle().equals("default")) {
                item.setOptionTitle("");
            }
            if(FeatureFlags.hideDefaultVariantEnabled && item.getOptionTitle().equals(FeatureFlags.default_variant))item.setOptionTitle("");
            // Computed only when the flag is on; every later reader checks the flag first, so the
            // holder field matters only in that case.
            if (FeatureFlags.contactForPriceEnabled) {
                holder.contactForPriceShown = isContactForPrice(position);
            }
            if (FeatureFlags.contactForPriceEnabled && holder.contactForPriceShown) {
               if(holder.contactForPriceWidget!=null) {
                   holder.contactForPriceWidget.setup(context, item.getName(),item.getProductID());
               }
            }
            holder.productName.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            holder.retailPrice.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            holder.sellingPrice.setTypeface(AppConfig.TYPEFACE_BOLD);
            holder.productName.setText(item.getName());
            holder.productName.setLines(nameLines);

            // 0 means no configured size, so the layout's own text size is kept.
            if (AppConfig.SELLING_PRICE_LABEL != 0)
                holder.sellingPrice.setTextSize(AppConfig.SELLING_PRICE_LABEL);

            if (AppConfig.PRODUCT_NAME_LABEL != 0)
                holder.productName.setTextSize(AppConfig.PRODUCT_NAME_LABEL);

            if (showVendor) {
                holder.vendorText.setVisibility(View.VISIBLE);
                holder.vendorText.setText(item.getVendor());
                // Color.parseColor throws IllegalArgumentException on a malformed colour string;
                // the outer catch then skips the rest of this bind.
                holder.vendorText.setTextColor(Color.parseColor(AppConfig.VENDOR_TEXT_COLOR));
            } else {
                holder.vendorText.setVisibility(View.GONE);
            }

            if (centerContents) {
                holder.productName.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.priceLayout.setGravity(Gravity.CENTER);
                holder.productNameLayout.setGravity(Gravity.CENTER);
            } else {
                holder.productName.setGravity(Gravity.LEFT);
                holder.priceLayout.setGravity(Gravity.LEFT);
                holder.productNameLayout.setGravity(Gravity.LEFT);
            }

            if (showSubtitle) {
                holder.subtitleText.setVisibility(View.VISIBLE);
                // Html.fromHtml strips the markup and trim removes the surrounding whitespace,
                // e.g. "<p>Fresh</p>\n" becomes "Fresh".
                String subTitle = Html.fromHtml(item.getSubTitle()).toString().trim();
                holder.subtitleText.setText(subTitle);
                holder.subtitleText.setTextColor(subtitleColor);
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }

            if (showOptionTitle) {
                holder.selectedOptionTitleText.setVisibility(View.VISIBLE);
                // Example: option title "500g" shows "PER 500G"; a title blanked above shows only
                // "PER ".
                String title ="PER "+item.getOptionTitle().toUpperCase();
                holder.selectedOptionTitleText.setText(title);
                holder.selectedOptionTitleText.setTextColor(optionTitleColor);
            } else {
                holder.selectedOptionTitleText.setVisibility(View.GONE);
            }


            // The position is captured at bind time; a tap on the card asks the listener to show
            // options for it.
            holder.parentLayout.setOnClickListener(v -> onItemClicked(position,v));

            // The two cart modes are exclusive: the add-to-cart button with staged plus/minus, or
            // the plus/minus trigger that writes straight to the cart.
            if(addToCartButtonEnabled) {
                holder.addBtnParentView.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addBtnLayout.setVisibility(View.VISIBLE);
                bindQuantityControls(holder,position);
            } else {
                bindPlusMinusControls(holder, position);
            }

            // Runs after the controls are bound so that a tagged product ends with its controls
            // hidden, whatever the control binding just made visible.
            hideBuyButtonIfTagged(item,holder);
            // bindPrices sets priceLayout to VISIBLE; the contact-for-price and locked-price steps
            // run after it so that they can hide it again.
            bindPrices(holder, item);
            updateContactForPrice(holder);
            hideLockedPrice(holder);

            // Clearing the request stops a recycled image view from keeping the previous product's
            // picture when this product has no URL.
            if (item.getImageUrl() == null) Glide.with(context).clear(holder.productImage);
            // Stops here when there is no URL or the holder's imageLoaded flag is set; every step
            // after this only loads the image.
            if (item.getImageUrl() == null || holder.imageLoaded) return;

            try {
                RequestOptions options;
                Drawable placeholder = StoreUiHelper.getPlaceholderDrawable(context, hidePlaceholderColor);
                RequestOptions requestOptions = new RequestOptions();
                if (this.aspectRatio == 0) {
                    // Example: a 1080px-wide screen gives (int)(1080 / 3.4) = 317px wide, and the
                    // height is imageHeight dp in pixels.
                    int width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 3.4);
                    options = new RequestOptions()
                            .override(width, StoreUiHelper.dpToPx(imageHeight))
                            .centerInside().placeholder(placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH)
                            .dontAnimate().dontTransform();
                } else {
                    // The view sizes itself from the ratio here, so this request sets no override
                    // size.
                    holder.productImage.setAspectRatioEnabled(true);
                    holder.productImage.setAspectRatio((float) this.aspectRatio);
                    options = new RequestOptions()
                            .centerInside().placeholder(placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH)
                            .dontAnimate().dontTransform();
                }
                Glide.with(context).load(item.getImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(holder.productImage);
            } catch (Exception e) {
                MyApplicationKt.reportException(e ,false);
                e.printStackTrace();
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }

    }


    @Override
    public HorizontalProductAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_product_horizontallist, parent, false);
        return new ProductViewHolder(v);
    }

    /**
     * Only the option and subtitle colours are stored; set them before binding, since existing
     * cards pick them up only when they are bound again.
     */
    void setTextColors(ColorStateList option, ColorStateList subtitle, ColorStateList bysku, ColorStateList sku) {
        this.optionTitleColor = option;
        this.subtitleColor = subtitle;
    }


    public void setListener(CartListener listener) {
        this.listener = listener;
    }

    /**
     * Decides from the product's tags alone whether this card needs the contact-for-price
     * treatment.
     */
    boolean isContactForPrice(int position) {
        Product item = this.items.get(position);
        return DialogHelper.BackNavigator.hasContactForPriceTag(item.tags);
    }

    /**
     * Takes effect on the next bind, since no notify is sent here; passing null unboxes and throws
     * a NullPointerException.
     */
    public void updateState(Boolean isOptionTitleFetched) {
        this.optionTitleFetched = isOptionTitleFetched;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The common quantity fields point at one of three sets of views in the layout: the set
     * centred on the image when showPlusMinusAtImageBottom is on, otherwise the bottom set when
     * plusMinusAtTop is false, otherwise the top set.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        FontTextView productName;
        AspectRatioImageView productImage;
        FrameLayout parentLayout;
        FontTextView sellingPrice;
        FontTextView secondaryRetailPrice;
        FontTextView retailPrice;
        FontTextView discountText;
        FontTextView vendorText;
        LinearLayout productLayout;
        LinearLayout productNameLayout;
        LinearLayout priceLayout;
        FontTextView subtitleText;
        FontTextView selectedOptionTitleText;
        FontTextView alternateDiscountText;
        FontTextView heightMatcherText;
        FrameLayout centerControlLayout;
        ContactForPriceWidget contactForPriceWidget;
        FontTextView quantityText;
        ImageView triggerPlusImage;
        ImageView plusImage;
        ImageView minusImage;
        LinearLayout minusPlusLayout;
        FrameLayout plusMinusTriggerLayout;
        FrameLayout minusContainer;
        FrameLayout plusContainer;
        CardView triggerCardView;
        FontTextView triggerQuantityText;
        /**
         * When true, onBindViewHolder stops before starting an image load for this holder.
         */
        Boolean imageLoaded = false;
        RelativeLayout addBtnParentView;
        /**
         * Per-holder result of isContactForPrice, rewritten on each bind while contact-for-price
         * is enabled.
         */
        boolean contactForPriceShown = false;
        LinearLayout addBtnLayout;
        ImageView addBtnPlusImage;
        ImageView addBtnMinusImage;
        FrameLayout addBtnMinusContainer;
        FrameLayout addBtnPlusContainer;
        FontTextView addBtnQuantityText;
        FontButton addButton;
        CardView addBtnCardView;

        public ProductViewHolder(View v) {
            super(v);
            productName = v.findViewById(R.id.product_text);
            productImage = v.findViewById(R.id.product_image);
            parentLayout = v.findViewById(R.id.parent);
            sellingPrice = v.findViewById(R.id.selling_price);
            secondaryRetailPrice = v.findViewById(R.id.secondary_retail_price);
            retailPrice = v.findViewById(R.id.retail_price);
            discountText = v.findViewById(R.id.discount_textview);
            vendorText = v.findViewById(R.id.vendor_text);
            productLayout = v.findViewById(R.id.product_layout);
            productNameLayout = v.findViewById(R.id.product_name_layout);
            priceLayout = v.findViewById(R.id.price_layout);
            subtitleText = v.findViewById(R.id.subtitle_text);
            selectedOptionTitleText = v.findViewById(R.id.selected_option_title_text);
            alternateDiscountText = v.findViewById(R.id.alternate_discount_textview);
            heightMatcherText = v.findViewById(R.id.height_matcher_textview);
            // Assigns the adapter-level field, not a holder field, so each new holder overwrites
            // it.
            bottomControlLayout = v.findViewById(R.id.bottom_control_layout);
            centerControlLayout = v.findViewById(R.id.center_control_layout);
            contactForPriceWidget = v.findViewById(R.id.contactForPriceWidgetId);

            // The image-bottom flag takes precedence over plusMinusAtTop; whichever set is chosen,
            // the other container or containers are hidden.
            if(FeatureFlags.showPlusMinusAtImageBottom) {
                centerControlLayout.setVisibility(View.VISIBLE);
                bottomControlLayout.setVisibility(View.GONE);
                quantityText = v.findViewById(R.id.quantity_text_center);
                triggerPlusImage = v.findViewById(R.id.trigger_plus_imageview_center);
                plusImage = v.findViewById(R.id.plusiv_center);
                minusImage = v.findViewById(R.id.minusiv_center);
                minusPlusLayout = v.findViewById(R.id.minus_plus_layout_center);
                plusMinusTriggerLayout = v.findViewById(R.id.plus_minus_trigger_layout_center);
                minusContainer = v.findViewById(R.id.minus_container_center);
                plusContainer = v.findViewById(R.id.plus_container_center);
                triggerCardView = v.findViewById(R.id.trigger_card_view_center);
                triggerQuantityText = v.findViewById(R.id.trigger_quantity_textview_center);
            } else if(!plusMinusAtTop) { // bottom
                bottomControlLayout.setVisibility(View.VISIBLE);
                centerControlLayout.setVisibility(View.GONE);
                quantityText = v.findViewById(R.id.quantity_text_bottom);
                triggerPlusImage = v.findViewById(R.id.trigger_plus_imageview_bottom);
                plusImage = v.findViewById(R.id.plusiv_bottom);
                minusImage = v.findViewById(R.id.minusiv_bottom);
                minusPlusLayout = v.findViewById(R.id.minus_plus_layout_bottom);
                plusMinusTriggerLayout = v.findViewById(R.id.plus_minus_trigger_layout_bottom);
                minusContainer = v.findViewById(R.id.minus_container_bottom);
                plusContainer = v.findViewById(R.id.plus_container_bottom);
                triggerCardView = v.findViewById(R.id.trigger_card_view_bottom);
                triggerQuantityText = v.findViewById(R.id.trigger_quantity_textview_bottom);
            } else { //top
                bottomControlLayout.setVisibility(View.GONE);
                centerControlLayout.setVisibility(View.GONE);
                quantityText = v.findViewById(R.id.quantity_text);
                triggerPlusImage = v.findViewById(R.id.trigger_plus_imageview);
                plusImage = v.findViewById(R.id.plusiv);
                minusImage = v.findViewById(R.id.minusiv);
                minusPlusLayout = v.findViewById(R.id.minus_plus_layout);
                plusMinusTriggerLayout = v.findViewById(R.id.plus_minus_trigger_layout);
                minusContainer = v.findViewById(R.id.minus_container);
                plusContainer = v.findViewById(R.id.plus_container);
                triggerCardView = v.findViewById(R.id.trigger_card_view);
                triggerQuantityText = v.findViewById(R.id.trigger_quantity_textview);
            }

            // The add-button views are always looked up, whatever the plus/minus placement,
            // because bindQuantityControls and hideBuyButtonIfTagged use them.
            addBtnParentView = v.findViewById(R.id.addBtn_parent_view);
            addBtnLayout = v.findViewById(R.id.addBtn_LlView);
            addBtnPlusImage = v.findViewById(R.id.addBtn_plusiv_bottom);
            addBtnMinusImage = v.findViewById(R.id.addBtn_minusiv_bottom);
            addBtnMinusContainer = v.findViewById(R.id.addBtn_minus_container_bottom);
            addBtnPlusContainer = v.findViewById(R.id.addBtn_plus_container_bottom);
            addBtnQuantityText = v.findViewById(R.id.addBtn_quantity_text_bottom);
            addButton = v.findViewById(R.id.AddBtn);
            addBtnCardView = v.findViewById(R.id.addBtnCardView);

            if(addToCartButtonEnabled) {
                addBtnParentView.setVisibility(View.VISIBLE);
            }else {
                addBtnParentView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Handles three cases: a zero selling price hides all price views; a retail price above the
     * selling price shows a struck-through price and discount badges; anything else shows only the
     * selling price. Example: retail 100 and selling 80 strike 100 and show a 20% discount.
     */
    void bindPrices( ProductViewHolder holder, Product item) {

        holder.priceLayout.setVisibility(View.VISIBLE);
        holder.sellingPrice.setText(PriceFormatter.formatPrice(item.getSellingPrice(), decimalDisabled));
        // Writes 0 into the product itself, so the comparisons below never unbox a null; with
        // retail 0 and selling 50 the last branch is taken.
        if (item.getRetailPrice() == null) item.setRetailPrice(0.0f);
        holder.discountText.setTextColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
        // A zero selling price hides every price view, the selling price included, and clears
        // their text.
        if (item.getSellingPrice() == 0.0f) {
            holder.retailPrice.setVisibility(View.GONE);
            holder.sellingPrice.setVisibility(View.GONE);
            holder.discountText.setVisibility(View.GONE);
            holder.alternateDiscountText.setVisibility(View.GONE);
            holder.heightMatcherText.setVisibility(View.GONE);
            holder.retailPrice.setText("");
            holder.discountText.setText("");
            holder.secondaryRetailPrice.setText("");
        } else if (!item.getRetailPrice().equals(item.getSellingPrice()) && !(item.getRetailPrice() < item.getSellingPrice())) {
            if(showMrp) {
                holder.retailPrice.setVisibility(View.VISIBLE);
                holder.retailPrice.setText(PriceFormatter.formatPrice(item.getRetailPrice(), decimalDisabled));
                holder.retailPrice.setPaintFlags(holder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.retailPrice.setVisibility(View.GONE);
            }
            if(this.verticalPriceDisplay) {
                holder.secondaryRetailPrice.setText(PriceFormatter.formatPrice(item.getRetailPrice(), decimalDisabled));
                holder.secondaryRetailPrice.setPaintFlags(holder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.secondaryRetailPrice.setVisibility(View.VISIBLE);
            } else {
                holder.secondaryRetailPrice.setVisibility(View.GONE);
            }
            // Example: retail 250 and selling 200 give (50 / 250) * 100 = 20.0; the retail price
            // is never 0 here because it is greater than a non-zero selling price.
            float discountPercent = ((item.getRetailPrice() - item.getSellingPrice()) / item.getRetailPrice()) * 100;
            float percent = discountPercent;
            if (showDiscount) {
                holder.discountText.setVisibility(View.VISIBLE);
                holder.discountText.setText(PriceFormatter.formatDiscount(percent));
                holder.discountText.setTextColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
            } else {
                holder.discountText.setVisibility(View.GONE);
            }
            if (showSecondaryDiscount) {
                    try {
                        holder.alternateDiscountText.setVisibility(View.VISIBLE);
                        holder.heightMatcherText.setVisibility(View.GONE);
                        // Five spaces on each side widen the text so that the badge background
                        // extends past the number.
                        holder.alternateDiscountText.setText("     " + PriceFormatter.formatDiscount(percent) + "     ");
                        Drawable drawable = holder.alternateDiscountText.getBackground();
                        // The badge background takes the discount colour according to its drawable
                        // type; any other drawable type keeps its own colour.
                        if (drawable instanceof ShapeDrawable) {
                            ((ShapeDrawable) drawable).getPaint().setColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
                        } else if (drawable instanceof GradientDrawable) {
                            ((GradientDrawable) drawable).setColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
                        } else if (drawable instanceof ColorDrawable) {
                            ((ColorDrawable) drawable).setColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
                        }
                    } catch (Exception ex) {
                        MyApplicationKt.reportException(ex ,false);
                        ex.printStackTrace();
                    }
            } else {
                holder.alternateDiscountText.setVisibility(View.GONE);
                holder.heightMatcherText.setVisibility(View.GONE);
            }
        } else {
            holder.retailPrice.setVisibility(View.GONE);
            holder.discountText.setVisibility(View.GONE);
            holder.alternateDiscountText.setVisibility(View.GONE);
            holder.heightMatcherText.setVisibility(View.GONE);
            holder.retailPrice.setText("");
            holder.discountText.setText("");
            holder.secondaryRetailPrice.setText("");
            // INVISIBLE keeps the space these views take, unlike the GONE set just above, so the
            // card's height stays the same as a discounted card's.
            if(addToCartButtonEnabled && this.verticalPriceDisplay) {
                holder.secondaryRetailPrice.setVisibility(View.INVISIBLE);
                holder.retailPrice.setVisibility(View.INVISIBLE);
                holder.discountText.setVisibility(View.INVISIBLE);
                holder.alternateDiscountText.setVisibility(View.INVISIBLE);
            }
        }
        // The scale type is set on every bind because a recycled image view keeps whatever it had
        // before.
        if (AppConfig.PRODUCT_IMG_ASPECT_FILL) {
            holder.productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            holder.productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Applied last so that the contact-for-price hiding overrides every price visibility set
        // above.
        if (FeatureFlags.contactForPriceEnabled && holder.contactForPriceShown) {
            hideContactPriceViews(holder);
            return;
        }
    }

    // increase quantity on click of add; with variant popups, asks the listener instead
    private void increaseQuantity(ProductViewHolder holder, int position) {
        // The whole method is guarded, so a missing listener or a cart error is reported rather
        // than crashing the click.
        try {
        final Product item = items.get(position);
        // A required option without a value makes the tap do nothing, with no message.
        if (allOptionsSelected(item)) {

            // incrementQuantity returning false means the product's limit was reached, which shows
            // the limit toast below instead.
            if (item.incrementQuantity()) {
                if (!FeatureFlags.variantsAsPopupEnabled) {
                    // An existing cart line gets its quantity updated; otherwise the product is
                    // added with the app's settings, and the toast appears only if the add
                    // succeeded.
                    boolean isProductInCart = CartHelper.isInCart(item);

                    if (isProductInCart) {
                        CartHelper.updateQuantity(item);
                        // The translated message carries a "{{quantity}}" placeholder that is
                        // replaced with the new quantity, e.g. "3".
                        String successToast = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), context.getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", item.quantity.toString());
                        showToast(successToast);
                    } else {
                        boolean isAdded = CartHelper.addProduct(item, MyApplicationKt.Companion.getInstance().getRobinSettings(), context);
                        if (isAdded) {
                            String successToast = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductAddedKey(), context.getString(R.string.toast_cart_product_added));
                            showToast(successToast);
                        }
                    }
                    // Logged whichever cart branch ran above.
                    CartEventLogger.logAddToCart(item);

                    // bindQuantity reads the quantity back from CartHelper into the item, so the
                    // card shows what the cart actually stored.
                    bindQuantity(holder, position);
                    listener.onQuantityChanged(item, allOptionsSelected(item));
                } else {
                    // ignore repeated taps within one second
                    try {
                        // Example: a tap at 5000ms and another at 5600ms differ by 600, so the
                        // second is ignored; a tap at 6100ms is accepted and becomes the new
                        // reference time.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With variant popups the controls are hidden and the listener takes over
                    // choosing the variant and quantity.
                    hidePlusMinus(holder);
                    listener.onPopupQuantityRequested(item);
                }
            } else {
                String s = StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), context.getString(R.string.toast_product_quantity_limit_reached));
                showToast(s);
            }
        }
        } catch(Exception ex) {
            MyApplicationKt.reportException(ex ,false);
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites the item's option title with the one stored in the cart; an empty result keeps
     * the current title, and failures are only printed.
     */
    private void loadOptionTitle(Product item) {
        try {
            String optionTitle = CartHelper.getOptionTitle(item.getProductID(), MyApplicationKt.Companion.getInstance().getRobinSettings());
            if(!optionTitle.isEmpty()) {
                item.setOptionTitle(optionTitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Expands the card: the product content fades to half opacity while the minus/plus row
     * replaces the trigger; the image-centred controls are kept fully opaque.
     */
    private void showAddButton(ProductViewHolder holder) {
        holder.productLayout.setAlpha(0.5f);
        if(FeatureFlags.showPlusMinusAtImageBottom) {
            holder.centerControlLayout.setAlpha(1.0f);
        }
        holder.minusPlusLayout.setVisibility(View.VISIBLE);
        holder.plusMinusTriggerLayout.setVisibility(View.GONE);
    }

    private void showToast(String message) {
        try {
            StoreUiHelper.showToast(context, message);
        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    /**
     * Commits a quantity staged by the add-button controls. An existing cart line is updated, and
     * on failure the limit message appears only when cart limits are on and the limit is reached;
     * otherwise the product is added. It does nothing if a required option has no value.
     */
    private void addToCart(ProductViewHolder holder, Product item) {
        try {
            if (allOptionsSelected(item)) {
                boolean isProductInCart = CartHelper.isInCart(item);
                if (isProductInCart) {
                    boolean isAdded = CartHelper.updateQuantity(item);
                    if (isAdded) {
                        String successToast = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), context.getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", item.quantity.toString());
                        showToast(successToast);
                    } else {
                        // quantity not updated; tell the user when the cart limit is restricted
                        try {
                            if (FeatureFlags.restrictCartLimitEnabled &&
                                    CartHelper.isCartLimitReached(item)) {
                                String message = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartLimitRestrictedKey(), context.getResources().getString(R.string.toast_cart_quantity_limit_restricted));
                                showToast(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    boolean isAdded = CartHelper.addProduct(item, MyApplicationKt.Companion.getInstance().getRobinSettings(), context);
                    if (isAdded) {
                        String successToast = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductAddedKey(), context.getString(R.string.toast_cart_product_added));
                        showToast(successToast);
                    }
                }
                // With option true a staged quantity of 0 is reset to 1, so the next tap starts
                // from one item.
                setQuantityText(holder, item,true);
                listener.onQuantityChanged(item, allOptionsSelected(item));
                CartEventLogger.logAddToCart(item);
                // Rebinding every card reruns bindQuantityControls, which reads the new cart
                // quantity so that the button changes to its in-cart state.
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    /**
     * Updates only the add-button quantity text. A positive quantity is shown as is; otherwise
     * option true sets the item to 1 and shows "1", and option false shows the raw value, e.g.
     * "0".
     */
    private void setQuantityText(ProductViewHolder holder, Product item, boolean option) {
        try {
            String newQuantity = Integer.toString(item.getQuantity());
            if (item.getQuantity() > 0) {
                holder.addBtnQuantityText.setText(newQuantity);
            }else if (option) {
                item.setQuantity(1);
                holder.addBtnQuantityText.setText("1");
            } else {
                holder.addBtnQuantityText.setText(newQuantity);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares itemQuantity, the cart quantity captured at bind time, with the staged number in
     * the quantity text. Products with options or more than one variant get "choose options" and
     * the quantity card is hidden. Out of stock gives a disabled grey button; with nothing in the
     * cart the button says add to cart. When the cart holds 2, a staged 2 shows "in cart"
     * disabled, a staged 0 shows remove, and a staged 3 shows update.
     */
    private void updateAddButton(ProductViewHolder holder, int itemQuantity, Product item) {
        try {
            Drawable myDrawable = context.getResources().getDrawable(R.drawable.sign_in_button);

            if (item.isHasOptions() || (item.getVariants() != null && item.getVariants().size() > 1)) {
                String addBtnText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.chooseOptionsKey(), context.getString(R.string.choose_options));
                holder.addButton.setText(addBtnText);
                myDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.BUY_BUTTON_COLOR), PorterDuff.Mode.SRC_IN));
                holder.addButton.setBackground(myDrawable);
                holder.addButton.setAlpha(1.0f);
                holder.addButton.setClickable(true);
                holder.addButton.setEnabled(true);
                holder.addBtnCardView.setVisibility(View.INVISIBLE);
            }else {
                holder.addBtnCardView.setVisibility(View.VISIBLE);
                if (item.getAvailableQuantity() > 0) {
                    if (itemQuantity > 0) {
                        // The staged number is parsed from the text set by setQuantityText; text
                        // that isn't a number throws, and the catch leaves the button as it was.
                        int addBtnQuantity = Integer.parseInt(holder.addBtnQuantityText.getText().toString().trim());
                        if (itemQuantity == addBtnQuantity) {
                            String text = StringUtils.fetchTranslation(AlertKeys.INSTANCE.inCartKey(), context.getString(R.string.in_cart));
                            holder.addButton.setText(text);
                            myDrawable.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
                            holder.addButton.setBackground(myDrawable);
                            holder.addButton.setAlpha(0.5f);
                            holder.addButton.setClickable(false);
                            holder.addButton.setEnabled(false);
                        } else {
                            String text;
                            if (addBtnQuantity == 0) {
                                text = StringUtils.fetchTranslation(AlertKeys.INSTANCE.removeCartKey(), context.getString(R.string.remove_cart));
                                holder.addButton.setText(text);
                            } else {
                                text = StringUtils.fetchTranslation(AlertKeys.INSTANCE.updateCartKey(), context.getString(R.string.upate_cart));
                                holder.addButton.setText(text);
                            }
                            myDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.BUY_BUTTON_COLOR), PorterDuff.Mode.SRC_IN));
                            holder.addButton.setBackground(myDrawable);
                            holder.addButton.setAlpha(1.0f);
                            holder.addButton.setClickable(true);
                            holder.addButton.setEnabled(true);
                        }
                    } else {
                        String text = StringUtils.fetchTranslation(AlertKeys.INSTANCE.addToCartKey(), context.getString(R.string.add_to_cart));
                        holder.addButton.setText(text);
                        myDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.BUY_BUTTON_COLOR), PorterDuff.Mode.SRC_IN));
                        holder.addButton.setBackground(myDrawable);
                        holder.addButton.setAlpha(1.0f);
                        holder.addButton.setClickable(true);
                        holder.addButton.setEnabled(true);
                    }
                } else {
                    String text = StringUtils.fetchTranslation(AlertKeys.INSTANCE.outOfStockKey(), context.getString(R.string.out_of_stock_text));
                    holder.addButton.setText(text);
                    myDrawable.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
                    holder.addButton.setBackground(myDrawable);
                    holder.addButton.setAlpha(0.5f);
                    holder.addButton.setClickable(false);
                    holder.addButton.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Four results when contact-for-price is enabled: tagged with the style on shows the widget;
     * tagged with the style off hides it; untagged with the style on keeps its space as INVISIBLE
     * so cards stay aligned; untagged with the style off hides it. With the feature off the widget
     * is not touched.
     */
    private void updateContactForPrice(ProductViewHolder holder) {
        if (FeatureFlags.contactForPriceEnabled && holder.contactForPriceShown) {
            if (contactForPrice) {
                holder.contactForPriceWidget.setVisibility(View.VISIBLE);
            } else {
                holder.contactForPriceWidget.setVisibility(View.GONE);
            }
        } else if (FeatureFlags.contactForPriceEnabled) {
            if (contactForPrice) {
                holder.contactForPriceWidget.setVisibility(View.INVISIBLE);
            } else {
                holder.contactForPriceWidget.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the trigger-mode quantity views from the cart. A zero quantity collapses the card
     * back to its trigger at full opacity, and a positive quantity shows the count in place of the
     * plus icon.
     */
    private void bindQuantity(ProductViewHolder holder, int position) {
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        try {

            Product item = items.get(position);
            // Reloads the cart's option title only in popup-variant mode after updateState(true).
            if (FeatureFlags.variantsAsPopupEnabled && optionTitleFetched) {
                loadOptionTitle(item);
            }
            // The cart is the source of truth: the item's quantity is replaced by the stored cart
            // quantity before anything is shown.
            item.setQuantity(CartHelper.getCartQuantity(item, MyApplicationKt.Companion.getInstance().getRobinSettings()));
            String newQuantity = Integer.toString(item.getQuantity());
            holder.quantityText.setText(newQuantity);
            holder.triggerQuantityText.setText(newQuantity);
            if (item.quantity > 0) {
                holder.triggerQuantityText.setVisibility(View.VISIBLE);
                holder.triggerPlusImage.setVisibility(View.GONE);
            } else {
                holder.triggerQuantityText.setVisibility(View.GONE);
                holder.triggerPlusImage.setVisibility(View.VISIBLE);
            }
            if(item.getQuantity() ==0) {
                holder.productLayout.setAlpha(1.0f);
                holder.minusPlusLayout.setVisibility(View.GONE);
                holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            }else if(item.getQuantity() !=0){
                holder.triggerQuantityText.setVisibility(View.VISIBLE);
                holder.triggerPlusImage.setVisibility(View.GONE);
            }

            // Applied again here because this method also runs from click handlers, outside
            // onBindViewHolder.
            hideBuyButtonIfTagged(item,holder);

            // At quantity 1 the minus shows a delete icon, because the next minus removes the
            // product; otherwise it shows the usual minus icon.
            if(item.getQuantity()==1) {
                // Context.getDrawable exists only from API 21, so older devices go through
                // Resources.getDrawable instead.
                if (SDK_INT >= 21) {
                    holder.minusImage.setImageDrawable(context.getDrawable(R.drawable.ic_delete));
                    DrawableCompat.setTint(holder.minusImage.getDrawable(), Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                } else {
                    holder.minusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete));
                    DrawableCompat.setTint(holder.minusImage.getDrawable(), Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                }
            }else {
                if (SDK_INT >= 21) {
                    holder.minusImage.setImageDrawable(context.getDrawable(R.drawable.ic_remove_circle_outline));
                    DrawableCompat.setTint(holder.minusImage.getDrawable(), Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                } else {
                    holder.minusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_remove_circle_outline));
                    DrawableCompat.setTint(holder.minusImage.getDrawable(), Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    /**
     * Add-button mode: the item takes its cart quantity, the staged text starts from it (0 becomes
     * 1), and the button state is computed from both. The handlers capture this item and the
     * bind-time cart quantity, so later comparisons are made against what the cart held at bind.
     */
    private void bindQuantityControls(ProductViewHolder holder, int position) {
        try {
            final Product item = items.get(position);
            int itemQuantity = CartHelper.getCartQuantity(item, MyApplicationKt.Companion.getInstance().getRobinSettings());
            item.setQuantity(itemQuantity);
            setQuantityText(holder, item,true);
            updateAddButton(holder, itemQuantity,item);
            Drawable drawable = context.getResources().getDrawable(R.drawable.rounded_quantity_border);
            // The cast assumes the drawable is a GradientDrawable; any other type throws and the
            // catch skips the rest of this binding, the click handlers included.
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setStroke(2, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            holder.addBtnCardView.setBackground(gradientDrawable);
            holder.addBtnPlusContainer.setOnClickListener(v -> onPlusClicked(item,holder,itemQuantity,v));
            holder.addButton.setOnClickListener(v -> onAddButtonClicked(position, holder, item, v));
            holder.addBtnMinusContainer.setOnClickListener(v -> onMinusClicked(position, item, holder, itemQuantity, v));
            DrawableCompat.setTint(holder.addBtnPlusImage.getDrawable(), Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            DrawableCompat.setTint(holder.addBtnMinusImage.getDrawable(), Color.parseColor(AppConfig.BUY_BUTTON_COLOR));

        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    /**
     * Trigger mode. With plus/minus turned off in the style the trigger is hidden and no handlers
     * are set. Otherwise the quantity is synced from the cart, the selected card expands while the
     * others collapse, and the handlers are attached.
     */
    private void bindPlusMinusControls(ProductViewHolder holder, int position) {
        try {
            if (!showPlusMinus) {
                holder.plusMinusTriggerLayout.setVisibility(View.GONE);
                return;
            }

            bindQuantity(holder, position);

            holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
            holder.triggerCardView.setCardBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            DrawableCompat.setTint(holder.plusImage.getDrawable(), Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            DrawableCompat.setTint(holder.minusImage.getDrawable(), Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            if(!FeatureFlags.showPlusMinusAtImageBottom) {
                holder.productLayout.setAlpha(1.0f);
            }

            // In popup-variant mode the selected card is not expanded here and keeps the state
            // bindQuantity left it in.
            if (position == selectedPosition) {
                if (!FeatureFlags.variantsAsPopupEnabled) {
                    showAddButton(holder);
                }
            } else {
               showPlusMinus(holder);
            }
            holder.plusMinusTriggerLayout.setOnClickListener(v -> onExpandClicked(position,holder,v));
            holder.minusPlusLayout.setOnClickListener(v -> clearSelection(v));
            holder.minusContainer.setOnClickListener(v -> decreaseQuantity(position, holder, v));
            holder.plusContainer.setOnClickListener(v -> onIncrementClicked( holder,position,v));
            if(!FeatureFlags.showPlusMinusAtImageBottom) {
                holder.productLayout.setAlpha(1.0f);
            }
            // Runs after the handlers are set, so the hidden controls still have listeners but
            // can't be reached.
            if (FeatureFlags.disablePlusMinusForMultipleVariants && !items.get(position).isEnablePlusMinusView()) {
                hidePlusMinus(holder);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    private void hidePlusMinus(ProductViewHolder holder) {
        holder.minusPlusLayout.setVisibility(View.GONE);
        holder.plusMinusTriggerLayout.setVisibility(View.GONE);
    }

    private void showPlusMinus(ProductViewHolder holder) {
        holder.productLayout.setAlpha(1.0f);
        holder.minusPlusLayout.setVisibility(View.GONE);
        holder.plusMinusTriggerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides when the flag is on; the card's normal price visibility comes from bindPrices,
     * which runs before this.
     */
    private void hideLockedPrice(ProductViewHolder holder) {
        if(FeatureFlags.lockedRouteHidePrice) {
            holder.priceLayout.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * INVISIBLE rather than GONE keeps the price area's height, so the card lines up with priced
     * cards.
     */
    private void hideContactPriceViews(ProductViewHolder holder) {
        holder.priceLayout.setVisibility(View.INVISIBLE);
        if(this.verticalPriceDisplay) {
            if(holder.secondaryRetailPrice != null) {
                holder.secondaryRetailPrice.setVisibility(View.INVISIBLE);
            }
        }
        if(showSecondaryDiscount) {
            holder.alternateDiscountText.setVisibility(View.INVISIBLE);
        } else {
            holder.alternateDiscountText.setVisibility(View.GONE);
        }
    }

    // check if every required option has a selected value
    private boolean allOptionsSelected(Product item) {
        // An empty options list passes, and optional options without a value never block.
        for (ProductOption option : item.getOptions()) {
            if ((option.getSelectedOptionValue() == null) && !option.getOptional()) {
                return false;
            }
        }
        return true;
    }

    /**
     * onRemoved is called after every successful minus step in decreaseQuantity and after the
     * remove path of the add button, whether or not the product left the cart. onQuantityChanged
     * gets whether every required option is set.
     */
    public interface CartListener {
        void onRemoved(int position);
        void onQuantityChanged(Product updatedProduct, boolean isAddedFromProductGrid);
        void onOptionsRequested(int position);
        void onPopupQuantityRequested(Product updatedProduct);
    }

    /**
     * Only stages a higher quantity for the add button; the cart is not written until
     * onAddButtonClicked commits it.
     */
    private void onPlusClicked( Product item,ProductViewHolder holder, int itemQuantity,View v) {
        try {
            if (item.incrementQuantity()) {
                setQuantityText(holder, item,true);
                updateAddButton(holder, itemQuantity,item);
            } else {
                String s = StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), context.getString(R.string.toast_product_quantity_limit_reached));
                showToast(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the button's current label, compared case-insensitively with the translated
     * texts. The remove label removes the product at quantity 0 or else updates it; the
     * choose-options label asks the listener; any other label commits the staged quantity, first
     * incrementing a zero quantity, or shows the limit toast.
     */
    private void onAddButtonClicked(int position, ProductViewHolder holder, Product item, View v) {
        try {
            String removeBtnText = StringUtils.fetchTranslation(AlertKeys.INSTANCE.removeCartKey(), context.getString(R.string.remove_cart));
            String addBtntext = StringUtils.fetchTranslation(AlertKeys.INSTANCE.chooseOptionsKey(), context.getString(R.string.choose_options));
            Product productItem = items.get(position);
            if (holder.addButton.getText().toString().equalsIgnoreCase(removeBtnText)) {
                if (productItem.getQuantity() == 0) {
                    selectedPosition = -1;
                    notifyDataSetChanged();
                    CartHelper.removeProduct(productItem);
                    CartEventLogger.logRemoveFromCart(productItem);
                    CartEventLogger.logCartUpdate(context);
                    String successToast = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductRemovedKey(), context.getString(R.string.toast_cart_product_removed));
                    showToast(successToast);
                } else if (productItem.getQuantity() != 0) {
                    CartHelper.updateQuantity(productItem);
                    listener.onQuantityChanged(item, allOptionsSelected(productItem));
                    String successToast = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), context.getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", item.quantity.toString());
                    showToast(successToast);
                }
                listener.onRemoved(position);
            } else if (holder.addButton.getText().toString().equalsIgnoreCase(addBtntext)) {
                listener.onOptionsRequested(position);
            } else if (item.quantity > 0) {
                addToCart(holder, productItem);
            } else if (item.incrementQuantity()) {
                addToCart(holder, productItem);
            } else {
                String s = StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), context.getString(R.string.toast_product_quantity_limit_reached));
                showToast(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stages a lower quantity for the add button without touching the cart; the check keeps it
     * from going below 0. Example: cart 1, staged 1, one minus gives staged 0 and the button turns
     * to remove.
     */
    private void onMinusClicked(int position, Product item, ProductViewHolder holder, int itemQuantity, View v) {
        try {
            Product productItem = items.get(position);
            if (productItem.quantity > 0) {
                item.decrementQuantity();
                setQuantityText(holder, productItem,false);
            }
            updateAddButton(holder, itemQuantity,productItem);
        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    /**
     * In popup-variant mode every tap goes to increaseQuantity; otherwise only a tap at quantity 0
     * adds the first item. The card is then marked selected and every card rebinds, so this one
     * expands and the others collapse.
     */
    private void onExpandClicked(int position, ProductViewHolder holder, View v) {
        try {
            Product item = items.get(position);
            if (FeatureFlags.variantsAsPopupEnabled) {
                if (item.quantity == 0) {
                    increaseQuantity(holder,position);
                }else if (item.quantity > 0) {
                    increaseQuantity(holder,position);
                }
            } else {
                if (item.quantity == 0) {
                    increaseQuantity(holder,position);
                }
            }

            selectedPosition = position;
            notifyDataSetChanged();
        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    /**
     * Only resets the index; the expanded card collapses on its next bind.
     */
    private void clearSelection(View v) {
        try {
            selectedPosition = -1;
        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    // decrease quantity on click of subtract, remove on 0
    private void decreaseQuantity(int position, ProductViewHolder holder, View v) {
        try {
            final Product item = items.get(position);
            // Missing required options, or decrementQuantity returning false, make the tap do
            // nothing.
            if (allOptionsSelected(item)) {

                if (item.decrementQuantity()) {

                    // Reaching zero removes the product from the cart and collapses the selection;
                    // the rebind that notifyDataSetChanged schedules runs after the removal below.
                    if (item.getQuantity() == 0) {
                        selectedPosition = -1;
                        notifyDataSetChanged();
                        CartHelper.removeProduct(item);
                        CartEventLogger.logRemoveFromCart(item);
                        CartEventLogger.logCartUpdate(context);
                        String successToast = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductRemovedKey(), context.getString(R.string.toast_cart_product_removed));
                        showToast(successToast);
                    } else if (item.getQuantity() != 0) {
                        CartHelper.updateQuantity(item);
                        listener.onQuantityChanged(item, allOptionsSelected(item));
                        String successToast = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), context.getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", item.quantity.toString());
                        showToast(successToast);
                    }

                    listener.onRemoved(position);

                    // Refreshes this holder at once, so the count and the minus icon change
                    // without waiting for the scheduled rebind.
                    bindQuantity(holder, position);
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e ,false);
            e.printStackTrace();
        }
    }

    /**
     * A card tap always asks the listener for options, whatever cart mode is active.
     */
    private void onItemClicked(int position, View v) {
        listener.onOptionsRequested(position);
    }

    /**
     * An empty configured tag turns the check off; a match hides both control containers, and
     * nothing here shows them again.
     */
    void hideBuyButtonIfTagged(Product item, ProductViewHolder holder) {
        try {
            if (!AppConfig.HIDE_BUY_BUTTON_TAG.isEmpty() && item.tags.contains(AppConfig.HIDE_BUY_BUTTON_TAG)) {
                holder.plusMinusTriggerLayout.setVisibility(View.GONE);
                holder.addBtnParentView.setVisibility(View.GONE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The plus inside the expanded trigger row takes the same path as the first tap, including the
     * option check and the popup debounce.
     */
    private void onIncrementClicked( ProductViewHolder holder,int position, View v) {
        this.increaseQuantity(holder,position);
    }
}
