package com.prinonix.flashlight.flashalert.ui.model;

/** A flash type (1 continuous, 2 rhythm) as listed in the type dialog and saved as JSON. */
public class ItemType {
    private int id;
    private String name;
    private boolean check;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
