/*
 * After each ShaderInstance.apply, pushes the shared-ink state into that shader. It sets a
 * "SharedInk" float uniform when the shader has one. Otherwise it overwrites the ColorModulator:
 * near-black while ink is on, and RenderSystem's shader color once ink is off. Each shader
 * instance caches its uniform location and the state it last wrote.
 */
package net.ixnetix.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import net.ixnetix.client.CloverSharedInk;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class SharedInkShaderMixin {
    /**
     * -2 means not looked up yet. glGetUniformLocation gives -1 for a missing uniform, so a shader
     * without "SharedInk" is only queried once.
     */
    @Unique private int ixnetix$location = -2;
    /**
     * This remembers whether the last apply had ink on, so that exactly one cleanup pass runs
     * after ink turns off.
     */
    @Unique private boolean ixnetix$lastInk;

    @Inject(method = "apply", at = @At("TAIL"))
    private void ixnetix$ink(CallbackInfo ci) {
        boolean ink = CloverSharedInk.active();
        // With ink off now and on the last apply, the method carries on once and writes the reset
        // values. Two off applies in a row do nothing.
        if (!ink && !ixnetix$lastInk) return;
        ShaderInstance shader = (ShaderInstance)(Object)this;
        if (ixnetix$location == -2) {
            ixnetix$location = GL20.glGetUniformLocation(shader.getId(), "SharedInk");
        }
        // A shader with the uniform gets 1 or 0. Only shaders without it fall back to the
        // ColorModulator.
        if (ixnetix$location >= 0) {
            GL20.glUniform1f(ixnetix$location, ink ? 1F : 0F);
        } else if (shader.COLOR_MODULATOR != null) {
            if (!ink) {
                float[] c = RenderSystem.getShaderColor();
                shader.COLOR_MODULATOR.set(c[0], c[1], c[2], c[3]);
            } else {
                // Red, green and blue become 0.022, while alpha is copied from the current shader
                // color, so translucency is kept.
                shader.COLOR_MODULATOR.set(0.022F, 0.022F,
                        0.022F, RenderSystem.getShaderColor()[3]);
            }
            shader.COLOR_MODULATOR.upload();
        }
        if (ink) {
            /* Inked draws rely on standard alpha blending. */
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
        // This is stored last, so the next apply compares against the state that was just written.
        ixnetix$lastInk = ink;
    }
}
