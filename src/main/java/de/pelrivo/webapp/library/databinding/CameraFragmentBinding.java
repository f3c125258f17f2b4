/*
 * Wraps the camera layout: a ConstraintLayout root holding a preview view and three image buttons,
 * each exposed as a typed field. inflate produces the view tree and bind resolves the children by
 * id. bind returns a binding only when all of them are present and otherwise throws a
 * NullPointerException with the missing id's name.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

@SuppressWarnings("NullableProblems")
public final class CameraFragmentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView cameraCaptureButton;

  @NonNull
  public final AppCompatImageView cameraSwitchButton;

  /**
   * Not a separate child: bind assigns the root itself, so it is the same object as rootView.
   */
  @NonNull
  public final ConstraintLayout cameraUiContainer;

  @NonNull
  public final AppCompatImageView photoViewButton;

  @NonNull
  public final PreviewView viewFinder;

  public CameraFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cameraCaptureButton,
      @NonNull AppCompatImageView cameraSwitchButton,
      @NonNull ConstraintLayout cameraUiContainer, @NonNull AppCompatImageView photoViewButton,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.cameraCaptureButton = cameraCaptureButton;
    this.cameraSwitchButton = cameraSwitchButton;
    this.cameraUiContainer = cameraUiContainer;
    this.photoViewButton = photoViewButton;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.camera_fragment, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true. The view is added only after
      // inflation has returned the layout root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run capture, switch, photo, then viewFinder. id always holds the one being tried, so
    // a break can report it.
    missingId: {
      id = R.id.camera_capture_button;
      AppCompatImageView cameraCaptureButton = rootView.findViewById(id);
      if (cameraCaptureButton == null) {
        break missingId;
      }

      id = R.id.camera_switch_button;
      AppCompatImageView cameraSwitchButton = rootView.findViewById(id);
      if (cameraSwitchButton == null) {
        break missingId;
      }

      // The cast happens after the first two lookups, so a wrong root type is reported only if
      // both buttons were found.
      ConstraintLayout cameraUiContainer = (ConstraintLayout) rootView;

      id = R.id.photo_view_button;
      AppCompatImageView photoViewButton = rootView.findViewById(id);
      if (photoViewButton == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = rootView.findViewById(id);
      if (viewFinder == null) {
        break missingId;
      }

      return new CameraFragmentBinding((ConstraintLayout) rootView, cameraCaptureButton,
          cameraSwitchButton, cameraUiContainer, photoViewButton, viewFinder);
    }
    // For example, a layout with no viewFinder gives a message ending with the resource name of
    // R.id.viewFinder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
