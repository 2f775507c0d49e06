package com.briterex.main.models;

import android.widget.EditText;

/**
 * One picked picture or video waiting to be sent: the field its caption is typed into and its path.
 */
public class ImageChooseAdd {

    private EditText etMessage;
    private String imagePath;

    public ImageChooseAdd() {
    }

    public EditText getEtMessage() {
        return etMessage;
    }

    public void setEtMessage(EditText etMessage) {
        this.etMessage = etMessage;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
