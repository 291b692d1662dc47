/*
 * Shows the order failure screen, with the support email appended to the message text from the
 * layout. The done button and the back button both open HomeActivity with clear-top, and the
 * screen is tracked on each resume.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.R;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;

public class OrderFailureActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; clear-top brings back an existing HomeActivity and
        // drops the activities above it.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_failure);


        FontTextView failureMsgTextView = findViewById(R.id.failure_msg_textview);
        // Adds the address after the text the layout already holds.
        failureMsgTextView.setText(failureMsgTextView.getText() + AppConfig.SUPPORT_MAIL);

        // Cast to FontButton but kept as a Button, since only Button methods are used.
        Button doneButton = (FontButton) findViewById(R.id.done_button);
        doneButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(OrderFailureActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                OrderFailureActivity.this.startActivity(intent);
            }
        });

        StoreUiHelper.setupToolbarDefault(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackScreen("Order Failure Page", this);
    }

}
