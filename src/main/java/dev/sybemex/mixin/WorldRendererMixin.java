package dev.sybemex.mixin;

import dev.sybemex.render.WorldRenderHook;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the mod's world render hook once the world renderer has drawn the world, since Fabric API
 * has no world-render event for this game version.
 */
@Mixin(class_761.class)
public class WorldRendererMixin {
    @Inject(method = "method_22710", at = @At("TAIL"))
    private void sybemex$renderScreens(CallbackInfo callbackInfo) {
        WorldRenderHook.runHook();
    }
}
