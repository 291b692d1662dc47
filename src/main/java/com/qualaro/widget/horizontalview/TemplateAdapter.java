/*
 * Binds action items to tiles made of an image, an optional title and an optional HTML overlay,
 * all shaped by keys in the store's add-on JSON config. onBindViewHolder runs in two guarded
 * stages: title, padding and image first, then the overlay. A failure in the first stage reports
 * the error and returns, so that row's overlay keeps whatever state it had.
 */
package com.qualaro.widget.horizontalview;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.other.AspectRatioImageView;
import com.qualaro.widget.other.FontTextView;

import model.ActionItem;
import app.core.model.AppConfig;
import model.StoreConfig;

import java.util.List;

import org.json.JSONException;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

    public class TemplateViewHolder extends RecyclerView.ViewHolder {
        FontTextView titleView;
        AspectRatioImageView productImage;
        WebView overlayView;
        Boolean imageLoaded = false;
        RelativeLayout parentLayout;

        public TemplateViewHolder(View view) {
            super(view);
            titleView = (FontTextView) view.findViewById(R.id.product_text);
            productImage = (AspectRatioImageView) view.findViewById(R.id.product_image);
            parentLayout = (RelativeLayout) view.findViewById(R.id.parent);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.container_layout);
            overlayView = (WebView) view.findViewById(R.id.webviewHorizontalList);
        }

    }

    private List<ActionItem> items;
    Context context;
    private StoreConfig appConfig;
    /**
     * Holds the template read by the latest bind; each overlay bind reassigns it before use.
     */
    private String overlayTemplate = "";

    public TemplateAdapter(Context context, StoreConfig appConfig, List<ActionItem> items) {
        this.items = items;
        this.context = context;
        this.appConfig = appConfig;
    }

    /**
     * Converts with the system density, rounding to nearest: 100dp at density 2 gives 200 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density) + 0.5f);
        return px;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.template_dynamic_horizontallist, viewGroup, false);
        TemplateViewHolder vh = new TemplateViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder viewHolder, int position) {

        ActionItem actionItem = items.get(position);
        try {
            // When showTitle is missing, the title is hidden; when it is present but false, the
            // title's visibility is left as inflated or recycled.
            if (appConfig.getAddOnConfig().has("showTitle")) {
                if (appConfig.getAddOnConfig().getBoolean("showTitle")) {
                    // Set text information
                    if (actionItem.getName() != null) {
                        viewHolder.titleView.setText(actionItem.getName());
                        viewHolder.titleView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.titleView.setVisibility(View.GONE);

                    }
                    if (appConfig.getAddOnConfig().has("fontSize")) {
                        // fontSize is stored as a string and parsed, so "14" gives 14sp. When
                        // fontSize is present, fontType must be too, or getString throws and the
                        // whole first stage is abandoned.
                        int varFontSize = Integer.parseInt(appConfig.getAddOnConfig().getString("fontSize"));
                        viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, varFontSize);
                        if (appConfig.getAddOnConfig().getString("fontType").equals("bold"))
                            viewHolder.titleView.setTypeface(AppConfig.TYPEFACE_BOLD);
                    }
                    if (appConfig.getAddOnConfig().has("fontColor")) {
                        viewHolder.titleView.setTextColor(Color.parseColor(appConfig.getAddOnConfig().getString("fontColor")));
                        // textWidth is read alongside fontColor and converted to pixels, so 80dp
                        // at density 2 is 160 px; the width is written into the existing layout
                        // params.
                        int desiredWidthDp = appConfig.getAddOnConfig().getInt("textWidth");
                        ViewGroup.LayoutParams params = viewHolder.titleView.getLayoutParams();
                        int desiredWidthPx = dpToPx(desiredWidthDp);
                        params.width = desiredWidthPx;
                    }

                }
            } else {
                viewHolder.titleView.setVisibility(View.GONE);
            }
            if (appConfig.getAddOnConfig().has("padding")) {
                // The same padding goes to the top and right only; left and bottom are set to
                // zero.
                int varPadding = Integer.parseInt(appConfig.getAddOnConfig().getString("padding"));
                viewHolder.parentLayout.setPadding(0, StoreUiHelper.dpToPx(varPadding), StoreUiHelper.dpToPx(varPadding), 0);
            }


            if (actionItem.getImageUrl() != null) {
                // The image is sized and loaded only while the holder's imageLoaded flag is false.
                if (!viewHolder.imageLoaded) {
                    // The defaults are 100dp and 1.5 unless imageWidth or aspectRatio is set; at
                    // density 2 the default width becomes 200 px.
                    int widthDP = 100;
                    float aspectRatio = 1.5f;
                    if (appConfig.getAddOnConfig().has("imageWidth")) {
                        widthDP = appConfig.getAddOnConfig().getInt("imageWidth");
                    }
                    if (appConfig.getAddOnConfig().has("aspectRatio")) {
                        aspectRatio = (float) appConfig.getAddOnConfig().getDouble("aspectRatio");
                    }
                    viewHolder.productImage.getLayoutParams().width = dpToPx(widthDP);
                    viewHolder.productImage.requestLayout();
                    viewHolder.productImage.setAspectRatioEnabled(true);
                    viewHolder.productImage.setAspectRatio(aspectRatio);
                    RequestOptions options = null;
                    // A random color placeholder is used only when hide_color_placeholder exists
                    // and is false; when the key is true or missing, the placeholder is
                    // transparent. All three paths load with DiskCacheStrategy.ALL, high priority
                    // and a cross-fade.
                    if(appConfig.getAddOnConfig().has("hide_color_placeholder")){
                        if(!appConfig.getAddOnConfig().getBoolean("hide_color_placeholder")){
                            options = new RequestOptions()
                                    .placeholder(StoreUiHelper.getRandomColorRes())
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH);
                            Glide.with(context)
                                    .load(actionItem.getImageUrl())
                                    .transition(withCrossFade())
                                    .apply(options)
                                    .into(viewHolder.productImage);
                        }else{
                            options = new RequestOptions()
                                    .placeholder(R.color.transparent)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH);
                            Glide.with(context)
                                    .load(actionItem.getImageUrl())
                                    .transition(withCrossFade())
                                    .apply(options)
                                    .into(viewHolder.productImage);
                        }

                    }else{
                        options = new RequestOptions()
                                .placeholder(R.color.transparent)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH);
                        Glide.with(context)
                                .load(actionItem.getImageUrl())
                                .transition(withCrossFade())
                                .apply(options)
                                .into(viewHolder.productImage);

                    }

                }
            }
        } catch (JSONException jex) {
            // Both handlers report the error without rethrowing and return, skipping the overlay
            // stage for this row.
            MyApplicationKt.reportException(jex, false);

            jex.printStackTrace();
            return;
        } catch (Exception exception) {
            MyApplicationKt.reportException(exception, false);

            exception.printStackTrace();
            return;
        }
        try {
            // The overlay shows only when the config has overlay_template and the item has an
            // overlay string; an empty template hides it as well.
            if (appConfig.getAddOnConfig().has("overlay_template") && items.get(position).getOverlayString() != null) {
                overlayTemplate = appConfig.getAddOnConfig().getString("overlay_template");

                if (overlayTemplate.isEmpty()) {
                    viewHolder.overlayView.setVisibility(View.GONE);
                } else {
                    viewHolder.overlayView.setVisibility(View.VISIBLE);
                    // Color 0 is fully transparent, so the image beneath shows wherever the HTML
                    // draws nothing.
                    viewHolder.overlayView.setBackgroundColor(0);
                    viewHolder.overlayView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    if (items.get(position).getOverlayString() != null) {
                        // The item's overlay string and the template are passed to
                        // replacePlaceholders to build the HTML. That HTML is loaded with no base
                        // URL, so relative links in it have nothing to resolve against.
                        String customPopHtml = StoreUiHelper.replacePlaceholders(items.get(position).getOverlayString(), overlayTemplate);
                        viewHolder.overlayView.loadDataWithBaseURL(null, customPopHtml, "text/html", "utf-8", null);
                    }
                    // The text auto-sizing layout algorithm exists only from KitKat on, so older
                    // devices skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        viewHolder.overlayView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                    }

                }
            } else {
                viewHolder.overlayView.setVisibility(View.GONE);
            }

        } catch (Exception exception) {
            MyApplicationKt.reportException(exception, false);

            exception.printStackTrace();
            // On any overlay failure the overlay is hidden rather than left showing an earlier
            // row's content.
            viewHolder.overlayView.setVisibility(View.GONE);

        }

    }

    @Override
    public int getItemCount() {
        // The count reads the list given at construction; there is no setter, so new items need a
        // new adapter.
        return items.size();
    }
}
