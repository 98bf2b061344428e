package com.solmeto.downmanager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.r_2;

/**
 * Single shared holder of download progress, status and message. Readers get them only as
 * LiveData.
 */
public class DownloadStateHub {

    private final r_2<Integer> progress;
    private final r_2<DownloadStatus> status;
    private final r_2<String> message;
    private static DownloadStateHub instance;

    private DownloadStateHub() {
        progress = new r_2<>();
        status = new r_2<>();
        message = new r_2<>();
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DownloadStateHub getInstance() {
        if (instance == null) {
            instance = new DownloadStateHub();
        }
        return instance;
    }

    LiveData<Integer> getProgress() {
        return progress;
    }

    LiveData<DownloadStatus> getStatus() {
        return status;
    }

    LiveData<String> getMessage() {
        return message;
    }

    public void setProgress(int p) {
        progress.j(p);
    }

    void setStatus(DownloadStatus p) {
        status.j(p);
    }

    public void setMessage(String p) {
        message.j(p);
    }
}
