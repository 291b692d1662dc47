/*
 * Builds one list row per product option, choosing the layout from the option's type and flags.
 * Custom general pickers open a selection dialog, and other general pickers show a horizontal
 * value list or a bottom-sheet dropdown. Custom text inputs report every edit, and on KartRocket
 * or Opencart stores the date, text and other picker rows get their own handlers. Most picks pass
 * through dispatchSelection, which highlights the value in the row's list and then notifies
 * optionValueListener when it is set, otherwise eventListener on those two platforms. Rows share
 * adapter state: selectedOption feeds the "(AxB)" matching in selectMatchingOptions, and
 * autoSelectState stops automatic first-value picks once the user taps a different value. Binding
 * itself dispatches automatic picks, so listeners set after the list is shown miss them.
 */
package com.qualaro.widget.horizontalview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.qualaro.robin.R;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.labels.TranslationKeys;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import model.OptionValue;
import app.data.model.Product;
import data.store.model.ProductOption;
import app.core.model.ProductVariant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HorizontalOptionsAdapter extends BaseAdapter {
    public interface OptionCallback {

    }

    public interface OptionValueListener {
        void onOptionSelected(ProductOption selectedOption, OptionValue value, int optionPosition, String memberNames, int selectedIndex);
    }

    /**
     * Static, so one list is shared by every adapter instance. A tap on a stock-available value in
     * a matched-picker row, while selectedOption is set, replaces it with the values of
     * selectedOption whose names contain the tapped id followed by "x".
     */
    public static List<OptionValue> selectedValues;
    /**
     * Preferred receiver of picks; when it is null, picks reach eventListener only on KartRocket
     * and Opencart stores.
     */
    public OptionValueListener optionValueListener;
    /**
     * Option whose value names carry "(AxB)" pairs of value ids. While it is null, no matching
     * happens and filterOptionValues returns an empty list.
     */
    private ProductOption selectedOption = null;
    private boolean showPageIcons;
    Context context;
    /**
     * Option list taken from the product; row positions index it directly, and the matching code
     * scans all of it.
     */
    List<ProductOption> options;
    /**
     * Option indexes found by selectMatchingOptions, with -1 meaning not found yet. They are set
     * back to -1 only when a call finds a matching value, so a match from an earlier call persists
     * into later binds that find none.
     */
    private int firstSelectedIndex = -1, secondSelectedIndex = -1;
    /**
     * Last position picked in a single-choice popup. It is handed to every new popup adapter as
     * its starting position, whichever option that popup belongs to.
     */
    private int selectedPosition = 0;
    /**
     * Last picked date as unpadded day/month/year joined by slashes; it is rewritten on every date
     * pick.
     */
    String selectedText = "";
    /**
     * The grid flag and visible count are only stored here and passed to the value list on each
     * bind, so a change shows once rows are bound again.
     */
    private boolean isGrid = false;
    private int visibleItemCount = 4;
    private Product product;
    /**
     * Only the tap handler on general-picker rows writes 2, and nothing sets it back, so one such
     * tap turns off automatic picks for every row of this adapter.
     */
    private int autoSelectState = 1; //1 auto select value 2 dont auto select value

    /**
     * Stores the option used for value matching; getView reads it while binding, so it affects
     * rows from their next bind.
     */
    public void setDpoOption(ProductOption selectedOption) {
        this.selectedOption = selectedOption;
    }

    public void setGridLayout(boolean isGrid, int visibleItemCount) {
        this.isGrid = isGrid;
        this.visibleItemCount = visibleItemCount;
    }

    public void setOptionEventListener(OptionEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setOptionValueListener(OptionValueListener optionValueListener) {
        this.optionValueListener = optionValueListener;
    }

    public void setOptionCallback(OptionCallback callback) {

    }


    /**
     * onOptionPicked receives picks on the KartRocket and Opencart paths, date picks and
     * matched-picker taps; onTextEntered receives the edit-text row's text when that field loses
     * focus.
     */
    public interface OptionEventListener {
        void onOptionPicked(ProductOption option, OptionValue optionValue, int optionPosition);
        void onTextEntered(ProductOption option, OptionValue optionValue, int optionPosition);
    }

    /**
     * Read directly on the date, edit-text and matched-picker paths, and as the fallback in
     * dispatchSelection, so those paths need it set.
     */
    public OptionEventListener eventListener;

    /**
     * Its keys are matched against lowercased option names to decide whether the size chart link
     * shows; it is only read when showPageIcons is true.
     */
    JSONObject pagesJson;
    /**
     * Help-text colour string for Color.parseColor; an empty string selects the light grey
     * resource instead.
     */
    private String colorHex;

    /**
     * Compared with "LiveSale" on every bind to hide the title and icon.
     */
    private String saleType;

    /**
     * Scans variants in list order and returns the title of the first with available quantity
     * above zero. It returns an empty string when none has stock, and that empty title then
     * matches only an empty value name.
     */
    public String getAvailableVariantTitle() {
        for (ProductVariant productVariant : product.getVariants()) {
            if (productVariant.getAvailableQuantity() > 0) {
                return productVariant.getVariantTitle();
            }
        }
        return "";
    }

    /**
     * Creates the inflater once for all rows. saleType and colorHex are dereferenced on binds, so
     * callers pass non-null strings.
     */
    public HorizontalOptionsAdapter(Context context, Product product, boolean showPageIcons, JSONObject pagesJson, String colorHex, String saleType) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.options = product.getOptions();
        this.product = product;
        this.showPageIcons = showPageIcons;
        this.pagesJson = pagesJson;
        this.colorHex = colorHex;
        this.saleType = saleType;
    }


    /**
     * Single-value dispatch with no member names; only the checkbox popup passes names, by calling
     * dispatchSelection directly.
     */
    private void selectOption(ViewHolder holder, int optionPosition, int position, List<OptionValue> optionValues) {
        dispatchSelection(holder, optionPosition, position, optionValues, "");
    }

    /**
     * A position of -1 is ignored. The value list's highlight is updated first, then one listener
     * is told: optionValueListener when set, else eventListener on KartRocket or Opencart. On
     * other platforms without optionValueListener, only the highlight changes.
     */
    private void dispatchSelection(ViewHolder holder, int optionPosition, int position, List<OptionValue> optionValues, String memberNames) {
        if (position != -1) {
            ProductOption option = options.get(optionPosition);
            holder.optionsRecycler.updateOptionSelection(optionValues, position, options.size());
            if (optionValueListener != null) {
                OptionValue val = optionValues.get(position);
                optionValueListener.onOptionSelected(option, val, optionPosition, memberNames, position);
            } else if (AppConfig.STORE_PLATFORM.equals("KartRocket") ||
                    AppConfig.STORE_PLATFORM.equals("Opencart")) {
                eventListener.onOptionPicked(option, optionValues.get(position), optionPosition);
            }
        }
    }

    // Finds the options holding the value ids written as "(AxB)" in the matching value name
    private void selectMatchingOptions(String first) {
        // Takes the first value of selectedOption whose name contains the given id, reads the text
        // between its first "(" and first ")", and splits that text on "x". The option holding a
        // value whose id equals the second part becomes firstSelectedIndex, and the one matching
        // the first part becomes secondSelectedIndex. The scan returns as soon as both are set. An
        // empty id or a null selectedOption returns at once.
        try {
            if (first.length() == 0 || selectedOption == null)
                return;
            String en = "";
            for (OptionValue optionValue : selectedOption.getOptionValues()) {
                if (optionValue.getName().contains(first)) {
                    en = optionValue.getName();
                    break;
                }
            }
            if (en.length() == 0)
                return;

            // For a name such as "Pack (12x34)", removedFirst is "12x34", firstSplit is "12" and
            // secondSplit is "34". A name without ")", or without an "x" between the brackets,
            // throws here; the outer catch logs it and the indexes keep their earlier values.
            String removedFirst = en.substring(en.indexOf("(") + 1, en.indexOf(")"));
            String firstSplit = removedFirst.split("x")[0];
            String secondSplit = removedFirst.split("x")[1];
            firstSelectedIndex = -1;
            secondSelectedIndex = -1;
            for (int i = 0; i < options.size(); i++) {
                // A failure while reading one option's values is swallowed, so the remaining
                // options are still scanned.
                try {
                    for (OptionValue optionValue : options.get(i).getOptionValues()) {

                        if (optionValue.getOptionValueId().equals(secondSplit)) {
                            firstSelectedIndex = i;
                            if (secondSelectedIndex != -1) {
                                return;
                            }
                        } else if (optionValue.getOptionValueId().equals(firstSplit)) {
                            secondSelectedIndex = i;
                            if (firstSelectedIndex != -1) {
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the values of selectedOption whose names contain the given value's id followed by
     * "x", so id "12" collects "Pack (12x34)". When any value matches, the id is passed to
     * selectMatchingOptions to refresh the two matched indexes. With no match an empty string is
     * passed, which that method ignores.
     */
    private List<OptionValue> filterOptionValues(OptionValue value) {
        List<OptionValue> filteredList = new ArrayList<>();
        String firstSplit = "";
        if (selectedOption == null)
            return filteredList;
        for (OptionValue optionValue : selectedOption.getOptionValues()) {
            if (optionValue.getName().contains(value.getOptionValueId() + "x")) {
                filteredList.add(optionValue);
                firstSplit = value.getOptionValueId();
            }
        }
        selectMatchingOptions(firstSplit);
        return filteredList;
    }

    /**
     * Appends a red star to the name. The span is exclusive at both ends, so text appended
     * afterwards, such as ":", keeps the default colour. For "Size" the result is "Size*", with
     * the span covering index 4 to 5.
     */
    private SpannableStringBuilder withRequiredMark(String name) {
        SpannableStringBuilder finalString = new SpannableStringBuilder();
        finalString.append(name);
        int starStart = finalString.length();
        finalString.append("*");
        int starEnd = finalString.length();
        finalString.setSpan(new ForegroundColorSpan(Color.RED), starStart, starEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return finalString;
    }

    /**
     * Auto-select options show their first value and dispatch index 0 at once. Otherwise the
     * option's own placeholder is shown, or, when it is empty, a translated default. That
     * default's key differs for checkbox and dropdown, but both fall back to the same string
     * resource. Failures, such as an empty value list, are logged and leave the text unchanged.
     */
    private void setPlaceholderText(final ViewHolder holder, ProductOption optionCopy, int optionPosition, List<OptionValue> optionValues, boolean isCheckBox) {
        try {
            if (optionCopy.isAutoSelectOption()) {
                holder.selectedValueText.setText(optionCopy.getOptionValues().get(0).getName());
                selectOption(holder, optionPosition, 0, optionValues);
            } else if (optionCopy.getPlaceholder().isEmpty()) {
                if (isCheckBox) {
                    holder.selectedValueText.setText(StringUtils.fetchTranslation(TranslationKeys.INSTANCE.getCheckboxPlaceholder(), context.getResources().getString(R.string.custom_option_selectable_input_placeholder)));
                } else {
                    holder.selectedValueText.setText(StringUtils.fetchTranslation(TranslationKeys.INSTANCE.getDropdownPlaceholder(), context.getResources().getString(R.string.custom_option_selectable_input_placeholder)));
                }
            } else {
                holder.selectedValueText.setText(optionCopy.getPlaceholder());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The clicked view is ignored; the chart always opens for this adapter's product.
     */
    private void onInfoClicked(View view) {
        NavigationUtils.openSizeChart(context, product);
    }

    /**
     * Keeps the dialog open with a toast while fewer values are chosen than the option's minimum,
     * and dismisses it otherwise. With minimum "2" and one value chosen, the toast reads "Please
     * select minimum 2" followed by the option name. A missing, blank or non-numeric minimum ends
     * in dismissal; a non-numeric one is first reported through the catch block.
     */
    private void validateMinSelection(ProductOption option, ViewHolder holder, Dialog dialog, View view) {
        try {
            if (option.getMinSelection() != null && !option.getMinSelection().isEmpty()) {
                if (holder.selectedValues.size() < Integer.parseInt(option.getMinSelection()))
                    StoreUiHelper.showToast(context, "Please select minimum " + option.getMinSelection() + " " + option.getName());
                else
                    dialog.dismiss();
            } else
                dialog.dismiss();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
            dialog.dismiss();
        }
    }

    /**
     * Opens a dialog listing the option's values. Checkbox options toggle several values and stay
     * open until Done passes the minimum check or the close icon is used. Other types dismiss on
     * the first tap and dispatch that single value. The row holder's chosen positions are passed
     * to the popup's adapter each time it opens.
     */
    private void showOptionsPopup(final ProductOption optionCopy, final ViewHolder holder, final int optionPosition, final List optionValues, View v) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_multi_select_options);
        ImageView close_icon = dialog.findViewById(R.id.close_icon);
        TextView done_txt = (FontTextView) dialog.findViewById(R.id.done_txt);
        TextView custom_title_txt = (FontTextView) dialog.findViewById(R.id.custom_title_txt);
        ListView list_popup = dialog.findViewById(R.id.custom_option_list);
        FrameLayout done_button_layout = dialog.findViewById(R.id.done_button_layout);
        FrameLayout done_button_parent_container = dialog.findViewById(R.id.done_button_parent_container);
        FrameLayout root_rel = dialog.findViewById(R.id.root_rel);
        View viewLine = dialog.findViewById(R.id.view_line);
        custom_title_txt.setText(StringUtils.fetchTranslation(TranslationKeys.INSTANCE.getOptionsPopupTitle(), context.getResources().getString(R.string.product_page_options_label_popup_title)));

        final CustomOptionAdapter adapter = new CustomOptionAdapter(context, optionCopy.getOptionValues(), true, holder.selectedValues, options, optionCopy.getType());
        list_popup.setAdapter(adapter);
        list_popup.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Passes the last single-choice position and the holder's chosen positions before the list
        // is first drawn.
        adapter.updateData(optionCopy.getOptionValues(), selectedPosition, holder.selectedValues);
        adapter.notifyDataSetChanged();

        // The Done button background uses the store's buy-button colour with a corner radius of
        // 10.
        GradientDrawable sd = new GradientDrawable();
        sd.setCornerRadius(10);
        sd.setBounds(0, 50, 0, 0);
        sd.setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));

        done_button_layout.setBackground(sd);

        list_popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String removedFirst = "";
                try {
                    if (optionCopy.getType().equalsIgnoreCase("checkbox")) {
                        // Positions are stored as strings such as "3", so remove takes the
                        // List.remove(Object) overload and drops that entry rather than the
                        // element at index 3.
                        if (holder.selectedValues.contains(position + ""))
                            holder.selectedValues.remove(position + "");
                        else {
                            // With no maximum every tap adds. With maximum "3" and three values
                            // chosen, a fourth tap only shows the toast.
                            if (optionCopy.getMaxSelection() == null || optionCopy.getMaxSelection().isEmpty()) {
                                holder.selectedValues.add(position + "");
                            } else if (holder.selectedValues.size() >= Integer.parseInt(optionCopy.getMaxSelection())) {
                                    StoreUiHelper.showToast(context, "You have reached " + optionCopy.getMaxSelection() + " maximum " + optionCopy.getName());
                            } else
                                holder.selectedValues.add(position + "");
                        }
                        // Names are joined in the order they were chosen. Positions "2" then "0"
                        // with names "Blue" and "Red" give "Blue, Red, ", and cutting the last two
                        // characters leaves "Blue, Red". With nothing chosen, the text stays
                        // empty.
                        if (holder.selectedValues.size() > 0) {
                            for (int i = 0; i < holder.selectedValues.size(); i++) {
                                int position1 = Integer.parseInt(holder.selectedValues.get(i));
                                removedFirst += optionCopy.getOptionValues().get(position1).getName() + ", ";
                            }
                            removedFirst = removedFirst.substring(0, removedFirst.length() - 2).trim();
                        }
                        adapter.updateData(optionCopy.getOptionValues(), selectedPosition, holder.selectedValues);
                        adapter.notifyDataSetChanged();

                        // Dispatches the tapped position even when that tap removed it, so
                        // listeners get the tapped value together with the joined names of
                        // everything still chosen.
                        dispatchSelection(holder, optionPosition, position, optionValues, removedFirst);

                        holder.selectedValueText.setText(removedFirst);
                    } else {
                        dialog.dismiss();
                        holder.selectedValueText.setText(optionCopy.getOptionValues().get(position).getName());
                        selectedPosition = position;
                        selectOption(holder, optionPosition, position, optionValues);
                    }
                }catch (Exception e){
                    MyApplicationKt.reportException(e, false);
                    e.printStackTrace();}
            }
        });

        // Dropdowns get a fixed popup height of 700 pixels and no Done button, so a tap on a value
        // or the close icon closes them.
        if (optionCopy.getType().equalsIgnoreCase("dropdown")) {
            FrameLayout.LayoutParams paramsNew = (FrameLayout.LayoutParams) root_rel.getLayoutParams();
            int heightPopupList = 700;
            paramsNew.height = heightPopupList;
            done_txt.setVisibility(View.GONE);
            done_button_parent_container.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        } else if (optionCopy.getType().equalsIgnoreCase("checkbox")) {
            FrameLayout.LayoutParams paramsNew = (FrameLayout.LayoutParams) root_rel.getLayoutParams();
            int heightPopupList;
            try {
                // The checkbox popup height is the measured list height plus 320 pixels, capped at
                // 940. A 500-pixel list gives 820, a 700-pixel list gives 940, and a failed
                // measurement also gives 940.
                heightPopupList = Math.min(StoreUiHelper.computeListViewHeight(list_popup) + 320, 940);
            } catch (Exception e) {
                heightPopupList = 940;
                e.printStackTrace();
            }
            paramsNew.height = heightPopupList;

            done_txt.setVisibility(View.VISIBLE);
            done_button_parent_container.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        }

        close_icon.setOnClickListener(v1 -> dialog.dismiss());

        // Done does not close the dialog directly; validateMinSelection decides.
        done_txt.setOnClickListener(v1 -> validateMinSelection(optionCopy, holder, dialog, v1));

        dialog.show();
    }

    /**
     * Views of one row plus per-row state. The stored item-touch listener and text watcher let the
     * next bind remove the old handler before adding a new one, so handlers from earlier binds do
     * not pile up on a recycled row. selectedValues holds the chosen checkbox positions as
     * strings.
     */
    static class ViewHolder {
        FontTextView title, sizeChartText, helpText, customTitle, selectedValueText, inputTitle,
            dateText, dateLabel, dropdownValue;
        ImageView icon;
        HorizontalRecyclerView optionsRecycler;
        public LinearLayout listContainer, optionLayout;
        public FrameLayout frameLayout;
        public FontEditText typableInput, editInput;
        List<String> selectedValues = new ArrayList<>();
        public CardView dropdownCard;
        RecyclerItemClickListener itemTouchListener;
        TextWatcher typableWatcher;
    }

    private LayoutInflater inflater;

    @Override
    public int getCount() {
        // One row per option, in the product's option order.
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int optionPosition, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            // Index used for the text-input value and as the slot read from titleArray.
            final int defaultValueIndex = 0;
            final ViewHolder holder;
            // A recycled view is reused only while its tag is a holder whose title view is still
            // found inside it. A row whose view was swapped for the date or edit-text layout loses
            // that link, so the horizontal template is inflated again.
            if (convertView != null && convertView.getTag() instanceof ViewHolder
                    && convertView.findViewById(R.id.option_title_textview) == ((ViewHolder) convertView.getTag()).title) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.template_horizontal_options, null);
                holder = new HorizontalOptionsAdapter.ViewHolder();
                holder.title = view.findViewById(R.id.option_title_textview);
                holder.icon = view.findViewById(R.id.horizontaloptionadapter_imageview_optionicon);
                holder.optionsRecycler = view.findViewById(R.id.options_twowayview);
                holder.sizeChartText = view.findViewById(R.id.sizechart_textview);
                holder.listContainer = view.findViewById(R.id.linear_horrizontal_list);
                holder.customTitle = view.findViewById(R.id.title_text_customoptions);
                holder.helpText = view.findViewById(R.id.help_text_customoptions);
                holder.frameLayout = view.findViewById(R.id.frame_layout);
                holder.selectedValueText = view.findViewById(R.id.custom_option_selected_option_value_textview);
                holder.typableInput = view.findViewById(R.id.custom_option_typable_input_edittext);
                holder.typableInput.setTypeface(AppConfig.TYPEFACE_DEFAULT);
                holder.optionLayout = view.findViewById(R.id.llhorizontaloptionadapterlayout);
                holder.dropdownValue = view.findViewById(R.id.dropdown_shopify_option_value);
                holder.dropdownCard = view.findViewById(R.id.cvDropDownShopifyOptionValue);
                view.setTag(holder);
            }
            // Live-sale rows hide the option title and icon.
            if (saleType.equals("LiveSale")) {
                holder.title.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
            }

            final ProductOption optionCopy = options.get(optionPosition);

            // Recycled rows may carry visibilities from another option type, so these optional
            // parts are hidden before each branch shows what it needs.
            holder.selectedValueText.setVisibility(View.GONE);

            holder.typableInput.setVisibility(View.GONE);
            holder.sizeChartText.setVisibility(View.GONE);
            // show the size chart link when the option name matches a page key
            if (showPageIcons) {
                Iterator<?> keys = pagesJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (optionCopy.getName().toLowerCase().contains(key)) {
                        holder.sizeChartText.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                holder.sizeChartText.setOnClickListener(HorizontalOptionsAdapter.this::onInfoClicked);
            }

            // Clears click handlers that a recycled row may hold from a previous option.
            holder.customTitle.setOnClickListener(null);
            holder.helpText.setOnClickListener(null);
            holder.frameLayout.setOnClickListener(null);
            final List<OptionValue> optionValues = optionCopy.getOptionValues();

            if(optionCopy.getOptionType().equals(ProductOption.OptionType.GENERAL_PICKER)) {
                if (optionCopy.isCustomOption()) {
                    holder.listContainer.setVisibility(View.GONE);
                    holder.frameLayout.setVisibility(View.VISIBLE);
                    holder.customTitle.setText(optionCopy.getName());
                    holder.typableInput.setHint(optionCopy.getPlaceholder());
                    holder.selectedValueText.setVisibility(View.VISIBLE);
                    bindAdditionalInfo(optionCopy.getAdditional_info(), holder.helpText);
                    // Types other than checkbox and dropdown show their first value as the chosen
                    // text.
                    if (!optionCopy.getType().equals("checkbox") && !optionCopy.getType().equalsIgnoreCase("dropdown"))
                        holder.selectedValueText.setText(optionCopy.getOptionValues().get(0).getName());

                    // Checkbox rows get their placeholder here. Because they are not dropdowns,
                    // they also fall into the else branch below, which dispatches index 0 on every
                    // bind.
                    if (optionCopy.getType().equalsIgnoreCase("checkbox")) {
                        setPlaceholderText(holder, optionCopy, optionPosition, optionValues, true);
                    }

                    if (optionCopy.getType().equalsIgnoreCase("dropdown")) {
                        setPlaceholderText(holder, optionCopy, optionPosition, optionValues, false);
                    } else {
                        try {
                            // Non-dropdown custom options dispatch their first value each time the
                            // row binds.
                            selectOption(holder, optionPosition, 0, optionValues);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    holder.selectedValueText.setOnClickListener(v -> showOptionsPopup(optionCopy, holder, optionPosition, optionValues, v));
                } else {
                    holder.frameLayout.setVisibility(View.GONE);
                    holder.listContainer.setVisibility(View.VISIBLE);
                    String title;
                    // Required options get a red star, except when the page was opened from the
                    // cart, where only a colon is added. Optional ones end with ": (Optional)".
                    if (optionCopy.isRequired()) {
                        if (ProductDetailsActivity.isFromCart) {
                            holder.title.setText(optionCopy.getName() + ":");
                            title = optionCopy.getName() + ":";
                        } else {
                            // Joining the builder with + turns it into a plain String, so title
                            // reads like "Size*:" without colour; it is kept for the HTML title
                            // shown in image rows.
                            title = withRequiredMark(optionCopy.getName()) + ":";
                            holder.title.setText(withRequiredMark(optionCopy.getName()).append(":"));
                        }
                    } else {
                        title = optionCopy.getName() + ": (Optional)";
                        holder.title.setText(title);
                    }
                    final String[] titleArray = {title};
                    // Checking the image Sync
                    boolean isImageSync = false;
                    String[] imageListSync;
                    HashMap<String, String> optionImageFinder = new HashMap<>();
                    JSONObject finderJson = AppConfig.DEFAULT_PAGES_JSON;
                    try {
                        if (finderJson.has("product-page")) {
                            JSONObject pageJson = finderJson.getJSONObject("product-page");
                            if (pageJson.has("widgets")) {
                                JSONObject widgetJson = pageJson.getJSONObject("widgets");
                                if (widgetJson.has("options")) {
                                    JSONObject optionJSON = widgetJson.getJSONObject("options");
                                    if (optionJSON.has("option_with_image_optionValues")) {
                                        String optionsCopyList = optionJSON.getString("option_with_image_optionValues");
                                        optionsCopyList = StringUtils.fetchTranslation(optionsCopyList, optionsCopyList);
                                        imageListSync = optionsCopyList.split(",");
                                        for (String imageOption : imageListSync) {
                                            if (optionCopy.getName().toLowerCase().contains(imageOption.replace(" ", ""))) {
                                                isImageSync = true;
                                                for (int j = 0; j < optionValues.size(); j++) {
                                                    for (int k = 0; k < product.getVariants().size(); k++) {
                                                        String[] value = product.getVariants().get(k).getVariantTitle().split("/");
                                                        for (int l = 0; l < value.length; l++) {
                                                            if (value[l].trim().equals(optionValues.get(j).getName().trim())) {
                                                                optionImageFinder.put(optionValues.get(j).getName().trim(), product.getVariants().get(k).getImageId().trim());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String[] spinnerOptions = new String[optionValues.size()];
                    int count = 0;
                    for (OptionValue value : optionValues) {
                        spinnerOptions[count++] = value.getName();
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.template_spinner_item, spinnerOptions);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    final boolean isFinalImageSync = isImageSync;
                    // With the dropdown flag on, the value list is hidden and a card shows the
                    // first value's name; tapping the card opens a bottom sheet. The one-element
                    // array starts at index 0 and is shared with the sheet's listeners, which
                    // store later picks in it.
                    if (FeatureFlags.showShopifyOptionsInDropdown) {
                        holder.optionsRecycler.setVisibility(View.GONE);
                        holder.dropdownCard.setVisibility(View.VISIBLE);
                        holder.dropdownValue.setText(optionValues.get(0).getName());
                        holder.dropdownCard.setOnClickListener(new ShopifyOptionClickListener(HorizontalOptionsAdapter.this, optionValues, new int[]{defaultValueIndex}, optionCopy, holder, optionPosition));
                    }
                    // For image-backed options, the title gains the value in grey whenever the
                    // list reports its default selection, for example "Color:   " followed by a
                    // grey "Red". The code reads titleArray[0] because defaultValueIndex is 0.
                    if (isFinalImageSync) {
                        holder.optionsRecycler.setDefaultSelectColorName(position -> {
                            try {
                                String text = titleArray[defaultValueIndex] + "   " + "<font color=#A9A9A9>" + optionValues.get(position).getName() + "</font>";
                                holder.title.setText(Html.fromHtml(text));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    // The list is configured even when the dropdown card hides it.
                    holder.optionsRecycler.setOptionValues(optionValues, product, isFinalImageSync, optionImageFinder, isGrid, visibleItemCount, options.size());
                    holder.optionsRecycler.setHasFixedSize(true);
                    // Removing the previous touch listener keeps one handler per row; the new
                    // handler captures this bind's option and position.
                    if (holder.itemTouchListener != null)
                        holder.optionsRecycler.removeOnItemTouchListener(holder.itemTouchListener);
                    holder.itemTouchListener = new RecyclerItemClickListener(this.context, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // A tap on the already highlighted value does nothing. A tap on
                            // another value, with auto-select on, sets autoSelectState to 2 before
                            // dispatching.
                            if (holder.optionsRecycler.valueAdapter.selectedPosition != position) {
                                if (!optionCopy.isCustomOption() && FeatureFlags.autoSelectOptionValues)
                                    autoSelectState = 2;
                                selectOption(holder, optionPosition, position, optionValues);
                            }
                        }
                    });
                    holder.optionsRecycler.addOnItemTouchListener(holder.itemTouchListener);

                    if (optionCopy.isCustomOption())
                        return view;

                    // With auto-select off, the row has no dispatched value until the user taps
                    // one.
                    if (!FeatureFlags.autoSelectOptionValues)
                        return view;

                    // On Shopify, the value to pre-select comes from the first in-stock variant.
                    // For the title "Red / M", the Size values S, M and L are compared with "Red"
                    // and "M" after trimming, ignoring case, so index 1 is selected. A single-part
                    // title is compared whole, and a match stops the scan. While autoSelectState
                    // is 2, the scan still runs but selects nothing.
                    if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                        boolean isSelectedValueNotAvailableInVariant = true;
                        int i = 0;
                        for (OptionValue value : optionValues) {
                            try {
                                if (getAvailableVariantTitle().contains("/")) {
                                    String[] splitTitle = getAvailableVariantTitle().split("/");
                                    for (String title2 : splitTitle) {
                                        if (title2.trim().equalsIgnoreCase(value.getName())) {
                                            if (autoSelectState != 2)
                                                selectOption(holder, optionPosition, i, optionValues);
                                            isSelectedValueNotAvailableInVariant = false;
                                            break;
                                        }
                                    }
                                    // In the multi-part branch a match only ends the inner loop,
                                    // so scanning goes on and any later value that also equals a
                                    // part is selected after it.
                                    i++;

                                } else if (getAvailableVariantTitle().trim().equalsIgnoreCase(value.getName())) {
                                    if (autoSelectState != 2)
                                        selectOption(holder, optionPosition, i, optionValues);
                                    isSelectedValueNotAvailableInVariant = false;
                                    break;
                                } else {
                                    i++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failing value still advances i, so later indexes stay aligned
                                // with the list.
                                i++;
                            }
                        }
                        // Index 0 is selected when nothing matched, unless the user has picked a value.
                        if (isSelectedValueNotAvailableInVariant && autoSelectState != 2) {
                                selectOption(holder, optionPosition, 0, optionValues);
                        }
                    } else if (autoSelectState != 2) {
                            selectOption(holder, optionPosition, 0, optionValues);
                    }
                }
            }else if(optionCopy.getOptionType().equals(ProductOption.OptionType.TEXT_INPUT) && optionCopy.isCustomOption()){
                holder.frameLayout.setVisibility(View.VISIBLE);
                holder.selectedValueText.setVisibility(View.GONE);
                holder.typableInput.setVisibility(View.VISIBLE);
                holder.customTitle.setText(optionCopy.getName());
                holder.typableInput.setHint(optionCopy.getPlaceholder());
                bindAdditionalInfo(optionCopy.getAdditional_info(), holder.helpText);
                if (holder.typableWatcher != null)
                    holder.typableInput.removeTextChangedListener(holder.typableWatcher);
                holder.typableWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        String value = holder.typableInput.getText().toString();
                        OptionValue optionValue = new OptionValue();
                        optionValue.setName(value);
                        // The option's value list is replaced on every change, so the option holds
                        // only the latest text.
                        optionCopy.setOptionValues(new ArrayList<>());
                        optionCopy.addOptionValue(optionValue);
                        selectOption(holder, optionPosition, defaultValueIndex, optionCopy.getOptionValues());
                    }
                };
                holder.typableInput.addTextChangedListener(holder.typableWatcher);
            } else{
                ProductOption dateOption = optionCopy;

                // Only KartRocket and Opencart stores use the rows below; elsewhere these option
                // types keep the base template as reset above.
                if(!AppConfig.STORE_PLATFORM.equals("KartRocket") && !AppConfig.STORE_PLATFORM.equals("Opencart"))
                    return view;

                if(dateOption.getOptionType().equals(ProductOption.OptionType.DATE)) {
                    // The row view is replaced by the date layout, and its views are kept in the
                    // holder. This view gets no tag, so it is not reused when recycled.
                    view = inflater.inflate(R.layout.template_option_datepicker, null);
                    holder.dateText = view.findViewById(R.id.date_text);
                    holder.dateLabel = view.findViewById(R.id.date_label);
                    if(dateOption.isRequired())
                        holder.dateLabel.setText(withRequiredMark(dateOption.getName()));
                    else
                        holder.dateLabel.setText(dateOption.getName());
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setStroke(StoreUiHelper.dpToPx(1.0), Color.BLACK);
                    drawable.setCornerRadius(StoreUiHelper.dpToPx(2.0));
                    // This light grey stroke replaces the black one set above and stays until a
                    // picked date makes showDatePicker recolour it.
                    drawable.setStroke(StoreUiHelper.dpToPx(1.0), context.getResources().getColor(R.color.gray_text_extra_light));
                    drawable.setColor(Color.WHITE);
                    holder.dateText.setBackground(drawable);
                    holder.dateText.setOnClickListener(v -> showDatePicker(holder, drawable, holder, dateOption, optionPosition, v));
                }
                else if(dateOption.getOptionType().equals(ProductOption.OptionType.TEXT_INPUT)){
                    // Text-entry rows swap in the edit-text layout. The value is sent only when
                    // the field loses focus, with the typed text as the name and both ids, and
                    // marked in stock.
                    view = inflater.inflate(R.layout.template_option_edittext, null);
                    holder.editInput = view.findViewById(R.id.option_edittext);
                    holder.inputTitle = view.findViewById(R.id.option_title);
                    holder.editInput.setHint("Enter your message");
                    view.setTag(holder);

                    // A plain "*" is appended here, not the red mark used by other rows.
                    if(dateOption.isRequired())
                        holder.inputTitle.setText(dateOption.getName() + "*");
                    else
                        holder.inputTitle.setText(dateOption.getName());

                    holder.editInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus){
                                FontEditText input = (FontEditText) v;
                                OptionValue textValue = new OptionValue();
                                textValue.setName(input.getText().toString());
                                textValue.setOptionValueId(input.getText().toString());
                                textValue.setProductOptionValueId(input.getText().toString());
                                textValue.setIsStockAvailable(true);
                                eventListener.onTextEntered(dateOption, textValue, optionPosition);
                            }
                        }
                    });
                }else {
                    // Remaining types show the value list. When selectedOption is set, this
                    // option's title gets a red star if its index is one of the two found by
                    // matching its first value id; otherwise the title falls back to the plain
                    // name, replacing the required-based title.
                    holder.listContainer.setVisibility(View.VISIBLE);

                    if (dateOption.isRequired())
                        holder.title.setText(withRequiredMark(dateOption.getName()));
                    else
                        holder.title.setText(dateOption.getName());

                    final List<OptionValue> optionValues1 = dateOption.getOptionValues();

                    final String[] optionsList = new String[optionValues1.size()];
                    try {
                        if (selectedOption != null) {
                            selectMatchingOptions(optionValues1.get(0).getOptionValueId());
                            if (secondSelectedIndex == optionPosition || firstSelectedIndex == optionPosition)
                                holder.title.setText(withRequiredMark(dateOption.getName()));
                            else
                                holder.title.setText(dateOption.getName());
                        }

                        if (optionPosition != firstSelectedIndex) {
                            int count = 0;
                            for (OptionValue value : optionValues1) {
                                if (value.getSellingPrice() > 0) {
                                    if (value.getQuantity().equals("0"))
                                        optionsList[count++] = value.getName() + " (Out Of Stock)";
                                    else
                                        optionsList[count++] = value.getName() + " (+Rs." + value.getSellingPrice() + ")";
                                } else
                                    optionsList[count++] = value.getName();
                            }
                        }
                    } catch (Exception e) {
                        MyApplicationKt.reportException(e, false);
                        e.printStackTrace();
                    }

                    // The list gets no image data, and the option layout is hidden.
                    holder.optionsRecycler.setOptionValues(optionValues1, product, false, null, isGrid, visibleItemCount, options.size());
                    holder.optionLayout.setVisibility(View.GONE);
                    if (holder.itemTouchListener != null)
                        holder.optionsRecycler.removeOnItemTouchListener(holder.itemTouchListener);
                    holder.itemTouchListener = new RecyclerItemClickListener(this.context, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            if (position != -1) {
                                if (optionPosition != -1) {
                                    OptionValue selectedValue = optionValues1.get(position);
                                    // Only in-stock values are accepted; other taps leave the
                                    // highlight and the listeners untouched.
                                    if (selectedValue.isStockAvailable()) {
                                    holder.optionsRecycler.updateOptionSelection(optionValues1, position, options.size());
                                    if (selectedOption != null) {
                                        // With matching active, the shared static list is replaced
                                        // by the values of selectedOption tied to this id. When
                                        // any exist, every row is rebound, which re-runs matching
                                        // with the new indexes.
                                        selectedValues = filterOptionValues(selectedValue);
                                        if (selectedValues.size() > 0)
                                            HorizontalOptionsAdapter.this.notifyDataSetChanged();
                                    }
                                        // eventListener is told of every accepted tap, whether or
                                        // not matching found values.
                                        eventListener.onOptionPicked(dateOption, optionValues1.get(position), optionPosition);
                                    }
                                } else {
                                    selectedValues = new ArrayList<>();
                                    HorizontalOptionsAdapter.this.notifyDataSetChanged();
                                    eventListener.onOptionPicked(null, null, optionPosition);
                                }
                            }
                        }
                    });
                    holder.optionsRecycler.addOnItemTouchListener(holder.itemTouchListener);
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
        return view;
    }

    /**
     * An empty info string hides the help text. Otherwise the text is shown in italics in
     * colorHex, or in the light grey resource when colorHex is empty.
     */
    void bindAdditionalInfo(String info, FontTextView helpText){
        if (info.isEmpty()) {
            helpText.setVisibility(View.GONE);
        } else {
            helpText.setVisibility(View.VISIBLE);
            if (!colorHex.isEmpty()) {
                helpText.setTextColor(Color.parseColor(colorHex));
            } else {
                helpText.setTextColor(context.getResources().getColor(R.color.light_grey));
            }
            helpText.setTypeface(null, Typeface.ITALIC);

            helpText.setText(info);
        }
    }

    /**
     * Opens a date dialog starting at today with earlier days disabled. The pick is reported to
     * eventListener as a value whose name and both ids are the date text.
     */
    private void showDatePicker(HorizontalOptionsAdapter.ViewHolder holder, GradientDrawable drawable, HorizontalOptionsAdapter.ViewHolder viewHolder, ProductOption option, int position, View view) {
        final Calendar c = Calendar.getInstance();
        final OptionValue textValue = new OptionValue();
        int mDate = c.get(Calendar.DATE);
        int mMonth = c.get(Calendar.MONTH);
        int mYear = c.get(Calendar.YEAR);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar months start at 0, so monthOfYear 2 is shown as 3.
                int month = monthOfYear + 1;
                holder.dateText.setText(dayOfMonth + " / " + month + " / " + year);
                // Without a store colour the chosen date takes the option values' default, #0099cc.
                String optionColor = AppConfig.OPTION_VALUE_COLOR == null || AppConfig.OPTION_VALUE_COLOR.isEmpty() ? "#0099cc" : AppConfig.OPTION_VALUE_COLOR;
                drawable.setStroke(StoreUiHelper.dpToPx(1.0), Color.parseColor(optionColor));
                // parseColor gives an ARGB int, so its hex string starts with the alpha byte.
                // Dropping the first two characters and prefixing "#ff" forces full opacity:
                // "#0099cc" gives the hex "ff0099cc" and then "#ff0099cc". That colour fills the
                // field and tints its stroke, and the text turns white and bold.
                StringBuilder hex = new StringBuilder(Integer.toHexString(Color.parseColor(optionColor)));
                String hexToInt = "#ff" + hex.substring(2, hex.length());
                int color = Color.parseColor(hexToInt);
                drawable.setColor(color);
                viewHolder.dateText.setBackground(drawable);
                viewHolder.dateText.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.dateText.setTypeface(AppConfig.TYPEFACE_BOLD);
                // selectedText and textValue use slashes without spaces, unlike the displayed
                // text.
                selectedText = dayOfMonth + "/" + month + "/" + year;

                textValue.setName(selectedText);
                textValue.setOptionValueId(selectedText);
                textValue.setProductOptionValueId(selectedText);
                textValue.setIsStockAvailable(true);

                eventListener.onOptionPicked(option, textValue, position);
            }
        }, mYear, mMonth, mDate);
        // The minimum is today at its first millisecond, so today stays selectable while earlier
        // days are disabled; adding zero days leaves the date unchanged.
        Calendar minDate = Calendar.getInstance();
        DatePicker datePicker = datePickerDialog.getDatePicker();
        minDate.add(Calendar.DATE, 0);
        minDate.set(Calendar.HOUR_OF_DAY, minDate.getMinimum(Calendar.HOUR_OF_DAY));
        minDate.set(Calendar.MINUTE, minDate.getMinimum(Calendar.MINUTE));
        minDate.set(Calendar.SECOND, minDate.getMinimum(Calendar.SECOND));
        minDate.set(Calendar.MILLISECOND, minDate.getMinimum(Calendar.MILLISECOND));
        datePicker.setMinDate(minDate.getTimeInMillis());
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }
}
