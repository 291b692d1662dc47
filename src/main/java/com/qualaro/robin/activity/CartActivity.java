package com.qualaro.robin.activity;

import android.os.Bundle;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.fragment.CartFragmentNew;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

/**
 * The cart as a screen of its own: the toolbar over CartFragmentNew.
 */
public class CartActivity extends LocalizationActivity {

    /** Set by the cart rows when a change means the shipping protection has to be worked out again. */
    public static boolean cartModified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        StoreUiHelper.setupToolbar(this, getResources().getString(R.string.str_tab_cart));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.cart_fragment_container, new CartFragmentNew())
                    .commit();
        }
    }
}
