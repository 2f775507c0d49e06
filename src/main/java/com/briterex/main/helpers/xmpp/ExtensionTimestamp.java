/*
 * Carries a message's send time as one custom XMPP extension element, wrapped in a single <time>
 * child that ProviderExtensionTimestamp reads back.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Send time of a message, epoch milliseconds as decimal text.
 * Sent as &lt;timestamp xmlns='timestamp:namespace'&gt;, read back by {@link ProviderExtensionTimestamp}.
 */
public class ExtensionTimestamp implements ExtensionElement {

    /**
     * Smack looks up an extension's provider by this element name and namespace pair.
     */
    public static final String ELEMENT = "timestamp";
    public static final String NAMESPACE = "timestamp:namespace";

    /**
     * Kept as text with no parsing or range check.
     */
    private String timestamp;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Child name is "time", not "timestamp"; a value of "1500" gives <timestamp
        // xmlns='timestamp:namespace'><time>1500</time></timestamp>, and a null value gives an
        // empty wrapper.
        xml.optElement("time", timestamp);
        xml.closeElement(this);
        return xml;
    }
}
