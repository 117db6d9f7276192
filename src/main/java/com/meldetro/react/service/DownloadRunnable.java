/*
 * Packs three strings and a target so that one download can be queued on an executor as a plain
 * Runnable. The constructor that is called fixes kind. run then casts target back to the matching
 * type and hands the three strings over unchanged.
 */
package com.meldetro.react.service;

import com.meldetro.serices.download.FileDownloaderHandler;

// Runs either an image download or a file download, depending on kind.
public final class DownloadRunnable implements Runnable {
    /**
     * 0 means an image download with an OnImageDownloaded target, 1 a file download with a
     * FileDownloaderHandler target; run treats every value other than 0 as a file download.
     */
    public final int kind;
    public final Object target;
    public final String first;
    public final String second;
    public final String third;

    public DownloadRunnable(FileDownloaderHandler handler, String first, String second, String third) {
        this.kind = 1;
        this.target = handler;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * ImageDownloadManager.getImage passes the image reference, code and image folder code as
     * first, second and third.
     */
    public DownloadRunnable(String first, String second, String third, ImageDownloadManager.OnImageDownloaded onImageDownloaded) {
        this.kind = 0;
        this.first = first;
        this.second = second;
        this.third = third;
        this.target = onImageDownloaded;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ImageDownloadManager.downloadInBackground(this.first, this.second, this.third, (ImageDownloadManager.OnImageDownloaded) this.target);
                break;
            default:
                FileDownloaderHandler.runFileDownload((FileDownloaderHandler) this.target, this.first, this.second, this.third);
                break;
        }
    }
}
