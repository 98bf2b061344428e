package com.solmeto.downmanager;

/**
 * States of a download. Gson stores them by name in the saved download list.
 */
public enum DownloadStatus {
    NONE,
    PENDING,
    RUNNING,
    PAUSED,
    SUCCESSFUL,
    FAILED,
    CANCELED
}
