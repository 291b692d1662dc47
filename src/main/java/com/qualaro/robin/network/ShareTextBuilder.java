package com.qualaro.robin.network;

import android.content.Context;

import com.qualaro.robin.R;

import app.core.model.AppConfig;
import app.data.model.Product;

/** The text a product is shared with: "Check out <name> on <app>! <link>". */
public class ShareTextBuilder {

    public static String build(Product product, Context context) {
        String link = product.getProductURL();
        if (link == null || link.isEmpty()) {
            link = AppConfig.STORE_URL + "/products/" + product.handle;
        }
        return context.getResources().getString(R.string.check_out_text)
                + product.getName() + " on " + AppConfig.APP_NAME + "! " + link;
    }
}
