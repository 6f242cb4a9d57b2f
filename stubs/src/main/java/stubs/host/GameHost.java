/**
 * The host example: plays the game's part for the client mods whose fabric.mod.json is on the
 * classpath. It starts their client entrypoints, applies their world-render TAIL mixins, registers
 * their client commands, opens a GLFW window (no client API; run it under Xvfb) whose mouse and keys
 * reach the open screen and the key bindings, runs 20 ticks a second with frames in between, and
 * takes typed commands on stdin (see {@link #run(String)}). The game directory is the working
 * directory; everything is reported on stdout.
 */
package stubs.host;

import static org.lwjgl.glfw.GLFW.*;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class GameHost {
    private static final int WIDTH = 960, HEIGHT = 600;
    /**
     * Ticks match Minecraft's 20 a second, but frames are capped at 25 a second, unlike the game,
     * whose frame rate follows its own limit setting.
     */
    private static final long TICK_NANOS = 50_000_000L, FRAME_NANOS = 40_000_000L;
    private static final String RENDER_METHOD = "method_22710";

    private final class_310 client = class_310.method_1551();
    private final String playerName;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final List<Runnable> worldRenderTail = new ArrayList<>();
    private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final Set<String> reportedErrors = new HashSet<>();
    private final FabricClientCommandSource commandSource = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(class_2561 message) { System.out.println("[feedback] " + message.method_54160()); }

        @Override
        public void sendError(class_2561 message) { System.out.println("[error] " + message.method_54160()); }
    };
    private long window;
    private double mouseX, mouseY;
    private long lastTick, waitUntil;
    private BufferedImage lastGui;

    private GameHost(String playerName) {
        this.playerName = playerName;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true"); // the GUI is painted into images, never shown by AWT
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        String name = args.length > 0 ? args[0] : System.getProperty("sybemex.player", "Player");
        new GameHost(name).start();
    }

    private void start() throws Exception {
        System.out.println("SybeMex Host: game dir " + FabricLoader.getInstance().getGameDir() + ", player " + playerName);
        openWindow();
        List<JsonObject> mods = FabricLoader.getInstance().modMetadata();
        for (JsonObject mod : mods) applyMixins(mod);
        for (JsonObject mod : mods) initialize(mod);
        // Fabric hands registration a CommandRegistryAccess; here it is null, so a command that
        // reads it while registering gets null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        Thread reader = new Thread(this::readStdin, "host stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Host ready. Commands: join leave pos look block fill sneak hold aim use useair /... key frame widgets screenshot title js clipboard textures wait quit");
        loop();
    }

    // ---- start-up ----

    private void openWindow() {
        glfwSetErrorCallback((code, description) -> System.out.println("[glfw] error " + code + ": " + GLFWErrorCallback.getDescription(description)));
        if (System.getenv("DISPLAY") != null) glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_X11); // Xvfb, no Wayland probing
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start: is there a display? Run the host under xvfb-run.");
        glfwDefaultWindowHints();
        // No OpenGL context is made, unlike Minecraft's window; this window only gathers input,
        // and the GUI is painted into images.
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        window = glfwCreateWindow(WIDTH, HEIGHT, "SybeMex Host", 0, 0);
        if (window == 0) throw new IllegalStateException("GLFW could not create the window.");
        client.method_22683().set(window, WIDTH, HEIGHT);
        glfwSetInputMode(window, GLFW_STICKY_MOUSE_BUTTONS, GLFW_TRUE);
        glfwSetCursorPosCallback(window, (w, x, y) -> { mouseX = x; mouseY = y; });
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> guarded(() -> {
            if (action != GLFW_PRESS) return;
            // Left clicks in the world do nothing here, while Minecraft attacks or breaks with
            // them; a right click runs use.
            if (client.field_1755 != null) client.field_1755.method_25402(mouseX, mouseY, button);
            else if (button == GLFW_MOUSE_BUTTON_RIGHT) use(); // right-click in the world
        }));
        glfwSetScrollCallback(window, (w, dx, dy) -> guarded(() -> {
            if (client.field_1755 != null) client.field_1755.method_25401(mouseX, mouseY, dx, dy);
        }));
        glfwSetCharCallback(window, (w, codepoint) -> guarded(() -> {
            for (char c : Character.toChars(codepoint)) if (client.field_1755 != null) client.field_1755.method_25400(c, 0);
        }));
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> guarded(() -> {
            if (action == GLFW_RELEASE) return;
            // Without a screen, a key-down presses every binding on that code, and the host sends
            // no release, whereas Minecraft tracks whether a bound key is held.
            if (client.field_1755 != null) client.field_1755.method_25404(key, scancode, mods);
            else if (action == GLFW_PRESS) KeyBindingHelper.bindings().stream().filter(b -> b.getCode() == key).forEach(class_304::press);
        }));
        glfwSetWindowSizeCallback(window, (w, width, height) -> guarded(() -> {
            client.method_22683().set(window, width, height);
            // Minecraft inits screens with the GUI-scaled size; the host passes window pixels, so
            // the GUI scale is always one.
            if (client.field_1755 != null) client.field_1755.method_25423(client, width, height);
        }));
        glfwFocusWindow(window);
    }

    /** Starts a mod's client entrypoints. */
    private void initialize(JsonObject mod) throws ReflectiveOperationException {
        JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
        if (!entrypoints.has("client")) return;
        for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
            String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            System.out.println("Starting mod " + mod.get("id").getAsString() + ": " + className);
            ((ClientModInitializer) newInstance(Class.forName(className))).onInitializeClient();
        }
    }

    /**
     * The Mixin runtime's part for the one injection point the host models: every @Inject handler
     * at TAIL of the world renderer's render method, in a mixin that targets class_761, runs after
     * each world render.
     */
    private void applyMixins(JsonObject mod) throws Exception {
        if (!mod.has("mixins")) return;
        for (JsonElement entry : mod.getAsJsonArray("mixins")) {
            String configName = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
            JsonObject config;
            try (InputStream in = resource(configName)) {
                config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String pkg = config.get("package").getAsString();
            for (String list : new String[] {"mixins", "client"}) {
                if (!config.has(list)) continue;
                for (JsonElement name : config.getAsJsonArray(list)) {
                    String className = pkg + "." + name.getAsString();
                    if (mixinTargets(className).contains(class_761.class.getName())) hookWorldRender(className);
                }
            }
        }
    }

    /** The classes a mixin's @Mixin names (the annotation is not kept at run time, so read the class file). */
    private static List<String> mixinTargets(String className) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = resource(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        List<AnnotationNode> annotations = new ArrayList<>();
        if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
        if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
        for (AnnotationNode annotation : annotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || annotation.values == null) continue;
            for (int i = 1; i < annotation.values.size(); i += 2) {
                for (Object value : (List<?>) annotation.values.get(i)) {
                    targets.add(value instanceof Type type ? type.getClassName() : value.toString().replace('/', '.'));
                }
            }
        }
        return targets;
    }

    private void hookWorldRender(String className) throws ReflectiveOperationException {
        Class<?> mixin = Class.forName(className);
        Object instance = null;
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null || !List.of(inject.method()).stream().anyMatch(m -> m.equals(RENDER_METHOD) || m.startsWith(RENDER_METHOD + "("))
                    || !List.of(inject.at()).stream().map(At::value).anyMatch("TAIL"::equals)) continue;
            // The Mixin runtime also accepts handlers that take the target method's arguments
            // before CallbackInfo, or that capture locals; the host skips those.
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != CallbackInfo.class) {
                System.out.println("Mixin handler " + className + "." + method.getName() + " needs other arguments; skipped.");
                continue;
            }
            // One shared instance of the mixin class receives every call; under Mixin the handler
            // is merged into the world renderer, so this would be that renderer.
            if (instance == null) instance = newInstance(mixin);
            method.setAccessible(true);
            Object target = instance;
            worldRenderTail.add(() -> {
                try {
                    method.invoke(target, new CallbackInfo(RENDER_METHOD, false));
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            System.out.println("Mixin " + className + "." + method.getName() + " runs at TAIL of class_761." + RENDER_METHOD);
        }
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static InputStream resource(String name) {
        InputStream in = GameHost.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("Not on the classpath: " + name);
        return in;
    }

    // ---- main loop ----

    private void readStdin() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) if (!line.isBlank()) commands.add(line.strip());
        } catch (Exception e) {
            System.out.println("[host] stdin closed: " + e);
        }
        // EOF does not quit: only the quit command does.
    }

    private void loop() {
        long nextFrame = System.nanoTime();
        lastTick = nextFrame;
        while (true) {
            glfwWaitEventsTimeout(0.005);
            client.runTasks();
            while (System.currentTimeMillis() >= waitUntil && !commands.isEmpty()) {
                String line = commands.poll();
                System.out.println("> " + line);
                try {
                    run(line);
                } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
                    System.out.println("[host] error: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            long now = System.nanoTime();
            if (now - lastTick >= TICK_NANOS) {
                // The host runs one tick per loop pass and drops the backlog after a second of
                // lag, while Minecraft runs up to ten ticks per frame.
                lastTick = now - lastTick > 20 * TICK_NANOS ? now : lastTick + TICK_NANOS;
                guarded(this::tick);
            }
            if (now >= nextFrame) {
                nextFrame = now + FRAME_NANOS;
                guarded(() -> frame(Math.min(1f, (now - lastTick) / (float) TICK_NANOS)));
            }
            if (glfwWindowShouldClose(window)) quit();
        }
    }

    private void tick() {
        if (client.field_1755 != null) client.field_1755.method_25393();
        if (client.field_1724 != null) client.field_1724.field_6012++;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    private void frame(float delta) {
        class_4597.class_4598 record = client.method_22940().method_23000();
        record.clearFrame();
        if (client.field_1687 != null && client.field_1724 != null) {
            client.field_1773.method_19418().update(client.field_1724.method_33571());
            client.field_1769.method_22710();
            worldRenderTail.forEach(this::guarded);
        }
        if (client.field_1755 != null) {
            class_1041 size = client.method_22683();
            // Each frame paints the open screen into a new image of the window's size instead of
            // drawing it on the GPU.
            class_332 context = new class_332(new BufferedImage(size.width(), size.height(), BufferedImage.TYPE_INT_ARGB));
            context.method_25294(0, 0, size.width(), size.height(), 0xFF23303A); // the world behind the GUI
            client.field_1755.method_25394(context, (int) mouseX, (int) mouseY, delta);
            lastGui = context.image();
        }
    }

    /** Runs a piece of the game; a failure is reported once (by its text) instead of stopping the host. */
    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            if (reportedErrors.add(String.valueOf(e))) {
                System.out.println("[host] " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    // ---- typed commands ----

    private void run(String line) throws Exception {
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), commandSource);
            } catch (CommandSyntaxException e) {
                commandSource.sendError(class_2561.method_43470(e.getMessage()));
            }
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> join(a[1].contains(":") ? a[1] : "minecraft:" + a[1]);
            case "leave" -> leave();
            case "pos" -> player().setPos(new class_243(d(a[1]), d(a[2]), d(a[3])));
            case "look" -> player().setLook((float) d(a[1]), (float) d(a[2]));
            case "block" -> fill(a[1], a[2], a[3], a[1], a[2], a[3]);
            case "fill" -> fill(a[1], a[2], a[3], a[4], a[5], a[6]);
            case "sneak" -> player().setSneaking(a[1].equals("on"));
            case "hold" -> {
                class_1799 stack = a[1].equals("none") ? class_1799.field_8037
                        : new class_1799(a[1].equals("field_8894") ? class_1802.field_8894 : new class_1792(a[1]));
                player().setStack(class_1268.field_5808, stack);
                System.out.println("holding " + stack);
            }
            case "aim" -> aim(a);
            case "use" -> use();
            case "useair" -> System.out.println("[use] item -> " + UseItemCallback.EVENT.invoker().interact(player(), world(), class_1268.field_5808));
            case "key" -> {
                class_304 binding = KeyBindingHelper.bindings().stream().filter(b -> b.getTranslationKey().equals(a[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no key binding " + a[1]));
                binding.press();
                System.out.println("pressed " + a[1]);
            }
            case "frame" -> printFrame();
            case "widgets" -> printWidgets();
            case "screenshot" -> {
                if (lastGui == null) throw new IllegalStateException("no GUI has been drawn yet");
                File file = new File(a[1]).getAbsoluteFile();
                ImageIO.write(lastGui, "png", file);
                System.out.println("saved " + file);
            }
            case "title" -> {
                String title = line.substring(line.indexOf(' ') + 1);
                List<MCEFBrowser> browsers = MCEF.browsers();
                browsers.forEach(b -> b.fireTitle(title));
                System.out.println("title sent to " + browsers.size() + " browser(s)");
            }
            case "js" -> {
                for (MCEFBrowser b : MCEF.browsers()) {
                    System.out.println("browser " + b.getIdentifier() + " " + b.getURL() + "\n  last script: " + b.lastScript());
                }
                System.out.println(MCEF.browsers().size() + " browser(s)");
            }
            case "clipboard" -> System.out.println("clipboard: " + client.field_1774.method_1460());
            case "textures" -> {
                Map<class_2960, class_1043> textures = client.method_1531().textures();
                textures.forEach((id, t) -> System.out.println(id + " \"" + t.label() + "\" " + t.image().width() + "x" + t.image().height()
                        + (t.isUploaded() ? " uploaded" : "")));
                System.out.println(textures.size() + " texture(s)");
            }
            case "wait" -> waitUntil = System.currentTimeMillis() + Long.parseLong(a[1]);
            case "quit" -> quit();
            default -> throw new IllegalArgumentException("unknown command: " + a[0]);
        }
    }

    private void join(String dimension) {
        int colon = dimension.indexOf(':');
        client.field_1687 = new class_638(class_2960.method_60655(dimension.substring(0, colon), dimension.substring(colon + 1)));
        class_746 player = new class_746(playerName);
        player.setPos(new class_243(0.5, 64, 0.5));
        client.field_1724 = player;
        client.field_1765 = null;
        if (client.field_1755 == null) client.field_1729.method_1612();
        System.out.println("joined " + dimension + " as " + playerName + " at 0.5 64 0.5 looking south");
    }

    private void leave() {
        // Fabric passes the connection's ClientPlayNetworkHandler along with the client; the
        // handler is null here.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1765 = null;
        client.method_1507(null);
        System.out.println("left the world");
    }

    private void fill(String... c) {
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) v[i] = Integer.parseInt(c[i]);
        long count = (long) (Math.abs(v[3] - v[0]) + 1) * (Math.abs(v[4] - v[1]) + 1) * (Math.abs(v[5] - v[2]) + 1);
        if (count > 1_000_000) throw new IllegalArgumentException("too many blocks: " + count);
        for (int x = Math.min(v[0], v[3]); x <= Math.max(v[0], v[3]); x++)
            for (int y = Math.min(v[1], v[4]); y <= Math.max(v[1], v[4]); y++)
                for (int z = Math.min(v[2], v[5]); z <= Math.max(v[2], v[5]); z++) world().setBlock(x, y, z, true);
        System.out.println("placed " + count + " block(s)");
    }

    private void aim(String[] a) {
        if (a[1].equals("none")) {
            client.field_1765 = null;
            System.out.println("aiming at nothing");
            return;
        }
        class_2338 pos = new class_2338(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        class_2350 side = class_2350.valueOf(a[4].toUpperCase(Locale.ROOT));
        class_243 hit = new class_243(pos.method_10263() + 0.5 + side.dx * 0.5, pos.method_10264() + 0.5 + side.dy * 0.5,
                pos.method_10260() + 0.5 + side.dz * 0.5);
        client.field_1765 = new class_3965(hit, side, pos, false);
        System.out.println("aiming at " + client.field_1765);
    }

    /** Right-click as the game does it: the targeted block first, then the held item if that passed. */
    private void use() {
        class_746 player = player();
        // Only the main hand is tried; Minecraft goes on to the off hand when nothing was accepted
        // for the main hand.
        if (client.field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332) {
            class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, world(), class_1268.field_5808, hit);
            System.out.println("[use] block " + hit.method_17777() + " " + hit.method_17780() + " -> " + result);
            if (result != class_1269.field_5811 || player.method_6047().isEmpty()) return;
        }
        // Unlike Minecraft, which skips item use with an empty hand, this fires UseItemCallback
        // even when the main hand is empty and no block was targeted.
        System.out.println("[use] item -> " + UseItemCallback.EVENT.invoker().interact(player, world(), class_1268.field_5808));
    }

    private void printFrame() {
        class_4597.class_4598 record = client.method_22940().method_23000();
        class_243 cam = client.field_1773.method_19418().method_19326();
        List<class_4597.class_4598.Quad> quads = record.quads();
        List<class_4597.class_4598.Text> texts = record.texts();
        System.out.println("frame: " + quads.size() + " quad(s), " + texts.size() + " text(s), camera " + xyz(cam.field_1352, cam.field_1351, cam.field_1350));
        for (class_4597.class_4598.Quad quad : quads) {
            StringBuilder out = new StringBuilder("quad " + quad.texture());
            for (class_4597.class_4598.Vertex v : quad.vertices()) {
                out.append(String.format(Locale.ROOT, " [%s #%08x uv %.3f %.3f]", xyz(v.x + cam.field_1352, v.y + cam.field_1351, v.z + cam.field_1350), v.color, v.u, v.v));
            }
            System.out.println(out);
        }
        for (class_4597.class_4598.Text t : texts) {
            System.out.println(String.format(Locale.ROOT, "text \"%s\" color #%08x background #%08x at %s", t.text(), t.color(), t.background(),
                    xyz(t.x() + cam.field_1352, t.y() + cam.field_1351, t.z() + cam.field_1350)));
        }
    }

    private void printWidgets() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("no screen open");
            return;
        }
        System.out.println("screen " + screen.getClass().getName() + " " + screen.field_22789 + "x" + screen.field_22790);
        for (class_339 w : screen.children()) {
            String kind = w instanceof class_342 field ? "textfield \"" + w.method_25369().method_54160() + "\" text=\"" + field.method_1882() + "\""
                    : w instanceof class_4185 ? "button \"" + w.method_25369().method_54160() + "\"" : w.getClass().getSimpleName();
            System.out.println(String.format("  %s visible=%s active=%s%s x=%d y=%d w=%d h=%d", kind, w.field_22764, w.field_22763,
                    w.method_25370() ? " focused" : "", w.method_46426(), w.method_46427(), w.method_25368(), w.method_25364()));
        }
    }

    private void quit() {
        System.out.println("stopping");
        guarded(() -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client));
        glfwDestroyWindow(window);
        glfwTerminate();
        System.out.flush();
        System.exit(0);
    }

    private class_746 player() {
        if (client.field_1724 == null) throw new IllegalStateException("not in a world (join first)");
        return client.field_1724;
    }

    private class_638 world() {
        if (client.field_1687 == null) throw new IllegalStateException("not in a world (join first)");
        return client.field_1687;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static String xyz(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", x, y, z);
    }
}
