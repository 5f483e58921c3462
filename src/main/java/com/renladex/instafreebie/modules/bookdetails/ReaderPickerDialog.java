/*
 * Dialog that offers the reader apps found on the device, plus a plain ePub download, and passes
 * the choice back through DialogDownloadCallback. The KINDLE, KOBO and NOOK rows open a
 * ReaderTutorialDialog first. The KINDLE_CLOUD row and the ePub text call the callback directly,
 * and the ePub text passes a null reader. Every choice cancels this dialog before moving on.
 */
package com.renladex.instafreebie.modules.bookdetails;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.renladex.instafreebie.R;

class ReaderPickerDialog extends Dialog {

    private BookDetailsMvpPresenter.DialogDownloadCallback downloadCallback;
    private String bookId;
    private int claimId;
    private String bookTitle;

    ReaderPickerDialog(Context context, BookDetailsMvpPresenter.DialogDownloadCallback downloadCallback, String bookId, int claimId, String bookTitle) {
        super(context);
        this.downloadCallback = downloadCallback;
        this.bookId = bookId;
        this.claimId = claimId;
        this.bookTitle = bookTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because window features cannot be
        // changed once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_reader_chooser);

        findViewById(R.id.close_img).setOnClickListener(v -> cancel());

        ViewGroup kindleViewGroup = findViewById(R.id.kindle_text_layout);
        ViewGroup kindleCloudViewGroup = findViewById(R.id.kindle_cloud_text_layout);
        ViewGroup koboViewGroup = findViewById(R.id.kobo_text_layout);
        ViewGroup nookViewGroup = findViewById(R.id.nook_text_layout);
        TextView downloadEPubTv = findViewById(R.id.download_text);

        // Rows for missing packages are set to GONE, so they take no space in the layout.
        kindleViewGroup.setVisibility(appInstalledOrNot(ReaderInfo.KINDLE.packageName) ? View.VISIBLE : View.GONE);
        // The cloud row uses the KINDLE package too, since both constants share it.
        kindleCloudViewGroup.setVisibility(appInstalledOrNot(ReaderInfo.KINDLE.packageName) ? View.VISIBLE : View.GONE);
        koboViewGroup.setVisibility(appInstalledOrNot(ReaderInfo.KOBO.packageName) ? View.VISIBLE : View.GONE);
        nookViewGroup.setVisibility(appInstalledOrNot(ReaderInfo.NOOK.packageName) ? View.VISIBLE : View.GONE);

        kindleViewGroup.setOnClickListener(v -> showReaderTutorialDialog(ReaderInfo.KINDLE));
        kindleCloudViewGroup.setOnClickListener(v -> {
            cancel();
            // The callback takes the claim id as a string.
            downloadCallback.downloadBookFromDialog(ReaderInfo.KINDLE_CLOUD, bookTitle, String.valueOf(claimId));
        });
        koboViewGroup.setOnClickListener(v -> showReaderTutorialDialog(ReaderInfo.KOBO));
        nookViewGroup.setOnClickListener(v -> showReaderTutorialDialog(ReaderInfo.NOOK));
        downloadEPubTv.setOnClickListener(v -> {
            cancel();
            downloadCallback.downloadBookFromDialog(null, bookTitle, String.valueOf(claimId));
        });
    }

    private void showReaderTutorialDialog(ReaderInfo reader) {
        cancel();
        // The claim id is turned into a string here as well, because ReaderTutorialDialog stores
        // it that way.
        new ReaderTutorialDialog(getContext(), downloadCallback, reader, String.valueOf(claimId), bookTitle).show();
    }


    /**
     * Any package unknown to PackageManager makes getPackageInfo throw NameNotFoundException,
     * which is logged as a warning tagged with this class's package name, and false is returned.
     */
    private boolean appInstalledOrNot(String packageName) {
        boolean appInstalled = false;

        try {
            getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(getClass().getPackage().getName(), e.getMessage());
        }

        return appInstalled;
    }
}
