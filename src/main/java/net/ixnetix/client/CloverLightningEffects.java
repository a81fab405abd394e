/*
 * Draws lightning bolts around nearby players whose gloves or boots client state reports as
 * active, once per frame at the AFTER_LEVEL stage. Each kind of gear runs a burst clock offset by
 * the player's UUID. A RandomSource seeded from the identity and burst number fixes a burst's
 * lifetime and phase. A second seed that also uses a coarse age step fixes the shape, so shapes
 * hold steady between reseeds and jump at each one. All points are computed in world space
 * relative to the camera. renderBolt splits each bolt into jittered links, and each link becomes
 * two crossed quads in one shared buffer, which is flushed at the end of the pass.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders lightning bolts around players whose Thunder God Gloves or Boots are active.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverLightningEffects {
    /**
     * Burst periods in ticks: one burst can start per period per player. The boots use a different
     * period and a different identity mix, so their schedule differs from the gloves'.
     */
    private static final int GLOVE_BURST_PERIOD_TICKS = 20;
    private static final int BOOT_BURST_PERIOD_TICKS = 17;
    private CloverLightningEffects() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // The event fires for several stages; returning early on all but AFTER_LEVEL draws the
        // bolts once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Game ticks plus the partial tick, so the animation advances smoothly between ticks.
        float time = level.getGameTime() + partialTick;
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // A single buffer serves all players. endBatch at the end flushes it within this pass
        // rather than leaving it to a later batch.
        VertexConsumer vertices = buffers.getBuffer(CloverLightningRenderTypes.thunderGodGloves());
        PoseStack poseStack = event.getPoseStack();
        minecraft.getMainRenderTarget().bindWrite(false);
        poseStack.pushPose();
        // Points are passed in as world position minus camera, so the model-view matrix alone
        // orients them to the view.
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();
        for (AbstractClientPlayer player : CloverSharedInk.selected(level.players(), CloverSharedInk::select)) {
            // Skips removed or invisible players and anyone farther than 128 blocks, comparing
            // squared distance with 16384.
            if (player.isRemoved() || player.isInvisible() || player.distanceToSqr(camera) > 128 * 128) continue;
            boolean gloves = CloverThunderGodGlovesClientState.isActive(player.getUUID());
            boolean boots = CloverThunderGodBootsClientState.isActive(player.getUUID());
            if (!gloves && !boots) continue;
            if (gloves) renderGloveBursts(vertices, matrix, player, partialTick, time, camera);
            if (boots) renderBootBursts(vertices, matrix, player, partialTick, time, camera);
        }
        poseStack.popPose();
        buffers.endBatch(CloverLightningRenderTypes.thunderGodGloves());
    }

    /**
     * Short bursts of branching bolts around the arms, on a burst clock offset per player.
     */
    private static void renderGloveBursts(VertexConsumer vertices, Matrix4f matrix, AbstractClientPlayer player,
            float partialTick, float time, Vec3 camera) {
        // Folds the 128-bit UUID into 64 bits. floorMod of that into [0, 20) shifts each player's
        // burst clock: with an offset of 7 and time 100.4, shiftedTime is 107, burst is 5 and age
        // is 7.4.
        long identity = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
        long shiftedTime = (long) Math.floor(time) + Math.floorMod(identity, GLOVE_BURST_PERIOD_TICKS);
        long burst = Math.floorDiv(shiftedTime, GLOVE_BURST_PERIOD_TICKS);
        float age = Math.floorMod(shiftedTime, GLOVE_BURST_PERIOD_TICKS) + time - (float) Math.floor(time);
        // Seeded only by identity and burst, so lifetime and phase stay the same in every frame of
        // one burst.
        RandomSource timing = RandomSource.create(identity ^ burst * -7046029254386353131L);
        // Lifetime ranges from 4.6 to 9.4 ticks; for the rest of each 20-tick period nothing is
        // drawn.
        float burstLifetime = 4.6F + timing.nextFloat() * 4.8F; // 0.23–0.47 seconds.
        if (age >= burstLifetime) return;
        // Fades in over the first 0.32 ticks and out over the final 0.85, while arc swings between
        // 0.44 and 1.0.
        float appear = Mth.clamp(age / 0.32F, 0, 1), fade = Mth.clamp((burstLifetime - age) / 0.85F, 0, 1);
        float arc = 0.72F + 0.28F * Mth.sin(time * 8.7F + timing.nextFloat() * Mth.TWO_PI);
        int alpha = Mth.clamp(Math.round(255F * appear * fade * arc), 0, 255);
        // Bursts whose alpha has fallen below 8 are skipped instead of drawn.
        if (alpha < 8) return;

        // Position interpolated between the previous and current tick, so the bolts stay fixed to
        // a moving player.
        Vec3 base = new Vec3(Mth.lerp(partialTick, player.xo, player.getX()),
                Mth.lerp(partialTick, player.yo, player.getY()), Mth.lerp(partialTick, player.zo, player.getZ()));
        float bodyYaw = Mth.lerp(partialTick, player.yRotO, player.getYRot()) * Mth.DEG_TO_RAD;
        // Yaw 0 gives forward (0,0,1) and right (1,0,0).
        Vec3 forward = new Vec3(-Mth.sin(bodyYaw), 0, Mth.cos(bodyYaw));
        Vec3 right = new Vec3(Mth.cos(bodyYaw), 0, Mth.sin(bodyYaw));
        double crouch = player.isCrouching() ? -.2 : 0;
        // Seeding with floor(age × 2.4) reshuffles the shape about every 0.42 ticks while the
        // timing values stay put.
        RandomSource geometry = RandomSource.create(identity ^ burst * -3335678366873096957L
                ^ Mth.floor(age * 2.4F) * -7723592293110705685L);
        int corners = 2 + geometry.nextInt(3);
        for (int corner = 0; corner < corners; corner++) {
            double side = geometry.nextBoolean() ? 1 : -1;
            // Corner centre: 0.31–0.42 blocks to one side, up to 0.17 forward, and 0.68–1.11
            // blocks up, 0.2 lower when crouching.
            Vec3 center = base
                    .add(right.scale(side * (.31 + geometry.nextDouble() * .11)))
                    .add(forward.scale(-.01 + geometry.nextDouble() * .18))
                    .add(0, .68 + crouch + geometry.nextDouble() * .43, 0);
            Vec3 start = center.add(right.scale((geometry.nextDouble() - .5) * .28))
                    .add(forward.scale((geometry.nextDouble() - .5) * .24))
                    .add(0, (geometry.nextDouble() - .5) * .32, 0);
            Vec3 end = center.add(right.scale((geometry.nextDouble() - .5) * .66))
                    .add(forward.scale((geometry.nextDouble() - .5) * .54))
                    .add(0, (geometry.nextDouble() - .5) * .7, 0);
            // When start and end lie under about 0.28 blocks apart (squared 0.08), the end is
            // pushed outward and up so the bolt is not a stub.
            if (end.distanceToSqr(start) < .08) end = end.add(right.scale(side * .28)).add(0, .22, 0);
            // Subtracting the camera makes the points camera-relative, matching the model-view
            // multiply done before the player loop.
            renderBranchingBolt(vertices, matrix, start.subtract(camera), end.subtract(camera), geometry,
                    .02F + geometry.nextFloat() * .01F, alpha);
        }
    }

    /** Branching discharges around the feet, trailing behind the wearer's movement. */
    private static void renderBootBursts(VertexConsumer vertices, Matrix4f matrix, AbstractClientPlayer player,
            float partialTick, float time, Vec3 camera) {
        // XOR with a fixed constant gives the boots a seed and a clock offset separate from the
        // same player's gloves.
        long identity = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits()
                ^ 0x632BE59BD9B4E019L;
        long shiftedTime = (long) Math.floor(time) + Math.floorMod(identity, BOOT_BURST_PERIOD_TICKS);
        long burst = Math.floorDiv(shiftedTime, BOOT_BURST_PERIOD_TICKS);
        float age = Math.floorMod(shiftedTime, BOOT_BURST_PERIOD_TICKS) + time - (float) Math.floor(time);
        RandomSource timing = RandomSource.create(identity ^ burst * -6752110988234923001L);
        // Lifetime ranges from 5 to 9.5 ticks, with a fade over the last full tick.
        float lifetime = 5F + timing.nextFloat() * 4.5F;
        if (age >= lifetime) return;
        float appear = Mth.clamp(age / .28F, 0, 1), fade = Mth.clamp((lifetime - age) / 1F, 0, 1);
        float flicker = .78F + .22F * Mth.sin(time * 7.4F + timing.nextFloat() * Mth.TWO_PI);
        int alpha = Mth.clamp(Math.round(255F * appear * fade * flicker), 0, 255);
        if (alpha < 8) return;
        Vec3 base = new Vec3(Mth.lerp(partialTick, player.xo, player.getX()),
                Mth.lerp(partialTick, player.yo, player.getY()), Mth.lerp(partialTick, player.zo, player.getZ()));
        float yaw = Mth.lerp(partialTick, player.yRotO, player.getYRot()) * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw)), right = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        // Horizontal movement over the last tick. When it is near zero, the forward fallback is
        // used.
        Vec3 travel = new Vec3(player.getX() - player.xo, 0,
                player.getZ() - player.zo);
        // Moving: the vector points opposite to travel, 0.45 blocks long plus up to 0.85 more at
        // four times the speed, so 0.1 blocks per tick gives 0.85. Still: it points 0.24 blocks
        // behind the facing.
        Vec3 backward = travel.lengthSqr() > 1.0E-5 ? travel.normalize().scale(-.45 - Math.min(.85, travel.length() * 4))
                : forward.scale(-.24);
        // The shape reseeds about every 0.56 ticks, given by 1/1.8.
        RandomSource geometry = RandomSource.create(identity ^ burst * -6939452855193903323L
                ^ Mth.floor(age * 1.8F) * -4521708957497675121L);
        // Three to five discharges per shape.
        int discharges = 3 + geometry.nextInt(3);
        for (int discharge = 0; discharge < discharges; discharge++) {
            double side = geometry.nextBoolean() ? 1 : -1;
            Vec3 foot = base.add(right.scale(side * (.17 + geometry.nextDouble() * .12)))
                    .add(forward.scale(.04 + geometry.nextDouble() * .30))
                    .add(0, -.02 + geometry.nextDouble() * .48, 0);
            Vec3 start = foot.add(right.scale((geometry.nextDouble() - .5) * .36))
                    .add(forward.scale((geometry.nextDouble() - .5) * .32))
                    .add(0, (geometry.nextDouble() - .5) * .30, 0);
            // Ends trail 0.45–1.3 steps of the backward vector behind the foot point and rise
            // 0.25–1.15 blocks, so sparks streak behind the player's motion.
            Vec3 end = foot.add(backward.scale(.45 + geometry.nextDouble() * .85))
                    .add(right.scale((geometry.nextDouble() - .5) * 1.05))
                    .add(forward.scale((geometry.nextDouble() - .5) * .70))
                    .add(0, .25 + geometry.nextDouble() * .90, 0);
            renderBranchingBolt(vertices, matrix, start.subtract(camera), end.subtract(camera), geometry,
                    .034F + geometry.nextFloat() * .022F, alpha);
        }
    }

    /**
     * Draws the main bolt, then one short branch at 36% and another at 64% along it, on opposite
     * sides. The branches use 0.48 and 0.40 of the width and 0.72 and 0.60 of the alpha. Each draw
     * uses up values from the caller's random, so call order shapes everything drawn after it from
     * the same seed.
     */
    public static void renderBranchingBolt(VertexConsumer vertices, Matrix4f matrix, Vec3 start, Vec3 end,
            RandomSource random, float halfWidth, int alpha) {
        renderBolt(vertices, matrix, start, end, random, halfWidth, alpha);
        Vec3 axis = end.subtract(start);
        if (axis.lengthSqr() < 1.0E-6) return;
        Vec3 travel = axis.normalize();
        // Crossing with up gives a sideways axis; for a vertical bolt that product is about zero,
        // so the X axis is used.
        Vec3 side = travel.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-6) side = travel.cross(new Vec3(1, 0, 0));
        side = side.normalize();
        Vec3 lift = side.cross(travel).normalize();
        for (int branch = 0; branch < 2; branch++) {
            double fraction = .36 + branch * .28;
            Vec3 origin = start.add(axis.scale(fraction));
            double turn = branch == 0 ? 1 : -1;
            Vec3 tip = origin.add(side.scale(turn * (.11 + random.nextDouble() * .14)))
                    .add(lift.scale((random.nextDouble() - .25) * .19))
                    .add(travel.scale(.05 + random.nextDouble() * .12));
            renderBolt(vertices, matrix, origin, tip, random, halfWidth * (.48F - branch * .08F),
                    Math.round(alpha * (.72F - branch * .12F)));
        }
    }

    private static void renderBolt(VertexConsumer vertices, Matrix4f matrix, Vec3 start, Vec3 end,
            RandomSource random, float halfWidth, int alpha) {
        Vec3 axis = end.subtract(start);
        if (axis.lengthSqr() < 1.0E-7) return;
        Vec3 travel = axis.normalize();
        Vec3 side = travel.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-6) side = travel.cross(new Vec3(1, 0, 0));
        side = side.normalize();
        Vec3 lift = side.cross(travel).normalize();
        Vec3 previous = start;
        // Seven to ten links per bolt. The sin(π·fraction) strength is zero at both ends and 1
        // halfway, so with 8 links the jitter peaks at link 4.
        int links = 7 + random.nextInt(4);
        for (int link = 1; link <= links; link++) {
            float fraction = (float) link / links, strength = Mth.sin(Mth.PI * fraction);
            Vec3 current = start.add(axis.scale(fraction));
            // The final point gets no jitter, so every bolt ends exactly at end.
            if (link < links) current = current
                    .add(side.scale((random.nextDouble() - .5) * .14 * strength))
                    .add(lift.scale((random.nextDouble() - .5) * .11 * strength));
            addCrossedRibbon(vertices, matrix, previous, current, halfWidth, 0xE0, 0xFA, 0xFF, alpha);
            previous = current;
        }
    }

    /**
     * Two quads at right angles give the link visible width from any viewing angle; the second is
     * drawn at 78% alpha.
     */
    private static void addCrossedRibbon(VertexConsumer vertices, Matrix4f matrix, Vec3 start, Vec3 end,
            float width, int red, int green, int blue, int alpha) {
        Vec3 axis = end.subtract(start);
        if (axis.lengthSqr() < 1.0E-8) return;
        axis = axis.normalize();
        Vec3 side = axis.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-7) side = axis.cross(new Vec3(1, 0, 0));
        side = side.normalize().scale(width);
        addRibbon(vertices, matrix, start, end, side, red, green, blue, alpha);
        // side is normalized again to remove the width scaling before the cross product, and the
        // result is then scaled back to width.
        Vec3 lift = axis.cross(side.normalize()).normalize().scale(width);
        addRibbon(vertices, matrix, start, end, lift, red, green, blue, Math.round(alpha * .78F));
    }

    private static void addRibbon(VertexConsumer vertices, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 side,
            int red, int green, int blue, int alpha) {
        // Corners go around the quad in order: start minus side, start plus side, end plus side,
        // end minus side.
        addVertex(vertices, matrix, start.subtract(side), 2, 0, red, green, blue, alpha);
        addVertex(vertices, matrix, start.add(side), 2, 1, red, green, blue, alpha);
        addVertex(vertices, matrix, end.add(side), 3, 1, red, green, blue, alpha);
        addVertex(vertices, matrix, end.subtract(side), 3, 0, red, green, blue, alpha);
    }

    private static void addVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point, float u, float v,
            int red, int green, int blue, int alpha) {
        // Writes only position, colour and UV for each vertex; no normal, light or overlay is set
        // here.
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, alpha).setUv(u, v);
    }
}
