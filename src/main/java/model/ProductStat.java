package model;

import java.io.Serializable;

/**
 * A row of the product analytics tabs: a product key (id, search keyword) with its count, or a
 * product label and handle with theirs.
 */
public class ProductStat implements Serializable {

    private final String key;
    private final int docCount;
    private final String label;
    private final int labelDocCount;
    private final String handle;
    private final int handleDocCount;

    public ProductStat(String key, int docCount, String label, int labelDocCount, String handle, int handleDocCount) {
        this.key = key;
        this.docCount = docCount;
        this.label = label;
        this.labelDocCount = labelDocCount;
        this.handle = handle;
        this.handleDocCount = handleDocCount;
    }

    public String getKey() { return key; }
    public int getDocCount() { return docCount; }
    public String getLabel() { return label; }
    public int getLabelDocCount() { return labelDocCount; }
    public String getHandle() { return handle; }
    public int getHandleDocCount() { return handleDocCount; }
}
