package data.store.model;

import java.util.ArrayList;
import java.util.List;

import model.OptionValue;

/**
 * A choice a product offers (Shopify option such as "Size", or a custom option). A plain option
 * holds one selected value; a checkbox option keeps a list of selected values.
 */
public class Option {

    protected String name = "";
    protected String type = "";
    protected boolean optional = false;
    protected boolean customOption = false;
    protected List<OptionValue> optionValues = new ArrayList<>();
    protected OptionValue selectedOptionValue;
    protected List<OptionValue> selectedOptionValues = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** "dropdown", "checkbox", "text", "date"... as the store defines it; "" for variant options. */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public Boolean getOptional() { return optional; }
    public void setOptional(boolean optional) { this.optional = optional; }

    public boolean isCustomOption() { return customOption; }
    public void setCustomOption(boolean customOption) { this.customOption = customOption; }

    public List<OptionValue> getOptionValues() { return optionValues; }
    public void setOptionValues(List<OptionValue> optionValues) { this.optionValues = optionValues; }
    public void addOptionValue(OptionValue value) { optionValues.add(value); }

    public OptionValue getSelectedOptionValue() { return selectedOptionValue; }
    public void setSelectedOptionValue(OptionValue value) { this.selectedOptionValue = value; }

    public List<OptionValue> getSelectedOptionValues() { return selectedOptionValues; }

    /** Checkbox selection: a tap on a selected value unselects it, on another value adds it. */
    public void addOrRemoveSelectedOptionValue(OptionValue value) {
        if (!selectedOptionValues.remove(value)) {
            selectedOptionValues.add(value);
        }
    }
}
