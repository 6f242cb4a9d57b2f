/*
 * Runs media playback in off-screen MCEF browsers. load turns a MediaSource into a page or embed
 * URI, opens a browser on it, and returns a future that this backend's load handler completes when
 * the main frame finishes or fails. Browser events reach each backend through one forwarding load
 * handler and one display handler per MCEF client; these fan out to per-backend handlers kept in
 * static maps, and each backend ignores events from browsers other than its own. Play, pause,
 * volume and mute are pushed into the page by running a sync script, which currentFrame also
 * repeats at most once a second. Wrapper pages report metadata through the page title, and their
 * frames stay hidden until that metadata marks them visually ready or a fixed delay after load has
 * passed.
 */
package dev.sybemex.browser;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.cinemamod.mcef.MCEFClient;
import com.cinemamod.mcef.listeners.MCEFCursorChangeListener;

import dev.sybemex.compat.McefTextureResolver;
import dev.sybemex.config.PlaybackSettings;
import dev.sybemex.media.MediaSource;
import dev.sybemex.playback.AudioProfile;
import dev.sybemex.playback.PlaybackBackend;
import dev.sybemex.playback.PlaybackState;
import dev.sybemex.playback.VideoFrame;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefDisplayHandler;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;

/** Renders embedded media playback inside an off-screen MCEF browser. */
public final class BrowserEmbedBackend implements PlaybackBackend {
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /**
     * Fallback wait after a wrapper page's main frame loads before its frames are shown, in case
     * the page never reports visual readiness.
     */
    private static final long READY_DELAY_NANOS = Duration.ofSeconds(3).toNanos();
    private static final Object handlerLock = new Object();
    private static final Object browserLock = new Object();
    /**
     * Number of browsers opened by any backend and not yet closed; it is decremented only when
     * closeBrowser actually removes a browser from openBrowsers, so closing twice counts once.
     */
    private static final AtomicInteger activeBrowserCount = new AtomicInteger();
    /**
     * Every browser opened by any backend and not yet closed, shared across instances so
     * closeAllBrowsers can reach them.
     */
    private static final Set<MCEFBrowser> openBrowsers = ConcurrentHashMap.newKeySet();
    /**
     * The load and display handlers of live backends. The shared client gets one forwarding
     * handler of each kind, and dispose drops a backend's own handlers from these maps.
     */
    private static final Map<BrowserEmbedBackend, CefLoadHandler> loadHandlers = new ConcurrentHashMap<>();
    private static final Map<BrowserEmbedBackend, CefDisplayHandler> displayHandlers = new ConcurrentHashMap<>();
    /**
     * The MCEF client that already carries the forwarding handlers; a different client (for
     * example after MCEF re-initializes) gets a fresh pair.
     */
    private static volatile MCEFClient forwardingClient;
    /**
     * No-op listener set on each browser, so cursor changes inside the page never alter the game
     * cursor.
     */
    private static final MCEFCursorChangeListener cursorListener = cursorType -> { };
    /**
     * Guards the request handler so it is added to the MCEF client only once per JVM, checked both
     * outside and inside handlerLock.
     */
    private static volatile boolean handlerRegistered;

    private final Supplier<PlaybackSettings> settingsSupplier;
    /**
     * Atomic so the CEF callbacks can move LOADING to PAUSED with compareAndSet without
     * overwriting a state that play, stop or an error set meanwhile.
     */
    private final AtomicReference<PlaybackState> state = new AtomicReference<>(PlaybackState.UNINITIALIZED);
    private volatile boolean enabled;
    private volatile boolean loadHandlerAdded;
    private volatile boolean displayHandlerAdded;
    private volatile MCEFBrowser browser;
    private volatile MediaSource source;
    /**
     * Last metadata parsed from the page title; reset to empty whenever the browser is replaced or
     * closed.
     */
    private volatile PlaybackMeta playbackStatus = PlaybackMeta.empty();
    private volatile int width = 480;
    private volatile int height = 270;
    /**
     * The future handed back by the current load; whichever of onLoadEnd, onLoadError or
     * resetBrowser runs first clears this field and completes it.
     */
    private volatile CompletableFuture<Void> pendingLoad;
    /**
     * Earliest nanoTime at which currentFrame sends the next sync script; zero means the next
     * frame syncs at once.
     */
    private volatile long nextSyncNanos;
    private volatile AudioProfile profile = AudioProfile.of(1.0);
    private volatile boolean muted;
    private volatile boolean shutDown;
    /**
     * True when the current URI is an internal wrapper page, whose frames are gated on ready.
     */
    private volatile boolean wrapped;
    private volatile boolean ready;
    /**
     * Time after which a wrapper page counts as ready; zero until its main frame has finished
     * loading, and reset to zero once title metadata reports it visually ready.
     */
    private volatile long readyAtNanos;

