/*
 * Carries a shared location as one custom XMPP extension element. It holds a Base64 map image and
 * two coordinates, all kept as strings. toXML writes them as optional children, and
 * ProviderExtensionLocation reads them back.
 */
package com.briterex.main.helpers.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A shared location: Base64 map snapshot and the coordinates.
 * Sent as &lt;location xmlns='location:namespace'&gt;, read back by {@link ProviderExtensionLocation}.
 */
public class ExtensionLocation implements ExtensionElement {

    private String bitmap;
    /**
     * Coordinates are kept as text and never parsed here, so any string, including a non-number,
     * is sent as given.
     */
    private String latitude;
    private String longitude;

    public String getBitmap() {
        return bitmap;
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getElementName() {
        return "location";
    }

    @Override
    public String getNamespace() {
        return "location:namespace";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Children are written in a fixed order, but the parser accepts any order; with latitude
        // "1.5" and longitude "2.5" set and no bitmap, only <latitude> and <longitude> appear.
        xml.optElement("bitmap", bitmap);
        xml.optElement("latitude", latitude);
        xml.optElement("longitude", longitude);
        xml.closeElement(this);
        return xml;
    }
}
