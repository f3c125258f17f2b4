/*
 * Binds the views of the konsole_custom_dialog layout to typed fields so callers can set the
 * title, text and link and wire the two buttons without their own lookups. Either inflate method
 * builds the layout and passes its root to bind. bind looks up each of the five child views by id
 * and returns a binding only when all are found. If one is missing, it throws a
 * NullPointerException that names that view's resource. getRoot hands back the FrameLayout the
 * binding was built from.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of konsole_custom_dialog: title, text, link, main button and close button.
 */
@SuppressWarnings("NullableProblems")
public final class KonsoleCustomDialogBinding implements ViewBinding {
  /**
   * Holds the view bind was given, cast to FrameLayout, so the layout's outermost element must be
   * a FrameLayout or bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageButton konsoleDialogCloseBtn;

  @NonNull
  public final TextView konsoleDialogLink;

  @NonNull
  public final Button konsoleDialogMainBtn;

  @NonNull
  public final TextView konsoleDialogText;

  @NonNull
  public final TextView konsoleDialogTitle;

  public KonsoleCustomDialogBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton konsoleDialogCloseBtn,
      @NonNull TextView konsoleDialogLink,
      @NonNull Button konsoleDialogMainBtn,
      @NonNull TextView konsoleDialogText,
      @NonNull TextView konsoleDialogTitle) {
    this.rootView = rootView;
    this.konsoleDialogCloseBtn = konsoleDialogCloseBtn;
    this.konsoleDialogLink = konsoleDialogLink;
    this.konsoleDialogMainBtn = konsoleDialogMainBtn;
    this.konsoleDialogText = konsoleDialogText;
    this.konsoleDialogTitle = konsoleDialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KonsoleCustomDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not resolved against any container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KonsoleCustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout parameters;
    // the view is added by hand below. With attachToParent true and a null parent, addView throws.
    View root = inflater.inflate(R.layout.konsole_custom_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KonsoleCustomDialogBinding bind(@NonNull View rootView) {
    // Keeps the id of the latest lookup, so after a break it still names the view that was not
    // found.
    int id;
    // Any lookup that returns null breaks out of this block to the throw below; the return inside
    // is reached only when all five views exist.
    missingId: {
      id = R.id.konsole_dialog_close_btn;
      ImageButton konsoleDialogCloseBtn = rootView.findViewById(id);
      if (konsoleDialogCloseBtn == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_link;
      TextView konsoleDialogLink = rootView.findViewById(id);
      if (konsoleDialogLink == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_main_btn;
      Button konsoleDialogMainBtn = rootView.findViewById(id);
      if (konsoleDialogMainBtn == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_text;
      TextView konsoleDialogText = rootView.findViewById(id);
      if (konsoleDialogText == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_title;
      TextView konsoleDialogTitle = rootView.findViewById(id);
      if (konsoleDialogTitle == null) {
        break missingId;
      }

      return new KonsoleCustomDialogBinding((FrameLayout) rootView, konsoleDialogCloseBtn, konsoleDialogLink, konsoleDialogMainBtn, konsoleDialogText, konsoleDialogTitle);
    }
    // getResourceName turns the numeric id into its "package:type/name" form, so the message names
    // the view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