    public BrowserEmbedBackend(Supplier<PlaybackSettings> settingsSupplier) {
        this.settingsSupplier = settingsSupplier;
    }

    @Override
    public CompletableFuture<Void> initialize() {
        // Runs on the common pool; checkDependencies throws if MCEF is missing or fails to start,
        // which fails the returned future and leaves the state UNINITIALIZED.
        return CompletableFuture.runAsync(() -> {
            checkDependencies();
            enabled = true;
            state.compareAndSet(PlaybackState.UNINITIALIZED, PlaybackState.IDLE);
        });
    }

    @Override
    public CompletableFuture<Void> load(MediaSource source, Duration startOffset) {
        // Created before the async task so the handler callbacks can complete it; the returned
        // future resolves only when this one does, not when the browser is merely created.
        CompletableFuture<Void> future = new CompletableFuture<>();
        return CompletableFuture.runAsync(() -> {
            ensureNotShutDown();
            ensureInitialized();
            // Shut-down is checked again after each slow step, because dispose can run on another
            // thread while initialization or the browser reset is in progress.
            ensureNotShutDown();
            resetBrowser();
            ensureNotShutDown();
            // The texture size is read from settings on every load, so settings changes take
            // effect on the next load or reload.
            PlaybackSettings settings = settingsSupplier.get();
            width = settings.videoTextureWidth;
            height = settings.videoTextureHeight;
            this.source = source;
            pendingLoad = future;
            // Zero forces a playback sync on the first frame drawn from the new browser.
            nextSyncNanos = 0L;
            this.playbackStatus = PlaybackMeta.empty();
            ready = false;
            readyAtNanos = 0L;
            state.set(PlaybackState.LOADING);
            URI uri = WrapperUrls.buildUri(source, startOffset);
            // Decides whether frames from this load are gated on readiness; plain embed URLs are
            // shown as soon as their texture is ready.
            wrapped = WrapperUrls.isWrapper(uri);
            MCEFBrowser currentBrowser = MCEF.createBrowser(uri.toString(), false, width, height);
            // dispose may have run while the browser was being created; the new browser is closed
            // here since dispose could not have seen it.
            if (shutDown) {
                closeBrowser(currentBrowser);
                throw new IllegalStateException("Browser embed backend was shut down.");
            }
            currentBrowser.useBrowserControls(false);
            currentBrowser.setCursorChangeListener(cursorListener);
            currentBrowser.setFocus(false);
            currentBrowser.resize(width, height);
            browser = currentBrowser;
            // Recorded only after every setup call has run, so closeAllBrowsers sees just fully
            // set-up browsers.
            openBrowsers.add(currentBrowser);
            activeBrowserCount.incrementAndGet();
            CursorLockHelper.scheduleUpdate();
        }).thenCompose(v -> future);
    }

    @Override
    public void play() {
        // No play while there is no browser or after an error or shutdown; pause has no such state
        // check.
        if (browser == null || state.get() == PlaybackState.ERROR || state.get() == PlaybackState.SHUTDOWN) return;
        state.set(PlaybackState.PLAYING);
        syncPlayback(true);
    }

    @Override
    public void pause() {
        if (browser == null) return;
        state.set(PlaybackState.PAUSED);
        syncPlayback(false);
    }

    @Override
    public void stop() {
        // Closing the browser also fails any pending load future with an interruption error.
        resetBrowser();
        source = null;
        playbackStatus = PlaybackMeta.empty();
        nextSyncNanos = 0L;
        state.set(PlaybackState.IDLE);
    }

