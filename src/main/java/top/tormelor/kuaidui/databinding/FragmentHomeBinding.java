/*
 * Binds the fragment_home layout, turning fourteen child views into non-null public fields: six
 * buttons, five text views, a ScrollView and two LinearLayout containers. Both inflate methods
 * inflate the layout and pass its root to bind; bind also accepts any root view that was inflated
 * elsewhere. bind resolves each id in turn and stops at the first one that is absent, so either
 * all fourteen fields are set or no instance exists. The root must be a LinearLayout, and the
 * binding holds references into that one view tree.
 */
package top.tormelor.kuaidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.tormelor.kuaidui.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which returns it as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bleConsole;

  @NonNull
  public final TextView bleStatus;

  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnDisconnect;

  @NonNull
  public final MaterialButton btnRefreshOrders;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final MaterialButton btnTestComm;

  @NonNull
  public final MaterialButton btnWakeWatch;

  @NonNull
  public final TextView commStatus;

  /**
   * The ScrollView and the bleConsole text view are bound as separate fields; nothing here links
   * one to the other.
   */
  @NonNull
  public final ScrollView consoleScroll;

  /**
   * Only the container is bound; views added to it at run time are not tracked by this object.
   */
  @NonNull
  public final LinearLayout deviceList;

  @NonNull
  public final TextView netHint;

  @NonNull
  public final TextView orderHint;

  @NonNull
  public final LinearLayout orderList;

  /**
   * The only caller is bind. With fourteen positional arguments, many sharing TextView or
   * MaterialButton, an argument moved out of place would still compile and bind the wrong view to
   * a field.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull TextView bleConsole,
      @NonNull TextView bleStatus, @NonNull MaterialButton btnClearLog,
      @NonNull MaterialButton btnDisconnect, @NonNull MaterialButton btnRefreshOrders,
      @NonNull MaterialButton btnScan, @NonNull MaterialButton btnTestComm,
      @NonNull MaterialButton btnWakeWatch, @NonNull TextView commStatus,
      @NonNull ScrollView consoleScroll, @NonNull LinearLayout deviceList,
      @NonNull TextView netHint, @NonNull TextView orderHint, @NonNull LinearLayout orderList) {
    // Each field is written once here and is final, so one binding always refers to the same
    // views.
    this.rootView = rootView;
    this.bleConsole = bleConsole;
    this.bleStatus = bleStatus;
    this.btnClearLog = btnClearLog;
    this.btnDisconnect = btnDisconnect;
    this.btnRefreshOrders = btnRefreshOrders;
    this.btnScan = btnScan;
    this.btnTestComm = btnTestComm;
    this.btnWakeWatch = btnWakeWatch;
    this.commStatus = commStatus;
    this.consoleScroll = consoleScroll;
    this.deviceList = deviceList;
    this.netHint = netHint;
    this.orderHint = orderHint;
    this.orderList = orderList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, leaving the root without a container's layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here so that attaching happens only through the explicit addView below; with
    // attachToParent true, parent has to be non-null or addView fails.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in alphabetical order of id name, and each one stores its id before the search.
    // If btnScan and orderList were both missing, the break at btnScan would leave id set to
    // btnScan's id, and orderList would never be checked.
    missingId: {
      id = R.id.bleConsole;
      TextView bleConsole = ViewBindings.findChildViewById(rootView, id);
      if (bleConsole == null) {
        break missingId;
      }

      id = R.id.bleStatus;
      TextView bleStatus = ViewBindings.findChildViewById(rootView, id);
      if (bleStatus == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      MaterialButton btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnRefreshOrders;
      MaterialButton btnRefreshOrders = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshOrders == null) {
        break missingId;
      }

      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnTestComm;
      MaterialButton btnTestComm = ViewBindings.findChildViewById(rootView, id);
      if (btnTestComm == null) {
        break missingId;
      }

      id = R.id.btnWakeWatch;
      MaterialButton btnWakeWatch = ViewBindings.findChildViewById(rootView, id);
      if (btnWakeWatch == null) {
        break missingId;
      }

      id = R.id.commStatus;
      TextView commStatus = ViewBindings.findChildViewById(rootView, id);
      if (commStatus == null) {
        break missingId;
      }

      id = R.id.consoleScroll;
      // The variable's type fixes the type of the result, so a view with this id that is not a
      // ScrollView throws ClassCastException here instead of breaking out.
      ScrollView consoleScroll = ViewBindings.findChildViewById(rootView, id);
      if (consoleScroll == null) {
        break missingId;
      }

      id = R.id.deviceList;
      LinearLayout deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.netHint;
      TextView netHint = ViewBindings.findChildViewById(rootView, id);
      if (netHint == null) {
        break missingId;
      }

      id = R.id.orderHint;
      TextView orderHint = ViewBindings.findChildViewById(rootView, id);
      if (orderHint == null) {
        break missingId;
      }

      id = R.id.orderList;
      LinearLayout orderList = ViewBindings.findChildViewById(rootView, id);
      if (orderList == null) {
        break missingId;
      }

      // All fourteen lookups have succeeded at this point; the cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new FragmentHomeBinding((LinearLayout) rootView, bleConsole, bleStatus, btnClearLog,
          btnDisconnect, btnRefreshOrders, btnScan, btnTestComm, btnWakeWatch, commStatus,
          consoleScroll, deviceList, netHint, orderHint, orderList);
    }
    // Runs only after a break. The stored id is turned into its resource name, so a missing
    // netHint gives a message ending in id/netHint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
