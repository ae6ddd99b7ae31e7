/*
 * One home menu entry: an int icon, a title string and a MenuKey, all filled through setters after
 * the empty constructor runs.
 */
package com.telrario.gltrc_role.model;

public class MenuHome {

    private int icon;
    private String title;

    private MenuKey menuKey;

    public MenuHome(){
    }

    public int getIcon() {
        return icon;
    }

    public MenuKey getMenuKey() {
        return menuKey;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setMenuKey(MenuKey menuKey) {
        this.menuKey = menuKey;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