    @Override
    public void setVolume(double linearGain) {
        setAudioProfile(AudioProfile.of(linearGain));
    }

    @Override
    public void setAudioProfile(AudioProfile profile) {
        // A null profile is treated as zero gain.
        this.profile = profile == null ? AudioProfile.of(0.0) : profile;
        if (browser != null) syncPlayback(state.get() == PlaybackState.PLAYING);
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (browser != null) syncPlayback(state.get() == PlaybackState.PLAYING);
    }

    @Override
    public PlaybackState currentState() {
        return state.get();
    }

    @Override
    public Optional<VideoFrame> currentFrame() {
        MCEFBrowser currentBrowser = browser;
        // A frame needs an open browser with a renderer and a ready texture; otherwise no frame is
        // returned and no sync is sent.
        if (currentBrowser == null || currentBrowser.getRenderer() == null || !currentBrowser.isTextureReady()) return Optional.empty();
        class_2960 textureId = McefTextureResolver.resolveTexture(currentBrowser).orElse(null);
        int textureWidth = currentBrowser.getRenderer().getTextureWidth();
        int textureHeight = currentBrowser.getRenderer().getTextureHeight();
        if (textureId == null || textureWidth <= 0 || textureHeight <= 0) return Optional.empty();
        long now = System.nanoTime();
        // Throttles syncing to once per second: with nextSyncNanos at 0, the first frame syncs and
        // sets the next sync to now + 1,000,000,000 ns, so frames drawn within that second skip
        // it.
        if (now >= nextSyncNanos) {
            syncPlayback(state.get() == PlaybackState.PLAYING);
            nextSyncNanos = now + NANOS_PER_SECOND;
        }
        CursorLockHelper.updateCursorLock();
        // Wrapper pages stay hidden until they report readiness or the post-load delay has passed.
        if (wrapped && !ready) {
            // readyAtNanos at zero means the main frame has not finished loading yet, so a wrapper
            // stays hidden regardless of elapsed time.
            if (readyAtNanos <= 0L || now < readyAtNanos) return Optional.empty();
            ready = true;
        }
        return Optional.of(VideoFrame.fromIdentifier(textureId, textureWidth, textureHeight, Optional.empty()));
    }

    @Override
    public CompletableFuture<Void> reload() {
        MediaSource currentSource = source;
        if (currentSource == null) return CompletableFuture.failedFuture(new IllegalStateException("No browser embed loaded."));
        // Reloads from the start, not from the current position, and starts playing only once the
        // new page has loaded.
        return load(currentSource, Duration.ZERO).thenRun(this::play);
    }

    @Override
    public Optional<Duration> duration() {
        return Optional.empty();
    }

    @Override
    public OptionalLong currentDurationMillis() {
        // The duration comes only from the page-title metadata; zero or negative values mean it is
        // unknown.
        long durationMillis = playbackStatus.durationMillis();
        return durationMillis > 0 ? OptionalLong.of(durationMillis) : OptionalLong.empty();
    }

    @Override
    public void dispose() {
        // Set first so load tasks already running on other threads fail at their next shut-down
        // check instead of opening a new browser.
        shutDown = true;
        loadHandlers.remove(this);
        displayHandlers.remove(this);
        resetBrowser();
        source = null;
        playbackStatus = PlaybackMeta.empty();
        ready = false;
        wrapped = false;
        readyAtNanos = 0L;
        enabled = false;
        state.set(PlaybackState.SHUTDOWN);
    }

    public static void closeAllBrowsers() {
        synchronized (browserLock) {
            // Iterates over a snapshot because closeBrowser removes each browser from the set
            // being walked.
            for (MCEFBrowser openBrowser : openBrowsers.toArray(MCEFBrowser[]::new)) {
                closeBrowser(openBrowser);
            }
            // Resyncs the counter with whatever is still in the set after the loop.
            activeBrowserCount.set(openBrowsers.size());
        }
    }

