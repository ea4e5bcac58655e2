/*
 * Gives the essay upload screen typed references to its back, pick file and upload buttons, the
 * file label, two text inputs, a list container and a points hint. inflate creates the view tree
 * and passes its root to bind, which resolves each child by id once. Later code reads the public
 * fields directly.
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
import com.google.android.material.textfield.TextInputEditText;

import top.tormelor.kuaidui.R;

/**
 * Views of activity_essay_upload. Every field is non-null, because bind builds an instance only
 * after all eight views are found.
 */
public final class ActivityEssayUploadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnPickFile;

  @NonNull
  public final MaterialButton btnUpload;

  @NonNull
  public final TextView fileLabel;

  /**
   * Typed as TextInputEditText, so the layout must declare this class or a subclass for bind to
   * succeed.
   */
  @NonNull
  public final TextInputEditText inputCategory;

  @NonNull
  public final TextInputEditText inputTitle;

  @NonNull
  public final LinearLayout mineList;

  @NonNull
  public final TextView pointsHint;

  /**
   * Private and called only from bind, so no instance exists with a missing view.
   */
  private ActivityEssayUploadBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnPickFile,
      @NonNull MaterialButton btnUpload, @NonNull TextView fileLabel,
      @NonNull TextInputEditText inputCategory, @NonNull TextInputEditText inputTitle,
      @NonNull LinearLayout mineList, @NonNull TextView pointsHint) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnPickFile = btnPickFile;
    this.btnUpload = btnUpload;
    this.fileLabel = fileLabel;
    this.inputCategory = inputCategory;
    this.inputTitle = inputTitle;
    this.mineList = mineList;
    this.pointsHint = pointsHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root's layout params are not generated from a container, and its
   * layout_ attributes take effect only once it is added to one.
   */
  @NonNull
  public static ActivityEssayUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEssayUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the returned view is the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_essay_upload, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and a null parent then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEssayUploadBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in field order and stop at the first absent view. Its id is left in id for the
    // message below.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById searches the root's children and their descendants, not the root itself.
      // Its generic result is cast to MaterialButton here, so a wrongly typed view throws
      // ClassCastException.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnPickFile;
      MaterialButton btnPickFile = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFile == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      MaterialButton btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.fileLabel;
      TextView fileLabel = ViewBindings.findChildViewById(rootView, id);
      if (fileLabel == null) {
        break missingId;
      }

      id = R.id.inputCategory;
      // The same cast rule applies: a plain EditText under this id fails here with
      // ClassCastException rather than through the missing-view message.
      TextInputEditText inputCategory = ViewBindings.findChildViewById(rootView, id);
      if (inputCategory == null) {
        break missingId;
      }

      id = R.id.inputTitle;
      TextInputEditText inputTitle = ViewBindings.findChildViewById(rootView, id);
      if (inputTitle == null) {
        break missingId;
      }

      id = R.id.mineList;
      LinearLayout mineList = ViewBindings.findChildViewById(rootView, id);
      if (mineList == null) {
        break missingId;
      }

      id = R.id.pointsHint;
      TextView pointsHint = ViewBindings.findChildViewById(rootView, id);
      if (pointsHint == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast fails.
      return new ActivityEssayUploadBinding((LinearLayout) rootView, btnBack, btnPickFile,
          btnUpload, fileLabel, inputCategory, inputTitle, mineList, pointsHint);
    }
    // Reached only through a break, with id still holding the last id tried. getResourceName gives
    // its full name, for example one ending in id/pointsHint when only the final lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
