/*
 * Talks to the relay through JSON POST requests to api/<action>. Reads from the client return the
 * cached screens and sessions and mark the store active. A single poll thread then runs every 50
 * ms: it fetches the catalog when the poll interval is due, and sends a heartbeat with the last
 * recorded position when the heartbeat interval is due. Changes and participant lookups run on a
 * cached pool that the HTTP client also uses; a successful change resets the poll deadline. Every
 * reply refreshes the offset between the relay's clock and the local clock, which poll uses to
 * move session start times onto the local clock.
 */
package dev.sybemex.sync;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.sybemex.ModConstants;
import dev.sybemex.config.ConfigManager;
import dev.sybemex.config.SyncSettings;
import dev.sybemex.media.PlayMode;
import dev.sybemex.screen.CropMode;
import dev.sybemex.screen.ScreenCatalogSync;
import dev.sybemex.screen.ScreenFace;
import dev.sybemex.screen.ScreenRegion;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Client of the relay service. Per-tick callers read a cache that a background poll refreshes;
 * every change goes out as an asynchronous request whose future completes off the client thread.
 */
public final class RelaySessionStore {
    private static final Gson GSON = new Gson();
    private static final long LOOP_MILLIS = 50L;

    private final ConfigManager configManager;
    /**
     * One poll thread. ensureLoop schedules the loop on it at most once, and shutdown stops it.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreads("SybeMex Relay Poll"));
    /**
     * Request tasks and the HTTP client's own work share this pool. Its threads are daemons, so
     * they do not keep the JVM running.
     */
    private final ExecutorService requests = Executors.newCachedThreadPool(daemonThreads("SybeMex Relay"));
    private final HttpClient httpClient = HttpClient.newBuilder().executor(requests).build();
    /**
     * Replaced as a whole and never changed in place, so a reader on the client thread always sees
     * one complete snapshot without locking.
     */
    private volatile List<RelayScreenDescriptor> screens = List.of();
    private volatile Map<String, SharedScreenSession> sessions = Map.of();
    /**
     * Null until installId() first loads or creates it.
     */
    private volatile String installId;
    private volatile String playerName = "";
    /**
     * Null until a read sees a player in a world, and reset by clear(). While it is null, no
     * heartbeat is sent.
     */
    private volatile PlayerLocation location;
    /**
     * Relay clock minus local clock in milliseconds, written by call on whichever thread made the
     * request.
     */
    private volatile long clockOffsetMillis;
    /**
     * Raised by clear(), so a poll that was already running when the world was left cannot refill
     * the cache.
     */
    private volatile int generation;
    /**
     * Set by touch and cleared by clear(). While it is false, the loop keeps running but skips
     * both polls and heartbeats.
     */
    private volatile boolean active;
    private volatile boolean loopStarted;
    /**
     * Guarded by this: the poll thread advances it and invalidateScreenCatalog sets it to 0 from
     * other threads.
     */
    private long nextPollAt;
    /**
     * Read and written only on the poll thread.
     */
    private long nextHeartbeatAt;
    private boolean pollFailing;

