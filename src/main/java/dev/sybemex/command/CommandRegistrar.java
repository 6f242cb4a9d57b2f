/*
 * Registers client-side commands under the sybemex literal and runs them against the shared
 * config, catalog and coordinator. reload calls loadOrCreate and then invalidates the coordinator
 * and catalog. brightness stores a new playback brightness and saves the config. Both handlers
 * send a feedback message and return 1, Brigadier's success count.
 */
package dev.sybemex.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.sybemex.config.ConfigManager;
import dev.sybemex.screen.ScreenCatalogSync;
import dev.sybemex.screen.ScreenStateCoordinator;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public final class CommandRegistrar {
	private final ConfigManager configManager;
	private final ScreenCatalogSync screenCatalogController;
	private final ScreenStateCoordinator screenStateCoordinator;

	public CommandRegistrar(final ConfigManager configManager, final ScreenCatalogSync screenCatalogController, final ScreenStateCoordinator screenStateCoordinator) {
		this.configManager = configManager;
		this.screenCatalogController = screenCatalogController;
		this.screenStateCoordinator = screenStateCoordinator;
	}

	/**
	 * Registers /sybemex reload and /sybemex brightness <value>. Brigadier rejects values
	 * outside 1..100 before setBrightness runs.
	 */
	public void registerCommands(final CommandDispatcher<FabricClientCommandSource> dispatcher) {
		dispatcher.register(ClientCommandManager.literal("sybemex")
			.then(ClientCommandManager.literal("reload").executes(context -> this.reloadConfig(context.getSource())))
			.then(ClientCommandManager.literal("brightness")
				.then(ClientCommandManager.argument("value", IntegerArgumentType.integer(1, 100))
					.executes(context -> this.setBrightness(context.getSource(), IntegerArgumentType.getInteger(context, "value"))))));
	}

	/**
	 * Invalidation comes after the load, so anything the coordinator and catalog recompute comes
	 * from the freshly loaded config.
	 */
	private int reloadConfig(final FabricClientCommandSource source) {
		this.configManager.loadOrCreate();
		this.screenStateCoordinator.invalidate();
		this.screenCatalogController.invalidate();
		source.sendFeedback(class_2561.method_43470("SybeMex config reloaded."));
		return 1;
	}

	/**
	 * Unlike reload, nothing is invalidated; the value is changed on the shared config object and
	 * then written out with save.
	 */
	private int setBrightness(final FabricClientCommandSource source, final int brightness) {
		this.configManager.get().playback.setBrightness(brightness);
		this.configManager.save();
		source.sendFeedback(class_2561.method_43470("SybeMex screen brightness set to " + brightness + "%."));
		return 1;
	}
}
