/*
 * Forwards events from the messaging service to a screen. Each callback method captures its
 * arguments and posts a Runnable to a main-thread Handler, which then calls the matching
 * UIUpdatable method, so screens touch views only on the main thread. The methods the service
 * itself serves are empty or return fixed values here.
 */
package com.briterex.main.services;

import android.os.Handler;
import android.os.Looper;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.interfaces.UIUpdatable;

import java.util.ArrayList;
import java.util.List;

/**
 * The callback a screen registers with MessagingService (registerCallback). The service's events
 * are handed on to the screen's UIUpdatable methods on the main thread, since the service raises
 * them from its worker threads. The service-side methods of the interface do nothing here.
 */
public class ActivityStub extends MessagingServiceAPI.Stub {

    /**
     * Never null-checked, so a null value fails only when a posted Runnable runs on the main
     * thread.
     */
    private final UIUpdatable uiUpdatable;
    /**
     * Bound to the main looper at construction, so posts from any thread run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ActivityStub(UIUpdatable uiUpdatable) {
        this.uiUpdatable = uiUpdatable;
    }

    // ---- callbacks from the service ----

    @Override
    public void showProgressBar(final long msgID, final int progress) {
        // Runs later, not during the call. Events posted from one thread reach the screen in the
        // order posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // msgID and progress pass through unchanged; no range is checked here.
                uiUpdatable.notifyFileProgress(msgID, progress);
            }
        });
    }

    @Override
    public void updateMessageReceived(final String jid) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The jid is captured as a final copy of the reference, so the Runnable sees the
                // value passed in.
                uiUpdatable.notifyMessageReceived(jid);
            }
        });
    }

    @Override
    public void updateMessageStatus(final String jid) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Like the other callbacks, this returns to the caller before the screen has been
                // updated.
                uiUpdatable.notifyMessageStatus(jid);
            }
        });
    }

    @Override
    public void updateProfilePicChanged(final String jid) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The screen gets only the jid; loading the new picture is left to its
                // notifyProfilePicChanged.
                uiUpdatable.notifyProfilePicChanged(jid);
            }
        });
    }

    @Override
    public void updateUserOnline(final String jid) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Forwarded as is, with no presence check here.
                uiUpdatable.notifyUserOnline(jid);
            }
        });
    }

    @Override
    public void updateUserTyping(final String jid) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posting keeps this call short for the caller thread, since only a queue insert
                // happens before it returns.
                uiUpdatable.notifyUserTyping(jid);
            }
        });
    }

    // ---- service-side methods: not served by a screen ----

    @Override
    public void registerCallback(MessagingServiceAPI callback) {
    }

    /**
     * Empty: a screen-side stub keeps no callback.
     */
    @Override
    public void unregisterCallback() {
    }

    /**
     * Empty, like the other send and group requests below; calling them on this stub has no
     * effect.
     */
    @Override
    public void sendMessageRequest(long msgID) {
    }

    @Override
    public void sendGrpMessage(String grpName) {
    }

    @Override
    public void sendImageRequest() {
    }

    @Override
    public void sendReadReceiptRequest(String status, String stanzaID, String jid) {
    }

    @Override
    public void chatOnWith(String chatWith) {
    }

    @Override
    public void chatOffWith() {
    }

    @Override
    public void downloadMedia(String fileSrc, long fileID) {
    }

    @Override
    public void addNewGrp(String groupName, String newGroupName, String touch) {
    }

    @Override
    public void groupRequestUser(String groupJID, String groupSubject, String normalUserJID, String usersMobileWithPrefix) {
    }

    @Override
    public void changeGroupSubject(String groupJID, String newGroupSubject) {
    }

    @Override
    public void changeGroupAvatar(String groupJID) {
    }

    @Override
    public boolean getLoadVcard() {
        // A fixed false, since no vCard is loaded by a screen stub.
        return false;
    }

    @Override
    public boolean getUserVcard(String userJid) {
        // Returns false for any jid.
        return false;
    }

    @Override
    public void changeNameAndStatus(String nickName, String myStatus) {
    }

    @Override
    public void changeMyAvatar() {
    }

    @Override
    public void sendTyping(String chatWith) {
    }

    @Override
    public List<String> getOnlineUsers() {
        // Returns a new empty list on each call, never null.
        return new ArrayList<>();
    }

    @Override
    public String getLastSeen(String jid) {
        // Returns null for any jid, so callers must handle null.
        return null;
    }

    @Override
    public void setPresenceOnline() {
    }

    /**
     * Empty: presence is not changed through this object.
     */
    @Override
    public void setPresenceOffline() {
    }
}
