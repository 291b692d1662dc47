/*
 * Shows one tab of product statistics as a vertical RecyclerView backed by ProductAdapter. The
 * list and tab title come from newInstance, and onCreate reads them back from the arguments. When
 * the list is empty, the empty view is shown with a message chosen by comparing the tab title with
 * the five tab-title strings that ProductAnalyticsFragment uses.
 */
package com.qualaro.robin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.R;
import com.qualaro.robin.adapters.ProductAdapter;

import model.ProductStat;

import java.util.ArrayList;

public class ProductVPFragment extends Fragment {

    RecyclerView productList;
    LinearLayout emptyView;
    Context context;
    TextView emptyDescription;
    String tabTitle;

    ArrayList<ProductStat> products;

    public ProductVPFragment() {
        // Required empty public constructor
        products = new ArrayList<>();
        // These defaults keep setupViews working for an instance made without newInstance: an
        // empty list and a title that matches no tab.
        tabTitle = "";
    }

    /**
     * The list and title are set as fields and kept in the arguments, which onCreate reads back
     * when the system recreates the tab.
     */
    public static ProductVPFragment newInstance(ArrayList<ProductStat> products, String tabTitle) {
        ProductVPFragment productVPFragment = new ProductVPFragment();
        productVPFragment.products = products;
        productVPFragment.tabTitle = tabTitle;
        Bundle arguments = new Bundle();
        // The list is stored as a Serializable, so each ProductStat must be serializable for the
        // arguments to be saved.
        arguments.putSerializable("products", products);
        arguments.putString("tabTitle", tabTitle);
        productVPFragment.setArguments(arguments);
        return productVPFragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getContext();
        if (getArguments() != null) {
            // Values from the arguments replace the fields that newInstance set.
            products = (ArrayList<ProductStat>) getArguments().getSerializable("products");
            tabTitle = getArguments().getString("tabTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_vp, container, false);
        setupViews(v);
        return v;
    }

    public void setupViews(final View view){
        productList = view.findViewById(R.id.rvProductList);
        ImageView img = view.findViewById(R.id.imgEmptyData);
        emptyView = view.findViewById(R.id.llEmptyView);
        emptyDescription = view.findViewById(R.id.tvEmptyDescriptions);
        // context is taken in onCreate, which the fragment lifecycle runs before onCreateView.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        productList.setLayoutManager(layoutManager);
        productList.setAdapter(new ProductAdapter(products, context));
        // Titles are compared as exact strings, and an unknown title leaves the description blank.
        // For example, an empty list under the str_tab_cart title shows str_empty_cart.
        if(products.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            if(tabTitle.equals(getResources().getString(R.string.str_tab_viewed))){
                emptyDescription.setText(getResources().getString(R.string.str_empty_viewed));
            }else if(tabTitle.equals(getResources().getString(R.string.str_tab_wishlist))){
                emptyDescription.setText(getResources().getString(R.string.str_empty_wishlist));
            }else if(tabTitle.equals(getResources().getString(R.string.str_tab_cart))){
                emptyDescription.setText(getResources().getString(R.string.str_empty_cart));
            }else if(tabTitle.equals(getResources().getString(R.string.str_tab_sold))){
                emptyDescription.setText(getResources().getString(R.string.str_empty_sold));
            }else if(tabTitle.equals(getResources().getString(R.string.str_tab_searched))){
                emptyDescription.setText(getResources().getString(R.string.str_empty_searched));
            }else {
                emptyDescription.setText("");
            }
        }


    }
}
