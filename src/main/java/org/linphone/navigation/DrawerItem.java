package org.linphone.navigation;

/**
 * One row of the navigation drawer: its name and icon resource (0 for none).
 */
public class DrawerItem {

    String ItemName;
    int imgResID;

    public DrawerItem(String itemName, int imgResID) {
        this.ItemName = itemName;
        this.imgResID = imgResID;
    }

    public String getItemName() {
        return ItemName;
    }

    public int getImgResID() {
        return imgResID;
    }
}
