/*
 * Binds the onboarding page layout to typed fields: inflate builds the view tree and hands its
 * root to bind, which finds the background image and each of the 30 button slots by id and passes
 * them all to the constructor. Slot names encode position: a digit 1-3 for the horizontal column,
 * then a two-digit vertical percent, so onboardingButton105 is column 1 at 5% and
 * onboardingButton390 is column 3 at 90%. Either every view is found and a binding is returned, or
 * bind throws, naming the first missing id.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of fragment_onboarding_page: the background image and the 30 button slots
 * (onboardingButton + horizontal digit 1-3 + vertical percent).
 */
@SuppressWarnings("NullableProblems")
public final class FragmentOnboardingPageBinding implements ViewBinding {
  /**
   * The page's top-level layout; bind casts the inflated root to ConstraintLayout, so the layout's
   * root element must be one.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * The image view that carries the page's background, and the first view bind looks up.
   */
  @NonNull
  public final ImageView onboardingBackgroundImage;

  /**
   * Column 1 slots: 105 is 5%, then 110 through 190 in steps of ten percent, ten slots in all.
   */
  @NonNull
  public final ImageView onboardingButton105;

  @NonNull
  public final ImageView onboardingButton110;

  @NonNull
  public final ImageView onboardingButton120;

  @NonNull
  public final ImageView onboardingButton130;

  @NonNull
  public final ImageView onboardingButton140;

  @NonNull
  public final ImageView onboardingButton150;

  @NonNull
  public final ImageView onboardingButton160;

  @NonNull
  public final ImageView onboardingButton170;

  @NonNull
  public final ImageView onboardingButton180;

  @NonNull
  public final ImageView onboardingButton190;

  /**
   * Column 2 slots, at the same ten heights as column 1: 205, then 210 to 290.
   */
  @NonNull
  public final ImageView onboardingButton205;

  @NonNull
  public final ImageView onboardingButton210;

  @NonNull
  public final ImageView onboardingButton220;

  @NonNull
  public final ImageView onboardingButton230;

  @NonNull
  public final ImageView onboardingButton240;

  @NonNull
  public final ImageView onboardingButton250;

  @NonNull
  public final ImageView onboardingButton260;

  @NonNull
  public final ImageView onboardingButton270;

  @NonNull
  public final ImageView onboardingButton280;

  @NonNull
  public final ImageView onboardingButton290;

  /**
   * Column 3 slots, at the same ten heights again: 305, then 310 to 390.
   */
  @NonNull
  public final ImageView onboardingButton305;

  @NonNull
  public final ImageView onboardingButton310;

  @NonNull
  public final ImageView onboardingButton320;

  @NonNull
  public final ImageView onboardingButton330;

  @NonNull
  public final ImageView onboardingButton340;

  @NonNull
  public final ImageView onboardingButton350;

  @NonNull
  public final ImageView onboardingButton360;

  @NonNull
  public final ImageView onboardingButton370;

  @NonNull
  public final ImageView onboardingButton380;

  @NonNull
  public final ImageView onboardingButton390;

