/*
 * Provides the screen for adding a new download and writes a record of each accepted download to
 * the Firebase Realtime Database. On creation it hides the media controls and, once the main
 * message queue goes idle, fills the URL field from the clipboard through applyUrl. onOK reads the
 * form, re-detects the site, validates the input, calls saveDownload, and, when the site is
 * supported, adds the download to MainActivity's shared list and either queues the work or marks
 * it as waiting for Wi-Fi. saveDownload writes only when a user is signed in; otherwise it signs
 * in anonymously and retries from the completion callback.
 */
package com.solmeto.downmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.google.firebase.database.ServerValue;

import com.google.android.gms.tasks.Task;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the fields of one download record written to the remote database; each field carries a
 * SerializedName annotation with its own name.
 */
public class DlActivityNew extends DlActivity {
    /**
     * Record stored under the database path for one download; Firebase maps the public fields and
     * getters, Gson uses the SerializedName keys, and Keep stops code shrinking from removing the
     * members those mappings reach by reflection.
     */
    @Keep
    @IgnoreExtraProperties
    public static class DownloadInfo implements Serializable {

        @SerializedName("creationDate")
        public String creationDate;

        @SerializedName("device")
        public String device;

        @SerializedName("dl_site_index")
        public int dl_site_index;

        @SerializedName("fileName")
        public String fileName;

        @SerializedName("ref")
        public String ref;

        @SerializedName("size")
        public String size;

        @SerializedName("timeStamp")
        public long timeStamp;

        @SerializedName("uid")
        public String uid;

        @SerializedName("url")
        public String url;

