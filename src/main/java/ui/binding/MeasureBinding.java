/*
 * Binds the nine required views of the activity_measure layout, including an ad TemplateView and a
 * LottieAnimationView. inflate creates the view tree and hands the root to bind. bind resolves
 * each id in turn and builds the binding only if none is missing; otherwise it throws, naming the
 * first absent resource.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.code.cardvpn.R;
import com.google.android.ads.nativetemplates.TemplateView;

/**
 * Every public field is non-null in any instance, because the constructor is reachable only after
 * bind's null checks pass.
 */
public final class MeasureBinding implements ViewBinding {
  private final LinearLayout root;

  public final TemplateView adView;

  public final ImageView closeButton;

  public final TextView facebookText;

  public final TextView googleText;

  public final ImageView iconImage;

  public final TextView latencyText;

  public final LottieAnimationView lottieView;

  public final TextView nameText;

  public final TextView packetText;

  /**
   * The arguments arrive in field order, which here matches the lookup order in bind.
   */
  private MeasureBinding(LinearLayout root, TemplateView adView, ImageView closeButton,
      TextView facebookText, TextView googleText, ImageView iconImage, TextView latencyText,
      LottieAnimationView lottieView, TextView nameText, TextView packetText) {
    this.root = root;
    this.adView = adView;
    this.closeButton = closeButton;
    this.facebookText = facebookText;
    this.googleText = googleText;
    this.iconImage = iconImage;
    this.latencyText = latencyText;
    this.lottieView = lottieView;
    this.nameText = nameText;
    this.packetText = packetText;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Lookups run from measure_ad_layout to measurePacket and stop at the first null. For example,
   * if measureLatency and measurePacket are both missing, the six views before measureLatency are
   * found and the message names measureLatency. rootView must be a LinearLayout for the final
   * cast.
   */
  public static MeasureBinding bind(View rootView) {
    // The first required view that is missing breaks out with its id left in {@code id}.
    int id;
    missingId: {
      id = R.id.measure_ad_layout;
      // The view under measure_ad_layout must be a TemplateView. Any other type makes this
      // assignment throw ClassCastException instead of the missing-view exception.
      TemplateView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.measureClose;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.measureFacebook;
      TextView facebookText = ViewBindings.findChildViewById(rootView, id);
      if (facebookText == null) {
        break missingId;
      }

      id = R.id.measureGoogle;
      TextView googleText = ViewBindings.findChildViewById(rootView, id);
      if (googleText == null) {
        break missingId;
      }

      id = R.id.measureIcon;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.measureLatency;
      TextView latencyText = ViewBindings.findChildViewById(rootView, id);
      if (latencyText == null) {
        break missingId;
      }

      id = R.id.measureLottie;
      // The view under measureLottie must be a LottieAnimationView for this typed assignment to
      // succeed.
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      id = R.id.measureName;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      // This is the last lookup, so reaching the constructor call means all nine views were found.
      id = R.id.measurePacket;
      TextView packetText = ViewBindings.findChildViewById(rootView, id);
      if (packetText == null) {
        break missingId;
      }

      return new MeasureBinding((LinearLayout) rootView, adView, closeButton, facebookText,
          googleText, iconImage, latencyText, lottieView, nameText, packetText);
    }
    // The numeric id is converted to its resource name so the message identifies which layout
    // entry is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * The one-argument form passes no parent and no attach request, so the returned root stands
   * alone until the caller adds it somewhere.
   */
  public static MeasureBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MeasureBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is created unattached even when a parent is given. The following check adds it only
    // on request, and it requires a non-null parent then.
    View root = inflater.inflate(R.layout.activity_measure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
