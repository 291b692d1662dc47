/*
 * Shows one level of a category tree as a list inside the drawer. Tapping a category with no
 * children builds an ActionItem from its name, type and value and opens it as a deep link. Tapping
 * one with children pushes a new NewFragment holding those children, replacing the
 * drawer_linearlayout container and adding to the back stack. The back image pops that stack to
 * return to the previous level.
 */
package com.qualaro.robin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.qualaro.robin.R;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.breadcrumbview.CrumbView;
import com.qualaro.widget.other.FontTextView;

import model.ActionItem;
import app.data.model.Category;

import java.util.ArrayList;
import java.util.List;

public class NewFragment extends Fragment {


    View rootView;
    /**
     * Filled by the creator after newInstance, as the click handler does for child levels; it is
     * not stored in the arguments.
     */
    public List<Category> item = new ArrayList<>();
    int backStackIndex;
    private int currentLevel;
    private FragmentManager fragmentManager;
    String selectNmae;
    Context context;
    FontTextView textValue;
    ImageView backImage;

    public NewFragment() {
        // Empty constructor required for fragment subclasses
    }

    public static NewFragment newInstance(int level) {

        NewFragment fragment = new NewFragment();
        Bundle args = new Bundle();
        args.putInt("level", level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView =
                inflater.inflate(R.layout.new_frag, container, false);
        fragmentManager = getActivity().getSupportFragmentManager();
        textValue = (FontTextView) rootView.findViewById(R.id.text_value);
        backImage = (ImageView) rootView.findViewById(R.id.back_image);

        CrumbView crumbView = (CrumbView) rootView.findViewById(R.id.crumb_view);
        crumbView.setActivity(getActivity());
        context = getActivity();
        LinearLayout layoutP = (LinearLayout) rootView.findViewById(R.id.parent_layout);
        LinearLayout layoutC = new LinearLayout(getActivity());
        ListView listView = new ListView(getActivity());
        // Adds 40 pixels of top padding above the rows.
        listView.setPadding(0, 40, 0, 0);
        layoutP.addView(listView);
        ItemNameAdapter adapter = new ItemNameAdapter(getActivity(), item);
        currentLevel = 1;
        listView.setAdapter(adapter);
        StoreUiHelper.fitListViewToContent(listView);
        adapter.notifyDataSetChanged();


        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            final private FragmentManager.BackStackEntry bse;

            {
                // Read once, when the listener is built, from the fragment manager's back stack at
                // index backStackIndex.
                bse = fragmentManager.getBackStackEntryAt(backStackIndex);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept in selectNmae to serve as the breadcrumb title when a child level is
                // pushed.
                selectNmae = item.get(position).getName();
                String elementValue = item.get(position).getName();

                textValue.setText(elementValue);
                List<Category> innerList = item.get(position).getChildArray();
                // An empty child list marks a leaf.
                if (item.get(position).getChildArray().isEmpty()) {
                    // Leaf item: open its target directly
                    ActionItem actionItem = new ActionItem();
                    actionItem.setName(item.get(position).getName());
                    actionItem.setType(item.get(position).getType());
                    actionItem.setValue(item.get(position).getValue());
                    NavigationUtils.openDeepLink(getActivity(), context, actionItem, "");
                } else {
                    // Item with children: show the next level
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setBreadCrumbTitle(selectNmae);

                    // currentLevel is set to 1 in onCreateView, so every pushed fragment is
                    // created with level 2. Its list is the tapped category's own child list,
                    // passed by reference.
                    NewFragment fragment = NewFragment.newInstance(currentLevel + 1);
                    fragment.item = innerList;
                    ft.replace(R.id.drawer_linearlayout, fragment);
                    // Adding to the back stack is what lets the back image return to this level.
                    ft.addToBackStack(null);
                    // Commits even after the activity has saved its state, at the cost that the
                    // transaction can be lost when that state is restored.
                    ft.commitAllowingStateLoss();
                }
            }
        });
        return rootView;
    }
}