        /**
         * Fills the fields that do not come from the Download: the current user id (null when
         * nobody is signed in), a device description and a local creation date. saveDownload sets
         * the rest.
         */
        public DownloadInfo() {
            setUid(MainActivity.firebaseAuth.getUid());
            // Six build properties joined by " - " in this order: model, brand, product, device,
            // version codename and release.
            String device = Build.MODEL + " - "
                    + Build.BRAND + " - "
                    + Build.PRODUCT + " - "
                    + Build.DEVICE + " - "
                    + Build.VERSION.CODENAME + " - "
                    + Build.VERSION.RELEASE;
            setDevice(device);
            // Formatted as year, month, day, underscore, then hour, minute and second, all
            // zero-padded, in the device's default time zone and locale.
            setCreationDate(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
        }

        public String getCreationDate() {
            return this.creationDate;
        }

        public String getDevice() {
            return this.device;
        }

        public int getDl_site_index() {
            return this.dl_site_index;
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getRef() {
            return this.ref;
        }

        public String getSize() {
            return this.size;
        }

        public long getTimeStamp() {
            return this.timeStamp;
        }

        public String getUid() {
            return this.uid;
        }

        public String getUrl() {
            return this.url;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public void setDl_site_index(int dl_site_index) {
            this.dl_site_index = dl_site_index;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            // A null size prints as an empty suffix. The label has the form "name (site) size",
            // with the site name in lower case.
            // dl_site_index must be a valid index into MainActivity.downloadSites, or this throws.
            return this.fileName + " (" + MainActivity.downloadSites.get(this.dl_site_index).getName().toLowerCase() + ") " + (this.size == null ? "" : this.size);
        }
    }

    /**
     * Returns false, so the duplicate branch in onOK never returns early.
     */
    private boolean isDuplicate() {
        return false;
    }

    /**
     * Runs as an idle handler. A non-empty clipboard URL goes through applyUrl, which sets the
     * site and the text. The cursor then moves to the end and the favicon for the new URL is
     * loaded into iconView, with a blank placeholder until it arrives.
     */
    private boolean pasteUrlFromClipboard() {
        String clipboardURL = DlActivity.getClipboardUrl(this);
        if (!clipboardURL.isEmpty()) {
            applyUrl(clipboardURL);
            urlField.setSelection(urlField.getText().length());
            com.bumptech.glide.Glide.with(this).load(download.getIconURL()).centerCrop().placeholder(R.drawable.empty).into(iconView);
        }
        // Returning false from an idle handler removes it from the queue, so the clipboard is read
        // once per scheduleUrlPaste call.
        return false;
    }

    /**
     * Completion step of signInAndSave. On success it calls saveDownload again only if a user is
     * now present, so the two methods cannot loop. On failure it logs the exception and shows a
     * short toast.
     */
    private static void onSignInComplete(final Download download, final Activity activity, Task authResult) {
        if (authResult.isSuccessful()) {
            AppLogger.logError(String.valueOf(download.hash), "signInAnonymously:success");
            if (MainActivity.firebaseAuth.getCurrentUser() != null) {
                saveDownload(activity, download);
                return;
            }
            return;
        }
        AppLogger.logError(String.valueOf(download.hash), "signInAnonymously:failure " + authResult.getException());
        Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
    }

    private void scheduleUrlPaste() {
        MessageQueue.IdleHandler idleHandler = () -> pasteUrlFromClipboard();
        // The handler runs only after the main thread has drained its pending messages, so the
        // inherited views set up during onCreate already exist when the clipboard is applied.
        Looper.myQueue().addIdleHandler(idleHandler);
    }

    /**
     * Writes the record only when a user is signed in. Otherwise it hands off to signInAndSave,
     * which calls back here once sign-in succeeds, so the write happens asynchronously after this
     * call returns.
     */
    public static void saveDownload(Activity activity, Download download) {
        if (MainActivity.firebaseAuth.getCurrentUser() != null) {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setRef(String.valueOf(download.hash));
            downloadInfo.setFileName(download.fileName);
            downloadInfo.setSize(download.size);
            downloadInfo.setUrl(download.url);
            downloadInfo.setDl_site_index(download.dl_site_index);
            com.google.firebase.database.DatabaseReference reference = MainActivity.database.getReference();
            // The record goes under the table_path string resource, keyed by the download's hash,
            // so saving the same download twice overwrites its entry.
            reference.child(activity.getString(R.string.table_path)).child(String.valueOf(download.hash)).setValue(downloadInfo);
            // The first write stores timeStamp as 0, the default long. This second write replaces
            // it with ServerValue.TIMESTAMP, which the server resolves to its own clock.
            reference.child(activity.getString(R.string.table_path)).child(String.valueOf(download.hash)).child("timeStamp").setValue(ServerValue.TIMESTAMP);
            return;
        }
        signInAndSave(activity, download);
    }

    private static void signInAndSave(Activity activity, Download download) {
        FirebaseAuth auth = MainActivity.firebaseAuth;
        if (auth.getCurrentUser() == null) {
            // Binding the listener to the activity makes the Tasks API drop it when the activity
            // stops, so a sign-in that finishes after the screen is gone saves nothing.
            auth.signInAnonymously().addOnCompleteListener(activity, authResult -> onSignInComplete(download, activity, authResult));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the play, pause and stop buttons and their container, which the inherited layout
        // shows.
        findViewById(R.id.playURL).setVisibility(View.GONE);
        findViewById(R.id.pauseURL).setVisibility(View.GONE);
        findViewById(R.id.stopURL).setVisibility(View.GONE);
        findViewById(R.id.llMediaButtons).setVisibility(View.GONE);
        scheduleUrlPaste();
    }

    @Override
    @SuppressLint({"NotifyDataSetChanged"})
    public void onOK(View view) {
        // Each failed check sets one toast that is shown after the chain. The success and
        // duplicate branches return before reaching it.
        Toast toast;
        try {
            this.download.fileName = this.fileNameField.getText().toString();
            this.download.url = this.urlField.getText().toString();
            this.download.icon_url = this.download.getIconURL();
            // parseURL runs before validation because it can shorten the URL and sets
            // dl_site_index, which the support check and the error toast read.
            this.download.parseURL();
            if (this.download.url.isEmpty()) {
                toast = Toast.makeText(this, getString(R.string.url_empty), Toast.LENGTH_LONG);
            } else if (this.download.fileName.isEmpty()) {
                toast = Toast.makeText(this, getString(R.string.file_empty), Toast.LENGTH_LONG);
            } else if (!this.download.url.matches("^(?i)(https?|ftp)://.*$")) {
                toast = Toast.makeText(this, getString(R.string.bad_url), Toast.LENGTH_LONG);
            } else if (!isValidFileName(this.download.fileName)) {
                toast = Toast.makeText(this, getString(R.string.bad_file), Toast.LENGTH_LONG);
            } else if (isDuplicate()) {
                return;
            } else {
                hideKeyboard();
                // The remote record is written before the support check, so it is written for
                // unsupported sites too.
                saveDownload(this, this.download);
                if (this.download.isSupportedURL()) {
                    MainActivity.downloads.add(this.download);
                    MainActivity.saveDownloads(this);
                    // Work is queued at once only when mobile data is allowed or Wi-Fi is up.
                    // Otherwise the download stays in the list with a waiting reason.
                    if (MainActivity.mobileDataAllowed || MainActivity.isWifiConnected(this)) {
                        enqueueDownloadWork();
                    } else {
                        AppLogger.logError(String.valueOf(this.download.hash), "Wait for wifi");
                        setWaitingTime(getString(R.string.wait_wifi_ex));
                        // Saved a second time so the stored list includes the waiting text set
                        // just above.
                        MainActivity.saveDownloads(this);
                    }
                    this.statusHelper.setStatus(this.download.status);
                    finish();
                    return;
                }
                // Names the detected site in the message, using the index that parseURL set.
                toast = Toast.makeText(this, getString(R.string.unsupported_site) + ": " + MainActivity.downloadSites.get(this.download.dl_site_index).getName(), Toast.LENGTH_LONG);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            AppLogger.logError("DlActivityNew.onOK", e.getMessage());
        }
    }

    /**
     * Re-detects the site before showing the URL, because parseURL can trim it. An unsupported
     * site only triggers a warning: the URL is still set and the title lookup still runs.
     */
    public void applyUrl(String url) {
        this.download.url = url;
        this.download.parseURL();
        if (!this.download.isSupportedURL()) {
            Toast.makeText(this, getString(R.string.unsupported_site), Toast.LENGTH_LONG).show();
        }
        this.urlField.setText(this.download.url);
        this.download.icon_url = this.download.getIconURL();
        fetchFileTitle();
    }
}
