/*
 * Keeps the latest dungeon trap visuals from the server and draws them in the world. update stores
 * the payload's entries along with the level and game time at which they arrived. render runs
 * after the level is drawn and discards the entries when the level has changed, the player is
 * outside the dungeon dimension, or more than 6 ticks passed without an update. Otherwise it draws
 * a magic circle for each entry and, after the first 10 ticks, the element's mesh, then flushes
 * the three render types together.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.ixnetix.client.renderer.TrapSpellRenderer;
import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.network.DungeonTrapVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class DungeonTrapEffects {
    /**
     * Level and game time of the last update, used to age entries and to detect stale data.
     */
    private static ClientLevel level;
    private static long received;
    private static List<DungeonTrapVisualPayload.Entry> entries = List.of();

    public static void update(DungeonTrapVisualPayload payload) {
        level = Minecraft.getInstance().level;
        if (level == null) {
            entries = List.of();
            return;
        }
        received = level.getGameTime();
        entries = payload.entries();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        // Drop the entries once the level changed or no update arrived for a few ticks.
        if (mc.level == null || mc.level != level || mc.level.dimension() != CloverDungeon.DIMENSION
                || mc.level.getGameTime() - received > 6) {
            entries = List.of();
            return;
        }
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = mc.level.getGameTime() + partial;
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        for (DungeonTrapVisualPayload.Entry entry : entries) {
            // A negative age marks an entry drawn only as a faint circle; otherwise age advances
            // from the server's value by the ticks since arrival plus the partial tick, and
            // entries at 110 or older are skipped.
            float age = entry.age() < 0 ? -1.0F : entry.age() + mc.level.getGameTime() - received + partial;
            if (age >= 110.0F) continue;
            // Fades in from 0.48 to 0.98 over the first 10 ticks, then holds at 0.75 until it
            // fades over the last 8. Example: age 106 gives 0.75 * 4/8 = 0.375.
            float alpha = age < 0 ? 0.22F : age < 10.0F ? 0.48F + 0.5F * (age / 10.0F) : 0.75F * Math.min(1.0F, (110.0F - age) / 8.0F);
            pose.pushPose();
            // The translation is relative to the camera because the pose holds only the view
            // matrix; inverted entries sit near the top of the block and are flipped to face down.
            pose.translate(entry.pos().getX() + 0.5 - camera.x, entry.pos().getY() + (entry.inverted() ? 0.955 : 0.045) - camera.y,
                    entry.pos().getZ() + 0.5 - camera.z);
            if (entry.inverted()) pose.mulPose(Axis.XP.rotationDegrees(180.0F));
            // A radius of 2.5 draws at scale one.
            float spellScale = entry.radius() / 2.5F;
            pose.scale(spellScale, spellScale, spellScale);
            TrapSpellRenderer.dungeonCircle(pose, bufferSource, time, alpha);
            if (age >= 10.0F) {
                // Mesh age starts at zero when the circle phase ends; its alpha ramps up over 6
                // ticks and down over the last 10, and the block position's hash is passed as the
                // seed.
                DungeonTrapMesh.render(pose, bufferSource, entry.element(), age - 10.0F,
                        Math.min(1.0F, (age - 10.0F) / 6.0F) * Math.min(1.0F, (110.0F - age) / 10.0F), entry.pos().hashCode());
            }
            pose.popPose();
        }
        bufferSource.endBatch(CloverRenderTypes.trapSpell());
        bufferSource.endBatch(CloverRenderTypes.windTornado());
        bufferSource.endBatch(DungeonTrapShaders.SURFACE);
        pose.popPose();
    }
}
