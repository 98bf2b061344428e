/*
 * Holds the latest progress, status and message of a download in three LiveData objects on one
 * shared instance. Writers call the setters from any thread, because postValue hands the value to
 * the main thread. Observers read through the getters. Values posted in quick succession may
 * collapse into the last one before observers see them.
 */
package com.solmeto.downmanager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class DownloadStateHub {

    private final MutableLiveData<Integer> progress;
    private final MutableLiveData<DownloadStatus> status;
    private final MutableLiveData<String> message;
    private static DownloadStateHub instance;

    private DownloadStateHub() {
        progress = new MutableLiveData<>();
        status = new MutableLiveData<>();
        message = new MutableLiveData<>();
    }

    /**
     * Lazily creates the single instance. Synchronization stops two threads from each creating
     * one.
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
        progress.postValue(p);
    }

    void setStatus(DownloadStatus p) {
        status.postValue(p);
    }

    public void setMessage(String p) {
        message.postValue(p);
    }
}
