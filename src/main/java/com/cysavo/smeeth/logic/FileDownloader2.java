/*
 * Fetches a URL over HTTP into a timestamp-named file in Downloads/smeeth on a new thread,
 * registers it with the media scanner, and posts the outcome to the activity's main thread.
 * DownloadTask also uses the package-level downloadDir and fetch, so both write to the same folder
 * with the same timeouts and status check.
 */
package com.cysavo.smeeth.logic;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a post's media (type "1" video, else picture) into Downloads/smeeth on a background
 * thread; the listener hears the outcome on the main thread.
 */
public class FileDownloader2 {

    private final String url;
    private final String type;
    private final Activity activity;
    private DownloadListener listener;

    public interface DownloadListener {
        void onComplete();

        void onError(String errorText);
    }

    public FileDownloader2(String url, String type, Activity activity) {
        this.url = url;
        this.type = type;
        this.activity = activity;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void startDownload() {
        new Thread(() -> {
            // Stays null on success and otherwise holds the exception message; its final copy err
            // is what the main-thread task reads.
            String error = null;
            try {
                File out = new File(downloadDir(), System.currentTimeMillis() + ("1".equals(type) ? ".mp4" : ".jpg"));
                fetch(url, out);
                MediaScannerConnection.scanFile(activity, new String[]{out.getPath()}, null, null);
            } catch (IOException e) {
                error = String.valueOf(e.getMessage());
            }
            final String err = error;
            activity.runOnUiThread(() -> {
                // The listener is read when the posted task runs, so one set or cleared after the
                // download began is the one that counts.
                if (listener == null) {
                    return;
                }
                if (err == null) {
                    listener.onComplete();
                } else {
                    listener.onError(err);
                }
            });
        }).start();
    }

    static File downloadDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "smeeth");
    }

    static void fetch(String url, File out) throws IOException {
        File dir = out.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 15 seconds to connect and 60 seconds between reads; either timeout reaches
            // the caller as an IOException.
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            // Any status other than 200 ends the fetch with a message such as "HTTP 404" before
            // the output file is opened.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                ApiClient.copy(in, os);
            }
        } finally {
            // Sits in finally so the connection is released on success, on a bad status and on a
            // failed copy.
            c.disconnect();
        }
    }
}
