package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;file xmlns='file:namespace'&gt; back into an {@link ExtensionFile}.
 */
public class ProviderExtensionFile extends ExtensionElementProvider<ExtensionFile> {

    @Override
    public ExtensionFile parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionFile ext = new ExtensionFile();
        while (true) {
            // Each call moves one event forward. The parser enters this method at the element's
            // start tag.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Unknown child names fall through the switch, and the next loop turns consume
                // their text and end tags, so extra children are ignored.
                switch (parser.getName()) {
                    case "file_url":
                        // nextText reads the child's text and leaves the parser on that child's
                        // end tag. If a child repeats, the last value wins, and an empty child
                        // gives "".
                        ext.setFileURL(parser.nextText());
                        break;
                    case "file_size":
                        ext.setFileSize(parser.nextText());
                        break;
                    case "thumb":
                        ext.setThumbString(parser.nextText());
                        break;
                    case "duration":
                        ext.setMediaDuration(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
