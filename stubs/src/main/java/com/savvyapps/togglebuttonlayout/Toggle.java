// Stand-in replacement for com.savvyapps.togglebuttonlayout.Toggle, written from the app's calls.
package com.savvyapps.togglebuttonlayout;

/** One on/off button of a ToggleButtonLayout, named by its menu item id. */
public class Toggle {

    private final int id;
    boolean on;

    Toggle(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
