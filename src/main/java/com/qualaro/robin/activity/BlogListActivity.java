/*
 * Shows the blog list screen with a toolbar title from resources; the app language is set before
 * super.onCreate so the activity is created in that locale.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

public class BlogListActivity extends LocalizationActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_list);
        StoreUiHelper.setupToolbar(this, getResources().getString(R.string.title_blog_activity));

    }


}
