package com.briterex.main.modules.signup;

public interface DialogConfirmation {
    /**
     * when confirmation process is completed successfully
     */
    void onSuccess();

    /**
     * Dialog is used to just notify the user about something
     */
    void onSingleSuccess();

    /**
     * when confirmation process is not completed
     */
    void onCancel();
}
