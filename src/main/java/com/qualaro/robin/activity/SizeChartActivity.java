/*
 * Displays a size chart page in a WebView, loading the URL from the "sizeChartUrl" intent extra
 * with an Authorization header built from that URL. A progress bar stays visible until the page
 * reports 100 percent. onResume resumes the WebView and its timers and records the screen view.
 */
package com.qualaro.robin.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class SizeChartActivity extends LocalizationActivity {
    WebView sizeChartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_chart);

        sizeChartView = (WebView) findViewById(R.id.sizechart_view);

        RelativeLayout activityLayout = (RelativeLayout) findViewById(R.id.activity_size_chart);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        activityLayout.setBackgroundColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));

        // Read once and reused for both the token and loadUrl, so the signed URL and the loaded
        // URL always match.
        final String sizeChartURL = getIntent().getStringExtra("sizeChartUrl");

        // Pinch zoom works, but no on-screen zoom buttons are drawn.
        sizeChartView.getSettings().setBuiltInZoomControls(true);
        sizeChartView.getSettings().setDisplayZoomControls(false);
        sizeChartView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the final progress value hides the bar, and nothing shows it again for
                // later navigation within the page.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        sizeChartView.getSettings().setJavaScriptEnabled(true);

        Map<String, String> headers = new HashMap<>();
        try {
            // The token is built from the same URL and the GET method that loadUrl uses; if
            // building it throws, the error is reported and the page loads with an empty header
            // map.
            headers.put("Authorization", StoreUiHelper.createBearerToken(sizeChartURL, "GET"));
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        sizeChartView.loadUrl(sizeChartURL, headers);

        // Runs after loadUrl and only styles the bar and installs the close button; the title text
        // is left as the layout defines it.
        setupToolbar();
    }

    private void setupToolbar() {

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tvTitle = (FontTextView) findViewById(R.id.text_view_toolbar_title);
        try {
            setSupportActionBar(mToolbar);
            tvTitle.setTextColor(getResources().getColor(R.color.primary_text_color));
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }


        mToolbar.setNavigationIcon(R.mipmap.ic_close_small);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        StoreUiHelper.setStatusBarColor(this, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Size Chart Page", this);
        try {
            // resumeTimers acts on every WebView in the process, not only this one.
            sizeChartView.onResume();
            sizeChartView.resumeTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
