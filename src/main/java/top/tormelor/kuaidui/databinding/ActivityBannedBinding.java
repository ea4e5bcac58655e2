/*
 * Binds the views of the banned screen layout, a LinearLayout root with a reason text and three
 * buttons, to typed final fields. inflate builds the layout and hands its root to bind. bind
 * resolves each view by id and either returns a fully populated binding or throws, naming the
 * first view it could not find.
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

public final class ActivityBannedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView banReason;

  @NonNull
  public final MaterialButton btnContactAuthor;

  @NonNull
  public final MaterialButton btnContactPlatform;

  @NonNull
  public final MaterialButton btnExit;

  private ActivityBannedBinding(@NonNull LinearLayout rootView, @NonNull TextView banReason,
      @NonNull MaterialButton btnContactAuthor, @NonNull MaterialButton btnContactPlatform,
      @NonNull MaterialButton btnExit) {
    this.rootView = rootView;
    this.banReason = banReason;
    this.btnContactAuthor = btnContactAuthor;
    this.btnContactPlatform = btnContactPlatform;
    this.btnExit = btnExit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBannedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, leaving the caller to place the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBannedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root pointing at the inflated layout itself; attachment happens
    // explicitly below and needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_banned, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBannedBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.banReason;
      TextView banReason = ViewBindings.findChildViewById(rootView, id);
      if (banReason == null) {
        break missingId;
      }

      id = R.id.btnContactAuthor;
      MaterialButton btnContactAuthor = ViewBindings.findChildViewById(rootView, id);
      if (btnContactAuthor == null) {
        break missingId;
      }

      id = R.id.btnContactPlatform;
      MaterialButton btnContactPlatform = ViewBindings.findChildViewById(rootView, id);
      if (btnContactPlatform == null) {
        break missingId;
      }

      id = R.id.btnExit;
      MaterialButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; the root must be a LinearLayout for the cast
      // to hold.
      return new ActivityBannedBinding((LinearLayout) rootView, banReason, btnContactAuthor,
          btnContactPlatform, btnExit);
    }
    // getResourceName turns the failed id into its full resource name, so a missing exit button
    // yields a message ending in id/btnExit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
