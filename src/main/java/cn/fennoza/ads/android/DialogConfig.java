package cn.fennoza.ads.android;

/**
 * Options of a new ExpandDialog; nothing reads any yet.
 */
final class DialogConfig {
}
