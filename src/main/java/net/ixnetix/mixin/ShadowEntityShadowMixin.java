/*
 * Suppresses the vanilla ground shadow under an entity whenever CloverShadowClientEffects asks for
 * it.
 */
package net.ixnetix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverShadowClientEffects;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class ShadowEntityShadowMixin {
	/**
	 * The handler is static because renderShadow is static, and Mixin requires an injector to
	 * match its target.
	 */
	@Inject(method = "renderShadow", at = @At("HEAD"), cancellable = true)
	private static void ixnetix$hideTravelShadow(PoseStack stack, MultiBufferSource buffer, Entity entity, float weight, float partialTick, LevelReader level, float radius, CallbackInfo callback) {
		// Cancelling at HEAD skips the whole shadow draw for that entity in that frame; the check
		// repeats every frame, so the shadow returns once hidesVanillaShadow turns false.
		if (CloverShadowClientEffects.hidesVanillaShadow(entity)) callback.cancel();
	}
}