  /**
   * Takes the root, the background image and the 30 slots in column-then-height order; all are
   * marked NonNull, and bind calls this only once every lookup has succeeded.
   */
  public FragmentOnboardingPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView onboardingBackgroundImage,
      @NonNull ImageView onboardingButton105,
      @NonNull ImageView onboardingButton110,
      @NonNull ImageView onboardingButton120,
      @NonNull ImageView onboardingButton130,
      @NonNull ImageView onboardingButton140,
      @NonNull ImageView onboardingButton150,
      @NonNull ImageView onboardingButton160,
      @NonNull ImageView onboardingButton170,
      @NonNull ImageView onboardingButton180,
      @NonNull ImageView onboardingButton190,
      @NonNull ImageView onboardingButton205,
      @NonNull ImageView onboardingButton210,
      @NonNull ImageView onboardingButton220,
      @NonNull ImageView onboardingButton230,
      @NonNull ImageView onboardingButton240,
      @NonNull ImageView onboardingButton250,
      @NonNull ImageView onboardingButton260,
      @NonNull ImageView onboardingButton270,
      @NonNull ImageView onboardingButton280,
      @NonNull ImageView onboardingButton290,
      @NonNull ImageView onboardingButton305,
      @NonNull ImageView onboardingButton310,
      @NonNull ImageView onboardingButton320,
      @NonNull ImageView onboardingButton330,
      @NonNull ImageView onboardingButton340,
      @NonNull ImageView onboardingButton350,
      @NonNull ImageView onboardingButton360,
      @NonNull ImageView onboardingButton370,
      @NonNull ImageView onboardingButton380,
      @NonNull ImageView onboardingButton390) {
    // Only stores references; the views stay part of the layout tree under rootView.
    this.rootView = rootView;
    this.onboardingBackgroundImage = onboardingBackgroundImage;
    this.onboardingButton105 = onboardingButton105;
    this.onboardingButton110 = onboardingButton110;
    this.onboardingButton120 = onboardingButton120;
    this.onboardingButton130 = onboardingButton130;
    this.onboardingButton140 = onboardingButton140;
    this.onboardingButton150 = onboardingButton150;
    this.onboardingButton160 = onboardingButton160;
    this.onboardingButton170 = onboardingButton170;
    this.onboardingButton180 = onboardingButton180;
    this.onboardingButton190 = onboardingButton190;
    this.onboardingButton205 = onboardingButton205;
    this.onboardingButton210 = onboardingButton210;
    this.onboardingButton220 = onboardingButton220;
    this.onboardingButton230 = onboardingButton230;
    this.onboardingButton240 = onboardingButton240;
    this.onboardingButton250 = onboardingButton250;
    this.onboardingButton260 = onboardingButton260;
    this.onboardingButton270 = onboardingButton270;
    this.onboardingButton280 = onboardingButton280;
    this.onboardingButton290 = onboardingButton290;
    this.onboardingButton305 = onboardingButton305;
    this.onboardingButton310 = onboardingButton310;
    this.onboardingButton320 = onboardingButton320;
    this.onboardingButton330 = onboardingButton330;
    this.onboardingButton340 = onboardingButton340;
    this.onboardingButton350 = onboardingButton350;
    this.onboardingButton360 = onboardingButton360;
    this.onboardingButton370 = onboardingButton370;
    this.onboardingButton380 = onboardingButton380;
    this.onboardingButton390 = onboardingButton390;
  }

  /**
   * Returns the same root bind was given, not a new view, so adding it to a parent puts the whole
   * page in place.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no parent layout parameters and is left unattached
   * for the caller to add.
   */
  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, since the parent is then used directly; with a
   * null parent the addView call fails.
   */
  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false: with attach true the inflater would return the parent,
    // while bind needs the layout's own root to search and cast.
    View root = inflater.inflate(R.layout.fragment_onboarding_page, parent, false);
    // Attaching by hand afterwards gives the same final tree as inflating attached, while root
    // stays the page's own view.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does all the lookups, so inflate and bind fail the same way on a layout that lacks a
    // view.
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingPageBinding bind(@NonNull View rootView) {
    // Holds the id tried last, so when a lookup fails it still names that id for the error message
    // after the block.
    int id;
    // Labelled block: each failed lookup breaks out to the error path below, while success returns
    // from inside. Control therefore reaches the lines after the block only when a view is
    // missing.
    missingId: {
      // Lookups run in field order, so when several views are missing only the first is reported,
      // here possibly the background image.
      id = R.id.onboarding_background_image;
      ImageView onboardingBackgroundImage = rootView.findViewById(id);
      if (onboardingBackgroundImage == null) {
        break missingId;
      }

      // findViewById searches the whole tree under rootView, so a slot nested in an inner group is
      // still found; null means no view with this id exists there.
      id = R.id.onboarding_button_105;
      ImageView onboardingButton105 = rootView.findViewById(id);
      if (onboardingButton105 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_110;
      ImageView onboardingButton110 = rootView.findViewById(id);
      if (onboardingButton110 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_120;
      ImageView onboardingButton120 = rootView.findViewById(id);
      if (onboardingButton120 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_130;
      ImageView onboardingButton130 = rootView.findViewById(id);
      if (onboardingButton130 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_140;
      ImageView onboardingButton140 = rootView.findViewById(id);
      if (onboardingButton140 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_150;
      ImageView onboardingButton150 = rootView.findViewById(id);
      if (onboardingButton150 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_160;
      ImageView onboardingButton160 = rootView.findViewById(id);
      if (onboardingButton160 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_170;
      ImageView onboardingButton170 = rootView.findViewById(id);
      if (onboardingButton170 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_180;
      ImageView onboardingButton180 = rootView.findViewById(id);
      if (onboardingButton180 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_190;
      ImageView onboardingButton190 = rootView.findViewById(id);
      if (onboardingButton190 == null) {
        break missingId;
      }

      // Column 2 lookups start here, in the same height order as column 1.
      id = R.id.onboarding_button_205;
      ImageView onboardingButton205 = rootView.findViewById(id);
      if (onboardingButton205 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_210;
      ImageView onboardingButton210 = rootView.findViewById(id);
      if (onboardingButton210 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_220;
      ImageView onboardingButton220 = rootView.findViewById(id);
      if (onboardingButton220 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_230;
      ImageView onboardingButton230 = rootView.findViewById(id);
      if (onboardingButton230 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_240;
      ImageView onboardingButton240 = rootView.findViewById(id);
      if (onboardingButton240 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_250;
      ImageView onboardingButton250 = rootView.findViewById(id);
      if (onboardingButton250 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_260;
      ImageView onboardingButton260 = rootView.findViewById(id);
      if (onboardingButton260 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_270;
      ImageView onboardingButton270 = rootView.findViewById(id);
      if (onboardingButton270 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_280;
      ImageView onboardingButton280 = rootView.findViewById(id);
      if (onboardingButton280 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_290;
      ImageView onboardingButton290 = rootView.findViewById(id);
      if (onboardingButton290 == null) {
        break missingId;
      }

      // Column 3 lookups start here; the last of them, 390, is the final check before the binding
      // is built.
      id = R.id.onboarding_button_305;
      ImageView onboardingButton305 = rootView.findViewById(id);
      if (onboardingButton305 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_310;
      ImageView onboardingButton310 = rootView.findViewById(id);
      if (onboardingButton310 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_320;
      ImageView onboardingButton320 = rootView.findViewById(id);
      if (onboardingButton320 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_330;
      ImageView onboardingButton330 = rootView.findViewById(id);
      if (onboardingButton330 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_340;
      ImageView onboardingButton340 = rootView.findViewById(id);
      if (onboardingButton340 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_350;
      ImageView onboardingButton350 = rootView.findViewById(id);
      if (onboardingButton350 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_360;
      ImageView onboardingButton360 = rootView.findViewById(id);
      if (onboardingButton360 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_370;
      ImageView onboardingButton370 = rootView.findViewById(id);
      if (onboardingButton370 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_380;
      ImageView onboardingButton380 = rootView.findViewById(id);
      if (onboardingButton380 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_390;
      ImageView onboardingButton390 = rootView.findViewById(id);
      if (onboardingButton390 == null) {
        break missingId;
      }

      // Reached only when all 31 views are non-null. The cast of rootView comes last, so a root of
      // another type fails with a cast error rather than the missing-view message.
      return new FragmentOnboardingPageBinding((ConstraintLayout) rootView, onboardingBackgroundImage, onboardingButton105, onboardingButton110, onboardingButton120, onboardingButton130, onboardingButton140, onboardingButton150, onboardingButton160, onboardingButton170, onboardingButton180, onboardingButton190, onboardingButton205, onboardingButton210, onboardingButton220, onboardingButton230, onboardingButton240, onboardingButton250, onboardingButton260, onboardingButton270, onboardingButton280, onboardingButton290, onboardingButton305, onboardingButton310, onboardingButton320, onboardingButton330, onboardingButton340, onboardingButton350, onboardingButton360, onboardingButton370, onboardingButton380, onboardingButton390);
    }
    // getResourceName gives the full package:type/entry name, ending in id/onboarding_button_105
    // when slot 105 is absent, which points the message at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException rather than returned as null, so
    // callers get either a complete binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