    private void ensureInitialized() {
        // Re-initializes when MCEF is no longer initialized; clearing the handler flags makes this
        // backend put fresh load and display handlers.
        if (enabled && MCEF.isInitialized()) return;
        enabled = false;
        loadHandlerAdded = false;
        displayHandlerAdded = false;
        // Blocks the loading thread until initialization finishes, and rethrows its failure
        // wrapped in a CompletionException.
        initialize().join();
    }

    private void checkDependencies() {
        if (!FabricLoader.getInstance().isModLoaded("mcef")) {
            throw new IllegalStateException("MCEF is required for image and video playback. Install MCEF alongside SybeMex.");
        }
        // Only calls MCEF.initialize when MCEF is not already initialized.
        if (!MCEF.isInitialized() && !MCEF.initialize()) {
            throw new IllegalStateException("MCEF could not be initialized.");
        }
        // The forwarding handlers are registered before the per-backend ones that they feed.
        registerRequestHandler();
        registerForwardingHandlers();
        registerDisplayHandler();
        registerLoadHandler();
    }

    private void registerRequestHandler() {
        if (handlerRegistered) return;
        synchronized (handlerLock) {
            if (handlerRegistered) return;
            MCEF.getClient().getHandle().addRequestHandler(CefRequestHandlers.createRequestHandler());
            handlerRegistered = true;
        }
    }

    /**
     * Added once per MCEF client: passes each load and title event on to the handlers of the live
     * backends.
     */
    private static void registerForwardingHandlers() {
        MCEFClient client = MCEF.getClient();
        synchronized (handlerLock) {
            // Same client already wired: adding the forwarding handlers again would deliver each
            // event twice.
            if (forwardingClient == client) return;
            client.addLoadHandler(new CefLoadHandlerAdapter() {
                @Override
                public void onLoadEnd(CefBrowser cefBrowser, CefFrame frame, int httpStatusCode) {
                    // Every live backend's handler sees every browser's events; each filters by
                    // browser identifier.
                    loadHandlers.values().forEach(handler -> handler.onLoadEnd(cefBrowser, frame, httpStatusCode));
                }

                @Override
                public void onLoadError(CefBrowser cefBrowser, CefFrame frame, CefLoadHandler.ErrorCode errorCode, String errorText, String failedUrl) {
                    loadHandlers.values().forEach(handler -> handler.onLoadError(cefBrowser, frame, errorCode, errorText, failedUrl));
                }
            });
            client.addDisplayHandler(new CefDisplayHandlerAdapter() {
                @Override
                public void onTitleChange(CefBrowser cefBrowser, String title) {
                    displayHandlers.values().forEach(handler -> handler.onTitleChange(cefBrowser, title));
                }
            });
            forwardingClient = client;
        }
    }

