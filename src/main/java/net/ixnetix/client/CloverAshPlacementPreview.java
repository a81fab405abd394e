/*
 * Draws a ghost preview of where the selected Ash spell would appear, during the level render
 * stage that runs after the world is drawn. It runs only while the spell key is held or a cast is
 * active, and only for unlocked Ash spells numbered 0 to 3. A 20-block ray from the eye, together
 * with the spell number, picks a position, facing normal and scale, and TrapSpellRenderer.preview
 * draws the shape there relative to the camera.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.renderer.TrapSpellRenderer;
import net.ixnetix.init.IxnetixModKeyMappings;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/// Ghost preview for Ash placement spells. It is client-side only and changes no server state.
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverAshPlacementPreview {
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        Minecraft mc = Minecraft.getInstance();
        // Because && binds tighter than ||, this returns when the key is up and no cast is active,
        // as well as when player or level is null or a screen is open.
        if (mc.player == null || mc.level == null || mc.screen != null
                || !IxnetixModKeyMappings.USE_SPELL.isDown() && !CloverSpellCastClientState.active()) return;
        int magic = CloverMagicClientState.activeMagicType();
        int spell = CloverMagicClientState.selectedSpell();
        if (!"ash".equals(CloverMagicData.magicId(magic))
                || !CloverMagicClientState.isSpellUnlocked(magic, spell)
                || spell < 0 || spell > 3) return;

        Vec3 eye = mc.player.getEyePosition();
        Vec3 view = mc.player.getLookAngle();
        // The ray stops at block colliders and passes through fluids, so a preview can sit on a
        // lakebed but not on the water surface.
        BlockHitResult hit = mc.level.clip(new ClipContext(eye, eye.add(view.scale(20.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // Spell 1 draws at 0.159, spells 2 and 3 at 0.28, and spell 0 at full size.
        float scale = spell == 1 ? 0.159F : spell >= 2 ? 0.28F : 1.0F;
        Vec3 pos;
        Vec3 normal;
        if (spell == 1) {
            // Spell 1 ignores the hit and floats 0.7 ahead of and 0.35 below the eye, facing the
            // look direction.
            pos = eye.add(view.scale(0.7)).add(0.0, -0.35, 0.0);
            normal = view;
        } else if (spell >= 2) {
            // Spells 2 and 3 show only on the top face of a block.
            if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return;
            normal = new Vec3(0.0, 1.0, 0.0);
            // Spell 3 snaps to the centre of the hit block's top, while spell 2 follows the exact
            // hit point; both are lifted 0.04 to avoid z-fighting with the surface.
            pos = spell == 3 ? new Vec3(hit.getBlockPos().getX() + 0.5, hit.getBlockPos().getY() + 1.04,
                    hit.getBlockPos().getZ() + 0.5) : hit.getLocation().add(0.0, 0.04, 0.0);
        } else if (hit.getType() == HitResult.Type.BLOCK) {
            normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            // Spell 0 sits 0.06 out from whichever face was hit; with no hit it falls back to 4
            // blocks ahead.
            pos = hit.getLocation().add(normal.scale(0.06));
        } else {
            normal = view;
            pos = eye.add(view.scale(4.0));
        }

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        mc.getMainRenderTarget().bindWrite(false);
        pose.pushPose();
        // The pose is built in camera-relative space, so the world position is shifted by the
        // camera position.
        pose.mulPose(event.getModelViewMatrix());
        pose.translate(pos.x - camera.x, pos.y - camera.y, pos.z - camera.z);
        TrapSpellRenderer.preview(pose, mc.renderBuffers().bufferSource(), normal, scale);
        pose.popPose();
        // Flushes the buffered preview geometry now, so it is drawn during this stage.
        mc.renderBuffers().bufferSource().endBatch();
    }
}
