/*
 * Holds the replay screen's views, each looked up once by id in the constructor, and two
 * variables: the fragment and the products adapter. Both variables arrive through their setters or
 * through setVariable by BR id, and each setter stores its value and calls invalidateAll.
 * bindViews then reads the stored values. With a fragment set, it writes the name and viewer
 * count, both read from ReplayLiveVideoFragment's static fields rather than from the instance, and
 * wires the close button to that instance. The adapter goes to the list whether or not a fragment
 * is set.
 */
package com.qualaro.robin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.BR;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.adapter.ReplayProductListAdapter;
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.fragment.ReplayLiveVideoFragment;

/**
 * Binding of fragment_replay_live_video: the replay's name and viewer count, the close button
 * (it asks the fragment to close) and the products list with its adapter.
 */
public class ReplayLiveVideoBinding extends LayoutBinding {

    public final FrameLayout replayVideoContainer;
    public final TextView replayVideoName;
    public final TextView replayViewerCount;
    public final ImageView replayClose;
    public final RecyclerView replayProductsList;

    private ReplayLiveVideoFragment mReplayLiveVideoFragment;
    private ReplayProductListAdapter mReplayProductListAdapter;

    /**
     * An id missing from the inflated layout leaves its field null.
     */
    public ReplayLiveVideoBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        replayVideoContainer = root.findViewById(R.id.replay_video_container);
        replayVideoName = root.findViewById(R.id.replay_video_name);
        replayViewerCount = root.findViewById(R.id.replay_viewer_count);
        replayClose = root.findViewById(R.id.replay_close);
        replayProductsList = root.findViewById(R.id.replay_products_list);
    }

    public static ReplayLiveVideoBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_replay_live_video, root, attachToRoot);
    }

    public static ReplayLiveVideoBinding bind(View view) {
        return DataBindingUtil.bind(view);
    }

    public ReplayLiveVideoFragment getReplayLiveVideoFragment() {
        return mReplayLiveVideoFragment;
    }

    public void setReplayLiveVideoFragment(ReplayLiveVideoFragment replayLiveVideoFragment) {
        mReplayLiveVideoFragment = replayLiveVideoFragment;
        invalidateAll();
    }

    public ReplayProductListAdapter getReplayProductListAdapter() {
        return mReplayProductListAdapter;
    }

    public void setReplayProductListAdapter(ReplayProductListAdapter replayProductListAdapter) {
        mReplayProductListAdapter = replayProductListAdapter;
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Unknown ids answer false, so the caller knows the variable was not taken. A value of the
        // wrong type for a known id fails the cast with ClassCastException.
        if (variableId == BR.replayLiveVideoFragment) {
            setReplayLiveVideoFragment((ReplayLiveVideoFragment) variable);
        } else if (variableId == BR.replayProductListAdapter) {
            setReplayProductListAdapter((ReplayProductListAdapter) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void bindViews() {
        final ReplayLiveVideoFragment fragment = mReplayLiveVideoFragment;
        // Without a fragment, the texts and the close listener stay as they were. A binding that
        // got only the adapter still shows its list.
        if (fragment != null) {
            replayVideoName.setText(ReplayLiveVideoFragment.liveVideoName);
            replayViewerCount.setText(ReplayLiveVideoFragment.viewerCount);
            replayClose.setOnClickListener(v -> fragment.close());
        }
        // The adapter is set only when it differs, so a rebind with the same adapter doesn't make
        // the RecyclerView drop and recreate its rows. A null field clears an adapter that was set
        // before.
        if (replayProductsList.getAdapter() != mReplayProductListAdapter) {
            replayProductsList.setAdapter(mReplayProductListAdapter);
        }
    }
}
