/*
 * Turns name-tag billboards into the frame of an entity's gravity and removes shadows for entities
 * whose gravity is not world down. The HEAD hook on renderNameTag stores the entity in a field so
 * that the later hook on the mulPose argument, which only receives the camera quaternion, can find
 * it; both run inside the same renderNameTag call, in that order. The shadow radius hook works on
 * its own.
 */
package net.ixnetix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Turns name tags to the entity's gravity and hides shadows when gravity does not point down. */
@Mixin(EntityRenderer.class)
public abstract class GravityNameTagMixin {
    /**
     * Set at the start of every renderNameTag and never cleared, so it holds the last entity whose
     * tag this renderer instance drew.
     */
    @Unique private Entity ixnetix$nameEntity;
    @Inject(method = "renderNameTag", at = @At("HEAD"))
    private void entity(Entity e, Component text, PoseStack pose, MultiBufferSource buffers, int light, float partial, CallbackInfo c) { this.ixnetix$nameEntity = e; }

    @ModifyArg(
        method = "renderNameTag",
        index = 0,
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionf;)V")
    )
    private Quaternionf billboard(Quaternionf camera) {
        Entity e = this.ixnetix$nameEntity;
        return e == null || !SixSurfaceGravity.active(e)
            ? camera
            : SixSurfaceGravity.rotation(SixSurfaceGravity.down(e)).conjugate().mul(camera);
    }

    @Inject(method = "getShadowRadius", at = @At("HEAD"), cancellable = true)
    private void shadow(Entity e, CallbackInfoReturnable<Float> c) {
        // A radius of 0 suppresses the shadow; with gravity pointing DOWN the vanilla radius is
        // kept.
        if (SixSurfaceGravity.active(e) && SixSurfaceGravity.down(e) != Direction.DOWN) c.setReturnValue(0f);
    }
}
