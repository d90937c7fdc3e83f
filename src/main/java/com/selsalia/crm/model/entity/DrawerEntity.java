/*
 * Holds the drawer menus and the profile info as strings, alongside a public id field.
 */
package com.selsalia.crm.model.entity;

public class DrawerEntity {

    public String drawerId = "DrawerMenu";
    private String drawerMenus;
    private String profileInfo;

    public String getDrawerMenus() {
        return drawerMenus;
    }

    public String getProfileInfo() {
        return profileInfo;
    }
}
