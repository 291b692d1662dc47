/*
 * Adapts a list of option values to list rows, each showing the value's name and a check icon. The
 * caller supplies the selection. In multi-select mode a row is checked when its position, as a
 * decimal string, is in the selected-id list; otherwise only the row at selectedPosition is
 * checked. updateData swaps values and selection together but notifies no observers, so the caller
 * must trigger the redraw.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualaro.robin.R;
import com.qualaro.widget.other.FontTextView;

import model.OptionValue;
import data.store.model.ProductOption;

import java.util.ArrayList;
import java.util.List;

public class CustomOptionAdapter extends BaseAdapter {

    private List<OptionValue> options = new ArrayList<>();
    private Context context;
    private List<ProductOption> extraItems = new ArrayList<>();
    /**
     * -1 matches no row position, so in single-select mode nothing is checked until updateData
     * sets an index.
     */
    int selectedPosition = -1;
    boolean multiSelect = false;
    private List<String> selectedIds = new ArrayList<>();
    private String checkStyle = "";

    public CustomOptionAdapter(Context context, List<OptionValue> options, Boolean multiSelected, List<String> selectedIds, List<ProductOption> extraProductOptions, String style) {
        this.context = context;
        this.options = options;
        this.multiSelect = multiSelected;
        this.extraItems = extraProductOptions;
        this.selectedIds = selectedIds;
        this.checkStyle = style;
    }

    /**
     * The "checkbox" style, compared case-insensitively, shows a filled or empty box; any other
     * style shows a green tick when checked and a transparent drawable when not. A null style
     * throws, and the catch only logs it, leaving the recycled row's previous icon in place.
     */
    private void updateCheckIcon(RepeatViewHolder holder, String style, boolean isChecked) {
        try {
            if (style.equalsIgnoreCase("checkbox")) {
                if (isChecked) {
                    holder.checkIcon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_check_box_24));
                } else {
                    holder.checkIcon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_check_box_outline_blank_24));
                }
            } else {
                if (isChecked) {
                    holder.checkIcon.setImageDrawable(context.getDrawable(R.drawable.ic_done_green));
                } else {

                    holder.checkIcon.setImageDrawable(context.getDrawable(R.color.transparent));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Replaces the list references by assignment, so later edits by the caller to these lists show
     * up here; getCount reads the new list at once.
     */
    public void updateData(List<OptionValue> optionValues, int ind, List<String> selected) {
        options = optionValues;
        selectedPosition = ind;
        selectedIds = selected;

    }

    @Override
    public int getCount() {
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

    class RepeatViewHolder {
        FontTextView label;
        ImageView checkIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RepeatViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A row is inflated only when no recycled view is offered; a recycled row carries its
        // holder in the view tag, so the findViewById lookups run once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_option_repeatlist, null);
            holder = new RepeatViewHolder();

            holder.label = (FontTextView) convertView.findViewById(R.id.custom_txt);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.image_icon);

            convertView.setTag(holder);
        } else {
            holder = (RepeatViewHolder) convertView.getTag();
        }

        holder.label.setText(options.get(position).getName());

        if (multiSelect) {
            // Positions are matched as strings: row 3 is checked only if the list holds "3".
            if (selectedIds.contains("" + position)) {
                updateCheckIcon(holder, checkStyle, true);
            } else {
                updateCheckIcon(holder, checkStyle, false);
            }
        } else {
            if (position == selectedPosition) {
                updateCheckIcon(holder, checkStyle, true);
            } else {
                updateCheckIcon(holder, checkStyle, false);
            }
        }


        return convertView;
    }


}
