/*
 * Backs a cart list with one row per product and turns plus, minus, typed quantity and popup-menu
 * actions into changes on the shared cart list. Each row shows the product's name, prices, option
 * and attribute text, image and a delivery label. A quantity change is validated and applied to
 * the Product. It is then repriced and persisted through refreshCartItem, updateSellingPrice and
 * CartHelper, and reported to the CartActionListener before the list redraws. setItems must supply
 * the cart list, the catalogue used for repricing and the Activity before rows are bound or
 * tapped, and setListener must be called before any action, since the listener is invoked without
 * null checks. Rows are recycled, so listeners are attached once per inflated row and read the
 * row's current position from its CartViewHolder.
 */
package com.qualaro.widget.verticallist.cart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.FacebookSdk;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.labels.CartLabels;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;

import core.store.helpers.ProductMatcher;
import core.store.helpers.QuantityBreaks;
import core.store.helpers.QuantityLimitChecker;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;
import app.core.model.ProductVariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * List adapter for the cart screen.
 */
public class CartAdapter extends BaseAdapter {

    /**
     * Inflates both the full cart row layout and the blank layout used for hidden products.
     */
    private final LayoutInflater inflater;
    /**
     * The list being displayed and changed. setItems assigns the caller's own list, so quantity
     * and price changes made here are seen by the caller. It starts empty, so getCount returns 0
     * before setItems.
     */
    private List<Product> cartItems;
    /**
     * Catalogue searched by updateSellingPrice for the matching inventory item or quantity-break
     * variant. It stays null until setItems, so the repricing branches that use it need it set
     * first.
     */
    private List<Product> allItems;
    private final Context context;
    /**
     * Receives every view, remove and change event; no method here checks it for null.
     */
    private CartActionListener listener;
    /**
     * Used to find the focused view when the keyboard's done action fires, and handed to the
     * quantity checker; it is only ever set by setItems.
     */
    private Activity activity;

    /**
     * Callbacks through which the adapter hands cart actions back to its host. onCartChanged
     * follows each reprice in refreshCartItem, while onCartUpdated follows each plus or minus tap
     * once its quantity step has run.
     */
    public interface CartActionListener {
        void onViewProduct(Product product);

        void onRemoveProduct(Product product, int position);

        void onCartChanged(List<Product> cartItems);

        /**
         * Called instead of onRemoveProduct when the box check finds that the cart holds exactly
         * two items and the first carries the box attribute.
         */
        void onBoxRemoveRequested();

        void onCartUpdated(List<Product> cartItems);
    }

