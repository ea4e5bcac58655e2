/*
 * Gives an activity typed access to the back and new buttons, the hint text and the list container
 * of its layout. Both inflate overloads end in bind, which resolves every child once and keeps the
 * references, so callers read fields instead of repeating lookups. getRoot returns the layout
 * root, ready to pass to setContentView or a parent.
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
 * Views of activity_complaints. Every field is non-null, because bind builds an instance only after
 * all four views are found.
 */
public final class ActivityComplaintsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnNew;

  @NonNull
  public final TextView hintView;

  @NonNull
  public final LinearLayout listBox;

  /**
   * Private, so bind is the only way to get an instance, and every instance has passed all
   * lookups.
   */
  private ActivityComplaintsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnNew, @NonNull TextView hintView, @NonNull LinearLayout listBox) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnNew = btnNew;
    this.hintView = hintView;
    this.listBox = listBox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflater has no parent to build layout params from, and the
   * root's layout_ attributes stay unapplied until it is added to a container.
   */
  @NonNull
  public static ActivityComplaintsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComplaintsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the returned view is the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_complaints, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and a null parent then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComplaintsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in field order and stop at the first absent view. Its id is left in id for the
    // message below.
    missingId: {
      id = R.id.btnBack;
      // The generic result is cast to the local's type. A view with this id but another class in
      // the layout throws ClassCastException here rather than being reported missing.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnNew;
      MaterialButton btnNew = ViewBindings.findChildViewById(rootView, id);
      if (btnNew == null) {
        break missingId;
      }

      id = R.id.hintView;
      TextView hintView = ViewBindings.findChildViewById(rootView, id);
      if (hintView == null) {
        break missingId;
      }

      id = R.id.listBox;
      LinearLayout listBox = ViewBindings.findChildViewById(rootView, id);
      if (listBox == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast fails.
      return new ActivityComplaintsBinding((LinearLayout) rootView, btnBack, btnNew, hintView,
          listBox);
    }
    // Turns the int id into its full resource name, one ending in id/btnBack for example, so the
    // message names the view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
