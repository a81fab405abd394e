/*
 * Turns the use key into actions for a held star spell in slots 2 and 8, and draws that spell's
 * effects for each known caster. input sends action codes to the server. update keeps the latest
 * payload per caster id, together with the game time it arrived. renderSharedGroup draws each
 * stored entry until 16 ticks pass without a newer packet. EFFECTS is cleared on logout and
 * whenever update or rendering sees a different client level.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverHastaPayload;
import net.ixnetix.network.CloverScutumServerHandler;
import net.ixnetix.network.CloverSpellUsePayload;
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
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverHastaEffects {
    /**
     * time is the client game time at arrival; every charge, fade and expiry is measured from it.
     */
    private record Effect(CloverHastaPayload p, long time) {}

    private static final Map<UUID, Effect> EFFECTS = new HashMap<>();
    private static ClientLevel level;
    /**
     * held records whether the key counted as held on the last call. ticks counts held calls for
     * the repeat and is never reset. slot is the last selected spell slot, which is sent with
     * every action.
     */
    private static boolean held;
    private static int ticks;
    private static int slot = 2;
    /**
     * Set per corner while charging and read by quad for its blue channel.
     */
    private static int starColor;

    public static boolean input(Minecraft mc, boolean down) {
        boolean selected = CloverMagicClientState.activeMagicType() == CloverMagicData.findMagicType("star")
                && (CloverMagicClientState.selectedSpell() == 2 || CloverMagicClientState.selectedSpell() == 8);
        if (mc.player == null || mc.level == null) {
            held = false;
            return false;
        }
        boolean holding = selected && down && mc.player.isAlive() && mc.screen == null;
        // Losing the selection, or switching between slots 2 and 8, while held sends 3 for the old
        // slot. If the key is still down, the lines below then send 0 for the new slot.
        if (held && (!selected || slot != CloverMagicClientState.selectedSpell())) {
            send(3);
            held = false;
        }
        if (selected) slot = CloverMagicClientState.selectedSpell();
        // 0 is sent on the first held call, then 1 whenever ticks reaches a multiple of 4. On
        // release, 2 is sent, or 3 if the spell was deselected or a screen is open.
        if (holding && !held) send(0);
        else if (holding && ++ticks % 4 == 0) send(1);
        if (held && !holding) send(selected && mc.screen == null ? 2 : 3);
        held = holding;
        // Returns whether the star spell is selected; this is false whenever there is no player or
        // level.
        return selected;
    }

    private static void send(int action) {
        PacketDistributor.sendToServer(new CloverSpellUsePayload(action,
                CloverMagicData.findMagicType("star"), slot, 0));
    }

    public static void update(CloverHastaPayload p) {
        // In phase 1 the light follows the segment from position to the end point; otherwise it
        // sits at position. It is lit only for non-atrum payloads with phase 0 or more.
        CloverStarLights.update("hasta", p.id(),
                p.phase() == 1
                        ? CloverStarLights.segment(p.position(), p.direction()) : List.of(p.position()),
                !p.atrum() && p.phase() >= 0, 15);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (level != mc.level) {
            EFFECTS.clear();
            level = mc.level;
        }
        // A negative phase removes the caster. Any other phase replaces the entry and restarts its
        // timer, so steady packets keep it alive.
        if (p.phase() < 0) EFFECTS.remove(p.id());
        else EFFECTS.put(p.id(), new Effect(p, level.getGameTime()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        EFFECTS.clear();
        level = null;
        held = false;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderSharedGroup(e));
    }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        // Only the AFTER_LEVEL stage draws. On a level change the map is cleared and this frame is
        // skipped.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != level) {
            EFFECTS.clear();
            level = mc.level;
            return;
        }
        double now = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The 16-tick expiry matches the 16-tick fade of the final non-atrum phase.
        EFFECTS.values().removeIf(v -> now - v.time > 16.0);
        if (EFFECTS.isEmpty() || !CloverHastaRenderTypes.ready()) return;
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        pose.mulPose(e.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        Matrix4f m = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = CloverHastaRenderTypes.beam();
        VertexConsumer out = buffers.getBuffer(type);
        Vec3 cam = e.getCamera().getPosition();
        // Wrapping at 24000 before dividing by 20 keeps the float clock small; the result is in
        // seconds.
        CloverHastaRenderTypes.shader().safeGetUniform("Clock").set((float) (now % 24000) / 20.0F);
        for (Effect v : CloverSharedInk.selected(EFFECTS.values(), item -> CloverSharedInk.select(item.p.owner()))) {
            CloverHastaPayload p = v.p;
            Vec3 a = p.position().subtract(cam);
            // In phase 1, direction holds the beam's end point, so the axis is taken from position
            // toward it.
            Vec3 dir = p.phase() == 1
                    ? p.direction().subtract(p.position()).normalize() : p.direction();
            Vec3 r = CloverScutumServerHandler.right(dir);
            Vec3 up = r.cross(dir).normalize();
            if (p.atrum()) {
                // Atrum uses another render type. The beam batch is flushed, atrum is drawn and
                // flushed, then a fresh beam consumer is fetched.
                buffers.endBatch(type);
                RenderType black = CloverHastaRenderTypes.atrum();
                VertexConsumer ink = buffers.getBuffer(black);
                if (p.phase() == 0) {
                    // charge reaches 1 after 40 ticks counted from the payload's age; age 10 plus
                    // 10 ticks since arrival gives 0.5.
                    double charge = Math.min(1.0, (p.age() + now - v.time) / 40.0);
                    Vec3 focus = a.add(dir.scale(1.6));
                    for (int i = 0; i < 5; i++) {
                        // Five corners lie on a 2.1 circle 0.4 behind the caster, starting at π/2
                        // so one points up. They converge on a focus 1.6 ahead.
                        double angle = Math.PI / 2.0 + i * Math.PI * 2.0 / 5.0;
                        Vec3 corner = a.subtract(dir.scale(0.4)).add(r.scale(Math.cos(angle) * 2.1))
                                .add(up.scale(Math.sin(angle) * 2.1));
                        lance(ink, m, corner, focus, 0.025 + charge * 0.060, 1.0F);
                    }
                    lance(ink, m, a.add(dir.scale(0.6)), a.add(dir.scale(1.7 + charge * 2.2)),
                            0.180 + charge * 0.380, 1.0F);
                    crown(ink, m, focus, dir, r, up, 0.7 + charge * 0.8, now * 0.09);
                } else if (p.phase() == 1) {
                    Vec3 tip = p.direction().subtract(cam);
                    // Width grows with the square root of strength, clamped at zero: strength 4
                    // gives 0.65 + 0.5 = 1.15.
                    double radius = 0.65 + 0.25 * Math.sqrt(Math.max(0.0F, p.strength()));
                    lance(ink, m, a, tip, radius, 1.0F);
                    crown(ink, m, tip.subtract(dir.scale(2.8)), dir, r, up, radius * 1.45, now * 0.14);
                    for (int i = 0; i < 5; i++) {
                        double angle = i * Math.PI * 2.0 / 5.0 + now * 0.14;
                        Vec3 wing = r.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                        lance(ink, m, tip.subtract(dir.scale(6.0)).add(wing.scale(radius * 0.60)),
                                tip.subtract(dir.scale(1.2)), radius * 0.18, 1.0F);
                    }
                } else {
                    // Fades over 8 ticks while the crown widens by 0.5 per tick.
                    float fade = (float) Math.max(0.0, 1.0 - (now - v.time) / 8.0);
                    lance(ink, m, a.subtract(dir.scale(1.4)), a.add(dir.scale(0.5)), 0.70 * fade, fade);
                    crown(ink, m, a, dir, r, up, 1.0 + (now - v.time) * 0.5, now * 0.04);
                }
                buffers.endBatch(black);
                out = buffers.getBuffer(type);
                continue;
            }
            if (p.phase() == 0) {
                double charge = Math.min(1.0, (p.age() + now - v.time) / 40.0);
                for (int i = 0; i < 4; i++) {
                    // quad sets blue to starColor * 80, giving the corners 0, 80, 160 and 240. The
                    // centre quads after the loop keep the value 3.
                    starColor = i;
                    double angle = Math.PI / 4.0 + i * Math.PI / 2.0;
                    Vec3 corner = a.subtract(dir.scale(0.4))
                            .add(r.scale(Math.cos(angle) * 1.8)).add(up.scale(Math.sin(angle) * 1.8));
                    tube(out, m, corner, a.add(dir.scale(0.65)), 0.025 + charge * 0.070, 0.65F);
                    quad(out, m, corner, r, up, 0.75, 255, 0.9F);
                }
                quad(out, m, a, r, up, 0.5 + charge * 0.8, 255, 0.3F + (float) charge * 0.65F);
                quad(out, m, a.add(dir.scale(0.1)), r, up, 1.1 + charge * 0.5, 128, 0.65F);
            } else if (p.phase() == 1) {
                Vec3 b = p.direction().subtract(cam);
                // Three nested tubes of growing radius and falling alpha.
                tube(out, m, a, b, 0.32, 0.95F);
                tube(out, m, a, b, 0.65, 0.38F);
                tube(out, m, a, b, 0.95, 0.12F);
                quad(out, m, b, r, up, 1.3, 255, 0.85F);
            } else {
                // Fades over 16 ticks while the first quad grows by 0.23 per tick.
                float fade = (float) Math.max(0.0, 1.0 - (now - v.time) / 16.0);
                quad(out, m, a, r, up, 1.0 + (now - v.time) * 0.23, 128, fade);
                quad(out, m, a, r, up, 1.8, 255, fade * fade);
            }
        }
        buffers.endBatch(type);
        pose.popPose();
    }

    /**
     * Five spikes run from a ring at 0.32 of radius out to the full radius, swept back by half the
     * radius against dir and 0.12 of radius thick.
     */
    private static void crown(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 dir,
                              Vec3 right, Vec3 up, double radius, double spin) {
        for (int i = 0; i < 5; i++) {
            double angle = i * Math.PI * 2.0 / 5.0 + spin;
            Vec3 ray = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 base = c.add(ray.scale(radius * 0.32));
            Vec3 point = c.add(ray.scale(radius)).subtract(dir.scale(radius * 0.5));
            lance(out, m, base, point, radius * 0.12, 1.0F);
        }
    }

    private static void lance(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b,
                              double radius, float alpha) {
        Vec3 d = b.subtract(a);
        // Segments shorter than about 0.003 are skipped so a near-zero vector is never normalised.
        if (d.lengthSqr() < 1.0E-5) return;
        Vec3 r = CloverScutumServerHandler.right(d.normalize());
        Vec3 up = r.cross(d.normalize()).normalize();
        // Together the two arrays shape a spearhead: a point at a, a 0.18 shaft up to 0.60, a
        // flare to full radius at 0.70, and a point at b.
        double[] axial = {0.0, 0.08, 0.60, 0.70, 1.0};
        double[] profile = {0.0, 0.18, 0.18, 1.0, 0.0};
        for (int j = 0; j < axial.length - 1; j++) {
            for (int side = 0; side < 10; side++) {
                // k emits the corners (j, side), (j, side + 1), (j + 1, side + 1), (j + 1, side),
                // four vertices per quad.
                for (int k = 0; k < 4; k++) {
                    int ring = j + (k >= 2 ? 1 : 0);
                    double angle = (side + (k == 1 || k == 2 ? 1 : 0)) * Math.PI / 5.0;
                    // Alternate edges sit at 0.38 of the radius, giving a five-pointed star
                    // section.
                    double rad = radius * profile[ring]
                            * ((side + (k == 1 || k == 2 ? 1 : 0)) % 2 == 0 ? 1.0 : 0.38);
                    Vec3 v = a.add(d.scale(axial[ring])).add(r.scale(Math.cos(angle) * rad))
                            .add(up.scale(Math.sin(angle) * rad));
                    out.addVertex(m, (float) v.x, (float) v.y, (float) v.z)
                            .setUv((float) axial[ring], (float) (angle / (Math.PI * 2.0)))
                            .setColor(32, 255, 255, (int) (255.0F * alpha));
                }
            }
        }
    }

    private static void tube(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double radius, float alpha) {
        tube(out, m, a, b, radius, alpha, false);
    }

    private static void tube(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double radius, float alpha, boolean infused) {
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1.0E-5) return;
        Vec3 r = CloverScutumServerHandler.right(d.normalize());
        Vec3 up = r.cross(d.normalize()).normalize();
        // 10 rings along and 32 steps around, with the same corner order as lance. The radius
        // swells from 0.55 at the ends to full at the middle.
        for (int j = 0; j < 10; j++) {
            for (int i = 0; i < 32; i++) {
                for (int k = 0; k < 4; k++) {
                    double u = (j + (k >= 2 ? 1 : 0)) / 10.0;
                    double v = (i + (k == 1 || k == 2 ? 1 : 0)) / 32.0;
                    double rad = radius * (0.55 + 0.45 * Math.sin(u * Math.PI));
                    Vec3 p = a.add(d.scale(u)).add(r.scale(Math.cos(v * Math.PI * 2) * rad))
                            .add(up.scale(Math.sin(v * Math.PI * 2) * rad));
                    out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv((float) u, (float) v)
                            .setColor(infused ? 32 : 0, 255, 255, (int) (alpha * 255.0F));
                }
            }
        }
    }

    private static void quad(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 r, Vec3 up,
                             double size, int mode, float alpha) {
        // Corners run (0,0), (1,0), (1,1), (0,1) in the r/up plane, size away from c on both axes.
        for (int i = 0; i < 4; i++) {
            float u = i == 1 || i == 2 ? 1 : 0;
            float v = i >= 2 ? 1 : 0;
            Vec3 p = c.add(r.scale((u * 2 - 1) * size)).add(up.scale((v * 2 - 1) * size));
            out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                    .setColor(mode, 255, mode == 255 ? starColor * 80 : 255, (int) (alpha * 255.0F));
        }
    }
}
