/*
 * Builds an ExtensionTyping, which carries no data, and skips every event until the wrapper
 * element closes.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;typing xmlns='typing:namespace'&gt; back into an {@link ExtensionTyping}.
 */
public class ProviderExtensionTyping extends ExtensionElementProvider<ExtensionTyping> {

    @Override
    public ExtensionTyping parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionTyping ext = new ExtensionTyping();
        // Consumes all events, children included, since nothing inside is read.
        while (true) {
            int eventType = parser.next();
            // For an empty <typing/> the parser reports the end tag right after the start, so the
            // first turn returns.
            if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
