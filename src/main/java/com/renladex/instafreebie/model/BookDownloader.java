/*
 * Downloads a claimed book through the API, writes it to external storage and hands it to a
 * reader. downloadBook saves an EPUB into the public Downloads folder and opens it.
 * downloadBookForReader uses the chosen reader app's format and folder, launches that app when the
 * file already exists, and delegates the Kindle cloud case. Once online, both send a progress
 * start broadcast, reject names that resolve outside the target folder, enqueue the request, and
 * write the body on an AsyncTask. Failures are reported through DownloadCallback together with a
 * progress stop broadcast.
 */
package com.renladex.instafreebie.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.renladex.instafreebie.R;
import com.renladex.instafreebie.model.api.InstafreebieApi;
import com.renladex.instafreebie.modules.bookdetails.DownloadCallback;
import com.renladex.instafreebie.modules.bookdetails.ReaderHelper;
import com.renladex.instafreebie.modules.bookdetails.ReaderInfo;
import com.renladex.instafreebie.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookDownloader {
    private static final long EMPTY_FILE_LENGTH = 100;
    private DownloadCallback listener;
    private Context context;
    private AppUtils utils;
    private ReaderHelper broadcastHelper;

    /**
     * The title is used unchanged, so "My Book" becomes "My Book.epub"; titles with path
     * separators are why callers check isInsideFolder.
     */
    public static String getDownloadEPubName(String bookTitle) {
        return bookTitle + ".epub";
    }

    @NonNull
    public static File getBookDownloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public BookDownloader(Context context, DownloadCallback listener) {
        this.context = context;
        this.listener = listener;
        this.utils = new AppUtils();
        this.broadcastHelper = new ReaderHelper();
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @SuppressLint("StaticFieldLeak")
    public void downloadBook(@NonNull String bookTitle, String claimId) throws TokenExpiredException {
        // When offline, only a toast is shown: no broadcast and no callback reach the listener.
        if (!isOnline()) {
            Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress is started before the path check, so each later exit path sends the matching
        // stop broadcast.
        broadcastHelper.sendProgressBroadcast(context, true);
        Toast.makeText(context, R.string.message_wait_downloads, Toast.LENGTH_SHORT).show();

        final String fileName = getDownloadEPubName(bookTitle);
        final File downloadFolder = getBookDownloadFolder();

        final File downloadedFile = new File(downloadFolder, fileName);
        // A title such as "../x" gives "../x.epub", which resolves to the parent of Downloads,
        // fails the check and is reported as an empty file.
        if (!isInsideFolder(downloadFolder, downloadedFile)) {
            broadcastHelper.sendProgressBroadcast(context, false);
            listener.onFileIsEmpty();
            return;
        }
        // Any earlier copy is removed before the request, so a failed download does not leave an
        // old file behind under this name.
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }
        Call<ResponseBody> call = InstafreebieApi
                .api(utils.getTokenId())
                .downloadBook(claimId, "epub");

        call.enqueue(new Callback<ResponseBody>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final Response<ResponseBody> response) {

                // A non-2xx status or missing body reports the HTTP code through onDownloadFailed.
                if (response.isSuccessful() && response.body() != null) {
                    // A JSON body means the server sent no book file
                    if (!response.headers().get("Content-Type").endsWith("json")) {
                        // The body is copied in doInBackground off the main thread; onPostExecute
                        // runs on the main thread, where the callbacks and the reader are called.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                return writeResponseBodyToDisk(response.body(), downloadedFile);
                            }

                            @Override
                            protected void onPostExecute(Boolean written) {
                                super.onPostExecute(written);
                                // A failed write is reported as a connection failure, the same as
                                // a network error.
                                if (!written) {
                                    broadcastHelper.sendProgressBroadcast(context, false);
                                    listener.onConnectionFailed();
                                    return;
                                }
                                ReaderHelper helper = new ReaderHelper();
                                helper.openBook(context, bookTitle);
                            }
                        }.execute();

                    } else {
                        broadcastHelper.sendProgressBroadcast(context, false);
                        listener.onFileIsEmpty();
                    }
                } else {
                    broadcastHelper.sendProgressBroadcast(context, false);
                    listener.onDownloadFailed(response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Reached for transport errors such as a timeout or no route, not for HTTP error
                // statuses.
                broadcastHelper.sendProgressBroadcast(context, false);
                listener.onConnectionFailed();
            }
        });
    }

    public void downloadBookForReader(ReaderInfo reader, @NonNull String bookTitle, String claimId) throws TokenExpiredException {
        if (!isOnline()) {
            Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        } else if (reader == ReaderInfo.KINDLE_CLOUD) {
            listener.onKindleCloudIntent();
        } else {
            broadcastHelper.sendProgressBroadcast(context, true);
            Toast.makeText(context, R.string.message_wait_downloads, Toast.LENGTH_SHORT).show();

            // With title "Dune" and fileExt ".mobi" the file is "Dune.mobi".
            final String fileName = bookTitle + reader.fileExt;
            File sdCard = Environment.getExternalStorageDirectory();
            // Built by string concatenation, so with storage at "/sdcard" and booksDir "/Books"
            // the folder is "/sdcard/Books".
            final File dir = new File(sdCard.getAbsolutePath() + reader.booksDir);

            final File downloadedFile = new File(dir, fileName);

            if (!isInsideFolder(dir, downloadedFile)) {
                broadcastHelper.sendProgressBroadcast(context, false);
                listener.onFileIsEmpty();
                return;
            }

            // An existing file is treated as already downloaded: no request is made, and the
            // reader app is launched instead.
            if (downloadedFile.exists()) {
                broadcastHelper.sendProgressBroadcast(context, false);
                try {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(reader.packageName);
                    // With no launchable activity for the package, nothing is started and no
                    // message is shown.
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // NEW_TASK lets a non-activity context start the activity; together with
                        // CLEAR_TASK it replaces any task the reader already has.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        context.startActivity(launchIntent);
                    }
                } catch (Exception e) {
                    // The error string is formatted with the reader's display name.
                    Toast.makeText(context, String.format(context.getString(R.string.error_message_app), reader.appName), Toast.LENGTH_LONG).show();
                }
            } else {
                broadcastHelper.sendProgressBroadcast(context, true);
                // The API takes a bare format, so ".mobi" becomes "mobi", matching the "epub" used
                // in downloadBook.
                String downloadExtension = checkExtension(reader.fileExt);
                Call<ResponseBody> call = InstafreebieApi.api(utils.getTokenId()).downloadBook(claimId, downloadExtension);
                call.enqueue(new Callback<ResponseBody>() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final Response<ResponseBody> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // A JSON body means the server sent no book file
                            if (!response.headers().get("Content-Type").endsWith("json")) {
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        return writeResponseBodyToDisk(response.body(), downloadedFile);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean written) {
                                        super.onPostExecute(written);
                                        if (!written) {
                                            broadcastHelper.sendProgressBroadcast(context, false);
                                            listener.onConnectionFailed();
                                            return;
                                        }
                                        ReaderHelper helper = new ReaderHelper();
                                        // Opens the saved file with the chosen reader instead of
                                        // the default EPUB path.
                                        helper.openBookWithReader(context, reader, bookTitle);
                                    }
                                }.execute();

                            } else {
                                broadcastHelper.sendProgressBroadcast(context, false);
                                listener.onFileIsEmpty();
                            }
                        } else {
                            broadcastHelper.sendProgressBroadcast(context, false);
                            listener.onDownloadFailed(response.code());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        broadcastHelper.sendProgressBroadcast(context, false);
                        listener.onConnectionFailed();
                    }
                });
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
     * stops a sibling such as "/sdcard/Download2/a.epub" matching the folder "/sdcard/Download".
     * An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private String checkExtension(String fileExt) {
        String downloadExtension;
        // Only one leading dot is removed; an extension without one passes through unchanged.
        if (fileExt.startsWith(".")) {
            downloadExtension = fileExt.substring(1);
        } else {
            downloadExtension = fileExt;
        }
        return downloadExtension;
    }

    /**
     * Copies in 4096-byte chunks. Returns false on an I/O error, after deleting the partial file so
     * that it is neither opened nor reused later.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[4096];

            inputStream = body.byteStream();
            // FileOutputStream creates the file or truncates an existing one.
            outputStream = new FileOutputStream(file);

            while (true) {
                // read returns -1 at end of stream and may fill less than the buffer, so only the
                // first read bytes are written.
                int read = inputStream.read(buffer);

                if (read == -1) {
                    break;
                }

                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();

            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        } finally {
            // A return in finally replaces the try's result, so a close failure turns an otherwise
            // successful write into false and deletes the file.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                file.delete();
                return false;
            }
        }
    }
}
