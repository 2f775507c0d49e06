/*
 * Rebuilds an ExtensionMessageStatus from incoming XML. It reads the stanza_id and status
 * children, ignores any others, and returns at the wrapper's end tag.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;message_status xmlns='message_status:namespace'&gt; back into an {@link ExtensionMessageStatus}.
 */
public class ProviderExtensionMessageStatus extends ExtensionElementProvider<ExtensionMessageStatus> {

    @Override
    public ExtensionMessageStatus parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionMessageStatus ext = new ExtensionMessageStatus();
        while (true) {
            // Steps through events until the wrapper closes. Child text and end tags are simply
            // skipped.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "stanza_id":
                        // nextText leaves the parser on </stanza_id>. A missing child keeps the
                        // field null, so callers see null, not "".
                        ext.setStanzaId(parser.nextText());
                        break;
                    case "status":
                        // The status is stored as received; no value is checked against a known
                        // set here.
                        ext.setStatus(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
