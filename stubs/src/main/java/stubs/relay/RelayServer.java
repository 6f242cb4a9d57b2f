// Stands in for the SybeMex relay service: JSON over HTTP (POST /api/<action>, the actions the mod's
// RelaySessionStore sends) on 127.0.0.1, all state in memory (screens, codes, viewers, grants, kicks,
// sessions, heartbeats).
package stubs.relay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RelayServer {
    static final long KICK_MILLIS = 5 * 60_000L, HEARTBEAT_MAX_AGE_MILLIS = 30_000L, MAX_LEAD_MILLIS = 10_000L;
    static final double NEARBY_BLOCKS = 48.0;
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final List<String> FACES = List.of("DOWN", "UP", "NORTH", "SOUTH", "WEST", "EAST");
    private static final List<String> CROP_MODES = List.of("FIT", "CROP", "STRETCH");
    private static final List<String> PERMISSIONS = List.of("CONTROL", "MANAGE");
    private static final String NO_CONTROL = "You do not have control access for this screen.";
    private static final String NO_MANAGE = "Only the owner can manage this screen.";

    private static final class Screen {
        String id, name, dimension, cropMode, owner, ownerName, code;
        JsonObject region;
        int rotation;
        double volume = 1.0;
        boolean spatial = true, global;
        final Set<String> viewers = new LinkedHashSet<>();
        final Map<String, Grant> grants = new LinkedHashMap<>();
        final Map<String, Long> barredUntil = new HashMap<>();
    }

    private record Grant(String playerName, List<String> permissions) { }

    private static final class Session {
        String source, mode;
        long revision, startAt, position;
        boolean paused;
    }

    private static final class Install {
        String name = "", dimension;
        double x, y, z;
        long heartbeatAt = Long.MIN_VALUE;
    }

    /** Thrown for malformed requests: HTTP 400. */
    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message, null, false, false); }
    }

    private final Object state = new Object();
    private final Map<String, Screen> screens = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> revisions = new HashMap<>();
    private final Map<String, Install> installs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;

    private RelayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "relay-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    public static RelayServer start(int port) {
        try {
            return new RelayServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Relay could not listen on port " + port + ": " + e.getMessage(), e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        RelayServer relay = start(args.length > 0 ? Integer.parseInt(args[0].trim()) : 8787);
        System.out.println("Relay listening on " + relay.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis();
        int code = 200;
        JsonObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) throw new BadRequest("Use POST.");
            if (!path.startsWith("/api/")) throw new BadRequest("Unknown action: " + path);
            JsonObject body;
            try {
                JsonElement parsed = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) throw new BadRequest("The request body must be a JSON object.");
                body = parsed.getAsJsonObject();
            } catch (RuntimeException e) {
                throw e instanceof BadRequest b ? b : new BadRequest("Unreadable JSON: " + e.getMessage());
            }
            synchronized (state) {
                reply = handle(path.substring("/api/".length()), body, now);
            }
        } catch (BadRequest e) {
            code = 400;
            reply = result(false, e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            reply = result(false, "Relay error: " + e);
        }
        reply.addProperty("serverTime", now);
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return o;
    }

    private JsonObject ok(String message, Screen screen, String asker, long now) {
        JsonObject o = result(true, message);
        if (screen != null) o.add("screen", descriptor(screen, asker, now));
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    private static double num(JsonObject o, String key, double fallback) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
        } catch (RuntimeException e) {
            throw new BadRequest("'" + key + "' must be a number.");
        }
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsBoolean();
    }

    // ---- actions ----

    private JsonObject handle(String action, JsonObject body, long now) {
        String me = str(body, "installId");
        if (blank(me)) throw new BadRequest("installId is required.");
        Install install = installs.computeIfAbsent(me, k -> new Install());
        if (!blank(str(body, "playerName"))) install.name = str(body, "playerName");
        switch (action) {
            case "poll": return poll(me, now);
            case "heartbeat": {
                install.dimension = str(body, "dimensionId");
                install.x = num(body, "x", 0);
                install.y = num(body, "y", 0);
                install.z = num(body, "z", 0);
                install.heartbeatAt = now;
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                return o;
            }
            case "create": return create(me, install, body, now);
            case "activate": return activate(me, body, now);
            default: break;
        }
        List<String> known = List.of("deactivate", "update", "rotateCode", "delete", "grant", "revoke", "kick",
            "play", "pauseToggle", "seek", "stop", "nearby", "viewers");
        if (!known.contains(action)) throw new BadRequest("Unknown action: " + action);
        Screen s = screens.get(str(body, "screenId"));
        if (s == null) return result(false, "Unknown screen.");
        boolean owner = s.owner.equals(me);
        switch (action) {
            case "deactivate":
                if (owner) return result(false, "Owners delete screens instead.");
                if (!s.viewers.remove(me)) return result(false, "You have not activated this screen.");
                return ok("Removed screen '" + s.name + "'.", null, me, now);
            case "delete":
                if (!owner) return result(false, NO_MANAGE);
                screens.remove(s.id);
                sessions.remove(s.id);
                revisions.remove(s.id);
                return ok("Deleted screen '" + s.name + "'.", null, me, now);
            case "play": case "pauseToggle": case "seek": case "stop":
                if (!canControl(s, me)) return result(false, NO_CONTROL);
                return session(action, s, body, now);
            default:
                if (!canManage(s, me)) return result(false, NO_MANAGE);
                return manage(action, s, me, body, now);
        }
    }

    private JsonObject poll(String me, long now) {
        JsonArray list = new JsonArray(), active = new JsonArray();
        for (Screen s : screens.values()) {
            if (!(s.owner.equals(me) || s.viewers.contains(me) || s.grants.containsKey(me) || s.global)) continue;
            list.add(descriptor(s, me, now));
            Session session = sessions.get(s.id);
            if (session != null) active.add(sessionJson(s.id, session));
        }
        JsonObject o = new JsonObject();
        o.add("screens", list);
        o.add("sessions", active);
        return o;
    }

    private JsonObject create(String me, Install install, JsonObject body, long now) {
        String name = str(body, "displayName");
        if (blank(name)) return result(false, "Screen name is required.");
        JsonElement region = body.get("region");
        String dimension = str(body, "dimensionId");
        if (region == null || !region.isJsonObject() || blank(dimension)) return result(false, "A region and a dimension are required.");
        String crop = blank(str(body, "cropMode")) ? "FIT" : str(body, "cropMode").trim().toUpperCase(Locale.ROOT);
        if (!CROP_MODES.contains(crop)) return result(false, "Unknown crop mode.");
        Screen s = new Screen();
        s.id = UUID.randomUUID().toString();
        s.name = name.trim();
        s.dimension = dimension;
        s.region = region.getAsJsonObject().deepCopy();
        s.cropMode = crop;
        s.rotation = quarterTurns(num(body, "displayRotationDegrees", 0));
        s.owner = me;
        s.ownerName = install.name;
        s.code = newCode();
        screens.put(s.id, s);
        return ok("Created screen '" + s.name + "'.", s, me, now);
    }

    private JsonObject activate(String me, JsonObject body, long now) {
        String code = str(body, "code");
        code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        Screen s = null;
        for (Screen candidate : screens.values()) if (!code.isEmpty() && candidate.code.equals(code)) s = candidate;
        if (s == null) return result(false, "Unknown activation code.");
        if (s.owner.equals(me)) return result(false, "You already own this screen.");
        if (barred(s, me, now)) return result(false, "You were removed from this screen. Try again later.");
        s.viewers.add(me);
        return ok("Activated screen '" + s.name + "'.", s, me, now);
    }

    private JsonObject manage(String action, Screen s, String me, JsonObject body, long now) {
        switch (action) {
            case "update": {
                String name = str(body, "displayName");
                if (blank(name)) return result(false, "Screen name is required.");
                String facing = str(body, "facing");
                if (facing != null) {
                    facing = facing.trim().toUpperCase(Locale.ROOT);
                    if (!FACES.contains(facing) || axis(facing) != axis(str(s.region, "surfaceFace"))) {
                        return result(false, "Facing must be parallel to the selected surface.");
                    }
                }
                String crop = str(body, "cropMode");
                if (crop != null && !CROP_MODES.contains(crop.trim().toUpperCase(Locale.ROOT))) return result(false, "Unknown crop mode.");
                s.name = name.trim();
                if (facing != null) s.region.addProperty("facing", facing);
                if (crop != null) s.cropMode = crop.trim().toUpperCase(Locale.ROOT);
                s.rotation = quarterTurns(num(body, "displayRotationDegrees", s.rotation));
                s.volume = Math.max(0, Math.min(1, num(body, "volume", s.volume)));
                s.spatial = bool(body, "spatialAudioEnabled", s.spatial);
                return ok("Saved settings for '" + s.name + "'.", s, me, now);
            }
            case "rotateCode":
                s.code = newCode();
                return ok("Activation code rotated.", s, me, now);
            case "grant": {
                JsonElement p = body.get("participant");
                String target = p != null && p.isJsonObject() ? str(p.getAsJsonObject(), "installId") : null;
                if (blank(target)) return result(false, "A participant is required.");
                if (target.equals(s.owner)) return result(false, "The owner already has full access.");
                List<String> perms = new ArrayList<>();
                JsonElement given = body.get("permissions");
                if (given != null && given.isJsonArray()) {
                    for (JsonElement e : given.getAsJsonArray()) {
                        String perm = e.getAsString().trim().toUpperCase(Locale.ROOT);
                        if (!PERMISSIONS.contains(perm)) return result(false, "Unknown permission: " + e.getAsString());
                        if (!perms.contains(perm)) perms.add(perm);
                    }
                }
                if (perms.isEmpty()) return result(false, "Choose at least one permission.");
                String name = str(p.getAsJsonObject(), "playerName");
                if (blank(name)) name = installs.containsKey(target) && !installs.get(target).name.isEmpty() ? installs.get(target).name : target;
                s.grants.put(target, new Grant(name, List.copyOf(perms)));
                return ok("Granted access to " + name + ".", s, me, now);
            }
            case "revoke":
                if (s.grants.remove(String.valueOf(str(body, "targetInstallId"))) == null) return result(false, "No grant for that player.");
                return ok("Revoked access.", s, me, now);
            case "kick": {
                String target = str(body, "targetInstallId");
                if (blank(target)) return result(false, "A target install is required.");
                if (target.equals(s.owner)) return result(false, "The owner cannot be removed.");
                s.viewers.remove(target);
                s.barredUntil.put(target, now + KICK_MILLIS);
                return ok("Removed viewer.", s, me, now);
            }
            case "nearby": {
                double[] c = centre(s.region);
                JsonArray out = new JsonArray();
                installs.forEach((id, i) -> {
                    if (i.heartbeatAt == Long.MIN_VALUE || now - i.heartbeatAt > HEARTBEAT_MAX_AGE_MILLIS) return;
                    if (!s.dimension.equals(i.dimension)) return;
                    double dx = i.x - c[0], dy = i.y - c[1], dz = i.z - c[2];
                    if (dx * dx + dy * dy + dz * dz <= NEARBY_BLOCKS * NEARBY_BLOCKS) out.add(participant(id, i.name));
                });
                return participants(out);
            }
            default: { // viewers
                JsonArray out = new JsonArray();
                for (String id : s.viewers) out.add(participant(id, installs.containsKey(id) ? installs.get(id).name : ""));
                return participants(out);
            }
        }
    }

    private JsonObject session(String action, Screen s, JsonObject body, long now) {
        Session session = sessions.get(s.id);
        long lead = (long) Math.max(0, Math.min(MAX_LEAD_MILLIS, num(body, "leadMillis", 0)));
        if (action.equals("play")) {
            String source = str(body, "source");
            if (blank(source)) return result(false, "Source is required.");
            session = new Session();
            session.source = source.trim();
            session.mode = blank(str(body, "mode")) ? "AUTO" : str(body, "mode");
            session.revision = revisions.merge(s.id, 1L, Long::sum);
            session.startAt = now + lead;
            sessions.put(s.id, session);
            return result(true, "Playing.");
        }
        if (session == null) return result(false, "Nothing is playing.");
        switch (action) {
            case "pauseToggle":
                if (!session.paused) {
                    session.position += Math.max(0, now - session.startAt);
                    session.startAt = now;
                    session.paused = true;
                    return result(true, "Paused.");
                }
                session.startAt = now + lead;
                session.paused = false;
                return result(true, "Resumed.");
            case "seek":
                session.position = (long) Math.max(0, num(body, "positionMillis", 0));
                session.startAt = now + lead;
                session.revision = revisions.merge(s.id, 1L, Long::sum);
                return result(true, "Seeked.");
            default: // stop
                sessions.remove(s.id);
                return result(true, "Stopped.");
        }
    }

    // ---- rules and shapes ----

    private static boolean canControl(Screen s, String who) {
        Grant g = s.grants.get(who);
        return s.owner.equals(who) || g != null && (g.permissions().contains("CONTROL") || g.permissions().contains("MANAGE"));
    }

    private static boolean canManage(Screen s, String who) {
        Grant g = s.grants.get(who);
        return s.owner.equals(who) || g != null && g.permissions().contains("MANAGE");
    }

    private static boolean barred(Screen s, String who, long now) {
        Long until = s.barredUntil.get(who);
        if (until != null && until <= now) s.barredUntil.remove(who);
        return !s.owner.equals(who) && until != null && until > now;
    }

    private JsonObject descriptor(Screen s, String who, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("screenId", s.id);
        o.addProperty("displayName", s.name);
        o.addProperty("dimensionId", s.dimension);
        o.add("region", s.region.deepCopy());
        o.addProperty("cropMode", s.cropMode);
        o.addProperty("displayRotationDegrees", s.rotation);
        o.addProperty("volume", s.volume);
        o.addProperty("spatialAudioEnabled", s.spatial);
        o.addProperty("ownerInstallId", s.owner);
        Install ownerInstall = installs.get(s.owner);
        o.addProperty("ownerPlayerName", ownerInstall != null && !ownerInstall.name.isEmpty() ? ownerInstall.name : s.ownerName);
        o.addProperty("globalScreen", s.global);
        o.addProperty("canView", !barred(s, who, now));
        o.addProperty("canControl", canControl(s, who));
        o.addProperty("canManage", canManage(s, who));
        o.addProperty("activationCode", s.owner.equals(who) ? s.code : "");
        JsonArray grants = new JsonArray();
        s.grants.forEach((id, g) -> {
            JsonObject grant = participant(id, g.playerName());
            JsonArray perms = new JsonArray();
            g.permissions().forEach(perms::add);
            grant.add("permissions", perms);
            grants.add(grant);
        });
        o.add("grants", grants);
        return o;
    }

    private static JsonObject sessionJson(String screenId, Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("screenId", screenId);
        o.addProperty("rawSource", s.source);
        o.addProperty("mode", s.mode);
        o.addProperty("revision", s.revision);
        o.addProperty("startAtMillis", s.startAt);
        o.addProperty("positionMillis", s.position);
        o.addProperty("paused", s.paused);
        o.addProperty("playing", true);
        return o;
    }

    private static JsonObject participant(String installId, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("installId", installId);
        o.addProperty("playerName", name);
        return o;
    }

    private static JsonObject participants(JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("participants", list);
        return o;
    }

    private String newCode() {
        while (true) {
            StringBuilder b = new StringBuilder(6);
            for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            String code = b.toString();
            if (screens.values().stream().noneMatch(s -> code.equals(s.code))) return code;
        }
    }

    private static int quarterTurns(double degrees) {
        int d = Math.floorMod((int) Math.round(degrees), 360);
        return d == 90 || d == 180 || d == 270 ? d : 0;
    }

    /** 0 = X, 1 = Y, 2 = Z, -1 unknown. */
    private static int axis(String face) {
        if (face == null) return -1;
        switch (face.trim().toUpperCase(Locale.ROOT)) {
            case "WEST": case "EAST": return 0;
            case "DOWN": case "UP": return 1;
            case "NORTH": case "SOUTH": return 2;
            default: return -1;
        }
    }

    /** Centre of the block box spanned by the region's two corners. */
    private static double[] centre(JsonObject region) {
        double[] c = new double[3];
        JsonElement a = region.get("firstCorner"), b = region.get("secondCorner");
        if (a == null || b == null || !a.isJsonObject() || !b.isJsonObject()) return c;
        String[] keys = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) {
            double p = num(a.getAsJsonObject(), keys[i], 0), q = num(b.getAsJsonObject(), keys[i], 0);
            c[i] = (Math.min(p, q) + Math.max(p, q) + 1) / 2.0;
        }
        return c;
    }
}
