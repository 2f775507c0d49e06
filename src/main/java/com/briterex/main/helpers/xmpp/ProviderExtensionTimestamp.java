/*
 * Rebuilds an ExtensionTimestamp from incoming XML. It reads the <time> child's text, ignores
 * other children, and returns at the wrapper's closing tag.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;timestamp xmlns='timestamp:namespace'&gt; back into an {@link ExtensionTimestamp}.
 */
public class ProviderExtensionTimestamp extends ExtensionElementProvider<ExtensionTimestamp> {

    @Override
    public ExtensionTimestamp parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionTimestamp ext = new ExtensionTimestamp();
        while (true) {
            // Each call advances one event from the <timestamp> start tag.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "time":
                        // The text is stored unparsed. For example, <time>1500</time> gives
                        // "1500", and a missing child leaves null.
                        ext.setTimestamp(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
