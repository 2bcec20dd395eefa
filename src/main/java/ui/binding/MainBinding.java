/*
 * Binds the twenty-one views of the activity_main layout, whose root is a DrawerLayout. Twenty of
 * them are found by id; drawerLayout is not looked up but is the root itself, cast in the middle
 * of bind. inflate creates the tree, and bind returns a complete binding or throws for the first
 * missing id. Some fields are library views (TemplateView, LottieAnimationView, RecyclerView), so
 * the layout must declare exactly those types under the matching ids.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.code.cardvpn.R;
import com.google.android.ads.nativetemplates.TemplateView;

public final class MainBinding implements ViewBinding {
  /**
   * root and drawerLayout refer to the same object, because bind passes rootView for both.
   */
  private final DrawerLayout root;

  public final TemplateView adView;

  public final TextView connectButton;

  public final ImageView connectGuideImage;

  public final ImageView drawerImage;

  public final ImageView drawerCardImage;

  public final RecyclerView drawerList;

  /**
   * This field is never found by id: bind sets it by casting rootView. It is therefore always
   * identical to getRoot().
   */
  public final DrawerLayout drawerLayout;

  public final ImageView localButton;

  public final LottieAnimationView lottieView;

  public final TextView nodeConnectingText;

  public final ImageView nodeImage;

  public final RelativeLayout nodeLayout;

  public final TextView nodeNameText;

  public final TextView reportTestText;

  public final LinearLayout successLayout;

  public final ImageView successImage;

  public final TextView successInText;

  public final TextView successNameText;

  public final TextView successOutText;

  public final TextView successTestText;

  public final Chronometer successTimer;

  /**
   * There are twenty-two parameters. Both root and drawerLayout receive rootView, and the rest
   * arrive in field order from the lookups in bind.
   */
  private MainBinding(DrawerLayout root, TemplateView adView, TextView connectButton,
      ImageView connectGuideImage, ImageView drawerImage, ImageView drawerCardImage,
      RecyclerView drawerList, DrawerLayout drawerLayout, ImageView localButton,
      LottieAnimationView lottieView, TextView nodeConnectingText, ImageView nodeImage,
      RelativeLayout nodeLayout, TextView nodeNameText, TextView reportTestText,
      LinearLayout successLayout, ImageView successImage, TextView successInText,
      TextView successNameText, TextView successOutText, TextView successTestText,
      Chronometer successTimer) {
    this.root = root;
    this.adView = adView;
    this.connectButton = connectButton;
    this.connectGuideImage = connectGuideImage;
    this.drawerImage = drawerImage;
    this.drawerCardImage = drawerCardImage;
    this.drawerList = drawerList;
    this.drawerLayout = drawerLayout;
    this.localButton = localButton;
    this.lottieView = lottieView;
    this.nodeConnectingText = nodeConnectingText;
    this.nodeImage = nodeImage;
    this.nodeLayout = nodeLayout;
    this.nodeNameText = nodeNameText;
    this.reportTestText = reportTestText;
    this.successLayout = successLayout;
    this.successImage = successImage;
    this.successInText = successInText;
    this.successNameText = successNameText;
    this.successOutText = successOutText;
    this.successTestText = successTestText;
    this.successTimer = successTimer;
  }

  /**
   * The return type is narrowed to DrawerLayout, so callers can use DrawerLayout methods on the
   * root without casting.
   */
  @Override
  public DrawerLayout getRoot() {
    return root;
  }

  /**
   * Lookups run from main_ad_layout to main_success_time, and the first missing one ends the
   * block. For example, if only main_report_test is missing, the thirteen views before it are
   * found, id stays at main_report_test, and the exception names that resource. No binding is
   * built unless all twenty lookups succeed.
   */
  public static MainBinding bind(View rootView) {
    // The first required view that is missing breaks out with its id left in {@code id}.
    int id;
    missingId: {
      // findChildViewById returns the found view unchecked. The view under main_ad_layout must be
      // a TemplateView, or this assignment throws ClassCastException.
      id = R.id.main_ad_layout;
      TemplateView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.main_connect_btn;
      TextView connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.main_connect_guide;
      ImageView connectGuideImage = ViewBindings.findChildViewById(rootView, id);
      if (connectGuideImage == null) {
        break missingId;
      }

      id = R.id.main_drawer;
      ImageView drawerImage = ViewBindings.findChildViewById(rootView, id);
      if (drawerImage == null) {
        break missingId;
      }

      id = R.id.main_drawer_card;
      ImageView drawerCardImage = ViewBindings.findChildViewById(rootView, id);
      if (drawerCardImage == null) {
        break missingId;
      }

      id = R.id.main_drawer_rcy;
      // The view under main_drawer_rcy must be a RecyclerView. The binding only exposes it, and
      // any adapter is set by callers.
      RecyclerView drawerList = ViewBindings.findChildViewById(rootView, id);
      if (drawerList == null) {
        break missingId;
      }

      // The cast happens after six successful lookups. If rootView is not a DrawerLayout, bind
      // throws ClassCastException here, before main_local and the later ids are checked, so a
      // missing later view is never reported in that case.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.main_local;
      ImageView localButton = ViewBindings.findChildViewById(rootView, id);
      if (localButton == null) {
        break missingId;
      }

      id = R.id.main_lottie;
      // The view under main_lottie must be a LottieAnimationView from the Lottie library. A plain
      // ImageView under this id fails the assignment.
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      id = R.id.main_node_connecting;
      TextView nodeConnectingText = ViewBindings.findChildViewById(rootView, id);
      if (nodeConnectingText == null) {
        break missingId;
      }

      id = R.id.main_node_img;
      ImageView nodeImage = ViewBindings.findChildViewById(rootView, id);
      if (nodeImage == null) {
        break missingId;
      }

      id = R.id.main_node_layout;
      RelativeLayout nodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (nodeLayout == null) {
        break missingId;
      }

      id = R.id.main_node_name;
      TextView nodeNameText = ViewBindings.findChildViewById(rootView, id);
      if (nodeNameText == null) {
        break missingId;
      }

      id = R.id.main_report_test;
      TextView reportTestText = ViewBindings.findChildViewById(rootView, id);
      if (reportTestText == null) {
        break missingId;
      }

      // The success views that follow are searched from rootView, not from successLayout. Each
      // only has to appear somewhere in the tree under its id.
      id = R.id.main_success;
      LinearLayout successLayout = ViewBindings.findChildViewById(rootView, id);
      if (successLayout == null) {
        break missingId;
      }

      id = R.id.main_success_img;
      ImageView successImage = ViewBindings.findChildViewById(rootView, id);
      if (successImage == null) {
        break missingId;
      }

      id = R.id.main_success_in;
      TextView successInText = ViewBindings.findChildViewById(rootView, id);
      if (successInText == null) {
        break missingId;
      }

      id = R.id.main_success_name;
      TextView successNameText = ViewBindings.findChildViewById(rootView, id);
      if (successNameText == null) {
        break missingId;
      }

      id = R.id.main_success_out;
      TextView successOutText = ViewBindings.findChildViewById(rootView, id);
      if (successOutText == null) {
        break missingId;
      }

      id = R.id.main_success_test;
      TextView successTestText = ViewBindings.findChildViewById(rootView, id);
      if (successTestText == null) {
        break missingId;
      }

      // main_success_time must be a Chronometer. Because it is checked last, a failure here means
      // all nineteen earlier lookups succeeded.
      id = R.id.main_success_time;
      Chronometer successTimer = ViewBindings.findChildViewById(rootView, id);
      if (successTimer == null) {
        break missingId;
      }

      // rootView is cast a second time for the root field. At this point the cast cannot fail,
      // since the earlier cast already passed.
      return new MainBinding((DrawerLayout) rootView, adView, connectButton, connectGuideImage,
          drawerImage, drawerCardImage, drawerList, drawerLayout, localButton, lottieView,
          nodeConnectingText, nodeImage, nodeLayout, nodeNameText, reportTestText, successLayout,
          successImage, successInText, successNameText, successOutText, successTestText,
          successTimer);
    }
    // The resource name is looked up only on the failure path. A successful bind never touches
    // getResources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static MainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The attach flag is always false here, so parent, when given, only supplies layout
    // parameters. Attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
