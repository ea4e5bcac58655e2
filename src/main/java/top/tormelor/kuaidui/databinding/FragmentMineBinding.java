/*
 * Holds typed references to the 31 required views of the fragment_mine layout, under a
 * LinearLayout root, so callers reach widgets through fields instead of repeated lookups. Either
 * inflate overload builds the view tree and hands it to bind. bind can also be called directly on
 * a root that is already inflated. It resolves each id in a fixed order and constructs the object
 * only once every view has been found. The fields are final and set once in the private
 * constructor, so a binding never changes which views it points to. A missing view fails the whole
 * bind with an exception rather than yielding a partial binding.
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

public final class FragmentMineBinding implements ViewBinding {
  /**
   * Reachable only through getRoot; bind casts it to LinearLayout before passing it to the
   * constructor.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bindHint;

  /**
   * The class attaches no listeners and sets no text on these 20 buttons or on any other view;
   * whoever holds the binding configures them.
   */
  @NonNull
  public final MaterialButton btnAbout;

  @NonNull
  public final MaterialButton btnBuyActivation;

  @NonNull
  public final MaterialButton btnBuyPoints;

  @NonNull
  public final MaterialButton btnChangelog;

  @NonNull
  public final MaterialButton btnCheckAppUpdate;

  @NonNull
  public final MaterialButton btnCheckWatchUpdate;

  @NonNull
  public final MaterialButton btnComplaint;

  @NonNull
  public final MaterialButton btnContactPlatform;

  @NonNull
  public final MaterialButton btnFaq;

  @NonNull
  public final MaterialButton btnGuide;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnManualAuthWatch;

  @NonNull
  public final MaterialButton btnMyOrders;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnSaveDeviceCode;

  @NonNull
  public final MaterialButton btnSupport;

  @NonNull
  public final MaterialButton btnUnbindWatch;

  @NonNull
  public final MaterialButton btnUploadEssay;

  @NonNull
  public final MaterialButton btnUploadTeach;

  @NonNull
  public final TextView entitlementStatus;

  /**
   * The three TextInputEditText fields are stored as plain references, and reading or clearing
   * their text is left to the caller.
   */
  @NonNull
  public final TextInputEditText inputDeviceCode;

  @NonNull
  public final TextInputEditText inputPass;

  @NonNull
  public final TextInputEditText inputUser;

  /**
   * loginForm is found by searching beneath the root, so it is a nested LinearLayout distinct from
   * rootView; showing or hiding it leaves the rest of the tree in place.
   */
  @NonNull
  public final LinearLayout loginForm;

  @NonNull
  public final TextView loginHint;

  @NonNull
  public final TextView loginState;

  @NonNull
  public final TextView packageIdentityView;

  @NonNull
  public final TextView pointsBalance;

  @NonNull
  public final TextView transferStats;

  /**
   * Only bind calls this constructor, so every instance is built from views that were all found;
   * arguments are stored as given, with no checks of their own.
   */
  private FragmentMineBinding(@NonNull LinearLayout rootView, @NonNull TextView bindHint,
      @NonNull MaterialButton btnAbout, @NonNull MaterialButton btnBuyActivation,
      @NonNull MaterialButton btnBuyPoints, @NonNull MaterialButton btnChangelog,
      @NonNull MaterialButton btnCheckAppUpdate, @NonNull MaterialButton btnCheckWatchUpdate,
      @NonNull MaterialButton btnComplaint, @NonNull MaterialButton btnContactPlatform,
      @NonNull MaterialButton btnFaq, @NonNull MaterialButton btnGuide,
      @NonNull MaterialButton btnLogin, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnManualAuthWatch, @NonNull MaterialButton btnMyOrders,
      @NonNull MaterialButton btnRegister, @NonNull MaterialButton btnSaveDeviceCode,
      @NonNull MaterialButton btnSupport, @NonNull MaterialButton btnUnbindWatch,
      @NonNull MaterialButton btnUploadEssay, @NonNull MaterialButton btnUploadTeach,
      @NonNull TextView entitlementStatus, @NonNull TextInputEditText inputDeviceCode,
      @NonNull TextInputEditText inputPass, @NonNull TextInputEditText inputUser,
      @NonNull LinearLayout loginForm, @NonNull TextView loginHint, @NonNull TextView loginState,
      @NonNull TextView packageIdentityView, @NonNull TextView pointsBalance,
      @NonNull TextView transferStats) {
    this.rootView = rootView;
    this.bindHint = bindHint;
    this.btnAbout = btnAbout;
    this.btnBuyActivation = btnBuyActivation;
    this.btnBuyPoints = btnBuyPoints;
    this.btnChangelog = btnChangelog;
    this.btnCheckAppUpdate = btnCheckAppUpdate;
    this.btnCheckWatchUpdate = btnCheckWatchUpdate;
    this.btnComplaint = btnComplaint;
    this.btnContactPlatform = btnContactPlatform;
    this.btnFaq = btnFaq;
    this.btnGuide = btnGuide;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnManualAuthWatch = btnManualAuthWatch;
    this.btnMyOrders = btnMyOrders;
    this.btnRegister = btnRegister;
    this.btnSaveDeviceCode = btnSaveDeviceCode;
    this.btnSupport = btnSupport;
    this.btnUnbindWatch = btnUnbindWatch;
    this.btnUploadEssay = btnUploadEssay;
    this.btnUploadTeach = btnUploadTeach;
    this.entitlementStatus = entitlementStatus;
    this.inputDeviceCode = inputDeviceCode;
    this.inputPass = inputPass;
    this.inputUser = inputUser;
    this.loginForm = loginForm;
    this.loginHint = loginHint;
    this.loginState = loginState;
    this.packageIdentityView = packageIdentityView;
    this.pointsBalance = pointsBalance;
    this.transferStats = transferStats;
  }

  /**
   * Returns the same instance on every call, typed as LinearLayout rather than the plain View that
   * the ViewBinding interface declares.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is inflated without parent layout params and stays
   * detached until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, even when the caller asks for attachment. The
   * parent still supplies layout params during inflation, and the add happens afterwards through
   * addView. When attachToParent is true the parent must be non-null, because addView is called on
   * it directly.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each id among the views beneath rootView in declaration order and returns only when
   * all 31 are present. The first miss skips the constructor and turns into a NullPointerException
   * that carries that view's resource name.
   */
  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out of this labeled block. Reaching the code after it therefore
    // always means a view was missing, since the success path returns from inside.
    missingId: {
      // id is reassigned before each lookup, so after a break it holds exactly the id of the view
      // that was not found.
      id = R.id.bindHint;
      TextView bindHint = ViewBindings.findChildViewById(rootView, id);
      if (bindHint == null) {
        break missingId;
      }

      id = R.id.btnAbout;
      MaterialButton btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btnBuyActivation;
      MaterialButton btnBuyActivation = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyActivation == null) {
        break missingId;
      }

      id = R.id.btnBuyPoints;
      MaterialButton btnBuyPoints = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyPoints == null) {
        break missingId;
      }

      id = R.id.btnChangelog;
      MaterialButton btnChangelog = ViewBindings.findChildViewById(rootView, id);
      if (btnChangelog == null) {
        break missingId;
      }

      id = R.id.btnCheckAppUpdate;
      MaterialButton btnCheckAppUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckAppUpdate == null) {
        break missingId;
      }

      id = R.id.btnCheckWatchUpdate;
      MaterialButton btnCheckWatchUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckWatchUpdate == null) {
        break missingId;
      }

      id = R.id.btnComplaint;
      MaterialButton btnComplaint = ViewBindings.findChildViewById(rootView, id);
      if (btnComplaint == null) {
        break missingId;
      }

      id = R.id.btnContactPlatform;
      MaterialButton btnContactPlatform = ViewBindings.findChildViewById(rootView, id);
      if (btnContactPlatform == null) {
        break missingId;
      }

      id = R.id.btnFaq;
      MaterialButton btnFaq = ViewBindings.findChildViewById(rootView, id);
      if (btnFaq == null) {
        break missingId;
      }

      id = R.id.btnGuide;
      MaterialButton btnGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGuide == null) {
        break missingId;
      }

      // Example: if the layout lacks btnLogin, the eleven lookups before it succeed and id is
      // R.id.btnLogin when the break runs. The views after it are never looked up, and the message
      // names btnLogin.
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnManualAuthWatch;
      MaterialButton btnManualAuthWatch = ViewBindings.findChildViewById(rootView, id);
      if (btnManualAuthWatch == null) {
        break missingId;
      }

      id = R.id.btnMyOrders;
      MaterialButton btnMyOrders = ViewBindings.findChildViewById(rootView, id);
      if (btnMyOrders == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnSaveDeviceCode;
      MaterialButton btnSaveDeviceCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveDeviceCode == null) {
        break missingId;
      }

      id = R.id.btnSupport;
      MaterialButton btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.btnUnbindWatch;
      MaterialButton btnUnbindWatch = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbindWatch == null) {
        break missingId;
      }

      id = R.id.btnUploadEssay;
      MaterialButton btnUploadEssay = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadEssay == null) {
        break missingId;
      }

      id = R.id.btnUploadTeach;
      MaterialButton btnUploadTeach = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadTeach == null) {
        break missingId;
      }

      id = R.id.entitlementStatus;
      TextView entitlementStatus = ViewBindings.findChildViewById(rootView, id);
      if (entitlementStatus == null) {
        break missingId;
      }

      id = R.id.inputDeviceCode;
      TextInputEditText inputDeviceCode = ViewBindings.findChildViewById(rootView, id);
      if (inputDeviceCode == null) {
        break missingId;
      }

      id = R.id.inputPass;
      TextInputEditText inputPass = ViewBindings.findChildViewById(rootView, id);
      if (inputPass == null) {
        break missingId;
      }

      id = R.id.inputUser;
      TextInputEditText inputUser = ViewBindings.findChildViewById(rootView, id);
      if (inputUser == null) {
        break missingId;
      }

      id = R.id.loginForm;
      LinearLayout loginForm = ViewBindings.findChildViewById(rootView, id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.loginHint;
      TextView loginHint = ViewBindings.findChildViewById(rootView, id);
      if (loginHint == null) {
        break missingId;
      }

      id = R.id.loginState;
      TextView loginState = ViewBindings.findChildViewById(rootView, id);
      if (loginState == null) {
        break missingId;
      }

      id = R.id.packageIdentityView;
      TextView packageIdentityView = ViewBindings.findChildViewById(rootView, id);
      if (packageIdentityView == null) {
        break missingId;
      }

      id = R.id.pointsBalance;
      TextView pointsBalance = ViewBindings.findChildViewById(rootView, id);
      if (pointsBalance == null) {
        break missingId;
      }

      id = R.id.transferStats;
      TextView transferStats = ViewBindings.findChildViewById(rootView, id);
      if (transferStats == null) {
        break missingId;
      }

      // The root is cast only after every lookup has succeeded; a root that is not a LinearLayout
      // throws ClassCastException here.
      return new FragmentMineBinding((LinearLayout) rootView, bindHint, btnAbout, btnBuyActivation,
          btnBuyPoints, btnChangelog, btnCheckAppUpdate, btnCheckWatchUpdate, btnComplaint,
          btnContactPlatform, btnFaq, btnGuide, btnLogin, btnLogout, btnManualAuthWatch, btnMyOrders,
          btnRegister, btnSaveDeviceCode, btnSupport, btnUnbindWatch, btnUploadEssay, btnUploadTeach,
          entitlementStatus, inputDeviceCode, inputPass, inputUser, loginForm, loginHint, loginState,
          packageIdentityView, pointsBalance, transferStats);
    }
    // getResourceName converts the numeric id into its full "package:type/entry" name, for example
    // one ending in id/btnLogin. The local variable shares the label's name, which Java allows
    // because labels and variables live in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException signals a mismatch between the layout and the expected views, not a
    // null argument passed by the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
