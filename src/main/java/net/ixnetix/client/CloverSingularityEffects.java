/*
 * Draws a screen-space gravity singularity post effect for up to four tracked effects. update
 * stores the latest payload per id, together with the game tick it arrived. Each frame at the
 * AFTER_LEVEL stage, the render path drops expired entries, projects the rest into shader uniforms
 * and runs a PostChain over the main target. The chain, its size, the failure flag and the level
 * are static state; clear resets all of it on a level change, logout or resource reload, and that
 * is the only way a failed chain is tried again.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.magic.CloverGravityData;
import net.ixnetix.network.CloverGravityPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSingularityEffects {

    /**
     * received is the client game tick of arrival; a payload age below zero marks the effect as
     * ending, which shortens its life and fades it out.
     */
    private record Effect(CloverGravityPayload payload, long received, boolean ending) { }

    /**
     * Keyed by payload id, so a newer payload replaces the older one; a replaced key keeps its
     * place in insertion order.
     */
    private static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
    private static PostChain chain;
    /**
     * Size last passed to chain.resize; a width of 0 forces a resize.
     */
    private static int width;
    private static int height;
    /**
     * Set when building or running the chain throws; rendering then stays off until clear.
     */
    private static boolean failed;
    private static ClientLevel level;
    public static boolean rendered;

    public static void update(final CloverGravityPayload payload) {
        final ClientLevel current = Minecraft.getInstance().level;
        if (current == null) {
            return;
        }
        // A payload from a new world first discards every effect and the chain of the old one.
        if (level != current) {
            clear();
            level = current;
        }
        EFFECTS.put(payload.id(), new Effect(payload, current.getGameTime(), payload.age() < 0));
    }

    private static void clear() {
        EFFECTS.clear();
        if (chain != null) {
            chain.close();
        }
        chain = null;
        failed = false;
        // A null level makes the next render or update adopt the current level.
        level = null;
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(final RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) {
            clear();
            level = mc.level;
        }
        if (level == null) {
            return;
        }
        // Fractional tick time, so fading and drift move smoothly between ticks.
        final double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Ending effects last 12 ticks after arrival and others 25 unless refreshed: a normal
        // effect received at tick 100 is dropped once now passes 125.
        EFFECTS.values().removeIf(effect -> now - effect.received > (effect.ending ? 12 : 25));
        if (EFFECTS.isEmpty() || failed) {
            return;
        }
        try {
            final int w = mc.getWindow().getWidth();
            final int h = mc.getWindow().getHeight();
            if (chain == null) {
                chain = new PostChain(
                        mc.getTextureManager(),
                        mc.getResourceManager(),
                        mc.getMainRenderTarget(),
                        ResourceLocation.fromNamespaceAndPath("ixnetix", "shaders/post/gravity_singularity.json")
                );
                // A new chain has not been sized yet; zeroing width forces the resize below.
                width = 0;
            }
            if (width != w || height != h) {
                chain.resize(w, h);
                width = w;
                height = h;
            }

            int i = 0;
            // Only effects whose owner passes CloverSharedInk.select are drawn, in the order
            // selected returns them.
            for (final Effect effect : CloverSharedInk.selected(EFFECTS.values(), candidate -> CloverSharedInk.select(candidate.payload.owner()))) {
                final CloverGravityPayload payload = effect.payload;
                Vec3 center = payload.position().add(0.0D, payload.phase() == 5 ? 1.0D : 0.0D, 0.0D);
                // Time since arrival, capped at one tick, used to extrapolate between updates.
                final double projected = Math.min(1.0D, now - effect.received);
                // Phase 6 effects older than 20 ticks drift along direction by up to 1.6 blocks,
                // for example 0.8 after half a tick.
                if (payload.phase() == 6 && !effect.ending && payload.age() > 20) {
                    center = center.add(payload.direction().scale(projected * 1.6D));
                }
                final Vec3 relative = center.subtract(event.getCamera().getPosition());
                final Vector4f view = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1.0F);
                event.getModelViewMatrix().transform(view);
                // View space looks down negative z; centers behind the camera or within 0.1 of it
                // are skipped without using a slot.
                if (view.z() > -0.1D) {
                    continue;
                }
                final Vector4f clip = new Vector4f(view);
                event.getProjectionMatrix().transform(clip);
                // Ending effects fade from 1 to 0 over 12 ticks, phase 5 stays at 1, and others
                // grow over 20 ticks: age 10 plus half a tick gives 0.525.
                final float life = effect.ending
                        ? (float) Math.max(0.0D, 1.0D - (now - effect.received) / 12.0D)
                        : payload.phase() == 5 ? 1.0F : (float) Math.min(1.0D, (payload.age() + projected) / 20.0D);
                // Perspective divide, then mapping to 0..1 screen coordinates: NDC -1 becomes 0
                // and NDC 1 becomes 1.
                chain.setUniform("X" + i, clip.x / clip.w * 0.5F + 0.5F);
                chain.setUniform("Y" + i, clip.y / clip.w * 0.5F + 0.5F);
                chain.setUniform("D" + i, -view.z);
                chain.setUniform("W" + i,
                        payload.phase() == 5 ? CloverGravityData.warpStrength(payload.scale()) : 0.0F);
                final float coreScale = payload.phase() == 5 ? 4.0F : CloverGravityData.singularityRadius(payload.scale());
                // Projects the world-space core radius to a fraction of screen height: scale 4,
                // life 1, depth 8 and m11 2 give 4 / 8 * 2 * 0.5 = 0.5.
                chain.setUniform("R" + i,
                        coreScale * life / -view.z * Math.abs(event.getProjectionMatrix().m11()) * 0.5F);
                // Four slots at most, numbered 0 to 3 in each uniform name.
                if (++i == 4) {
                    break;
                }
            }
            // Returning here still runs the finally block, which restores render state.
            if (i == 0) {
                return;
            }
            chain.setUniform("Count", i);
            chain.setUniform("Time", (float) (now / 20.0D));
            chain.setUniform("ProjM22", event.getProjectionMatrix().m22());
            chain.setUniform("ProjM32", event.getProjectionMatrix().m32());
            // The pass draws over the whole screen with blending and depth testing off.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.resetTextureMatrix();
            chain.process(event.getPartialTick().getGameTimeDeltaTicks());
            rendered = true;
        } catch (final Exception exception) {
            // Logged once, since failed blocks further attempts.
            failed = true;
            IxnetixMod.LOGGER.error("Gravity singularity shader failed", exception);
        } finally {
            // Runs after success, failure or an early return: rebinds the main target and restores
            // depth, color and blend defaults for later rendering.
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.defaultBlendFunc();
        }
    }

    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class Reload {
        @SubscribeEvent
        public static void register(final RegisterClientReloadListenersEvent event) {
            // A reload clears state on the main thread, dropping the chain and resetting failed,
            // so the next frame rebuilds the chain from the reloaded shader files.
            event.registerReloadListener((ResourceManagerReloadListener) manager ->
                    Minecraft.getInstance().execute(CloverSingularityEffects::clear));
        }
    }
}
