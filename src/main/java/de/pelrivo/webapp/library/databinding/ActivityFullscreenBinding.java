/*
 * Holds typed references to the views of the fullscreen layout, so callers reach them without
 * repeated lookups. Either inflate overload builds the view tree and hands its root to bind. bind
 * looks up each required child by id and stops at the first one that is absent, throwing a
 * NullPointerException that names it. Otherwise bind constructs the instance, whose constructor
 * only stores the references.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;

import de.pelrivo.webapp.library.R;

@SuppressWarnings("NullableProblems")
public final class ActivityFullscreenBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView cameraFragment;

  /**
   * bind fills this with the root view itself, so it is the same FrameLayout object as rootView.
   */
  @NonNull
  public final FrameLayout fullscreenMainContainer;

  @NonNull
  public final ProgressBar fullscreenPlayerBufferingCircle;

  @NonNull
  public final PlayerView fullscreenPlayerView;

  @NonNull
  public final SubtitleView fullscreenSubtitles;

  @NonNull
  public final Toolbar fullscreenToolbar;

  public ActivityFullscreenBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView cameraFragment,
      @NonNull FrameLayout fullscreenMainContainer,
      @NonNull ProgressBar fullscreenPlayerBufferingCircle, @NonNull PlayerView fullscreenPlayerView,
      @NonNull SubtitleView fullscreenSubtitles, @NonNull Toolbar fullscreenToolbar) {
    this.rootView = rootView;
    this.cameraFragment = cameraFragment;
    this.fullscreenMainContainer = fullscreenMainContainer;
    this.fullscreenPlayerBufferingCircle = fullscreenPlayerBufferingCircle;
    this.fullscreenPlayerView = fullscreenPlayerView;
    this.fullscreenSubtitles = fullscreenSubtitles;
    this.fullscreenToolbar = fullscreenToolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build layout params for that
    // parent type and still return the layout's own root. Attaching is then done by hand, so a
    // null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id it is about to look up before it can break out, so after the block
    // id names the first view that was missing. Lookups run in this fixed order.
    missingId: {
      id = R.id.camera_fragment;
      // findViewById searches the whole tree under rootView. If the view with this id is not a
      // FragmentContainerView, the assignment throws ClassCastException instead of reaching the
      // null check.
      FragmentContainerView cameraFragment = rootView.findViewById(id);
      if (cameraFragment == null) {
        break missingId;
      }

      // The root is reused as the container rather than looked up by id, so a root that is not a
      // FrameLayout fails here with ClassCastException.
      FrameLayout fullscreenMainContainer = (FrameLayout) rootView;

      id = R.id.fullscreen_player_buffering_circle;
      ProgressBar fullscreenPlayerBufferingCircle = rootView.findViewById(id);
      if (fullscreenPlayerBufferingCircle == null) {
        break missingId;
      }

      id = R.id.fullscreen_player_view;
      PlayerView fullscreenPlayerView = rootView.findViewById(id);
      if (fullscreenPlayerView == null) {
        break missingId;
      }

      id = R.id.fullscreen_subtitles;
      SubtitleView fullscreenSubtitles = rootView.findViewById(id);
      if (fullscreenSubtitles == null) {
        break missingId;
      }

      id = R.id.fullscreen_toolbar;
      Toolbar fullscreenToolbar = rootView.findViewById(id);
      if (fullscreenToolbar == null) {
        break missingId;
      }

      return new ActivityFullscreenBinding((FrameLayout) rootView, cameraFragment,
          fullscreenMainContainer, fullscreenPlayerBufferingCircle, fullscreenPlayerView,
          fullscreenSubtitles, fullscreenToolbar);
    }
    // Reached only via break. For example, if fullscreen_player_view is absent, id still holds
    // R.id.fullscreen_player_view and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
