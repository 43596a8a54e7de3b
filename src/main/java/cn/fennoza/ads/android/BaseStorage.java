package cn.fennoza.ads.android;

/**
 * Base of the storage path helpers.
 */
class BaseStorage {
}
