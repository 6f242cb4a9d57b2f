/*
 * The kinds of source that MediaSource.parse produces from a link.
 */
package dev.sybemex.media;

public enum SourceType {
    STATIC_IMAGE,
    HLS_EMBED,
    DIRECT_STREAM,
    YOUTUBE_EMBED,
    TWITCH_VOD_EMBED,
    TWITCH_LIVE_EMBED
}
