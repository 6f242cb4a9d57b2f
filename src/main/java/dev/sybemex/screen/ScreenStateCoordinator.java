/*
 * Each tick walks every registered screen and compares it with the relay's cached session for that
 * screen. A screen with no playing session, or one too far from the player, loses its controller;
 * otherwise update starts a controller or keeps the existing one. A new controller is made only
 * when the source text or the revision changes. Its asynchronous load is checked on each tick
 * instead of being waited for, and play or pause is sent only when the commanded state changes.
 * Volumes are recomputed every UPDATE_INTERVAL_TICKS ticks, or on the next tick after invalidate.
 */
package dev.sybemex.screen;

import dev.sybemex.config.ConfigManager;
import dev.sybemex.config.PlaybackSettings;
import dev.sybemex.media.MediaSource;
import dev.sybemex.playback.AudioProfile;
import dev.sybemex.playback.PlaybackController;
import dev.sybemex.playback.VideoFrame;
import dev.sybemex.sync.RelaySessionStore;
import dev.sybemex.sync.SharedScreenSession;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Turns each registered screen's relay session into local playback: one controller per playing
 * screen in range, loaded at the session's offset, started at the session's start time and kept
 * at the right volume.
 */
public final class ScreenStateCoordinator {
    private final ConfigManager configManager;
    private final ScreenRegistry screenRegistry;
    private final RelaySessionStore sessionStore;
    /**
     * Keyed by screen id. update adds entries and dispose removes them; an entry's controller is
     * null when its source failed to parse.
     */
    private final Map<String, ScreenPlayback> playbacks = new HashMap<>();
    /**
     * Counts down once per tick and starts at 0, so the first tick that reaches the audio step
     * runs an update at once.
     */
    private int ticksUntilAudioUpdate;

    public ScreenStateCoordinator(ConfigManager configManager, ScreenRegistry screenRegistry, RelaySessionStore sessionStore) {
        this.configManager = configManager;
        this.screenRegistry = screenRegistry;
        this.sessionStore = sessionStore;
    }

    public void tick(class_310 client) {
        // Without a player or a world, nothing is added or disposed, so existing playbacks are
        // left as they are until a tick finds both.
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        long now = System.currentTimeMillis();
        double maxDistance = configManager.get().maxRenderDistanceBlocks;
        class_243 listener = client.field_1724.method_33571();
        // Ids seen in this pass; after the loop they pick out playbacks whose screens are no
        // longer registered.
        Set<String> present = new HashSet<>();
        for (ScreenHandle screen : screenRegistry.getScreens()) {
            String id = screen.getDefinition().id();
            present.add(id);
            // Only a session with playing set counts, so a stopped session is handled the same as
            // a missing one.
            Optional<SharedScreenSession> session = sessionStore.session(client, id).filter(SharedScreenSession::playing);
            if (session.isEmpty()) {
                dispose(id);
                screen.setState(ScreenStatus.OFF, "Waiting for a shared session");
            } else if (screen.getDefinition().geometry().center().method_1025(listener) > maxDistance * maxDistance) {
                dispose(id);
                screen.setState(ScreenStatus.UNAVAILABLE, "Out of range");
            } else {
                update(screen, session.get(), now);
            }
        }
        // Screens that left the catalog lose their playback too.
        Set.copyOf(playbacks.keySet()).stream().filter(id -> !present.contains(id)).forEach(this::dispose);

        // The counter resets to UPDATE_INTERVAL_TICKS, so volumes change at that period unless
        // invalidate brings the next update forward.
        if (--ticksUntilAudioUpdate <= 0) {
            ticksUntilAudioUpdate = ScreenLimits.UPDATE_INTERVAL_TICKS;
            updateAudio(client, maxDistance);
        }
    }

    /**
     * Applies new volumes on the next tick instead of waiting for the interval.
     */
    public void invalidate() {
        ticksUntilAudioUpdate = 0;
    }

    public Optional<VideoFrame> currentFrame(String screenId) {
        ScreenPlayback playback = playbacks.get(screenId);
        // A playback whose source failed to parse has no controller, so it returns no frame.
        return playback == null || playback.controller == null ? Optional.empty() : playback.controller.currentFrame();
    }

    /**
     * The position comes from the session clock and the duration from what the page reported (0
     * while unknown).
     */
    public Optional<PlaybackSnapshot> playbackSnapshot(String screenId) {
        ScreenPlayback playback = playbacks.get(screenId);
        // No snapshot is given while an error is set, and that includes a load that finished with
        // an exception.
        if (playback == null || playback.controller == null || playback.error != null || !playback.session.playing()) {
            return Optional.empty();
        }
        SharedScreenSession session = playback.session;
        return Optional.of(new PlaybackSnapshot(
            session.positionAt(System.currentTimeMillis()),
            playback.controller.durationMillis().orElse(0L),
            true,
            session.paused()
        ));
    }

    public void clear() {
        Set.copyOf(playbacks.keySet()).forEach(this::dispose);
    }

