/*
 * Binds the three required views of the activity_node_list layout: a RecyclerView and two
 * ImageViews. inflate builds the tree and passes its root to bind, which either returns a binding
 * with all three views or throws naming the first missing id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.code.cardvpn.R;

public final class NodeListBinding implements ViewBinding {
  private final LinearLayout root;

  public final RecyclerView listView;

  public final ImageView closeButton;

  public final ImageView loadButton;

  /**
   * This constructor is private, so every instance has passed bind's null checks and holds
   * non-null views.
   */
  private NodeListBinding(LinearLayout root, RecyclerView listView, ImageView closeButton,
      ImageView loadButton) {
    this.root = root;
    this.listView = listView;
    this.closeButton = closeButton;
    this.loadButton = loadButton;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * The three lookups run in a fixed order, so a layout lacking both node_list_close and
   * node_list_load reports node_list_close. rootView must be a LinearLayout for the cast below.
   */
  public static NodeListBinding bind(View rootView) {
    // The first required view that is missing breaks out with its id left in {@code id}.
    int id;
    missingId: {
      id = R.id.node_list;
      // The view under node_list must be a RecyclerView. A different type fails this assignment
      // with ClassCastException.
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.node_list_close;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.node_list_load;
      ImageView loadButton = ViewBindings.findChildViewById(rootView, id);
      if (loadButton == null) {
        break missingId;
      }

      return new NodeListBinding((LinearLayout) rootView, listView, closeButton, loadButton);
    }
    // The resource name is resolved from the id that the last lookup left in place.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static NodeListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static NodeListBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The root is added to parent only when attachToParent is true, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.activity_node_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
