/*
 * Lets a user ask for a password reset link by email. onCreate binds the views, reads an optional
 * "source" extra, colours the reset button from the config and loads the store logo. A tap on
 * reset reads the email field and calls resetPassword, which checks the network and the email
 * format, shows a progress dialog the user can't cancel, and calls AddressService. Both callbacks
 * post their UI work to the main looper, where they close the dialog and show either a toast or a
 * message dialog; confirming that dialog finishes the screen and, unless it came from
 * "LoginFragment", opens the login screen. Without a network, the no-internet dialog's retry calls
 * resetPassword again with the field's current text.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.squareup.picasso.Callback;
import com.qualaro.robin.R;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.address.AddressService;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.MessageDialog;

import app.core.model.AppConfig;

public class ResetPasswordActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback {

    FontEditText emailField;
    FontButton resetButton;
    String source = "";
    /**
     * A new dialog is built on every showProgressDialog call.
     */
    AlertDialog progressDialog;


    /**
     * The null and isShowing checks make this do nothing when building the dialog failed or the
     * dialog is already closed.
     */
    private void dismissProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing())

            progressDialog.dismiss();
    }

    private void loadLogo() {
        try {
            // An empty URL leaves the logo the layout already shows.
            if (AppConfig.APP_LOGO_URL.length() > 0) {
                ImageView logoImageview = findViewById(R.id.store_logo);

                // A failed load shows the ic_splash drawable; the callback only logs the failure.
                ImageLoader.with(this)
                        .load(AppConfig.APP_LOGO_URL)
                        .error(R.drawable.ic_splash)
                        .into(logoImageview, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e("Image error", "couldn't load " + AppConfig.APP_LOGO_URL);
                            }
                        });

            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Reads the field at tap time, so the latest text is the one sent.
     */
    private void onResetClicked(View view) {

        String email = emailField.getText().toString();
        resetPassword(email);
    }

    private void showProgressDialog() {
        try {
            View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(view);
            // Not cancelable, so the user can't close it while the request runs; only the
            // callbacks close it.
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so the chosen locale is in place when the
        // activity is created.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        resetButton = findViewById(R.id.button_reset_password);
        resetButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);

        emailField = findViewById(R.id.email_edittext);

        // "source" later decides whether confirming the success dialog opens the login screen.
        if (getIntent().hasExtra("source"))
            source = getIntent().getStringExtra("source");
        else
            source = "";

        StoreUiHelper.setupToolbar(this, getResources().getString(R.string.title_reset_password));
        try {
            // Color.parseColor throws on a colour string it can't parse, and the cast fails if the
            // background isn't a GradientDrawable; both are reported, and the button keeps its
            // default look.
            Integer buttonColor = Color.parseColor(AppConfig.BUY_BUTTON_COLOR);
            GradientDrawable buttonBackground = (GradientDrawable) resetButton.getBackground();
            buttonBackground.setColor(buttonColor);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        emailField.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        resetButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        resetButton.setOnClickListener(view -> onResetClicked(view));

        loadLogo();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Reset Password  Page", this);
    }


    public void resetPassword(String email) {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            // An address that fails the check gets a toast and no request, and the progress dialog
            // is never shown.
            if (StoreUiHelper.isValidEmail(email)) {
                showProgressDialog();
                AddressService.INSTANCE.resetPassword(email, new ApiCallback<Boolean>() {
                    @Override
                    public void onError(String message) {
                        // Posting to the main looper runs the toast and the dismissal on the UI
                        // thread, whatever thread calls back.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The server's message is not shown; a fixed string resource is
                                // used instead.
                                StoreUiHelper.showToast(ResetPasswordActivity.this, getResources().getString(R.string.reset_password_message));
                                dismissProgressDialog();
                            }
                        });

                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The progress dialog is closed before the message dialog opens.
                                dismissProgressDialog();
                                MessageDialog messageDialog = new MessageDialog();
                                messageDialog.show(ResetPasswordActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.reset_psswd_link_text));
                                messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        // Both branches finish this screen; only a source other
                                        // than "LoginFragment" also starts LoginActivityKt, with
                                        // an empty "source" extra.
                                        if (source.equalsIgnoreCase("LoginFragment")) {
                                            finish();
                                        } else {
                                            finish();
                                            Intent intent = new Intent(ResetPasswordActivity.this, LoginActivityKt.class);
                                            intent.putExtra("source", "");
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                });

                            }
                        });
                    }
                });

            } else {
                StoreUiHelper.showToast(this, getResources().getString(R.string.invalid_email_message));
            }
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "");
        }
    }

    @Override
    public void onRetry(String source) {
        // Reads the field again, so any edit made while the no-internet dialog was open is used.
        resetPassword(emailField.getText().toString());
    }
}
