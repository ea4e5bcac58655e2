/*
 * Wraps the activity_user_agreement layout, exposing two buttons, a checkbox and two text views as
 * non-null public fields. An instance is built only in bind, which both inflate methods call after
 * inflating the layout. bind finds every child by id in a fixed order and throws
 * NullPointerException naming the first one it cannot find.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.tormelor.kuaidui.R;

public final class ActivityUserAgreementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAccept;

  @NonNull
  public final MaterialButton btnDecline;

  @NonNull
  public final CheckBox chkAgree;

  @NonNull
  public final TextView txtAgreement;

  @NonNull
  public final TextView txtWarning;

  /**
   * Fields are filled strictly in argument order; bind is the only caller.
   */
  private ActivityUserAgreementBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAccept, @NonNull MaterialButton btnDecline,
      @NonNull CheckBox chkAgree, @NonNull TextView txtAgreement, @NonNull TextView txtWarning) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnDecline = btnDecline;
    this.chkAgree = chkAgree;
    this.txtAgreement = txtAgreement;
    this.txtWarning = txtWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached; when attachToParent is true it is added with
    // addView, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_user_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserAgreementBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing view breaks out of this block with id still set to that view's id; if chkAgree and
    // txtWarning were both missing, only chkAgree would be named.
    missingId: {
      id = R.id.btnAccept;
      MaterialButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnDecline;
      MaterialButton btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.chkAgree;
      CheckBox chkAgree = ViewBindings.findChildViewById(rootView, id);
      if (chkAgree == null) {
        break missingId;
      }

      id = R.id.txtAgreement;
      TextView txtAgreement = ViewBindings.findChildViewById(rootView, id);
      if (txtAgreement == null) {
        break missingId;
      }

      id = R.id.txtWarning;
      TextView txtWarning = ViewBindings.findChildViewById(rootView, id);
      if (txtWarning == null) {
        break missingId;
      }

      // The root view must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityUserAgreementBinding((LinearLayout) rootView, btnAccept, btnDecline,
          chkAgree, txtAgreement, txtWarning);
    }
    // Builds the message from the resource name, so the exception text reads as the id's name
    // instead of its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
