package com.htc.dnatransfer.legacy.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.htc.dnatransfer.legacy.BackupRestoreService;
import com.htc.dnatransfer.legacy.MainActivity;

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

        switch (error)
        {
        case NO_CONNECTION:

            titleResId = 2131165352;
            messageResId = 2131165256;

            break;

        case CONNECT_SERVER_FAIL:

            titleResId = 2131165373;
            messageResId = 2131165252;

            break;
            
        case  REMOTE_CANCEL:

            titleResId = 2131165217;
            messageResId = 2131165216;

            break; 
            
        default:

            titleResId = 2131165355;
            messageResId = 2131165253;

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

        setDialogBody(context, dialog, errorState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
        
        return dialog;

    }
}
