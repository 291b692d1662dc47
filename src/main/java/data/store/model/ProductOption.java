package data.store.model;

/**
 * A product option with the settings of custom (store-defined) options: how it is entered,
 * whether it is required, its selection limits and whether it changes the price.
 */
public class ProductOption extends Option {

    public enum OptionType {GENERAL_PICKER, CHECK_BOX, TEXT_INPUT, DATE}

    private String productOptionId = "";
    private boolean required = false;
    private boolean dynamicPricing = false;
    private boolean autoSelectOption = false;
    private String placeholder = "";
    private String minSelection;
    private String maxSelection;
    private String additional_info = "";

    public String getProductOptionId() { return productOptionId; }
    public void setProductOptionId(String productOptionId) { this.productOptionId = productOptionId; }

    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }

    /** Selected values add their price (and hidden product) to the line. */
    public boolean isDynamicPricing() { return dynamicPricing; }
    public void setDynamicPricing(boolean dynamicPricing) { this.dynamicPricing = dynamicPricing; }

    public boolean isAutoSelectOption() { return autoSelectOption; }
    public void setAutoSelectOption(boolean autoSelectOption) { this.autoSelectOption = autoSelectOption; }

    public String getPlaceholder() { return placeholder; }
    public void setPlaceholder(String placeholder) { this.placeholder = placeholder == null ? "" : placeholder; }

    public String getMinSelection() { return minSelection; }
    public void setMinSelection(String minSelection) { this.minSelection = minSelection; }
    public String getMaxSelection() { return maxSelection; }
    public void setMaxSelection(String maxSelection) { this.maxSelection = maxSelection; }

    public String getAdditional_info() { return additional_info; }
    public void setAdditional_info(String additionalInfo) { this.additional_info = additionalInfo == null ? "" : additionalInfo; }

    /** How the option is entered, from its type: checkbox, text, date, otherwise a picker. */
    public OptionType getOptionType() {
        String t = type == null ? "" : type.toLowerCase();
        switch (t) {
            case "checkbox":
                return OptionType.CHECK_BOX;
            case "text":
            case "textbox":
            case "textarea":
                return OptionType.TEXT_INPUT;
            case "date":
                return OptionType.DATE;
            default:
                return OptionType.GENERAL_PICKER;
        }
    }
}
