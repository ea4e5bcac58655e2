/*
 * Binds the purchased item detail layout: body, meta, title and import tip texts, plus back,
 * favorite and import buttons. inflate turns the layout resource into a view tree and passes its
 * root to bind. bind looks up the seven children in field order and builds the binding only when
 * all are present; code using it reads the fields and shows getRoot.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.tormelor.kuaidui.R;

/**
 * Views of activity_purchased_detail. Every field is non-null, because bind builds an instance only
 * after all seven views are found.
 */
public final class ActivityPurchasedDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bodyView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnFavorite;

  @NonNull
  public final MaterialButton btnImport;

  @NonNull
  public final TextView importTipView;

  @NonNull
  public final TextView metaView;

  @NonNull
  public final TextView titleView;

  /**
   * Private. bind is the sole caller and passes only non-null views.
   */
  private ActivityPurchasedDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView bodyView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnFavorite,
      @NonNull MaterialButton btnImport, @NonNull TextView importTipView,
      @NonNull TextView metaView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.bodyView = bodyView;
    this.btnBack = btnBack;
    this.btnFavorite = btnFavorite;
    this.btnImport = btnImport;
    this.importTipView = importTipView;
    this.metaView = metaView;
    this.titleView = titleView;
  }

  /**
   * Returns the stored root, the same instance on every call.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root is created without container layout params, and its layout_
   * attributes apply once it is added to one.
   */
  @NonNull
  public static ActivityPurchasedDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchasedDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the returned view is the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_purchased_detail, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and a null parent then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPurchasedDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in field order and stop at the first absent view. Its id is left in id for the
    // message below.
    missingId: {
      id = R.id.bodyView;
      // This is the first lookup. findChildViewById searches the root's descendants, and the
      // result is cast to TextView on assignment, so a view of an unrelated class throws
      // ClassCastException.
      TextView bodyView = ViewBindings.findChildViewById(rootView, id);
      if (bodyView == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      MaterialButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnImport;
      // btnImport and btnFavorite must both be MaterialButton or a subclass, or the assignment
      // fails before the null check.
      MaterialButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.importTipView;
      TextView importTipView = ViewBindings.findChildViewById(rootView, id);
      if (importTipView == null) {
        break missingId;
      }

      id = R.id.metaView;
      TextView metaView = ViewBindings.findChildViewById(rootView, id);
      if (metaView == null) {
        break missingId;
      }

      id = R.id.titleView;
      // If only titleView is absent, control leaves the block with id still set to R.id.titleView.
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast fails.
      return new ActivityPurchasedDetailBinding((LinearLayout) rootView, bodyView, btnBack,
          btnFavorite, btnImport, importTipView, metaView, titleView);
    }
    // getResourceName turns the numeric id into package:id/name form, giving a readable message
    // instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
