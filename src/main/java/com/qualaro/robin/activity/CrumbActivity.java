/*
 * Shows a category browser under a breadcrumb view. onCreate sets the locale, links the CrumbView
 * to this activity, styles the toolbar and loads a NewFragment. That fragment lists the top-level
 * categories, or the children of the static selectedCategory when one is set. The fragment goes on
 * the back stack, and onBackPressed closes the activity once only that first entry is left.
 */
package com.qualaro.robin.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.fragment.NewFragment;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.breadcrumbview.CrumbView;

import app.core.model.AppConfig;
import app.data.model.Category;
import app.core.model.FeatureFlags;

import java.util.ArrayList;

public class CrumbActivity extends LocalizationActivity {

    /**
     * Static, so its value outlives any single instance; onCreate reads it once, and null selects
     * the root category list from FeatureFlags.
     */
    public static Category selectedCategory;
    ArrayList< Category> categories = new ArrayList<>();

    ImageButton searchButton;

    @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the locale is in place when the activity is created.
    setLanguage(StringUtils.getLanguageCode());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crumbview);
    LinearLayout fragContainer = findViewById(R.id.frag_container);
    LinearLayout rootLayout= findViewById(R.id.root_layout);
    searchButton = findViewById(R.id.searchButton);
    CrumbView crumbView = findViewById(R.id.crumb_view);
    crumbView.setActivity(this);

    setupToolbar(this);

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      // Default breadcrumb title for the root list; the else branch replaces it with the category
      // name.
      ft.setBreadCrumbTitle(getString(R.string.title_activity_crumbview));

      if (selectedCategory==null){
          // Both branches build NewFragment with argument 2 and differ only in the items and the
          // breadcrumb title.
          NewFragment newFragment = NewFragment.newInstance(2);
          newFragment.item = FeatureFlags.getCategories();
          ft.replace(R.id.frag_container,newFragment);
          ft.addToBackStack(null);
          // commitAllowingStateLoss lets the commit run even after state was saved, at the risk of
          // the transaction being lost on restore.
          ft.commitAllowingStateLoss();
      }
      else {
          NewFragment newFragment = NewFragment.newInstance(2);
          newFragment.item = selectedCategory.getChildArray();
          ft.setBreadCrumbTitle(selectedCategory.getName());
          ft.replace(R.id.frag_container,newFragment);
          ft.addToBackStack(null);
          ft.commitAllowingStateLoss();
      }

      // This button closes the screen rather than opening a search.
      searchButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              finish();
          }
      });
  }

  /**
   * Toolbar setup for any AppCompatActivity: action bar flags, a back icon that calls the
   * activity's onBackPressed, and colors from AppConfig. A failure while setting the action bar is
   * reported, and the rest of the setup still runs.
   */
  public static void setupToolbar(final AppCompatActivity activity) {
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    try {
      activity.setSupportActionBar(toolbar);
      activity.getSupportActionBar().setHomeButtonEnabled(false);
      activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    } catch (Exception e) {
      MyApplicationKt.reportException(e, false);
      e.printStackTrace();
    }

    toolbar.setNavigationIcon(R.mipmap.ic_back_button_white);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.onBackPressed();
      }
    });

    // Color.parseColor throws IllegalArgumentException on a malformed color string, and these
    // lines are outside the try block.
    toolbar.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
    StoreUiHelper.setStatusBarColor(activity, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
  }

  @Override
  public void onBackPressed() {
    // With one entry left, the only fragment is the one added in onCreate; popping it would leave
    // the container empty, so the activity finishes instead.
    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
      finish();
    } else {
      super.onBackPressed();
    }
  }

}