    public RelaySessionStore(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Made once per install and kept in install-id beside config.json.
     */
    public synchronized String installId() {
        // The method is synchronized, so the poll thread and the request threads calling it for
        // the first time all get the same id.
        if (installId != null) {
            return installId;
        }
        Path path = configManager.configPath().resolveSibling("install-id");
        try {
            if (Files.exists(path)) {
                // The stored text must parse as a UUID. Anything else, or a read error, is logged
                // and replaced with a new random id.
                String stored = Files.readString(path).trim();
                UUID.fromString(stored);
                installId = stored;
                return installId;
            }
        } catch (IOException | IllegalArgumentException exception) {
            ModConstants.LOGGER.warn("Replacing unreadable SybeMex install id at {}.", path, exception);
        }
        installId = UUID.randomUUID().toString();
        // A failed write still returns the new id; it then lasts only until the next launch, which
        // creates another.
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, installId);
        } catch (IOException exception) {
            ModConstants.LOGGER.warn("Failed to save SybeMex install id at {}.", path, exception);
        }
        return installId;
    }

    public List<RelayScreenDescriptor> accessibleScreens(class_310 client) {
        // touch records the position and starts the loop. The first read after joining therefore
        // returns an empty list until a poll has completed.
        touch(client);
        return screens;
    }

    public Optional<SharedScreenSession> session(class_310 client, String screenId) {
        touch(client);
        // Empty when the last poll listed no session for this screen.
        return Optional.ofNullable(sessions.get(screenId));
    }

    /**
     * Polls at once instead of waiting for the next interval.
     */
    public void invalidateScreenCatalog() {
        synchronized (this) {
            // A deadline of 0 makes the next loop pass, at most about 50 ms later, poll regardless
            // of the interval.
            nextPollAt = 0L;
        }
        ensureLoop();
    }

    /**
     * Drops the cache and the recorded position when the world is left; polling pauses until the
     * next tick call.
     */
    public void clear() {
        generation++;
        active = false;
        // With no location, pollAndBeat sends no heartbeat until a later read records one again.
        location = null;
        screens = List.of();
        sessions = Map.of();
    }

    public void shutdown() {
        clear();
        // ensureLoop checks isShutdown, so reads after this do not start the loop again.
        scheduler.shutdownNow();
        requests.shutdownNow();
    }

    public CompletableFuture<RelayScreenMutationResult> createScreenAsync(
        class_310 client,
        String displayName,
        String dimensionId,
        ScreenRegion region,
        CropMode cropMode,
        int displayRotationDegrees
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("displayName", displayName);
        body.addProperty("dimensionId", dimensionId);
        // The region is serialised by Gson from ScreenRegion's fields.
        body.add("region", GSON.toJsonTree(region));
        body.addProperty("cropMode", cropMode.name());
        body.addProperty("displayRotationDegrees", displayRotationDegrees);
        // call adds installId and playerName to every body, so the builders here add only the
        // fields specific to their action.
        return mutate(client, "create", body);
    }

    public CompletableFuture<RelayScreenMutationResult> activateScreenAsync(class_310 client, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return mutate(client, "activate", body);
    }

    public CompletableFuture<RelayScreenMutationResult> deactivateScreenAsync(class_310 client, String screenId) {
        return mutate(client, "deactivate", screenBody(screenId));
    }

    public CompletableFuture<RelayScreenMutationResult> updateScreenAsync(
        class_310 client,
        String screenId,
        String displayName,
        ScreenFace facing,
        CropMode cropMode,
        int displayRotationDegrees,
        double volume,
        boolean spatialAudioEnabled
    ) {
        JsonObject body = screenBody(screenId);
        body.addProperty("displayName", displayName);
        body.addProperty("facing", facing.name());
        body.addProperty("cropMode", cropMode.name());
        body.addProperty("displayRotationDegrees", displayRotationDegrees);
        body.addProperty("volume", volume);
        body.addProperty("spatialAudioEnabled", spatialAudioEnabled);
        return mutate(client, "update", body);
    }

    public CompletableFuture<RelayScreenMutationResult> rotateScreenCodeAsync(class_310 client, String screenId) {
        return mutate(client, "rotateCode", screenBody(screenId));
    }

    public CompletableFuture<RelayScreenMutationResult> deleteScreenAsync(class_310 client, String screenId) {
        return mutate(client, "delete", screenBody(screenId));
    }

    public CompletableFuture<RelayScreenMutationResult> pushPlaySessionAsync(class_310 client, String screenId, String source, PlayMode mode) {
        // sessionBody adds leadMillis from config. play, pauseToggle and seek send it; stop uses
        // screenBody and does not.
        JsonObject body = sessionBody(screenId);
        body.addProperty("source", source);
        // mode must not be null, because its name is sent.
        body.addProperty("mode", mode.name());
        return mutate(client, "play", body);
    }

    public CompletableFuture<RelayScreenMutationResult> pushPauseToggleSessionAsync(class_310 client, String screenId) {
        return mutate(client, "pauseToggle", sessionBody(screenId));
    }

    public CompletableFuture<RelayScreenMutationResult> pushSeekSessionAsync(class_310 client, String screenId, long positionMillis) {
        JsonObject body = sessionBody(screenId);
        body.addProperty("positionMillis", positionMillis);
        return mutate(client, "seek", body);
    }

    public CompletableFuture<RelayScreenMutationResult> pushStopSessionAsync(class_310 client, String screenId) {
        return mutate(client, "stop", screenBody(screenId));
    }

    public CompletableFuture<RelayScreenMutationResult> grantScreenPermissionsAsync(
        class_310 client,
        String screenId,
        RelayParticipant participant,
        Set<ScreenPermission> permissions
    ) {
        JsonObject body = screenBody(screenId);
        body.add("participant", GSON.toJsonTree(participant));
        // The permission set becomes a JSON array of constant names.
        body.add("permissions", GSON.toJsonTree(permissions));
        return mutate(client, "grant", body);
    }

    public CompletableFuture<RelayScreenMutationResult> revokeScreenAccessAsync(class_310 client, String screenId, String targetInstallId) {
        JsonObject body = screenBody(screenId);
        body.addProperty("targetInstallId", targetInstallId);
        return mutate(client, "revoke", body);
    }

    public CompletableFuture<RelayScreenMutationResult> kickScreenViewerAsync(class_310 client, String screenId, String targetInstallId) {
        JsonObject body = screenBody(screenId);
        body.addProperty("targetInstallId", targetInstallId);
        return mutate(client, "kick", body);
    }

    public CompletableFuture<List<RelayParticipant>> nearbyParticipantsAsync(class_310 client, String screenId) {
        return participants(client, "nearby", screenId);
    }

    public CompletableFuture<List<RelayParticipant>> screenViewersAsync(class_310 client, String screenId) {
        return participants(client, "viewers", screenId);
    }

    /**
     * The request runs on the pool and the future completes there. A reply without "success"
     * counts as a refusal, and a missing message becomes "". A failure thrown by call fails the
     * future with its CompletionException.
     */
    private CompletableFuture<RelayScreenMutationResult> mutate(class_310 client, String action, JsonObject body) {
        // The name is read here on the caller's thread, because the request runs on another
        // thread.
        rememberPlayer(client);
        return CompletableFuture.supplyAsync(() -> {
            JsonObject reply = call(action, body);
            // "screen" is parsed only when it is a JSON object; null or any other value gives an
            // empty Optional.
            Optional<RelayScreenDescriptor> screen = reply.has("screen") && reply.get("screen").isJsonObject()
                ? Optional.of(GSON.fromJson(reply.get("screen"), RelayScreenDescriptor.class))
                : Optional.empty();
            RelayScreenMutationResult result = new RelayScreenMutationResult(
                reply.has("success") && reply.get("success").getAsBoolean(),
                reply.has("message") ? reply.get("message").getAsString() : "",
                screen
            );
            if (result.success()) {
                // After a successful change the next loop pass polls, so the catalog shows the
                // change without waiting out the interval.
                invalidateScreenCatalog();
            }
            return result;
        }, requests);
    }

    /**
     * Lists cannot carry a refusal, so a refused lookup fails the future with the relay's message.
     */
    private CompletableFuture<List<RelayParticipant>> participants(class_310 client, String action, String screenId) {
        rememberPlayer(client);
        return CompletableFuture.supplyAsync(() -> {
            JsonObject reply = call(action, screenBody(screenId));
            // A missing "success" counts as a refusal, and a refusal without a message uses
            // "Refused by the relay.".
            if (!reply.has("success") || !reply.get("success").getAsBoolean()) {
                throw new CompletionException(new IllegalStateException(reply.has("message") ? reply.get("message").getAsString() : "Refused by the relay."));
            }
            List<RelayParticipant> participants = new ArrayList<>();
            if (reply.has("participants") && reply.get("participants").isJsonArray()) {
                for (JsonElement element : reply.getAsJsonArray("participants")) {
                    participants.add(GSON.fromJson(element, RelayParticipant.class));
                }
            }
            // Returns an unmodifiable copy.
            return List.copyOf(participants);
        }, requests);
    }

    /**
     * Sends one request and returns the reply object. Every reply carries the relay's clock, which
     * keeps the offset to the local clock current. Failures are thrown as CompletionException so
     * the cause reaches the panel.
     */
    private JsonObject call(String action, JsonObject body) {
        // Config is read on each call, so a changed relay URL or timeout applies to the next
        // request.
        SyncSettings sync = configManager.get().sync;
        URI base = relayBase(sync);
        // Both fields are written into the caller's object, overwriting any fields of the same
        // name.
        body.addProperty("installId", installId());
        body.addProperty("playerName", playerName);
        // The base always ends with "/", so resolve appends to it: a base path /relay/ gives
        // /relay/api/poll. Without the slash, resolve would replace the last segment.
        HttpRequest request = HttpRequest.newBuilder(base.resolve("api/" + action))
            .timeout(Duration.ofMillis(sync.relayRequestTimeoutMillis))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
            .build();
        try {
            long sentAt = System.currentTimeMillis();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            long receivedAt = System.currentTimeMillis();
            JsonElement parsed = JsonParser.parseString(response.body());
            if (!parsed.isJsonObject()) {
                throw new IOException("Relay sent an unreadable reply.");
            }
            JsonObject reply = parsed.getAsJsonObject();
            if (reply.has("serverTime")) {
                // The relay read its clock about halfway through the round trip.
                clockOffsetMillis = reply.get("serverTime").getAsLong() - (sentAt + receivedAt) / 2L;
            }
            // The offset is updated before the status check, and the status is checked after
            // parsing, so a refusal's message from the JSON body ends up in the error.
            if (response.statusCode() != 200) {
                throw new IOException("Relay answered HTTP " + response.statusCode()
                    + (reply.has("message") ? ": " + reply.get("message").getAsString() : "."));
            }
            return reply;
        } catch (IOException | JsonParseException | IllegalStateException exception) {
            // Every failure is wrapped in CompletionException, which fails the request futures and
            // which poll and the heartbeat code catch.
            throw new CompletionException(exception);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so that an interrupt from shutdownNow is not lost.
            Thread.currentThread().interrupt();
            throw new CompletionException(exception);
        }
    }

    /**
     * A trailing "/" is added before parsing. requireHttps is checked first, so an http URL
     * reports the HTTPS message. An empty setting becomes "/", which has no scheme and fails the
     * last check.
     */
    private static URI relayBase(SyncSettings sync) {
        String url = sync.relayBaseUrl == null ? "" : sync.relayBaseUrl.trim();
        URI uri;
        try {
            uri = URI.create(url.endsWith("/") ? url : url + "/");
        } catch (IllegalArgumentException exception) {
            throw new CompletionException(new IllegalStateException("Invalid relay URL: " + url));
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if (sync.requireHttps && !"https".equalsIgnoreCase(scheme)) {
            throw new CompletionException(new IllegalStateException("Relay URL must use HTTPS: " + url));
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            throw new CompletionException(new IllegalStateException("Invalid relay URL: " + url));
        }
        return uri;
    }

    /**
     * Records the player's name, dimension and position for heartbeats and wakes the poll loop.
     */
    private void touch(class_310 client) {
        rememberPlayer(client);
        if (client != null && client.field_1724 != null && client.field_1687 != null) {
            class_243 position = client.field_1724.method_33571();
            // Stored as one immutable record, so the poll thread never sees a dimension paired
            // with a position from another read.
            location = new PlayerLocation(ScreenCatalogSync.dimensionId(client), position.field_1352, position.field_1351, position.field_1350);
        }
        active = true;
        ensureLoop();
    }

    private void rememberPlayer(class_310 client) {
        if (client != null && client.field_1724 != null) {
            playerName = client.field_1724.method_5477().method_54160();
        }
    }

    private synchronized void ensureLoop() {
        // loopStarted is never reset, so the task is scheduled at most once per store, and not at
        // all after shutdown.
        if (loopStarted || scheduler.isShutdown()) {
            return;
        }
        loopStarted = true;
        // With a fixed delay, the 50 ms wait starts after each pass ends, so a slow request delays
        // the next pass instead of overlapping it.
        scheduler.scheduleWithFixedDelay(this::runLoop, 0L, LOOP_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the poll thread. The intervals are read on every pass, so a config reload applies at
     * once.
     */
    private void runLoop() {
        try {
            if (active) {
                pollAndBeat();
            }
        } catch (RuntimeException exception) {
            // A failed pass must not end the scheduled loop.
            ModConstants.LOGGER.warn("SybeMex relay update failed.", exception);
        }
    }

    private void pollAndBeat() {
        long now = System.currentTimeMillis();
        SyncSettings sync = configManager.get().sync;
        boolean pollDue;
        // The deadline is read and advanced under the lock, so a reset from
        // invalidateScreenCatalog is either seen in this pass or in the next one, never lost.
        synchronized (this) {
            pollDue = now >= nextPollAt;
            if (pollDue) {
                // The next deadline counts from the start of this pass: an interval of 1000 at now
                // 5000 gives 6000.
                nextPollAt = now + sync.relayPollIntervalMillis;
            }
        }
        if (pollDue) {
            poll();
        }
        // location is read once into a local, so a clear() during the pass cannot null it between
        // the check and the body.
        PlayerLocation current = location;
        if (current != null && now >= nextHeartbeatAt) {
            // The deadline is advanced before the call, so a failed heartbeat waits a full
            // interval instead of retrying every 50 ms.
            nextHeartbeatAt = now + sync.relayHeartbeatIntervalMillis;
            JsonObject body = new JsonObject();
            body.addProperty("dimensionId", current.dimensionId());
            body.addProperty("x", current.x());
            body.addProperty("y", current.y());
            body.addProperty("z", current.z());
            try {
                call("heartbeat", body);
            } catch (CompletionException exception) {
                ModConstants.LOGGER.debug("SybeMex relay heartbeat failed.", exception);
            }
        }
    }

    /**
     * One request returns the install's catalog and the sessions of its screens. Session start
     * times are moved onto the local clock here.
     */
    private void poll() {
        // The generation is captured before the request, so a clear() during the request can be
        // detected afterwards.
        int pollGeneration = generation;
        try {
            JsonObject reply = call("poll", new JsonObject());
            List<RelayScreenDescriptor> polledScreens = new ArrayList<>();
            if (reply.has("screens") && reply.get("screens").isJsonArray()) {
                for (JsonElement element : reply.getAsJsonArray("screens")) {
                    polledScreens.add(GSON.fromJson(element, RelayScreenDescriptor.class));
                }
            }
            Map<String, SharedScreenSession> polledSessions = new HashMap<>();
            JsonArray sessionArray = reply.has("sessions") && reply.get("sessions").isJsonArray() ? reply.getAsJsonArray("sessions") : new JsonArray();
            // call has just updated the offset from this same reply, so start times use the
            // freshest estimate.
            long offset = clockOffsetMillis;
            for (JsonElement element : sessionArray) {
                SharedScreenSession session = GSON.fromJson(element, SharedScreenSession.class);
                // A relay start of 10000 with an offset of 4000 becomes a local 6000. When two
                // sessions share a screenId, the later one wins.
                polledSessions.put(session.screenId(), session.withStartAt(session.startAtMillis() - offset));
            }
            // The result is kept only if no clear() ran since the request started and the store is
            // still active.
            if (pollGeneration == generation && active) {
                screens = List.copyOf(polledScreens);
                sessions = Map.copyOf(polledSessions);
            }
            // A success resets the flag, so the next outage is logged again.
            pollFailing = false;
        } catch (CompletionException | JsonParseException exception) {
            // The last catalog stays in place; the failure is logged once per outage.
            if (!pollFailing) {
                pollFailing = true;
                ModConstants.LOGGER.warn("SybeMex relay poll failed: {}", exception.getCause() == null ? exception : exception.getCause().toString());
            }
        }
    }

    private static JsonObject screenBody(String screenId) {
        JsonObject body = new JsonObject();
        body.addProperty("screenId", screenId);
        return body;
    }

    private JsonObject sessionBody(String screenId) {
        JsonObject body = screenBody(screenId);
        // The configured lead time is sent as leadMillis with each session command that uses this
        // body.
        body.addProperty("leadMillis", configManager.get().sync.relaySessionStartLeadMillis);
        return body;
    }

    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            // Threads are numbered per factory: "SybeMex Relay 1", "SybeMex Relay 2", and so on.
            Thread thread = new Thread(runnable, name + " " + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Written by touch on the client thread and read by the poll thread.
     */
    private record PlayerLocation(String dimensionId, double x, double y, double z) {
    }
}
