// Stand-in for the permission-intro library's model builder, which no registry here serves.
package com.fastaccess.permission.base.model;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

public class PermissionModelBuilder {

    private final Context context;
    private final PermissionModel model = new PermissionModel();

    private PermissionModelBuilder(Context context) {
        this.context = context;
    }

    public static PermissionModelBuilder withContext(Context context) {
        return new PermissionModelBuilder(context);
    }

    public PermissionModelBuilder withTitle(String title) {
        model.title = title;
        return this;
    }

    public PermissionModelBuilder withCanSkip(boolean canSkip) {
        model.canSkip = canSkip;
        return this;
    }

    public PermissionModelBuilder withPermissionName(String permissionName) {
        model.permissionName = permissionName;
        return this;
    }

    public PermissionModelBuilder withMessage(String message) {
        model.message = message;
        return this;
    }

    public PermissionModelBuilder withExplanationMessage(String explanationMessage) {
        model.explanationMessage = explanationMessage;
        return this;
    }

    public PermissionModelBuilder withLayoutColorRes(@ColorRes int colorRes) {
        model.layoutColor = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public PermissionModelBuilder withImageResourceId(@DrawableRes int imageResourceId) {
        model.imageResourceId = imageResourceId;
        return this;
    }

    public PermissionModel build() {
        return model;
    }
}
