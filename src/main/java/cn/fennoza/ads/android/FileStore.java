package cn.fennoza.ads.android;

/**
 * Owner of the streams a CloseOnceFileStream writes.
 */
final class FileStore {
}
