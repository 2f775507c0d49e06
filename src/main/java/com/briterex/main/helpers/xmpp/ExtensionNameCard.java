/*
 * Carries a shared contact card as one custom XMPP extension element. It holds a Base64 photo and
 * six detail strings. toXML writes each set field as a child element, and
 * ProviderExtensionNamecard fills a new card from those children. The child names must match in
 * both classes, or a field is lost in transit.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A shared contact card: Base64 photo and the contact's details.
 * Sent as &lt;namecard xmlns='namecard:namespace'&gt;, read back by {@link ProviderExtensionNamecard}.
 */
public class ExtensionNameCard implements ExtensionElement {

    /**
     * Written under the child name "name_bitmap"; it is the only field whose XML name differs from
     * its Java name beyond case.
     */
    private String nameBitmap;
    private String phone;
    private String email;
    private String address;
    private String organization;
    private String website;
    /**
     * Sent as free text; nothing here gives it a format.
     */
    private String event;

    public String getNameBitmap() {
        return nameBitmap;
    }

    public void setNameBitmap(String nameBitmap) {
        this.nameBitmap = nameBitmap;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    @Override
    public String getElementName() {
        return "namecard";
    }

    @Override
    public String getNamespace() {
        return "namecard:namespace";
    }

    @Override
    public CharSequence toXML() {
        // The builder holds this element's name and namespace, so closeElement(this) later emits
        // the matching </namecard>.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Each optElement is skipped for a null value, so a card with only phone "123" serializes
        // to <namecard xmlns='namecard:namespace'><phone>123</phone></namecard> and arrives with
        // every other field null.
        xml.optElement("name_bitmap", nameBitmap);
        xml.optElement("phone", phone);
        xml.optElement("email", email);
        xml.optElement("address", address);
        xml.optElement("organization", organization);
        xml.optElement("website", website);
        xml.optElement("event", event);
        xml.closeElement(this);
        return xml;
    }
}
