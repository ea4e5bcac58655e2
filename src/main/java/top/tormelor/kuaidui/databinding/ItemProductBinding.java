/*
 * Binds item_product: a LinearLayout root holding a buy button, a cover image with a label, and
 * name, description and price text views. Both inflate overloads end in bind, which looks up the
 * six ids in declaration order and returns the binding only when every one is found. The class
 * sets no text, images or listeners; it only gives callers typed access to these views.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.tormelor.kuaidui.R;

public final class ItemProductBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * No click listener is attached here; the holder of the binding decides what pressing it does.
   */
  @NonNull
  public final MaterialButton btnBuy;

  /**
   * cover and coverLabel are separate views found independently, so setting the image does not
   * change the label text.
   */
  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView coverLabel;

  @NonNull
  public final TextView desc;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView price;

  private ItemProductBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBuy,
      @NonNull ImageView cover, @NonNull TextView coverLabel, @NonNull TextView desc,
      @NonNull TextView name, @NonNull TextView price) {
    this.rootView = rootView;
    this.btnBuy = btnBuy;
    this.cover = cover;
    this.coverLabel = coverLabel;
    this.desc = desc;
    this.name = name;
    this.price = price;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating against a parent without attaching lets that parent's layout params size the root.
   * When attachToParent is true, the root is added after inflation, which needs a non-null parent.
   */
  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProductBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in the order btnBuy, cover, coverLabel, desc, name, price. If desc and price
      // are both absent, the three earlier lookups succeed, the break happens at desc, and the
      // message names desc.
      id = R.id.btnBuy;
      MaterialButton btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.coverLabel;
      TextView coverLabel = ViewBindings.findChildViewById(rootView, id);
      if (coverLabel == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all six lookups; a different root type throws
      // ClassCastException.
      return new ItemProductBinding((LinearLayout) rootView, btnBuy, cover, coverLabel, desc, name,
          price);
    }
    // id holds the failing view's id at this point, expanded into its resource name so the message
    // points at the exact layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
