package com.qualaro.robin.adapters;

import android.content.Context;

import app.data.model.CollectionItem;

import java.util.List;

/**
 * Collections suggested while typing a search; a row shows the collection title.
 */
public class CollectionSearchAdapter extends SearchTextAdapter<CollectionItem> {

    public CollectionSearchAdapter(Context context, List<CollectionItem> items) {
        super(context, items);
    }

    /** The search screen's name for setItems. */
    public void setCollections(List<CollectionItem> items) {
        setItems(items);
    }

    @Override
    String textOf(CollectionItem item) {
        return item.getTitle();
    }
}
