/*
 * Declares six notification callbacks for an implementing screen; five take a string, and file
 * progress takes a message id and an integer progress.
 */
package com.briterex.main.interfaces;

/**
 * Events pushed to a screen.
 */
public interface UIUpdatable {
    void notifyMessageReceived(String message);

    void notifyUserOnline(String user);

    void notifyUserTyping(String user);

    void notifyMessageStatus(String message);

    void notifyProfilePicChanged(String jid);

    void notifyFileProgress(long messageId, int progress);
}
