/*
 * Creates or edits a shipping address. The form is prefilled from the static editingAddress, or
 * from the current user and the SIM country. It loads the store's country list to drive a country
 * picker and a province picker, and checks input against per-field modes read from the address
 * page config. A save tap goes through submitAddress, which validates a scratch Address, copies it
 * into the address field with copyToDraft, and then calls saveAddress, saveAddressForStoreHippo or
 * saveShippingAddress depending on AppConfig.STORE_PLATFORM. The countries and provinces lists are
 * shared state: loadCountries fills countries and picks a default, selectCountryWithFlag refills
 * provinces and the state field, and the click handlers open pickers only when those lists are
 * non-empty. Success dialogs then return to OrderSummaryActivity or close the screen, depending on
 * the source extra.
 */
package com.qualaro.robin.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.StateListAdapter;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.address.AddressService;
import com.qualaro.robin.kotlin.address.AddressApi;
import com.qualaro.robin.kotlin.data.local.PreferenceStore;
import com.qualaro.robin.kotlin.labels.StringProvider;
import com.qualaro.robin.kotlin.ui.myaddress.fragment.MyAddressFragmentKt;
import com.qualaro.robin.kotlin.customWidget.CustomTextInputEditText;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;
import com.ybs.countrypicker.CountryPicker;

import app.core.model.Address;
import app.core.model.AppConfig;
import app.core.model.Country;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback because submitAddress passes this activity to the no-internet dialog,
 * whose retry comes back through onRetry.
 */
public class NewAddressActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback {
    /**
     * Holds the most recent state picker; each showStatePicker call replaces it, and onDestroy
     * dismisses whichever one is stored.
     */
    public Dialog statePickerDialog;
    private FrameLayout stateFrame;
    private View progressWheelView;
    private PopupWindow progressPopup;
    private View popupView;
    private AlertDialog progressDialog;
    /**
     * Passed to CartHelper.saveShippingAddress on the local-storage save path used when the
     * platform is neither Shopify nor StoreHippo.
     */
    private DatabaseHelper addressHelper;
    /**
     * The address that every save path sends. In edit mode it is the same object as
     * editingAddress, otherwise a fresh Address; copyToDraft overwrites its fields right before
     * any save.
     */
    private Address address;
    /**
     * Caller origin from the "source" extra. "cart" and "order_summary" change where the success
     * dialogs navigate, and any other value just finishes the screen.
     */
    private String source = "";
    private Button saveButton;
    private ImageView countryArrow;
    private TextInputLayout cityLayout;
    private TextInputLayout countyLayout;
    private TextInputLayout stateLayout;
    private TextInputLayout address2Layout;
    private TextInputLayout address1Layout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout postalCodeLayout;
    private TextInputLayout phoneLayout;
    private FontTextView countryText;
    private TextInputEditText firstNameEdit;
    private TextInputEditText lastNameEdit;
    private TextInputEditText cityEdit;
    private TextInputEditText address1Edit;
    private TextInputEditText address2Edit;
    public TextInputEditText stateEditText;
    private TextInputEditText countryEdit;
    private CustomTextInputEditText postalCodeEdit;
    private CustomTextInputEditText phoneEdit;
    private ImageView stateArrow;
    /**
     * When true and a new address is created on the Shopify path, saveAddress also stores the
     * submitted first and last name as the guest's name.
     */
    private Boolean guestCheckout=false;
    private ImageView countryFlagView;
    /**
     * While this list is empty, the country field stays a typed EditText and submitAddress copies
     * the typed text into countryText before reading the country.
     */
    private  List<Country> countries = new ArrayList<>();
    /**
     * Provinces of the selected country, replaced by selectCountryWithFlag; the state picker opens
     * only when this is non-empty, and picker positions index into it.
     */
    private  List<Country.Province> provinces = new ArrayList<>();
    /**
     * Intent extra key set to true when the order summary is reopened after an update from the
     * order_summary source.
     */
    private String addressChangedAction = "address_changed";

    /** Tracks whether more than one country exists. Defaults to false (single-country mode). */
    private Boolean multipleCountries = Boolean.FALSE;

    /**
     * Static so the address to edit is visible in onCreate. Non-null means edit mode for prefill,
     * country choice and create-versus-update. onDestroy clears it, so a later launch starts in
     * create mode unless it is set again.
     */
    public static Address editingAddress;

    /**
     * Field modes are 1 hidden, 2 optional and 3 required, matching parseRequirement. Until
     * configureFields reads the address page config, address2 is optional and the other fields are
     * required.
     */
    private int address1Mode = 3;
    private int address2Mode = 2;
    private int lastNameMode = 3;
    private int phoneMode = 3;
    private int stateMode = 3;
    private int cityMode = 3;
    private int zipcodeMode = 3;
    /**
     * Exact postal code length for single-country validation, or -1 for no fixed length; when set,
     * it is also the postal field's maximum length.
     */
    private int pincodeDigitCount = -1;
    /**
     * Maximum length for the phone field, or -1 to fall back to 20 characters.
     */
    private int phoneDigitCount = -1;
    /**
     * Upper-cased SIM country ISO code, set only in create mode; it ranks third in loadCountries'
     * default-country priority.
     */
    private String simCountryCode = "";

