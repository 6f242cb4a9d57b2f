/*
 * Generates JavaScript snippets for an embedded media page. buildSyncScript takes the desired play
 * and mute state plus an AudioProfile, clamps and formats the numbers, and substitutes them into a
 * self-invoking script. That script drives the page's first video element and any window.player
 * object. buildPauseScript takes nothing and silences everything. Both scripts swallow every
 * exception. The sync script keeps its audio context, its current audio graph and the desired play
 * and mute flags on window, so later runs reuse them.
 */
package dev.sybemex.browser;

import dev.sybemex.playback.AudioProfile;

import java.util.Locale;

final class PlayerScripts {
	private PlayerScripts() {
	}

	/**
	 * When muting, the script ramps the gain of an existing graph for the same video to 0 over
	 * 0.08 s, or zeroes the element volume if there is no graph. When unmuted, it builds or reuses
	 * a source, low-pass, panner and gain graph. It sets the element volume to 1 so the gain node
	 * alone sets loudness, and ramps gain and pan over 0.08 s and the cutoff over 0.14 s. The
	 * media element source is cached on the video because Web Audio allows only one per element.
	 * The video plays only when shouldPlay is set and the page has not flagged playback as ended.
	 */
	static String buildSyncScript(final boolean playing, final boolean muted, final AudioProfile audioProfile) {
		// A null profile becomes volume 0, which also forces the muted flag below.
		final AudioProfile profile = audioProfile == null ? AudioProfile.of(0.0D) : audioProfile;
		final double clampedVolume = clampUnit(profile.volume());
		// Locale.ROOT keeps a dot as the decimal separator; a comma locale would produce text like
		// 0,5000 that JavaScript does not read as one number.
		final String volumeText = String.format(Locale.ROOT, "%.4f", clampedVolume);
		final String panText = String.format(Locale.ROOT, "%.4f", Math.max(-1.0D, Math.min(1.0D, profile.pan())));
		final String lowPassText = String.format(Locale.ROOT, "%.1f", Math.max(200.0D, Math.min(20_000.0D, profile.lowPassHertz())));
		// Rounded 0..100 form, for example 0.456 becomes 46. The script passes it to
		// player.setVolume when the player has getIframe, and passes the raw 0..1 volume
		// otherwise.
		final String playerVolume = Integer.toString((int) Math.round(clampedVolume * 100.0D));
		final String playingText = Boolean.toString(playing);
		// Near-zero volume counts as muted, for example a volume of 0.00005 gives true even when
		// muted is false.
		final String mutedText = Boolean.toString(muted || clampedVolume <= 0.0001D);

		// The six %s placeholders are filled in this order: play, mute, volume, pan, low-pass,
		// player volume. Any literal percent sign added to the script must be written as %% or
		// formatted will fail. The window.player branch calls whichever of mute/setMuted,
		// setVolume and playVideo/play or pauseVideo/pause exists. It plays only when
		// sybeMexInitialPlaybackReady is not false.
		return """
		(function() {
		  try {
		    const shouldPlay = %s;
		    const shouldMute = %s;
		    const volume = %s;
		    const pan = %s;
		    const lowPassHertz = %s;
		    const playerVolume = %s;
		    const ended = window.sybeMexPlaybackEnded === true;
		    const playbackReady = window.sybeMexInitialPlaybackReady !== false;
		    window.sybeMexDesiredPlay = shouldPlay;
		    window.sybeMexDesiredMute = shouldMute;
		    function rampAudioParam(context, param, value, seconds) {
		      try {
		        const now = context.currentTime;
		        param.cancelScheduledValues(now);
		        param.setValueAtTime(param.value, now);
		        param.linearRampToValueAtTime(value, now + seconds);
		      } catch (ignored) {
		        try { param.value = value; } catch (alsoIgnored) {}
		      }
		    }
		    function ensureSybeMexAudioGraph(video) {
		      try {
		        const AudioContextCtor = window.AudioContext || window.webkitAudioContext;
		        if (!AudioContextCtor) return null;
		        if (window.sybeMexAudioGraph && window.sybeMexAudioGraph.video === video) {
		          return window.sybeMexAudioGraph;
		        }
		        if (!window.sybeMexAudioContext) {
		          window.sybeMexAudioContext = new AudioContextCtor();
		        }
		        const context = window.sybeMexAudioContext;
		        if (window.sybeMexAudioGraph) {
		          try { window.sybeMexAudioGraph.source.disconnect(); } catch (ignored) {}
		          try { window.sybeMexAudioGraph.filter.disconnect(); } catch (ignored) {}
		          try { if (window.sybeMexAudioGraph.panner) window.sybeMexAudioGraph.panner.disconnect(); } catch (ignored) {}
		          try { window.sybeMexAudioGraph.gain.disconnect(); } catch (ignored) {}
		        }
		        if (!video.sybeMexAudioSource) {
		          video.sybeMexAudioSource = context.createMediaElementSource(video);
		        }
		        const filter = context.createBiquadFilter();
		        filter.type = 'lowpass';
		        filter.frequency.value = lowPassHertz;
		        const panner = context.createStereoPanner ? context.createStereoPanner() : null;
		        if (panner) panner.pan.value = pan;
		        const gain = context.createGain();
		        gain.gain.value = volume;
		        video.sybeMexAudioSource.connect(filter);
		        if (panner) {
		          filter.connect(panner);
		          panner.connect(gain);
		        } else {
		          filter.connect(gain);
		        }
		        gain.connect(context.destination);
		        window.sybeMexAudioGraph = { video, context, source: video.sybeMexAudioSource, filter, panner, gain };
		        return window.sybeMexAudioGraph;
		      } catch (ignored) {
		        return null;
		      }
		    }
		    const video = document.querySelector('video');
		    if (video) {
		      video.muted = shouldMute;
		      if (shouldMute) {
		        const existingGraph = window.sybeMexAudioGraph && window.sybeMexAudioGraph.video === video
		          ? window.sybeMexAudioGraph
		          : null;
		        if (existingGraph) rampAudioParam(existingGraph.context, existingGraph.gain.gain, 0, 0.08);
		        else try { video.volume = 0; } catch (ignored) {}
		      } else {
		        const graph = ensureSybeMexAudioGraph(video);
		        if (graph) {
		          try { video.volume = 1.0; } catch (ignored) {}
		          rampAudioParam(graph.context, graph.gain.gain, volume, 0.08);
		          rampAudioParam(graph.context, graph.filter.frequency, lowPassHertz, 0.14);
		          if (graph.panner) rampAudioParam(graph.context, graph.panner.pan, pan, 0.08);
		          if (shouldPlay && graph.context && graph.context.state === 'suspended') {
		            try { graph.context.resume(); } catch (ignored) {}
		          }
		        } else {
		          try { video.volume = volume; } catch (ignored) {}
		        }
		      }
		      if (shouldPlay && !ended) {
		        const promise = video.play();
		        if (promise && promise.catch) promise.catch(function() {});
		      } else {
		        video.pause();
		      }
		    }
		    if (window.player) {
		      try {
		        if (shouldMute) {
		          if (typeof window.player.mute === 'function') window.player.mute();
		          else if (typeof window.player.setMuted === 'function') window.player.setMuted(true);
		        } else {
		          if (typeof window.player.unMute === 'function') window.player.unMute();
		          else if (typeof window.player.setMuted === 'function') window.player.setMuted(false);
		        }
		        if (typeof window.player.setVolume === 'function') {
		          if (typeof window.player.getIframe === 'function') window.player.setVolume(playerVolume);
		          else window.player.setVolume(volume);
		        }
		        if (ended) {
		          // Leave YouTube's native end screen intact. Calling pauseVideo() here can replace it with a black frame.
		        } else if (shouldPlay && playbackReady) {
		          if (typeof window.player.playVideo === 'function') window.player.playVideo();
		          else if (typeof window.player.play === 'function') window.player.play();
		        } else {
		          if (typeof window.player.pauseVideo === 'function') window.player.pauseVideo();
		          else if (typeof window.player.pause === 'function') window.player.pause();
		        }
		      } catch (ignored) {}
		    }
		  } catch (ignored) {}
		})();
		""".formatted(playingText, mutedText, volumeText, panText, lowPassText, playerVolume);
	}

