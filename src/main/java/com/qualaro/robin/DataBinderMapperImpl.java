/*
 * Maps layout resource IDs and root-view tags to binding classes for three layouts, for the
 * androidx data binding framework. A static table turns each R.layout ID into a local constant
 * from 1 to 3. getDataBinder switches on that constant and checks the view's tag string before it
 * builds the matching binding. getLayoutId runs the reverse path, from tag to layout ID, and
 * convertBrIdToString maps numeric binding-variable IDs to their names. collectDependencies adds
 * the base adapters mapper to the results.
 */
package com.qualaro.robin;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.qualaro.robin.databinding.OrderStatusBinding;
import com.qualaro.robin.databinding.ProductItemBinding;
import com.qualaro.robin.databinding.ReplayLiveVideoBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_FRAGMENTREPLAYLIVEVIDEO = 1;

  private static final int LAYOUT_LAYOUTREPLAYLIVEVIDEOPRODUCTITEM = 2;

  private static final int LAYOUT_TEMPLATEORDERSTATUSKT = 3;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1; a lookup
   * result of 0 means the layout is not one of these three.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_replay_live_video, LAYOUT_FRAGMENTREPLAYLIVEVIDEO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_replay_live_video_product_item, LAYOUT_LAYOUTREPLAYLIVEVIDEOPRODUCTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.template_order_status_kt, LAYOUT_TEMPLATEORDERSTATUSKT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Unknown layout IDs give 0 here and fall through to return null, so this mapper makes no
    // binding for them.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A root view without a tag can't be matched to a layout variant, so it throws instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTREPLAYLIVEVIDEO: {
          // Only this exact tag string is accepted; any other non-null tag on a view of this known
          // layout throws instead of returning null.
          if ("layout/fragment_replay_live_video_0".equals(tag)) {
            return new ReplayLiveVideoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_replay_live_video is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTREPLAYLIVEVIDEOPRODUCTITEM: {
          if ("layout/layout_replay_live_video_product_item_0".equals(tag)) {
            return new ProductItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_replay_live_video_product_item is invalid. Received: " + tag);
        }
        case  LAYOUT_TEMPLATEORDERSTATUSKT: {
          if ("layout/template_order_status_kt_0".equals(tag)) {
            return new OrderStatusBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for template_order_status_kt is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty arrays return null. For a known layout only the first view's tag is checked,
    // and even a tagged view still returns null, since no case here builds a binding from several
    // root views.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same result as a tag missing from the table.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An ID outside 0–5 gives null, which is what SparseArray.get returns for a missing key.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Index 0 is "_all", and indexes 1–5 hold the binding variable names in alphabetical order.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(6);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "adapter");
      sKeys.put(2, "orders");
      sKeys.put(3, "product");
      sKeys.put(4, "replayLiveVideoFragment");
      sKeys.put(5, "replayProductListAdapter");
    }
  }

  /**
   * Reverse of the tag checks in getDataBinder: each accepted tag string maps to its layout
   * resource ID, for use by getLayoutId.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/fragment_replay_live_video_0", R.layout.fragment_replay_live_video);
      sKeys.put("layout/layout_replay_live_video_product_item_0", R.layout.layout_replay_live_video_product_item);
      sKeys.put("layout/template_order_status_kt_0", R.layout.template_order_status_kt);
    }
  }
}
