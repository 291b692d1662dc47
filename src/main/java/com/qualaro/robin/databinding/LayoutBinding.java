package com.qualaro.robin.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * What the app's hand-written bindings share: the root tagged as bound, and a rebind after each
 * change of a variable, done by bindViews.
 */
public abstract class LayoutBinding extends ViewDataBinding {

    private boolean dirty = true;

    protected LayoutBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }

    /** Shows the variables' current values in the views. */
    protected abstract void bindViews();

    @Override
    protected final void executeBindings() {
        dirty = false;
        bindViews();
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
