/*
 * A horizontal or grid list that runs in one of three modes, each set up by its own setter, which
 * installs a fresh layout manager and adapter. The modes show action-item tiles through
 * TemplateAdapter, products through HorizontalProductAdapter, or selectable option values through
 * OptionValueAdapter. Adapter events are forwarded to the OnItemEventListener or
 * OnOptionSelectedListener registered on this view. Both listeners are read at event time, so they
 * may be registered before or after the data setters. In product mode the view also observes a
 * shared OptionsViewModel refresh event and redraws the product adapter when it fires.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.R;
import com.qualaro.robin.StyleableIds;
import com.qualaro.robin.kotlin.ui.viewmodel.OptionsViewModel;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.gridview.GridOptionRecyclerView;

import model.ActionItem;
import model.OptionValue;
import app.data.model.Product;
import model.StoreConfig;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HorizontalRecyclerView extends RecyclerView {

    private TemplateAdapter templateAdapter;
    private HorizontalProductAdapter optionsAdapter;
    public OptionValueAdapter valueAdapter;
    private OnItemEventListener itemListener;
    OptionsViewModel viewModel;
    private Context context;
    private OnOptionSelectedListener selectListener;
    /**
     * Column count and the grid flag change only in setOptionValues; the other setters reuse the
     * last values, so a view once used for grid option values stays in grid mode.
     */
    private int columnCount = 4;
    private boolean useGrid = false;


    /**
     * Only this constructor enables clip-to-padding and disables nested scrolling; a view inflated
     * from XML goes through the two-argument constructor instead.
     */
    public HorizontalRecyclerView(Context context) {
        super(context);
        this.context=context;
        this.setClipToPadding(true);
        this.setNestedScrollingEnabled(false);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    private CustomLinearLayoutManager mLayout;

    /**
     * Builds a new layout manager on every call, replacing the current one; in horizontal mode the
     * manager is also kept in mLayout.
     */
    private void configureLayoutManager() {
        if (useGrid) {
            // Use the grid layout manager if the flag is set
            GridOptionRecyclerView gridLayoutManager = new GridOptionRecyclerView(columnCount,context);
            // 10dp, applied as the top and left offset of each grid cell; added once, as a
            // second call would add its offsets to the first.
            int spacingInPixels = StoreUiHelper.dpToPx((double) 10);
            ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(spacingInPixels);
            if (getItemDecorationCount() == 0)
                addItemDecoration(itemDecoration);
            gridLayoutManager.setAutoMeasureEnabled(true);
            setLayoutManager(gridLayoutManager);
        } else {
            // Default to horizontal layout manager
            mLayout = new CustomLinearLayoutManager(context, HORIZONTAL, false);
            mLayout.setAutoMeasureEnabled(true);
            setLayoutManager(mLayout);
        }
    }


    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the top and left offsets are set; right and bottom stay as RecyclerView passes
            // them in.
            outRect.top = outRect.left = spacing;
        }
    }

    public void setActionItems(Context context, StoreConfig config, List<ActionItem> actionItems) {
        this.setHasFixedSize(true);
        this.setPadding(0, 0, 0, 0);
        // A further touch listener is added on each call; taps go to notifyItemClicked, which
        // forwards the position to onItemClick.
        addOnItemTouchListener(new RecyclerItemClickListener(context, this::notifyItemClicked));
        configureLayoutManager();
        templateAdapter = new TemplateAdapter(this.context, config, actionItems);
        this.setAdapter(templateAdapter);
    }

    // Observe changes in the view model
    private void onViewModelChanged(Boolean aBoolean) {
        refreshAdapter();
    }

    /**
     * optionsAdapter is assigned only in setOptionsWithConfig, so this must follow setOptions or
     * setOptionsWithConfig.
     */
    public void setOptionsChecked(Boolean state) {
        optionsAdapter.updateState(state);
    }

    /**
     * Redraws only in product mode; before a product adapter exists this does nothing.
     */
    public void refreshAdapter() {
        try {
            if (optionsAdapter != null)
                optionsAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Method to set options with additional config parameters
    public void setOptionsWithConfig(List<Product> optionsList, int chosenVariant, JSONObject addOnConfig, AttributeSet attrs) {
        this.setHasFixedSize(true);
        configureLayoutManager();

        optionsAdapter = new HorizontalProductAdapter(this.context, optionsList, chosenVariant, addOnConfig);

        // Maps the adapter's cart callbacks onto the item listener: an options request goes to
        // onItemClick, a removal to onItemLongClick, a quantity change to onItemChecked with the
        // add flag, and a quantity popup to onItemSelected.
        optionsAdapter.setListener(new HorizontalProductAdapter.CartListener() {
            @Override
            public void onOptionsRequested(int position) {
                if (itemListener != null) {
                    itemListener.onItemClick(position);
                }
            }

            @Override
            public void onRemoved(int position) {
                if (itemListener != null) {
                    itemListener.onItemLongClick(position);
                }
            }

            @Override
            public void onQuantityChanged(Product product, boolean isAdd) {
                if (itemListener != null) {
                    itemListener.onItemChecked(product, isAdd);
                }
            }

            @Override
            public void onPopupQuantityRequested(Product product) {
                if (itemListener != null) {
                    itemListener.onItemSelected(product);
                }
            }
        });

        this.setAdapter(optionsAdapter);
        // Runs after the adapter is set, because setAttributes pushes text colors into it.
        setAttributes(attrs);

        try {
            // Observing needs the context to be a FragmentActivity; any other context fails the
            // cast, the catch logs it, and refresh events then go unobserved. The observer is
            // bound to the activity's lifecycle.
            FragmentActivity activity = (FragmentActivity) context;
            viewModel = ViewModelProviders.of(activity).get(OptionsViewModel.class);
            viewModel.getRefreshEvent().observe(activity, this::onViewModelChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOptions(List<Product> optionsList, int variantChosen) {
        // Passes null attributes, so each color comes from the theme or from the fallback
        // resources in setAttributes.
        setOptionsWithConfig(optionsList, variantChosen, null, null);
    }



    protected void setAttributes(AttributeSet attrs) {
        // Index 0 is the company text color, 1 the price, 2 the entity and 3 the struck-out color;
        // any color not supplied comes back null and takes a fallback below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.idsGroupE);
        if (typedArray == null) return;

        ColorStateList priceTextColor = typedArray.getColorStateList(1);
        ColorStateList entityTextColor = typedArray.getColorStateList(2);
        ColorStateList companyTextColor = typedArray.getColorStateList(0);
        ColorStateList strikedColor = typedArray.getColorStateList(3);

        // Set default colors if none are specified
        if (strikedColor == null) {
            strikedColor = getResources().getColorStateList(R.color.strikedout_text);
        }

        if (priceTextColor == null) {
            priceTextColor = getResources().getColorStateList(R.color.primary_text_color);
        }

        if (companyTextColor == null) {
            companyTextColor = getResources().getColorStateList(R.color.white);
        }
        if (entityTextColor == null) {
            entityTextColor = getResources().getColorStateList(R.color.secondary_text_color);
        }


        this.setPadding(0, 2, 0, 0);
        // The argument order differs from the index order above: price, entity, struck-out, then
        // company.
        optionsAdapter.setTextColors(priceTextColor, entityTextColor, strikedColor, companyTextColor);

        typedArray.recycle();
    }


    /**
     * useGrid selects the grid layout manager here and is also passed to OptionValueAdapter as its
     * full-width flag, which stretches each cell.
     */
    public void setOptionValues(List<OptionValue> optionValues, Product product, boolean selectable, HashMap<String, String> list, boolean useGrid, int columnCount, int displayMode) {
        this.setHasFixedSize(true);
        this.columnCount = columnCount;
        this.useGrid = useGrid;
        configureLayoutManager();

        valueAdapter = new OptionValueAdapter(context, optionValues, product, selectable, list, this.useGrid, displayMode);
        setAdapter(valueAdapter);

        // Only selectable lists report selections; the adapter reports whenever it binds the
        // selected row, and this forwards that position to the option listener.
        if (selectable) {
            valueAdapter.setOnValueSelectedListener(new OptionValueAdapter.OnValueSelectedListener() {
                @Override
                public void onValueSelected(int position) {
                    if (selectListener != null) {
                        selectListener.onOptionSelected(position);
                    }
                }
            });
        }
    }


    /**
     * Does nothing before setOptionValues. Passing the currently selected index again clears the
     * selection, because updateSelection toggles it.
     */
    public void updateOptionSelection(List<OptionValue> optionValues, int ind, int displayMode) {
        if(valueAdapter!=null){
            valueAdapter.updateSelection(optionValues,ind,displayMode);
            valueAdapter.notifyDataSetChanged();
        }
    }


    public void setDefaultSelectColorName(OnOptionSelectedListener listener) {
        selectListener = listener;
    }

    private void notifyItemClicked(View view, int position) {
        if (itemListener != null) {
            itemListener.onItemClick(position);
        }
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(int position);
    }

    public interface OnItemEventListener {
        void onItemChecked(Product product, boolean checked);
        void onItemSelected(Product product);
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    public void setOnItemClickedListener(OnItemEventListener listener) {
        itemListener = listener;
    }


}
