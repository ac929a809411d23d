package com.lanviza.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.views.DialogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new build named by the extras UpdateChecker puts (appName, newVersion, upgradeUrl,
 * isUpgradeMandatory) into the app's files, with a progress dialog, and hands it to the system
 * installer. Starting the installer is an accept; Back or a failed download is a dismiss.
 */
public class AutoUpdateActivity extends Activity {

    /**
     * Told once how the update screen ended.
     */
    public interface UpdateCallback {

        void onAccepted();

        void onDismissed();
    }

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Static so it can be set before the activity starts; finishWith clears it, so it fires at
     * most once.
     */
    private static UpdateCallback callback;

    private ProgressDialog progressDialog;

    public static void setCallback(UpdateCallback updateCallback) {
        callback = updateCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Final so the download thread can read it.
        final String upgradeUrl = intent.getStringExtra("upgradeUrl");

        progressDialog = DialogUtils.createProgressDialog(this);
        progressDialog.setTitle(intent.getStringExtra("appName"));
        progressDialog.setMessage("Downloading version " + intent.getStringExtra("newVersion"));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Back cancels the dialog, which ends the update as dismissed, unless the upgrade is mandatory.
        progressDialog.setCancelable(!intent.getBooleanExtra("isUpgradeMandatory", false));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finishWith(false);
            }
        });
        progressDialog.show();

        // The download runs off the UI thread, because Android refuses network access on the main
        // thread.
        new Thread(new Runnable() {
            public void run() {
                download(upgradeUrl);
            }
        }, "lanviza-update").start();
    }

    /**
     * Runs on its own thread; progress and the result go back to the UI thread.
     */
    private void download(String upgradeUrl) {
        boolean saved = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(upgradeUrl).openConnection();
            // -1 when the server sends no length; progress then stays at 0.
            long length = connection.getContentLength();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(apkFile(this))) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int percent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // Posts only when the whole percent grows, so there are at most 100 posts;
                    // e.g. 4 096 000 of 8 192 000 bytes gives 50.
                    if (length > 0 && total * 100 / length > percent) {
                        percent = (int) (total * 100 / length);
                        final int progress = percent;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.setProgress(progress);
                            }
                        });
                    }
                }
            }
            // Reached only when the copy and the closing of both streams threw nothing.
            saved = true;
        } catch (IOException e) {
            Log.w(LogTags.TAG, "Fail to update, can't download " + upgradeUrl, e);
        }

        // Copied into a final for the Runnable.
        final boolean downloaded = saved;
        runOnUiThread(new Runnable() {
            public void run() {
                // Already dismissed by Back while downloading.
                if (isFinishing()) return;
                if (downloaded) {
                    // Started before finish, while this activity can still start it.
                    startInstaller();
                }
                finishWith(downloaded);
            }
        });
    }

    /**
     * Android 7+ refuses file Uris in intents, so the APK goes out as a content Uri of ApkProvider
     * that the installer may read.
     */
    private void startInstaller() {
        // ApkProvider serves update.apk whatever the path, but the authority has to be the one the
        // provider is registered under.
        Uri apk = new Uri.Builder().scheme("content").authority(getPackageName() + ".lanviza.update")
                .path(apkFile(this).getName()).build();
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, APK_MIME_TYPE);
        // Grants the installer read access to this one Uri.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }

    private void finishWith(boolean accepted) {
        DialogUtils.dismissQuietly(progressDialog);
        if (callback != null) {
            if (accepted) {
                callback.onAccepted();
            } else {
                callback.onDismissed();
            }
            // Cleared so a second finishWith calls back no second time.
            callback = null;
        }
        finish();
    }

    private static File apkFile(Context context) {
        return new File(context.getFilesDir(), "update.apk");
    }

    /**
     * Serves the downloaded APK, read only, under the authority "&lt;app package&gt;.lanviza.update".
     */
    public static class ApkProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            // Nothing to set up; the file is opened on each request.
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always update.apk whatever the Uri, and read only whatever mode is asked for.
            return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return APK_MIME_TYPE;
        }

        /**
         * Only openFile and getType serve anything; the other calls do nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
