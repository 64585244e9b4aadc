/*
 * Client-only mixin into class_638 with two TAIL hooks. After method_8413, the changed block
 * position goes to onWorldBlockChanged. After method_23782, the class_1923 position goes to
 * onClientChunkChanged, the same callback the chunk cache mixin uses.
 */
package com.valrafen.blueprint.mixin.client;

import com.valrafen.blueprint.client.OckBlueprintBuilderClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
abstract class ClientLevelMixin {
    @Inject(method = "method_8413", at = @At("TAIL"))
    private void ockBlueprintBuilder$blockUpdated(
            class_2338 position,
            class_2680 oldState,
            class_2680 newState,
            int flags,
            CallbackInfo callback
    ) {
        // Only the position is passed on. The old state, new state and flags are received but
        // ignored, so the listener must look up the current state itself.
        OckBlueprintBuilderClient.onWorldBlockChanged(position);
    }

    @Inject(method = "method_23782", at = @At("TAIL"))
    private void ockBlueprintBuilder$chunkLoaded(class_1923 position, CallbackInfo callback) {
        // Shares onClientChunkChanged with ClientChunkCacheMixin, so both hooks trigger the same
        // client reaction.
        OckBlueprintBuilderClient.onClientChunkChanged(position);
    }
}
