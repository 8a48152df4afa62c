// Stand-in for PRDownloader (com.downloader), which no registry serves here.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
