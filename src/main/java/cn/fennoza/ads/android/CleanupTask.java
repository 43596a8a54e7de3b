package cn.fennoza.ads.android;

import java.io.File;

/**
 * Deletes the directory and all it holds.
 */
final class CleanupTask implements Runnable {

    private final String path;

    CleanupTask(String path) {
        this.path = path;
    }

    public void run() {
        // The directory's files and subdirectories are deleted too, not only the directory itself.
        AdUtils.deleteRecursively(new File(path));
    }
}
