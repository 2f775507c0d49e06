package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Receipt for a sent message: the stanza id it refers to and its new status (DELIVERED, READ_OUT).
 * Sent as &lt;message_status xmlns='message_status:namespace'&gt;, read back by {@link ProviderExtensionMessageStatus}.
 */
public class ExtensionMessageStatus implements ExtensionElement {

    private String stanzaId;
    private String status;

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getElementName() {
        return "message_status";
    }

    @Override
    public String getNamespace() {
        return "message_status:namespace";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optElement("stanza_id", stanzaId);
        xml.optElement("status", status);
        xml.closeElement(this);
        return xml;
    }
}
