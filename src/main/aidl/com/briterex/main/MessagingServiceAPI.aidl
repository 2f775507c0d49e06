package com.briterex.main;

// One binder type for both directions: the UI calls the service through it, and the
// service calls the screen back through the instance handed to registerCallback.
interface MessagingServiceAPI {
    void registerCallback(MessagingServiceAPI callback);
    void unregisterCallback();
    void sendMessageRequest(long msgID);
    void sendGrpMessage(String grpName);
    void sendImageRequest();
    void sendReadReceiptRequest(String status, String stanzaID, String jid);
    void chatOnWith(String chatWith);
    void chatOffWith();
    void downloadMedia(String fileSrc, long fileID);
    void addNewGrp(String groupName, String newGroupName, String touch);
    void groupRequestUser(String groupJID, String groupSubject, String normalUserJID, String usersMobileWithPrefix);
    void changeGroupSubject(String groupJID, String newGroupSubject);
    void changeGroupAvatar(String groupJID);
    boolean getLoadVcard();
    boolean getUserVcard(String userJid);
    void changeNameAndStatus(String nickName, String myStatus);
    void changeMyAvatar();
    void sendTyping(String chatWith);
    List<String> getOnlineUsers();
    String getLastSeen(String jid);
    void setPresenceOnline();
    void setPresenceOffline();
    void showProgressBar(long msgID, int progress);
    void updateMessageReceived(String jid);
    void updateMessageStatus(String jid);
    void updateProfilePicChanged(String jid);
    void updateUserOnline(String jid);
    void updateUserTyping(String jid);
}
