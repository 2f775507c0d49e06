/*
 * Carries a group chat's new icon as one custom XMPP extension element. The setters fill four
 * string fields, toXML writes each set field as a child element, and ProviderExtensionGroupImage
 * builds a new object from that XML on the receiving side.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * New icon of a group chat: Base64 image, its URL, the group JID and the member who changed it.
 * Sent as &lt;group_image xmlns='group_image:namespace'&gt;, read back by {@link ProviderExtensionGroupImage}.
 */
public class ExtensionGroupImage implements ExtensionElement {

    /**
     * Base64 text of the image, written inline as element text, so its whole length goes into the
     * stanza.
     */
    private String bitmap;
    private String imageUrl;
    private String groupId;
    private String userId;

    public String getBitmap() {
        return bitmap;
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getElementName() {
        return "group_image";
    }

    @Override
    public String getNamespace() {
        return "group_image:namespace";
    }

    @Override
    public CharSequence toXML() {
        // The builder opens the tag with this element's name and namespace, and rightAngleBracket
        // ends the start tag so that children can follow.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optElement writes nothing for a null value, so unset fields leave no child; with only
        // groupId "g1" set, the output is <group_image
        // xmlns='group_image:namespace'><group_id>g1</group_id></group_image>.
        xml.optElement("bitmap", bitmap);
        xml.optElement("image_url", imageUrl);
        xml.optElement("group_id", groupId);
        xml.optElement("user_id", userId);
        xml.closeElement(this);
        return xml;
    }
}
