/*
 * Renders option values as bordered chips, each showing a text label or, for selectable lists, a
 * matching product image. On each bind the border, fill, text color, weight and strike-through
 * follow one of three states: out of stock, selected or normal. Selection is a single index in
 * selectedPosition, changed through updateSelection, which toggles it. Whenever the selected row
 * is bound, the registered listener is told its position, so it hears again on each rebind.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import model.OptionValue;
import app.data.model.Product;

import java.util.HashMap;
import java.util.List;

public class OptionValueAdapter extends RecyclerView.Adapter<OptionValueAdapter.ValueViewHolder> {

    private List<OptionValue> values;
    private HashMap<String,String> imageIdMap;
    Context context;
    private boolean fullWidth = false;
    private int displayMode = -1;
    private Product product;
    private boolean selectable;
    public int selectedPosition = -1;

    public OptionValueAdapter(Context context, List<OptionValue> values, Product product, boolean selectable, HashMap<String, String> list, boolean fullWidth, int displayMode) {
        this.values = values;
        this.context = context;
        this.fullWidth = fullWidth;
        this.displayMode = displayMode;
        this.product = product;
        this.selectable = selectable;
        this.imageIdMap = list;
    }

    /**
     * Uses the system display density, not the context's, and rounds to nearest: 2dp at density
     * 1.5 gives (int)(3.0 + 0.5) = 3 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density) + 0.5f);
        return px;
    }

    @Override
    public ValueViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.template_option_values, viewGroup, false);
        ValueViewHolder vh = new ValueViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ValueViewHolder viewHolder, int position) {

        OptionValue value = values.get(position);
        // Each bind starts with the label shown and the image hidden, because a recycled holder
        // may keep an earlier row's image state.
        viewHolder.label.setVisibility(View.VISIBLE);
        viewHolder.image.setVisibility(View.GONE);

        try {
            // The value name is looked up in imageIdMap and compared with each extra image id; on
            // a match with a non-empty URL, the label is swapped for the image loaded by Glide. A
            // name missing from the map makes the lookup null and the equals call throw; the catch
            // logs it and the label stays.
            if(selectable && product.getExtraImages().size() > 0){
                for(int i=0; i<product.getExtraImages().size(); i++ ){
                    if(imageIdMap.get(value.getName()).equals(product.getExtraImages().get(i).imageId)) {
                        if(product.getExtraImages().get(i).url != null && !product.getExtraImages().get(i).url.isEmpty()) {
                            viewHolder.label.setVisibility(View.GONE);
                            viewHolder.image.setVisibility(View.VISIBLE);
                            Glide.with(context).load(product.getExtraImages().get(i).url).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.image);
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // A fresh drawable is built on every bind, so no row shares its colors with another
        // through a reused background.
        int strokeWidth = dpToPx(1);
        int strokeColor = Color.BLACK;
        float cornerRadius = dpToPx(2);
        viewHolder.label.setText(value.getName());

        // Apply border and rounded corners
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(strokeWidth, strokeColor);
        gd.setCornerRadius(cornerRadius);


            // The label always fills the row width, whatever the full-width flag.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            viewHolder.label.setLayoutParams(params);

        // Out-of-stock styling is skipped only when the platform string is "Shopify" and
        // displayMode is not 1; such rows fall through to the selected or normal styles.
        boolean shouldApplyStyles = !AppConfig.STORE_PLATFORM.equals("Shopify") || displayMode == 1;

        if (value.isOutOfStock() && shouldApplyStyles) {
            gd.setStroke(strokeWidth, context.getResources().getColor(R.color.option_sold_out_color));
            String col = "#ff" + Integer.toHexString(Color.parseColor(AppConfig.PRIMARY_COLOR)).substring(2, Integer.toHexString(Color.parseColor(AppConfig.PRIMARY_COLOR)).length());
            Color.parseColor(col);
            gd.setColor(context.getResources().getColor(R.color.option_sold_out_color));
            viewHolder.label.setTextColor(context.getResources().getColor(R.color.option_sold_out_text_color));
            viewHolder.label.setTypeface(AppConfig.TYPEFACE_BOLD);
            // This branch ORs the strike-through flag in and the other two clear it with AND-NOT,
            // so every bind sets or clears it and no recycled row carries it over.
            viewHolder.label.setPaintFlags(viewHolder.label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        } else {

            if (position == selectedPosition) {
                if (AppConfig.OPTION_VALUE_COLOR != null && !AppConfig.OPTION_VALUE_COLOR.isEmpty()) {
                    if (!AppConfig.OPTION_VALUE_COLOR.isEmpty()) {
                        gd.setStroke(strokeWidth, Color.parseColor(AppConfig.OPTION_VALUE_COLOR));
                        // Forces full opacity: a configured "#80336699" parses to 0x80336699,
                        // whose hex string "80336699" loses its first two digits and becomes
                        // "#ff336699".
                        String c="#ff"+Integer.toHexString(Color.parseColor(AppConfig.OPTION_VALUE_COLOR)).substring(2, Integer.toHexString(Color.parseColor(AppConfig.OPTION_VALUE_COLOR)).length());
                        gd.setColor(Color.parseColor(c));
                    }
                }else {
                    // With no configured color only the fill changes; the stroke stays the black
                    // set above.
                    gd.setColor(Color.parseColor("#0099cc"));
                }
                if (selectable && valueSelectedListener != null) {
                    valueSelectedListener.onValueSelected(position);
                }
                viewHolder.label.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.label.setTypeface(AppConfig.TYPEFACE_BOLD);
                viewHolder.label.setPaintFlags(viewHolder.label.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            } else {
                gd.setStroke(strokeWidth, context.getResources().getColor(R.color.gray_text_extra_light));
                gd.setColor(Color.WHITE);
                viewHolder.label.setTextColor(context.getResources().getColor(R.color.secondary_text_color));
                viewHolder.label.setTypeface(AppConfig.TYPEFACE_DEFAULT);
                viewHolder.label.setPaintFlags(viewHolder.label.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            }

        }
        viewHolder.container.setBackground(gd);

    }


    public interface OnValueSelectedListener {
        void onValueSelected(int position);
    }

    private OnValueSelectedListener valueSelectedListener;

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        valueSelectedListener = listener;

    }


    /**
     * Toggles: with the selection at 2, ind 2 clears it to -1 and ind 3 moves it to 3. The caller
     * must notify the adapter afterwards.
     */
    public void updateSelection(List<OptionValue> optionValues, int ind, int displayMode) {
        this.displayMode = displayMode;
        this.values = optionValues;
        if (selectedPosition == ind) {
            selectedPosition = -1;
        } else {
            selectedPosition = ind;
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    public class ValueViewHolder extends RecyclerView.ViewHolder  {

        FontTextView label;
        AppCompatImageView image;
        LinearLayout container;

        public ValueViewHolder(View view) {
            super(view);
            label = (FontTextView) view.findViewById(R.id.tv_option_values);
            container = (LinearLayout) view.findViewById(R.id.parent);
            image = (AppCompatImageView) view.findViewById(R.id.optionsImage);
            try {
                // fullWidth stretches the whole cell to the parent width; it is fixed at
                // construction, so changing it needs a new adapter.
                if (fullWidth) {
                    // Create a new LayoutParams and set it to the container
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    container.setLayoutParams(params);

                    label.setGravity(0x4);
                }
            } catch (Exception exception) {
                MyApplicationKt.reportException(exception, false);
                exception.printStackTrace();
            }
        }
    }
}
