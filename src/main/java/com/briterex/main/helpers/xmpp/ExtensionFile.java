/*
 * Holds the four file fields set by the sender and writes them as one namespaced extension element
 * with a child per field. getElementName and getNamespace identify the element among a stanza's
 * extensions, and toXML builds its text.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A shared file: its download URL, size text, Base64 thumbnail and media duration.
 * Sent as &lt;file xmlns='file:namespace'&gt;, read back by {@link ProviderExtensionFile}.
 */
public class ExtensionFile implements ExtensionElement {

    private String fileURL;
    private String fileSize;
    private String thumbString;
    private String mediaDuration;

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getThumbString() {
        return thumbString;
    }

    public void setThumbString(String thumbString) {
        this.thumbString = thumbString;
    }

    public String getMediaDuration() {
        return mediaDuration;
    }

    public void setMediaDuration(String mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    @Override
    public String getElementName() {
        return "file";
    }

    @Override
    public String getNamespace() {
        return "file:namespace";
    }

    @Override
    public CharSequence toXML() {
        // Passing this makes the builder open the element with getElementName and getNamespace.
        // closeElement later closes it with the same name.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optElement writes a child only when its value is not null, so unset fields are simply
        // left out. A URL alone gives &lt;file
        // xmlns='file:namespace'&gt;&lt;file_url&gt;…&lt;/file_url&gt;&lt;/file&gt;.
        xml.optElement("file_url", fileURL);
        xml.optElement("file_size", fileSize);
        xml.optElement("thumb", thumbString);
        xml.optElement("duration", mediaDuration);
        xml.closeElement(this);
        return xml;
    }
}
