package com.qualaro.robin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.BR;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.adapter.ReplayProductListAdapter;
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.fragment.ReplayLiveVideoFragment;

/**
 * Binding of fragment_replay_live_video: the replay's name and viewer count, the close button
 * (it asks the fragment to close) and the products list with its adapter.
 */
public class ReplayLiveVideoBinding extends ViewDataBinding {

    public final FrameLayout replayVideoContainer;
    public final TextView replayVideoName;
    public final TextView replayViewerCount;
    public final ImageView replayClose;
    public final RecyclerView replayProductsList;

    private ReplayLiveVideoFragment mReplayLiveVideoFragment;
    private ReplayProductListAdapter mReplayProductListAdapter;
    private boolean dirty = true;

    public ReplayLiveVideoBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        replayVideoContainer = root.findViewById(R.id.replay_video_container);
        replayVideoName = root.findViewById(R.id.replay_video_name);
        replayViewerCount = root.findViewById(R.id.replay_viewer_count);
        replayClose = root.findViewById(R.id.replay_close);
        replayProductsList = root.findViewById(R.id.replay_products_list);
        root.setTag(null);
        setRootTag(root);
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
    protected void executeBindings() {
        dirty = false;
        final ReplayLiveVideoFragment fragment = mReplayLiveVideoFragment;
        if (fragment != null) {
            replayVideoName.setText(ReplayLiveVideoFragment.liveVideoName);
            replayViewerCount.setText(ReplayLiveVideoFragment.viewerCount);
            replayClose.setOnClickListener(v -> fragment.close());
        }
        if (replayProductsList.getAdapter() != mReplayProductListAdapter) {
            replayProductsList.setAdapter(mReplayProductListAdapter);
        }
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
