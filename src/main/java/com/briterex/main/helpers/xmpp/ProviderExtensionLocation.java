/*
 * Rebuilds an ExtensionLocation from incoming XML. It copies each known child's text into its
 * field and stops at the wrapper's closing tag.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;location xmlns='location:namespace'&gt; back into an {@link ExtensionLocation}.
 */
public class ProviderExtensionLocation extends ExtensionElementProvider<ExtensionLocation> {

    @Override
    public ExtensionLocation parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionLocation ext = new ExtensionLocation();
        while (true) {
            // One event per turn. The parser starts on <location>'s start tag.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Matching is by local name only. For example,
                // <location><latitude>1.5</latitude><foo>x</foo></location> sets latitude "1.5",
                // skips foo, and leaves bitmap and longitude null.
                switch (parser.getName()) {
                    case "bitmap":
                        // If a child repeats, the later value replaces the earlier one.
                        ext.setBitmap(parser.nextText());
                        break;
                    case "latitude":
                        ext.setLatitude(parser.nextText());
                        break;
                    case "longitude":
                        ext.setLongitude(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
