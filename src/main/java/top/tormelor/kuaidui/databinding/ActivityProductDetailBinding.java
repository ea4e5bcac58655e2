/*
 * Binds the product detail layout: back and buy buttons, a cover image, and text views for
 * description, meta, price and title. inflate creates the view tree from the resource and
 * delegates to bind, which finds the seven children once. bind returns a binding only if all seven
 * exist, and callers then reach the views through the fields without further id searches.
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

/**
 * Views of activity_product_detail. Every field is non-null, because bind builds an instance only
 * after all seven views are found.
 */
public final class ActivityProductDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnBuy;

  /**
   * Must be an ImageView in the layout, or a subclass; any other class under this id fails the
   * cast in bind.
   */
  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView descView;

  @NonNull
  public final TextView metaView;

  @NonNull
  public final TextView priceView;

  @NonNull
  public final TextView titleView;

  /**
   * Private, so every instance comes from bind with all seven views resolved.
   */
  private ActivityProductDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnBuy, @NonNull ImageView cover,
      @NonNull TextView descView, @NonNull TextView metaView, @NonNull TextView priceView,
      @NonNull TextView titleView) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBuy = btnBuy;
    this.cover = cover;
    this.descView = descView;
    this.metaView = metaView;
    this.priceView = priceView;
    this.titleView = titleView;
  }

  /**
   * Returns the LinearLayout stored at construction; each call gives the same view.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater builds no layout params for the root, so its layout_
   * attributes wait until it is added to a container.
   */
  @NonNull
  public static ActivityProductDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProductDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the returned view is the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_product_detail, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and a null parent then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProductDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in field order and stop at the first absent view. Its id is left in id for the
    // message below.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById searches the root's descendants. Its generic result is checked against
      // MaterialButton on assignment, so a mismatched class throws ClassCastException here.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBuy;
      MaterialButton btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.cover;
      // Checked against ImageView, so the same cast rule applies to the cover image.
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.descView;
      TextView descView = ViewBindings.findChildViewById(rootView, id);
      if (descView == null) {
        break missingId;
      }

      id = R.id.metaView;
      TextView metaView = ViewBindings.findChildViewById(rootView, id);
      if (metaView == null) {
        break missingId;
      }

      id = R.id.priceView;
      TextView priceView = ViewBindings.findChildViewById(rootView, id);
      if (priceView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast fails.
      return new ActivityProductDetailBinding((LinearLayout) rootView, btnBack, btnBuy, cover,
          descView, metaView, priceView, titleView);
    }
    // id holds the id of the failed lookup, so getResourceName yields its full name, for example
    // one ending in id/titleView when only the last view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
