/*
 * Shows the order that FeatureFlags.getCurrentOrder returns: its number prefixed with "#" and its
 * items in a list. populateViews also builds orderDetails, a JSON summary holding the item names,
 * order mode, number, total price and app name. The done button and the back button both call
 * goHome, which clears the cart in the local database and returns to HomeActivity with clear-top.
 * The order must be fetched before populateViews runs, because that method reads it straight away.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.R;
import com.qualaro.robin.adapters.OrderItemsAdapter;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import model.Order;
import app.data.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSuccessActivity extends AppCompatActivity {

    /**
     * Holds the keys "Name", "Order Mode", "Order Number", "Total Price" and "App Name", filled by
     * populateViews.
     */
    JSONObject orderDetails;
    Order order;
    /**
     * onBackPressed calls goHome only while this is false.
     */
    boolean backHandled = false;
    View progressView;

    /**
     * Goes into the "Order Mode" key as is, so it is "" unless set.
     */
    String orderMode="";

    // Clears the cart and returns to the home screen.
    private void goHome() {
        // A failure to clear the cart is printed and ignored, so the user still gets home.
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            CartHelper.clearCart(dbHelper);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void populateViews() {

        Button doneButton = (FontButton) findViewById(R.id.done_button);
        TextView orderNumberTextView = findViewById(R.id.order_number_textview);
        ListView orderedItemsListView = findViewById(R.id.ordered_items_listview);

        View iView = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.template_progress_popup, null, false);
        FontTextView text = iView.findViewById(R.id.loading_textview);
        progressView = iView;

        doneButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goHome();
            }
        });

        // Shows the order id with a leading "#".
        orderNumberTextView.setText("#" + order.getOrderID());


        OrderItemsAdapter adapter = new OrderItemsAdapter(this);
        // The same item list drives both the adapter and the name summary below.
        adapter.setItems(order.getOrderedItems());
        orderedItemsListView.setAdapter(adapter);
        StoreUiHelper.fitListViewToContent(orderedItemsListView);


        // Each name is followed by ", ", and the trailing separator is then removed. For example
        // "Shirt, Cap, " becomes "Shirt, Cap". With no ordered items the builder stays empty.
        StringBuilder names = new StringBuilder();
        for (Product item : order.getOrderedItems()) {
            names.append(item.getName() + ", ");
        }
        if (names.length() >= 2) {
            names.setLength(names.length() - 2);
        }

        orderDetails = new JSONObject();
        try {
            orderDetails.put("Name", names.toString());
            orderDetails.put("Order Mode", orderMode);
            orderDetails.put("Order Number", order.getOrderID());
            // The total is stored as its string form, not as a number.
            orderDetails.put("Total Price", order.getTotalPrice().toString());
            orderDetails.put("App Name", AppConfig.APP_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (backHandled == false)
            goHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);

        FontButton doneButton = findViewById(R.id.done_button);

        StoreUiHelper.setupToolbarDefault(this);

        Bundle extras = getIntent().getExtras();

        // populateViews reads this order at once, so a current order must exist before this screen
        // opens.
        order = FeatureFlags.getCurrentOrder();
        populateViews();

    }


    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackScreen("Order Success Page", this);
    }

}
