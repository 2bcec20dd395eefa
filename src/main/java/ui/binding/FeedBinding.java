/*
 * Binds the four required views of the activity_feed layout, two of which are EditText inputs.
 * inflate creates the tree and hands its root to bind. bind resolves each id in turn and either
 * returns a fully populated binding or throws for the first id it cannot find.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.code.cardvpn.R;

public final class FeedBinding implements ViewBinding {
  private final LinearLayout root;

  public final ImageView closeButton;

  public final EditText contentInput;

  public final EditText emailInput;

  public final TextView submitText;

  /**
   * This constructor is private, so the only way to get an instance is through bind's null checks.
   */
  private FeedBinding(LinearLayout root, ImageView closeButton, EditText contentInput,
      EditText emailInput, TextView submitText) {
    this.root = root;
    this.closeButton = closeButton;
    this.contentInput = contentInput;
    this.emailInput = emailInput;
    this.submitText = submitText;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * When a lookup fails, id still holds that view's id. For example, if feed_close is found but
   * feed_content is not, the break leaves id at feed_content and the exception names it. rootView
   * must be a LinearLayout for the final cast to succeed.
   */
  public static FeedBinding bind(View rootView) {
    // The first required view that is missing breaks out with its id left in {@code id}.
    int id;
    missingId: {
      id = R.id.feed_close;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.feed_content;
      EditText contentInput = ViewBindings.findChildViewById(rootView, id);
      if (contentInput == null) {
        break missingId;
      }

      id = R.id.feed_email;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.feed_submit;
      TextView submitText = ViewBindings.findChildViewById(rootView, id);
      if (submitText == null) {
        break missingId;
      }

      return new FeedBinding((LinearLayout) rootView, closeButton, contentInput, emailInput,
          submitText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * With no parent, the inflated root gets no parent-derived layout parameters and is attached
   * nowhere.
   */
  public static FeedBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FeedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_feed, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
