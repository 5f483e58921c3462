/*
 * Runs a two-page intro on BasePermissionActivity that asks for read and write access to external
 * storage, one page per permission. Each page takes its title and message by index from string
 * arrays. Pages cannot be skipped and Back is disabled. When the intro finishes, a permission flag
 * of "1" is stored and LoginActivity is started without animation before this activity finishes.
 */
package com.renladex.instafreebie.modules.permissions;

import android.Manifest;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.fastaccess.permission.base.activity.BasePermissionActivity;
import com.fastaccess.permission.base.model.PermissionModel;
import com.fastaccess.permission.base.model.PermissionModelBuilder;
import com.renladex.instafreebie.R;
import com.renladex.instafreebie.modules.login.LoginActivity;
import com.renladex.instafreebie.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends BasePermissionActivity {

    /**
     * The order matters: each index must match the same index in the permissions_titles and
     * permissions_messages arrays.
     */
    private static final String[] PERMISSIONS = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @NonNull
    @Override
    protected List<PermissionModel> permissions() {
        List<PermissionModel> permissionModels = new ArrayList<>();

        permissionModels.add(createPermissionModel(0));
        permissionModels.add(createPermissionModel(1));

        return permissionModels;
    }

    @Override
    protected int theme() {
        return R.style.Theme_AppCompat_NoActionBar;
    }

    @Override
    protected void onUserDeclinePermission(@NonNull String permissionName) {
        // user decline a permission
    }

    @Override
    protected void permissionIsPermanentlyDenied(@NonNull String permissionName) {
        // user set is permanently denied.
    }

    @Override
    protected void onIntroFinished() {
        new AppUtils().setPermission("1");
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // CLEAR_TOP removes any activities above an existing LoginActivity in the stack instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Nullable
    @Override
    protected ViewPager.PageTransformer pagerTransformer() {
        return null;
    }

    @Override
    protected boolean backPressIsEnabled() {
        return false;
    }

    private PermissionModel createPermissionModel(int position) {
        // With two permissions, position 2 or higher throws here with the declared count; a
        // negative position fails at the array access instead.
        if (position > PERMISSIONS.length - 1) {
            throw new IndexOutOfBoundsException("There are only " + PERMISSIONS.length + " permissions declared");
        }

        String permission = PERMISSIONS[position];
        String title = getResources().getStringArray(R.array.permissions_titles)[position];
        String description = getResources().getStringArray(R.array.permissions_messages)[position];

        // The same description is used both as the page message and as the explanation message.
        return PermissionModelBuilder.withContext(this)
            .withTitle(title)
            .withCanSkip(false)
            .withPermissionName(permission)
            .withMessage(description)
            .withExplanationMessage(description)
            .withLayoutColorRes(R.color.colorPrimary)
            .withImageResourceId(R.drawable.ic_folder_big)
            .build();
    }
}
