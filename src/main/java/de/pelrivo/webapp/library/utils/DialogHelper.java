/*
 * Builds and at once shows AlertDialogs on the given activity in three forms: one button, up to
 * three buttons, or a lone OK button. Each call makes a fresh builder and keeps no reference to
 * the dialog, so callers cannot dismiss it later; a button closes it.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The system dialogs the web app opens (system.showdialog / alert). A button given a null text is
 * not shown; the listener gets the DialogInterface.BUTTON_* of the button pressed.
 */
public class DialogHelper {

    /**
     * The only button is the positive one; the dialog closes after its listener runs.
     */
    public static void showCustomSystemInfoDialog(Activity activity, String title, String text,
                                                  String btn, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(btn, listener)
            .show();
    }

    public static void showCustomSystemInfoDialog(Activity activity, String title, String text,
                                                  String btnPositive, DialogInterface.OnClickListener positiveListener,
                                                  String btnNegative, DialogInterface.OnClickListener negativeListener,
                                                  String btnNeutral, DialogInterface.OnClickListener neutralListener) {
        // Positive, negative and neutral are placed by the platform, not by argument order. With
        // all three texts null, only back or a touch outside closes the dialog.
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(btnPositive, positiveListener)
            .setNegativeButton(btnNegative, negativeListener)
            .setNeutralButton(btnNeutral, neutralListener)
            .show();
    }

    /**
     * The system's localised OK text with a null listener, so pressing it just closes the dialog.
     */
    public static void showDefaultSystemInfoDialog(Activity activity, String title, String text) {
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }
}
