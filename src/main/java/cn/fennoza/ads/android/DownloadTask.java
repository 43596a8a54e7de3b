/*
 * Downloads a URL to a local path on whatever thread runs the task, then hands the file to an
 * intent that opens it as an Android package. save streams the response in 8 KB chunks, deletes
 * the file on an IO error and reports success as a boolean.
 */
package cn.fennoza.ads.android;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an Android package to the target path, then opens it.
 */
final class DownloadTask implements Runnable {

    private final String url;

    private final String target;

    DownloadTask(String versionCode, String url, String target,
            String packageName) {
        this.url = url;
        this.target = target;
    }

    public void run() {
        File file = new File(target);

        // A failed download leaves no file and opens nothing.
        if (save(url, file)) {
            AdUtils.openFileWithIntent(AdUtils.getContext(), Uri.fromFile(file)
                    .toString(), "application/vnd.android.package-archive");
        }
    }

    /**
     * Saves what the URL answers into the file.
     * 
     * @return true if the whole answer was saved
     */
    static boolean save(String url, File file) {
        // Creates any missing parent directories first, because FileOutputStream cannot create
        // them.
        file.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new URL(url).openStream();
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            AdLog.debug("Download failed: " + url);
            // Removes the partly written file, so a failed download leaves no truncated package at
            // the target.
            file.delete();
            return false;
        } finally {
            // Errors while closing are swallowed; the result was already decided in the try or
            // catch.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignore) {
            }
        }
    }
}
