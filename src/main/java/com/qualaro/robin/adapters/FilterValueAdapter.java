/*
 * Feeds the value list of the open filter, which takes one of two shapes chosen by isRange: a
 * single range row when the type is "slider" and a range is set, otherwise one check-box row per
 * value. setValues replaces this state without notifying, so the caller refreshes the view. User
 * changes go out only through FilterValueListener. A released range is also written back into the
 * FilterRange, but ticks leave the FilterValue objects unchanged.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualaro.robin.R;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StoreUiHelper;

import store.data.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of the open filter. A "slider" filter is one row with a bar for each end of its
 * range; releasing a bar reports the range as "min:max". Other filters list their values with a
 * check box each; a tick is reported with the value's position.
 */
public class FilterValueAdapter extends BaseAdapter {

    public interface FilterValueListener {
        void onRangeSelected(int position, String price, String filterTitle, FilterItem.FilterRange range);

        void onValueChecked(int position, boolean isChecked);
    }

    /**
     * Both bars run from 0 to STEPS, which cuts the range into 100 equal parts. valueAt and
     * progressOf convert between a bar position and a value.
     */
    private static final int STEPS = 100;
    private final Context context;
    private List<FilterItem.FilterValue> values = new ArrayList<>();
    private boolean isPrice;
    private FilterItem.FilterRange range;
    private String filterType = "";
    private FilterValueListener listener;

    public FilterValueAdapter(Context context) {
        this.context = context;
    }

    public void setValues(List<FilterItem.FilterValue> values, boolean isPrice, FilterItem.FilterRange range, String filterType) {
        this.values = values == null ? new ArrayList<FilterItem.FilterValue>() : values;
        this.isPrice = isPrice;
        this.range = range;
        this.filterType = filterType == null ? "" : filterType;
    }

    public void setValueListener(FilterValueListener listener) {
        this.listener = listener;
    }

    private boolean isRange() {
        return "slider".equals(filterType) && range != null;
    }

    @Override
    public int getCount() {
        // A slider shows exactly one row, whatever the value list holds.
        return isRange() ? 1 : values.size();
    }

    @Override
    public Object getItem(int position) {
        return isRange() ? range : values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep a recycled range row from being handed to a check-box row, and the
        // other way round.
        return isRange() ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (isRange()) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_filter_range, parent, false);
            }
            bindRange(convertView);
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_filter_value, parent, false);
        }
        FilterItem.FilterValue value = values.get(position);
        CheckBox check = convertView.findViewById(R.id.filter_value_check);
        // The old listener is cleared before setChecked. A recycled row still carries the previous
        // value's listener, and setting its state would report a tick nobody made.
        check.setOnCheckedChangeListener(null);
        check.setText(value.getCount() > 0 ? value.getName() + " (" + value.getCount() + ")" : value.getName());
        check.setChecked(value.isSelected());
        check.setOnCheckedChangeListener((button, isChecked) -> {
            if (listener != null) listener.onValueChecked(position, isChecked);
        });
        return convertView;
    }

    private double valueAt(int progress) {
        // Maps a bar position to a value linearly: with min 10, max 50 and progress 25, 10 + 40 *
        // 25 / 100 = 20.
        return range.getMin() + (range.getMax() - range.getMin()) * progress / STEPS;
    }

    private int progressOf(double value) {
        double span = range.getMax() - range.getMin();
        // The inverse of valueAt, rounded to the nearest step: with min 10, max 50 and value 20,
        // (20 - 10) * 100 / 40 = 25. A range with no width puts the bar at 0 instead of dividing
        // by zero.
        return span <= 0 ? 0 : (int) Math.round((value - range.getMin()) * STEPS / span);
    }

    private String label(double value) {
        return isPrice ? PriceFormatter.formatPrice((float) value) : String.valueOf(StoreUiHelper.roundFloat((float) value, 2));
    }

    private void bindRange(View row) {
        final TextView text = row.findViewById(R.id.range_text);
        final SeekBar minBar = row.findViewById(R.id.range_min);
        final SeekBar maxBar = row.findViewById(R.id.range_max);
        minBar.setOnSeekBarChangeListener(null);
        maxBar.setOnSeekBarChangeListener(null);
        minBar.setMax(STEPS);
        maxBar.setMax(STEPS);
        minBar.setProgress(progressOf(range.getSelectedMin()));
        maxBar.setProgress(progressOf(range.getSelectedMax()));
        text.setText(label(range.getSelectedMin()) + " - " + label(range.getSelectedMax()));
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The two ends may not cross.
                if (bar == minBar && progress > maxBar.getProgress()) bar.setProgress(maxBar.getProgress());
                // The max bar likewise snaps back up to the min bar. The text then shows the
                // values at both current bar positions.
                if (bar == maxBar && progress < minBar.getProgress()) bar.setProgress(minBar.getProgress());
                text.setText(label(valueAt(minBar.getProgress())) + " - " + label(valueAt(maxBar.getProgress())));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only the release commits: it writes the range's selection and reports it, while
                // dragging just updates the text.
                double min = valueAt(minBar.getProgress());
                double max = valueAt(maxBar.getProgress());
                range.setSelectedRange(min, max);
                if (listener != null) {
                    // The reported string is both ends rounded to two places and joined by a
                    // colon, min first.
                    String price = StoreUiHelper.roundFloat((float) min, 2) + ":" + StoreUiHelper.roundFloat((float) max, 2);
                    // Position 0 and an empty title are always passed here; the changed range
                    // itself goes as the last argument.
                    listener.onRangeSelected(0, price, "", range);
                }
            }
        };
        minBar.setOnSeekBarChangeListener(barListener);
        maxBar.setOnSeekBarChangeListener(barListener);
    }
}
