/*
 * Rebuilds an ExtensionGroupInvitation from incoming XML. It copies the text of the three known
 * children into the setters, skips any others, and returns at the wrapper's end tag.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;group_invitation xmlns='group_invitation:namespace'&gt; back into an {@link ExtensionGroupInvitation}.
 */
public class ProviderGroupInvitation extends ExtensionElementProvider<ExtensionGroupInvitation> {

    @Override
    public ExtensionGroupInvitation parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionGroupInvitation ext = new ExtensionGroupInvitation();
        while (true) {
            // One event per turn, starting at <group_invitation>'s start tag.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Children may arrive in any order, and each missing one leaves its field null.
                switch (parser.getName()) {
                    case "group_jid":
                        ext.setGroupJid(parser.nextText());
                        break;
                    case "group_subject":
                        ext.setGroupSubject(parser.nextText());
                        break;
                    case "invitation_from":
                        // "invitation_from" is the child name ExtensionGroupInvitation writes for
                        // the inviter.
                        ext.setGroupInvitationFrom(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
