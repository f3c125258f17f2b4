/*
 * Binds the splash layout's single LottieAnimationView. inflate builds the tree and passes the
 * root to bind, which looks the view up by id and either returns a binding or throws, naming the
 * id.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.airbnb.lottie.LottieAnimationView;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of include_animation_splash: the Lottie view of the splash animation.
 */
@SuppressWarnings("NullableProblems")
public final class IncludeAnimationSplashBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final LottieAnimationView animationView;

  public IncludeAnimationSplashBinding(@NonNull FrameLayout rootView,
      @NonNull LottieAnimationView animationView) {
    this.rootView = rootView;
    this.animationView = animationView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeAnimationSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeAnimationSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so that bind receives the FrameLayout root itself; the root is
    // added to the parent only when asked, and a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.include_animation_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeAnimationSplashBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.animation_view;
      LottieAnimationView animationView = rootView.findViewById(id);
      if (animationView == null) {
        break missingId;
      }

      // The root must be a FrameLayout; the cast runs only after the animation view has been
      // found.
      return new IncludeAnimationSplashBinding((FrameLayout) rootView, animationView);
    }
    // Reached only through the break above, so id holds animation_view here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
