/*
 * Binds the in-app browser layout: a header of six image buttons and a title text above a WebView,
 * under a LinearLayout root. inflate builds the tree detached, attaches it only on request and
 * hands the root to bind. bind looks up the eight views one by one and either passes them all to
 * the constructor or throws, naming the first id it could not find.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

/**
 * Holds the views of include_webview_alternative, the in-app browser: its header controls and web view.
 */
@SuppressWarnings("NullableProblems")
public final class IncludeWebviewAlternativeBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageButton webAltBack;

  @NonNull
  public final ImageButton webAltClose;

  @NonNull
  public final ImageButton webAltForward;

  /**
   * The header's only text view; every other header control is an ImageButton.
   */
  @NonNull
  public final TextView webAltHeaderText;

  @NonNull
  public final ImageButton webAltLaunch;

  @NonNull
  public final ImageButton webAltRefresh;

  @NonNull
  public final ImageButton webAltShare;

  /**
   * The only child that is neither a button nor the header text; bind checks it last.
   */
  @NonNull
  public final WebView webAltWebview;

  /**
   * Parameters come in alphabetical order of the field names (back, close, forward, header text,
   * launch, refresh, share, webview), the same order bind looks them up.
   */
  public IncludeWebviewAlternativeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton webAltBack,
      @NonNull ImageButton webAltClose,
      @NonNull ImageButton webAltForward,
      @NonNull TextView webAltHeaderText,
      @NonNull ImageButton webAltLaunch,
      @NonNull ImageButton webAltRefresh,
      @NonNull ImageButton webAltShare,
      @NonNull WebView webAltWebview) {
    this.rootView = rootView;
    this.webAltBack = webAltBack;
    this.webAltClose = webAltClose;
    this.webAltForward = webAltForward;
    this.webAltHeaderText = webAltHeaderText;
    this.webAltLaunch = webAltLaunch;
    this.webAltRefresh = webAltRefresh;
    this.webAltShare = webAltShare;
    this.webAltWebview = webAltWebview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view the LinearLayout root; with attach true
    // the inflater would return the parent instead.
    View root = inflater.inflate(R.layout.include_webview_alternative, parent, false);
    // parent may be null only when attachToParent is false; with true and a null parent, addView
    // fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked in field order: if back and webview are both missing, only web_alt_back is
      // reported.
      id = R.id.web_alt_back;
      ImageButton webAltBack = rootView.findViewById(id);
      if (webAltBack == null) {
        break missingId;
      }

      id = R.id.web_alt_close;
      ImageButton webAltClose = rootView.findViewById(id);
      if (webAltClose == null) {
        break missingId;
      }

      id = R.id.web_alt_forward;
      ImageButton webAltForward = rootView.findViewById(id);
      if (webAltForward == null) {
        break missingId;
      }

      id = R.id.web_alt_header_text;
      TextView webAltHeaderText = rootView.findViewById(id);
      if (webAltHeaderText == null) {
        break missingId;
      }

      id = R.id.web_alt_launch;
      ImageButton webAltLaunch = rootView.findViewById(id);
      if (webAltLaunch == null) {
        break missingId;
      }

      id = R.id.web_alt_refresh;
      ImageButton webAltRefresh = rootView.findViewById(id);
      if (webAltRefresh == null) {
        break missingId;
      }

      id = R.id.web_alt_share;
      ImageButton webAltShare = rootView.findViewById(id);
      if (webAltShare == null) {
        break missingId;
      }

      // The WebView is the last lookup, so a layout missing only it passes seven checks before
      // failing.
      id = R.id.web_alt_webview;
      WebView webAltWebview = rootView.findViewById(id);
      if (webAltWebview == null) {
        break missingId;
      }

      return new IncludeWebviewAlternativeBinding((LinearLayout) rootView, webAltBack, webAltClose, webAltForward, webAltHeaderText, webAltLaunch, webAltRefresh, webAltShare, webAltWebview);
    }
    // id still holds the failed lookup's value, because each step assigns it before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
