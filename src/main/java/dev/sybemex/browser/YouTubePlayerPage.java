/*
 * Produces a page that embeds one YouTube video through the IFrame Player API and reports progress
 * to the host, keeping the video hidden behind a black curtain until playback has visibly settled.
 * renderYouTubePage formats the escaped video id and a start offset into the template. In the
 * page, onYouTubeIframeAPIReady creates the player with YouTube's own start at 0 and its controls
 * disabled. onReady then applies the start seek, and onStateChange keeps a video that was started
 * at or past its end pinned there. Play and pause are applied only when window.sybeMexDesiredPlay
 * is strictly true or false, and an ended video is always paused instead. These handlers share the
 * window.sybeMex* flags with the telemetry writer, which is also polled every 500 ms.
 */
package dev.sybemex.browser;

import java.net.URI;

/**
 * Holds only the static renderer for the YouTube iframe player page. Playback state reaches the
 * host through document.title in the same sybemex-meta format as the HLS page.
 */
final class YouTubePlayerPage {
    /**
     * Never instantiated; the renderer is used only through its static method.
     */
    private YouTubePlayerPage() {
    }

    // Builds the YouTube iframe player page from the wrapper URI's query parameters; the page reports playback state through document.title.
    static String renderYouTubePage(URI wrapperUri) {
        // The id is escaped into a single-quoted JavaScript string literal and passed unchanged as
        // the player's videoId; nothing here checks its form.
        String video = QueryParams.escapeForScript(QueryParams.queryParam(wrapperUri, "video"));
        // The start is in seconds, unlike the HLS page's milliseconds: it is written as a bare
        // number, compared directly with getDuration and passed to seekTo. The past-end rule uses
        // a 0.5 s margin, so with a duration of 180 s any start of 179.5 or more seeks to 179.95,
        // pauses and reports ended, while a start of 0 or less performs no seek. If the start is
        // positive but the duration is still 0, the end check retries every 250 ms up to 12 times,
        // about 3 s, before releasing playback. If applying the position throws, it retries every
        // 500 ms until the applied flag is set.
        long start = QueryParams.parseLong(QueryParams.queryParam(wrapperUri, "start"));
        // Each literal percent sign, including the player's '100%%' size inside the script, must
        // stay doubled for String.formatted, and the two placeholders must match the argument
        // order. The inline script must come before the iframe_api script tag so that
        // onYouTubeIframeAPIReady already exists as a global when that API calls it.
        // revealSybeMexPlayer replaces any pending timer, so a later, shorter delay, such as 0 at
        // the end or 250 on playing, overrides the 1400 ms delay set in onReady. Once
        // sybemex-ready is on the body, the curtain fades over 180 ms and further reveal calls do
        // nothing. After the end, telemetry reports the full duration as the current time.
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
                    body {
                      color-scheme: dark;
                    }
                    #player,
                    #player iframe {
                      width: 100%%;
                      height: 100%%;
                      background: #000;
                      display: block;
                    }
                    #sybemex-curtain {
                      position: fixed;
                      inset: 0;
                      z-index: 10;
                      background: #000;
                      pointer-events: none;
                      opacity: 1;
                      transition: opacity 180ms linear;
                    }
                    body.sybemex-ready #sybemex-curtain {
                      opacity: 0;
                    }
                  </style>
                  <script>
                    window.player = null;
                    window.sybeMexLastError = "";
                    window.sybeMexPlaybackEnded = false;
                    window.sybeMexLastTelemetry = "";
                    window.sybeMexHoldAtEnd = false;
                    window.sybeMexFinishingAtEnd = false;
                    window.sybeMexInitialPositionApplied = false;
                    window.sybeMexInitialPlaybackReady = false;
                    window.sybeMexRevealTimer = 0;
                    window.sybeMexVisualReady = false;
                    const sybeMexVideoId = '%s';
                    const sybeMexStart = %d;
                    function revealSybeMexPlayer(delayMillis) {
                      try {
                        if (document.body.classList.contains('sybemex-ready')) {
                          return;
                        }
                        if (window.sybeMexRevealTimer) {
                          window.clearTimeout(window.sybeMexRevealTimer);
                        }
                        window.sybeMexRevealTimer = window.setTimeout(function() {
                          window.sybeMexRevealTimer = 0;
                          document.body.classList.add('sybemex-ready');
                          markSybeMexVisualReady();
                        }, Math.max(0, delayMillis || 0));
                      } catch (ignored) {}
                    }
                    function pushSybeMexTelemetry() {
                      try {
                        if (!window.player || typeof window.player.getCurrentTime !== 'function' || typeof window.player.getDuration !== 'function') {
                          return;
                        }
                        const duration = Math.max(0, Math.round((window.player.getDuration() || 0) * 1000));
                        const current = window.sybeMexPlaybackEnded && duration > 0
                          ? duration
                          : Math.max(0, Math.round((window.player.getCurrentTime() || 0) * 1000));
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
                    function markPlaybackEnded(target) {
                      window.sybeMexHoldAtEnd = true;
                      window.sybeMexFinishingAtEnd = false;
                      window.sybeMexPlaybackEnded = true;
                      window.sybeMexInitialPlaybackReady = true;
                      markSybeMexVisualReady();
                      revealSybeMexPlayer(0);
                      pushSybeMexTelemetry();
                    }
                    function applyDesiredPlayback(target) {
                      try {
                        if (!target || window.sybeMexPlaybackEnded) {
                          if (target && typeof target.pauseVideo === 'function') {
                            target.pauseVideo();
                          }
                          return;
                        }
                        if (window.sybeMexDesiredPlay === true && typeof target.playVideo === 'function') {
                          target.playVideo();
                        } else if (window.sybeMexDesiredPlay === false && typeof target.pauseVideo === 'function') {
                          target.pauseVideo();
                        }
                      } catch (ignored) {}
                    }
                    function finishAtVideoEnd(target) {
                      try {
                        if (window.sybeMexPlaybackEnded) {
                          if (target && typeof target.pauseVideo === 'function') {
                            target.pauseVideo();
                          }
                          return true;
                        }
                        if (window.sybeMexFinishingAtEnd) {
                          return true;
                        }
                        const duration = target && typeof target.getDuration === 'function' ? target.getDuration() : 0;
                        const finishAt = Math.max(0, duration - 0.05);
                        window.sybeMexHoldAtEnd = true;
                        window.sybeMexFinishingAtEnd = true;
                        if (duration > 0 && typeof target.seekTo === 'function') {
                          target.seekTo(finishAt, true);
                        }
                        if (typeof target.pauseVideo === 'function') {
                          target.pauseVideo();
                        }
                        markPlaybackEnded(target);
                        return duration > 0;
                      } catch (ignored) {
                        return false;
                      }
                    }
                    function correctPastEndStart(target) {
                      try {
                        const duration = target && typeof target.getDuration === 'function' ? target.getDuration() : 0;
                        if (duration > 0 && sybeMexStart >= Math.max(0, duration - 0.5)) {
                          finishAtVideoEnd(target);
                          return true;
                        }
                      } catch (ignored) {}
                      return false;
                    }
                    function applyPlaybackAfterInitialEndCheck(target, attemptsRemaining) {
                      try {
                        if (correctPastEndStart(target)) {
                          return;
                        }
                        const durationKnown = target && typeof target.getDuration === 'function' && target.getDuration() > 0;
                        if (sybeMexStart > 0 && !durationKnown && attemptsRemaining > 0) {
                          window.setTimeout(function() {
                            applyPlaybackAfterInitialEndCheck(target, attemptsRemaining - 1);
                          }, 250);
                          return;
                        }
                        window.sybeMexInitialPlaybackReady = true;
                        applyDesiredPlayback(target);
                      } catch (ignored) {
                        window.sybeMexInitialPlaybackReady = true;
                        applyDesiredPlayback(target);
                      }
                    }
                    function applyInitialPosition(target) {
                      if (window.sybeMexInitialPositionApplied) {
                        return;
                      }
                      try {
                        if (correctPastEndStart(target)) {
                          window.sybeMexInitialPositionApplied = true;
                          return;
                        }
                        if (sybeMexStart > 0 && typeof target.seekTo === 'function') {
                          target.seekTo(sybeMexStart, true);
                        }
                        window.sybeMexInitialPositionApplied = true;
                        window.sybeMexHoldAtEnd = false;
                        window.sybeMexFinishingAtEnd = false;
                        window.sybeMexPlaybackEnded = false;
                        pushSybeMexTelemetry();
                        const durationKnown = typeof target.getDuration === 'function' && target.getDuration() > 0;
                        if (durationKnown || sybeMexStart <= 0) {
                          window.sybeMexInitialPlaybackReady = true;
                          applyDesiredPlayback(target);
                        } else {
                          applyPlaybackAfterInitialEndCheck(target, 12);
                        }
                      } catch (ignored) {
                        window.setTimeout(function() {
                          applyInitialPosition(target);
                        }, 500);
                      }
                    }
                    function onYouTubeIframeAPIReady() {
                      window.player = new YT.Player('player', {
                        width: '100%%',
                        height: '100%%',
                        videoId: sybeMexVideoId,
                        playerVars: {
                          autoplay: 0,
                          controls: 0,
                          disablekb: 1,
                          fs: 0,
                          modestbranding: 1,
                          playsinline: 1,
                          rel: 0,
                          start: 0,
                          origin: window.location.origin
                        },
                        events: {
                          onReady: function(event) {
                            window.player = event.target;
                            applyInitialPosition(event.target);
                            revealSybeMexPlayer(1400);
                          },
                          onStateChange: function(event) {
                            window.player = event.target;
                            if (event && event.data === YT.PlayerState.ENDED) {
                              markPlaybackEnded(event.target);
                              return;
                            }
                            if (event && event.data === YT.PlayerState.PLAYING && window.sybeMexPlaybackEnded) {
                              applyDesiredPlayback(event.target);
                              return;
                            }
                            if (event && event.data === YT.PlayerState.PLAYING && window.sybeMexHoldAtEnd && !window.sybeMexFinishingAtEnd) {
                              finishAtVideoEnd(event.target);
                              return;
                            }
                            if (event && event.data === YT.PlayerState.PLAYING) {
                              window.sybeMexPlaybackEnded = false;
                              revealSybeMexPlayer(250);
                            }
                            if (event && (event.data === YT.PlayerState.PAUSED || event.data === YT.PlayerState.CUED)) {
                              revealSybeMexPlayer(500);
                            }
                            pushSybeMexTelemetry();
                          },
                          onError: function(event) {
                            window.sybeMexLastError = String(event.data);
                          }
                        }
                      });
                    }
                    window.setInterval(pushSybeMexTelemetry, 500);
                  </script>
                  <script src="https://www.youtube.com/iframe_api"></script>
                </head>
                <body>
                  <div id="player"></div>
                  <div id="sybemex-curtain"></div>
                </body>
                </html>
                """.formatted(video, start);
    }
}
