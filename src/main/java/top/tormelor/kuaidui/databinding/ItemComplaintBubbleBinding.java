/*
 * Binds the item_complaint_bubble layout: a FrameLayout root containing a LinearLayout bubbleRoot
 * plus body, meta and image views. bind resolves the four ids in a fixed order and builds the
 * binding only if all are present; otherwise it throws, naming the first one that is absent. Both
 * inflate overloads end in bind. Because bubbleRoot is found beneath the root, it is a separate
 * view from the FrameLayout that getRoot returns, and changes to one do not touch the other.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.tormelor.kuaidui.R;

public final class ItemComplaintBubbleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView bodyView;

  /**
   * A descendant of rootView, never the root itself; sizing or styling the bubble goes through
   * this field, and positioning the whole item goes through getRoot.
   */
  @NonNull
  public final LinearLayout bubbleRoot;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView metaView;

  private ItemComplaintBubbleBinding(@NonNull FrameLayout rootView, @NonNull TextView bodyView,
      @NonNull LinearLayout bubbleRoot, @NonNull ImageView imageView, @NonNull TextView metaView) {
    this.rootView = rootView;
    this.bodyView = bodyView;
    this.bubbleRoot = bubbleRoot;
    this.imageView = imageView;
    this.metaView = metaView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemComplaintBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent and false, the parent's layout params shape the root while nothing is added.
   * With true, the root is added here after inflation, and a null parent then fails at addView.
   */
  @NonNull
  public static ItemComplaintBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_complaint_bubble, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemComplaintBubbleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookup order is bodyView, bubbleRoot, imageView, metaView. If both imageView and metaView
      // are missing, the message names imageView.
      id = R.id.bodyView;
      TextView bodyView = ViewBindings.findChildViewById(rootView, id);
      if (bodyView == null) {
        break missingId;
      }

      id = R.id.bubbleRoot;
      LinearLayout bubbleRoot = ViewBindings.findChildViewById(rootView, id);
      if (bubbleRoot == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.metaView;
      TextView metaView = ViewBindings.findChildViewById(rootView, id);
      if (metaView == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after all four lookups succeed; any other root type throws
      // ClassCastException here.
      return new ItemComplaintBubbleBinding((FrameLayout) rootView, bodyView, bubbleRoot, imageView,
          metaView);
    }
    // id still names the view whose lookup failed, and getResourceName expands it into its full
    // resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
