/*
 * Binds the onboarding container: a ViewPager for the pages, a TabLayout, and a close button and
 * close text. bind looks up the four views in order and builds the binding, or throws naming the
 * first id it could not find. inflate inflates detached, attaches only on request, then calls
 * bind.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of include_onboarding: the page pager, its tab dots and the two close controls.
 */
@SuppressWarnings("NullableProblems")
public final class IncludeOnboardingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton articleGalleryCloseButton;

  @NonNull
  public final TextView articleGalleryCloseText;

  /**
   * Its id, onboarding_pager, is the one ResourceHelper's first-page button looks up from the root
   * view to move to page index 1.
   */
  @NonNull
  public final ViewPager onboardingPager;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * Arguments follow bind's lookup order: close button, close text, pager, tabs.
   */
  public IncludeOnboardingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton articleGalleryCloseButton,
      @NonNull TextView articleGalleryCloseText,
      @NonNull ViewPager onboardingPager,
      @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.articleGalleryCloseButton = articleGalleryCloseButton;
    this.articleGalleryCloseText = articleGalleryCloseText;
    this.onboardingPager = onboardingPager;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the returned root is the ConstraintLayout itself. addView follows
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.include_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeOnboardingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first missing id of the four is the one reported; the lookups after it are not run.
      id = R.id.article_gallery_close_button;
      ImageButton articleGalleryCloseButton = rootView.findViewById(id);
      if (articleGalleryCloseButton == null) {
        break missingId;
      }

      id = R.id.article_gallery_close_text;
      TextView articleGalleryCloseText = rootView.findViewById(id);
      if (articleGalleryCloseText == null) {
        break missingId;
      }

      id = R.id.onboarding_pager;
      ViewPager onboardingPager = rootView.findViewById(id);
      if (onboardingPager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      // All four views were found; the root must be a ConstraintLayout, or the cast fails here
      // instead of giving the missing-view message.
      return new IncludeOnboardingBinding((ConstraintLayout) rootView, articleGalleryCloseButton, articleGalleryCloseText, onboardingPager, tabLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