    /**
     * Finds the country whose name matches {@code countryName} (case-insensitive)
     * in the {@link #countries} list and selects it, populating flag and provinces.
     * Called after the country list loads to preserve the saved address's country field.
     */
    private void selectCountryByName(String countryName) {
        // Names are compared because the saved address stores the country's display name, not its
        // code. The first match wins; with no match nothing is selected, and countryText keeps the
        // stored name set in onCreate.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getName().equalsIgnoreCase(countryName)) {
                selectCountry(countries.get(i).getCode());
                return;
            }
        }
    }
    /**
     * Selects a country by its country code, populating flag and provinces.
     * Used after country list loads to apply priority-ordered selection.
     */
    private void selectCountry(String countryCode) {
        // Passing -1 makes selectCountryWithFlag resolve the flag drawable from the flag_<code>
        // resource name.
        selectCountryWithFlag(countryCode, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate, ahead of any layout inflation for this
        // screen.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_address);
        firstNameEdit = (TextInputEditText) findViewById(R.id.first_name_edittext);
        lastNameEdit = (TextInputEditText) findViewById(R.id.last_name_edittext);
        address1Edit = (TextInputEditText) findViewById(R.id.address_edittext);
        address2Edit = (TextInputEditText) findViewById(R.id.address1_edittext);
        cityEdit = (TextInputEditText) findViewById(R.id.city_edittext);
        cityLayout = findViewById(R.id.tlCity);
        stateEditText = (TextInputEditText) findViewById(R.id.state_edittext);
        stateFrame = findViewById(R.id.state_frame);
        countryEdit = (TextInputEditText) findViewById(R.id.country_edittext);
        countyLayout = findViewById(R.id.tlCounty);
        stateLayout = findViewById(R.id.tlState);
        address2Layout = findViewById(R.id.tlAddress2);
        address1Layout = findViewById(R.id.tlAddress1);
        postalCodeEdit = (CustomTextInputEditText) findViewById(R.id.postal_code_edittext);
        phoneEdit = (CustomTextInputEditText) findViewById(R.id.phone_edittext);
        countryText = (FontTextView) findViewById(R.id.country_textview);
        postalCodeLayout = findViewById(R.id.tlPostalCode);
        phoneLayout = findViewById(R.id.tlPhoneNum);
        firstNameLayout = findViewById(R.id.tlFirstName);
        lastNameLayout = findViewById(R.id.tlLastName);
        stateArrow = findViewById(R.id.state_arrow_imageview);
        countryArrow = findViewById(R.id.country_arrow_imageview);
        countryFlagView = findViewById(R.id.country_flag_imageview);
        MyAddressFragmentKt.finishOnEmpty = true;
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.country_container_layout);

        saveButton = (Button) findViewById(R.id.save_button);
        progressWheelView = LayoutInflater.from(this).inflate(R.layout.template_progress_wheel, null);
        popupView = findViewById(R.id.popup_view);

        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupLayout =
                Objects.requireNonNull(inflator).inflate(R.layout.template_progress_popup, null, false);

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The popup is the screen width minus 125 pixels; on a display 1080 pixels wide it is 955
        // pixels wide, with height wrapping its content.
        progressPopup = new PopupWindow(popupLayout, point.x - 125, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        progressPopup.setFocusable(true);
        progressPopup.setOutsideTouchable(true);

        progressPopup.setOnDismissListener(() -> dismissPopup());

        // configureFields runs before the textZipcodeEnabled check below, so a
        // text_zipcode_enabled key in the address page config decides the postal field's input
        // type.
        configureFields();
        saveButton.setText(StringUtils.fetchTranslation(StringProvider.INSTANCE.getSaveAddressButtonTitle(), getResources().getString(R.string.save_address_button_title)));
        saveButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        firstNameEdit.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        lastNameEdit.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        firstNameLayout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getFirstNameHint(), getResources().getString(R.string.firstname_hint)));
        lastNameLayout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getLastNameHint(), getResources().getString(R.string.lastname_hint)));
        address1Layout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getAddress1Hint(), getResources().getString(R.string.address1_hint)));
        address2Layout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getAddress2Hint(), getResources().getString(R.string.address2_hint)));
        cityLayout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getCityHint(), getResources().getString(R.string.city_hint)));
        postalCodeLayout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getZipcodeHint(), getResources().getString(R.string.zipcode_hint)));
        phoneLayout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getPhoneNumberHint(), getResources().getString(R.string.phonenumber_hint)));
        address1Edit.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        address2Edit.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        cityEdit.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        stateEditText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        countryEdit.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        postalCodeEdit.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        phoneEdit.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        addressHelper = new DatabaseHelper(this);
        stateLayout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getStateHint(), getResources().getString(R.string.state_hint)));
        countyLayout.setHint(StringUtils.fetchTranslation(StringProvider.INSTANCE.getCountryHint(), getResources().getString(R.string.country_hint)));

        // Apply text zipcode input type when the textZipcodeEnabled flag is set
        if (FeatureFlags.textZipcodeEnabled) {
            // Plain text input lets letters be typed into the postal code field instead of digits
            // only.
            postalCodeEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        }
        Intent intent = getIntent();
        source = intent.getStringExtra("source");
        guestCheckout=intent.getBooleanExtra("guestcheckout",false);
        // A missing extra becomes an empty string, so the success dialogs can call source.equals
        // without a null check.
        if (source == null)
            source = "";

        // The country request starts before prefill and before simCountryCode is assigned; its
        // callback reads editingAddress and simCountryCode to choose the default country.
        loadCountries();

        // Edit mode copies every stored field into the form. countryText shows the stored country
        // name until the country list loads and selectCountryByName resolves it.
        if (editingAddress != null) {
            address = editingAddress;
            firstNameEdit.setText(address.getFirstName());
            lastNameEdit.setText(address.getLastName());
            phoneEdit.setText(address.getPhone());
            address1Edit.setText(address.getAddress1());
            address2Edit.setText(address.getAddress2());
            cityEdit.setText(address.getCity());
            stateEditText.setText(address.getState());
            countryText.setText(address.getCountry());
            postalCodeEdit.setText(address.getZipcode());

        } else {

            // Create mode reads the SIM country ISO code and upper-cases it to match list codes
            // such as "US"; it feeds the default-country priority in loadCountries.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Objects.requireNonNull(tm);
            String countryCodeValue = tm.getSimCountryIso();
            simCountryCode = countryCodeValue.toUpperCase();

            // A fresh Address supplies the ID, company and country code that submitAddress carries
            // over into the submitted address for a new entry.
            address = new Address();

            // Prefills the name from the signed-in user; the phone is copied only when the stored
            // number is not empty.
            if (UserSession.getCurrentUser() != null) {
                firstNameEdit.setText(UserSession.getCurrentUser().firstName);
                lastNameEdit.setText(UserSession.getCurrentUser().lastName);

                if (UserSession.getCurrentUser().phoneNumber.length() > 0) {
                    phoneEdit.setText(UserSession.getCurrentUser().phoneNumber);
                }
            }
        }

        addressHelper = new DatabaseHelper(this);

        saveButton.setOnClickListener(v -> onSaveClicked(v));

        // This listener is replaced by the next setOnClickListener call on the same view, so taps
        // on the country container reach onCountryFieldClick.
        layout.setOnClickListener(view -> onContainerClick(view));

        layout.setOnClickListener(v -> onCountryFieldClick(v));

        countryEdit.setOnClickListener(v -> onCountryEditClick(v));

        // The state field reacts to both taps and focus gain, so the picker also opens when focus
        // moves to the field without a tap.
        stateEditText.setOnClickListener(view -> onStateFieldClick(view));

        stateEditText.setOnFocusChangeListener((v, hasFocus) -> onStateFocusChanged(v, hasFocus));

        StoreUiHelper.setupToolbar(this, (StringUtils.fetchTranslation(StringProvider.INSTANCE.getNewAddressTitle(), getResources().getString(R.string.title_activity_new_address))));
        // Tints the save button with the configured buy color. A background that is not a
        // GradientDrawable, or a color string Color.parseColor rejects, is reported, and the
        // button keeps its layout color.
        try {
            ((GradientDrawable) saveButton.getBackground()).setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static edit target here stops a later launch from reopening in edit mode
        // with this address.
        editingAddress = null;
        // Dismissing the stored state picker keeps its window from outliving the activity.
        if (statePickerDialog != null) {
            statePickerDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports a screen view each time the screen comes back to the foreground, not only on
        // first creation.
        Analytics.trackScreen("New Address", this);
    }

    private void onSaveClicked(View view) {

        // All connectivity checks, validation and saving live in submitAddress, which onRetry also
        // calls.
        submitAddress();

    }

    /**
     * Container layout click handler — delegates to {@link #showCountryPicker()} when
     * the country list is non-empty. Empty list is a no-op.
     */
    private void onContainerClick(View v) {
        if (countries.size() > 0) {
            showCountryPicker();
        }
    }

    /**
     * Country field (outer layout) click handler — shows the country picker when
     * countries are loaded, otherwise makes the country EditText editable.
     */
    private void onCountryFieldClick(View v) {
        if (countries.size() > 0)
            showCountryPicker();
        else {
            // Without a country list the field becomes tappable and focusable, so the user can
            // type a country that submitAddress then copies into countryText.
            countryEdit.setFocusable(true);
            countryEdit.setClickable(true);
        }
    }

    /**
     * Country EditText click handler — shows the country picker when countries are
     * loaded, otherwise makes the country EditText editable.
     */
    private void onCountryEditClick(View v) {
        if (countries.size() > 0)
            showCountryPicker();
        else {
            countryEdit.setFocusable(true);
            countryEdit.setClickable(true);
        }
    }

    /**
     * State EditText click handler — delegates to {@link #showStatePicker()} when the
     * provinces list is non-empty. Empty list is a no-op.
     */
    private void onStateFieldClick(View v) {
        if (provinces.size() > 0)
            showStatePicker();
    }

    /**
     * State EditText focus-gain handler — delegates to {@link #showStatePicker()} when
     * focus is gained and the provinces list is non-empty. Focus loss is a no-op.
     */
    private void onStateFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            if (provinces.size() > 0) {
                showStatePicker();
            }
        }
    }

    /**
     * Country picker confirm handler — selects the chosen country, passing `flagResId`
     * from CountryPicker so the flag is not resolved via getIdentifier inside
     * {@link #selectCountryWithFlag(String, int)}. Then dismisses the picker.
     *
     * @param pickerInstance the CountryPicker dialog instance
     * @param name           selected country display name
     * @param code           selected country code
     * @param dialCode       selected dial code (unused, required by interface)
     * @param flagResId      pre-resolved flag drawable resource id from CountryPicker
     */
    private void onCountrySelected(CountryPicker pickerInstance, String name, String code, String dialCode, int flagResId) {
        selectCountryWithFlag(code, flagResId);
        pickerInstance.dismiss();
    }

    /**
     * State list item click handler — sets the state EditText to the selected province
     * name and dismisses the picker dialog.
     */
    private void onStateItemClicked(AdapterView p, View view, int i, long i1) {

        // The position indexes provinces directly; this matches the rows because showStatePicker
        // built the adapter from the same list.
        stateEditText.setText(provinces.get(i).getStateName());
        statePickerDialog.dismiss();

    }

    /**
     * Selects the given country and sets the flag image. When `flagResId` is not -1,
     * the drawable is set directly via {@code setImageDrawable} and the
     * `flag_<code>` getIdentifier lookup is skipped.
     * <p>
     * When `flagResId` is -1, the flag drawable resource is resolved by country code
     * via {@code getIdentifier} and set via {@code setImageDrawable}. If no drawable
     * is returned, the flag view is hidden.
     * <p>
     * Populates {@link #provinces} from the selected country. If the country has no
     * provinces, the state dropdown arrow is hidden and the state EditText is set
     * editable and focusable. If provinces exist, they are loaded, the dropdown arrow
     * is shown, and the first province is pre-selected in the state EditText (unless
     * an editing address overrides it).
     *
     * @param countryCode the country code to select
     * @param flagResId   pre-resolved flag drawable resource id, or -1 to resolve by code
     */
    private void selectCountryWithFlag(final String countryCode, int flagResId) {
        Country selectedCountry = null;
        try {
            // The loop does not stop at a match, so if codes repeat the last matching country is
            // used.
            for (int k = 0; k < countries.size(); k++) {
                if (countryCode.equals(countries.get(k).getCode())) {
                    selectedCountry = countries.get(k);
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }
        // A code missing from the list, such as a SIM country the store does not return, ends here
        // and leaves the form unchanged.
        if (selectedCountry == null)
            return;
        countryText.setText(selectedCountry.getName());
        try {
            if (flagResId != -1) {
                // Context.getDrawable(int) exists only from Lollipop, so older devices load the
                // flag through Resources.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    countryFlagView.setImageDrawable(getDrawable(flagResId));
                } else {
                    countryFlagView.setImageDrawable(getResources().getDrawable(flagResId));
                }
                countryFlagView.setVisibility(View.VISIBLE);
            } else {
                String drawableName = "flag_" + countryCode.toLowerCase();
                Resources resources = getResources();
                // For code "DE" the name looked up is flag_de. getIdentifier returns 0 when no
                // such drawable exists; Resources.getDrawable(0) then throws, the catch reports
                // it, and the flag view keeps its previous image.
                final int resourceId = resources.getIdentifier(drawableName, "drawable",
                        getPackageName());
                @SuppressWarnings("deprecation")
                Drawable drawable = resources.getDrawable(resourceId);
                if (drawable != null) {
                    countryFlagView.setImageDrawable(drawable);
                    countryFlagView.setVisibility(View.VISIBLE);
                } else {
                    countryFlagView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }

        // provinces now refers to the selected country's own list, which showStatePicker and
        // onStateItemClicked index into.
        provinces = selectedCountry.getProvincesList();

        // Without provinces the state becomes free text and stateMode drops to optional, so
        // submitAddress stops demanding a state whatever the config said.
        if (provinces.size() == 0) {
            stateArrow.setVisibility(View.GONE);
            // In edit mode the stored state is kept; otherwise any state left from the previous
            // country is cleared.
            if (editingAddress != null)
                stateEditText.setText(editingAddress.getState());
            else
                stateEditText.setText("");
            stateEditText.setEnabled(true);
            stateEditText.setFocusable(true);
            stateMode = 2;
        } else {
            provinces.size();
            stateArrow.setVisibility(View.VISIBLE);
            // In edit mode the stored state is shown instead of the first province, including
            // after the user picks another country, because editingAddress stays set.
            if (editingAddress != null) {
                stateEditText.setText(editingAddress.getState());
            } else
                stateEditText.setText(provinces.get(0).getStateName());
        }
    }

    private void submitAddress() {
        // Without a connection nothing is validated; the no-internet dialog opens with this
        // activity as its retry callback.
        if (StoreUiHelper.isNetworkAvailable(this)) {
            // The all-fields message appears only when every one of these eight fields is empty; a
            // single filled field moves on to the per-field checks. The country is not part of
            // this test.
            if (firstNameEdit.getText().toString().length() <= 0 &&
                    lastNameEdit.getText().toString().length() <= 0 &&
                    phoneEdit.getText().toString().length() <= 0 &&
                    address1Edit.getText().toString().length() <= 0 &&
                    address2Edit.getText().toString().length() <= 0 &&
                    cityEdit.getText().toString().length() <= 0 &&
                    stateEditText.getText().toString().length() <= 0 &&
                    postalCodeEdit.getText().toString().length() <= 0) {
                showMessage(StringUtils.fetchTranslation(StringProvider.INSTANCE.getAllFieldsEmptyMessage(), getResources().getString(R.string.address_all_fields_empty)));
                return;
            }

            // Values are gathered into a scratch Address first, so a failed validation leaves the
            // address field untouched.
            Address modifiedAddress = new Address();
            modifiedAddress.setFirstName(Objects.requireNonNull(firstNameEdit.getText()).toString());
            modifiedAddress.setLastName(Objects.requireNonNull(lastNameEdit.getText()).toString());
            modifiedAddress.setPhone(Objects.requireNonNull(phoneEdit.getText()).toString());
            // Email comes from the signed-in user, or else from the stored "USER EMAIL"
            // preference. The form has no email field, yet this value is validated below.
            if (UserSession.getCurrentUser() != null && UserSession.getCurrentUser().email != null)
                modifiedAddress.setEmail(UserSession.getCurrentUser().email);
            else
                modifiedAddress.setEmail(PreferenceStore.INSTANCE.getValue("USER EMAIL", "").toString());
            // With no country list, the typed country is copied into countryText and hidden, so
            // the country is read from countryText in both modes.
            if (countries.size() <= 0) {
                countryText.setText(countryEdit.getEditableText().toString().trim());
                countryText.setVisibility(View.INVISIBLE);
            }
            modifiedAddress.setCountry(countryText.getText().toString());
            modifiedAddress.setAddress1(Objects.requireNonNull(address1Edit.getText()).toString());
            modifiedAddress.setAddress2(Objects.requireNonNull(address2Edit.getText()).toString());
            modifiedAddress.setCity(Objects.requireNonNull(cityEdit.getText()).toString());
            modifiedAddress.setState(Objects.requireNonNull(stateEditText.getText()).toString());
            String zipcode = Objects.requireNonNull(postalCodeEdit.getText()).toString();
            if (zipcode.equals(""))
                modifiedAddress.setZipcode("");
            else
                modifiedAddress.setZipcode(postalCodeEdit.getText().toString());
            // ID, company and country code cannot be edited here; they pass through from address,
            // so an update keeps the record's identity.
            modifiedAddress.setAddressID(address.getAddressID());
            modifiedAddress.setCompany(address.getCompany());
            modifiedAddress.setCountryCode(address.getCountryCode());

            // The email format check runs before the field checks, so an invalid stored email
            // blocks saving whatever the form holds.
            if (!StoreUiHelper.isValidEmail(modifiedAddress.getEmail())) {
                showMessage(getResources().getString(R.string.invalid_mail_message));
                return;
            }

            // Checks run in a fixed order and only the first failure is shown. First name, country
            // and email are always required; the other fields count only when their mode is 3. For
            // example, an empty second line passes with address2Mode 2 and shows the address
            // message with 3.
            if (modifiedAddress.getFirstName().length() == 0) {
                showMessage(getResources().getString(R.string.enter_first_name_message));
            } else if (modifiedAddress.getLastName().length() == 0 && lastNameMode == 3) {
                showMessage(getResources().getString(R.string.enter_last_name_message));
            } else if (modifiedAddress.getAddress1().length() == 0 && address1Mode == 3) {
                showMessage(getResources().getString(R.string.enter_address_message));
            } else if (modifiedAddress.getAddress2().length() == 0 && address2Mode == 3) {
                showMessage(getResources().getString(R.string.enter_address_message));
            } else if (modifiedAddress.getCity().length() == 0 && cityMode == 3) {
                showMessage(getResources().getString(R.string.enter_city_message));
            } else if (phoneMode == 3 && modifiedAddress.getPhone().length() == 0) {
                showMessage(getResources().getString(R.string.enter_phone_message));
            } else if (stateMode == 3 && modifiedAddress.getState().length() == 0) {
                showMessage(getResources().getString(R.string.enter_state_message));
            } else if (modifiedAddress.getCountry().length() == 0) {
                showMessage(getResources().getString(R.string.enter_country_message));
            } else if (modifiedAddress.getEmail().length() == 0) {
                showMessage(getResources().getString(R.string.enter_email_message));
            } else if (isZipcodeInvalid(zipcode)) {
                showMessage(getResources().getString(R.string.enter_zipcode_message));
            } else {
                // copyToDraft must run before the save call, because every save path reads the
                // address field, not modifiedAddress.
                copyToDraft(modifiedAddress);
                // The platform string picks the backend: Shopify uses AddressApi, StoreHippo posts
                // JSON, and any other value saves locally through CartHelper.
                if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                    saveAddress();
                } else if (AppConfig.STORE_PLATFORM.equals("StoreHippo")) {
                    saveAddressForStoreHippo();
                } else {
                    saveShippingAddress();
                }
            }
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "");
        }
    }

    private void saveAddress() {
        // The progress dialog opened here is closed in each handleSuccess and handleError below.
        showProgress();

        // editingAddress chooses create versus update; address already holds the submitted values
        // from copyToDraft.
        if (editingAddress == null) {
            if(guestCheckout) {
                // For guest checkout the name is also saved as the guest name. Both callbacks are
                // empty, so that call neither delays nor affects address creation.
                AddressService.INSTANCE.saveGuestName(address.getFirstName(), address.getLastName(), new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {

                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });
            }
            AddressApi.INSTANCE.createAddress(address, new ApiCallback<Address>() {
                @Override
                public void onSuccess(final Address resultAddress) {
                    // A missing session is initialised first so the new address can be attached to
                    // it.
                    if (UserSession.getCurrentUser() == null) {
                        UserSession.initCurrentUser();
                    }
                    // The first address created becomes the default when the user has none.
                    if (UserSession.getCurrentUser().defaultAddress == null) {
                        UserSession.getCurrentUser().defaultAddress = resultAddress;
                    }
                    UserSession.getCurrentUser().addressList.add(resultAddress);
                    // Posting to the main looper runs progress dismissal and dialogs on the main
                    // thread, whichever thread delivers the callback.
                    new Handler(Looper.getMainLooper()).post(() -> handleSuccess(resultAddress));
                }

                @Override
                public void onError(final String errorMessage) {
                    new Handler(Looper.getMainLooper()).post(() -> handleError(errorMessage));
                }

                private void handleSuccess(final Address resultAddress) {
                    dismissProgress();
                    showCreateSuccess(resultAddress);
                }

                private void handleError(final String errorMessage) {
                    dismissProgress();
                    // The "generic" error code becomes the localized create-address message; any
                    // other message is shown as received.
                    String message = errorMessage.equals("generic") ?
                            getResources().getString(R.string.generic_create_address_error_message) : errorMessage;
                    showMessage(message);
                }
            });
        } else {
            AddressApi.INSTANCE.updateAddress(address, new ApiCallback<Address>() {
                @Override
                public void onSuccess(final Address resultAddress) {
                    // The cached session changes only when a default address exists. A default
                    // with a matching ID is replaced, and the list entry with the same ID is
                    // replaced at its own index.
                    if(UserSession.getCurrentUser().defaultAddress != null) {
                        if(UserSession.getCurrentUser().defaultAddress.getAddressID().equals(resultAddress.getAddressID())){
                            UserSession.getCurrentUser().defaultAddress = resultAddress;
                        }

                        int counter = 0;
                        // The loop breaks right after changing the list, because continuing a
                        // for-each over a modified ArrayList would throw
                        // ConcurrentModificationException.
                        for(Address item : UserSession.getCurrentUser().addressList){
                            if(item.getAddressID().equals(resultAddress.getAddressID())){
                                UserSession.getCurrentUser().addressList.remove(counter);
                                UserSession.getCurrentUser().addressList.add(counter,resultAddress);
                                break;
                            }
                            counter++;
                        }
                    }

                    new Handler(Looper.getMainLooper()).post(() -> handleSuccess(resultAddress));
                }

                @Override
                public void onError(final String errorMessage) {
                    new Handler(Looper.getMainLooper()).post(() -> handleError(errorMessage));
                }

                private void handleSuccess(final Address resultAddress) {
                    dismissProgress();
                    showUpdateSuccess(resultAddress);
                }

                private void handleError(final String errorMessage) {
                    dismissProgress();
                    String message = errorMessage.equals("generic") ?
                            getResources().getString(R.string.generic_create_address_error_message) : errorMessage;
                    showMessage(message);
                }
            });
        }

    }

    private void putAddress(JSONObject webAddress) {

        showProgress();

        // Posts the StoreHippo JSON for a new address to /putAddress on the configured base URL.
        String urlPath = AppConfig.BASE_API_URL + "/putAddress";
        ApiClient.postJson(urlPath, webAddress, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                dismissProgress();

                try {
                    // On success the local address object, not the response, is appended to the
                    // session list and becomes the default if none exists. An exception here, such
                    // as one from a missing session, is reported and no dialog appears.
                    UserSession.getCurrentUser().addressList.add(address);
                    if (UserSession.getCurrentUser().defaultAddress == null) {
                        UserSession.getCurrentUser().defaultAddress = address;
                    }
                    showUpdateSuccess(address);
                } catch (Exception e) {
                    MyApplicationKt.reportException(e, false);

                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                dismissProgress();
                // On failure a fixed error message is shown, and its positive button closes the
                // screen.
                MessageDialog alert = new MessageDialog();
                alert.show(NewAddressActivity.this, NewAddressActivity.this.getResources().getString(R.string.title_message_text),
                        NewAddressActivity.this.getResources().getString(R.string.address_error_message));
                alert.setCallback(new MessageDialog.AlertDialogCallback() {
                    @Override
                    public void onPositive() {
                        finish();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
            }

        });
    }

    /**
     * Loads the country list from the API. When countries are returned, the country
     * EditText is made non-focusable and a country is selected using this priority:
     * 1. Prior address country (when editing an existing address)
     * 2. AppConfig.DEFAULT_COUNTRY (when AppConfig.FORCE_DEFAULT_COUNTRY is true)
     * 3. SIM country code
     * 4. AppConfig.DEFAULT_COUNTRY (when non-empty)
     * 5. First country in the list (index 0)
     * When no countries are returned, the arrows and the flag are hidden and the
     * country EditText stays editable.
     */
    private void loadCountries() {
        // The non-cancelable progress dialog stays up until either callback dismisses it.
        showProgress();

        String urlPath = AppConfig.BASE_API_URL + "/v1/getCountryCode?appid=" + AppConfig.APP_ID;

        ApiClient.get(urlPath, new ApiCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject json) {
                // The parsed list replaces countries wholesale, so the click handlers and
                // validation see only this result.
                countries = ProductParser2.parseCountries(json);

                if (countries.size() > 0) {
                    // More than one country switches isZipcodeInvalid to the looser check that
                    // only requires a non-empty code.
                    multipleCountries = countries.size() > 1;
                    // With a list, the country field stops taking taps and focus, and the picker
                    // becomes the only way to change the country.
                    countryEdit.setFocusable(false);
                    countryEdit.setClickable(false);

                    // Priority-ordered default selection:
                    // 1. Prior address country (when editing existing address)
                    // 2. AppConfig.DEFAULT_COUNTRY (when FORCE_DEFAULT_COUNTRY is true)
                    // 3. SIM country code
                    // 4. AppConfig.DEFAULT_COUNTRY (when non-empty)
                    // 5. First country in the list (index 0)
                    if (editingAddress != null) {
                        selectCountryByName(editingAddress.getCountry());
                    } else if (AppConfig.FORCE_DEFAULT_COUNTRY) {
                        selectCountry(AppConfig.DEFAULT_COUNTRY);
                    } else if (simCountryCode.length() > 0) {
                        // Example: not editing, FORCE_DEFAULT_COUNTRY false and a SIM ISO of "in"
                        // gives simCountryCode "IN", so the entry coded "IN" is selected. If the
                        // list lacks that code, nothing is selected and DEFAULT_COUNTRY is not
                        // tried.
                        selectCountry(simCountryCode);
                    } else if (AppConfig.DEFAULT_COUNTRY.length() > 0) {
                        selectCountry(AppConfig.DEFAULT_COUNTRY);
                    } else {
                        // Index 0 exists because this branch runs only for a non-empty list.
                        selectCountry(countries.get(0).getCode());
                    }
                } else {
                    // With an empty list the arrows and flag are hidden, and the country becomes a
                    // typed field.
                    countryArrow.setVisibility(View.GONE);
                    stateArrow.setVisibility(View.GONE);
                    countryFlagView.setVisibility(View.GONE);
                    countryEdit.setFocusable(true);
                    countryEdit.setClickable(true);
                }
                dismissProgress();
            }

            @Override
            public void onError(String errorMessage) {
                // On error countries keeps its previous contents, initially empty, so the click
                // handlers make the country field typeable.
                dismissProgress();
            }
        });
    }

    /**
     * Converts a requirement mode string from the address page config
     * into the integer mode value used throughout this Activity.
     * <p>
     * Mapping: "hidden" → 1, "optional" → 2, "required" → 3, otherwise → 2 (default).
     *
     * @param value the requirement string ("required", "optional", "hidden", or null)
     * @return the mode integer (1=hidden, 2=optional, 3=required)
     */
    private int parseRequirement(String value) {
        if (value == null) {
            return 2; // default "optional"
        }
        try {
            // A String switch compares with equals, so matching is case-sensitive: "Hidden" falls
            // to the default and means optional.
            switch (value) {
                case "hidden":
                    return 1;
                case "required":
                    return 3;
                case "optional":
                default:
                    return 2;
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
            return 2;
        }
    }

    /**
     * Configures address field modes and digit counts from the "address_page" config
     * in AppConfig.DEFAULT_PAGES_JSON, then hides fields configured as hidden.
     * Without that config, only the default digit limits are applied.
     */
    private void configureFields() {

        try {
            // Each key is read only when present, so modes and counts missing from the config keep
            // their defaults.
            if (AppConfig.DEFAULT_PAGES_JSON.has("address_page")) {
                // getJSONObject throws when "config" is absent. The catch below reports it, every
                // mode keeps its default, and no maximum length is set.
                JSONObject value = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("address_page").getJSONObject("config");

                if (value.has("address1")) {
                    address1Mode = parseRequirement(value.getString("address1"));
                }
                if (value.has("address2")) {
                    address2Mode = parseRequirement(value.getString("address2"));
                }
                if (value.has("last_name")) {
                    lastNameMode = parseRequirement(value.getString("last_name"));
                }
                if (value.has("phone_number")) {
                    phoneMode = parseRequirement(value.getString("phone_number"));
                }
                if (value.has("state")) {
                    stateMode = parseRequirement(value.getString("state"));
                }
                if (value.has("city")) {
                    cityMode = parseRequirement(value.getString("city"));
                }
                if (value.has("zipcode")) {
                    zipcodeMode = parseRequirement(value.getString("zipcode"));
                }
                if (value.has("pincode_digit_count")) {
                    // A value that is not a number throws into the catch, which also skips the
                    // max-length and visibility steps below.
                    pincodeDigitCount = value.getInt("pincode_digit_count");
                }
                if (value.has("phone_digit_count")) {
                    phoneDigitCount = value.getInt("phone_digit_count");
                }
                if (value.has("text_zipcode_enabled")) {
                    // This writes the global flag, which onCreate reads right after
                    // configureFields returns to set the postal input type.
                    FeatureFlags.textZipcodeEnabled = value.getBoolean("text_zipcode_enabled");
                }
                // Configure zipcode and phone digit limits
                if (pincodeDigitCount != -1) {
                    // A configured count also caps typing; with a count of 6 the postal field
                    // accepts at most 6 characters, and without one both fields allow 20.
                    postalCodeEdit.setMaxLength(pincodeDigitCount);
                } else {
                    postalCodeEdit.setMaxLength(20);
                }

                if (phoneDigitCount != -1) {
                    phoneEdit.setMaxLength(phoneDigitCount);
                } else {
                    phoneEdit.setMaxLength(20);
                }

                // Hide fields configured as hidden
                applyFieldVisibility();
            } else {
                // No "address_page" key — fall back to default: digit counts only
                phoneEdit.setMaxLength(20);
                postalCodeEdit.setMaxLength(20);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }

    }

    /**
     * Hides UI fields whose mode is 1 (hidden).
     */
    private void applyFieldVisibility()
    {
        try {
            // Only a mode of 1 hides anything; both the edit text and its wrapping layout are
            // hidden so no empty box remains.
            if (address1Mode == 1) {
                address1Edit.setVisibility(View.GONE);
                address1Layout.setVisibility(View.GONE);
            }

            if (address2Mode == 1) {
                address2Edit.setVisibility(View.GONE);
                address2Layout.setVisibility(View.GONE);
            }

            if (cityMode == 1) {
                cityEdit.setVisibility(View.GONE);
                cityLayout.setVisibility(View.GONE);
            }
            System.out.println("validate---"+stateMode+" 1");
            // State hides its frame rather than a TextInputLayout, together with the edit text.
            if (stateMode == 1) {
                stateEditText.setVisibility(View.GONE);
                stateFrame.setVisibility(View.GONE);
            }

            if (phoneMode == 1) {
                phoneEdit.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
            }

            if (zipcodeMode == 1) {
                postalCodeEdit.setVisibility(View.GONE);
                postalCodeLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }
    }

    private void dismissProgress() {
        // Does nothing when no dialog exists or it is already closed, so success and error paths
        // can both call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissPopup() {
        progressPopup.dismiss();
    }

    /**
     * Shows the country picker with the loaded countries. The chosen country is
     * applied through {@link #onCountrySelected(CountryPicker, String, String, String, int)}.
     */
    private void showCountryPicker() {
        try {
            // A new picker is built on every tap from the current countries, after mapping them
            // through toPickerCountries.
            CountryPicker pickerDialog = CountryPicker.newInstance("Select Country");
            pickerDialog.setCountriesList(toPickerCountries(countries));
            pickerDialog.setListener((name, code, dialCode, flagDrawableResID) ->
                    onCountrySelected(pickerDialog, name, code, dialCode, flagDrawableResID));
            pickerDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }
    }

    private void showStatePicker() {
        // Each call creates a new dialog and stores it in statePickerDialog, which onDestroy
        // dismisses.
        statePickerDialog = new Dialog(this);
        statePickerDialog.setContentView(R.layout.dialog_state_picker);
        statePickerDialog.setTitle(getResources().getString(R.string.state_hint));
        ListView listView = (ListView) statePickerDialog.findViewById(R.id.state_listview);
        // The adapter gets the current provinces, so row positions match the indices the listeners
        // read from provinces.
        StateListAdapter adapter = new StateListAdapter(this, provinces);
        listView.setAdapter(adapter);
        adapter.setProvinces(provinces);
        adapter.notifyDataSetChanged();
        statePickerDialog.show();
        // Item selection, such as through keyboard focus, and item clicks both set the state text
        // and close the dialog.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                stateEditText.setText(provinces.get(i).getStateName());
                statePickerDialog.dismiss();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

                statePickerDialog.dismiss();

            }
        });
        listView.setOnItemClickListener((adapterView, view, position, id) ->
                onStateItemClicked(adapterView, view, position, id));
    }

    /**
     * Converts a list of {@link Country} objects to the {@link com.ybs.countrypicker.Country} format
     * expected by the country picker library.
     */
    private List<com.ybs.countrypicker.Country> toPickerCountries(List<Country> countryList) {
        List<com.ybs.countrypicker.Country> pickerCountries = new ArrayList<>();
        try {
            for (Country c : countryList) {
                try {
                    // Codes the picker library does not recognise come back null or throw and are
                    // dropped, so the picker can list fewer countries than the store returned. One
                    // failed lookup does not stop the rest.
                    com.ybs.countrypicker.Country picker = com.ybs.countrypicker.Country.getCountryByISO(c.getCode());
                    if (picker != null) pickerCountries.add(picker);
                } catch (Exception lookupEx) {
                    MyApplicationKt.reportException(lookupEx, false);

                    lookupEx.printStackTrace();
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }
        return pickerCountries;
    }

    /**
     * Overwrites every field of address with the submitted values. In edit mode address is the
     * editingAddress object itself, so the static edit target changes too. This must run before
     * any save, since all save paths read address.
     */
    private void copyToDraft(Address modifySource) {

        // Populate the address model with the updated values.
        address.setFirstName(modifySource.getFirstName());
        address.setLastName(modifySource.getLastName());
        address.setAddress1(modifySource.getAddress1());
        address.setAddress2(modifySource.getAddress2());
        address.setCity(modifySource.getCity());
        address.setState(modifySource.getState());
        address.setCountry(modifySource.getCountry());
        address.setZipcode(modifySource.getZipcode());
        address.setPhone(modifySource.getPhone());
        address.setEmail(modifySource.getEmail());
        address.setAddressID(modifySource.getAddressID());
        address.setCompany(modifySource.getCompany());
        address.setCountryCode(modifySource.getCountryCode());
    }

    /**
     * Used after a Shopify update and after both StoreHippo saves. Navigation waits for the
     * positive button, and the negative button leaves the form open.
     */
    private void showUpdateSuccess(final Address resultAddress) {
        MessageDialog alert = new MessageDialog();
        alert.show(NewAddressActivity.this, getResources().getString(R.string.title_message_text),
                getResources().getString(R.string.address_updation_text));
        alert.setCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onPositive() {
                Intent intent;
                // From the cart, the result becomes the order's shipping address and the order
                // summary opens on top; this screen is not finished.
                if (source.equals("cart")) {
                    FeatureFlags.getCurrentOrder().setShippingAddress(resultAddress);
                    intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                    startActivity(intent);

                } else if (source.equals("order_summary")) {
                    try {
                        // For store pickup with SHOULD_USE_STORE_ADDRESS, only the phone is copied
                        // onto the existing shipping address; otherwise the whole result replaces
                        // it. Exceptions here are printed and navigation still proceeds.
                        if(AppConfig.SHOULD_USE_STORE_ADDRESS
                                && FeatureFlags.getCurrentOrder().storePickup) {
                            FeatureFlags.getCurrentOrder().getShippingAddress().setPhone(resultAddress.getPhone());
                        }
                        else {
                            FeatureFlags.getCurrentOrder().setShippingAddress(resultAddress);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                    // The extra tells the summary the address changed, and finishing keeps this
                    // form off the back stack.
                    intent.putExtra(addressChangedAction, true);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }

            @Override
            public void onNegative() {

            }
        });
    }

    private void showMessage(String message) {
        // Plain message dialog with no callback; every validation failure uses it, so the form
        // stays open for correction.
        new MessageDialog().show(this, getResources().getString(R.string.title_message_text), message);
    }

    /**
     * Shows a non-cancelable progress dialog.
     */
    private void showProgress() {
        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            View popupLayout =
                    inflater.inflate(R.layout.template_progress_popup, null, false);

            // The dialog cannot be cancelled by back or an outside tap, so it must be closed
            // through dismissProgress.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(popupLayout);
            builder.setCancelable(false);
            // progressDialog keeps only the latest dialog, so each showProgress needs one matching
            // dismissProgress before the next call.
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }
    }

    /**
     * Used after a Shopify create. Unlike showUpdateSuccess it has no order_summary branch, so
     * that source simply finishes.
     */
    private void showCreateSuccess(final Address resultAddress) {
        MessageDialog alert = new MessageDialog();
        alert.show(NewAddressActivity.this, getResources().getString(R.string.title_message_text),
                getResources().getString(R.string.address_update_success_message));
        alert.setCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onPositive() {
                Intent intent;
                if (source.equals("cart")) {
                    FeatureFlags.getCurrentOrder().setShippingAddress(resultAddress);
                    intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                    startActivity(intent);
                } else
                    finish();
            }

            @Override
            public void onNegative() {

            }
        });
    }

    private void saveShippingAddress() {
        // Saves locally through CartHelper; only a true result shows the success dialog, and a
        // false result shows nothing.
        if (CartHelper.saveShippingAddress(address, addressHelper)) {
            MessageDialog alert = new MessageDialog();
            alert.show(NewAddressActivity.this, getResources().getString(R.string.popup_title_success),
                    getResources().getString(R.string.shipping_address_update_success_message));
            alert.setCallback(new MessageDialog.AlertDialogCallback() {
                @Override
                public void onPositive() {
                    Intent intent;
                    if (source.equals("cart")) {
                        // From the cart, the local address becomes the order's shipping address
                        // and the summary opens without finishing this screen.
                        FeatureFlags.getCurrentOrder().setShippingAddress(address);
                        intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                        startActivity(intent);
                    } else if (source.equals("order_summary")) {
                        try {
                            if(AppConfig.SHOULD_USE_STORE_ADDRESS
                                    && FeatureFlags.getCurrentOrder().storePickup) {
                                // For store pickup with SHOULD_USE_STORE_ADDRESS, only the phone
                                // is copied; otherwise the whole address replaces the order's
                                // shipping address.
                                FeatureFlags.getCurrentOrder().getShippingAddress().setPhone(address.getPhone());
                            }
                            else {
                                FeatureFlags.getCurrentOrder().setShippingAddress(address);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Unlike showUpdateSuccess, this path adds no address-changed extra and
                        // does not finish the form.
                        intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                        startActivity(intent);
                    } else
                        finish();
                }

                @Override
                public void onNegative() {

                }
            });
        }
    }

    private void saveAddressForStoreHippo() {
        JSONObject jsonData = new JSONObject();
        try {
            // The app ID travels in the outer object, and the address fields go in a nested
            // "address" object.
            jsonData.put("appid", AppConfig.APP_ID);

            JSONObject jsonAddress = new JSONObject();
            jsonAddress.put("user_id", UserSession.getCurrentUser().id);
            jsonAddress.put("phone", address.getPhone());
            jsonAddress.put("address2", address.getAddress2());
            // First and last names are joined and trimmed: "Ana" with an empty last name gives
            // "Ana", not "Ana ".
            jsonAddress.put("full_name", (address.getFirstName() + " " + address.getLastName()).trim());
            jsonAddress.put("address1", address.getAddress1());
            jsonAddress.put("city", address.getCity());
            jsonAddress.put("country", address.getCountry());
            jsonAddress.put("zip", address.getZipcode());
            jsonAddress.put("address_id", address.getAddressID());
            jsonAddress.put("state", address.getState());

            jsonData.put("address", jsonAddress);
            jsonData.toString();

        } catch (JSONException e) {
            MyApplicationKt.reportException(e, false);

            e.printStackTrace();
        }
        // A JSONException is reported, but the partly built object is still sent. editingAddress
        // chooses update versus create.
        if (editingAddress != null)
            updateAddressRequest(jsonData);
        else
            putAddress(jsonData);
    }

    private void updateAddressRequest(JSONObject jsonData) {
        // Posts to /v1/updateAddress without a progress dialog. Success shows the update dialog
        // with the local address; failure shows a fixed error whose positive button closes the
        // screen.
        String urlPath = AppConfig.BASE_API_URL + "/v1/updateAddress";
        ApiClient.postJson(urlPath, jsonData, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    showUpdateSuccess(address);
                } catch (Exception e) {
                    MyApplicationKt.reportException(e, false);

                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                MessageDialog alert = new MessageDialog();
                alert.show(NewAddressActivity.this, NewAddressActivity.this.getResources().getString(R.string.title_message_text),
                        NewAddressActivity.this.getResources().getString(R.string.address_error_message));
                alert.setCallback(new MessageDialog.AlertDialogCallback() {
                    @Override
                    public void onPositive() {
                        finish();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
            }

        });
    }

    private boolean isZipcodeInvalid(String zipcode) {
        // Single-country example with zipcodeMode 3: with pincodeDigitCount 6, "56001" (5
        // characters) is invalid and "560010" valid; with -1, any non-empty code passes. Optional
        // and hidden modes always pass.
        boolean invalid = false;
        try {
            if (multipleCountries) {
                // Multiple countries: a required zipcode only has to be non-empty
                if (zipcodeMode == 3) {
                    // Both halves of this test reduce to an empty zipcode, so with several
                    // countries a required code of any length passes.
                    if ((zipcode.length() == 0 && pincodeDigitCount != -1) || (pincodeDigitCount == -1 && zipcode.length() == 0))
                        invalid = true;
                    else
                        invalid = false;
                } else
                    invalid = false;
            } else {
                // Single country: a required zipcode must match the configured digit count
                if (zipcodeMode == 3)
                    if ((zipcode.length() != pincodeDigitCount && pincodeDigitCount != -1) || (pincodeDigitCount == -1 && zipcode.length() == 0))
                        invalid = true;
                    else
                        invalid = false;
                else
                    invalid = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception counts as invalid, so the save does not proceed.
            invalid = true;
        }
        return invalid;
    }

    /**
     * errorTag is ignored; the retry reruns the full connectivity check and validation from the
     * start.
     */
    @Override
    public void onRetry(String errorTag) {
        // Retry saving after the no-connection dialog.
        submitAddress();
    }
}
