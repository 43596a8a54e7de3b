package cn.fennoza.ads.android;

/**
 * Options of a new ad view; nothing reads any yet.
 */
final class ExpandOptions {
}