	/**
	 * Unlike the sync script, this pauses, mutes and zeroes every video element, not just the
	 * first. It sets the graph gain straight to 0 with no ramp, then pauses, mutes and zeroes
	 * window.player.
	 */
	static String buildPauseScript() {
		return """
		(function() {
		  try {
		    document.querySelectorAll('video').forEach(function(video) {
		      try { video.pause(); } catch (ignored) {}
		      try { video.muted = true; } catch (ignored) {}
		      try { video.volume = 0; } catch (ignored) {}
		    });
		    try {
		      if (window.sybeMexAudioGraph) {
		        window.sybeMexAudioGraph.gain.gain.value = 0;
		      }
		    } catch (ignored) {}
		    if (window.player) {
		      try {
		        if (typeof window.player.pauseVideo === 'function') window.player.pauseVideo();
		        else if (typeof window.player.pause === 'function') window.player.pause();
		      } catch (ignored) {}
		      try {
		        if (typeof window.player.mute === 'function') window.player.mute();
		        else if (typeof window.player.setMuted === 'function') window.player.setMuted(true);
		      } catch (ignored) {}
		      try {
		        if (typeof window.player.setVolume === 'function') window.player.setVolume(0);
		      } catch (ignored) {}
		    }
		  } catch (ignored) {}
		})();
		""";
	}

	/**
	 * Clamps to 0..1, for example 1.3 gives 1.0 and -0.2 gives 0.0.
	 */
	private static double clampUnit(final double volume) {
		return Math.max(0.0D, Math.min(1.0D, volume));
	}
}