    /**
     * Synchronized per instance. Each backend puts its own load and display handlers beside the
     * forwarding ones; a handler put after dispose began is dropped again.
     */
    private synchronized void registerLoadHandler() {
        // Put once per backend; ensureInitialized clears the flag when MCEF has to be
        // re-initialized.
        if (loadHandlerAdded) return;
        loadHandlers.put(this, new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser cefBrowser, CefFrame frame, int httpStatusCode) {
                // Only the main frame of this backend's own browser counts, so subframes such as
                // embedded iframes do not complete the load.
                if (!isCurrentBrowser(cefBrowser) || frame == null || !frame.isMain()) return;
                // A load only moves LOADING to PAUSED; a PLAYING state set meanwhile is kept.
                state.compareAndSet(PlaybackState.LOADING, PlaybackState.PAUSED);
                // Non-wrapper pages are ready now; wrapper pages start the delay, for example a
                // load ending at t shows frames from t + 3 s unless the page reports readiness
                // sooner.
                if (!wrapped) ready = true;
                else readyAtNanos = System.nanoTime() + READY_DELAY_NANOS;
                CompletableFuture<Void> loadFuture = pendingLoad;
                pendingLoad = null;
                // The future may already be done if resetBrowser or an error handled it first.
                if (loadFuture != null && !loadFuture.isDone()) {
                    loadFuture.complete(null);
                }
            }

            @Override
            public void onLoadError(CefBrowser cefBrowser, CefFrame frame, CefLoadHandler.ErrorCode errorCode, String errorText, String failedUrl) {
                if (!isCurrentBrowser(cefBrowser) || frame == null || !frame.isMain()) return;
                // A load error blocks play until the next load sets LOADING.
                state.set(PlaybackState.ERROR);
                CompletableFuture<Void> loadFuture = pendingLoad;
                pendingLoad = null;
                if (loadFuture != null && !loadFuture.isDone()) {
                    loadFuture.completeExceptionally(new IllegalStateException("Browser embed failed to load: " + errorText));
                }
            }
        });
        // dispose can remove this backend's handler before it is put; removing it again here keeps
        // a disposed backend out of the map.
        if (shutDown) loadHandlers.remove(this);
        loadHandlerAdded = true;
    }

    private synchronized void registerDisplayHandler() {
        if (displayHandlerAdded) return;
        displayHandlers.put(this, new CefDisplayHandlerAdapter() {
            @Override
            public void onTitleChange(CefBrowser cefBrowser, String title) {
                if (!isCurrentBrowser(cefBrowser)) return;
                // Every title change replaces the stored metadata, including titles that are not
                // metadata strings.
                PlaybackMeta parsed = PlaybackMeta.parse(title);
                playbackStatus = parsed;
                // Metadata with the visual-ready flag set makes a wrapper visible immediately,
                // cancelling the delay.
                if (parsed.visualReady()) {
                    ready = true;
                    readyAtNanos = 0L;
                }
            }
        });
        if (shutDown) displayHandlers.remove(this);
        displayHandlerAdded = true;
    }

    private boolean isCurrentBrowser(CefBrowser cefBrowser) {
        MCEFBrowser currentBrowser = browser;
        // Compares CEF browser identifiers, since events arrive from the shared client for every
        // open browser.
        return currentBrowser != null && cefBrowser != null && currentBrowser.getIdentifier() == cefBrowser.getIdentifier();
    }

    private void syncPlayback(boolean playing) {
        MCEFBrowser currentBrowser = browser;
        // No script is sent after dispose has begun.
        if (currentBrowser == null || shutDown) return;
        // The script carries the wanted play state together with the mute flag and audio profile,
        // so each sync restates all three.
        currentBrowser.executeJavaScript(PlayerScripts.buildSyncScript(playing, muted, profile), currentBrowser.getURL(), 0);
    }

    private void resetBrowser() {
        MCEFBrowser currentBrowser = browser;
        // The field is cleared before closing, so callbacks racing with the close no longer match
        // this browser.
        browser = null;
        CompletableFuture<Void> loadFuture = pendingLoad;
        pendingLoad = null;
        if (currentBrowser != null) {
            closeBrowser(currentBrowser);
        }
        playbackStatus = PlaybackMeta.empty();
        ready = false;
        wrapped = false;
        readyAtNanos = 0L;
        // A load still waiting is failed rather than left pending forever.
        if (loadFuture != null && !loadFuture.isDone()) {
            loadFuture.completeExceptionally(new IllegalStateException("Browser embed playback was interrupted."));
        }
        CursorLockHelper.scheduleUpdate();
    }

    private void ensureNotShutDown() {
        if (shutDown) throw new IllegalStateException("Browser embed backend was shut down.");
    }

    private static void closeBrowser(MCEFBrowser currentBrowser) {
        if (currentBrowser == null) return;
        // Removal decides whether the counter is decremented, so a second close of the same
        // browser does not lower it.
        boolean removed = openBrowsers.remove(currentBrowser);
        // The page is paused before closing; runtime errors from an already-closed browser are
        // ignored so the count still updates.
        try {
            currentBrowser.executeJavaScript(PlayerScripts.buildPauseScript(), currentBrowser.getURL(), 0);
            currentBrowser.setCursorChangeListener(cursorListener);
            currentBrowser.setFocus(false);
            currentBrowser.close();
        } catch (RuntimeException ignored) {
        }
        // Clamped so the counter never goes below zero even after closeAllBrowsers has reset it.
        if (removed) activeBrowserCount.updateAndGet(count -> Math.max(0, count - 1));
    }
}
