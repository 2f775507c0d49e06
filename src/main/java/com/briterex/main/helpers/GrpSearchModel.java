package com.briterex.main.helpers;

/**
 * One contact suggestion of the new-group search: name, Base64 photo (or null) and jid local part.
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

    @Override
    public String toString() {
        return contact_name;
    }
}
