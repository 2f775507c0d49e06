/*
 * Rebuilds an ExtensionNameCard from incoming XML. It walks the wrapper's children and sends each
 * recognized name to its setter. Unrecognized children are passed over, and the method returns at
 * the wrapper's closing tag. Only children named here reach the card.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses &lt;namecard xmlns='namecard:namespace'&gt; back into an {@link ExtensionNameCard}.
 */
public class ProviderExtensionNamecard extends ExtensionElementProvider<ExtensionNameCard> {

    @Override
    public ExtensionNameCard parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ExtensionNameCard ext = new ExtensionNameCard();
        while (true) {
            // The parser enters on <namecard>'s start tag, and each turn reads one event.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Any order is accepted. Names are compared exactly, so a differently cased child
                // such as <Phone> is ignored.
                switch (parser.getName()) {
                    case "name_bitmap":
                        // "name_bitmap" matches the child name ExtensionNameCard writes for the
                        // photo.
                        ext.setNameBitmap(parser.nextText());
                        break;
                    case "phone":
                        // nextText moves past this child's text to its end tag. An empty <phone/>
                        // stores "", while an absent one leaves null.
                        ext.setPhone(parser.nextText());
                        break;
                    case "email":
                        ext.setEmail(parser.nextText());
                        break;
                    case "address":
                        ext.setAddress(parser.nextText());
                        break;
                    case "organization":
                        ext.setOrganization(parser.nextText());
                        break;
                    case "website":
                        ext.setWebsite(parser.nextText());
                        break;
                    case "event":
                        ext.setEvent(parser.nextText());
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return ext;
            }
        }
    }
}
