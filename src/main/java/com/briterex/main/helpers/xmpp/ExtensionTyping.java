package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Marks a message as a typing notification; carries no data.
 * Sent as &lt;typing xmlns='typing:namespace'&gt;, read back by {@link ProviderExtensionTyping}.
 */
public class ExtensionTyping implements ExtensionElement {

    @Override
    public String getElementName() {
        return "typing";
    }

    @Override
    public String getNamespace() {
        return "typing:namespace";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }
}
