/*
 * Client-side handling for a spell that ties each RougeEntity to its owner. input() turns a key
 * press into one spell-use packet per hold. Each frame, renderGroup draws two twisting threads
 * from every selected owner to their Rouge, plus a spiral around the entity that Rouge touches.
 * The two flags in input() carry key state between calls, and logout clears them.
 */
package net.ixnetix.client;

import java.util.ArrayList;

import net.ixnetix.entity.RougeEntity;
import net.ixnetix.network.CloverRedThreadOfFate;
import net.ixnetix.network.CloverSpellUsePayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverFateEffects {
    /**
     * held keeps last call's key state so a press counts only on its rising edge;
     * suppressUntilRelease claims the rest of a hold after a packet is sent, until the key comes
     * up.
     */
    private static boolean held, suppressUntilRelease;
    /**
     * Running totals of thread and spiral draws, only increased in this class.
     */
    public static int renderedCats, renderedSaves;
    /**
     * Returns false and leaves the key alone when the selected spell isn't the thread spell, or
     * when no owned Rouge is in render range and the player isn't sneaking; otherwise it returns
     * true and sends a packet only on the press call.
     */
    public static boolean input(Minecraft mc, boolean down) {
        // Releasing the key clears the suppression, so the next press can fire again.
        boolean pressed = down && !held; held = down; if (!down) suppressUntilRelease = false;
        if (suppressUntilRelease) return true;
        if (mc.level == null || mc.player == null || mc.screen != null || !CloverRedThreadOfFate.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())) return false;
        // Any owned Rouge among the rendered entities makes the spell active; sneaking lets it
        // pass without one.
        boolean active = false; for (var e : mc.level.entitiesForRendering()) if (e instanceof RougeEntity cat && mc.player.getUUID().equals(cat.ownerId())) { active = true; break; }
        if (!active && !mc.player.isShiftKeyDown()) return false; if (pressed) { suppressUntilRelease = true; PacketDistributor.sendToServer(new CloverSpellUsePayload(0, CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell(), 0)); } return true;
    }
    /**
     * Clearing both flags stops a key held through a disconnect from blocking the first press
     * after reconnecting.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { held = suppressUntilRelease = false; }
    @SubscribeEvent public static void render(RenderLevelStageEvent e) { CloverSharedInk.groups(() -> renderGroup(e)); }
    private static void renderGroup(RenderLevelStageEvent e) {
        // Drawing happens only in the after-level stage, and is skipped when
        // CloverShaderCompatibility reports a shadow pass.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || CloverShaderCompatibility.shadowPass() || !CloverThreadWebRenderTypes.ready()) return;
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return; var cats = new ArrayList<RougeEntity>(); for (var ent : mc.level.entitiesForRendering()) if (ent instanceof RougeEntity r && !r.isRemoved() && r.ownerId() != null) cats.add(r); if (cats.isEmpty()) return;
        // Adding the partial tick to game time keeps the animation smooth between ticks; the
        // model-view matrix is pushed because all thread points are made camera-relative.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false); double now = mc.level.getGameTime() + partial; var pose = e.getPoseStack(); pose.pushPose(); pose.mulPose(e.getModelViewMatrix()); mc.getMainRenderTarget().bindWrite(false);
        var buffers = mc.renderBuffers().bufferSource(); CloverThreadWebRenderTypes.time((float) now * 0.05F); var mesh = new CloverThreadMesh(buffers.getBuffer(CloverThreadWebRenderTypes.type()), pose.last().pose(), 255, 30, 76); var camera = e.getCamera().getPosition();
        // from sits beside and slightly ahead of the owner at 65% of body height, so a 1.8-tall
        // player gives 1.17 up. Pairs more than 100 blocks apart (squared distance 10000) are
        // skipped.
        for (var cat : CloverSharedInk.selected(cats, item -> CloverSharedInk.select(item.ownerId()))) { var owner = mc.level.getPlayerByUUID(cat.ownerId()); if (owner == null || CloverYouBeGoneCloak.under(mc.level, cat.position())) continue;        Vec3 from = owner.getPosition(partial).add(Vec3.directionFromRotation(0F, owner.getYRot() + 90F).scale(0.32)).add(owner.getViewVector(partial).scale(0.23)).add(0, owner.getBbHeight() * 0.65, 0).subtract(camera), to = cat.getPosition(partial).add(0,0.25,0).subtract(camera); if (from.distanceToSqr(to) > 10000) continue;
            // Each strand is 24 segments along a helix of two turns, with the strands half a turn
            // apart; sin(t*pi) pins both ends and peaks mid-thread, so at t=0.5 the wobble radius
            // is 0.07 and the sag is 0.14 down.
            for (int strand=0;strand<2;++strand){ var last=from; for(int j=1;j<=24;++j){ double t=j/24.0, a=t*Math.PI*4+now*0.12+strand*Math.PI; var at=from.lerp(to,t).add(Math.cos(a)*0.07*Math.sin(t*Math.PI),-0.14*Math.sin(t*Math.PI),Math.sin(a)*0.07*Math.sin(t*Math.PI)); mesh.strand(last,at,0.009F,0.7F); last=at; }}
            // The spiral radius is width*0.65+0.12, so a target 0.6 wide gives 0.51. It climbs
            // from -45% to +45% of the target's height over two turns, spinning opposite to the
            // threads; last starts null so the first point only seeds the line.
            ++renderedCats; var target = mc.level.getEntity(cat.touchingId()); if (target == null) continue; Vec3 center = target.getPosition(partial).add(0,target.getBbHeight()*.5,0).subtract(camera); double r=target.getBbWidth()*.65+0.12; for(int k=0;k<2;++k){Vec3 last=null; for(int j=0;j<=64;++j){double t=j/64.0,a=t*Math.PI*4-now*.32+k*Math.PI;var at=center.add(Math.cos(a)*r,(t-.5)*target.getBbHeight()*.9,Math.sin(a)*r); if(last!=null)mesh.strand(last,at,0.012,0.85F); last=at;}} ++renderedSaves;
        }
        // Flushing here draws every queued thread before the pose is popped.
        buffers.endBatch(CloverThreadWebRenderTypes.type());
        pose.popPose();
    }
    private CloverFateEffects() { }
}
