/*
 * Draws floating mana motes as camera-facing squares while the player and camera are inside the
 * main dungeon room and anti-magic is off. After the level is rendered, it checks a 9 by 9 by 9
 * block of 8-block cells around the camera. Each cell's coordinates are hashed into one mote's
 * base position, size and phase, so motes hold their places across frames and only drift by small
 * sine offsets over time. renderedLastFrame counts the motes actually drawn.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class DungeonManaMotes {
    /**
     * Reset to 0 on every AFTER_LEVEL pass before any early return, so it reads 0 when nothing was
     * drawn.
     */
    public static int renderedLastFrame;

    public static boolean visible(AABB room, Vec3 player, boolean antiMagic) {
        return room != null && !antiMagic && room.contains(player);
    }

    /**
     * Scrambles the bits, then keeps the top 53 and scales them by 2^-53, giving a value in [0,
     * 1).
     */
    private static double noise(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53D;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        renderedLastFrame = 0;
        Minecraft mc = Minecraft.getInstance();
        AABB room = CloverDungeonTimer.mainRoom();
        if (mc.level == null || mc.player == null || !DungeonManaMoteShader.ready()
                || !visible(room, mc.player.position(), CloverMagicClientState.antiMagicActive())) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        // The camera can sit away from the player, so it must also be inside the room.
        if (!room.contains(camera)) {
            return;
        }
        double time = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(DungeonManaMoteShader.TYPE);
        // Vertices are placed relative to the camera, so only the model-view matrix is applied,
        // with no world translation.
        PoseStack pose = new PoseStack();
        pose.mulPose(event.getModelViewMatrix());

        // Flooring gives the right cell for negative coordinates: x = -3 falls in cell -1, not 0.
        int cameraX = (int) Math.floor(camera.x / 8.0D);
        int cameraY = (int) Math.floor(camera.y / 8.0D);
        int cameraZ = (int) Math.floor(camera.z / 8.0D);
        // Four cells either way reaches at least 30 blocks from the camera along each axis,
        // matching the distance cutoff below; that makes 729 candidate cells.
        for (int cx = cameraX - 4; cx <= cameraX + 4; cx++) {
            for (int cy = cameraY - 4; cy <= cameraY + 4; cy++) {
                for (int cz = cameraZ - 4; cz <= cameraZ + 4; cz++) {
                    long seed = BlockPos.asLong(cx, cy, cz);
                    double phase = noise(seed + 7L) * Math.PI * 2.0D;
                    // The base position lies 1 to 7 blocks into the cell, and drift adds at most
                    // 0.9, so each mote stays inside its own cell.
                    Vec3 center = new Vec3(
                            cx * 8 + 1 + noise(seed + 1L) * 6.0D + Math.sin(time * 0.008D + phase) * 0.6D,
                            cy * 8 + 1 + noise(seed + 2L) * 6.0D + Math.sin(time * 0.012D + phase) * 0.9D,
                            cz * 8 + 1 + noise(seed + 3L) * 6.0D + Math.cos(time * 0.007D + phase) * 0.6D);
                    double distance = center.distanceTo(camera);
                    // Motes are dropped beyond 30 blocks, within 0.8 of the camera, within 0.8 of
                    // the room's walls, or inside a non-air block.
                    if (distance > 30.0D || distance < 0.8D || !room.deflate(0.8D).contains(center)
                            || !mc.level.getBlockState(BlockPos.containing(center)).isAir()) {
                        continue;
                    }
                    // Alpha fades in between 30 and 22 blocks, fades out between 2.3 and 0.8, and
                    // pulses between 0.32 and 0.68 of full. At 26 blocks the first factor is 0.5.
                    float alpha = (float) (Math.min(1.0D, (30.0D - distance) / 8.0D)
                            * Math.min(1.0D, (distance - 0.8D) / 1.5D)
                            * (0.50D + 0.18D * Math.sin(time * 0.018D + phase)));
                    // The half-size is 0.12 to 0.29, so each square is 0.24 to 0.58 blocks wide.
                    float size = (float) (0.120D + noise(seed + 4L) * 0.170D);
                    Vec3 local = center.subtract(camera);
                    pose.pushPose();
                    pose.translate(local.x, local.y, local.z);
                    // Applying the camera rotation turns each square to face the viewer.
                    pose.mulPose(event.getCamera().rotation());
                    Matrix4f matrix = pose.last().pose();
                    out.addVertex(matrix, -size, -size, 0.0F).setUv(0.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
                    out.addVertex(matrix, size, -size, 0.0F).setUv(1.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
                    out.addVertex(matrix, size, size, 0.0F).setUv(1.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
                    out.addVertex(matrix, -size, size, 0.0F).setUv(0.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
                    pose.popPose();
                    renderedLastFrame++;
                }
            }
        }
        // Flushing this type here draws the motes during this stage rather than whenever the
        // shared buffer source next flushes.
        buffers.endBatch(DungeonManaMoteShader.TYPE);
    }
}
