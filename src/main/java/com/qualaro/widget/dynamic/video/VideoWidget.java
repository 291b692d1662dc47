package com.qualaro.widget.dynamic.video;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import model.ActionItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A video banner widget: each action item's video (its VideoItem player) full width, as high as
 * its aspect ratio (width / height, 16:9 by default) asks. A tap reports the item; its player
 * starting or stopping is reported too.
 */
public class VideoWidget extends LinearLayout {

    public interface Listener {
        void onVideoPlay(int position);

        void onVideoPause(int position);

        void onItemClicked(int position);
    }

    private Listener listener;

    private final List<Player> boundPlayers = new ArrayList<>();
    private final List<Player.Listener> boundPlayerListeners = new ArrayList<>();

    public VideoWidget(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnBlogClickListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * videoItems holds the players of this widget's items, in item order; allVideoItems (every
     * video widget's players) is the page's, for playing one widget at a time.
     */
    public void setData(List<ActionItem> items, JSONObject config, int screenWidth, Fragment fragment,
                        List<VideoItem> videoItems, List<VideoItem> allVideoItems) {
        removeAllViews();
        for (int j = 0; j < boundPlayers.size(); j++) {
            boundPlayers.get(j).removeListener(boundPlayerListeners.get(j));
        }
        boundPlayers.clear();
        boundPlayerListeners.clear();
        for (int i = 0; i < items.size() && i < videoItems.size(); i++) {
            final int position = i;
            double ratio = items.get(i).getAspectRatio() > 0 ? items.get(i).getAspectRatio() : 16.0 / 9.0;
            PlayerView playerView = new PlayerView(getContext());
            playerView.setUseController(false);
            playerView.setPlayer(videoItems.get(i).getPlayer());
            Player.Listener playerListener = new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (listener == null) return;
                    if (isPlaying) listener.onVideoPlay(position);
                    else listener.onVideoPause(position);
                }
            };
            videoItems.get(i).getPlayer().addListener(playerListener);
            boundPlayers.add(videoItems.get(i).getPlayer());
            boundPlayerListeners.add(playerListener);
            playerView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClicked(position);
            });
            addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (screenWidth / ratio)));
        }
    }
}
