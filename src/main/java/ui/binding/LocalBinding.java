/*
 * Binds the ten required views of the activity_local layout: text fields, images and a WebView.
 * inflate builds the tree from that layout and passes its root to bind. bind looks up every id in
 * a fixed order, so each public field of a returned binding is non-null, and a missing view ends
 * in an exception naming its resource.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.code.cardvpn.R;

/**
 * Each field's declared type must match the view the layout holds under that id. findChildViewById
 * returns whatever view it finds, and assigning it to the wrong type throws ClassCastException
 * inside bind.
 */
public final class LocalBinding implements ViewBinding {
  private final LinearLayout root;

  public final TextView cityText;

  public final ImageView closeButton;

  public final TextView countryText;

  public final TextView latText;

  public final TextView lngText;

  public final ImageView nodeImage;

  public final TextView nodeNameText;

  public final TextView regionText;

  public final WebView webView;

  public final ImageView webLayoutImage;

  /**
   * The parameter order follows the field order, not the lookup order in bind. The call at the end
   * of bind passes the arguments in this order.
   */
  private LocalBinding(LinearLayout root, TextView cityText, ImageView closeButton,
      TextView countryText, TextView latText, TextView lngText, ImageView nodeImage,
      TextView nodeNameText, TextView regionText, WebView webView, ImageView webLayoutImage) {
    this.root = root;
    this.cityText = cityText;
    this.closeButton = closeButton;
    this.countryText = countryText;
    this.latText = latText;
    this.lngText = lngText;
    this.nodeImage = nodeImage;
    this.nodeNameText = nodeNameText;
    this.regionText = regionText;
    this.webView = webView;
    this.webLayoutImage = webLayoutImage;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * The lookups stop at the first null. With ten views, a layout missing both local_lat and
   * local_web reports only local_lat, because it is checked first. rootView must be a LinearLayout
   * for the cast in the constructor call.
   */
  public static LocalBinding bind(View rootView) {
    // The first required view that is missing breaks out with its id left in {@code id}.
    int id;
    missingId: {
      id = R.id.local_city;
      TextView cityText = ViewBindings.findChildViewById(rootView, id);
      if (cityText == null) {
        break missingId;
      }

      id = R.id.local_close;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.local_country;
      TextView countryText = ViewBindings.findChildViewById(rootView, id);
      if (countryText == null) {
        break missingId;
      }

      id = R.id.local_lat;
      TextView latText = ViewBindings.findChildViewById(rootView, id);
      if (latText == null) {
        break missingId;
      }

      id = R.id.local_lng;
      TextView lngText = ViewBindings.findChildViewById(rootView, id);
      if (lngText == null) {
        break missingId;
      }

      id = R.id.local_node_img;
      ImageView nodeImage = ViewBindings.findChildViewById(rootView, id);
      if (nodeImage == null) {
        break missingId;
      }

      id = R.id.local_node_name;
      TextView nodeNameText = ViewBindings.findChildViewById(rootView, id);
      if (nodeNameText == null) {
        break missingId;
      }

      id = R.id.local_region;
      TextView regionText = ViewBindings.findChildViewById(rootView, id);
      if (regionText == null) {
        break missingId;
      }

      // The view found under local_web must be a WebView, not just any view, or the assignment
      // here fails with ClassCastException.
      id = R.id.local_web;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // This is the last check. If it fails, the nine earlier views were all found, and the
      // message names local_web_layout.
      id = R.id.local_web_layout;
      ImageView webLayoutImage = ViewBindings.findChildViewById(rootView, id);
      if (webLayoutImage == null) {
        break missingId;
      }

      return new LocalBinding((LinearLayout) rootView, cityText, closeButton, countryText, latText,
          lngText, nodeImage, nodeNameText, regionText, webView, webLayoutImage);
    }
    // The resource name comes from rootView's resources, so it resolves against the same package
    // that supplied the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static LocalBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches directly. The root is added to parent only when attachToParent is
   * true, and then parent must not be null.
   */
  public static LocalBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_local, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
