// Stand-in for PRDownloader (com.downloader), which no registry serves here: a small downloader over OkHttp that
// needs no initialize(); callbacks run on the main looper.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public final class PRDownloader {
    static final OkHttpClient CLIENT = new OkHttpClient();
    static final Map<Integer, DownloadRequest> REQUESTS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /** Unknown, finished or failed ids (and 0) give UNKNOWN. */
    public static Status getStatus(int id) {
        DownloadRequest request = REQUESTS.get(id);
        return request == null ? Status.UNKNOWN : request.getStatus();
    }

    public static void pause(int id) {
        DownloadRequest request = REQUESTS.get(id);
        if (request != null) request.pause();
    }

    public static void resume(int id) {
        DownloadRequest request = REQUESTS.get(id);
        if (request != null) request.resume();
    }

    static int nextId() {
        return NEXT_ID.getAndIncrement();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
