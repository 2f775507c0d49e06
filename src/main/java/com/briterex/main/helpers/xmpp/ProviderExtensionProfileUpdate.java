/*
 * Rebuilds an ExtensionProfileUpdate from incoming XML. It takes the text of a <jid> child, skips
 * other children, and returns at the wrapper's end tag.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;profile_update xmlns='profile_update:namespace'&gt; back into an {@link ExtensionProfileUpdate}.
 */
public class ProviderExtensionProfileUpdate extends ExtensionElementProvider<ExtensionProfileUpdate> {

    @Override
    public ExtensionProfileUpdate parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionProfileUpdate ext = new ExtensionProfileUpdate();
        while (true) {
            // One event per turn, starting from the wrapper's start tag.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "jid":
                        // nextText leaves the parser on </jid>. With no jid child the field stays
                        // null, and with two the second wins.
                        ext.setjId(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
