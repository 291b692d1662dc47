package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualaro.robin.R;
import com.qualaro.utils.NavigationUtils;

import app.store.model.GatewayItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The payment gateways offered for a pushed order, logo and name. Tapping one opens its payment
 * page for the order in the in-app browser.
 */
public class GatewayAdapter extends BaseAdapter {

    private final Context context;
    private final List<GatewayItem> gateways;

    public GatewayAdapter(Context context, List<GatewayItem> gateways) {
        this.context = context;
        this.gateways = gateways == null ? new ArrayList<GatewayItem>() : gateways;
    }

    /** The gateway's page for the order: its path under the base gateway address, with the order id. */
    static String paymentUrl(GatewayItem gateway) {
        String url = gateway.getBaseGatewayUrl() + gateway.getPath();
        return url + (url.contains("?") ? "&" : "?") + "orderid=" + gateway.getOrderId();
    }

    @Override
    public int getCount() {
        return gateways.size();
    }

    @Override
    public Object getItem(int position) {
        return gateways.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_image_text, parent, false);
        }
        final GatewayItem gateway = gateways.get(position);
        ((TextView) convertView.findViewById(R.id.item_text)).setText(gateway.getName());
        Glide.with(context).load(gateway.getLogoUrl()).into((ImageView) convertView.findViewById(R.id.item_image));
        convertView.setOnClickListener(v ->
                NavigationUtils.openBrowser(URI.create(paymentUrl(gateway)), gateway.getName(), context, "Payment Gateway"));
        return convertView;
    }
}
