/*
 * Rebuilds an ExtensionGroupImage from incoming XML by walking the element's children in order. It
 * copies the text of each known child into the matching setter and returns when the wrapper
 * closes.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;group_image xmlns='group_image:namespace'&gt; back into an {@link ExtensionGroupImage}.
 */
public class ProviderExtensionGroupImage extends ExtensionElementProvider<ExtensionGroupImage> {

    @Override
    public ExtensionGroupImage parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionGroupImage ext = new ExtensionGroupImage();
        while (true) {
            // Advances one parse event. Text and end tags of children land here too and are passed
            // over.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Children may come in any order. A child missing from the XML leaves its field
                // null, and an unknown one is skipped.
                switch (parser.getName()) {
                    case "bitmap":
                        // nextText moves to this child's end tag, so the loop resumes after it. An
                        // empty <bitmap/> yields "".
                        ext.setBitmap(parser.nextText());
                        break;
                    case "image_url":
                        ext.setImageUrl(parser.nextText());
                        break;
                    case "group_id":
                        ext.setGroupId(parser.nextText());
                        break;
                    case "user_id":
                        ext.setUserId(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
