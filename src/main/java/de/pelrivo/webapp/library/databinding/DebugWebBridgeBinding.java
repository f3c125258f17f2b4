/*
 * Binds a panel of player test controls: ten buttons, a text field, a seek bar and two text views
 * under a ConstraintLayout root. bind checks every id in field order and builds the instance only
 * when all fourteen are found. Otherwise it throws a NullPointerException naming the first missing
 * one. ActivityMainBinding calls bind on its included layout_debug root, so a failure here also
 * stops the main layout from binding.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

@SuppressWarnings("NullableProblems")
public final class DebugWebBridgeBinding implements ViewBinding {
  /**
   * Unlike the other layouts, no second field aliases the root; it is reached only through
   * rootView and getRoot.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button debugBtnPlayerCanSeek;

  @NonNull
  public final Button debugBtnPlayerGetLength;

  @NonNull
  public final Button debugBtnPlayerGetPosition;

  @NonNull
  public final Button debugBtnPlayerGetStatus;

  @NonNull
  public final Button debugBtnPlayerPause;

  @NonNull
  public final Button debugBtnPlayerPlay;

  @NonNull
  public final Button debugBtnPlayerPlayVideo;

  @NonNull
  public final Button debugBtnPlayerSeek;

  @NonNull
  public final Button debugBtnPlayerSkipSec;

  @NonNull
  public final Button debugBtnPlayerStop;

  /**
   * An EditText, unlike the neighbouring Buttons. A view with this id of another type makes bind
   * throw ClassCastException at the lookup.
   */
  @NonNull
  public final EditText debugEditPlayerSkipSec;

  @NonNull
  public final TextView debugHeaderPlayer;

  /**
   * Typed as SeekBar; the binding only holds the reference and sets no listener or range.
   */
  @NonNull
  public final SeekBar debugSeekbarPlayerSeekto;

  @NonNull
  public final TextView debugTitle;

  /**
   * Stores the references as given without checks; bind is the path that ensures they are
   * non-null.
   */
  public DebugWebBridgeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button debugBtnPlayerCanSeek, @NonNull Button debugBtnPlayerGetLength,
      @NonNull Button debugBtnPlayerGetPosition, @NonNull Button debugBtnPlayerGetStatus,
      @NonNull Button debugBtnPlayerPause, @NonNull Button debugBtnPlayerPlay,
      @NonNull Button debugBtnPlayerPlayVideo, @NonNull Button debugBtnPlayerSeek,
      @NonNull Button debugBtnPlayerSkipSec, @NonNull Button debugBtnPlayerStop,
      @NonNull EditText debugEditPlayerSkipSec, @NonNull TextView debugHeaderPlayer,
      @NonNull SeekBar debugSeekbarPlayerSeekto, @NonNull TextView debugTitle) {
    this.rootView = rootView;
    this.debugBtnPlayerCanSeek = debugBtnPlayerCanSeek;
    this.debugBtnPlayerGetLength = debugBtnPlayerGetLength;
    this.debugBtnPlayerGetPosition = debugBtnPlayerGetPosition;
    this.debugBtnPlayerGetStatus = debugBtnPlayerGetStatus;
    this.debugBtnPlayerPause = debugBtnPlayerPause;
    this.debugBtnPlayerPlay = debugBtnPlayerPlay;
    this.debugBtnPlayerPlayVideo = debugBtnPlayerPlayVideo;
    this.debugBtnPlayerSeek = debugBtnPlayerSeek;
    this.debugBtnPlayerSkipSec = debugBtnPlayerSkipSec;
    this.debugBtnPlayerStop = debugBtnPlayerStop;
    this.debugEditPlayerSkipSec = debugEditPlayerSkipSec;
    this.debugHeaderPlayer = debugHeaderPlayer;
    this.debugSeekbarPlayerSeekto = debugSeekbarPlayerSeekto;
    this.debugTitle = debugTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugWebBridgeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the result is detached and its root has no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DebugWebBridgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout root itself, which bind
    // needs. With a parent, attaching happens by addView below.
    View root = inflater.inflate(R.layout.debug_web_bridge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DebugWebBridgeBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so leaving the block by break carries the id of the view not
    // found.
    missingId: {
      id = R.id.debug_btn_player_can_seek;
      // findViewById returns the first matching view it finds in the tree. If several views share
      // this id, the others are never bound.
      Button debugBtnPlayerCanSeek = rootView.findViewById(id);
      if (debugBtnPlayerCanSeek == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_get_length;
      Button debugBtnPlayerGetLength = rootView.findViewById(id);
      if (debugBtnPlayerGetLength == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_get_position;
      Button debugBtnPlayerGetPosition = rootView.findViewById(id);
      if (debugBtnPlayerGetPosition == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_get_status;
      Button debugBtnPlayerGetStatus = rootView.findViewById(id);
      if (debugBtnPlayerGetStatus == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_pause;
      Button debugBtnPlayerPause = rootView.findViewById(id);
      if (debugBtnPlayerPause == null) {
        break missingId;
      }

      // Checks continue in declaration order, so a layout lacking several views reports only the
      // earliest of them.
      id = R.id.debug_btn_player_play;
      Button debugBtnPlayerPlay = rootView.findViewById(id);
      if (debugBtnPlayerPlay == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_play_video;
      Button debugBtnPlayerPlayVideo = rootView.findViewById(id);
      if (debugBtnPlayerPlayVideo == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_seek;
      Button debugBtnPlayerSeek = rootView.findViewById(id);
      if (debugBtnPlayerSeek == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_skip_sec;
      Button debugBtnPlayerSkipSec = rootView.findViewById(id);
      if (debugBtnPlayerSkipSec == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_stop;
      Button debugBtnPlayerStop = rootView.findViewById(id);
      if (debugBtnPlayerStop == null) {
        break missingId;
      }

      id = R.id.debug_edit_player_skip_sec;
      EditText debugEditPlayerSkipSec = rootView.findViewById(id);
      if (debugEditPlayerSkipSec == null) {
        break missingId;
      }

      id = R.id.debug_header_player;
      TextView debugHeaderPlayer = rootView.findViewById(id);
      if (debugHeaderPlayer == null) {
        break missingId;
      }

      id = R.id.debug_seekbar_player_seekto;
      SeekBar debugSeekbarPlayerSeekto = rootView.findViewById(id);
      if (debugSeekbarPlayerSeekto == null) {
        break missingId;
      }

      // Last lookup; reaching the constructor below means all fourteen views exist.
      id = R.id.debug_title;
      TextView debugTitle = rootView.findViewById(id);
      if (debugTitle == null) {
        break missingId;
      }

      // The root cast is deferred to here, so a non-ConstraintLayout root with every id present
      // fails with ClassCastException rather than the missing-id error.
      return new DebugWebBridgeBinding((ConstraintLayout) rootView, debugBtnPlayerCanSeek,
          debugBtnPlayerGetLength, debugBtnPlayerGetPosition, debugBtnPlayerGetStatus,
          debugBtnPlayerPause, debugBtnPlayerPlay, debugBtnPlayerPlayVideo, debugBtnPlayerSeek,
          debugBtnPlayerSkipSec, debugBtnPlayerStop, debugEditPlayerSkipSec, debugHeaderPlayer,
          debugSeekbarPlayerSeekto, debugTitle);
    }
    // For example, if only debug_seekbar_player_seekto is absent, id equals
    // R.id.debug_seekbar_player_seekto and the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
