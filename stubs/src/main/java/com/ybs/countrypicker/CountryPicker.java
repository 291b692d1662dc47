// Stand-in for ybs countrypicker: CountryPicker, a dialog listing countries with a search field
package com.ybs.countrypicker;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {
    private static final String KEY_TITLE = "dialogTitle";

    private List<Country> countries = Country.getAllCountries();
    private CountryPickerListener listener;
    private ArrayAdapter<Country> adapter;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, dialogTitle);
        picker.setArguments(arguments);
        return picker;
    }

    /** The countries to offer instead of all of them. */
    public void setCountriesList(List<Country> newCountries) {
        countries = new ArrayList<>(newCountries);
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // The stub only sets the title, and skips it when the fragment is not shown as a dialog.
        // The library also sizes the dialog window at this point.
        if (getDialog() != null && getArguments() != null) getDialog().setTitle(getArguments().getString(KEY_TITLE));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<Country>(context, android.R.layout.simple_list_item_1, new ArrayList<>(countries)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Country country = getItem(position);
                row.setText(country.getName() + "  " + country.getDialCode());
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(country.getFlag(), 0, 0, 0);
                row.setCompoundDrawablePadding(row.getPaddingStart());
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Country country = adapter.getItem(position);
            if (listener != null) {
                listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), country.getFlag());
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        root.addView(search, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(list, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return root;
    }

    // Keeps the countries whose name contains the text, case ignored
    private void search(String text) {
        // Unlike the library's search, which lowercases the raw text, the stub trims it first, so
        // " ind" still matches India. A blank query keeps every country.
        String query = text.trim().toLowerCase(Locale.ROOT);
        adapter.clear();
        for (Country country : countries) {
            if (country.getName().toLowerCase(Locale.ROOT).contains(query)) adapter.add(country);
        }
    }
}
