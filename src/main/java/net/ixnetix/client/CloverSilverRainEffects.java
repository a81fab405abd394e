/*
 * Keeps the latest silver-rain packet per id for the current client level and draws those entries
 * each frame after the level has rendered. handle stores or removes entries and remembers the
 * packet each update replaced, so the renderer can slide from the previous values to the new ones;
 * the stored game tick marks when each update arrived. Rendering makes two passes over the same
 * selected entries: one with the mercury render type for every spell except 4, then one with the
 * regal type for spell 4 only. Entries age out by time, and the map is emptied when the client
 * level changes or the player logs out.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverSilverRainPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSilverRainEffects {
    /**
     * previous is the packet this one replaced, or the packet itself on a first update, so a new
     * entry blends from its own values; tick is the game time on arrival.
     */
    private record State(CloverSilverRainPayload packet, CloverSilverRainPayload previous, long tick) {}
    private static final Map<UUID, State> DROPS = new HashMap<>();
    private static ClientLevel level;
    /**
     * A packet arriving in a different level than the one recorded wipes all entries first, so ids
     * from an old world never blend into the new one.
     */
    public static void handle(CloverSilverRainPayload packet) { ClientLevel world = Minecraft.getInstance().level; if (world != level) { DROPS.clear(); level = world; }
        // State 1 ends an entry; any other state replaces it while keeping the old packet as
        // previous.
        if (world == null) return; if (packet.state() == 1) DROPS.remove(packet.id()); else { State old = DROPS.get(packet.id()); DROPS.put(packet.id(), new State(packet, old == null ? packet : old.packet(), world.getGameTime())); } }
    // Spell 9 is the silver shield; it counts as active for 30 ticks after its last update.
    public static boolean shieldsActive(UUID owner) { State s = DROPS.get(owner); return Minecraft.getInstance().level == level && level != null && s != null && s.packet().spell() == 9 && level.getGameTime() - s.tick() <= 30; }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { DROPS.clear(); level = null; }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // now adds the partial tick so motion stays smooth between game ticks; e.g. tick 200 with
        // a partial of 0.25 gives 200.25.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return; Minecraft mc = Minecraft.getInstance(); if (level == null || mc.level != level) return; double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Lifetimes in ticks: shields (spell 9) last 30, entries whose from and to differ last 6,
        // and still ones last 95; e.g. a still drop received at tick 100 is dropped once now
        // passes 195.
        DROPS.values().removeIf(s -> now - s.tick() > (s.packet().spell() == 9 ? 30 : s.packet().from().distanceToSqr(s.packet().to()) > 1.0E-8 ? 6 : 95));
        // The model-view matrix is applied on the pose stack so the camera-relative positions
        // computed below land in view space.
        if (DROPS.isEmpty() || !CloverMercuryRenderTypes.ready()) return; CloverMercuryRenderTypes.time((float) now / 20.0F); PoseStack stack = event.getPoseStack(); stack.pushPose(); stack.mulPose(event.getModelViewMatrix()); mc.getMainRenderTarget().bindWrite(false); MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource(); RenderType type = CloverMercuryRenderTypes.mercury(); VertexConsumer out = buffers.getBuffer(type); Vec3 camera = event.getCamera().getPosition();
        // Position slides from from to to over the first tick after arrival: 0.4 ticks after
        // receipt it sits 40% of the way, then stays at to. Entries for which
        // CloverYouBeGoneCloak.under is true at the target are not drawn.
        for (State state : CloverSharedInk.selected(DROPS.values(), item -> CloverSharedInk.select(item.packet.id()))) { CloverSilverRainPayload p = state.packet(); if (CloverYouBeGoneCloak.under(level, p.to())) continue; Vec3 at = p.from().lerp(p.to(), Math.clamp(now - state.tick(), 0.0, 1.0)).subtract(camera);
        // The shield blends both position and facing from the previous packet over two ticks
        // rather than one; spell 4 is left for the regal pass.
        switch (p.spell()) { case 1 -> CloverMercuryMesh.spear(out, stack.last(), at, p.direction(), p.size(), now); case 2 -> CloverMercuryMesh.bullet(out, stack.last(), at, p.direction(), p.size(), p.from().distanceToSqr(p.to()) > 0.001); case 3 -> CloverMercuryMesh.blade(out, stack.last(), at, p.direction(), p.size()); case 9 -> CloverSilverShieldMesh.render(out, stack.last(), state.previous().to().lerp(p.to(), Math.clamp((now - state.tick()) / 2.0, 0.0, 1.0)).subtract(camera), state.previous().direction().lerp(p.direction(), Math.clamp((now - state.tick()) / 2.0, 0.0, 1.0)).normalize(), p.size(), now); case 4 -> {} default -> CloverMercuryMesh.drop(out, stack.last(), at, p.size()); } }
        // Flushes the mercury geometry before the regal type's buffer is taken.
        buffers.endBatch(type);
        RenderType regal = CloverMercuryRenderTypes.regal(); VertexConsumer lance = buffers.getBuffer(regal);
        // Both ends of the regal spear blend from the previous packet over one tick; the start
        // then passes through CloverYouBeGoneCloak.visibleStart with the blended ends before being
        // made camera-relative.
        for (State state : CloverSharedInk.selected(DROPS.values(), item -> CloverSharedInk.select(item.packet.id()))) if (state.packet().spell() == 4) { CloverSilverRainPayload p = state.packet(); double blend = Math.clamp(now - state.tick(), 0.0, 1.0); CloverMercuryMesh.regalSpear(lance, stack.last(), CloverYouBeGoneCloak.visibleStart(level, state.previous().from().lerp(p.from(), blend), state.previous().to().lerp(p.to(), blend)).subtract(camera), state.previous().to().lerp(p.to(), blend).subtract(camera), p.size()); }
        // Popping restores the pose stack the event handed in.
        buffers.endBatch(regal); stack.popPose();
    }
}
