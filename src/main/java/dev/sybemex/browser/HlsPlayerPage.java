/*
 * Produces a self-contained HTML page that plays one media URL in a full-window video element,
 * either natively or through hls.js loaded at runtime, and reports progress to the embedding host.
 * renderHlsPage reads the source, mode, hls flag and start offset from the wrapper URI, escapes
 * the string values and formats all of them into a text block template. Inside the page, a set of
 * window.sybeMex* globals is shared by the event handlers. The initial seek, the visual-ready flag
 * and the ended flag all feed one telemetry string, which is written to document.title whenever it
 * changes. Subtitle rendering is suppressed throughout, by CSS, by disabling text tracks and by
 * turning off hls.js subtitle tracks, with the last two repeated every second.
 */
package dev.sybemex.browser;

import java.net.URI;

/**
 * Holds only the static renderer for the HTML5/hls.js video page. The page reports playback back
 * to the host only through document.title, and errors only through window.sybeMexLastError.
 */
final class HlsPlayerPage {
    /**
     * Address of the hls.js bundle, inserted into the page as the fourth format argument. The page
     * fetches it only when all three hold: hls playback is requested, the browser cannot play HLS
     * natively, and window.Hls is not already defined. A failed fetch shows up only as
     * sybeMexLastError 'hls-js-load-error', and the page makes no retry.
     */
    private static final String hlsScriptUrl = "https://cdn.jsdelivr.net/npm/hls.js@1.5.18/dist/hls.min.js";

    /**
     * Never instantiated; the renderer is used only through its static method.
     */
    private HlsPlayerPage() {
    }

