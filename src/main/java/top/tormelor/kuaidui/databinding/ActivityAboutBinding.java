/*
 * Holds typed references to the views of the about screen layout, whose root is a LinearLayout. An
 * instance comes either from inflate, which builds the layout and then calls bind, or from bind on
 * a view that is already inflated. bind looks up six views by id in a fixed order and fails fast
 * if any is absent, so every public field of a constructed binding is non-null.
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

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView brandText;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnContactPlatform;

  @NonNull
  public final MaterialButton btnPrivacy;

  @NonNull
  public final TextView qqGroupText;

  @NonNull
  public final TextView versionText;

  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull TextView brandText,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnContactPlatform,
      @NonNull MaterialButton btnPrivacy, @NonNull TextView qqGroupText,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.brandText = brandText;
    this.btnBack = btnBack;
    this.btnContactPlatform = btnContactPlatform;
    this.btnPrivacy = btnPrivacy;
    this.qqGroupText = qqGroupText;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut that inflates without a parent, so the returned root is not attached to any view
    // group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false here and attaches afterwards, so root is the layout's own top
    // view rather than the parent; attachToParent true with a null parent fails at addView with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.brandText;
      TextView brandText = ViewBindings.findChildViewById(rootView, id);
      if (brandText == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnContactPlatform;
      MaterialButton btnContactPlatform = ViewBindings.findChildViewById(rootView, id);
      if (btnContactPlatform == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      MaterialButton btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.qqGroupText;
      TextView qqGroupText = ViewBindings.findChildViewById(rootView, id);
      if (qqGroupText == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout; otherwise it throws
      // ClassCastException.
      return new ActivityAboutBinding((LinearLayout) rootView, brandText, btnBack,
          btnContactPlatform, btnPrivacy, qqGroupText, versionText);
    }
    // Reached only when a lookup returned null, and id still holds that view's id; with btnBack
    // and versionText both missing, the message names btnBack, the earlier lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
