/*
 * Carries a group chat invitation as one custom XMPP extension element. Three strings are set by
 * the caller, written by toXML as optional children, and read back by ProviderGroupInvitation,
 * which matches the same child names.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Invitation to a group chat: the room JID, its subject and who invited.
 * Sent as &lt;group_invitation xmlns='group_invitation:namespace'&gt;, read back by {@link ProviderGroupInvitation}.
 */
public class ExtensionGroupInvitation implements ExtensionElement {

    private String groupJid;
    private String groupSubject;
    /**
     * Written under the child name "invitation_from", not the field name, and the parser matches
     * that same name.
     */
    private String groupInvitationFrom;

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getGroupSubject() {
        return groupSubject;
    }

    public void setGroupSubject(String groupSubject) {
        this.groupSubject = groupSubject;
    }

    public void setGroupInvitationFrom(String groupInvitationFrom) {
        this.groupInvitationFrom = groupInvitationFrom;
    }

    @Override
    public String getElementName() {
        return "group_invitation";
    }

    @Override
    public String getNamespace() {
        return "group_invitation:namespace";
    }

    @Override
    public CharSequence toXML() {
        // Opens <group_invitation xmlns='group_invitation:namespace' and leaves the start tag open
        // until rightAngleBracket closes it.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // A null field is skipped, so setting only groupJid "room1" gives <group_invitation
        // xmlns='group_invitation:namespace'><group_jid>room1</group_jid></group_invitation>.
        xml.optElement("group_jid", groupJid);
        xml.optElement("group_subject", groupSubject);
        xml.optElement("invitation_from", groupInvitationFrom);
        xml.closeElement(this);
        return xml;
    }
}
