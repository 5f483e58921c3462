// Stand-in for the permission-intro library's page model, which no registry here serves: one
// intro page that asks for one permission.
package com.fastaccess.permission.base.model;

public class PermissionModel {

    String title;
    String message;
    String explanationMessage;
    String permissionName;
    boolean canSkip;
    int layoutColor;
    int imageResourceId;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getExplanationMessage() {
        return explanationMessage;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public int getLayoutColor() {
        return layoutColor;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }
}
