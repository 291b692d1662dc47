/*
 * Builds the ViewPager pages of a product gallery, one per media entry. An entry with a non-empty
 * video_src becomes a PlayerView backed by a newly built and prepared ExoPlayer; any other entry
 * becomes an ImageView that Glide fills from its url. Each page view is added to the container and
 * also returned as the page key, which is why isViewFromObject compares by identity. When a video
 * page is made, the listener, if already set, receives a map holding only that page's position and
 * view, and the pager's destroyItem releases that page's player.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;

import app.data.model.Product;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * The product page gallery: a page per image, or a player for a video entry. Each player made is
 * handed to the PlayerViewsListener, keyed by page, so the screen can pause them.
 */
public class ProductImageAdapter extends PagerAdapter {

    /**
     * Receives one single-entry map per video page built, so a caller that wants every player must
     * merge the maps itself.
     */
    public interface PlayerViewsListener {
        void onPlayerViews(HashMap<Integer, PlayerView> newViews);
    }

    private final Context context;
    private final Product product;
    private final List<Product.Media> media;
    private PlayerViewsListener playerViewsListener;

    public ProductImageAdapter(Context context, Product product, List<Product.Media> media, JSONObject labels) {
        this.context = context;
        this.product = product;
        this.media = media;
    }

    public void setPlayerViewsListener(PlayerViewsListener listener) {
        this.playerViewsListener = listener;
    }

    @Override
    public int getCount() {
        // A null media list gives an empty pager rather than failing.
        return media == null ? 0 : media.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Product.Media item = media.get(position);
        View page;
        // A null or empty video_src counts as an image entry, so an entry with both a video and an
        // url shows the video.
        if (item.video_src != null && !item.video_src.isEmpty()) {
            PlayerView playerView = new PlayerView(context);
            ExoPlayer player = new ExoPlayer.Builder(context).build();
            player.setMediaItem(MediaItem.fromUri(item.video_src));
            player.prepare();
            playerView.setPlayer(player);
            HashMap<Integer, PlayerView> views = new HashMap<>();
            views.put(position, playerView);
            // A listener set after this page is built never hears of it.
            if (playerViewsListener != null) playerViewsListener.onPlayerViews(views);
            page = playerView;
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(product == null ? null : product.getName());
            Glide.with(context).load(item.url).into(image);
            page = image;
        }
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only video pages hold a player; releasing it when the pager drops the page frees the
        // player's resources.
        if (object instanceof PlayerView && ((PlayerView) object).getPlayer() != null) {
            ((PlayerView) object).getPlayer().release();
        }
        container.removeView((View) object);
    }
}
