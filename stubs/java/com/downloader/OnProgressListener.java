// Stand-in for PRDownloader (com.downloader), which no registry serves here.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
