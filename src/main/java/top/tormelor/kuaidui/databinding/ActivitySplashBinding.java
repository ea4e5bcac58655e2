/*
 * Gives typed access to the views of the activity_splash layout, so callers can reach them without
 * repeated lookups. Both inflate methods end in bind, which can also be called directly on a view
 * tree that is already inflated. bind looks up every required child and builds an instance only
 * after all six are found, so every public field is non-null. The root must be a FrameLayout, and
 * each instance stays tied to the view tree it was built from.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.tormelor.kuaidui.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView announcementBody;

  @NonNull
  public final FrameLayout announcementContainer;

  @NonNull
  public final MaterialButton btnCloseAnnouncement;

  @NonNull
  public final ImageView imgSplashLogo;

  @NonNull
  public final TextView txtSplashFooter;

  @NonNull
  public final TextView txtSplashTitle;

  /**
   * Private, so instances only come from bind after every view has been found; arguments are
   * matched by position, and several share the type TextView, so a swapped argument would still
   * compile.
   */
  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull TextView announcementBody,
      @NonNull FrameLayout announcementContainer, @NonNull MaterialButton btnCloseAnnouncement,
      @NonNull ImageView imgSplashLogo, @NonNull TextView txtSplashFooter,
      @NonNull TextView txtSplashTitle) {
    this.rootView = rootView;
    this.announcementBody = announcementBody;
    this.announcementContainer = announcementContainer;
    this.btnCloseAnnouncement = btnCloseAnnouncement;
    this.imgSplashLogo = imgSplashLogo;
    this.txtSplashFooter = txtSplashFooter;
    this.txtSplashTitle = txtSplashTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root gets no layout parameters from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters can be resolved against it;
    // attaching is left to the addView call below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so when a break leaves this block it still holds the id of the
    // view that was missing. Lookups run in alphabetical order of id name, so only the first
    // missing view is reported.
    missingId: {
      id = R.id.announcementBody;
      TextView announcementBody = ViewBindings.findChildViewById(rootView, id);
      if (announcementBody == null) {
        break missingId;
      }

      id = R.id.announcementContainer;
      FrameLayout announcementContainer = ViewBindings.findChildViewById(rootView, id);
      if (announcementContainer == null) {
        break missingId;
      }

      id = R.id.btnCloseAnnouncement;
      MaterialButton btnCloseAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseAnnouncement == null) {
        break missingId;
      }

      id = R.id.imgSplashLogo;
      ImageView imgSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgSplashLogo == null) {
        break missingId;
      }

      id = R.id.txtSplashFooter;
      TextView txtSplashFooter = ViewBindings.findChildViewById(rootView, id);
      if (txtSplashFooter == null) {
        break missingId;
      }

      id = R.id.txtSplashTitle;
      TextView txtSplashTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSplashTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a FrameLayout.
      return new ActivitySplashBinding((FrameLayout) rootView, announcementBody,
          announcementContainer, btnCloseAnnouncement, imgSplashLogo, txtSplashFooter,
          txtSplashTitle);
    }
    // Turns the numeric id into its full resource name, so a missing txtSplashTitle yields a
    // message ending in id/txtSplashTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
