/*
 * Plain holder for one group member's name, own id, group id and picture, filled through setters
 * and read through getters; the strings start empty and the picture starts null.
 */
package com.briterex.main.helpers;

import android.graphics.Bitmap;

public class GroupMemberList {

    String username="";
    String grp_jid="";
    String user_jid="";
    Bitmap pic=null;

    public GroupMemberList() {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPic(Bitmap pic) {
        this.pic = pic;
    }

    public void setUserid(String user_jid) {
        this.user_jid = user_jid;
    }

    public void setGrp_jid(String grp_jid) {
        this.grp_jid = grp_jid;
    }

    public String getGrp_jid() {
        return grp_jid;
    }

    public String getUsername() {
        return username;
    }

    public Bitmap getPic() {
        return pic;
    }

    public String getUserid() {
        return user_jid;
    }


}
