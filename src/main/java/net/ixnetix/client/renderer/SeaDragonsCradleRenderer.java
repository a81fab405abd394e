/*
 * The normal render pass draws nothing and there is no shadow. The cradle is drawn only through
 * renderAfterWater, which a caller must invoke. It draws as a beam mesh with a custom shader,
 * driven by a day-cycle clock, the cradle's radius, its age and its health fraction.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverSeaCradleMesh;
import net.ixnetix.client.CloverSeaCradleRenderTypes;
import net.ixnetix.entity.SeaDragonsCradleEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class SeaDragonsCradleRenderer extends EntityRenderer<SeaDragonsCradleEntity> {
    /**
     * Set the first time a draw succeeds and never cleared here.
     */
    public static boolean seenCradle;
    public SeaDragonsCradleRenderer(EntityRendererProvider.Context c) { super(c); shadowRadius = 0F; }
    @Override public ResourceLocation getTextureLocation(SeaDragonsCradleEntity e) { return ResourceLocation.parse("ixnetix:textures/entities/noellegrimoire.png"); }
    @Override public void render(SeaDragonsCradleEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {}
    public void renderAfterWater(SeaDragonsCradleEntity e, float partial, PoseStack pose, MultiBufferSource buffers) {
        // If the render types are not ready, nothing is drawn and seenCradle stays unchanged.
        if (!CloverSeaCradleRenderTypes.ready()) return; seenCradle = true;
        // The clock is game time modulo 24000 plus partial, divided by 20, giving 0 to 1200
        // seconds. A game time of 24010 with partial 0.5 gives 0.525.
        CloverSeaCradleRenderTypes.shader().safeGetUniform("Clock").set(((e.level().getGameTime() % 24000L) + partial) / 20F);
        // The mesh is centred at 0.86 × radius above the entity. The last value runs from 0.65 at
        // zero health to 1.0 at full health, and is 0.825 at half health.
        CloverSeaCradleMesh.draw(buffers.getBuffer(CloverSeaCradleRenderTypes.beam()), pose.last().pose(), new Vec3(0, e.radius() * .86, 0), e.radius(), e.tickCount + partial, .65 + .35 * e.getHealth() / e.getMaxHealth());
}}