    // Builds the HTML video page from the wrapper URI's query parameters; the page reports playback state through document.title.
    static String renderHlsPage(URI wrapperUri) {
        // The source URL is placed inside a single-quoted JavaScript string literal, so it has to
        // pass through escapeForScript first. In the page it becomes either video.src on the
        // native path or the argument to hls.loadSource once the media element is attached.
        String source = QueryParams.escapeForScript(QueryParams.queryParam(wrapperUri, "source"));
        // Only the exact value LIVE changes behaviour: it skips the initial seek and turns on
        // hls.js lowLatencyMode. Any other value, including a differently cased LIVE, is treated
        // as on-demand playback.
        String mode = QueryParams.escapeForScript(QueryParams.queryParam(wrapperUri, "mode"));
        // Parsing and re-printing reduces the parameter to the bare token true or false, which is
        // why it can be written into the script unquoted and unescaped as a JavaScript boolean.
        // Any value other than a case-insensitive "true" yields false and sends playback down the
        // native video path.
        String hlsEnabled = Boolean.toString(Boolean.parseBoolean(QueryParams.queryParam(wrapperUri, "hls")));
        // The offset is in milliseconds. The page divides it by 1000 and clamps at zero, so 90500
        // starts at 90.5 seconds and a negative value starts at 0. The offset is ignored in LIVE
        // mode and while the duration is not finite. After a seek, visual ready is reported only
        // once the seeked event has cleared the pending flag and readyState is at least 2, or on a
        // playing or ended event, so the flag does not turn on while the start seek is still in
        // flight.
        long startMillis = QueryParams.parseLong(QueryParams.queryParam(wrapperUri, "startMillis"));
        // Because the template goes through String.formatted, each literal percent sign, as in the
        // CSS sizes, must be written as %% or formatting throws, and the five placeholders must
        // keep the order of the arguments. The title payload is
        // sybemex-meta|currentMs|durationMs|ended|visualReady. The initial seek clamps near the
        // end: with a duration of 120 s, a start of 119.7 s lies within 0.5 s of the end, so the
        // video jumps to 119.95 s, pauses and reports ended, while a start of 60 s seeks to 60 s.
        // Fatal hls.js network errors restart loading, media errors attempt recovery, and other
        // fatal errors destroy the player.
        return """
                <!DOCTYPE html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width, initial-scale=1">
                  <meta name="referrer" content="strict-origin-when-cross-origin">
                  <style>
                    html, body {
                      margin: 0;
                      width: 100%%;
                      height: 100%%;
                      background: #000;
                      overflow: hidden;
                    }
                    video {
                      width: 100%%;
                      height: 100%%;
                      object-fit: contain;
                      background: #000;
                    }
                    video::cue {
                      visibility: hidden;
                      opacity: 0;
                    }
                    video::-webkit-media-text-track-display {
                      display: none !important;
                    }
                  </style>
                </head>
                <body>
                  <video id="sybemex-video" playsinline crossorigin="anonymous"></video>
                  <script>
                    const video = document.getElementById('sybemex-video');
                    const sourceUrl = '%s';
                    const syncMode = '%s';
                    const hlsPlayback = %s;
                    const hlsScriptUrl = '%s';
                    const startSeconds = Math.max(0, %d / 1000);
                    window.sybeMexPlaybackEnded = false;
                    window.sybeMexLastTelemetry = "";
                    window.sybeMexLastError = "";
                    window.sybeMexHls = null;
                    window.sybeMexVisualReady = false;
                    window.sybeMexInitialPositionApplied = false;
                    window.sybeMexInitialSeekPending = false;

                    function disableTextTracks() {
                      try {
                        const tracks = video.textTracks || [];
                        for (let index = 0; index < tracks.length; index++) {
                          tracks[index].mode = 'disabled';
                        }
                      } catch (ignored) {}
                      try {
                        if (window.sybeMexHls) {
                          window.sybeMexHls.subtitleTrack = -1;
                          if ('subtitleDisplay' in window.sybeMexHls) {
                            window.sybeMexHls.subtitleDisplay = false;
                          }
                        }
                      } catch (ignored) {}
                    }

                    function pushSybeMexTelemetry() {
                      try {
                        const current = Math.max(0, Math.round((video.currentTime || 0) * 1000));
                        const finiteDuration = Number.isFinite(video.duration) ? video.duration : 0;
                        const duration = Math.max(0, Math.round(finiteDuration * 1000));
                        const payload = 'sybemex-meta|' + current + '|' + duration + '|' + (window.sybeMexPlaybackEnded ? '1' : '0') + '|' + (window.sybeMexVisualReady ? '1' : '0');
                        if (payload !== window.sybeMexLastTelemetry) {
                          window.sybeMexLastTelemetry = payload;
                          document.title = payload;
                        }
                      } catch (ignored) {}
                    }

                    function markSybeMexVisualReady() {
                      if (window.sybeMexVisualReady) {
                        return;
                      }
                      window.sybeMexVisualReady = true;
                      pushSybeMexTelemetry();
                    }

                    function maybeMarkSybeMexVisualReady() {
                      try {
                        if (window.sybeMexInitialPositionApplied && !window.sybeMexInitialSeekPending && video.readyState >= 2) {
                          markSybeMexVisualReady();
                        }
                      } catch (ignored) {}
                    }

                    function seekInitialPosition() {
                      disableTextTracks();
                      try {
                        if (syncMode !== 'LIVE' && startSeconds > 0 && Number.isFinite(video.duration)) {
                          window.sybeMexInitialSeekPending = true;
                          if (video.duration > 0 && startSeconds >= Math.max(0, video.duration - 0.5)) {
                            video.currentTime = Math.max(0, video.duration - 0.05);
                            window.sybeMexPlaybackEnded = true;
                            video.pause();
                          } else {
                            video.currentTime = Math.min(startSeconds, Math.max(0, video.duration - 0.25));
                            window.sybeMexPlaybackEnded = false;
                          }
                        }
                      } catch (ignored) {}
                      window.sybeMexInitialPositionApplied = true;
                      maybeMarkSybeMexVisualReady();
                      pushSybeMexTelemetry();
                    }

                    function attachNativeVideo() {
                      video.src = sourceUrl;
                      video.addEventListener('loadedmetadata', seekInitialPosition, { once: true });
                      disableTextTracks();
                    }

                    function loadHlsJs(onReady) {
                      if (window.Hls) {
                        onReady();
                        return;
                      }
                      const script = document.createElement('script');
                      script.src = hlsScriptUrl;
                      script.async = true;
                      script.onload = onReady;
                      script.onerror = function() {
                        window.sybeMexLastError = 'hls-js-load-error';
                      };
                      document.head.appendChild(script);
                    }

                    function attachHlsJs() {
                      const hls = new Hls({
                        enableWorker: true,
                        lowLatencyMode: syncMode === 'LIVE',
                        enableWebVTT: false,
                        enableIMSC1: false,
                        enableCEA708Captions: false,
                        renderTextTracksNatively: false,
                        backBufferLength: 30,
                        liveSyncDurationCount: 3,
                        liveMaxLatencyDurationCount: 6
                      });
                      window.sybeMexHls = hls;
                      hls.attachMedia(video);
                      hls.on(Hls.Events.MEDIA_ATTACHED, function() {
                        hls.loadSource(sourceUrl);
                      });
                      hls.on(Hls.Events.MANIFEST_PARSED, function() {
                        seekInitialPosition();
                      });
                      if (Hls.Events.SUBTITLE_TRACKS_UPDATED) {
                        hls.on(Hls.Events.SUBTITLE_TRACKS_UPDATED, disableTextTracks);
                      }
                      if (Hls.Events.SUBTITLE_TRACK_SWITCH) {
                        hls.on(Hls.Events.SUBTITLE_TRACK_SWITCH, disableTextTracks);
                      }
                      hls.on(Hls.Events.ERROR, function(event, data) {
                        window.sybeMexLastError = data && data.details ? data.details : 'hls-error';
                        if (data && data.fatal) {
                          try {
                            if (data.type === Hls.ErrorTypes.NETWORK_ERROR) hls.startLoad();
                            else if (data.type === Hls.ErrorTypes.MEDIA_ERROR) hls.recoverMediaError();
                            else hls.destroy();
                          } catch (ignored) {}
                        }
                      });
                    }

                    video.addEventListener('ended', function() {
                      window.sybeMexPlaybackEnded = true;
                      markSybeMexVisualReady();
                      pushSybeMexTelemetry();
                    });
                    video.addEventListener('playing', function() {
                      window.sybeMexPlaybackEnded = false;
                      markSybeMexVisualReady();
                      pushSybeMexTelemetry();
                    });
                    video.addEventListener('loadeddata', maybeMarkSybeMexVisualReady);
                    video.addEventListener('canplay', maybeMarkSybeMexVisualReady);
                    video.addEventListener('seeked', function() {
                      window.sybeMexInitialSeekPending = false;
                      maybeMarkSybeMexVisualReady();
                    });
                    try {
                      if (video.textTracks && typeof video.textTracks.addEventListener === 'function') {
                        video.textTracks.addEventListener('addtrack', disableTextTracks);
                        video.textTracks.addEventListener('change', disableTextTracks);
                      }
                    } catch (ignored) {}
                    video.addEventListener('timeupdate', pushSybeMexTelemetry);
                    video.addEventListener('durationchange', pushSybeMexTelemetry);
                    video.addEventListener('loadedmetadata', disableTextTracks);
                    video.addEventListener('loadeddata', disableTextTracks);
                    video.addEventListener('error', function() {
                      window.sybeMexLastError = 'video-error';
                    });

                    try {
                      if (!hlsPlayback || video.canPlayType('application/vnd.apple.mpegurl')) {
                        attachNativeVideo();
                      } else {
                        loadHlsJs(function() {
                          try {
                            if (window.Hls && Hls.isSupported()) {
                              attachHlsJs();
                            } else {
                              window.sybeMexLastError = 'hls-not-supported';
                            }
                          } catch (error) {
                            window.sybeMexLastError = error && error.message ? error.message : 'hls-load-error';
                          }
                        });
                      }
                    } catch (error) {
                      window.sybeMexLastError = error && error.message ? error.message : 'hls-load-error';
                    }
                    disableTextTracks();
                    window.setInterval(pushSybeMexTelemetry, 500);
                    window.setInterval(disableTextTracks, 1000);
                  </script>
                </body>
                </html>
                """.formatted(source, mode, hlsEnabled, hlsScriptUrl, startMillis);
    }
}
