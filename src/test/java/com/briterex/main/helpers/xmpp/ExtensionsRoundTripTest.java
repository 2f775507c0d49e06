/*
 * Checks that each custom XMPP extension written by toXML is read back by its provider into equal
 * field values. The roundTrip helper serialises the extension, places a pull parser on its start
 * tag and runs the provider. It then checks that the parser ends on the same element's end tag.
 * The field values are chosen to carry nulls, empty strings, base64 text and XML special
 * characters.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * What each extension writes with toXML() its provider reads back into an equal object.
 */
public class ExtensionsRoundTripTest {

    /**
     * Holds '/', '+', '=' and newlines, so a lost or escaped character in base64 fields shows in
     * the comparison.
     */
    private static final String BASE64 = "/9j/4AAQSkZJRgABAQ+/=\nAAAAAAAAAAAAAAAAAA==\n";

    /**
     * getParserFor leaves the parser on the root start tag, which must carry the extension's
     * element name and namespace.
     */
    private static <E extends ExtensionElement> E roundTrip(E ext, ExtensionElementProvider<E> provider) throws Exception {
        XmlPullParser parser = PacketParserUtils.getParserFor(ext.toXML().toString());
        assertEquals(ext.getElementName(), parser.getName());
        assertEquals(ext.getNamespace(), parser.getNamespace());
        E parsed = provider.parse(parser);
        // The provider must stop on its own element's end tag; stopping early or reading past it
        // would leave the parser elsewhere.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals(ext.getElementName(), parser.getName());
        return parsed;
    }

    @Test
    public void timestampStatusTypingAndProfileUpdateRoundTrip() throws Exception {
        ExtensionTimestamp timestamp = new ExtensionTimestamp();
        timestamp.setTimestamp("1500000000123");
        assertEquals("timestamp", ExtensionTimestamp.ELEMENT);
        assertEquals("timestamp:namespace", ExtensionTimestamp.NAMESPACE);
        // The timestamp travels as text, and parsing it as a long checks that all 13 digits came
        // back intact.
        assertEquals(1500000000123L, Long.parseLong(roundTrip(timestamp, new ProviderExtensionTimestamp()).getTimestamp()));

        ExtensionMessageStatus status = new ExtensionMessageStatus();
        // The stanza id holds &, <, >, ' and ", so toXML must escape them and the provider must
        // unescape them.
        status.setStanzaId("Xy7&<a>'\"-12");
        status.setStatus("READ_OUT");
        ExtensionMessageStatus readStatus = roundTrip(status, new ProviderExtensionMessageStatus());
        assertEquals("Xy7&<a>'\"-12", readStatus.getStanzaId());
        assertEquals("READ_OUT", readStatus.getStatus());

        // The typing extension has no fields, so a non-null result with the tag checks in
        // roundTrip is the whole check.
        assertNotNull(roundTrip(new ExtensionTyping(), new ProviderExtensionTyping()));

        ExtensionProfileUpdate profile = new ExtensionProfileUpdate();
        profile.setjId("919876543210@example.org");
        assertEquals("919876543210@example.org", roundTrip(profile, new ProviderExtensionProfileUpdate()).getjId());
    }

    @Test
    public void fileNameCardAndLocationRoundTripWithNullsAndBase64() throws Exception {
        ExtensionFile file = new ExtensionFile();
        // A null thumbnail must come back as null, not as the text "null" or an empty string.
        file.setThumbString(null);
        // A space and an ampersand in the URL must survive unchanged.
        file.setFileURL("http://203.0.113.10/qive/uploads/u/uploaded_files/a b&c.mp4");
        file.setFileSize("1.2 MB");
        file.setMediaDuration("00:42");
        ExtensionFile readFile = roundTrip(file, new ProviderExtensionFile());
        assertNull(readFile.getThumbString());
        assertEquals("http://203.0.113.10/qive/uploads/u/uploaded_files/a b&c.mp4", readFile.getFileURL());
        assertEquals("1.2 MB", readFile.getFileSize());
        assertEquals("00:42", readFile.getMediaDuration());

        ExtensionNameCard card = new ExtensionNameCard();
        card.setNameBitmap(BASE64);
        card.setPhone("+91 98765 43210");
        // Email and website are null and the event is empty; the asserts below require each to
        // come back exactly as set.
        card.setEmail(null);
        // Angle brackets and a newline inside a field value must come back unchanged.
        card.setAddress("1 <Main> St.\nTown");
        card.setOrganization("A & B");
        card.setWebsite(null);
        card.setEvent("");
        ExtensionNameCard readCard = roundTrip(card, new ProviderExtensionNamecard());
        assertEquals(BASE64, readCard.getNameBitmap());
        assertEquals("+91 98765 43210", readCard.getPhone());
        assertNull(readCard.getEmail());
        assertEquals("1 <Main> St.\nTown", readCard.getAddress());
        assertEquals("A & B", readCard.getOrganization());
        assertNull(readCard.getWebsite());
        assertEquals("", readCard.getEvent());

        ExtensionLocation location = new ExtensionLocation();
        location.setBitmap(BASE64);
        location.setLatitude("12.9715987");
        // Coordinates stay strings, so the minus sign and every decimal digit must come back
        // exactly.
        location.setLongitude("-77.5945627");
        ExtensionLocation readLocation = roundTrip(location, new ProviderExtensionLocation());
        assertEquals(BASE64, readLocation.getBitmap());
        assertEquals("12.9715987", readLocation.getLatitude());
        assertEquals("-77.5945627", readLocation.getLongitude());
    }

    @Test
    public void groupInvitationAndGroupImageRoundTrip() throws Exception {
        ExtensionGroupInvitation invitation = new ExtensionGroupInvitation();
        invitation.setGroupJid("team@conference.example.org");
        // The subject mixes an ampersand and double quotes to exercise escaping inside the
        // invitation.
        invitation.setGroupSubject("Friends & \"Family\"");
        invitation.setGroupInvitationFrom("919876543210");
        ExtensionGroupInvitation readInvitation = roundTrip(invitation, new ProviderGroupInvitation());
        assertEquals("team@conference.example.org", readInvitation.getGroupJid());
        assertEquals("Friends & \"Family\"", readInvitation.getGroupSubject());

        ExtensionGroupImage image = new ExtensionGroupImage();
        image.setBitmap(BASE64);
        image.setImageUrl("");
        image.setGroupId("team@conference.example.org");
        image.setUserId("919876543210");
        ExtensionGroupImage readImage = roundTrip(image, new ProviderExtensionGroupImage());
        assertEquals(BASE64, readImage.getBitmap());
        assertEquals("team@conference.example.org", readImage.getGroupId());
        assertEquals("919876543210", readImage.getUserId());
    }
}
