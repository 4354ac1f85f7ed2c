/*
 * Static factories that return a configured AlertDialog.Builder, not a dialog, so callers can
 * adjust it further before creating and showing it. Each overload that takes resource ids resolves
 * them with context.getString and delegates to the overload that takes two strings. The style
 * constant chooses which buttons appear. One listener serves every button and tells them apart by
 * the which argument.
 */
package com.seltaren.universal.ui.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seltaren.android.gotomeeting.R;

/**
 * The style values are matched only by the switch statements below, and any other int falls to
 * each method's default branch.
 */
public class G2MAlertDialogBuilder
{
    /*
     * This AlertDialog has a single button that closes the dialog.
     */
    public static final int DIALOG_CLOSE = 5;
    /*
     * This AlertDialog has a single button that leaves the dialog.
     */
    public static final int DIALOG_OKAYBUTTON = 3;
    /*
     * This AlertDialog has a single button that cancels and closes the dialog.
     */
    public static final int DIALOG_CANCELBUTTON = 2;
    /*
     * This AlertDialog has two buttons that affirm and negate the responsibility of the dialog.
     */
    public static final int DIALOG_YESNO = 4;

    /*
     * Takes the context, dialog variation, button listener, and resource ids for title and message respectively.
     * Returns an AlertDialog.Builder.
     */
    public static AlertDialog.Builder alertDialog(Context context,
            int dialogStyle, DialogInterface.OnClickListener listener, int titleResourceId, int messageResourceId) {
        // Both ids must be valid string resources, or getString throws before any builder is made.
        return alertDialog(context, dialogStyle, listener, context.getString(titleResourceId), context.getString(messageResourceId));
    }

    public static AlertDialog.Builder alertDialog(Context context,
            int dialogStyle, DialogInterface.OnClickListener listener, int titleResourceId, String message) {
        return alertDialog(context, dialogStyle, listener, context.getString(titleResourceId), message);
    }

    public static AlertDialog.Builder alertDialog(Context context,
            int dialogStyle, DialogInterface.OnClickListener listener, String title, int messageResourceId) {
        return alertDialog(context, dialogStyle, listener, title, context.getString(messageResourceId));
    }

    public static AlertDialog.Builder alertDialog(Context context, int dialogStyle, DialogInterface.OnClickListener listener, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        // Because the dialog is cancelable, back or outside-tap dismissal is a cancel and does not
        // reach the click listener.
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        switch (dialogStyle)
        {
            case DIALOG_CLOSE:
                builder.setNeutralButton(R.string.Close_button, listener);
                break;
            case DIALOG_OKAYBUTTON:
                builder.setNeutralButton(R.string.Ok_Button, listener);
                break;
            case DIALOG_CANCELBUTTON:
                builder.setNeutralButton(R.string.Cancel_Button, listener);
                break;
            case DIALOG_YESNO:
                // Both buttons share the listener, which tells them apart by which being
                // BUTTON_POSITIVE or BUTTON_NEGATIVE.
                builder.setPositiveButton(R.string.Yes_Button, listener);
                builder.setNegativeButton(R.string.No_Button, listener);
                break;
            default:
                // An unrecognised style, for example 0, gets the same single OK button as
                // DIALOG_OKAYBUTTON.
                builder.setNeutralButton(R.string.Ok_Button, listener);
                break;
        }

        return builder;
    }

    /*
     * Inflates the given layout as the dialog view and sets the listener on its direct Button children.
     * Returns an AlertDialog.Builder.
     */
    public static AlertDialog.Builder customDialog(Context context, View.OnClickListener listener, int layoutResourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the root's layout params from XML are not applied.
        View view = inflater.inflate(layoutResourceId, null);
        // The layout's root must be a ViewGroup, or this cast throws ClassCastException.
        final ViewGroup container = (ViewGroup) view;
        int childCount = container.getChildCount();
        // Only direct Button children are wired, so buttons nested in inner layouts get no
        // listener. These are View listeners, so clicking them does not dismiss the dialog by
        // itself.
        for (int i = 0; i < childCount; i++) {
            if (container.getChildAt(i) instanceof Button) {
                ((Button) container.getChildAt(i)).setOnClickListener(listener);
            }
        }
        builder.setView(view);

        return builder;
    }

    public static AlertDialog.Builder customButtonDialog(Context context,
            int dialogStyle, int positiveButtonResourceId, DialogInterface.OnClickListener listener, int titleResourceId, int messageResourceId) {
        return customButtonDialog(context, dialogStyle, positiveButtonResourceId, listener, context.getString(titleResourceId), context.getString(messageResourceId));
    }

    public static AlertDialog.Builder customButtonDialog(Context context,
            int dialogStyle, int positiveButtonResourceId, DialogInterface.OnClickListener listener, int titleResourceId, String message) {
        return customButtonDialog(context, dialogStyle, positiveButtonResourceId, listener, context.getString(titleResourceId), message);
    }

    public static AlertDialog.Builder customButtonDialog(Context context,
            int dialogStyle, int positiveButtonResourceId, DialogInterface.OnClickListener listener, String title, int messageResourceId) {
        return customButtonDialog(context, dialogStyle, positiveButtonResourceId, listener, title, context.getString(messageResourceId));
    }

    public static AlertDialog.Builder customButtonDialog(Context context, int dialogStyle, int positiveButtonResourceId, DialogInterface.OnClickListener listener, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // A positive button with the caller's label is always present, whatever the style.
        builder.setPositiveButton(positiveButtonResourceId, listener);

        switch (dialogStyle)
        {
            // DIALOG_CANCELBUTTON and DIALOG_OKAYBUTTON add a second, negative button, while every
            // other style leaves only the positive button.
            case DIALOG_CANCELBUTTON:
                builder.setNegativeButton(R.string.Cancel_Button, listener);
                break;
            case DIALOG_OKAYBUTTON:
                builder.setNegativeButton(R.string.Ok_Button, listener);
                break;
            default:
                break;
        }

        return builder;
    }
}
