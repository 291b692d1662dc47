package com.qualaro.widget.dynamic.video;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import java.util.Collections;
import java.util.List;

/**
 * One video of a video banner: a muted player looping the video, prepared at once, and the index
 * of the page widget it belongs to (its position).
 */
public class VideoItem {

    /** The item's player; stop(true) also drops the media items, which prepare sets again. */
    public static class VideoPlayer extends ForwardingPlayer {
        VideoPlayer(Player player) {
            super(player);
        }

        public void stop(boolean reset) {
            stop();
            if (reset) clearMediaItems();
        }
    }

    private final List<MediaItem> mediaItems;
    private final VideoPlayer player;
    private int position;

    public VideoItem(String url, Context context) {
        mediaItems = Collections.singletonList(MediaItem.fromUri(url == null ? "" : url));
        ExoPlayer exoPlayer = new ExoPlayer.Builder(context).build();
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        exoPlayer.setVolume(0f);
        exoPlayer.setMediaItems(mediaItems);
        exoPlayer.prepare();
        player = new VideoPlayer(exoPlayer);
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
