/*
 * Splits the shared cart into one group per vendor and lists each group as a row, with its
 * products in a horizontal strip and its own checkout button. onCreate builds the groups from the
 * cart product list before the adapter is set, and the adapter reads the groups list directly.
 * Checkout makes the current order's total and items that vendor's products only, then opens the
 * order summary, the address screen or login, depending on whether a user is signed in and has a
 * default address.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;
import app.core.model.UserSession;

import java.util.ArrayList;
import java.util.List;

public class MultiVendorActivity extends com.akexorcist.localizationactivity.ui.LocalizationActivity

{

    ListView vendorListView;
    /**
     * Groups are kept in the order their vendors first appear, and each cart product ends up in
     * exactly one group.
     */
    List<VendorGroup> vendorGroups = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate, so the localization base class has it when
        // the activity is created.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_vendor);

        vendorListView = (ListView) findViewById(R.id.vendorgroup_listview);

        try {

            // Grouping compares vendor names with equals, so names differing in case or spacing
            // form separate groups. For example, cart vendors A, B, A give group A with the 1st
            // and 3rd products and group B with the 2nd.
            List<Product> cartItems = FeatureFlags.cartProducts;
            if (cartItems.size() > 0) {
                for (Product p : cartItems) {
                    boolean vendorNameExists = false;
                    for (VendorGroup vg : vendorGroups) {
                        if (vg.vendorName.equals(p.vendor)) {
                            vg.products.add(p);
                            vendorNameExists = true;
                        }
                    }
                    if (!vendorNameExists) {
                        vendorGroups.add(new VendorGroup(p.vendor, p));
                    }

                }
            }

            Log.d("Multivendor", vendorGroups.size() + "");
            populateVendorList();

        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        StoreUiHelper.setupToolbarDefault(this);

    }

    private void populateVendorList() {
        VendorAdapter vendorAdapter = new VendorAdapter();
        vendorListView.setAdapter(vendorAdapter);
        vendorAdapter.notifyDataSetChanged();
    }

    private class VendorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return vendorGroups.size();
        }

        @Override
        public Object getItem(int position) {
            return vendorGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a view is inflated and its holder tagged only when convertView is
         * null. The binding below runs on every call, so a reused row gets this group's name,
         * products and click handler.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = LayoutInflater.from(MultiVendorActivity.this);
            final VendorGroup group = vendorGroups.get(position);
            View v = convertView;
            ViewHolder holder = null;
            if (v == null) {
                holder = new ViewHolder();
                v = li.inflate(R.layout.template_multivendor, null);
                holder.vendorNameText = (FontTextView) v.findViewById(R.id.tvVendorName);
                holder.productList = (HorizontalRecyclerView) v.findViewById(R.id.horizontal_product_list);
                holder.checkoutButton = (FontButton) v.findViewById(R.id.multivendor_checkout_button);
                // The cast expects the button background to be a GradientDrawable; its color is
                // set only when the row is first inflated.
                GradientDrawable gBtn = (GradientDrawable) holder.checkoutButton.getBackground();

                gBtn.setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));

                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            try {
                holder.vendorNameText.setText(getResources().getString(R.string.sold_by_text) + group.vendorName);
                holder.productList.setOptions(group.products, StoreUiHelper.getRandomColorRes());
                holder.productList.setHasFixedSize(true);

                holder.checkoutButton.setOnClickListener(view -> checkoutVendor(group, view));
            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }

            return v;
        }

        /**
         * The total is the plain sum of the group's selling prices, with no quantity factor; for
         * example, 9.5 and 20 give 29.5. The group's own list becomes the order's item list.
         */
        private void checkoutVendor(VendorGroup group, View view) {
            try {
                float totalPrice = 0;
                for (Product p : group.products) {
                    totalPrice += p.sellingPrice;
                }
                FeatureFlags.getCurrentOrder().totalPrice = totalPrice;
                FeatureFlags.getCurrentOrder().orderedItems = group.products;
                Analytics.trackCheckout(FeatureFlags.getCurrentOrder(), 2, MultiVendorActivity.this);

                // A signed-in user with a default address goes straight to the order summary with
                // that address set; a signed-in user without one goes to the address screen;
                // anyone else goes to login. Each screen gets "cart" as its source.
                if (UserSession.getCurrentUser() != null) {
                    if (UserSession.getCurrentUser().defaultAddress != null) {
                        FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
                        Intent i = new Intent(MultiVendorActivity.this, OrderSummaryActivity.class);
                        i.putExtra("source", "cart");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(MultiVendorActivity.this, MyAddressActivity.class);
                        i.putExtra("source", "cart");
                        startActivity(i);
                    }
                } else {
                    Intent i = new Intent(MultiVendorActivity.this, LoginActivityKt.class);
                    i.putExtra("source", "cart");
                    startActivity(i);
                }

            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }
        }

        class ViewHolder {
            FontTextView vendorNameText;
            HorizontalRecyclerView productList;
            FontButton checkoutButton;
        }
    }

    /**
     * Created with its first product; onCreate appends later products that have the same vendor
     * name.
     */
    private class VendorGroup {

        public String vendorName = "";

        public List<Product> products = new ArrayList<>();

        public VendorGroup(String vendorName, Product p) {
            this.vendorName = vendorName;
            this.products.add(p);
        }

    }

}
