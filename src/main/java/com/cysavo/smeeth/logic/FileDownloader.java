/*
 * Copies a local file from src to dst. It creates missing parent folders, streams the bytes
 * across, asks the media scanner to index dst, and then calls onFinished. Any IOException along
 * the way goes to onResult instead, and the method returns early.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a captured file to a public folder (Downloads) and lets the media scanner see it.
 * onFinished reports success, onResult a failure's message.
 */
public class FileDownloader {

    private DownloadListener listener;

    public interface DownloadListener {
        void onFinished();

        void onResult(String result);
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void download(Context context, String src, String dst) throws IOException {
        try {
            File out = new File(dst);
            File dir = out.getParentFile();
            // If mkdirs returns false and the folder still does not exist, the copy cannot go
            // ahead, so this becomes an IOException that reaches onResult.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
                ApiClient.copy(in, os);
            }
            // Runs after the try-with-resources has closed both streams, so the scanner sees the
            // complete file.
            MediaScannerConnection.scanFile(context, new String[]{dst}, null, null);
        } catch (IOException e) {
            if (listener != null) {
                listener.onResult(String.valueOf(e.getMessage()));
            }
            return;
        }
        if (listener != null) {
            listener.onFinished();
        }
    }
}
