/*
 * Builds cancelable AlertDialog.Builder objects with the alert icon, a title, a message and
 * buttons chosen by an integer buttonType, all wired to one listener. Overloads that take resource
 * ids resolve them with context.getString and delegate to the String forms. The builder is
 * returned unbuilt, so the caller still creates and shows the dialog. Because one listener serves
 * every button, it must tell them apart by the which argument that Android passes to onClick.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.seltaren.android.gotomeeting.R;

public class DialogFactory
{
    /**
     * Both resource ids are resolved before delegating, so an unknown id fails here rather than
     * when the dialog is shown.
     */
    public static AlertDialog.Builder createDialog(Context context, int buttonType, int positiveButtonText,
            DialogInterface.OnClickListener dialogListener, int titleId, int messageId)
    {
        return createDialog(context, buttonType, positiveButtonText, dialogListener, context.getString(titleId),
                context.getString(messageId));
    }

    public static AlertDialog.Builder createDialog(Context context, int buttonType, int positiveButtonText,
            DialogInterface.OnClickListener dialogListener, int titleId, String message)
    {
        return createDialog(context, buttonType, positiveButtonText, dialogListener, context.getString(titleId), message);
    }

    /**
     * Variant with a caller-chosen positive button: buttonType 2 adds Cancel and 3 adds Ok as the
     * negative button; any other value leaves the positive button alone.
     */
    public static AlertDialog.Builder createDialog(Context context, int buttonType, int positiveButtonText,
            DialogInterface.OnClickListener dialogListener, String title, String message)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        // Being cancelable lets the back key dismiss the dialog without any button click reaching
        // the listener.
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setPositiveButton(positiveButtonText, dialogListener);

        // Optional negative button next to the positive one
        switch (buttonType)
        {
            case 2:
                dialogBuilder.setNegativeButton(R.string.Cancel_Button, dialogListener);
                break;
            case 3:
                dialogBuilder.setNegativeButton(R.string.Ok_Button, dialogListener);
                break;
            default:
                break;
        }

        return dialogBuilder;
    }

    public static AlertDialog.Builder createDialog(Context context, int buttonType,
            DialogInterface.OnClickListener dialogListener, int titleId, int messageId)
    {
        return createDialog(context, buttonType, dialogListener, context.getString(titleId), context.getString(messageId));
    }

    /**
     * Variant without an explicit positive button: for example, buttonType 4 gives Yes as positive
     * and No as negative, while 1 or 7 falls to the default single Ok neutral button.
     */
    public static AlertDialog.Builder createDialog(Context context, int buttonType,
            DialogInterface.OnClickListener dialogListener, String title, String message)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        // 2 = cancel, 3 = ok, 4 = yes/no, 5 = close, anything else = ok
        switch (buttonType)
        {
            case 2:
                dialogBuilder.setNeutralButton(R.string.Cancel_Button, dialogListener);
                break;
            case 3:
                dialogBuilder.setNeutralButton(R.string.Ok_Button, dialogListener);
                break;
            case 4:
                dialogBuilder.setPositiveButton(R.string.Yes_Button, dialogListener);
                dialogBuilder.setNegativeButton(R.string.No_Button, dialogListener);
                break;
            case 5:
                dialogBuilder.setNeutralButton(R.string.Close_button, dialogListener);
                break;
            default:
                dialogBuilder.setNeutralButton(R.string.Ok_Button, dialogListener);
                break;
        }

        return dialogBuilder;
    }
}
