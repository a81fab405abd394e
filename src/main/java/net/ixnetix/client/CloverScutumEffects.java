/*
 * Turns the held use key into star spell packets for the server, then keeps and draws the shields
 * and hit ripples that the server reports back. input sends action 0 on a press, action 1 on every
 * fourth call while the key stays held, and action 3 on release or on a slot switch. update files
 * each incoming payload by its phase, either into the per-owner shield map or into the ripple
 * list. renderSharedGroup expires entries after 16 ticks and draws the rest each frame as
 * camera-relative quads. All cached state belongs to one client level and is dropped when the
 * level changes or the player logs out.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverScutumPayload;
import net.ixnetix.network.CloverScutumServerHandler;
import net.ixnetix.network.CloverSpellUsePayload;
import net.minecraft.client.Minecraft;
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

/** Client input, state and rendering for the star scutum shield. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverScutumEffects {
    /**
     * Holds the latest payload for one owner's shield and the tick it arrived, which is used only
     * to decide when the shield expires.
     */
    private record Shield(CloverScutumPayload p, long time) {
    }

    /**
     * Holds one hit or break event, whose arrival tick gives the ripple its age, size and fade.
     */
    private record Ripple(CloverScutumPayload p, long time) {
    }

    /**
     * Keyed by owner, so each new phase-0 payload replaces that owner's shield instead of adding a
     * second one.
     */
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();
    // Recent hit ripples, capped at 80 entries.
    private static final List<Ripple> RIPPLES = new ArrayList<>();
    /**
     * This is the level the caches belong to, and any mismatch with the current level empties
     * them.
     */
    private static net.minecraft.client.multiplayer.ClientLevel level;
    /**
     * Records whether the key counted as down on the previous input call; changes between calls
     * produce the press and release packets.
     */
    private static boolean held;
    private static int ticks;
    /**
     * Spell slot of the current hold, sent in every packet; it is compared before being
     * reassigned, so a release after a slot switch still carries the old slot.
     */
    private static int slot = 1;
    /**
     * Carries the corner index from the star loop into quad, where mode-255 quads turn it into
     * their blue channel.
     */
    private static int starColor;

    /**
     * Returns whether star slot 1 or 7 is selected, even when the key is up, the player is dead or
     * a screen is open.
     */
    public static boolean input(Minecraft mc, boolean down) {
        boolean selected = CloverMagicClientState.activeMagicType() == CloverMagicData.findMagicType("star")
                && (CloverMagicClientState.selectedSpell() == 1 || CloverMagicClientState.selectedSpell() == 7);
        // With no player or level the hold is dropped without sending a release packet.
        if (mc.player == null || mc.level == null) {
            held = false;
            return false;
        }
        boolean now = selected && down && mc.player.isAlive() && mc.screen == null;
        if (held && (!selected || slot != CloverMagicClientState.selectedSpell())) {
            send(3);
            held = false;
        }
        if (selected) slot = CloverMagicClientState.selectedSpell();
        // ++ticks is evaluated only when now and held are both true, so the counter advances once
        // per held call and pauses while the key is up.
        if (now && !held) send(0);
        else if (now && ++ticks % 4 == 0) send(1);
        // Falling edge, which happens when the key is released, the player dies or a screen opens.
        if (held && !now) send(3);
        held = now;
        return selected;
    }

    private static void send(int action) {
        PacketDistributor.sendToServer(new CloverSpellUsePayload(
                action, CloverMagicData.findMagicType("star"), slot, 0));
    }

    public static void update(CloverScutumPayload p) {
        Vec3 right = CloverScutumServerHandler.right(p.normal());
        Vec3 up = right.cross(p.normal()).normalize();
        List<Vec3> stars = new ArrayList<>();
        // Corners go i=0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right, at ±3.5 along right
        // and ±2.5 along up; renderSharedGroup repeats the same offsets.
        for (int i = 0; i < 4; i++)
            stars.add(p.center().add(right.scale(3.5 * (i % 2 == 0 ? -1 : 1)))
                    .add(up.scale(2.5 * (i < 2 ? -1 : 1))));
        // Runs before the level check, for every phase; the lights are on only for a non-atrum
        // phase-0 payload.
        CloverStarLights.update("scutum", p.owner(), stars, !p.atrum() && p.phase() == 0, 15);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (level != mc.level) {
            SHIELDS.clear();
            RIPPLES.clear();
            level = mc.level;
        }
        // Phase 0 refreshes the timestamp, so it must arrive within 16 ticks or rendering expires
        // the shield.
        if (p.phase() == 0)
            SHIELDS.put(p.owner(), new Shield(p, level.getGameTime()));
        else if (p.phase() == 1) {
            RIPPLES.add(new Ripple(p, level.getGameTime()));
            // Only phase-1 additions are trimmed here, by dropping the oldest ripple.
            if (RIPPLES.size() > 80) RIPPLES.remove(0);
        } else {
            SHIELDS.remove(p.owner());
            if (p.phase() == 3) RIPPLES.add(new Ripple(p, level.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        SHIELDS.clear();
        RIPPLES.clear();
        level = null;
        held = false;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderSharedGroup(e));
    }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;
        Minecraft mc = Minecraft.getInstance();
        // On the first frame in a new level the caches are reset and nothing is drawn.
        if (mc.level == null || mc.level != level) {
            SHIELDS.clear();
            RIPPLES.clear();
            level = mc.level;
            return;
        }
        // The partial tick makes ages fractional, so growth and fade move smoothly between ticks.
        double now = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        SHIELDS.values().removeIf(s -> now - s.time > 16);
        RIPPLES.removeIf(r -> now - r.time > 16);
        if (!CloverScutumRenderTypes.ready() || SHIELDS.isEmpty() && RIPPLES.isEmpty())
            return;
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        pose.mulPose(e.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = CloverScutumRenderTypes.beam();
        VertexConsumer out = buffers.getBuffer(type);
        Matrix4f m = pose.last().pose();
        Vec3 camera = e.getCamera().getPosition();
        // Clock is the position within a 24000-tick day in seconds; for example, now 24010 gives
        // 10 / 20 = 0.5.
        CloverScutumRenderTypes.shader().safeGetUniform("Clock").set((float) (now % 24000.0) / 20.0F);
        for (Shield s : CloverSharedInk.selected(SHIELDS.values(), item -> CloverSharedInk.select(item.p.owner()))) {
            Vec3 c = s.p.center().subtract(camera), n = s.p.normal();
            Vec3 r = CloverScutumServerHandler.right(n), u = r.cross(n).normalize();
            // Atrum uses its own render type, so pending beam quads are flushed first and the beam
            // buffer is taken again afterwards.
            if (s.p.atrum()) {
                buffers.endBatch(type);
                RenderType black = CloverScutumRenderTypes.atrum();
                VertexConsumer ink = buffers.getBuffer(black);
                // The green channel is the smaller of guard/160 and reserve/240; for example,
                // guard 80 and reserve 60 give min(0.5, 0.25) = 0.25.
                quad(ink, m, c, r, u, 7, 7, 32, Math.min(s.p.guard() / 160.0f, s.p.reserve() / 240.0f), 1.0f);
                for (int i = 0; i < 5; i++) {
                    Vec3 v = CloverScutumServerHandler.pentagonVertex(i);
                    quad(ink, m, c.add(r.scale(v.x)).add(u.scale(v.y)), r, u, 0.85, 0.85, 224, 1, 1);
                }
                buffers.endBatch(black);
                out = buffers.getBuffer(type);
                continue;
            }
            quad(out, m, c, r, u, 3.5, 2.5, 0, s.p.guard() / 160.0f, 1.0f);
            for (int i = 0; i < 4; i++) {
                // Star quads use mode 255, so this index becomes blue values of 0, 80, 160 and
                // 240.
                starColor = i;
                Vec3 p = c.add(r.scale(3.5 * (i % 2 == 0 ? -1 : 1))).add(u.scale(2.5 * (i < 2 ? -1 : 1)));
                quad(out, m, p, r, u, 0.9, 0.9, 255, 1, 1);
            }
        }
        // Reset so that later mode-255 quads, such as ripple cores, get blue 0.
        starColor = 0;
        for (Ripple ripple : CloverSharedInk.selected(RIPPLES, item -> CloverSharedInk.select(item.p.owner()))) {
            CloverScutumPayload p = ripple.p;
            double age = now - ripple.time;
            // Falls linearly from 1 to 0 over the 16-tick lifetime; for example, age 4 gives 0.75.
            float fade = (float) Math.max(0.0, 1.0 - age / 16.0);
            Vec3 n = p.normal(), r = CloverScutumServerHandler.right(n), u = r.cross(n).normalize();
            // Lifted 0.025 along the normal so the ripple does not lie in the same plane as the
            // shield panel.
            Vec3 c = p.hit().subtract(camera).add(n.scale(0.025));
            if (p.atrum()) {
                buffers.endBatch(type);
                RenderType black = CloverScutumRenderTypes.atrum();
                VertexConsumer ink = buffers.getBuffer(black);
                quad(ink, m, c, r, u, 0.4 + age * 0.17, 0.4 + age * 0.17, 160, 1, fade);
                for (int i = 0; i < 12; i++) {
                    // Steps of 2.399 radians, close to the golden angle, spread the 12 shards
                    // unevenly around the hit while they drift outward at 0.09 per tick.
                    double a = i * 2.399;
                    Vec3 shard = c.add(r.scale(Math.cos(a) * age * 0.09))
                            .add(u.scale(Math.sin(a) * age * 0.09)).add(n.scale(age * 0.025));
                    quad(ink, m, shard, r, u, 0.07, 0.17, 224, 1, fade);
                }
                buffers.endBatch(black);
                out = buffers.getBuffer(type);
            } else if (p.phase() == 3) {
            for (int i = 0; i < 24; i++) {
                double a = i * 2.399;
                Vec3 shard = c.add(r.scale(Math.cos(a) * (1 + age * 0.16)))
                        .add(u.scale(Math.sin(a) * (1 + age * 0.12)));
                quad(out, m, shard, r, u, 0.15, 0.4, 255, 1, fade);
            }
            } else {
            // A plain hit draws an expanding quad plus a fixed 0.6 core that fades as fade
            // squared; at age 8 the ring half-extent is 1.29 and the core alpha is 0.25.
            quad(out, m, c, r, u, 0.25 + age * 0.13, 0.25 + age * 0.13, 128, 1, fade);
            quad(out, m, c, r, u, 0.6, 0.6, 255, 1, fade * fade);
            }
        }
        buffers.endBatch(type);
        pose.popPose();
    }

    /**
     * Emits four vertices with UVs (0,0), (1,0), (1,1), (0,1) at c ± w·r ± h·u, so w and h are
     * half-extents. The color carries data: red holds mode, green holds guard clamped below at 0,
     * and blue is starColor*80 for mode 255 and 255 otherwise.
     */
    private static void quad(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 r, Vec3 u, double w, double h,
                             int mode, float guard, float alpha) {
        for (int i = 0; i < 4; i++) {
            float x = i == 1 || i == 2 ? 1 : 0, y = i >= 2 ? 1 : 0;
            Vec3 p = c.add(r.scale((x * 2 - 1) * w)).add(u.scale((y * 2 - 1) * h));
            out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(x, y)
                    .setColor(mode, (int) (Math.max(0.0f, guard) * 255),
                            mode == 255 ? starColor * 80 : 255,
                            (int) ((alpha) * 255));
        }
    }
}
