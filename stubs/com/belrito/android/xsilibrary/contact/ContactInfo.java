/*
 * Stand-in for the maker's XSI library: the ids of one directory contact (the signed-in user's
 * own entry, as the app's ContactManager hands it out): XSI user id and IM (XMPP) id.
 */
package com.belrito.android.xsilibrary.contact;

public class ContactInfo {
    private final String userId;
    private final String impId;

    public ContactInfo(String userId, String impId) {
        this.userId = userId;
        this.impId = impId;
    }

    public String getUserId() {
        return userId;
    }

    public String getImpId() {
        return impId;
    }
}
