/*
 * Binds the include_powered_by layout, whose only view is a TextView that is itself the root. bind
 * performs no child lookup; it casts the given view, so rootView and poweredBy always refer to the
 * same object.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import top.tormelor.kuaidui.R;

public final class IncludePoweredByBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView poweredBy;

  private IncludePoweredByBinding(@NonNull TextView rootView, @NonNull TextView poweredBy) {
    this.rootView = rootView;
    this.poweredBy = poweredBy;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludePoweredByBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludePoweredByBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.include_powered_by, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludePoweredByBinding bind(@NonNull View rootView) {
    // No lookup would catch a null here, and a cast of null succeeds. Without this check a binding
    // could hold null, so a null view is rejected with a NullPointerException whose message is
    // "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A view that is not a TextView fails at this cast with ClassCastException.
    TextView poweredBy = (TextView) rootView;

    return new IncludePoweredByBinding((TextView) rootView, poweredBy);
  }
}
