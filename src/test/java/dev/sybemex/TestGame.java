package dev.sybemex;

import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mockStatic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.sybemex.config.ConfigManager;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3965;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.mockito.MockedStatic;

import stubs.relay.RelayServer;

/**
 * Plays the host example's part in tests: starts the mod from fabric.mod.json's entry point with
 * the relay stand-in in-process, ticks, renders frames through the world-renderer mixin, and drives
 * screens with clicks, typing and the polled mouse button. One game per test JVM.
 */
public final class TestGame implements AutoCloseable {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 600;

    public final class_310 client = class_310.method_1551();
    public final RelayServer relay;
    public final Path gameDir;
    public final SybeMexClient mod;
    public final List<String> feedback = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final MockedStatic<GLFW> glfw = mockStatic(GLFW.class);
    private final HttpClient http = HttpClient.newHttpClient();
    private boolean mouseDown;
    private double mouseX;
    private double mouseY;
    public BufferedImage lastGui;
    /** The texts the open screen drew itself (not its widgets' labels) in the last frame that had a screen open. */
    public final List<String> guiTexts = new ArrayList<>();

    public TestGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        gameDir = Files.createTempDirectory("sybemex-game");
        FabricLoader.getInstance().setGameDir(gameDir);
        relay = RelayServer.start(0);
        System.setProperty("sybemex.relayBaseUrl", relay.baseUrl());
        client.method_22683().set(0L, WIDTH, HEIGHT);
        glfw.when(() -> GLFW.glfwGetMouseButton(anyLong(), anyInt())).thenAnswer(invocation -> mouseDown ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE);
        mod = (SybeMexClient) Class.forName(clientEntryPoint()).getDeclaredConstructor().newInstance();
        mod.onInitializeClient();
        // Polls the relay often, so a test waits a tenth of a second for each change to come back.
        this.<ConfigManager>part("configManager").get().sync.relayPollIntervalMillis = 100;
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
    }

    private static String clientEntryPoint() throws Exception {
        try (var in = TestGame.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            JsonObject metadata = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
            return metadata.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        }
    }

    /** Reads one of SybeMexClient's private parts, e.g. "configManager" or "sessionStore". */
    @SuppressWarnings("unchecked")
    public <T> T part(String name) throws ReflectiveOperationException {
        Field field = SybeMexClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(mod);
    }

    public Path configFile() {
        return gameDir.resolve("config/sybemex/config.json");
    }

    public void join(String playerName) {
        client.field_1687 = new class_638(class_2960.method_60655("minecraft", "overworld"));
        client.field_1724 = new class_746(playerName);
        client.field_1724.setPos(new class_243(0.5, 64, 0.5));
    }

    public void leave() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        client.field_1687 = null;
        client.field_1724 = null;
        client.method_1507(null);
    }

    public void stopClient() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }

    public void command(String line) {
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                feedback.add(message.method_54160());
            }

            @Override
            public void sendError(class_2561 message) {
                errors.add(message.method_54160());
            }
        };
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException exception) {
            errors.add(exception.getMessage());
        }
    }

    public void tick() {
        client.runTasks();
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
        if (client.field_1724 != null) {
            client.field_1724.field_6012++;
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** World render (the mixin's handler at its tail) and then the open screen, as the host does. */
    public void frame() {
        class_4597.class_4598 record = client.method_22940().method_23000();
        record.clearFrame();
        if (client.field_1687 != null && client.field_1724 != null) {
            client.field_1773.method_19418().update(client.field_1724.method_33571());
            client.field_1769.method_22710();
            runWorldRenderMixin();
        }
        if (client.field_1755 != null) {
            guiTexts.clear();
            class_332 context = new class_332(new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB)) {
                @Override
                public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
                    guiTexts.add(text.method_54160());
                    super.method_27534(renderer, text, centerX, y, color);
                }

                @Override
                public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
                    guiTexts.add(text.method_54160());
                    super.method_51439(renderer, text, x, y, color, shadow);
                }
            };
            client.field_1755.method_25394(context, (int) mouseX, (int) mouseY, 0.0F);
            lastGui = context.image();
        }
    }

    private static void runWorldRenderMixin() {
        try {
            Class<?> mixin = Class.forName("dev.sybemex.mixin.WorldRendererMixin");
            var constructor = mixin.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            for (Method method : mixin.getDeclaredMethods()) {
                if (method.isAnnotationPresent(org.spongepowered.asm.mixin.injection.Inject.class)) {
                    method.setAccessible(true);
                    method.invoke(instance, new org.spongepowered.asm.mixin.injection.callback.CallbackInfo("method_22710", false));
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** One tick and one frame, 50 ms of game time. */
    public void step() throws InterruptedException {
        tick();
        frame();
        Thread.sleep(50L);
    }

    /** Runs the game until the condition holds, or fails after 15 s. */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            step();
        }
    }

    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    public void pressKey(String translationKey) {
        KeyBindingHelper.bindings().stream().filter(binding -> binding.getTranslationKey().equals(translationKey)).forEach(class_304::press);
    }

    /** A left click as the window delivers it: the click event, then the polled button over two frames. */
    public void click(double x, double y) {
        moveMouse(x, y);
        client.field_1755.method_25402(x, y, 0);
        mouseDown = true;
        frame();
        mouseDown = false;
        frame();
    }

    /** Holds the button from one point to the other; the panel sees it only through polling. */
    public void drag(double fromX, double toX, double y) {
        moveMouse(fromX, y);
        mouseDown = true;
        frame();
        moveMouse(toX, y);
        frame();
        mouseDown = false;
        frame();
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            client.field_1755.method_25400(c, 0);
        }
    }

    /** The widget whose label or text starts with the given text. */
    public class_339 widget(String label) {
        for (class_339 widget : client.field_1755.children()) {
            String text = widget instanceof class_342 field ? field.method_1882() : widget.method_25369().method_54160();
            if (text.startsWith(label)) {
                return widget;
            }
        }
        throw new AssertionError("No widget " + label);
    }

    public void press(String label) {
        class_339 widget = widget(label);
        click(widget.method_46426() + 2, widget.method_46427() + 2);
    }

    public void hold(boolean selectionItem) {
        client.field_1724.setStack(class_1268.field_5808, selectionItem ? new class_1799(class_1802.field_8894) : class_1799.field_8037);
    }

    /** Sneak + use on a block face, as a right click on it. */
    public class_1269 useBlock(int x, int y, int z, class_2350 side) {
        class_3965 hit = aim(x, y, z, side);
        return UseBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, hit);
    }

    public class_3965 aim(int x, int y, int z, class_2350 side) {
        class_3965 hit = new class_3965(new class_243(x + 0.5, y + 0.5, z + 0.5), side, new class_2338(x, y, z), false);
        client.field_1765 = hit;
        return hit;
    }

    public class_1269 useAir() {
        return UseItemCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808);
    }

    public List<String> chat() {
        return client.field_1724.messages();
    }

    /** A request to the relay as another install would send it. */
    public JsonObject relayCall(String installId, String action, JsonObject body) throws Exception {
        body.addProperty("installId", installId);
        if (!body.has("playerName")) {
            body.addProperty("playerName", installId);
        }
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(relay.baseUrl() + "api/" + action))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** A private field of the open screen, e.g. the remote panel's "feedbackMessage". */
    @SuppressWarnings("unchecked")
    public <T> T screenField(String name) {
        try {
            Field field = client.field_1755.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(client.field_1755);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Presses or releases the polled mouse button at a point, then renders a frame. */
    public void mouseButton(double x, double y, boolean down) {
        moveMouse(x, y);
        mouseDown = down;
        frame();
    }

    /** Lenient JSON (unquoted names, single quotes), e.g. json("{screenId:'" + id + "'}"). */
    public static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Makes a 4x3 screen on the relay as that install, on the south face of z = -3 in front of the joined player; returns its descriptor. */
    public JsonObject createScreen(String installId, String name) throws Exception {
        return relayCall(installId, "create", json("{displayName:'" + name + "',dimensionId:'minecraft:overworld',region:{firstCorner:{x:-1,y:64,z:-3},"
            + "secondCorner:{x:2,y:66,z:-3},surfaceFace:'SOUTH',facing:'SOUTH'}}")).getAsJsonObject("screen");
    }

    /** The screen ("screens") or session ("sessions") with that id in the install's relay poll, or null. */
    public JsonObject polled(String installId, String list, String screenId) throws Exception {
        for (var element : relayCall(installId, "poll", new JsonObject()).getAsJsonArray(list)) {
            if (element.getAsJsonObject().get("screenId").getAsString().equals(screenId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Once the catalog holds that many screens: the O key, then a click on the remote panel's list row (its controls view). */
    public void openControls(int screens, int row) throws Exception {
        dev.sybemex.sync.RelaySessionStore store = part("sessionStore");
        await(screens + " screens listed", () -> store.accessibleScreens(client).size() == screens);
        pressKey("key.sybemex.remote");
        tick();
        click(400, 159 + 58 + row * 24 + 12);
    }

    /** A relay request as this client's own install, the body in lenient JSON, e.g. ownCall("stop", "{screenId:'" + id + "'}"). */
    public JsonObject ownCall(String action, String body) throws Exception {
        dev.sybemex.sync.RelaySessionStore store = part("sessionStore");
        return relayCall(store.installId(), action, json(body));
    }

    /** Makes a 4x3 screen of this client's own install: blocks x..x+3, y..y+2 at z, SOUTH surface, that facing; returns its id. */
    public String createScreenAt(String name, String dimension, int x, int y, int z, String facing, int rotation) throws Exception {
        return ownCall("create", "{displayName:'%s',dimensionId:'%s',displayRotationDegrees:%d,region:{firstCorner:{x:%d,y:%d,z:%d},secondCorner:{x:%d,y:%d,z:%d},surfaceFace:'SOUTH',facing:'%s'}}"
            .formatted(name, dimension, rotation, x, y, z, x + 3, y + 2, z, facing)).getAsJsonObject("screen").get("screenId").getAsString();
    }

    @Override
    public void close() {
        glfw.close();
        relay.stop();
    }
}
