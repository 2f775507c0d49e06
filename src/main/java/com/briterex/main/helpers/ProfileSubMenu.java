package com.briterex.main.helpers;

/**
 * One row of the sub-menu in MyProfile (e.g. "My Groups"): its id and its title.
 */
public class ProfileSubMenu {

    String id = "";
    String title = "";

    public ProfileSubMenu() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
