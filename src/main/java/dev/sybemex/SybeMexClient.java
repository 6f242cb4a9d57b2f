/*
 * Client entry point that builds the mod's components and hooks them into Fabric client events.
 * The fields share one ConfigManager, ScreenRegistry and RelaySessionStore. The coordinator and
 * both renderers are built in onInitializeClient only after the config is loaded. Each frame the
 * world render hook draws screens and then selection outlines, and each tick refreshes the
 * catalog, the selection preview and the coordinator. Losing the world, disconnecting and stopping
 * all lead to clearActiveClientState; only stopping also shuts the session store down.
 */
package dev.sybemex;

import dev.sybemex.command.CommandRegistrar;
import dev.sybemex.compat.KeyBindingFactory;
import dev.sybemex.config.ConfigManager;
import dev.sybemex.browser.BrowserEmbedBackend;
import dev.sybemex.render.ScreenRenderer;
import dev.sybemex.render.WorldRenderHook;
import dev.sybemex.screen.ScreenCatalogSync;
import dev.sybemex.screen.ScreenRegistry;
import dev.sybemex.screen.ScreenStateCoordinator;
import dev.sybemex.selection.ScreenOutlineRenderer;
import dev.sybemex.selection.SelectionController;
import dev.sybemex.sync.RelaySessionStore;
import dev.sybemex.ui.RelayControlScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class SybeMexClient implements ClientModInitializer {
	private final ConfigManager configManager = new ConfigManager();
	private final ScreenRegistry screenRegistry = new ScreenRegistry();
	private final RelaySessionStore sessionStore = new RelaySessionStore(configManager);
	private final ScreenCatalogSync screenCatalogController = new ScreenCatalogSync(sessionStore, screenRegistry);
	private final SelectionController selectionController = new SelectionController(sessionStore);
	/**
	 * The key binding is registered while the fields are initialized, so it exists as soon as this
	 * class is instantiated; it defaults to the O key.
	 */
	private final class_304 remoteHotkey = KeyBindingHelper.registerKeyBinding(KeyBindingFactory.createKeyBinding(
		"key.sybemex.remote",
		class_3675.class_307.field_1668,
		GLFW.GLFW_KEY_O,
		"category.sybemex"
	));

	/**
	 * These three stay null until onInitializeClient runs; every callback that uses them is
	 * registered only after they are assigned.
	 */
	private ScreenStateCoordinator screenStateCoordinator;
	private ScreenRenderer renderer;
	private ScreenOutlineRenderer selectionRenderer;
	/**
	 * Edge flag: it is true after any tick where both client fields are set. For ticks with world,
	 * world, none, none, the clear runs once, on the third tick.
	 */
	private boolean hadWorldContext;

	@Override
	public void onInitializeClient() {
		this.configManager.loadOrCreate();
		this.screenStateCoordinator = new ScreenStateCoordinator(this.configManager, this.screenRegistry, this.sessionStore);
		this.renderer = new ScreenRenderer(this.screenRegistry, this.configManager, this.screenStateCoordinator);
		this.selectionRenderer = new ScreenOutlineRenderer(this.selectionController);

		WorldRenderHook.setHook(() -> {
			this.renderer.render();
			this.selectionRenderer.render();
		});
		this.selectionController.registerCallbacks();

		// END_CLIENT_TICK listeners run in the order they are registered, so catalog refresh,
		// preview update and coordinator tick all happen before the world-loss check in the same
		// tick.
		ClientTickEvents.END_CLIENT_TICK.register(this.screenCatalogController::refresh);
		ClientTickEvents.END_CLIENT_TICK.register(this.selectionController::updatePreview);
		ClientTickEvents.END_CLIENT_TICK.register(this.screenStateCoordinator::tick);
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			final boolean hasWorldContext = client.field_1687 != null && client.field_1724 != null;
			if (!hasWorldContext) {
				if (this.hadWorldContext) {
					this.clearActiveClientState(client);
				}

				this.hadWorldContext = false;
				return;
			}

			this.hadWorldContext = true;
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Repeats while method_1436 returns true and both client fields are set; each pass
			// hands a new RelayControlScreen to method_1507.
			while (this.remoteHotkey.method_1436() && client.field_1687 != null && client.field_1724 != null) {
				client.method_1507(new RelayControlScreen(this.sessionStore, this.configManager, this.screenStateCoordinator));
			}
		});

		// Each time the callback fires, a new CommandRegistrar is built over the same config,
		// catalog and coordinator instances.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
			new CommandRegistrar(this.configManager, this.screenCatalogController, this.screenStateCoordinator).registerCommands(dispatcher));

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			this.clearActiveClientState(client);
		});
		// The clear runs before shutdown, so the session store is still live when clear() is
		// called on it.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			this.clearActiveClientState(client);
			this.sessionStore.shutdown();
		});

		ModConstants.LOGGER.info("Initialized SybeMex client.");
	}

	private void clearActiveClientState(final class_310 client) {
		// Resetting the flag here means that after a disconnect has already cleared, later ticks
		// with no world do not clear a second time.
		this.hadWorldContext = false;
		this.screenCatalogController.clear();
		this.selectionController.reset();
		this.screenStateCoordinator.clear();
		BrowserEmbedBackend.closeAllBrowsers();
		this.sessionStore.clear();
		// The two texture releases come last and need the client that the caller passes in.
		this.renderer.releasePlaceholder(client);
		this.selectionRenderer.releaseTexture(client);
	}
}
