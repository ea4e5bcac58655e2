/*
 * Holds references to the four views of the activity_watch_bind_auth layout: two text views and
 * two buttons. bind checks for each one under the given root and creates the object only when all
 * are present, so no field is ever null. The inflate methods only inflate and optionally attach
 * the layout before handing the root to bind.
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

public final class ActivityWatchBindAuthBinding implements ViewBinding {
  /**
   * Returned by getRoot with its concrete type LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bindCode;

  @NonNull
  public final TextView bindMsg;

  @NonNull
  public final MaterialButton btnAuthorize;

  @NonNull
  public final MaterialButton btnReject;

  /**
   * The two TextView and two MaterialButton parameters are matched by position, so swapping a pair
   * of the same type would compile but bind the wrong views.
   */
  private ActivityWatchBindAuthBinding(@NonNull LinearLayout rootView, @NonNull TextView bindCode,
      @NonNull TextView bindMsg, @NonNull MaterialButton btnAuthorize,
      @NonNull MaterialButton btnReject) {
    this.rootView = rootView;
    this.bindCode = bindCode;
    this.bindMsg = bindMsg;
    this.btnAuthorize = btnAuthorize;
    this.btnReject = btnReject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWatchBindAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWatchBindAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, using parent only to resolve layout parameters; a true
    // attachToParent then adds the root to parent, which must not be null.
    View root = inflater.inflate(R.layout.activity_watch_bind_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWatchBindAuthBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go in id-name order; a null result breaks out with id holding the missing view's id.
    missingId: {
      id = R.id.bindCode;
      TextView bindCode = ViewBindings.findChildViewById(rootView, id);
      if (bindCode == null) {
        break missingId;
      }

      id = R.id.bindMsg;
      TextView bindMsg = ViewBindings.findChildViewById(rootView, id);
      if (bindMsg == null) {
        break missingId;
      }

      id = R.id.btnAuthorize;
      MaterialButton btnAuthorize = ViewBindings.findChildViewById(rootView, id);
      if (btnAuthorize == null) {
        break missingId;
      }

      id = R.id.btnReject;
      MaterialButton btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityWatchBindAuthBinding((LinearLayout) rootView, bindCode, bindMsg,
          btnAuthorize, btnReject);
    }
    // getResourceName turns the stored id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
