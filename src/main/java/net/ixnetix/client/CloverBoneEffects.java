/*
 * Caches the latest bone-effect payload for each id on the client and draws it in the world.
 * update stores each payload with the game time it arrived, removes the id when age is negative,
 * and marks its phase in seenMask. The cache resets when the level object changes or on logout. On
 * each AFTER_LEVEL render, entries not refreshed for 25 ticks are dropped. The rest, filtered
 * through CloverSharedInk, draw as a moving dart for phase 1, a still dart for phase 4, or a bone
 * guard item around the owner for phase 3.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.CloverGravityItems;
import net.ixnetix.network.CloverBoneHandler;
import net.ixnetix.network.CloverBonePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBoneEffects {
    /**
     * The arrival game time lets rendering extrapolate age and position by at most one tick past
     * the last packet.
     */
    private record State(CloverBonePayload p, long time) {
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    private static ClientLevel level;
    /**
     * One bit per phase that has arrived. Only logout clears it, not a level change.
     */
    public static int seenMask;

    public static void update(CloverBonePayload p) {
        ClientLevel l = Minecraft.getInstance().level;
        if (l == null) {
            return;
        }
        // A new level object wipes entries from the previous world before the new payload is
        // stored.
        if (l != level) {
            STATES.clear();
            level = l;
        }
        // A negative age works as a removal message for that id.
        if (p.age() < 0) {
            STATES.remove(p.id());
        } else {
            STATES.put(p.id(), new State(p, l.getGameTime()));
            seenMask |= 1 << p.phase();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        level = null;
        seenMask = 0;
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
        // On a missing or changed level, the cache is reset and this frame draws nothing, so the
        // next frame starts in sync.
        if (mc.level == null || mc.level != level) {
            STATES.clear();
            level = mc.level;
            return;
        }
        double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // An entry whose last packet is more than 25 ticks old is treated as ended.
        STATES.values().removeIf(s -> now - s.time > 25);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The model-view matrix is applied once, so later draws only translate by camera-relative
        // offsets.
        pose.mulPose(event.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        for (State state : CloverSharedInk.selected(STATES.values(),
                item -> CloverSharedInk.select(item.p.owner()))) {
            CloverBonePayload p = state.p;
            // Elapsed time is capped at one tick, so a stalled stream freezes instead of running
            // ahead.
            double age = p.age() + Math.min(1.0, now - state.time);
            Vec3 pos = p.position();
            if (p.phase() == 1) {
                // Phase 1 moves along its direction at bulletSpeed(scale) per tick, capped at one
                // tick. The dart trails 1.3 blocks behind the tip, and its width grows with scale:
                // scale 2 gives 0.126.
                pos = pos.add(p.direction().scale(Math.min(1.0, now - state.time)
                        * CloverBoneHandler.bulletSpeed(p.scale())));
                CloverFangsEffects.dart(event, pos.subtract(p.direction().scale(1.3)), pos,
                        0.09F + 0.018F * p.scale());
            }
            if (p.phase() == 4) {
                // Phase 4 is not advanced. Its dart is 0.8 long, with width 0.07 + 0.012 × scale.
                CloverFangsEffects.dart(event, pos.subtract(p.direction().scale(0.8)), pos,
                        0.07F + 0.012F * p.scale());
            }
            if (p.phase() == 3) {
                guard(event, p, age);
            }
        }
        // Flushes buffered vertices while the pushed pose and bound target still apply.
        mc.renderBuffers().bufferSource().endBatch();
        pose.popPose();
    }

    private static void guard(RenderLevelStageEvent event, CloverBonePayload p, double age) {
        Minecraft mc = Minecraft.getInstance();
        Player owner = mc.level.getPlayerByUUID(p.owner());
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // If the owner is loaded, the guard follows the interpolated body position and yaw.
        // Otherwise it uses the payload position minus 1.62 and the yaw implied by the direction.
        Vec3 center = owner == null ? p.position().add(0, -1.62, 0) : owner.getPosition(partial);
        double yaw = owner == null ? Math.atan2(-p.direction().x, p.direction().z)
                : Math.toRadians(Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot));
        double grow = Math.clamp(age / 10.0, 0, 1);
        double fade = Math.clamp((200.0 - age) / 8.0, 0, 1);
        // Grows over the first 10 ticks and fades over the 8 ticks before age 200. Age 5 gives
        // size 0.5, age 196 gives 0.5, and below 0.01 nothing draws.
        double size = grow * fade;
        if (size < 0.01) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        Vec3 relative = center.subtract(event.getCamera().getPosition());
        // A crouching owner lowers the guard by 0.18 to follow the lowered body.
        pose.translate(relative.x, relative.y + (owner != null && owner.isCrouching() ? -0.18 : 0), relative.z);
        pose.mulPose(Axis.YP.rotation((float) -yaw));
        // Scale is clamped to 1..5, so the width factor runs from 0.985 to 1.125 before size is
        // applied.
        float width = (float) ((0.95 + 0.035 * Math.clamp(p.scale(), 1.0F, 5.0F)) * size);
        pose.scale(width, 1.0F, width);
        // Y scale is 1, so this lifts the item model half a block in world terms.
        pose.translate(0.0, 0.5, 0.0);
        // Light is sampled one block above the centre, at body height rather than at the feet.
        int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(center.add(0, 1, 0)));
        ItemStack stack = new ItemStack(CloverGravityItems.BONE_GUARD.get());
        // Every render type the item asks for is replaced with the bone beam type.
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY,
                pose, type -> mc.renderBuffers().bufferSource().getBuffer(CloverBoneRenderTypes.beam()),
                mc.level, 0);
        pose.popPose();
    }
}
