package cn.fennoza.ads.android;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the
 * default before this one.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * This is taken when the object is made, so construct it before installing it; previous is
     * then the handler it replaces.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread
            .getDefaultUncaughtExceptionHandler();

    public void uncaughtException(Thread thread, Throwable ex) {
        AdLog.error("Uncaught exception in " + thread.getName() + ": " + ex);

        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
