package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Tells a contact that the user with this JID changed his profile, so his vCard is reloaded.
 * Sent as &lt;profile_update xmlns='profile_update:namespace'&gt;, read back by {@link ProviderExtensionProfileUpdate}.
 */
public class ExtensionProfileUpdate implements ExtensionElement {

    private String jId;

    public String getjId() {
        return jId;
    }

    public void setjId(String jId) {
        this.jId = jId;
    }

    @Override
    public String getElementName() {
        return "profile_update";
    }

    @Override
    public String getNamespace() {
        return "profile_update:namespace";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optElement("jid", jId);
        xml.closeElement(this);
        return xml;
    }
}
