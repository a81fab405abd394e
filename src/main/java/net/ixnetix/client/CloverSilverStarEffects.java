/*
 * Tracks silver-star cages and shields for the current client level and draws them with the
 * mercury render type after the level renders. handle routes each packet by its state: negative
 * removes everything under that id, 1 appends a short-lived shield to a capped list, and any other
 * value sets the cage for that id. Cages are keyed by id, so there is at most one per id, while
 * shields accumulate and may share ids. The renderer expires entries by age, then draws growing
 * cages and pulsing shields relative to the camera.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverSilverStarPayload;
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
public final class CloverSilverStarEffects {
    private record State(CloverSilverStarPayload packet, long tick) {}
    /**
     * SHIELDS stays in arrival order, which the cap relies on to drop the oldest first.
     */
    private static final Map<UUID, State> CAGES = new HashMap<>(); private static final List<State> SHIELDS = new ArrayList<>(); private static ClientLevel level;
    /**
     * At 64 shields the oldest is removed before adding, so the list never exceeds 64.
     */
    public static void handle(CloverSilverStarPayload p) { ClientLevel world = Minecraft.getInstance().level; if (level != world) { clear(); level = world; } if (world == null) return; if (p.state() < 0) { CAGES.remove(p.id()); SHIELDS.removeIf(s -> s.packet.id().equals(p.id())); } else if (p.state() == 1) { if (SHIELDS.size() >= 64) SHIELDS.removeFirst(); SHIELDS.add(new State(p, world.getGameTime())); } else CAGES.put(p.id(), new State(p, world.getGameTime())); }
    /**
     * Also forgets the level, so the next packet adopts whichever level is current.
     */
    private static void clear() { CAGES.clear(); SHIELDS.clear(); level = null; }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // Finding the client in another level here clears everything without adopting the new
        // level; the next packet does that.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return; Minecraft mc = Minecraft.getInstance(); if (level == null || mc.level != level) { if (level != null) clear(); return; } double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A cage ends 30 ticks after its last update, or once its total age (the packet's age plus
        // ticks since arrival) reaches 220; e.g. a packet with age 200 lasts only 20 more ticks.
        // Shields last 10 ticks.
        CAGES.values().removeIf(s -> now - s.tick > 30 || s.packet.age() + now - s.tick >= 220); SHIELDS.removeIf(s -> now - s.tick > 10);
        if ((CAGES.isEmpty() && SHIELDS.isEmpty()) || !CloverMercuryRenderTypes.ready()) return;
        CloverMercuryRenderTypes.time((float) now / 20.0F); mc.getMainRenderTarget().bindWrite(false); PoseStack stack = event.getPoseStack(); stack.pushPose(); stack.mulPose(event.getModelViewMatrix()); MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource(); RenderType type = CloverMercuryRenderTypes.mercury(); VertexConsumer out = buffers.getBuffer(type); Vec3 camera = event.getCamera().getPosition();
        // The growth value ramps from 0 to 1 over the first 20 ticks of total age.
        for (State state : CloverSharedInk.selected(CAGES.values(), item -> CloverSharedInk.select(item.packet.id()))) { CloverSilverStarPayload p = state.packet; double age = p.age() + now - state.tick; CloverSilverStarMesh.cage(out, stack.last(), p.center().subtract(camera), p.radius(), p.height(), Math.clamp(age / 20.0, 0.0, 1.0), now); }
        // Size ramps up over 2 ticks and down over the last 3: at age 1 it is 0.5, at 8.5 it is
        // (10 − 8.5)/3 = 0.5, and near 10 it falls under .01 and is skipped. A radius of 5.5 at
        // full size gives a scale of 1.2.
        for (State state : CloverSharedInk.selected(SHIELDS, item -> CloverSharedInk.select(item.packet.id()))) { CloverSilverStarPayload p = state.packet; double age = now - state.tick; double size = Math.min(1.0, age / 2.0) * Math.min(1.0, (10.0 - age) / 3.0); if (size > .01) CloverSilverStarMesh.shield(out, stack.last(), p.point().subtract(camera), p.normal(), 1.2 * size * p.radius() / 5.5); }
        stack.popPose(); buffers.endBatch(type);
    }
}
