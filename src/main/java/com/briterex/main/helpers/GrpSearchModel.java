package com.briterex.main.helpers;

/**
 * One contact suggestion of the new-group search: name, Base64 photo (or null) and the
 * contact's id (the JID without "@qive/Smack").
 */
public class GrpSearchModel {

    public String contact_name;
    public String bitmap;
    public String contact;

    public GrpSearchModel(String contactName, String bitmapBase64, String contact) {
        this.contact_name = contactName;
        this.bitmap = bitmapBase64;
        this.contact = contact;
    }

    /**
     * The text an AutoCompleteTextView puts in its field for a chosen suggestion.
     */
    @Override
    public String toString() {
        return contact_name;
    }
}
