/*
 * Rebuilds every row from scratch on each setAddresses call, binding each address and wiring its
 * radio button, edit and delete buttons to the listener for that row's index. The selected index
 * lives in this view and survives rebuilds; it is cleared only when it falls outside the new list.
 * Whether the radio buttons show depends on the selection listener at build time, so listeners
 * should be set before setAddresses.
 */
package com.qualaro.widget.verticallist.address;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.presentation.address.adapter.AddressListAdapter;

import app.core.model.Address;

import java.util.List;

/**
 * The address book as rows: name, address and phone. When choosing an address, a tap marks the
 * row and tells the selection listener; with edit buttons shown, each row's edit and delete go to
 * their listeners, by row.
 */
public class AddressListView extends LinearLayout {

    public interface AddressListener {
        void onAddressSelected(int position);

        void onEditClicked(int position);

        void onDeleteClicked(int position);
    }

    /**
     * All three fields use the one interface, but each is only ever called through its own method.
     */
    private AddressListener selectedListener, editListener, deleteListener;
    private int selectedPosition = -1;

    public AddressListView(Context context) {
        this(context, null);
    }

    public AddressListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnAddressSelectedListener(AddressListener listener) {
        selectedListener = listener;
    }

    public void setOnEditButtonClickedListener(AddressListener listener) {
        editListener = listener;
    }

    public void setOnDeleteButtonClickedListener(AddressListener listener) {
        deleteListener = listener;
    }

    /** Ticks the row at position (-1: none) without a tap, as after a row above it is removed. */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setAddresses(List<Address> addresses, boolean showEditButtons) {
        removeAllViews();
        // A selection past the end is dropped: with index 3 selected and the list shrunk to 3
        // addresses, it becomes -1.
        if (selectedPosition >= addresses.size()) selectedPosition = -1;
        for (int i = 0; i < addresses.size(); i++) {
            // Reported positions are indexes into the list passed to this call.
            final int position = i;
            View row = LayoutInflater.from(getContext()).inflate(R.layout.item_address, this, false);
            AddressListAdapter.bindAddress(row, addresses.get(i));
            RadioButton select = row.findViewById(R.id.address_select);
            // Read once while building, so a listener set afterwards needs another setAddresses
            // before the buttons appear.
            select.setVisibility(selectedListener != null ? VISIBLE : GONE);
            select.setChecked(position == selectedPosition);
            row.setOnClickListener(v -> {
                // Without a selection listener a tap neither changes the selection nor ticks
                // anything.
                if (selectedListener == null) return;
                selectedPosition = position;
                // Updates the ticks in place instead of rebuilding; this relies on every child
                // being an item_address row.
                for (int c = 0; c < getChildCount(); c++) {
                    ((RadioButton) getChildAt(c).findViewById(R.id.address_select)).setChecked(c == position);
                }
                selectedListener.onAddressSelected(position);
            });
            View edit = row.findViewById(R.id.address_edit);
            View delete = row.findViewById(R.id.address_delete);
            edit.setVisibility(showEditButtons ? VISIBLE : GONE);
            delete.setVisibility(showEditButtons ? VISIBLE : GONE);
            // Edit and delete taps are ignored while their listener is null.
            edit.setOnClickListener(v -> {
                if (editListener != null) editListener.onEditClicked(position);
            });
            delete.setOnClickListener(v -> {
                if (deleteListener != null) deleteListener.onDeleteClicked(position);
            });
            addView(row);
        }
    }
}
