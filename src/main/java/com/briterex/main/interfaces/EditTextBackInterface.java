/*
 * Declares one callback whose boolean result the implementer returns from onImeBack.
 */
package com.briterex.main.interfaces;

public interface EditTextBackInterface {
    boolean onImeBack();
}
