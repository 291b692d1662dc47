package com.qualaro.widget.addon.banner;

import android.content.Context;

import com.qualaro.widget.dynamic.banner.BannerWidget;

import model.ActionItem;

import org.json.JSONObject;

import java.util.List;

/**
 * The banner add-on of the product page: the banners full width, the placeholder colour behind
 * each while it loads.
 */
public class BannerRecyclerView extends BannerWidget {

    public BannerRecyclerView(Context context) {
        super(context);
    }

    public void setBanners(List<ActionItem> items, JSONObject config, int placeholderColorRes) {
        setPlaceholderColor(placeholderColorRes);
        setData(items, config, getResources().getDisplayMetrics().widthPixels);
    }
}
