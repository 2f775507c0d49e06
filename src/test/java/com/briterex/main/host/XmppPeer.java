package com.briterex.main.host;

import com.briterex.main.services.MessagingService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other person in a test: a plain Smack client with an account on the test's prosody, made the way
 * sign-up makes them (in-band, with the app's password). It keeps every message it receives.
 */
public class XmppPeer {

    public final String user;
    public final String jid;
    public final XMPPTCPConnection connection;
    private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

    public XmppPeer(String user) throws Exception {
        this.user = user;
        this.jid = user + "@" + MessagingService.SERVICE;
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(MessagingService.SERVICE)
                .setHost("127.0.0.1")
                .setPort(MessagingService.PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
        connection.connect();
        createAccount(connection, user);
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                received.add((Message) stanza);
            }
        }, new StanzaTypeFilter(Message.class));
        connection.login(user, MessagingService.PASSWORD);
    }

    /** A phone-number user name nobody has used on this server. */
    public static String newNumber() {
        return "49" + (100000000L + new Random().nextInt(899999999));
    }

    /** Makes an account on a connected, not yet logged-in connection. */
    public static void createAccount(XMPPTCPConnection connection, String user) throws Exception {
        AccountManager accounts = AccountManager.getInstance(connection);
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(user, MessagingService.PASSWORD);
    }

    /** Makes an account for a user whose app the test runs. */
    public static void createAccount(String user) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(MessagingService.SERVICE).setHost("127.0.0.1").setPort(MessagingService.PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect();
        createAccount(connection, user);
        connection.disconnect();
    }

    /** The next message with a body, or null after the timeout. */
    public Message nextMessage(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        for (Message m; (m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (m.getBody() != null) {
                return m;
            }
        }
        return null;
    }

    public void close() {
        connection.disconnect();
    }
}
