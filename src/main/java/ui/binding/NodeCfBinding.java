/*
 * Binds the five required views of the activity_node_cf layout: an ad TemplateView, an ImageView
 * and three TextViews. inflate builds the tree and passes its root to bind. bind looks up each id
 * in order and returns a binding only when all five exist; otherwise it throws, naming the first
 * missing resource.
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

import com.code.cardvpn.R;
import com.google.android.ads.nativetemplates.TemplateView;

public final class NodeCfBinding implements ViewBinding {
  private final LinearLayout root;

  public final TemplateView adView;

  public final ImageView closeButton;

  public final TextView infoText;

  public final TextView reconnectText;

  public final TextView toListText;

  /**
   * This constructor is private, so instances exist only after bind has verified all five views.
   */
  private NodeCfBinding(LinearLayout root, TemplateView adView, ImageView closeButton,
      TextView infoText, TextView reconnectText, TextView toListText) {
    this.root = root;
    this.adView = adView;
    this.closeButton = closeButton;
    this.infoText = infoText;
    this.reconnectText = reconnectText;
    this.toListText = toListText;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Lookups run in the order nodeCFAd, nodeCFClose, nodeCFInfo, nodeCFReconnect, nodeCFToList. If
   * nodeCFInfo and nodeCFToList are both absent, the break occurs at nodeCFInfo and only that name
   * is reported. rootView must be a LinearLayout.
   */
  public static NodeCfBinding bind(View rootView) {
    // The first required view that is missing breaks out with its id left in {@code id}.
    int id;
    missingId: {
      id = R.id.nodeCFAd;
      // The view under nodeCFAd must be a TemplateView, or the assignment throws
      // ClassCastException.
      TemplateView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.nodeCFClose;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.nodeCFInfo;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.nodeCFReconnect;
      TextView reconnectText = ViewBindings.findChildViewById(rootView, id);
      if (reconnectText == null) {
        break missingId;
      }

      id = R.id.nodeCFToList;
      TextView toListText = ViewBindings.findChildViewById(rootView, id);
      if (toListText == null) {
        break missingId;
      }

      return new NodeCfBinding((LinearLayout) rootView, adView, closeButton, infoText,
          reconnectText, toListText);
    }
    // This line is reached only via a break, with id left at the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static NodeCfBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static NodeCfBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation is always unattached. A non-null parent only contributes layout parameters unless
    // attachToParent requests the addView below.
    View root = inflater.inflate(R.layout.activity_node_cf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
