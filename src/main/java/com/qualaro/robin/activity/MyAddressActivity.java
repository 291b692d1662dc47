/*
 * Lists the user's saved addresses and lets them pick, edit or delete one, with behaviour set by
 * the source extra. With "cart", Done makes the chosen address the current order's shipping
 * address and opens the order summary. With "order_summary" it sets the address and returns
 * RESULT_OK with address_changed. Any other source just closes, and "myaccount" passes false for
 * the edit-buttons flag. Addresses come from the session user when native checkout is on,
 * otherwise from the local database, and are reloaded on resume. A confirmed delete stores its
 * position, is routed by store platform to one of two remote APIs or the local database, and then
 * shifts selectedPosition to match.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.address.AddressApi;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.MessageDialog;
import com.qualaro.widget.verticallist.address.AddressListView;

import app.core.model.Address;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;

import java.util.List;

import org.json.JSONObject;

public class MyAddressActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback {
    /**
     * Set when a deletion is confirmed and read by deleteSelectedAddress, including a rerun
     * through onRetry after a no-internet dialog.
     */
    int pendingDeletePosition;
    MessageDialog popupDialog;
    View popupView;
    DatabaseHelper addressDb;
    private List<Address> addresses;
    /**
     * -1 means nothing selected; only the selection listener, installed in cart and order-summary
     * modes, changes it.
     */
    int selectedPosition = -1;
    Button newAddressButton,doneButton;
    AddressListView addressListView;
    String source = "";
    /**
     * Passed to every setAddresses call; cleared when the caller is the account screen.
     */
    Boolean showEditButtons = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaddress);
        addressListView = findViewById(R.id.address_list);
        newAddressButton = findViewById(R.id.new_address_button);
        doneButton = findViewById(R.id.done_button);

        StoreUiHelper.setupToolbarDefault(this);

        addressDb = new DatabaseHelper(this);
        Intent intent = getIntent();
        // Read with no default, unlike the account screen, and compared with equals throughout.
        source = intent.getStringExtra("source");

        newAddressButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        doneButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);

        if (source.equals("myaccount")) {
            showEditButtons = false;
        }
        popupDialog = new MessageDialog();
        popupView = findViewById(R.id.popup_view);

        // Also reloaded in onResume and onPostResume, so addresses added or edited in
        // NewAddressActivity appear on return.
        loadAddresses();

        newAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(MyAddressActivity.this, NewAddressActivity.class);
                    // Forwards the caller's source so the new-address screen sees the same
                    // context.
                    intent.putExtra("source", source);
                    intent.putExtra("userDetail", "New User");
                    startActivity(intent);

                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex,false);
                    ex.printStackTrace();

                }
            }
        });

        try {
            // The background must be a GradientDrawable; any other type throws, which is reported,
            // and the button keeps its layout color.
            GradientDrawable bgShape = (GradientDrawable) doneButton.getBackground();
            bgShape.setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (source.equals("cart")) {
                        // In cart mode, Done without a selection shows a warning and stays on this
                        // screen.
                        if (selectedPosition != -1) {
                            FeatureFlags.getCurrentOrder().setShippingAddress(addresses.get(selectedPosition));

                            //redirect to order summary
                            Intent intent = new Intent(MyAddressActivity.this, OrderSummaryActivity.class);
                            startActivity(intent);
                        } else {
                            showPopupMessage(getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.choose_address_text));
                        }
                    } else if(source.equals("order_summary")) {
                        // In order-summary mode, Done without a selection does nothing at all.
                        if (selectedPosition != -1) {
                            FeatureFlags.getCurrentOrder().setShippingAddress(addresses.get(selectedPosition));
                            Intent intent = new Intent();
                            intent.putExtra("address_changed", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                    } else {
                        finish();
                    }

                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex,false);
                    ex.printStackTrace();
                }
            }
        });

        // Only these two modes listen for selection, so in every other mode selectedPosition stays
        // -1.
        if (source.equals("cart") || source.equals("order_summary")) {
            addressListView.setOnAddressSelectedListener(new AddressListView.AddressListener() {
                @Override
                public void onDeleteClicked(int position) {
                }

                @Override
                public void onAddressSelected(int position) {
                    selectedPosition = position;
                }

                @Override
                public void onEditClicked(int position) {
                }
            });
        }

        addressListView.setOnEditButtonClickedListener(new AddressListView.AddressListener() {
            @Override
            public void onAddressSelected(int position) {

            }

            @Override
            public void onDeleteClicked(int position) {

            }

            @Override
            public void onEditClicked(int position) {
                // The address to edit is handed over through a static field on NewAddressActivity,
                // not an intent extra.
                NewAddressActivity.editingAddress = addresses.get(position);
                Intent intent = new Intent(MyAddressActivity.this, NewAddressActivity.class);
                startActivity(intent);
            }
        });

        addressListView.setOnDeleteButtonClickedListener(new AddressListView.AddressListener() {
            @Override
            public void onAddressSelected(int position) {
            }

            @Override
            public void onDeleteClicked(int position) {
                MessageDialog dialog = new MessageDialog();
                dialog.showConfirmation(MyAddressActivity.this, getResources().getString(R.string.popup_title_warning),
                        getResources().getString(R.string.want_to_removeaddress_message));
                dialog.setCallback(new MessageDialog.AlertDialogCallback() {
                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onPositive() {
                        // Kept in a field so onRetry can repeat the same deletion.
                        pendingDeletePosition = position;

                        deleteSelectedAddress();
                    }
                });

            }

            @Override
            public void onEditClicked(int position) {
            }
        });
        }

    @Override
    protected void onPostResume() {
        loadAddresses();
        super.onPostResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("My Addresses", this);
        loadAddresses();
    }

    private void loadAddresses() {
        if(FeatureFlags.nativeCheckoutEnabled) {
            // A plain reference to the session user's list, so removals made here also change the
            // session's addressList.
            addresses = UserSession.getCurrentUser().addressList;
             // The view is updated only when there is at least one address.
             if(addresses != null && addresses.size() > 0) {
                 addressListView.setAddresses(addresses, showEditButtons);
             }
            // For this platform the list is pushed to the view a second time through
            // refreshShopifyList, under the same non-empty check.
            if(AppConfig.STORE_PLATFORM.equals("Shopify")) {
                refreshShopifyList();
            }
        } else {
            loadLocalAddresses();
        }
    }

    private void refreshShopifyList() {
        if(addresses != null && addresses.size() > 0) {
            addressListView.setAddresses(addresses, showEditButtons);
        }
    }

    public void deleteSelectedAddress() {
        // The network check covers every branch, including the local-database one that makes no
        // remote call.
        if (StoreUiHelper.isNetworkAvailable(this)) {
            if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                deleteShopifyAddress(pendingDeletePosition);
            } else if (AppConfig.STORE_PLATFORM.equals("StoreHippo")) {
                deleteStoreHippoAddress(pendingDeletePosition);
            } else {
                // Local path: deletes the row by address ID, then removes the same index from
                // memory, fixes the selection and redraws.
                CartHelper.deleteAddress(addresses.get(pendingDeletePosition).getAddressID(), addressDb);
                addresses.remove(pendingDeletePosition);
                adjustSelectionAfterRemoval(pendingDeletePosition);
                addressListView.setAddresses(addresses, showEditButtons);
            }
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "");
        }
    }

    private void loadLocalAddresses() {
        addresses = CartHelper.getAddresses("", addressDb);
        addressListView.setAddresses(addresses, showEditButtons);
    }

    /**
     * Sends the app id and address id as JSON. On error, the dialog's OK closes the screen; on
     * success the item is removed locally and the default address updated.
     */
    private void deleteStoreHippoAddress(int position) {
        //service call
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", AppConfig.APP_ID);
            jsonObject.put("address_id", addresses.get(position).getAddressID());
            Log.e("request", "body" + jsonObject.toString());
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }

        ApiClient.postJson(AppConfig.BASE_API_URL + "/v1/deleteAddress", jsonObject, new ApiCallback<JSONObject>() {
            @Override
            public void onError(String error) {
                MessageDialog dialog = new MessageDialog();
                dialog.show(MyAddressActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.address_error_message));
                dialog.setCallback(new MessageDialog.AlertDialogCallback() {
                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onPositive() {
                        MyAddressActivity.this.finish();
                    }
                });

            }

            @Override
            public void onSuccess(JSONObject result) {

                try {
                    addresses.remove(position);
                    adjustSelectionAfterRemoval(position);
                    // Deleting index 0 promotes whatever is now at index 0 to default, or clears
                    // the default when the list is empty. With three addresses, deleting index 0
                    // makes the former index 1 the default.
                    if (position == 0) {
                        if (addresses.size() > 0) {
                            UserSession.getCurrentUser().defaultAddress = addresses.get(position);
                        } else {
                            UserSession.getCurrentUser().defaultAddress = null;
                        }
                    }

                    addressListView.setAddresses(addresses, showEditButtons);

                    showPopupMessage(getResources().getString(R.string.title_message_text), getResources().getString(R.string.address_deleted_success_message));
                } catch (Exception e) {
                    MyApplicationKt.reportException(e,false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes remotely by address ID. Both callbacks post to the main looper so dialogs and list
     * updates run on the UI thread.
     */
    private void deleteShopifyAddress(int position) {
        try {
            String addressID = addresses.get(position).getAddressID();
            AddressApi.Companion.deleteAddress(addressID, new ApiCallback<String>() {

                @Override
                public void onError(String errorMessage) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            showPopupMessage(getResources().getString(R.string.popup_title_oops), getResources().getString(R.string.delete_address_error_message));
                        }
                    });

                }

                @Override
                public void onSuccess(String json) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            //check whether the deleted address is the default address
                            boolean isDefaultAddressDeleted = addressID.equalsIgnoreCase(UserSession.getCurrentUser().defaultAddress.getAddressID());

                            showPopupMessage(getResources().getString(R.string.popup_title_message), getResources().getString(R.string.address_deleted_message));
                            addresses.remove(position);
                            adjustSelectionAfterRemoval(position);
                            addressListView.setAddresses(addresses, showEditButtons);

                            if(isDefaultAddressDeleted) {
                                if(addresses.size() > 0) {
                                    // The first remaining address becomes the default, or none if
                                    // the list is now empty.
                                    UserSession.getCurrentUser().defaultAddress = addresses.get(0);
                                } else {
                                    UserSession.getCurrentUser().defaultAddress = null;
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    @Override
    public void onRetry(String retryFrom) {
        // Retry after a no-internet dialog repeats the pending deletion using the stored position.
        deleteSelectedAddress();
    }

    /**
     * Keeps the selection on the same address after an index is removed. With selection 3:
     * removing 1 gives 2, removing 3 gives -1, and removing 5 leaves it at 3. The result is pushed
     * to the list view.
     */
    private void adjustSelectionAfterRemoval(int removedPosition) {
        if (removedPosition == selectedPosition) {
            selectedPosition = -1;
        } else if (removedPosition < selectedPosition) {
            selectedPosition--;
        }
        addressListView.setSelectedPosition(selectedPosition);
    }

    /**
     * Reuses the single popupDialog instance, with callbacks that do nothing on either button.
     */
    void showPopupMessage(String title, String message) {
        popupDialog.show(this, title, message);
        popupDialog.setCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onNegative() {

            }

            @Override
            public void onPositive() {

            }
        });

    }
}
