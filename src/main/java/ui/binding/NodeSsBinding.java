/*
 * Binds the activity_node_ss layout, rooted at a LinearLayout, to twenty-one typed child views.
 * They fall into a header with an ad template, close image, icon and name, a start panel with text
 * fields and a chronometer, and a stop panel with text fields, an icon and a rating section.
 * inflate creates the layout and hands its root to bind. bind resolves each child by id in a fixed
 * order, then either constructs the instance with all of them or throws naming the first id not
 * found. Once built, the object is a fixed set of final references and adds no behavior beyond
 * getRoot.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.code.cardvpn.R;
import com.code.cardvpn.config.RatingBar;
import com.google.android.ads.nativetemplates.TemplateView;

public final class NodeSsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * TemplateView comes from the Google native ads templates library and is found under
   * R.id.nodeSSAd.
   */
  @NonNull
  public final TemplateView ad;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  /**
   * This is the container found under R.id.nodeStart. The start-prefixed fields are looked up by
   * their own ids anywhere below the root, not through this container.
   */
  @NonNull
  public final LinearLayout startLayout;

  @NonNull
  public final TextView startIn;

  @NonNull
  public final TextView startIp;

  @NonNull
  public final TextView startOut;

  @NonNull
  public final TextView startPort;

  @NonNull
  public final TextView startProtocol;

  @NonNull
  public final TextView startReceived;

  @NonNull
  public final TextView startTest;

  /**
   * This is a Chronometer rather than a TextView, so it shows elapsed time from the widget's own
   * base instead of text set through this binding.
   */
  @NonNull
  public final Chronometer startTime;

  @NonNull
  public final LinearLayout stopLayout;

  @NonNull
  public final TextView stopData;

  @NonNull
  public final ImageView stopIcon;

  @NonNull
  public final TextView stopIp;

  @NonNull
  public final TextView stopName;

  @NonNull
  public final LinearLayout stopRateLayout;

  /**
   * RatingBar here is the class imported from com.code.cardvpn.config, not
   * android.widget.RatingBar. The view under R.id.nodeStopRateBar must be of that type.
   */
  @NonNull
  public final RatingBar stopRateBar;

  @NonNull
  public final TextView stopTime;

  /**
   * The constructor is private, so bind is the only way to create an instance, and each argument
   * has already been checked non-null there.
   */
  private NodeSsBinding(@NonNull LinearLayout rootView, @NonNull TemplateView ad,
      @NonNull ImageView closeButton, @NonNull ImageView icon, @NonNull TextView name,
      @NonNull LinearLayout startLayout, @NonNull TextView startIn, @NonNull TextView startIp,
      @NonNull TextView startOut, @NonNull TextView startPort, @NonNull TextView startProtocol,
      @NonNull TextView startReceived, @NonNull TextView startTest, @NonNull Chronometer startTime,
      @NonNull LinearLayout stopLayout, @NonNull TextView stopData, @NonNull ImageView stopIcon,
      @NonNull TextView stopIp, @NonNull TextView stopName, @NonNull LinearLayout stopRateLayout,
      @NonNull RatingBar stopRateBar, @NonNull TextView stopTime) {
    this.rootView = rootView;
    this.ad = ad;
    this.closeButton = closeButton;
    this.icon = icon;
    this.name = name;
    this.startLayout = startLayout;
    this.startIn = startIn;
    this.startIp = startIp;
    this.startOut = startOut;
    this.startPort = startPort;
    this.startProtocol = startProtocol;
    this.startReceived = startReceived;
    this.startTest = startTest;
    this.startTime = startTime;
    this.stopLayout = stopLayout;
    this.stopData = stopData;
    this.stopIcon = stopIcon;
    this.stopIp = stopIp;
    this.stopName = stopName;
    this.stopRateLayout = stopRateLayout;
    this.stopRateBar = stopRateBar;
    this.stopTime = stopTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NodeSsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NodeSsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the returned view the layout's root rather than the parent, and bind
    // casts that root. The parent, if given, still supplies layout params.
    View root = inflater.inflate(R.layout.activity_node_ss, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NodeSsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // The labeled block lets any failed lookup skip the constructor call with a single break.
    // Control then falls to the throw after the block, where id still names the view that was not
    // found.
    missingId: {
      // The twenty-one lookups run in this order, and only the first missing view is reported. For
      // example, if nodeSSAd and nodeStopTime are both absent, the error names nodeSSAd and
      // nodeStopTime is never searched.
      id = R.id.nodeSSAd;
      TemplateView ad = ViewBindings.findChildViewById(rootView, id);
      if (ad == null) {
        break missingId;
      }

      id = R.id.nodeSSClose;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.nodeSSIcon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.nodeSSName;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.nodeStart;
      LinearLayout startLayout = ViewBindings.findChildViewById(rootView, id);
      if (startLayout == null) {
        break missingId;
      }

      id = R.id.nodeStartIn;
      TextView startIn = ViewBindings.findChildViewById(rootView, id);
      if (startIn == null) {
        break missingId;
      }

      id = R.id.nodeStartIp;
      TextView startIp = ViewBindings.findChildViewById(rootView, id);
      if (startIp == null) {
        break missingId;
      }

      id = R.id.nodeStartOut;
      TextView startOut = ViewBindings.findChildViewById(rootView, id);
      if (startOut == null) {
        break missingId;
      }

      id = R.id.nodeStartPort;
      TextView startPort = ViewBindings.findChildViewById(rootView, id);
      if (startPort == null) {
        break missingId;
      }

      id = R.id.nodeStartProtocol;
      TextView startProtocol = ViewBindings.findChildViewById(rootView, id);
      if (startProtocol == null) {
        break missingId;
      }

      id = R.id.nodeStartReceived;
      TextView startReceived = ViewBindings.findChildViewById(rootView, id);
      if (startReceived == null) {
        break missingId;
      }

      id = R.id.nodeStartTest;
      TextView startTest = ViewBindings.findChildViewById(rootView, id);
      if (startTest == null) {
        break missingId;
      }

      id = R.id.nodeStartTime;
      // findChildViewById takes its type from the assignment. A view with this id that is not a
      // Chronometer therefore throws ClassCastException instead of breaking out to the missing-id
      // error.
      Chronometer startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.nodeStop;
      LinearLayout stopLayout = ViewBindings.findChildViewById(rootView, id);
      if (stopLayout == null) {
        break missingId;
      }

      id = R.id.nodeStopData;
      TextView stopData = ViewBindings.findChildViewById(rootView, id);
      if (stopData == null) {
        break missingId;
      }

      id = R.id.nodeStopIcon;
      ImageView stopIcon = ViewBindings.findChildViewById(rootView, id);
      if (stopIcon == null) {
        break missingId;
      }

      id = R.id.nodeStopIp;
      TextView stopIp = ViewBindings.findChildViewById(rootView, id);
      if (stopIp == null) {
        break missingId;
      }

      id = R.id.nodeStopName;
      TextView stopName = ViewBindings.findChildViewById(rootView, id);
      if (stopName == null) {
        break missingId;
      }

      id = R.id.nodeStopRate;
      LinearLayout stopRateLayout = ViewBindings.findChildViewById(rootView, id);
      if (stopRateLayout == null) {
        break missingId;
      }

      id = R.id.nodeStopRateBar;
      RatingBar stopRateBar = ViewBindings.findChildViewById(rootView, id);
      if (stopRateBar == null) {
        break missingId;
      }

      id = R.id.nodeStopTime;
      TextView stopTime = ViewBindings.findChildViewById(rootView, id);
      if (stopTime == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a LinearLayout; otherwise
      // ClassCastException is thrown here, after all lookups have succeeded.
      return new NodeSsBinding((LinearLayout) rootView, ad, closeButton, icon, name, startLayout,
          startIn, startIp, startOut, startPort, startProtocol, startReceived, startTest, startTime,
          stopLayout, stopData, stopIcon, stopIp, stopName, stopRateLayout, stopRateBar, stopTime);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
