package com.qualaro.integrations.agora.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.R;

/**
 * The store's own live video sale, opened from the client profile. No video SDK runs here, so
 * nothing is streamed from the camera: it shows the current sale's name, viewers and products
 * (AudienceLiveVideoFragment).
 */
public class AgoraLiveBroadcastActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audience_live_video);
    }
}