    /**
     * The cart list starts empty; allItems, activity and listener stay unset until setItems and
     * setListener are called.
     */
    public CartAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.cartItems = new ArrayList<>();
    }


    public void setListener(CartActionListener listener) {
        this.listener = listener;
    }


    /**
     * Span that both recolors text and swaps its typeface; styleMenuTitle uses it to draw popup
     * menu titles in the app's default font and primary text color.
     */
    public static class StyledTypefaceSpan extends TypefaceSpan {

        private final Typeface typeface;
        private final int color;

        StyledTypefaceSpan(String family, Typeface typeface, @ColorInt int color) {
            super(family);
            this.typeface = typeface;
            this.color = color;
        }

        @Override
        public int getSpanTypeId() {
            return super.getSpanTypeId();
        }

        @Override
        public void updateDrawState(@NonNull TextPaint drawState) {
            drawState.setColor(color);
            applyTypeface(drawState, typeface);
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            applyTypeface(paint, typeface);
        }

        /**
         * Fakes any style the previous typeface had that the new one lacks, so swapping fonts does
         * not drop bold or italic. Example: an old bold italic face (style 3) replaced by a normal
         * face (style 0) gives fakeStyle 3, so fake bold is turned on and the text is skewed by
         * -0.25.
         */
        private static void applyTypeface(@NonNull Paint paint, @NonNull Typeface tf) {
            Typeface old = paint.getTypeface();
            int oldStyle = (old == null) ? 0 : old.getStyle();
            int fakeStyle = oldStyle & ~tf.getStyle();

            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fakeStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    /**
     * Wraps the item's title in a span covering the whole string so the popup shows it in the
     * configured font and color; the inclusive flags also extend the span over text added at
     * either end.
     */
    private void styleMenuTitle(@NonNull MenuItem item) {
        SpannableString s =

                new SpannableString(item.getTitle());



        s.setSpan(

                new StyledTypefaceSpan(

                        "",

                        AppConfig.TYPEFACE_DEFAULT,

                        Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR)
                ),

                0,

                s.length(),

                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        );

        item.setTitle(s);
    }

    /**
     * Derives the number of boxes the cart needs from the total weight of the non-box items,
     * rounded up. Example: quantities times weights summing to 5.0 with a box capacity value of 2
     * give 2.5, ceil gives 3.0, formatted as "3" and parsed to 3. An empty cart, or one holding
     * only the box, gives 0.
     */
    private int calculateBoxCount(List<Product> cartItems) {
        double totalWeight = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            // The box product itself is left out, so its own quantity does not feed back into the
            // count that sets it.
            if (!FeatureFlags.boxProduct.productID.equals(cartItems.get(i).productID)) {
                totalWeight += cartItems.get(i).quantity * cartItems.get(i).weight;
            }
        }
        String boxes = String.format("%.0f", Math.ceil(totalWeight / FeatureFlags.BoxlogicValue));
        return Integer.parseInt(boxes);
    }

    /**
     * Shows a warning under the row based on the product's current delivery option number. 1 is
     * paired with the conditional delivery text, 2 with the pickup text and 0 with the shipping
     * text. Each text is shown only when the product's matching condition flag is false; any other
     * combination hides the view. Errors are printed and leave the view as it was.
     */
    private void bindZapietDeliveryLabel(Product product, FontTextView zapietMessage) {
        try {
            zapietMessage.setText(String.valueOf(product.getCurrentDeliveryOption()));
            // The color is set up front so every visible branch below shares it.
            zapietMessage.setTextColor(context.getResources().getColor(R.color.red_g));

            if (product.getCurrentDeliveryOption() == 1 &&
                    !product.isZapietConditionalDelivery()) {
                zapietMessage.setVisibility(View.VISIBLE);
                zapietMessage.setText(StringUtils.fetchTranslation(
                        CartLabels.INSTANCE.zapietConditionalDeliveryKey(),
                        context.getResources().getString(R.string.cart_page_zapiet_label_conditional_delivery)));
            } else if (product.getCurrentDeliveryOption() == 2 &&
                    !product.isZapietConditionalPickup()) {
                zapietMessage.setVisibility(View.VISIBLE);
                zapietMessage.setText(StringUtils.fetchTranslation(
                        CartLabels.INSTANCE.zapietConditionalPickupKey(),
                        context.getResources().getString(R.string.cart_page_zapiet_label_conditional_pickup)));
            } else if (product.getCurrentDeliveryOption() == 0 &&
                    !product.isZapietConditionalShipping()) {
                zapietMessage.setVisibility(View.VISIBLE);
                zapietMessage.setText(StringUtils.fetchTranslation(
                        CartLabels.INSTANCE.zapietConditionalShippingKey(),
                        context.getResources().getString(R.string.cart_page_zapiet_label_conditional_shipping)));
            } else {
                zapietMessage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between removing one product and removing the box. It scans the custom attribute
     * names of the first cart item only, stopping at "isBoxProduct". When the cart holds exactly
     * two items and that first item has the attribute, the host is asked to remove the box
     * instead; otherwise the given product is removed. Errors, including an empty cart, are caught
     * and printed.
     */
    private void removeProductWithBoxCheck(Product product, int position) {
        try {
            String customAttribute = "";
            if (cartItems.get(0).customAttributes != null) {
                for (int i = 0; i < cartItems.get(0).customAttributes.names().length(); i++) {
                    customAttribute = cartItems.get(0).customAttributes.names().get(i).toString();
                    // If the attribute is absent, the variable ends holding the last name scanned,
                    // which fails the comparison below.
                    if (customAttribute.equals("isBoxProduct")) break;
                }
            }
            if (cartItems.size() == 2 && customAttribute.equals("isBoxProduct")) {
                listener.onBoxRemoveRequested();
            } else {
                listener.onRemoveProduct(product, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the popup's two actions and always reports the click as consumed. With box logic on,
     * removal goes through the box check and the adapter does not redraw; otherwise the adapter
     * redraws itself right after the listener removes the product.
     */
    private boolean onPopupItemClicked(int position, MenuItem item) {
        Product product = cartItems.get(position);

        if (item.getItemId() == R.id.view_product) {
            listener.onViewProduct(product);
        } else if (item.getItemId() == R.id.remove_product) {
            if (FeatureFlags.boxLogicEnabled && FeatureFlags.boxLogicAndroidEnabled) {
                removeProductWithBoxCheck(product, position);
            } else {
                listener.onRemoveProduct(product, position);
                notifyDataSetChanged();
            }
        }

        return true;
    }

    /**
     * Anchors the popup on the holder's overflow button, so it opens beside the row that was
     * tapped even after the view has been recycled.
     */
    private void showPopupMenu(CartAdapter.CartViewHolder viewHolder, int position, View overflowButton) {
        PopupMenu popup = new PopupMenu(context, viewHolder.overflowButton);
        popup.getMenuInflater()
                .inflate(R.menu.menu_cart_popup, popup.getMenu());
        try {
            String removeLabel = StringUtils.fetchTranslation(
                    CartLabels.INSTANCE.removeItemKey());

            // The second menu entry is taken to be the remove action; its title is replaced only
            // when a translation exists, and otherwise the menu resource's own title stays.
            if (removeLabel.length() > 0) {
                popup.getMenu().getItem(1).setTitle(removeLabel);
            }
            Menu menu = popup.getMenu();

            for (int i = 0; i < menu.size(); i++) {

                MenuItem item = menu.getItem(i);

                styleMenuTitle(item);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
        // The position captured here is the one the row held when the popup opened.
        popup.setOnMenuItemClickListener(item -> onPopupItemClicked(position, item));
        popup.show();
    }

    /**
     * Consumes only the keyboard's done action. It hides the cursor and dismisses the soft
     * keyboard from whatever view holds focus in the activity. Other actions return false so the
     * field's default handling runs; the activity from setItems is required.
     */
    private boolean onQuantityEditorAction(CartViewHolder viewHolder, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                viewHolder.quantityInput.setCursorVisible(false);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Lowers a row's quantity by one, or removes the product when its quantity is already 1, so a
     * row never drops to zero here. With minMaxifyEnabled the quantity checker may refuse and end
     * the method early, skipping onCartUpdated; deltaVar and freezeVar are the row's objects
     * handed on to that checker. After a successful decrement, linked hidden products are updated,
     * the row is repriced and persisted, and the list redraws.
     */
    private void onMinusClicked(int position, CartViewHolder viewHolder, AtomicInteger deltaVar, AtomicBoolean freezeVar, Product product, View v) {
        try {
            if (FeatureFlags.isShippingProtectionEnabled) {
                CartActivity.cartModified = true;
            }
            Product prod = cartItems.get(position);
            if (FeatureFlags.minMaxifyEnabled) {
                // Clearing the focus tag stops the quantity field's text watcher from treating the
                // redraw's text update as typing.
                viewHolder.quantityInput.setTag(Boolean.FALSE);
                if (!new QuantityLimitChecker().validateQuantityChange(prod,
                        0,
                        position,
                        this.cartItems,
                        "minus",
                        deltaVar,
                        freezeVar,
                        this.listener,
                        this.activity)) {
                    return;
                }
            }
            if (prod.getQuantity() == 1) {
                if (FeatureFlags.boxLogicEnabled && FeatureFlags.boxLogicAndroidEnabled) {
                    removeProductWithBoxCheck(prod, position);
                } else {
                    listener.onRemoveProduct(prod, position);
                }
            } else {
                if (prod.decrementQuantity()) {
                    product.updateHiddenProductInDB(cartItems, Product.UpdateType.MINUS);
                    refreshCartItem(position);
                    this.notifyDataSetChanged();
                }
            }
            // Reached after both the remove and decrement paths, so the host sees the list after
            // any tap that passed validation, even when decrementQuantity returned false.
            this.listener.onCartUpdated(cartItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises a row's quantity by one after two gates. The first is the configured cart-wide limit,
     * which shows a message and stops. The second is the optional minMaxifyEnabled check: its
     * refusal stops the method, but its exceptions are only printed, so the increment still goes
     * ahead. When incrementQuantity refuses, a quantity-limit toast is shown instead of repricing,
     * and onCartUpdated runs in both cases.
     */
    private void onPlusClicked(int position, CartViewHolder viewHolder, AtomicInteger deltaVar, AtomicBoolean freezeVar, Product product, View v) {
        try {
            if (FeatureFlags.isShippingProtectionEnabled) {
                CartActivity.cartModified = true;
            }
            Product prod = cartItems.get(position);
            if (FeatureFlags.restrictCartLimitEnabled && CartHelper.isCartLimitReached(prod)) {
                CartHelper.showMessage(FacebookSdk.getApplicationContext(),
                        StringUtils.fetchTranslation(
                                AlertKeys.INSTANCE.cartLimitRestrictedKey(),
                                FacebookSdk.getApplicationContext().getResources().getString(R.string.toast_cart_quantity_limit_restricted)));
                return;
            }

            if (FeatureFlags.minMaxifyEnabled) {
                try {
                    viewHolder.quantityInput.setTag(Boolean.FALSE);
                    if (!new QuantityLimitChecker().validateQuantityChange(prod,
                            0,
                            position,
                            this.cartItems,
                            "plus",
                            deltaVar,
                            freezeVar,
                            this.listener,
                            this.activity)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (prod.incrementQuantity()) {
                product.updateHiddenProductInDB(cartItems, Product.UpdateType.PLUS);
                refreshCartItem(position);
                this.notifyDataSetChanged();
            } else {
                StoreUiHelper.showToast(
                        context,
                        StringUtils.fetchTranslation(
                                CartLabels.INSTANCE.quantityLimitReachedKey(),
                                context.getString(R.string.toast_product_quantity_limit_reached)));
            }
            this.listener.onCartUpdated(cartItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes one row's unit selling price from the catalogue and stores it on the cart item.
     * For the first platform string, the matching inventory item supplies the price and the
     * available stock. For the second, with quantity breaks on, the row switches its option title
     * and id to the variant QuantityBreaks picks, keeping the old title in prevOptionTitle. Any
     * other case, a missing variant or a -1 price falls back to the original selling price.
     */
    private void updateSellingPrice(int position) {

        Product cartItem = cartItems.get(position);
        float price;
        if (AppConfig.STORE_PLATFORM.equals("KartRocket")) {

            Product inventoryItem = ProductMatcher.findMatch(cartItem, allItems);
            price = inventoryItem.getSellingPrice();
            cartItems.get(position).availableQuantity = inventoryItem.availableQuantity;

        } else if (FeatureFlags.quantityBreaksEnabled &&
                AppConfig.STORE_PLATFORM.equals("Shopify")) {
            ProductVariant productVariant = QuantityBreaks.findVariant(allItems, cartItems, cartItem);
            if (productVariant != null) {
                price = productVariant.sellingPrice;
                cartItems.get(position).prevOptionTitle = cartItem.optionTitle;
                cartItems.get(position).optionTitle = productVariant.variantTitle;
                cartItems.get(position).optionString = productVariant.variantId;
            } else {
                price = cartItem.getOriginalSellingPrice();
            }
            if (price == -1.f) {
                price = cartItem.getOriginalSellingPrice();
            }
        } else {
            price = cartItem.getOriginalSellingPrice();
        }

        // The result is capped at the original selling price, so repricing can only lower it.
        // Example: an original of 20 with a variant price of 18 gives 18, while a variant price of
        // 25 gives 20.
        if (cartItem.getOriginalSellingPrice() >= price) {
            cartItems.get(position).setSellingPrice(price);
        } else {
            cartItems.get(position).setSellingPrice(cartItem.getOriginalSellingPrice());
        }
    }


    /**
     * Reprices and persists either every row, when quantity breaks apply to the whole cart, or
     * only the given row, then calls onCartChanged once. It does not redraw; the quantity handlers
     * call notifyDataSetChanged after it.
     */
    private void refreshCartItem(int position) {

        if (FeatureFlags.quantityBreaksEnabled && QuantityBreaks.appliesToAll) {
            for (int i = 0; i < cartItems.size(); i++) {
                updateSellingPrice(i);
                CartHelper.updateCartItem(cartItems.get(i));
            }
            listener.onCartChanged(cartItems);
        } else {
            updateSellingPrice(position);
            CartHelper.updateCartItem(cartItems.get(position));
            listener.onCartChanged(cartItems);
        }
    }

    /**
     * Builds the row's detail text. Each option value becomes a "- " line, splitting the option
     * title on "^,^", followed by "key: value" lines for the custom attributes. Keys in the skip
     * list are never shown, and no attributes at all appear when a "csrf_token" key exists.
     * Example: option title "Red^,^Large" with attribute note=Gift gives "- Red\n- Large\nnote:
     * Gift\n".
     */
    private void bindCustomAttributes(@NonNull Product item, @NonNull CartViewHolder viewHolder) {
        try {

            StringBuilder customAttributeString = new StringBuilder();

            List<String> skipKeys =
                    Arrays.asList(
                            "vjr_hidden_product",
                            "vjr_hidden_products",
                            "campaign_id",
                            "isRoute",
                            "isBoxProduct"
                    );

            // Custom attributes, without the internal keys
            if (item.customAttributes != null && !item.customAttributes.has("csrf_token")) {
                for (int i = 0; i < item.customAttributes.names().length(); i++) {
                    String key = item.customAttributes.names().get(i).toString();
                    if (!skipKeys.contains(key)) {
                        customAttributeString.append(key)
                                .append(": ")
                                .append(item.customAttributes.getString(key))
                                .append("\n");
                    }
                }
            }

            String stringValue =
                    (item.optionTitle.length() > 0 ?
                            "- " + item.getOptionTitle()
                                    .replace("^,^", "\n- ") + "\n" : "") + customAttributeString + "\n";
            // Removes every empty or whitespace-only line, which drops the extra trailing newline.
            // When there are neither options nor attributes, only "\n" was built; it strips to
            // nothing and the view is hidden.
            String trimmedValue = stringValue.replaceAll("(?m)^[ \t]*\r?\n", "");
            if (trimmedValue.length() > 0) {
                viewHolder.variantTitle.setText(trimmedValue);
                viewHolder.variantTitle.setVisibility(View.VISIBLE);
            } else
                viewHolder.variantTitle.setVisibility(View.GONE);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    // ─── BaseAdapter methods ──────────────────────────────────────────────────

    @Override
    public int getCount() {
        return cartItems.size();
    }

    @Override
    public Object getItem(int position) {
        return cartItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change whenever items before a row are added or removed.
        return position;
    }

    @Nullable
    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        Product product = cartItems.get(position);
        // The row listeners capture only the pair made when their row was inflated, so each
        // inflated row keeps that pair across later rebinds.
        final AtomicBoolean freezeVar = new AtomicBoolean(false);
        final AtomicInteger deltaVar = new AtomicInteger(1);
        // Hidden products take a position but render as an empty layout. That view gets no holder
        // tag here, so when it is recycled the check below inflates a full row again.
        if (product.hiddenProduct) {
            convertView = inflater.inflate(R.layout.template_blank, parent, false);
            return convertView;
        }
        CartViewHolder viewHolder;
        // A missing tag means there is no view to reuse or it is a blank hidden-product row, so a
        // full row is built and all its listeners are attached once.
        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new CartViewHolder();
            convertView = inflater.inflate(R.layout.template_cart, null);

            viewHolder.productName = (FontTextView) convertView.findViewById(R.id.productName);
            viewHolder.minusButton = (ImageView) convertView.findViewById(R.id.minus_iv);
            viewHolder.plusButton = (ImageView) convertView.findViewById(R.id.plus_iv);
            viewHolder.productImage = (ImageView) convertView.findViewById(R.id.productImage);
            viewHolder.retailPrice = (FontTextView) convertView.findViewById(R.id.retail_price_tv);
            viewHolder.sellingPrice = (FontTextView) convertView.findViewById(R.id.selling_price_tv);
            viewHolder.variantTitle = (FontTextView) convertView.findViewById(R.id.variant_title_tv);
            viewHolder.shippingTime = (FontTextView) convertView.findViewById(R.id.shipping_time_textview);
            viewHolder.quantityInput = (FontEditText) convertView.findViewById(R.id.quantity);
            viewHolder.overflowButton = (ImageView) convertView.findViewById(R.id.overflow_imageview);
            convertView.setTag(viewHolder);
            // Saved so the box product's custom background can be undone when this view is later
            // reused for an ordinary product.
            viewHolder.defaultBackground = convertView.getBackground();
            viewHolder.quantityInput.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            viewHolder.zapietMessage = convertView.findViewById(R.id.zapiet_availability_message);

            if (AppConfig.CART_IMG_ASPECT_FILL) {
                viewHolder.productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                viewHolder.productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            try {
                // With the product customizer on, rows are display-only: the quantity buttons and
                // popup stay hidden, and the rebind code below never shows them again.
                if (FeatureFlags.productCustomizerEnabled) {
                    viewHolder.plusButton.setVisibility(View.GONE);
                    viewHolder.minusButton.setVisibility(View.GONE);
                    viewHolder.overflowButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                if (!AppConfig.PLUS_MINUS_BUTTON_COLOR.isEmpty()) {
                    Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.circular_bg);
                    Drawable wrappedDrawable = DrawableCompat.wrap(drawable);  // Wrap the drawable to apply the tint

                    // Set the desired color tint
                    DrawableCompat.setTint(wrappedDrawable, Color.parseColor(AppConfig.PLUS_MINUS_BUTTON_COLOR));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Listeners are attached only when a row is inflated, so they read the row's current
            // position from the holder.
            final CartViewHolder finalViewHolder = viewHolder;
            final int pos = position;

            viewHolder.overflowButton.setOnClickListener(v -> {
                showPopupMenu(finalViewHolder, finalViewHolder.position, v);
            });


            // Tapping the field selects the whole quantity so typing replaces it, and shows the
            // cursor that the done action hides.
            viewHolder.quantityInput.setSelectAllOnFocus(true);
            viewHolder.quantityInput.setOnClickListener(o -> {
                finalViewHolder.quantityInput.requestFocus();
                finalViewHolder.quantityInput.setCursorVisible(true);
            });

            viewHolder.quantityInput.setOnEditorActionListener((v, actionId, event) ->
                    onQuantityEditorAction(finalViewHolder, v, actionId, event)
            );
            // Rows with linked hidden products cannot be edited by typing; this is decided once,
            // when the row is inflated.
            if (product.containsHiddenProduct()) {
                viewHolder.quantityInput.setEnabled(false);
            }

            // The tag tracks whether the quantity field has focus
            viewHolder.quantityInput.setTag(Boolean.FALSE);
            viewHolder.quantityInput.setOnFocusChangeListener(
                    (view, useKeyboard) -> finalViewHolder.quantityInput.setTag(useKeyboard));

            viewHolder.quantityInput.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            try {
                                // Only edits made while the field has focus change the cart. Text
                                // set during binding, or by the plus and minus handlers after they
                                // clear the tag, is ignored.
                                if ((Boolean) finalViewHolder.quantityInput.getTag()) {

                                    finalViewHolder.quantityInput.setCursorVisible(true);

                                    // An emptied field is refilled with "1", so clearing the text
                                    // never yields quantity 0 or an unparsable value.
                                    if (finalViewHolder.quantityInput.getText().length() == 0) {
                                        finalViewHolder.quantityInput.setText("1");
                                    }

                                    Product prod = cartItems.get(finalViewHolder.position);
                                    if (finalViewHolder.quantityInput.getText().length() > 0) {
                                        if (FeatureFlags.isShippingProtectionEnabled) {
                                            CartActivity.cartModified = true;
                                        }
                                        // Without minMaxifyEnabled, the typed value is clamped
                                        // into the range 1 to available stock: with 5 in stock,
                                        // typing 8 stores 5 and typing 0 stores 1. Text that is
                                        // not an integer throws and is reported by the catch
                                        // below.
                                        int quantity =
                                                Integer.parseInt(finalViewHolder.quantityInput.getText().toString());
                                        if (FeatureFlags.minMaxifyEnabled) {
                                            new QuantityLimitChecker().applyEnteredQuantity(prod,
                                                    quantity,
                                                    cartItems,
                                                    activity);
                                        } else if (quantity > prod.getAvailableQuantity()) {
                                            prod.setQuantity(prod.getAvailableQuantity());
                                        } else if (quantity < 1) {
                                            prod.setQuantity(1);
                                        } else {
                                            prod.setQuantity(quantity);
                                        }
                                        refreshCartItem(finalViewHolder.position);
                                        CartAdapter.this.notifyDataSetChanged();
                                    }
                                    // The text is parsed again and pulled back to the available
                                    // stock when it exceeds it, so with 5 in stock "8" becomes
                                    // "5".
                                    int quantity =
                                            Integer.parseInt(finalViewHolder.quantityInput.getText().toString());
                                    if (quantity > prod.getAvailableQuantity()) {
                                        finalViewHolder.quantityInput.setText(String.valueOf(prod.getAvailableQuantity()));
                                    }
                                    // The cart-wide limit applies after the other rules, cutting
                                    // the stored quantity to the configured limit and repricing
                                    // again.
                                    if (FeatureFlags.restrictCartLimitEnabled && quantity > FeatureFlags.restricted_cart_limit) {
                                        prod.setQuantity(FeatureFlags.restricted_cart_limit);
                                        refreshCartItem(finalViewHolder.position);
                                        CartAdapter.this.notifyDataSetChanged();
                                    }
                                }
                            } catch (Exception e) {
                                MyApplicationKt.reportException(e, true);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });


            viewHolder.minusButton.setOnClickListener(new ItemClickListener(
                    CartAdapter.this,
                    pos,
                    finalViewHolder,
                    deltaVar,
                    freezeVar,
                    product));


            // Position and product are read from the holder at tap time, so a recycled row changes
            // the item it now shows.
            viewHolder.plusButton.setOnClickListener(o ->
                    onPlusClicked(finalViewHolder.position, finalViewHolder, deltaVar, freezeVar,
                            cartItems.get(finalViewHolder.position), o));
            // Reprices and persists the product once, when its row view is first built; rebinding
            // a recycled row does not reprice.
            refreshCartItem(pos);
        } else {
            viewHolder = (CartViewHolder) convertView.getTag();
        }
        // Set on every bind so the listeners attached at inflation always act on the item
        // currently shown.
        viewHolder.position = position;

        try {
            viewHolder.productName.setText(product.getName());
            if (product.getShippingTime().length() > 0) {
                viewHolder.shippingTime.setTextColor(Color.parseColor(AppConfig.ACCENT_COLOR));
                viewHolder.shippingTime.setText(Html.fromHtml(product.getShippingTime()));
                viewHolder.shippingTime.setVisibility(View.VISIBLE);
            } else {
                viewHolder.shippingTime.setVisibility(View.GONE);
            }
            viewHolder.quantityInput.setText("" + product.getQuantity());
            bindCustomAttributes(product, viewHolder);

            // The price of linked hidden products is folded into both displayed prices.
            float linkedHiddenProductPrice = product.fetchPriceForLinkedHiddenProducts();
            if (FeatureFlags.showLineItemPriceInCart) {
                // In line-item mode both prices are multiplied by quantity: quantity 3, selling
                // price 10 and linked price 2 show 36. Otherwise the unit price plus the linked
                // price is shown.
                Float price = product.getQuantity() * (product.getSellingPrice() + linkedHiddenProductPrice);

                viewHolder.sellingPrice.setText(com.qualaro.utils.PriceFormatter.formatPrice(price));
                price = product.getQuantity() * (product.getRetailPrice() + linkedHiddenProductPrice);
                viewHolder.retailPrice.setText(com.qualaro.utils.PriceFormatter.formatPrice(price));
            } else {
                viewHolder.sellingPrice.setText(
                        com.qualaro.utils.PriceFormatter.formatPrice(product.getSellingPrice() + linkedHiddenProductPrice));
                viewHolder.retailPrice.setText(
                        com.qualaro.utils.PriceFormatter.formatPrice(product.getRetailPrice() + linkedHiddenProductPrice));
            }
            // With the product customizer on, the selling price shows the unit price alone,
            // replacing the text set above.
            if (FeatureFlags.productCustomizerEnabled) {
                viewHolder.sellingPrice.setText(com.qualaro.utils.PriceFormatter.formatPrice(product.getSellingPrice()));
            }
            // The retail price is shown struck through only when it exceeds the unit selling
            // price; linked hidden prices take no part in this test.
            if (product.getRetailPrice() <= product.getSellingPrice()) {
                viewHolder.retailPrice.setVisibility(View.GONE);
            } else {
                viewHolder.retailPrice.setPaintFlags(viewHolder.retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.retailPrice.setVisibility(View.VISIBLE);
            }
            // Images are requested only while the product is not marked loaded and has a URL.
            // Glide fits them in a 75dp box and shows a random color placeholder until the image
            // arrives.
            if (!product.getImageLoaded() && product.getImageUrl().length() > 0) {

                try {
                    RequestOptions options = new RequestOptions()
                            .override(StoreUiHelper.dpToPx(75),
                                    StoreUiHelper.dpToPx(75))
                            .centerInside()
                            .placeholder(StoreUiHelper.getRandomColorRes())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.HIGH)
                            .dontAnimate()
                            .dontTransform();
                    if (context != null) {
                        Glide.with(context)
                                .load(product.getImageUrl())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(options)
                                .into(viewHolder.productImage);
                    }
                } catch (Exception e) {
                    MyApplicationKt.reportException(e, true);
                    e.printStackTrace();
                }
            }
            if (FeatureFlags.zapietDeliveryOptionsEnabled) {
                bindZapietDeliveryLabel(product, viewHolder.zapietMessage);
            } else {
                viewHolder.zapietMessage.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }

        try {
            // Styles the box product's row with its own background color. When quantity controls
            // are hidden, the row's quantity is forced to the computed box count, persisted, and
            // shown in a field that cannot take focus.
            if (FeatureFlags.boxLogicEnabled &&
                    FeatureFlags.boxLogicAndroidEnabled &&
                    product.getProductID().equals(FeatureFlags.boxProduct.productID)) {
                convertView.setBackground(new ColorDrawable(Color.parseColor(FeatureFlags.boxLogicProductBgColor)));
                if (FeatureFlags.hideQtyManipulator) {
                    viewHolder.minusButton.setVisibility(View.GONE);
                    viewHolder.plusButton.setVisibility(View.GONE);
                    viewHolder.overflowButton.setVisibility(View.GONE);
                    // Recomputed each time the box row binds, so the box count follows weight
                    // changes elsewhere in the cart whenever the list redraws.
                    String text = String.valueOf(calculateBoxCount(cartItems));
                    product.quantity = Integer.valueOf(text);
                    CartHelper.updateCartItem(product);
                    viewHolder.quantityInput.setText(text);
                    viewHolder.quantityInput.setFocusable(false);
                }

                // With the free option on, the price text shows a translated free label instead of
                // an amount.
                if (FeatureFlags.showFreeEnabled) {
                    viewHolder.sellingPrice.setText(
                            StringUtils.fetchTranslation(
                                    CartLabels.INSTANCE.boxProductFreeKey(),
                                    this.context.getString(R.string.box_logic_product_free_text)));
                }
            } else {
                // Because views are recycled, an ordinary row must undo whatever the box branch
                // may have applied. It restores the default background, shows the controls (unless
                // the customizer hides them) and lets the quantity field take touch focus again.
                convertView.setBackground(viewHolder.defaultBackground);
                if (!FeatureFlags.productCustomizerEnabled) {
                    viewHolder.minusButton.setVisibility(View.VISIBLE);
                    viewHolder.plusButton.setVisibility(View.VISIBLE);
                    viewHolder.overflowButton.setVisibility(View.VISIBLE);
                }
                viewHolder.quantityInput.setFocusableInTouchMode(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Replaces the lists and activity without redrawing; rows change only on the next
     * notifyDataSetChanged.
     */
    public void setItems(List<Product> cartItems, List<Product> allItems, Activity activity) {
        this.cartItems = cartItems;
        this.allItems = allItems;
        this.activity = activity;
    }

    // Called by the minus button's click listener
    public void decrementQuantity(int pos, CartViewHolder finalViewHolder, AtomicInteger deltaVar, AtomicBoolean freezeVar, Product product, View v) {

        // The pos and product arguments are ignored and both are read from the holder instead, so
        // a recycled row decrements the item it currently shows.
        onMinusClicked(finalViewHolder.position, finalViewHolder, deltaVar, freezeVar,
                cartItems.get(finalViewHolder.position), v);
    }

    // ─── ViewHolder ───────────────────────────────────────────────────────────

    static class CartViewHolder {
        /**
         * Views are found once at inflation and reused on every rebind. position is rewritten by
         * each getView call and read by all row listeners, and defaultBackground holds the row's
         * original background for restoring after box styling.
         */
        FontTextView productName, retailPrice, sellingPrice, variantTitle, shippingTime, zapietMessage;
        FontEditText quantityInput;
        ImageView minusButton, plusButton, productImage, overflowButton;
        Drawable defaultBackground;
        int position;

    }
}
