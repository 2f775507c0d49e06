/*
 * Makes an AlertDialog report its buttons to a DialogConfirmation listener. The title-and-message
 * constructor adds Ok and Cancel for a yes/no choice, and the message-only constructor adds one
 * neutral Ok for a plain notice. onClick dismisses the dialog, then calls onSuccess, onCancel or
 * onSingleSuccess for the pressed button.
 */
package com.briterex.main.modules.signup;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

public class DialogConfirmationImpl extends AlertDialog implements DialogInterface.OnClickListener{
    DialogConfirmation dialogConfirmation;
    String message,title;
    protected DialogConfirmationImpl(@NonNull Context context,String title,String message, DialogConfirmation dialogConfirmation) {
        super(context);
        this.title=title;
        this.message=message;
        this.dialogConfirmation=dialogConfirmation;
        setTitle(title);
        setMessage(message);
        setButton(AlertDialog.BUTTON_POSITIVE,"Ok",this);
        setButton(AlertDialog.BUTTON_NEGATIVE,"Cancel",this);

    }
    protected DialogConfirmationImpl(@NonNull Context context, DialogConfirmation dialogConfirmation,String message) {
        super(context);
        this.message=message;
        this.dialogConfirmation=dialogConfirmation;
        setMessage(message);
        setButton(AlertDialog.BUTTON_NEUTRAL,"Ok",this);
    }
    /**
     * Each case dismisses the dialog before calling the listener; any other which value is
     * ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which)
        {
            case AlertDialog.BUTTON_NEGATIVE:
                this.dismiss();
                dialogConfirmation.onCancel();
                break;
            case AlertDialog.BUTTON_POSITIVE:
                this.dismiss();
                dialogConfirmation.onSuccess();
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                this.dismiss();
                dialogConfirmation.onSingleSuccess();
                break;
            default:break;
        }
    }

}
