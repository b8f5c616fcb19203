/*
 * Builds and shows a modal error dialog on the main activity for a backup or restore error state.
 * showDialog creates the dialog with handlers that close both the dialog and the activity.
 * setDialogBody then picks a title and message resource pair for the error, and the dialog is
 * shown before it is returned.
 */
package com.htc.dnatransfer.legacy.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.htc.dnatransfer.legacy.BackupRestoreService;
import com.htc.dnatransfer.legacy.MainActivity;
import com.htc.dnatransfer.legacy.R;

public class ErrorDialogUtil {
    /**
     * Set the dialog's title and message
     * @param context
     * @param dialog
     * @param error
     */
    public static void setDialogBody(MainActivity context, AlertDialog dialog, 
            BackupRestoreService.ErrorState error)
    {

        int titleResId;
        int messageResId;

        // NO_CONNECTION, CONNECT_SERVER_FAIL and REMOTE_CANCEL get their own texts, and every
        // other state gets the general pair. A null error throws NullPointerException from the
        // enum switch.
        switch (error)
        {
        case NO_CONNECTION:

            titleResId = R.string.error_no_connection_title;
            messageResId = R.string.error_no_connection_message;

            break;

        case CONNECT_SERVER_FAIL:

            titleResId = R.string.error_connect_server_fail_title;
            messageResId = R.string.error_connect_server_fail_message;

            break;
            
        case  REMOTE_CANCEL:

            titleResId = R.string.error_remote_cancel_title;
            messageResId = R.string.error_remote_cancel_message;

            break; 
            
        default:

            titleResId = R.string.error_general_title;
            messageResId = R.string.error_general_message;

            break;
        }

        String title = context.getString(titleResId);
        String message = context.getString(messageResId);

        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    /**
     * Show the error dialog
     * @param context
     * @param errorState
     */
    public static AlertDialog showDialog(final MainActivity context, BackupRestoreService.ErrorState errorState)
    {
        // Cancelling with back and pressing OK both dismiss the dialog and finish the activity, so
        // closing the error always ends the screen.
        AlertDialog dialog = new AlertDialog.Builder(context).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                context.finish();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                context.finish();
            }
        }).create();

        // The body is filled in after create and before show, so the dialog appears with its final
        // title and message.
        setDialogBody(context, dialog, errorState);
        // Touches outside are ignored, which leaves back and OK as the only ways to close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
        
        return dialog;

    }
}
