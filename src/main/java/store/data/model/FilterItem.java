package store.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter of a product listing: a list of values to tick ("checkbox"/"radio") or a range to
 * slide ("slider"), with the selection the user made.
 */
public class FilterItem {

    /** A value that can be ticked; alias is what the server expects when set. */
    public static class FilterValue {
        private final String name;
        private final String alias;
        private final int count;
        private boolean selected;

        public FilterValue(String name, String alias, int count, boolean selected) {
            this.name = name;
            this.alias = alias;
            this.count = count;
            this.selected = selected;
        }

        public String getName() { return name; }
        public String getAlias() { return alias; }
        public int getCount() { return count; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
    }

    /** A numeric range and the part of it the user selected. */
    public static class FilterRange {
        private final double min;
        private final double max;
        private double selectedMin;
        private double selectedMax;
        private boolean rangeSelected;

        public FilterRange(double min, double max) {
            this.min = min;
            this.max = max;
            this.selectedMin = min;
            this.selectedMax = max;
        }

        public double getMin() { return min; }
        public double getMax() { return max; }
        public double getSelectedMin() { return selectedMin; }
        public double getSelectedMax() { return selectedMax; }
        public void setSelectedRange(double selectedMin, double selectedMax) {
            this.selectedMin = selectedMin;
            this.selectedMax = selectedMax;
            this.rangeSelected = true;
        }
        public boolean isRangeSelected() { return rangeSelected; }
        public void setRangeSelected(boolean rangeSelected) { this.rangeSelected = rangeSelected; }
    }

    private String filterTitle = "";
    private String filterAlias = "";
    private String type = "checkbox";
    private boolean singleSelectEnabled = false;
    private boolean selected = false;
    private List<FilterValue> filterValues = new ArrayList<>();
    private FilterRange range;

    public String getFilterTitle() { return filterTitle; }
    public void setFilterTitle(String filterTitle) { this.filterTitle = filterTitle; }
    public String getFilterAlias() { return filterAlias; }
    public void setFilterAlias(String filterAlias) { this.filterAlias = filterAlias; }
    /** "slider" for a range, otherwise a list of values. */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isSingleSelectEnabled() { return singleSelectEnabled; }
    public void setSingleSelectEnabled(boolean singleSelectEnabled) { this.singleSelectEnabled = singleSelectEnabled; }
    /** The filter whose values are on screen. */
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public List<FilterValue> getFilterValues() { return filterValues; }
    public FilterRange getRange() { return range; }
    public void setRange(FilterRange range) { this.range = range; }
}