    private void update(ScreenHandle screen, SharedScreenSession session, long now) {
        String id = screen.getDefinition().id();
        ScreenPlayback playback = playbacks.get(id);
        // A different source text or revision starts over: the old controller is disposed and a
        // new one loads from the current position. Any other change to the session, such as
        // paused, only replaces the stored session below.
        if (playback == null || !playback.session.rawSource().equals(session.rawSource()) || playback.session.revision() != session.revision()) {
            dispose(id);
            playback = start(session, now);
            playbacks.put(id, playback);
            // The new controller should get its audio profile on the next tick rather than waiting
            // out the rest of the interval.
            invalidate();
        }
        // The newest session is always stored, so its paused flag and start time drive the steps
        // below.
        playback.session = session;
        // join is called only once the load is done, so the tick never blocks. An exceptional
        // finish becomes the error text, and while an error is set this block does not run again.
        if (playback.error == null && playback.load.isDone()) {
            try {
                playback.load.join();
            } catch (CompletionException | CancellationException exception) {
                playback.error = describe(exception);
            }
        }
        if (playback.error != null) {
            screen.setState(ScreenStatus.ERROR, playback.error);
            return;
        }
        if (!playback.load.isDone()) {
            screen.setState(ScreenStatus.PREPARING, "Loading media...");
            return;
        }
        if (session.paused()) {
            // commandedPlaying starts as null, which matches neither TRUE nor FALSE, so the first
            // pass always sends exactly one pause or play.
            if (!Boolean.FALSE.equals(playback.commandedPlaying)) {
                playback.controller.pause();
                playback.commandedPlaying = false;
            }
        } else if (now >= session.startAtMillis()) {
            if (!Boolean.TRUE.equals(playback.commandedPlaying)) {
                playback.controller.play();
                playback.commandedPlaying = true;
            }
        } else {
            // Before the start time the media is loaded but not started. The countdown rounds up:
            // 1500 ms left shows "Starting in 2 s", and 1 ms left shows 1 s.
            screen.setState(ScreenStatus.PREPARING, "Starting in " + ((session.startAtMillis() - now + 999L) / 1000L) + " s");
            return;
        }
        // The screen reports LIVE only once a frame exists; a paused screen that has a frame shows
        // "Paused".
        if (playback.controller.currentFrame().isPresent()) {
            screen.setState(ScreenStatus.LIVE, session.paused() ? "Paused" : "Playing");
        } else {
            screen.setState(ScreenStatus.PREPARING, "Waiting for the first frame...");
        }
    }

    /**
     * A source that cannot be parsed never gets a controller; its message becomes the error.
     */
    private ScreenPlayback start(SharedScreenSession session, long now) {
        ScreenPlayback playback = new ScreenPlayback(session);
        try {
            MediaSource source = MediaSource.parse(session.rawSource(), session.mode());
            playback.controller = new PlaybackController(configManager);
            // Any negative position from positionAt is clamped to 0, so the load never asks for a
            // negative offset.
            long offset = Math.max(0L, session.positionAt(now));
            playback.load = playback.controller.load(source, Duration.ofMillis(offset));
        } catch (IllegalArgumentException exception) {
            // When parse throws, load stays null. update never reads it, because it checks the
            // error and returns before touching load.
            playback.error = exception.getMessage();
        }
        return playback;
    }

    /**
     * Global volume times this screen's volume from config times the relay volume, shaped by
     * distance, facing and blocks in between when spatial audio is on.
     */
    private void updateAudio(class_310 client, double maxDistance) {
        PlaybackSettings settings = configManager.get().playback;
        for (ScreenHandle screen : screenRegistry.getScreens()) {
            ScreenDefinition definition = screen.getDefinition();
            ScreenPlayback playback = playbacks.get(definition.id());
            if (playback == null || playback.controller == null) {
                continue;
            }
            // Global 0.5 times a per-screen config value of 1.0 times a relay volume of 0.8 gives
            // 0.4 before any spatial shaping.
            double volume = settings.volume * settings.screenVolume(definition.id()) * definition.volume();
            AudioProfile profile;
            if (definition.spatialAudioEnabled()) {
                AudioAttenuation.AudioParams params = AudioAttenuation.compute(client, definition.geometry(), maxDistance);
                // The spatial result scales the volume again and adds a pan and a low-pass cutoff.
                profile = new AudioProfile(volume * params.volume(), params.pan(), params.lowPassHz());
            } else {
                profile = AudioProfile.of(volume);
            }
            playback.controller.setAudioProfile(profile);
        }
    }

    private void dispose(String screenId) {
        // Removing the entry first means a second dispose for the same id does nothing.
        ScreenPlayback playback = playbacks.remove(screenId);
        if (playback != null && playback.controller != null) {
            playback.controller.dispose();
        }
    }

    private static String describe(Throwable exception) {
        // Unwraps one level, such as the CompletionException around a failed load. A cause with no
        // message, or a blank one, is shown by its class name.
        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    /**
     * State for one screen, changed in place by update. session is replaced on every tick, while
     * controller, load and error belong to a single start.
     */
    private static final class ScreenPlayback {
        private SharedScreenSession session;
        private PlaybackController controller;
        private CompletableFuture<Void> load;
        private String error;
        /**
         * Null until the first play or pause, so each change is sent to the page once.
         */
        private Boolean commandedPlaying;

        private ScreenPlayback(SharedScreenSession session) {
            this.session = session;
        }
    }
}
