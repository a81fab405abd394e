/*
 * Client cache and renderer for gravity boulders sent as CloverGravityPayload. update files each
 * id into ACTIVE while forming or thrown, or into BURSTS at phase 8. Each entry keeps its arrival
 * time and a block state sampled from the ground the first time the id appears in ACTIVE. Every
 * AFTER_LEVEL render drops stale entries, then draws active boulders as 32 block shards on a
 * shrinking sphere around a core block, and bursts as those shards flying out, arcing and
 * shrinking. A level change or logout clears both maps.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverGravityPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBoulderEffects {
    private record State(CloverGravityPayload p, long received, BlockState stone) {
    }

    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    private static final Map<UUID, State> BURSTS = new HashMap<>();
    private static ClientLevel level;
    /**
     * Set to true whenever a state is drawn, and never reset by this class.
     */
    public static boolean rendered;

    private static BlockState material(Vec3 at) {
        // Checks the block at the position and the seven below it. The first non-air,
        // solid-rendering block without a block entity wins, and stone is the fallback.
        for (int d = 0; d < 8; d++) {
            BlockState b = level.getBlockState(BlockPos.containing(at).below(d));
            if (!b.isAir() && !b.hasBlockEntity() && b.isSolidRender(level, BlockPos.containing(at).below(d))) {
                return b;
            }
        }
        return Blocks.STONE.defaultBlockState();
    }

    public static void update(CloverGravityPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        if (level != mc.level) {
            ACTIVE.clear();
            BURSTS.clear();
            level = mc.level;
        }
        State old = ACTIVE.get(p.id());
        // An id already in ACTIVE keeps its sampled material, so a boulder looks the same while
        // moving, including when it bursts.
        BlockState stone = old == null ? material(p.position()) : old.stone;
        // Phase 8 is checked first, leaves ACTIVE and goes to BURSTS.
        if (p.phase() == 8) {
            ACTIVE.remove(p.id());
            BURSTS.put(p.id(), new State(p, level.getGameTime(), stone));
        } else if (p.age() < 0) {
            ACTIVE.remove(p.id());
        } else {
            ACTIVE.put(p.id(), new State(p, level.getGameTime(), stone));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        BURSTS.clear();
        level = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != level) {
            ACTIVE.clear();
            BURSTS.clear();
            level = mc.level;
            return;
        }
        double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        ACTIVE.values().removeIf(s -> now - s.received > 25);
        // Bursts expire at 24 ticks, the same age at which burst shard size reaches zero.
        BURSTS.values().removeIf(s -> now - s.received > 24);
        mc.getMainRenderTarget().bindWrite(false);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Two passes over the same drawing code: active boulders first, then bursts.
        for (boolean burst : new boolean[]{false, true}) {
            for (State state : CloverSharedInk.selected((burst ? BURSTS : ACTIVE).values(),
                    item -> CloverSharedInk.select(item.p.owner()))) {
                CloverGravityPayload p = state.p;
                // Burst age counts only from arrival. Active age adds up to one tick to the
                // payload's age.
                double age = burst ? now - state.received : p.age() + Math.min(1.0, now - state.received);
                // Formation ramps from 0 to 1 over the first 30 ticks.
                double formed = Math.min(1.0, age / 30.0);
                Vec3 center = p.position();
                if (!burst && p.age() > 30) {
                    // Past age 30, an active boulder drifts 1.25 blocks per tick along its
                    // direction, capped at one tick.
                    center = center.add(p.direction().scale(Math.min(1.0, now - state.received) * 1.25));
                }
                double radius = 0.9 * p.scale();
                for (int i = 0; i < 32; i++) {
                    double a = i * 2.399963 + age * 0.045;
                    // Each index adds a fixed angle step, and y is spaced evenly from 0.96875 to
                    // -0.96875. This spreads 32 unit points over the sphere, which slowly spins
                    // with age.
                    double y = 1.0 - 2.0 * (i + 0.5) / 32.0;
                    Vec3 unit = new Vec3(Math.cos(a) * Math.sqrt(1.0 - y * y),
                            y, Math.sin(a) * Math.sqrt(1.0 - y * y));
                    // Forming shards start at 3.42 × radius and close in to 0.62 × radius. Burst
                    // shards move out 0.18 per tick beyond the radius.
                    double spread = burst ? radius + age * 0.18 : radius * (0.62 + (1.0 - formed) * 2.8);
                    Vec3 at = center.add(unit.scale(spread));
                    if (!burst && formed < 1.0) {
                        // Unformed shards also start 1.8 blocks low and rise as formed reaches 1.
                        at = at.add(0.0, -(1.0 - formed) * 1.8, 0.0);
                    }
                    if (burst) {
                        // Burst arc: the lift peaks at 0.3 at age 5, returns to zero at age 10,
                        // then falls.
                        at = at.add(0.0, age * 0.12 - age * age * 0.012, 0.0);
                    }
                    // At scale 1 (radius 0.9), burst shards start at 0.198 and shrink to zero by
                    // age 24. Active shards grow from 0.223 to 0.405.
                    float size = (float) (radius * (burst ? 0.22 : 0.45)
                            * (burst ? Math.max(0.0, 1.0 - age / 24.0) : (0.55 + 0.45 * formed)));
                    pose.pushPose();
                    Vec3 relative = at.subtract(event.getCamera().getPosition());
                    pose.translate(relative.x, relative.y, relative.z);
                    pose.mulPose(Axis.YP.rotationDegrees((float) (i * 47 + age * (burst ? 11 : 2))));
                    pose.mulPose(Axis.XP.rotationDegrees(i * 31));
                    pose.scale(size, size, size);
                    // Recentres the unit block model on the pivot so it rotates and scales in
                    // place.
                    pose.translate(-0.5, -0.5, -0.5);
                    // Indices 0, 5, …, 30 use cobbled deepslate for contrast. Every shard is drawn
                    // at full brightness.
                    mc.getBlockRenderer().renderSingleBlock(i % 5 == 0
                            ? Blocks.COBBLED_DEEPSLATE.defaultBlockState() : state.stone,
                            pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
                if (!burst) {
                    pose.pushPose();
                    Vec3 rel = center.subtract(event.getCamera().getPosition());
                    pose.translate(rel.x, rel.y, rel.z);
                    pose.mulPose(Axis.YP.rotationDegrees((float) (age * 2.0)));
                    pose.mulPose(Axis.ZP.rotationDegrees(23.0F));
                    // The core's size is floored at 5% of its full size, so it is visible from the
                    // first frame. Its fixed 23° tilt sets it off from the shards.
                    float size = (float) (radius * 1.05 * Math.max(0.05, formed));
                    pose.scale(size, size, size);
                    pose.translate(-0.5, -0.5, -0.5);
                    mc.getBlockRenderer().renderSingleBlock(state.stone, pose, buffers,
                            0xF000F0, OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
                rendered = true;
            }
        }
        // A single flush covers both passes before the pose is restored.
        buffers.endBatch();
        pose.popPose();
    }
}
