/*
 * Shows the wishlist screen under a toolbar titled with the wishlist tab's string.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

/** Hosts WishlistFragment, which reads the "source" extra from this activity's intent. */
public class WishlistActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so the chosen locale applies from the start of
        // the activity's creation.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);
        StoreUiHelper.setupToolbar(this, getResources().getString(R.string.str_tab_wishlist));
    }
}
