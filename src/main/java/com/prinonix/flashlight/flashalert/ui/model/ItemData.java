/*
 * Pairs a package name with its label; Gson saves both fields, but only the package name has a
 * getter.
 */
package com.prinonix.flashlight.flashalert.ui.model;

/** An app chosen for notification alerts. */
public class ItemData {
    private String packageName;
    private String name;

    public ItemData(String packageName, String name) {
        this.packageName = packageName;
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }
}
