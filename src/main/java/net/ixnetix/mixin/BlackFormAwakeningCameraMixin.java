/*
 * Overrides the camera during cinematic shots: after Camera.setup has placed the view, a camera
 * following the local player takes a fusion shot if one exists, otherwise a Black Form awakening
 * shot, applying each shot's position, yaw and pitch.
 */
package net.ixnetix.mixin;

import net.ixnetix.client.CloverBlackFormAwakeningEffects;
import net.ixnetix.client.CloverFusionEffects;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class BlackFormAwakeningCameraMixin {
    /**
     * Bound to Camera's own setters so the shot is written into the camera's real state.
     */
    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "setup", at = @At("TAIL"))
    private void awakening(BlockGetter level, Entity entity, boolean thirdPerson, boolean inverseView,
                           float partialTick, CallbackInfo ci) {
        // A camera following any other entity, such as a spectated one, keeps its vanilla
        // placement.
        if (entity != Minecraft.getInstance().player) return;
        CloverFusionEffects.Shot fusion = CloverFusionEffects.shot(partialTick);
        // The fusion shot takes priority, and the return stops the awakening shot from overwriting
        // it.
        if (fusion != null) { setPosition(fusion.position()); setRotation(fusion.yaw(), fusion.pitch()); return; }
        CloverBlackFormAwakeningEffects.Shot shot = CloverBlackFormAwakeningEffects.shot(partialTick);
        if (shot != null) { setPosition(shot.position()); setRotation(shot.yaw(), shot.pitch()); }
    }
}
