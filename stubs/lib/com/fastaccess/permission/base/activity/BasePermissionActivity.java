// Stand-in for the permission-intro library's activity, which no registry here serves: it shows
// one page per permission model, asks Android for that page's permission, goes on when it is
// granted and calls onIntroFinished after the last page.
package com.fastaccess.permission.base.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fastaccess.permission.base.model.PermissionModel;

import java.util.List;

public abstract class BasePermissionActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 1;
    private List<PermissionModel> models;
    private int page;
    private TextView messageView;

    @NonNull
    protected abstract List<PermissionModel> permissions();

    protected abstract int theme();

    protected abstract void onUserDeclinePermission(@NonNull String permissionName);

    protected abstract void permissionIsPermanentlyDenied(@NonNull String permissionName);

    protected abstract void onIntroFinished();

    /**
     * This stub never calls pagerTransformer and shows each page as a plain layout set as the
     * content view. The library's activity pages through a ViewPager and applies the returned
     * transformer to it.
     */
    @Nullable
    protected abstract ViewPager.PageTransformer pagerTransformer();

    protected abstract boolean backPressIsEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(theme());
        super.onCreate(savedInstanceState);
        models = permissions();
        showPage(0);
    }

    private void showPage(int index) {
        page = index;
        PermissionModel model = models.get(index);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(model.getLayoutColor());
        ImageView image = new ImageView(this);
        image.setImageResource(model.getImageResourceId());
        TextView title = new TextView(this);
        title.setText(model.getTitle());
        messageView = new TextView(this);
        messageView.setText(model.getMessage());
        Button allow = new Button(this);
        allow.setText(android.R.string.ok);
        allow.setOnClickListener(v -> ActivityCompat.requestPermissions(this,
                new String[] {model.getPermissionName()}, PERMISSION_REQUEST_CODE));
        layout.addView(image);
        layout.addView(title);
        layout.addView(messageView);
        layout.addView(allow);
        setContentView(layout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String name = models.get(page).getPermissionName();
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (page + 1 < models.size()) {
                showPage(page + 1);
            } else {
                onIntroFinished();
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, name)) {
            messageView.setText(models.get(page).getExplanationMessage());
            onUserDeclinePermission(name);
        } else {
            permissionIsPermanentlyDenied(name);
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressIsEnabled()) {
            super.onBackPressed();
        }
    }
}
