/*
 * Opens a downloaded book in an external reader, picking the route from the ReaderInfo passed in.
 * A null reader or an unmatched constant shows a system chooser for the ePub file. NOOK, KOBO and
 * KINDLE start the app's launch screen, and KINDLE_CLOUD sends the mobi file straight to that
 * package. Every route sends a hide-progress broadcast (show=false) before it starts the other
 * activity. On Android N and later, files are handed over as FileProvider content URIs under one
 * authority; older versions use plain file URIs.
 */
package com.renladex.instafreebie.modules.bookdetails;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.renladex.instafreebie.R;
import com.renladex.instafreebie.model.BookDownloader;

import java.io.File;
import java.util.List;

public class ReaderHelper {

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException for a file outside the paths
     * configured for this authority, so both URI builders below depend on it.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.renladex.instafreebie.provider";

    /**
     * A null reader skips the switch, because switching on a null enum throws
     * NullPointerException.
     */
    public void openBookWithReader(Context context, ReaderInfo reader, String bookTitle) {
        if (reader == null) {
            openBook(context, bookTitle);
        } else {
            switch (reader) {
                case NOOK:
                    getNook(context);
                    break;
                case KOBO:
                    getKobo(context);
                    break;
                case KINDLE:
                    getKindle(context);
                    break;
                case KINDLE_CLOUD:
                    getKindleCloud(context, reader, bookTitle);
                    break;
                default:
                    openBook(context, bookTitle);
                    break;
            }
        }
    }

    public void openBook(Context context, String bookTitle) {
        // The path is rebuilt from the title through BookDownloader, so the title must be the one
        // used when the ePub was saved.
        final File downloadedFile = new File(BookDownloader.getBookDownloadFolder(), BookDownloader.getDownloadEPubName(bookTitle));

        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, downloadedFile);
        } else {
            contentUri = Uri.fromFile(downloadedFile);
        }

        Intent ePubViewIntent = new Intent(Intent.ACTION_VIEW);
        ePubViewIntent.setDataAndType(contentUri, "application/epub+zip");
        ePubViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ePubViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ePubViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ePubViewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ePubViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // MATCH_DEFAULT_ONLY limits the list to activities with CATEGORY_DEFAULT, which are the
        // ones ACTION_VIEW can actually start.
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(ePubViewIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // The flags above are overwritten, so read access is granted to each matching app explicitly
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Hidden before the chooser opens, so the signal is sent even if the user then dismisses
        // the chooser.
        sendProgressBroadcast(context, false);
        Intent chooser = Intent.createChooser(ePubViewIntent, context.getString(R.string.open_with));
        context.startActivity(chooser);
    }

    private void launchApp(Context context, ReaderInfo reader) {
        sendProgressBroadcast(context, false);
        // Returns null when the package is not installed or has no launcher activity, which leads
        // to the toast branch.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(reader.packageName);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launchIntent);
        } else {
            // The error string is formatted with the reader's appName.
            Toast.makeText(context, String.format(context.getString(R.string.error_message_app), reader.appName), Toast.LENGTH_LONG).show();
        }
    }

    private void getNook(Context context) {
        launchApp(context, ReaderInfo.NOOK);
    }

    private void getKobo(Context context) {
        // getSystemService can return null, so the ActivityManager calls are skipped then, but the
        // launch still happens.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.restartPackage(ReaderInfo.KOBO.packageName);
            am.killBackgroundProcesses(ReaderInfo.KINDLE.packageName);
        }
        launchApp(context, ReaderInfo.KOBO);
    }

    private void getKindle(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.restartPackage(ReaderInfo.KINDLE.packageName);
            am.killBackgroundProcesses(ReaderInfo.KOBO.packageName);
        }
        launchApp(context, ReaderInfo.KINDLE);
    }

    private void getKindleCloud(Context context, ReaderInfo reader, String bookTitle) {
        sendProgressBroadcast(context, false);
        startKindleCloudIntent(context, reader, bookTitle);
    }

    public void startKindleCloudIntent(Context context, ReaderInfo reader, String bookTitle) {
        // For example, title "My Book" with extension ".mobi" gives "My Book.mobi", placed in
        // external storage plus "/kindle/".
        final String mobiFileName = bookTitle + reader.fileExt;

        final File sdCard = Environment.getExternalStorageDirectory();
        // booksDir starts with a slash, so it can be joined straight onto the absolute storage
        // path.
        final File sendFolder = new File(sdCard.getAbsolutePath() + reader.booksDir);
        final File mobiFile = new File(sendFolder, mobiFileName);

        Uri contentUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, mobiFile);
        } else {
            contentUri = Uri.fromFile(mobiFile);
        }

        // ACTION_SEND carries the file as EXTRA_STREAM rather than as the intent data.
        Intent kindleIntent = new Intent(Intent.ACTION_SEND);
        kindleIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Naming the package sends the share to that one app instead of showing a chooser.
        kindleIntent.setPackage("com.amazon.kindle");
        kindleIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        kindleIntent.setType("application/x-mobipocket-ebook");

        kindleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        kindleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        kindleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        kindleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        kindleIntent.resolveActivity(context.getPackageManager());
        context.startActivity(kindleIntent);
    }

    /**
     * The "show" extra is true to show progress and false to hide it; this class itself only sends
     * false.
     */
    public void sendProgressBroadcast(Context context, boolean shouldShow) {
        // Uses the action name defined by BookDetailsActivity and goes out through
        // Context.sendBroadcast.
        Intent progressIntent = new Intent(BookDetailsActivity.PROGRESS_BROADCAST);
        progressIntent.putExtra("show", shouldShow);
        context.sendBroadcast(progressIntent);
    }
}
