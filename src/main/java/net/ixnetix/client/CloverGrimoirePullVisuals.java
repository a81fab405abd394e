/*
 * Plays a client-side animation of a grimoire being pulled out. spawn records a copy of the stack
 * to display, a start point and a start time in a shared static list. Three render handlers read
 * that list. The world-stage handler draws each entry rising from its start and then flying to the
 * player's hand over 900 ms, and it is the only place finished entries are removed. The GUI
 * handler draws a marker and an icon for the last entry. The hand handler swings the first-person
 * main hand while the newest unfinished entry plays.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.ixnetix.item.GrimoireItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverGrimoirePullVisuals {
    /**
     * Progress is elapsed time divided by this and clamped to 0–1; for example, 450 ms gives 0.5.
     */
    private static final long DURATION_MILLIS = 900L;
    /**
     * New entries are appended, so the newest is last; finished entries stay until the next
     * world-stage render removes them.
     */
    private static final List<PullVisual> VISUALS = new ArrayList<>();

    private CloverGrimoirePullVisuals() {
    }

    public static void spawn(ItemStack stack, Vec3 start) {
        if (stack.isEmpty()) {
            return;
        }

        // The stack is mapped through visualStack for the local player and copied, and the start
        // time also seeds the render.
        VISUALS.add(new PullVisual(
            CloverAstaSwordItemModelEvents.visualStack(stack, Minecraft.getInstance().player).copy(),
            start,
            System.currentTimeMillis()
        ));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Visuals are drawn only at the after-entities stage; every other stage returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || VISUALS.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        Iterator<PullVisual> iterator = VISUALS.iterator();

        while (iterator.hasNext()) {
            PullVisual visual = iterator.next();
            float progress = visual.progress(now);
            // The iterator's remove drops finished visuals while the loop is still iterating.
            if (progress >= 1.0F) {
                iterator.remove();
                continue;
            }

            // The first 72% of the animation is the rise and the last 28% is the hand-off; at
            // progress 0.36, rise = ease(0.5) = 0.875 and take = 0, while at 0.86, take =
            // ease(0.5) = 0.875.
            float rise = ease(Mth.clamp(progress / 0.72F, 0.0F, 1.0F));
            float take = ease(Mth.clamp((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
            Vec3 towardPlayer = minecraft.player.position().add(0.0, 1.0, 0.0).subtract(visual.start);
            // The direction is kept horizontal and normalised only when it is not near zero; when
            // the player stands directly above the start, it stays near zero and no sideways drift
            // occurs.
            towardPlayer = new Vec3(towardPlayer.x, 0.0, towardPlayer.z);
            if (towardPlayer.lengthSqr() > 0.0001) {
                towardPlayer = towardPlayer.normalize();
            }

            // At full rise the item has moved 0.38 blocks toward the player and from 0.18 below
            // the start to 1.87 above it.
            Vec3 emerged = visual.start
                .add(towardPlayer.scale(0.38 * rise))
                .add(0.0, -0.18 + 2.05 * rise, 0.0);
            Vec3 position = emerged.lerp(handTarget(minecraft), take);
            // The scale grows from 0.45 to 1.8 during the rise, then blends toward 0.85 as take
            // goes to 1.
            float scale = Mth.lerp(take, 0.45F + 1.35F * rise, 0.85F);
            float yaw = yawTowardPlayer(minecraft, position);

            poseStack.pushPose();
            // World positions are taken relative to the camera before drawing.
            poseStack.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            // The forward tilt of -8 degrees fades to none as the item reaches the hand.
            poseStack.mulPose(Axis.XP.rotationDegrees(-8.0F * (1.0F - take)));
            poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            // The grimoire's own per-stack stretch is multiplied onto the animation scale.
            poseStack.scale(scale * GrimoireItem.scaleX(visual.stack), scale * GrimoireItem.scaleY(visual.stack), scale * GrimoireItem.scaleZ(visual.stack));

            minecraft.getItemRenderer().renderStatic(
                minecraft.player,
                visual.stack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                false,
                poseStack,
                buffer,
                minecraft.level,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                visual.seed
            );
            poseStack.popPose();
        }

        // Buffered geometry for all visuals is flushed once after the loop.
        buffer.endBatch();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (VISUALS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Only the last entry is shown; if it has finished but has not yet been pruned, nothing is
        // drawn even when older entries are still active.
        PullVisual visual = VISUALS.get(VISUALS.size() - 1);
        float progress = visual.progress(now);
        if (progress >= 1.0F) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;
        float pulse = Mth.sin(progress * (float) Math.PI);
        // Alpha follows a sine pulse that peaks at 180 at progress 0.5; at 0.25 it is about 127.
        int alpha = Mth.clamp((int) (pulse * 180.0F), 0, 180);
        float rise = ease(Mth.clamp(progress / 0.72F, 0.0F, 1.0F));
        float take = ease(Mth.clamp((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
        int iconX = centerX + Mth.lerpInt(take, 0, 19);
        // The icon starts 46 px below centre, rises to 26 px above it, then settles at (19, 8)
        // from centre during the take phase.
        int iconY = centerY + Mth.lerpInt(take, Mth.lerpInt(rise, 46, -26), 8);

        // The alpha goes into the top byte of an ARGB colour; the RGB part is the fixed constant.
        graphics.fill(centerX - 5, centerY + 5, centerX + 6, centerY + 7, (alpha << 24) | 0x77E6FF);
        // A 26 px box with a 5 px margin sits behind the 16 px item icon.
        graphics.fill(iconX - 5, iconY - 5, iconX + 21, iconY + 21, (alpha << 24) | 0x07111D);
        graphics.renderItem(visual.stack, iconX, iconY);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || VISUALS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        // Unlike the GUI handler, this uses the newest unfinished entry, so an older active visual
        // still moves the hand.
        PullVisual visual = newestActiveVisual(System.currentTimeMillis());
        if (visual == null) {
            return;
        }

        float progress = visual.progress(System.currentTimeMillis());
        // Reach goes 0 → 1 → 0 over the animation, so the hand is at rest at its start and end.
        float reach = Mth.sin(progress * (float) Math.PI);
        // A right main hand gives -1, mirroring every offset and rotation below.
        float side = minecraft.options.mainHand().get() == HumanoidArm.RIGHT ? -1.0F : 1.0F;
        PoseStack poseStack = event.getPoseStack();
        poseStack.translate(side * 0.42F * reach, -0.16F * reach, -0.58F * reach);
        poseStack.mulPose(Axis.XP.rotationDegrees(-35.0F * reach));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * 18.0F * reach));
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * -10.0F * reach));
    }

    /**
     * Returns a point 0.38 blocks toward the main-hand side, 0.25 blocks forward and 1.15 blocks
     * up from the player's feet, built from the yaw; at yaw 0, forward is +Z and right is -X.
     */
    private static Vec3 handTarget(Minecraft minecraft) {
        double yaw = Math.toRadians(minecraft.player.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        double side = minecraft.options.mainHand().get() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        return minecraft.player.position()
            .add(right.scale(0.38 * side))
            .add(forward.scale(0.25))
            .add(0.0, 1.15, 0.0);
    }

    private static float yawTowardPlayer(Minecraft minecraft, Vec3 from) {
        Vec3 direction = minecraft.player.position().add(0.0, 1.0, 0.0).subtract(from);
        // The atan2 angle of the horizontal direction is converted to degrees and shifted by -90.
        return (float) (Mth.atan2(direction.z, direction.x) * (180.0F / (float) Math.PI)) - 90.0F;
    }

    /**
     * Cubic ease-out, 1 - (1 - p)^3, which maps 0.5 to 0.875.
     */
    private static float ease(float progress) {
        progress = Mth.clamp(progress, 0.0F, 1.0F);
        return 1.0F - (1.0F - progress) * (1.0F - progress) * (1.0F - progress);
    }

    /**
     * Scans from the newest entry backward and returns the first one whose progress is below 1, or
     * null.
     */
    private static PullVisual newestActiveVisual(long now) {
        for (int i = VISUALS.size() - 1; i >= 0; i--) {
            PullVisual visual = VISUALS.get(i);
            if (visual.progress(now) < 1.0F) {
                return visual;
            }
        }

        return null;
    }

    private record PullVisual(ItemStack stack, Vec3 start, long startedMillis, int seed) {
        private PullVisual(ItemStack stack, Vec3 start, long startedMillis) {
            // The seed is the low 31 bits of the start time, so it is never negative.
            this(stack, start, startedMillis, (int) (startedMillis & 0x7fffffffL));
        }

        private float progress(long now) {
            return Mth.clamp((now - this.startedMillis) / (float) DURATION_MILLIS, 0.0F, 1.0F);
        }
    }
}
