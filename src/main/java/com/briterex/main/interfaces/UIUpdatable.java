package com.briterex.main.interfaces;

/**
 * Events pushed to a screen; mid is a message id and p its progress.
 */
public interface UIUpdatable {
    void notifyMessageReceived(String message);

    void notifyUserOnline(String user);

    void notifyUserTyping(String user);

    void notifyMessageStatus(String message);

    void notifyProfilePicChanged(String JID);

    void notifyFileProgress(long mid, int p);
}
