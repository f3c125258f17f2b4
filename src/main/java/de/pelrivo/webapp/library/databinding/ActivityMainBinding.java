/*
 * Binds the main layout, with typed fields for its plain views and, for each included sub-layout,
 * a nested binding built by that layout's own bind. bind walks the ids in a fixed order and hands
 * included roots to their binding classes. It either constructs the instance or throws a
 * NullPointerException naming the first id it could not find. Both inflate overloads end in bind,
 * so every path to an instance passes the same checks.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

@SuppressWarnings("NullableProblems")
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Included layouts are kept as their own binding objects, so their inner views are reached
   * through these, e.g. layoutDebug.debugTitle.
   */
  @NonNull
  public final IncludeAnimationSplashBinding animationSplash;

  @NonNull
  public final IncludeWebviewAlternativeBinding appBrowser;

  @NonNull
  public final FragmentContainerView cameraFragment;

  @NonNull
  public final KonsoleCustomDialogBinding konsoleDialog;

  @NonNull
  public final DebugWebBridgeBinding layoutDebug;

  @NonNull
  public final WebView localWebview;

  @NonNull
  public final ImageView noInternetIcon;

  @NonNull
  public final IncludeOnboardingBinding onboarding;

  /**
   * Same ConstraintLayout object as rootView; bind fills both from the root.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ProgressBar syncProgress;

  @NonNull
  public final ImageView syncScreen;

  @NonNull
  public final FrameLayout userCentricsView;

  public ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull IncludeAnimationSplashBinding animationSplash,
      @NonNull IncludeWebviewAlternativeBinding appBrowser,
      @NonNull FragmentContainerView cameraFragment,
      @NonNull KonsoleCustomDialogBinding konsoleDialog,
      @NonNull DebugWebBridgeBinding layoutDebug, @NonNull WebView localWebview,
      @NonNull ImageView noInternetIcon, @NonNull IncludeOnboardingBinding onboarding,
      @NonNull ConstraintLayout rootLayout, @NonNull ProgressBar syncProgress,
      @NonNull ImageView syncScreen, @NonNull FrameLayout userCentricsView) {
    this.rootView = rootView;
    this.animationSplash = animationSplash;
    this.appBrowser = appBrowser;
    this.cameraFragment = cameraFragment;
    this.konsoleDialog = konsoleDialog;
    this.layoutDebug = layoutDebug;
    this.localWebview = localWebview;
    this.noInternetIcon = noInternetIcon;
    this.onboarding = onboarding;
    this.rootLayout = rootLayout;
    this.syncProgress = syncProgress;
    this.syncScreen = syncScreen;
    this.userCentricsView = userCentricsView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // parent is dereferenced only when attachToParent is true, so it may be null otherwise.
    // Inflating with attachToRoot false keeps the returned view the layout root rather than
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so the code after this block can name the failing view.
    missingId: {
      id = R.id.animation_splash;
      View animationSplash = rootView.findViewById(id);
      if (animationSplash == null) {
        break missingId;
      }
      // The nested bind runs right after its include root is found. A view missing inside the
      // included layout therefore surfaces as that binding's own exception, before later ids here
      // are checked.
      IncludeAnimationSplashBinding binding_animationSplash = IncludeAnimationSplashBinding.bind(animationSplash);

      id = R.id.app_browser;
      View appBrowser = rootView.findViewById(id);
      if (appBrowser == null) {
        break missingId;
      }
      IncludeWebviewAlternativeBinding binding_appBrowser = IncludeWebviewAlternativeBinding.bind(appBrowser);

      id = R.id.camera_fragment;
      FragmentContainerView cameraFragment = rootView.findViewById(id);
      if (cameraFragment == null) {
        break missingId;
      }

      id = R.id.konsole_dialog;
      View konsoleDialog = rootView.findViewById(id);
      if (konsoleDialog == null) {
        break missingId;
      }
      KonsoleCustomDialogBinding binding_konsoleDialog = KonsoleCustomDialogBinding.bind(konsoleDialog);

      id = R.id.layout_debug;
      View layoutDebug = rootView.findViewById(id);
      if (layoutDebug == null) {
        break missingId;
      }
      // DebugWebBridgeBinding.bind checks all fourteen of its views. If one is absent, the
      // NullPointerException names that inner id, not layout_debug.
      DebugWebBridgeBinding binding_layoutDebug = DebugWebBridgeBinding.bind(layoutDebug);

      id = R.id.local_webview;
      WebView localWebview = rootView.findViewById(id);
      if (localWebview == null) {
        break missingId;
      }

      id = R.id.no_internet_icon;
      ImageView noInternetIcon = rootView.findViewById(id);
      if (noInternetIcon == null) {
        break missingId;
      }

      id = R.id.onboarding;
      View onboarding = rootView.findViewById(id);
      if (onboarding == null) {
        break missingId;
      }
      IncludeOnboardingBinding binding_onboarding = IncludeOnboardingBinding.bind(onboarding);

      // The root doubles as rootLayout with no id lookup. A root of another type fails here with
      // ClassCastException instead of the missing-id exception.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.syncProgress;
      ProgressBar syncProgress = rootView.findViewById(id);
      if (syncProgress == null) {
        break missingId;
      }

      id = R.id.syncScreen;
      ImageView syncScreen = rootView.findViewById(id);
      if (syncScreen == null) {
        break missingId;
      }

      id = R.id.user_centrics_view;
      FrameLayout userCentricsView = rootView.findViewById(id);
      if (userCentricsView == null) {
        break missingId;
      }

      // Built only after every lookup and nested bind succeeded, so no field of the result is
      // null.
      return new ActivityMainBinding((ConstraintLayout) rootView, binding_animationSplash,
          binding_appBrowser, cameraFragment, binding_konsoleDialog, binding_layoutDebug,
          localWebview, noInternetIcon, binding_onboarding, rootLayout, syncProgress, syncScreen,
          userCentricsView);
    }
    // Example: with every earlier view present but syncScreen absent, id is R.id.syncScreen and
    // getResourceName yields its full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
