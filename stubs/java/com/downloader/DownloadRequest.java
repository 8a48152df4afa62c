// Stand-in for PRDownloader (com.downloader), which no registry serves here: GETs the url with OkHttp on a background
// thread into dirPath/fileName; pause stops after the current chunk, resume goes on from the bytes on disk (Range).
package com.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * start files the request under a fresh id in PRDownloader.REQUESTS, sets RUNNING and starts a
 * worker thread; every listener call is handed to PRDownloader.post. The worker checks status
 * under the request's monitor after each read and clears worker when it stops, so resume launches
 * a new thread only once the old one has left. Progress is posted only when the length is known,
 * at most every 100 ms plus the final byte; a 416 on resume counts as complete, and a reply other
 * than 206 rewrites from zero.
 */
public class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;
    private int id;
    private Status status = Status.UNKNOWN;
    private Thread worker;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        id = PRDownloader.nextId();
        PRDownloader.REQUESTS.put(id, this);
        synchronized (this) {
            status = Status.RUNNING;
            startedOrResumed();
            launch(false);
        }
        return id;
    }

    synchronized Status getStatus() {
        return status;
    }

    synchronized void pause() {
        if (status == Status.RUNNING) status = Status.PAUSED;
    }

    synchronized void resume() {
        if (status != Status.PAUSED) return;
        status = Status.RUNNING;
        startedOrResumed();
        // A worker that has not yet reached its pause point simply carries on.
        if (worker == null) launch(true);
    }

    private void startedOrResumed() {
        PRDownloader.post(() -> {
            if (onStartOrResumeListener != null) onStartOrResumeListener.onStartOrResume();
        });
    }

    private void launch(boolean resume) {
        worker = new Thread(() -> run(resume), "PRDownloader-" + id);
        worker.start();
    }

    private void run(boolean resume) {
        File file = new File(dirPath, fileName);
        long done = resume ? file.length() : 0;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (done > 0) builder.header("Range", "bytes=" + done + "-");
            try (Response response = PRDownloader.CLIENT.newCall(builder.build()).execute()) {
                ResponseBody body = response.body();
                if (response.code() == 416 && done > 0) {
                    // The file on disk is already whole.
                    complete();
                    return;
                }
                if (!response.isSuccessful()) {
                    fail(new Error(null, body != null ? body.string() : response.message(), response.code()));
                    return;
                }
                if (response.code() != 206) done = 0; // Range not honoured: start over
                long length = body.contentLength();
                long total = length < 0 ? -1 : done + length;
                new File(dirPath).mkdirs();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buffer = new byte[8192];
                    long lastReport = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.nanoTime() / 1_000_000;
                        if (total > 0 && (now - lastReport >= 100 || done == total)) {
                            lastReport = now;
                            Progress progress = new Progress(done, total);
                            PRDownloader.post(() -> {
                                if (onProgressListener != null) onProgressListener.onProgress(progress);
                            });
                        }
                        synchronized (this) {
                            if (status == Status.PAUSED && done != total) {
                                worker = null;
                                return;
                            }
                        }
                    }
                }
            }
            complete();
        } catch (Exception e) {
            fail(new Error(e, null, 0));
        }
    }

    private void complete() {
        synchronized (this) {
            status = Status.COMPLETED;
            worker = null;
        }
        PRDownloader.REQUESTS.remove(id);
        PRDownloader.post(() -> onDownloadListener.onDownloadComplete());
    }

    private void fail(Error error) {
        synchronized (this) {
            status = Status.FAILED;
            worker = null;
        }
        PRDownloader.REQUESTS.remove(id);
        PRDownloader.post(() -> onDownloadListener.onError(error));
    }
}
