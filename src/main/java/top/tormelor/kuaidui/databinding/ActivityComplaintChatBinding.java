/*
 * Binds the complaint chat screen's layout to eleven typed fields: back, image and send buttons,
 * the text input and its composer container, the message container and a scroll view, an image
 * preview, and status, title and closed-hint texts. inflate builds the layout under an optional
 * parent and delegates to bind, which resolves each view by id in the order the fields are
 * declared and throws on the first one it cannot find. Because this check runs before the
 * constructor, every constructed binding holds all eleven views as non-null references.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.tormelor.kuaidui.R;

public final class ActivityComplaintChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnImage;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final TextView closedHint;

  @NonNull
  public final LinearLayout composer;

  @NonNull
  public final EditText input;

  /**
   * messagesBox and composer are LinearLayouts found by id under the root, not the root itself,
   * which is kept separately in rootView.
   */
  @NonNull
  public final LinearLayout messagesBox;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView statusView;

  @NonNull
  public final TextView titleView;

  /**
   * Private, so instances come only through bind, which has already checked each argument.
   */
  private ActivityComplaintChatBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnImage,
      @NonNull MaterialButton btnSend, @NonNull TextView closedHint,
      @NonNull LinearLayout composer, @NonNull EditText input,
      @NonNull LinearLayout messagesBox, @NonNull ImageView previewImage,
      @NonNull ScrollView scroll, @NonNull TextView statusView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnImage = btnImage;
    this.btnSend = btnSend;
    this.closedHint = closedHint;
    this.composer = composer;
    this.input = input;
    this.messagesBox = messagesBox;
    this.previewImage = previewImage;
    this.scroll = scroll;
    this.statusView = statusView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComplaintChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached from any parent; the caller decides where the returned root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComplaintChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means inflate returns the layout's own root, which addView then attaches when
    // asked; passing true with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_complaint_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComplaintChatBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnImage;
      MaterialButton btnImage = ViewBindings.findChildViewById(rootView, id);
      if (btnImage == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.closedHint;
      TextView closedHint = ViewBindings.findChildViewById(rootView, id);
      if (closedHint == null) {
        break missingId;
      }

      id = R.id.composer;
      LinearLayout composer = ViewBindings.findChildViewById(rootView, id);
      if (composer == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.messagesBox;
      LinearLayout messagesBox = ViewBindings.findChildViewById(rootView, id);
      if (messagesBox == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.statusView;
      TextView statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // Constructed only once all eleven lookups are non-null; the cast needs the inflated root to
      // be a LinearLayout.
      return new ActivityComplaintChatBinding((LinearLayout) rootView, btnBack, btnImage, btnSend,
          closedHint, composer, input, messagesBox, previewImage, scroll, statusView, titleView);
    }
    // id holds the lookup that failed, so if scroll and titleView are both absent the message
    // names scroll, since titleView is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
