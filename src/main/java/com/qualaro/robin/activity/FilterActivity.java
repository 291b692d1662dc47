/*
 * Lets the user choose filter values for a search and returns them as a JSON string to the calling
 * activity. The FilterItem list sits in the static filters field, which must be non-null and
 * non-empty when onCreate runs, since index 0 is shown at once. The left list shows filter titles,
 * and the right list shows the values or slider range of the chosen title; selections are written
 * back into those same objects. Applying walks every filter, gathers the selected ones into
 * filterJson and finishes with RESULT_OK, the "keyword" extra and a "filter" extra. When
 * FeatureFlags.multiSelectionFilterEnabled is false there is no Apply button, and any single
 * change applies and closes at once.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.FilterTitleAdapter;
import com.qualaro.robin.adapters.FilterValueAdapter;
import com.qualaro.robin.kotlin.labels.AppContextHolder;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import store.data.model.FilterItem;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class FilterActivity extends LocalizationActivity {


    private String keyword;
    /**
     * Public static and changed in place here, so selection state stays in these objects after the
     * activity finishes, and a clear here is seen by any other reader of the list.
     */
    public static List<FilterItem> filters;
    /**
     * Index of the title whose values are on screen; clearAllFilters redraws it last.
     */
    private int selectedFilterIndex = 0;
    private FilterTitleAdapter titleAdapter;
    private FilterValueAdapter valueAdapter;
    /**
     * Static, but reset to a new empty object in every onCreate, so no keys carry over from an
     * earlier visit.
     */
    private static JSONObject filterJson;
    private ListView filterTitleList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        filterTitleList =  findViewById(R.id.filter_title_lists);
        ListView filterValueList =  findViewById(R.id.filter_value_lists);
        FrameLayout clearButton =  findViewById(R.id.clear_button);
        TextView clearButtonText = findViewById(R.id.clear_button_text);
        CardView applyButton =  findViewById(R.id.apply_button);
        TextView applyButtonText = findViewById(R.id.tvApply);

        FrameLayout applyButtonFrame = findViewById(R.id.apply_button_frame);

        RelativeLayout rootLayout  = findViewById(R.id.activity_filter);

        rootLayout.setBackgroundColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));

        filterJson = new JSONObject();
        // May be null; it goes back in the result unchanged.
        keyword = getIntent().getStringExtra("keyword");
        setupToolbar(this);

        // Runs after setupToolbar, so this AppConfig color replaces the primary_color_dark status
        // bar set there.
        StoreUiHelper.setStatusBarColor(this,Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
        setupFilterTitleList();
        valueAdapter = new FilterValueAdapter(this);
        filterValueList.setAdapter(valueAdapter);
        // Shows the first filter's values at start, matching the row 0 passed to
        // titleAdapter.setItems.
        showFilterValues(0);


        // In single-change mode the Apply frame is hidden and the clear button becomes a reset
        // button; its text is fetched by translation key, with the resource string passed as the
        // default.
        if (!FeatureFlags.multiSelectionFilterEnabled){
            applyButtonFrame.setVisibility(View.GONE);
            clearButtonText.setText(StringUtils.fetchTranslation(AppContextHolder.INSTANCE.resetFiltersKey(),getResources().getString(R.string.filters_reset_button)));
        }

        applyButton.setOnClickListener((view) -> onApplyClick(view));
        clearButton.setOnClickListener((view) -> onClearClick(view));

        // An explicit Apply color takes priority. Otherwise a dark toolbar gives the button the
        // toolbar content color with toolbar-color text, and a light one gives it the primary
        // color.
        if (null!=AppConfig.APPLY_FILTER_BUTTON_COLOR && !AppConfig.APPLY_FILTER_BUTTON_COLOR.isEmpty()){
            applyButton.setBackgroundColor(Color.parseColor(AppConfig.APPLY_FILTER_BUTTON_COLOR));
            applyButtonText.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
        }
        else {

            if (StoreUiHelper.isToolbarColorDark()){
                applyButton.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
                applyButtonText.setTextColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
            }
            else {
                applyButton.setBackgroundColor(Color.parseColor(AppConfig.PRIMARY_COLOR));
                applyButtonText.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Filter Page", this);
    }

    private void onApplyClick(View view) {

            applyFilters();
    }

    private void onClearClick(View view) {
        clearAllFilters();
    }

    private void setupFilterTitleList() {
        titleAdapter = new FilterTitleAdapter(this);
        titleAdapter.setItems(filters, 0);

        filterTitleList.setAdapter(titleAdapter);
        titleAdapter.notifyDataSetChanged();

        filterTitleList.setOnItemClickListener((parent, view, position, id) -> onFilterTitleClick(parent, view, position, id));
    }

    private void onFilterTitleClick(AdapterView parent, View view, int position, long id) {
        // Sets the item's selected flag, then passes position to the title adapter as the
        // highlighted row.
        filters.get(position).setSelected(true);

        titleAdapter.setItems(filters, position);
        titleAdapter.notifyDataSetChanged();
        showFilterValues(position);
        // Stored so clearAllFilters can redraw this filter last.
        selectedFilterIndex = position;
    }

    /**
     * Loads the values, range and type of filter index into the one shared value adapter and
     * installs a new listener tied to that index, replacing the old one. Later callbacks therefore
     * always write into the filter shown last.
     */
    private void showFilterValues(int index) {

            // Case-sensitive substring test: a title of "price" matches, while "Price" does not.
            boolean isPrice = filters.get(index).getFilterTitle().contains("price");

            List<FilterItem.FilterValue> vals = filters.get(index).getFilterValues();
            FilterItem.FilterRange range = filters.get(index).getRange();

            String filterType = filters.get(index).getType();

            valueAdapter.setValues(vals, isPrice, range, filterType);
            valueAdapter.notifyDataSetChanged();

            valueAdapter.setValueListener(new FilterValueAdapter.FilterValueListener() {
                @Override
                public void onRangeSelected(int position, String price, String filterTitle, FilterItem.FilterRange range) {
                    try {
                        if (!FeatureFlags.multiSelectionFilterEnabled) {
                            if (filters.get(index).getType().equals("slider")) {
                                filters.get(index).setRange(range);
                                applyRangeAndFinish(filterTitle, price, range);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onValueChecked(int position, boolean isChecked) {
                    try {
                        // Single-select filters: the tapped value takes isChecked and every other
                        // value is cleared, so tapping value 2 of 4 leaves at most value 2
                        // selected. The adapter is then reloaded so the cleared boxes redraw.
                        // Multi-select filters change only the tapped value.
                        if (FilterActivity.filters.get(index).isSingleSelectEnabled()){
                            for (int i =0 ; i<FilterActivity.filters.get(index).getFilterValues().size(); i++) {
                                if (i == position) {
                                    FilterActivity.filters.get(index).getFilterValues().get(position).setSelected(isChecked);
                                }
                                else {
                                    FilterActivity.filters.get(index).getFilterValues().get(i).setSelected(false);
                                }
                            }

                            valueAdapter.setValues(filters.get(index).getFilterValues(), isPrice, range, filterType);
                            valueAdapter.notifyDataSetChanged();
                        }
                        else {
                            FilterActivity.filters.get(index).getFilterValues().get(position).setSelected(isChecked);
                        }

                        // In single-change mode every tap applies and closes the screen.
                        if (!FeatureFlags.multiSelectionFilterEnabled) {
                            applyFilters();
                        }

                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                }
            });

    }

    /**
     * Used for slider moves in single-change mode; the range and price string come from the
     * adapter, not from the stored FilterItem state.
     */
    private void applyRangeAndFinish(String filterTitle, String price, FilterItem.FilterRange range) {
        applyRangeToFilters(filterTitle, price, range);

        Intent intent = new Intent();
        intent.putExtra("keyword", keyword);
        intent.putExtra("filter", filterJson.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * With nothing selected, the "filter" extra is "{}", the string form of an empty JSONObject.
     */
    private void applyFilters() {
        accumulateSelectedFilters();

        Intent intent = new Intent();
        intent.putExtra("keyword", keyword);
        intent.putExtra("filter", filterJson.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clears every slider's rangeSelected flag and every value's selected flag. A failure on one
     * filter is printed and the loop moves on. In single-change mode clearing then applies,
     * returning an empty filter object.
     */
    private void clearAllFilters() {

        for (int i = 0; i < filters.size(); i++) {
            try {
                if (filters.get(i).getType().equals("slider")) {
                    filters.get(i).getRange().setRangeSelected(false);
                } else {
                    for (int j = 0; j < filters.get(i).getFilterValues().size(); j++) {
                        filters.get(i).getFilterValues().get(j).setSelected(false);
                    }
                }
            }
            catch (Exception e){
                    e.printStackTrace();
            }
            // Each call rebinds the adapter and listener, so the final call after the loop leaves
            // the selected filter on screen and in control of the listener.
            showFilterValues(i);
        }
        showFilterValues(selectedFilterIndex);

        if (!FeatureFlags.multiSelectionFilterEnabled) {
            applyFilters();
        }
    }

    /**
     * Builds filterJson from the current state. Sliders add a "min:max" string with both ends
     * rounded to 2 places, but only when rangeSelected is set; other filters add each selected
     * value. The key is the filter alias when it is non-empty, or else its title.
     * JSONObject.accumulate turns a repeated key into an array, so two selected colors Red and
     * Blue give {"color":["Red","Blue"]}.
     */
    private void accumulateSelectedFilters() {
        for (int i = 0; i < filters.size(); i++) {
            try {
                if (filters.get(i).getType().equals("slider")) {
                    String filterTitle = filters.get(i).getFilterTitle();
                    if (filters.get(i).getFilterAlias().length() > 0) filterTitle = filters.get(i).getFilterAlias();

                    if (filters.get(i).getRange().isRangeSelected()) {
                        String priceStr = StoreUiHelper.roundFloat((float) filters.get(i).getRange().getSelectedMin(), 2) +
                                ":" + StoreUiHelper.roundFloat((float) filters.get(i).getRange().getSelectedMax(), 2);
                        try {
                            filterJson.accumulate(filterTitle, priceStr);
                        }
                        catch (Exception e){
                                e.printStackTrace();
                        }
                    }
                } else {
                    for (int j = 0; j < filters.get(i).getFilterValues().size(); j++) {
                        try{
                            FilterItem.FilterValue value = filters.get(i).getFilterValues().get(j);
                            if (value.isSelected()) {
                                String filterTitle = filters.get(i).getFilterTitle();
                                if (filters.get(i).getFilterAlias().length() > 0) filterTitle = filters.get(i).getFilterAlias();

                                // The value's alias, when non-empty, is used in place of its name.
                                String aliasName = value.getAlias().length() > 0 ? value.getAlias() : value.getName();

                                // With findifyEnabled the key is alias---title and the value is
                                // the raw name, so each selected value gets its own key. Otherwise
                                // all values of one filter share the filter key. A value Red with
                                // alias red in filter color gives "red---color":"Red" instead of
                                // "color":"red".
                                if (FeatureFlags.findifyEnabled){
                                    filterJson.accumulate(aliasName+ "---" +filterTitle, value.getName());
                                }
                                else {
                                    filterJson.accumulate(filterTitle, aliasName);
                                }

                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * The slider filter matching ftitle gets this range and price under its own key, without
     * checking rangeSelected. Other sliders add their own range if selected, and selected checkbox
     * values are added the same way as in accumulateSelectedFilters.
     */
    private void applyRangeToFilters(String ftitle, String price, FilterItem.FilterRange range) {

        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).getType().equals("slider")) {

                String filterTitle = filters.get(i).getFilterTitle();
                if (filters.get(i).getFilterAlias().length() > 0) filterTitle = filters.get(i).getFilterAlias();

                // A slider matches ftitle by either its title or its alias; sliders that don't
                // match add their own range only if it is selected, then skip to the next filter.
                if (!Objects.equals(ftitle, filters.get(i).getFilterTitle()) && !Objects.equals(ftitle, filterTitle)) {
                    try {
                        if (filters.get(i).getRange().isRangeSelected()) {
                            filterJson.accumulate(filterTitle, StoreUiHelper.roundFloat((float) filters.get(i).getRange().getSelectedMin(), 2) +
                                    ":" + StoreUiHelper.roundFloat((float) filters.get(i).getRange().getSelectedMax(), 2));
                        }
                    }
                    catch (Exception e){
                            e.printStackTrace();
                    }
                    continue;
                }

                try {
                    filters.get(i).setRange(range);
                }
                catch (Exception e){
                        e.printStackTrace();
                }

                try {
                    // The price string is written as passed, with no rounding, unlike the min:max
                    // strings built for other sliders.
                    filterJson.accumulate(filterTitle, price);
                }
                catch (Exception e){
                        e.printStackTrace();
                }
            } else {
                for (int j = 0; j < filters.get(i).getFilterValues().size(); j++) {
                    try{
                        FilterItem.FilterValue value = filters.get(i).getFilterValues().get(j);
                        if (value.isSelected()) {
                            String filterTitle = filters.get(i).getFilterTitle();
                            if (filters.get(i).getFilterAlias().length() > 0) filterTitle = filters.get(i).getFilterAlias();

                            String aliasName = value.getAlias().length() > 0 ? value.getAlias() : value.getName();

                            if (FeatureFlags.findifyEnabled){
                                filterJson.accumulate(aliasName+ "---" +filterTitle, value.getName());
                            }
                            else {
                                filterJson.accumulate(filterTitle, aliasName);
                            }
                        }
                    }
                    catch (Exception e){
                            e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Toolbar setup for the filter screen: a close icon that calls onBackPressed, a title in the
     * content text color, and the status bar in primary_color_dark. setResult is only called on
     * the apply paths, so closing this way returns no filter extras.
     */
    private void setupToolbar(@NonNull final AppCompatActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        FontTextView toolbarTitle = (FontTextView)activity.findViewById(R.id.text_view_toolbar_title);

        try {
            activity.setSupportActionBar(toolbar);
            toolbarTitle.setTextColor(getResources().getColor(R.color.content_text));
            // requireNonNull turns a missing action bar into a NullPointerException, which the
            // catch below prints.
            Objects.requireNonNull(activity.getSupportActionBar()).setHomeButtonEnabled(false);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar.setNavigationIcon(R.mipmap.ic_close);
        toolbar.setNavigationOnClickListener(v -> activity.onBackPressed());

        StoreUiHelper.setStatusBarColor(activity, activity.getResources().getColor(R.color.primary_color_dark));
    }
}
