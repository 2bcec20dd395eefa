/*
 * Binds the activity_permissions layout, whose root is a ConstraintLayout, without exposing any
 * child views. inflate creates the layout and passes its root to bind, which only checks for null
 * and casts.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.code.cardvpn.R;

public final class PermissionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private PermissionsBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionsBinding bind(@NonNull View rootView) {
    // No child lookups run here that would otherwise fail first, so a null root throws with the
    // message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    
    // This cast throws ClassCastException if the root is not a ConstraintLayout.
    return new PermissionsBinding((ConstraintLayout) rootView);
  }
}
