package cn.fennoza.ads.android;

import java.io.File;

/**
 * Downloads the URL into the temp directory, named by the MD5 of the URL.
 */
final class PreloadTask implements Runnable {

    private final String url;

    PreloadTask(String url) {
        this.url = url;
    }

    public void run() {
        String dir = AdUtils.getTempDir();

        // Without a temp directory nothing is downloaded.
        if (dir != null) {
            // The same URL always maps to the same file name.
            DownloadTask.save(url, new File(dir, AdUtils.md5(url)));
        }
    }
}
