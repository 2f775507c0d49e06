package com.briterex.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.briterex.main.interfaces.EditTextBackInterface;

/**
 * EditText that reports the back key pressed while the soft keyboard is up, which the
 * keyboard would otherwise consume to hide itself.
 */
public class EditTextCustom extends EditText {

    private EditTextBackInterface editTextBackInterface = null;

    public EditTextCustom(Context context) {
        super(context);
    }

    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEditTextBackInterface(EditTextBackInterface editTextBackInterface) {
        this.editTextBackInterface = editTextBackInterface;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener sees the release of BACK; returning true from it consumes the key,
        // false lets the keyboard close as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && editTextBackInterface != null) {
            if (editTextBackInterface.onImeBack()) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
