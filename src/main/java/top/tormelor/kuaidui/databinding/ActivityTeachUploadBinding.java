/*
 * Binds the activity_teach_upload layout to ten typed fields: three buttons, four text inputs, two
 * text views and a LinearLayout. A caller either inflates the layout through inflate or hands an
 * existing root view to bind; both routes check every view before any object is created. If one
 * view is missing, no instance is created and the exception names the first missing id. The root
 * view must be a LinearLayout.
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

public final class ActivityTeachUploadBinding implements ViewBinding {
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

  @NonNull
  public final TextInputEditText inputGrade;

  @NonNull
  public final TextInputEditText inputIsbn;

  @NonNull
  public final TextInputEditText inputName;

  @NonNull
  public final TextInputEditText inputSubject;

  /**
   * Only the container is bound, not its children, so anything placed in it later has to be
   * reached through this reference.
   */
  @NonNull
  public final LinearLayout mineList;

  @NonNull
  public final TextView pointsHint;

  /**
   * Reachable only from bind, which passes nothing here until all ten lookups have succeeded. The
   * four inputs share one type, so swapping two of them here would still compile.
   */
  private ActivityTeachUploadBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnPickFile,
      @NonNull MaterialButton btnUpload, @NonNull TextView fileLabel,
      @NonNull TextInputEditText inputGrade, @NonNull TextInputEditText inputIsbn,
      @NonNull TextInputEditText inputName, @NonNull TextInputEditText inputSubject,
      @NonNull LinearLayout mineList, @NonNull TextView pointsHint) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnPickFile = btnPickFile;
    this.btnUpload = btnUpload;
    this.fileLabel = fileLabel;
    this.inputGrade = inputGrade;
    this.inputIsbn = inputIsbn;
    this.inputName = inputName;
    this.inputSubject = inputSubject;
    this.mineList = mineList;
    this.pointsHint = pointsHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTeachUploadBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTeachUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView separately gives the same result as attaching during
    // inflation; a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_teach_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTeachUploadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id first, so after a break the id names the view that could not be
    // found; the remaining lookups are skipped.
    missingId: {
      id = R.id.btnBack;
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

      id = R.id.inputGrade;
      TextInputEditText inputGrade = ViewBindings.findChildViewById(rootView, id);
      if (inputGrade == null) {
        break missingId;
      }

      id = R.id.inputIsbn;
      TextInputEditText inputIsbn = ViewBindings.findChildViewById(rootView, id);
      if (inputIsbn == null) {
        break missingId;
      }

      id = R.id.inputName;
      TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.inputSubject;
      TextInputEditText inputSubject = ViewBindings.findChildViewById(rootView, id);
      if (inputSubject == null) {
        break missingId;
      }

      id = R.id.mineList;
      // The lookup's result type is taken from the variable, so a view with this id that is not a
      // LinearLayout fails here with ClassCastException rather than returning null.
      LinearLayout mineList = ViewBindings.findChildViewById(rootView, id);
      if (mineList == null) {
        break missingId;
      }

      id = R.id.pointsHint;
      TextView pointsHint = ViewBindings.findChildViewById(rootView, id);
      if (pointsHint == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivityTeachUploadBinding((LinearLayout) rootView, btnBack, btnPickFile,
          btnUpload, fileLabel, inputGrade, inputIsbn, inputName, inputSubject, mineList,
          pointsHint);
    }
    // Converts the id back to its resource name so the exception names the missing view rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
