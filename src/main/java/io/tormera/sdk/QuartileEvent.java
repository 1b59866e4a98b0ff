/*
 * Pairs each video progress milestone, from start to third quartile, with both its PlaybackEvent
 * and its AdEvent, so one constant yields both event types.
 */
package io.tormera.sdk;

public enum QuartileEvent {
    START(PlaybackEvent.START, AdEvent.VIDEO_START),
    FIRST_QUARTILE(PlaybackEvent.FIRST_QUARTILE, AdEvent.VIDEO_1ST_QUARTILE),
    MIDPOINT(PlaybackEvent.MIDPOINT, AdEvent.VIDEO_MIDPOINT),
    THIRD_QUARTILE(PlaybackEvent.THIRD_QUARTILE, AdEvent.VIDEO_3RD_QUARTILE);

    public final PlaybackEvent playbackEvent;
    public final AdEvent videoEvent;

    QuartileEvent(PlaybackEvent playbackEvent, AdEvent videoEvent) {
        this.playbackEvent = playbackEvent;
        this.videoEvent = videoEvent;
    }
}
