/*
 * Holds the expired-screen views: contact, exit and retry buttons plus the message text. Either
 * inflate overload builds the tree from the layout resource and delegates to bind. bind looks up
 * the four children once, so handlers can be attached through fields without further id searches.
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
 * Views of activity_expired. Every field is non-null, because bind builds an instance only after
 * all four views are found.
 */
public final class ActivityExpiredBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnContact;

  @NonNull
  public final MaterialButton btnExit;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final TextView expiredMsg;

  /**
   * Reachable only from bind, which calls it after every lookup has returned non-null.
   */
  private ActivityExpiredBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnContact,
      @NonNull MaterialButton btnExit, @NonNull MaterialButton btnRetry,
      @NonNull TextView expiredMsg) {
    this.rootView = rootView;
    this.btnContact = btnContact;
    this.btnExit = btnExit;
    this.btnRetry = btnRetry;
    this.expiredMsg = expiredMsg;
  }

  /**
   * Returns the same LinearLayout passed into the constructor; no new view is made per call.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false). The root is created without a parent, so it
   * carries no parent-generated layout params.
   */
  @NonNull
  public static ActivityExpiredBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExpiredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the returned view is the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_expired, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and a null parent then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExpiredBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in field order and stop at the first absent view. Its id is left in id for the
    // message below.
    missingId: {
      id = R.id.btnContact;
      // The inferred generic return is checked against MaterialButton on assignment. A view of
      // another class with this id throws ClassCastException instead of breaking out.
      MaterialButton btnContact = ViewBindings.findChildViewById(rootView, id);
      if (btnContact == null) {
        break missingId;
      }

      id = R.id.btnExit;
      MaterialButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.expiredMsg;
      // This is the last lookup. If it fails, the message below names expiredMsg, because id was
      // set just before it.
      TextView expiredMsg = ViewBindings.findChildViewById(rootView, id);
      if (expiredMsg == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast fails.
      return new ActivityExpiredBinding((LinearLayout) rootView, btnContact, btnExit, btnRetry,
          expiredMsg);
    }
    // getResourceName maps the numeric id back to its package:id/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
