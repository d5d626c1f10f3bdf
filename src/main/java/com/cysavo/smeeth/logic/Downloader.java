/*
 * Wraps FileDownloader for one copy. Its onFinished becomes callback.onSuccess, and its onResult
 * becomes onFailure followed by onError; each is skipped when no callback is set.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;

import java.io.IOException;

/** Copies a captured file to a public folder (older screens); FileDownloader does the work. */
public class Downloader {

    private DownloadCallback callback;

    /**
     * Only onSuccess must be implemented; the failure methods default to doing nothing.
     */
    public interface DownloadCallback {
        void onSuccess();

        default void onFailure(String msg) {
        }

        default void onError(String msg) {
        }
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Same as download; both names lead to the same copy.
     */
    public void copyFile(Context context, String src, String dst) throws IOException {
        download(context, src, dst);
    }

    public void download(Context context, String src, String dst) throws IOException {
        // A fresh FileDownloader on each call, so the listener set here reports for this copy
        // only.
        FileDownloader d = new FileDownloader();
        d.setDownloadListener(new FileDownloader.DownloadListener() {
            @Override
            public void onFinished() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onResult(String result) {
                if (callback != null) {
                    callback.onFailure(result);
                    callback.onError(result);
                }
            }
        });
        d.download(context, src, dst);
    }
}
