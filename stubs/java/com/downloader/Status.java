// Stand-in for PRDownloader (com.downloader), which no registry serves here.
package com.downloader;

public enum Status {
    RUNNING, PAUSED, COMPLETED, FAILED, UNKNOWN
}
