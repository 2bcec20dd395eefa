/*
 * Binds the activity_splash layout, rooted at a RelativeLayout, to seven child views. They include
 * two LinearLayout sections, a text button, a close image, a guide image, a Lottie animation view
 * and a privacy text. inflate creates the layout without attaching it, optionally adds it to a
 * parent, then calls bind. bind resolves the children by id in a fixed order and constructs the
 * instance only when all are present. Otherwise it throws a NullPointerException naming the first
 * id it could not find.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.code.cardvpn.R;

public final class SplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final TextView button;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final ImageView guideImage;

  /**
   * LottieAnimationView comes from the Lottie library. The view under R.id.splash_lottie must be
   * that type, or the lookup's implicit cast throws.
   */
  @NonNull
  public final LottieAnimationView lottieView;

  @NonNull
  public final TextView privacyText;

  private SplashBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout bottomLayout,
      @NonNull TextView button, @NonNull ImageView closeButton, @NonNull LinearLayout firstLayout,
      @NonNull ImageView guideImage, @NonNull LottieAnimationView lottieView,
      @NonNull TextView privacyText) {
    this.rootView = rootView;
    this.bottomLayout = bottomLayout;
    this.button = button;
    this.closeButton = closeButton;
    this.firstLayout = firstLayout;
    this.guideImage = guideImage;
    this.lottieView = lottieView;
    this.privacyText = privacyText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the returned view the layout root that bind casts. A true flag with a
    // null parent throws on addView.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // For example, if splash_guide is missing, the four earlier lookups succeed and the break
    // skips the constructor, so the error names splash_guide. splash_lottie and splash_privacy are
    // then never checked.
    missingId: {
      id = R.id.splash_bottom_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.splash_btn;
      TextView button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.splash_close;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.splash_first;
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.splash_guide;
      ImageView guideImage = ViewBindings.findChildViewById(rootView, id);
      if (guideImage == null) {
        break missingId;
      }

      id = R.id.splash_lottie;
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      id = R.id.splash_privacy;
      TextView privacyText = ViewBindings.findChildViewById(rootView, id);
      if (privacyText == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new SplashBinding((RelativeLayout) rootView, bottomLayout, button, closeButton,
          firstLayout, guideImage, lottieView, privacyText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
