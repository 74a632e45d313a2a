package com.prinonix.flashlight.flashalert.ui.model;

/** A flashlight mode (1 torch, 2 SOS, 3 music): a listed item with its image. */
public class ItemMode extends ItemType {
    private int image;

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}
