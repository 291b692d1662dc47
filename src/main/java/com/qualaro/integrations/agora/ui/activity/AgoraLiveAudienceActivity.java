package com.qualaro.integrations.agora.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.R;

/**
 * The live video sale for its audience in the older design. No video SDK runs here, so it shows
 * what the newer design shows without the stream: the sale's name, viewers and products
 * (AudienceLiveVideoFragment).
 */
public class AgoraLiveAudienceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audience_live_video);
    }
}
