/*
 * Shows the signed-in customer's store-credit balance and credit history, choosing between two
 * reward back ends by FeatureFlags. flitsEnabled is checked first and rewardifyFlagEnabled second;
 * with neither set, the rewards layout is hidden and nothing is loaded. onCreate binds the views
 * and calls refreshView, which checks the network, sets labels and listeners and calls
 * loadCredits. With no network it shows a dialog whose retry comes back through onRetry to
 * refreshView. loadCredits fills the totals and the list and keeps creditHistory, which
 * copyDiscountCode and cancelReward index by list position; both write
 * OrderSummaryActivity.pendingCouponCode.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.presentation.rewards.adapter.RewardsAdapter;
import com.qualaro.robin.adapters.FlitsCreditsAdapter;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.kotlin.labels.CreditLabels;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import store.core.model.CreditHistoryEntry;
import app.core.model.AppConfig;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RewardsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback{
    ListView historyList;
    ImageView backArrow, currentCreditIcon, spentCreditIcon, earnedCreditIcon;
    FontTextView earnedCreditText, currentCreditText, spentCreditText, creditHistoryTitle, currentCreditsLabel,
            earnedCreditsLabel, spentCreditsLabel, unusedDiscountText;
    LinearLayout rewardsLayout,emptyRewardFrame, transactionHistoryContainer, earnedCreditContainer,
            spentCreditContainer, currentCreditsContainer;
    FrameLayout headerLayout;
    /**
     * Entries in display order; positions from list and adapter callbacks index into it, and each
     * successful loadCredits replaces it entirely.
     */
    List<CreditHistoryEntry> creditHistory = new ArrayList<>();
    /**
     * Shared by showProgress and dismissProgress; it stays null until the first showProgress.
     */
    AlertDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);
        historyList = (ListView) findViewById(R.id.credit_history_list);
        backArrow = (ImageView) findViewById(R.id.back_arrow);
        earnedCreditText = (FontTextView) findViewById(R.id.earned_credit_textview);
        currentCreditText = (FontTextView) findViewById(R.id.current_credit_textview);
        spentCreditText = (FontTextView) findViewById(R.id.spent_credit_textview);
        earnedCreditContainer = (LinearLayout) findViewById(R.id.earned_credit_container);
        spentCreditContainer = (LinearLayout) findViewById(R.id.spent_credit_container);
        currentCreditsContainer = (LinearLayout) findViewById(R.id.current_credits_container);
        creditHistoryTitle = (FontTextView) findViewById(R.id.credit_history_textview);
        emptyRewardFrame = (LinearLayout) findViewById(R.id.empty_reward_frame);
        transactionHistoryContainer = (LinearLayout) findViewById(R.id.transaction_history_container);
        currentCreditsLabel = (FontTextView) findViewById(R.id.current_credits_static_text);
        earnedCreditsLabel = (FontTextView) findViewById(R.id.tvEarnedCredit);
        spentCreditsLabel = (FontTextView) findViewById(R.id.tvSpentCredit);
        unusedDiscountText = (FontTextView) findViewById(R.id.unsed_discount_textview);
        headerLayout = (FrameLayout) findViewById(R.id.header_layout);
        headerLayout.setBackgroundColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));

        // Sub icons in credit container layout

        currentCreditIcon = (ImageView) findViewById(R.id.imgCurrentCredit);
        spentCreditIcon = (ImageView) findViewById(R.id.imgSpentCredit);
        earnedCreditIcon = (ImageView) findViewById(R.id.imgEarnedCredit);

        // Each of the three icons gets the same border drawable, circle-cropped by Glide.
        Glide.with(this)
                .load(getResources().getDrawable(R.drawable.bg_circle_border))
                .apply(RequestOptions.circleCropTransform())
                .into(currentCreditIcon);

        Glide.with(this)
                .load(getResources().getDrawable(R.drawable.bg_circle_border))
                .apply(RequestOptions.circleCropTransform())
                .into(spentCreditIcon);

        Glide.with(this)
                .load(getResources().getDrawable(R.drawable.bg_circle_border))
                .apply(RequestOptions.circleCropTransform())
                .into(earnedCreditIcon);



        // Made visible here; refreshView hides it again when neither reward flag is set.
        rewardsLayout = (LinearLayout) findViewById(R.id.rewards_layout);
        rewardsLayout.setBackgroundColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
        rewardsLayout.setVisibility(View.VISIBLE);

        // Loading always starts from refreshView, so first launch and retry take the same path.
        refreshView();

    }
    /**
     * Formats to two decimals, then strips ".00" or ".0": 12.0 becomes "12.00" and then "12",
     * while 12.5 stays "12.50"; if formatting throws, the plain float string is returned.
     */
    String formatPoints(float e) {
        try {
            return String.format("%.2f", e).replace(".00","").replace(".0","");
        } catch (Exception ex)
        {
            return "" + e;
        }

    }
    /**
     * Shows the dialog, then GETs the credit summary for the customer id derived from the session
     * id; the response fills the three totals, the history list and the session's current points.
     */
    public void loadCredits() {
        showProgress();
        try {
            String sessID = UserSession.getCurrentUser().id;
            String customerId = StoreUiHelper.extractCustomerId(sessID);
            ApiClient.get(
                    AppConfig.BASE_API_URL+ "/v1/get_store_credits?appid="+ AppConfig.APP_ID +"&customer_id="+customerId,
                    new ApiCallback<JSONObject>() {
                        @Override
                        public void onError(String error) {
                            // On failure only a message dialog is shown; the totals and list keep
                            // whatever they showed before.
                            MessageDialog m = new MessageDialog();
                            m.show(RewardsActivity.this, getResources().getString(R.string.title_message_text),
                                    getResources().getString(R.string.rewardify_response_failed_msg));
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            dismissProgress();
                            try {
                                // Spent and total are optional and default to "0". current_points
                                // is required, so a response without it throws and lands in the
                                // catch below before any view or session value changes.
                                String spentCredits ="0", totalCredits = "0";
                                if (response.has("spent_points")) {
                                    spentCredits = response.getString("spent_points");
                                    spentCredits = formatPoints(Float.valueOf(spentCredits));
                                }
                                if (response.has("total_points")) {
                                    totalCredits = response.getString("total_points");
                                    totalCredits = formatPoints(Float.valueOf(totalCredits));
                                }
                                String currentCredits = response.getString("current_points");
                                currentCredits = formatPoints(Float.valueOf(currentCredits));
                                // The session receives the formatted string parsed back, so 3.456
                                // is stored as 3.46 and "12.00" as 12.0.
                                UserSession.getCurrentUser().currentRewardPoints = Float.valueOf(currentCredits);
                                creditHistory = CreditHistoryEntry.parseHistoryList(response);
                                // Flits wins when both flags are set, which matches the order in
                                // refreshView.
                                if(FeatureFlags.flitsEnabled){
                                    FlitsCreditsAdapter adapter = new FlitsCreditsAdapter(RewardsActivity.this,creditHistory);
                                    historyList.setAdapter(adapter);
                                } else if(FeatureFlags.rewardifyFlagEnabled) {
                                    RewardsAdapter adapter = new RewardsAdapter(RewardsActivity.this, creditHistory);
                                    // Action 0 copies the row's discount code and action 1 cancels
                                    // that reward; any other value does nothing.
                                    adapter.setOnActionListener((action, pos) -> {
                                        switch (action) {
                                            case 0:
                                                copyDiscountCode(pos);
                                                break;
                                            case 1:
                                                cancelReward(pos);
                                                break;
                                        }
                                    });
                                    historyList.setAdapter(adapter);
                                }
                                earnedCreditText.setText(totalCredits);
                                // With rewardifyFlagEnabled the balance is shown as a price;
                                // otherwise it is shown as the plain formatted number.
                                if(FeatureFlags.rewardifyFlagEnabled) {
                                    currentCreditText.setText(PriceFormatter.formatPrice(Float.valueOf(currentCredits)));
                                } else {
                                    currentCreditText.setText(currentCredits);
                                }
                                spentCreditText.setText(spentCredits);
                                // The font shrinks as the text gets longer: more than 7 characters
                                // gets 18sp, 5 to 7 gets 20sp and up to 4 gets 30sp; for example
                                // "1234.5" has 6 characters and gets 20sp.
                                if(currentCreditText.getText().length() >7)
                                    currentCreditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                else if(currentCreditText.getText().length() >4) {
                                    currentCreditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                } else {
                                    currentCreditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                                }
                                // An empty history swaps the list container for the empty-state
                                // frame, whose title is looked up with the resource string passed
                                // as the fallback argument.
                                if(creditHistory.isEmpty()) {
                                    unusedDiscountText.setText (
                                            StringUtils.fetchTranslation(CreditLabels.INSTANCE.emptyHistoryTitle(),getResources().getString(R.string.empty_rewardhistory_title))
                                    );
                                    emptyRewardFrame.setVisibility(View.VISIBLE);
                                    transactionHistoryContainer.setVisibility(View.GONE);
                                }else  {

                                    emptyRewardFrame.setVisibility(View.GONE);
                                    transactionHistoryContainer.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called from the no-internet dialog opened in refreshView, which receives this activity as
     * its RetryCallback.
     */
    @Override
    public void onRetry(String string) {
        refreshView();
    }

    /**
     * With network it sets container visibility by flag and starts loadCredits; labels, status bar
     * and listeners are set whenever the network is available, even with neither flag set. Without
     * network only the no-internet dialog is shown.
     */
    public void refreshView(){
        if(StoreUiHelper.isNetworkAvailable(this)) {
            if(FeatureFlags.flitsEnabled){
                earnedCreditContainer.setVisibility(View.VISIBLE);
                spentCreditContainer.setVisibility(View.VISIBLE);
                currentCreditsContainer.setVisibility(View.VISIBLE);
                creditHistoryTitle.setText(getResources().getString(R.string.credit_history_title_text));
                loadCredits();
            }else if(FeatureFlags.rewardifyFlagEnabled){
                // INVISIBLE hides the earned and spent boxes but keeps their space in the layout.
                earnedCreditContainer.setVisibility(View.INVISIBLE);
                spentCreditContainer.setVisibility(View.INVISIBLE);
                currentCreditsContainer.setVisibility(View.VISIBLE);
                rewardsLayout.setVisibility(View.VISIBLE);
                creditHistoryTitle.setText
                        (StringUtils.fetchTranslation(CreditLabels.INSTANCE.transactionHistoryTitle(),getResources().getString(R.string.transaction_history_title_text)));
                loadCredits();
            }else {
                rewardsLayout.setVisibility(View.GONE);
            }
            currentCreditsLabel.setText(
                    StringUtils.fetchTranslation(CreditLabels.INSTANCE.currentCreditsTitle(),getResources().getString(R.string.current_credits_text)));
            earnedCreditsLabel.setText(
                    StringUtils.fetchTranslation(CreditLabels.INSTANCE.earnedCreditsTitle(),getResources().getString(R.string.reward_earned_credits)));
            spentCreditsLabel.setText(
                    StringUtils.fetchTranslation(CreditLabels.INSTANCE.spentCreditsTitle(),getResources().getString(R.string.reward_spent_credits)));
            StoreUiHelper.setStatusBarColor(this, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
            // Setting a listener replaces the previous one, so repeated retries do not stack
            // handlers.
            backArrow.setOnClickListener(this::onBackClicked);
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping any row copies its code, the same as adapter action 0.
                    copyDiscountCode(position);
                }
            });
        }else{
            StoreUiHelper.showNoInternetDialog(this,this,"");
        }
    }

    /**
     * POSTs the entry's discount_id to retrieve_store_credits for the current customer. It is
     * triggered only from the RewardsAdapter action listener, so the list's adapter is a
     * RewardsAdapter when the cast below runs.
     */
    private void cancelReward(final int pos) {
        try {
            String sessID = UserSession.getCurrentUser().id;
            String customerId = StoreUiHelper.extractCustomerId(sessID);
            String URL = AppConfig.BASE_API_URL +"/v1/retrieve_store_credits?appid="
                    + AppConfig.APP_ID +"&customer_id=" + customerId;
            JSONObject postObj = new JSONObject();
            // An out-of-range pos throws here and is caught by the outer catch, so no request is
            // sent.
            postObj.put("discount_id",creditHistory.get(pos).getDiscountCodeID());

            ApiClient.postJson(URL, postObj, new ApiCallback<JSONObject>() {
                @Override
                public void onError(String error) {
                    MessageDialog m = new MessageDialog();
                    m.show(RewardsActivity.this,
                            getResources().getString(R.string.title_message_text), getResources().getString(R.string.rewardify_cancel_response_failed_msg));
                }

                @Override
                public void onSuccess(JSONObject response) {
                    dismissProgress();
                    try {
                        String status = response.getString("status");
                        // Any status other than "success" (case ignored), or a parse error, falls
                        // through to the failure dialog below.
                        if (status.equalsIgnoreCase("success")) {
                            // Requests fresh totals and, when that succeeds, a new history list;
                            // the row is also removed from the current list and adapter here.
                            loadCredits();
                            creditHistory.remove(pos);
                            RewardsAdapter la = (RewardsAdapter) historyList.getAdapter();
                            la.updateItems(creditHistory);
                            la.notifyDataSetChanged();
                            // Cleared whatever it held, including a code copied earlier from a
                            // different row.
                            OrderSummaryActivity.pendingCouponCode = "";
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    MessageDialog m = new MessageDialog();
                    m.show(RewardsActivity.this, getResources().getString(R.string.title_message_text),
                            getResources().getString(R.string.rewardify_cancel_response_failed_msg));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Copies the entry's code to the clipboard, confirms with a toast and stores it in
     * OrderSummaryActivity.pendingCouponCode; the field is set last, so any earlier failure, such
     * as a bad pos, leaves it unchanged.
     */
    private void copyDiscountCode(int pos) {
        String discountCode = "";
        try {
            discountCode = creditHistory.get(pos).getCode();
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Discount Code", discountCode);
            clipboard.setPrimaryClip(clip);
            StoreUiHelper.showToast(getApplicationContext(), "Discount code copied successfully");
            OrderSummaryActivity.pendingCouponCode = discountCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing if a dialog is already showing; otherwise it builds a non-cancelable dialog
     * from the progress layout, which stays until dismissProgress runs.
     */
    private void showProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                return;
            LayoutInflater li1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li1.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builderInner = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builderInner.setView(view);
            builderInner.setCancelable(false);
            progressDialog = builderInner.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No null check here: if no dialog was ever created, the NullPointerException is caught and
     * printed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
