package com.qualaro.widget.dynamic.productrow;

import app.core.model.ProductCollection;
import app.core.model.Widget;

import java.util.List;

/**
 * What a ProductRow was built from: its collections, the widget and the screen width.
 */
public class ProductRowInfo {

    public final List<ProductCollection> collections;
    public final Widget widget;
    public final int screenWidth;

    public ProductRowInfo(List<ProductCollection> collections, Widget widget, int screenWidth) {
        this.collections = collections;
        this.widget = widget;
        this.screenWidth = screenWidth;
    }
}
