/*
 * Gives typed access to the required views of the activity_about layout. Both inflate overloads
 * build the view tree and pass its root to bind. bind looks up each child by id and returns a
 * binding only when all four exist; otherwise it throws, naming the first id it could not find.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.code.cardvpn.R;

public final class AboutBinding implements ViewBinding {
  private final LinearLayout root;

  public final ImageView closeButton;

  public final RelativeLayout privacyLayout;

  public final RelativeLayout serviceLayout;

  public final TextView versionText;

  /**
   * This constructor is private, so every instance comes from bind, after each view has been
   * checked for null.
   */
  private AboutBinding(LinearLayout root, ImageView closeButton, RelativeLayout privacyLayout,
      RelativeLayout serviceLayout, TextView versionText) {
    this.root = root;
    this.closeButton = closeButton;
    this.privacyLayout = privacyLayout;
    this.serviceLayout = serviceLayout;
    this.versionText = versionText;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * rootView must be a LinearLayout, or the final cast throws ClassCastException. The lookups run
   * in a fixed order, so the error names the earliest missing view: if about_privacy and
   * about_version are both absent, the message names about_privacy.
   */
  public static AboutBinding bind(View rootView) {
    // The first required view that is missing breaks out with its id left in {@code id}.
    int id;
    missingId: {
      id = R.id.about_close;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.about_privacy;
      RelativeLayout privacyLayout = ViewBindings.findChildViewById(rootView, id);
      if (privacyLayout == null) {
        break missingId;
      }

      id = R.id.about_service;
      RelativeLayout serviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (serviceLayout == null) {
        break missingId;
      }

      id = R.id.about_version;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      return new AboutBinding((LinearLayout) rootView, closeButton, privacyLayout, serviceLayout,
          versionText);
    }
    // This line is reached only through a break. The raw id is turned into its resource name so
    // the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static AboutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static AboutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating with false means a non-null parent only supplies layout parameters. Attaching
    // happens just below, and only on request.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
