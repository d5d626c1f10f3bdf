/*
 * Saves the media at a URL into the shared download folder on a new thread, using
 * FileDownloader2's folder and fetch so both downloaders write to the same place. After the file
 * is written the media scanner is told about it, and the listener, if set, hears the result on the
 * worker thread.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a post's media (type "1" video, else picture) into Downloads/smeeth on a background
 * thread (older screens); the listener is called on that thread.
 */
public class DownloadTask {

    private final String url;
    private final String type;
    private final Context context;
    private DownloadListener listener;

    /**
     * Every method has an empty default, so a caller overrides only the ones it uses.
     */
    public interface DownloadListener {
        default void onComplete() {
        }

        default void onError(String errorMessage) {
        }

        default void onFailure(String errorMessage) {
        }
    }

    public DownloadTask(String url, String type, Context context) {
        this.url = url;
        this.type = type;
        this.context = context;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            // The name is the current time in milliseconds plus an extension: a clock of 123 with
            // type "1" gives 123.mp4, and any other type gives 123.jpg.
            File out = new File(FileDownloader2.downloadDir(),
                    System.currentTimeMillis() + ("1".equals(type) ? ".mp4" : ".jpg"));
            try {
                FileDownloader2.fetch(url, out);
                MediaScannerConnection.scanFile(context, new String[]{out.getPath()}, null, null);
            } catch (IOException e) {
                if (listener != null) {
                    // A failure is reported through both onError and onFailure, in that order,
                    // with the message ("null" if the exception has none).
                    listener.onError(String.valueOf(e.getMessage()));
                    listener.onFailure(String.valueOf(e.getMessage()));
                }
                return;
            }
            if (listener != null) {
                listener.onComplete();
            }
        }).start();
    }
}
