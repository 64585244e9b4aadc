/*
 * Client-only mixin into class_631 that, once method_2859 finishes, passes its class_1923 argument
 * to OckBlueprintBuilderClient.onClientChunkChanged. The TAIL injection point means the hook sees
 * the target's work already done.
 */
package com.valrafen.blueprint.mixin.client;

import com.valrafen.blueprint.client.OckBlueprintBuilderClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_631;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_631.class)
abstract class ClientChunkCacheMixin {
    /**
     * TAIL runs after the target's body, including after an early return, so the client callback
     * never sees the pre-call state.
     */
    @Inject(method = "method_2859", at = @At("TAIL"))
    private void ockBlueprintBuilder$chunkUnloaded(class_1923 position, CallbackInfo callback) {
        OckBlueprintBuilderClient.onClientChunkChanged(position);
    }
}
