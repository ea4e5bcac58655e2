/*
 * Binds the fragment_store layout: a LinearLayout root with a RecyclerView, productList, and a
 * storeHint text view. bind must find both before the object exists, and the inflate overloads
 * route through it. The RecyclerView is only referenced here, so giving it an adapter or layout
 * manager falls to the code holding the binding.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.tormelor.kuaidui.R;

public final class FragmentStoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView productList;

  @NonNull
  public final TextView storeHint;

  private FragmentStoreBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView productList, @NonNull TextView storeHint) {
    this.rootView = rootView;
    this.productList = productList;
    this.storeHint = storeHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the root by hand when attachToParent is true, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // productList is checked first, so a layout missing both views reports productList.
      id = R.id.productList;
      RecyclerView productList = ViewBindings.findChildViewById(rootView, id);
      if (productList == null) {
        break missingId;
      }

      id = R.id.storeHint;
      TextView storeHint = ViewBindings.findChildViewById(rootView, id);
      if (storeHint == null) {
        break missingId;
      }

      // The cast happens after both lookups; a root of another type throws ClassCastException at
      // this point.
      return new FragmentStoreBinding((LinearLayout) rootView, productList, storeHint);
    }
    // On a miss, id holds the first absent view's id, which getResourceName expands into its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
