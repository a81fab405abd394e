/*
 * Expires and draws kingdom walls on the client. tick asks CloverKingdom to expire visuals
 * whenever any are visible. render, at the AFTER_LEVEL stage, first draws the fortress charge
 * preview for the local player. It then draws each visible wall whose owner passes
 * CloverSharedInk.select, in the current level, translated relative to the camera. Enclosures go
 * to CloverFortressView and sanctuaries to CloverSanctuaryMesh; other walls are built stone by
 * stone through Stonework into the crystal render type, with cracks added once a bay's health
 * drops below 15.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.network.CloverKingdom;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client rendering of kingdom walls: planned stones rise over time and show cracks as their bay loses health. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverKingdomEffects {
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        var level = Minecraft.getInstance().level;
        if (level != null && !CloverKingdom.visible().isEmpty()) CloverKingdom.expireVisuals(level);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> {
            var mc = Minecraft.getInstance();
            // Because && binds tighter than ||, an empty visible list only exits when no charge
            // preview is active. The crystal material check matters because its Pulse uniform is
            // set further down.
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || CloverKingdom.visible().isEmpty() && !CloverFortressView.charging
                    || CloverShangrilaEffects.Material.crystal == null
                    || CloverShaderCompatibility.shadowPass()
                    || mc.level == null) return;
            PoseStack pose = e.getPoseStack();
            pose.pushPose();
            pose.mulPose(e.getModelViewMatrix());
            mc.getMainRenderTarget().bindWrite(false);
            var buffers = mc.renderBuffers().bufferSource();
            // Time is in fractional ticks, so game time 100 with partial tick 0.25 gives 100.25.
            double time = mc.level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
            if (CloverFortressView.charging && CloverSharedInk.select(Minecraft.getInstance().player))
                CloverFortressView.preview(e, pose, buffers, time);
            for (var wall : CloverKingdom.visible()) {
                if (!CloverSharedInk.select(wall.info.owner())) continue;
                // Walls from another level, and non-sustained walls whose age has reached their
                // life, are skipped.
                if (wall.level != mc.level || !wall.info.sustained() && time - wall.info.start() >= wall.life()) continue;
                pose.pushPose();
                // Positions are made camera-relative, because the model-view matrix applied above
                // carries only the camera rotation.
                var base = wall.info.base().subtract(e.getCamera().getPosition());
                pose.translate(base.x, base.y, base.z);
                if (wall.enclosure()) {
                    CloverFortressView.draw(pose, buffers, wall.half(), time - wall.info.start(), wall, time);
                    pose.popPose(); continue;
                }
                // Walls not running along X are turned 90 degrees about Y, so stone x always runs
                // along the wall.
                if (!wall.info.alongX()) pose.mulPose(Axis.YP.rotationDegrees(90));
                double age = time - wall.info.impact();
                // The pulse fades linearly over 7 ticks: age 0 gives 1, age 3.5 gives 0.5, and 7
                // or more gives 0.
                float impact = (float) Math.max(0, 1 - age / 7);
                if (wall.info.sanctuary()) CloverSanctuaryMesh.draw(buffers, pose.last().pose(), time - wall.info.start(), impact, wall);
                else {
                    pose.scale(wall.info.scale(), wall.info.scale(), wall.info.scale());
                    CloverShangrilaEffects.material(time);
                    CloverShangrilaEffects.Material.crystal.safeGetUniform("Pulse").set(impact);
                    var quads = buffers.getBuffer(CloverShangrilaEffects.CRYSTAL);
                    var stone = new Stonework(quads, pose.last().pose());
                    for (var block : CloverKingdom.planStones()) {
                        var section = CloverKingdom.bay(block);
                        int life = wall.health(section);
                        double lift = wall.rise(block, time);
                        // Stones in a bay with zero health, or risen less than 0.001, are not
                        // drawn at all.
                        if (life == 0 || lift <= 0.001) continue;
                        stone.stone(block, lift);
                        if (life >= 15 || block.kind() != 1 && block.kind() != 2) continue;
                        for (int face : new int[]{-1, 1}) {
                            // 0.15 beyond the half depth clears both the face panel, at 0.012 out,
                            // and its barb, which reaches 0.12 further.
                            double faceZ = face * (block.depth() / 2.0 + 0.15);
                            double centerY = (block.bottom() + block.top()) * 0.5 * lift;
                            var seed = new Vec3(block.x(), centerY, faceZ);
                            // The crack count grows as health falls, using integer division: life
                            // 14 gives 1 crack, life 11 gives 2, and life 3 gives 4.
                            for (int crack = 0; crack < 1 + (15 - life) / 4; crack++) {
                                // Even cracks run right and odd ones left. The first two run up
                                // and later ones down, reaching 39% of the width and 38% of the
                                // risen height.
                                var target = seed.add((crack % 2 == 0 ? 1 : -1) * block.width() * 0.39,
                                        (crack < 2 ? 1 : -1) * (block.top() - block.bottom()) * 0.38 * lift, 0);
                                // The midpoint sits 45% of the way along and is nudged 0.10
                                // sideways, so each crack bends once.
                                var middle = seed.lerp(target, 0.45).add(crack % 2 == 0 ? -0.10 : 0.10, 0, 0);
                                stone.crack(seed, middle);
                                stone.crack(middle, target);
                            }
                        }
                    }
                    // Flushing here draws this wall's quads with its own Pulse value before the
                    // next wall sets a new one.
                    buffers.endBatch(CloverShangrilaEffects.CRYSTAL);
                }
                pose.popPose();
            }
            pose.popPose();
        });
    }

    /** Builds faceted octagonal stones, their raised face panels and thin crack strips. */
    private record Stonework(VertexConsumer out, Matrix4f matrix) {
        void vertex(Vec3 p, int rgb, int alpha) {
            out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                    .setUv((float) (p.x * 0.34 + p.z * 0.28), (float) p.y * 0.31f)
                    .setColor(rgb >> 16, rgb >> 8 & 255, rgb & 255, alpha);
        }
        void tri(Vec3 a, Vec3 b, Vec3 c, int rgb, int alpha) { vertex(a, rgb, alpha); vertex(b, rgb, alpha); vertex(c, rgb, alpha); }
        /**
         * The consumer takes triangles, so a quad is split into a-b-c and a-c-d.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int alpha) { tri(a, b, c, rgb, alpha); tri(a, c, d, rgb, alpha); }
        void crack(Vec3 a, Vec3 b) {
            // The perpendicular in the XY plane gives a flat strip 0.048 wide centred on the
            // segment.
            var normal = new Vec3(-(b.y - a.y), b.x - a.x, 0).normalize().scale(0.024);
            quad(a.add(normal), b.add(normal), b.subtract(normal), a.subtract(normal), 0xf6ccff, 245);
        }
        Vec3[] ring(double x, double y, double w, double d) {
            // The eight points chamfer each rectangle corner by 0.38 of the smaller half-extent;
            // for example, w 0.5 and d 0.3 give a cut of 0.114.
            double c = Math.min(w, d) * 0.38;
            return new Vec3[]{
                    new Vec3(x - w + c, y, -d), new Vec3(x + w - c, y, -d), new Vec3(x + w, y, -d + c),
                    new Vec3(x + w, y, d - c), new Vec3(x + w - c, y, d), new Vec3(x - w + c, y, d),
                    new Vec3(x - w, y, d - c), new Vec3(x - w, y, -d + c)
            };
        }
        void stone(CloverKingdom.Stone s, double fraction) {
            double x = s.x(), lo = s.bottom() * fraction, hi = s.top() * fraction;
            double w = s.width() / 2.0, d = s.depth() / 2.0;
            boolean tower = s.kind() == 4, strong = s.kind() == 1;
            // The bevel height is capped both at 0.19 times the rise fraction and at 24% of the
            // stone's current height.
            double b = Math.min(0.19 * fraction, (hi - lo) * 0.24);
            var base = ring(x, lo, w * 0.93, d * 0.93);
            var stance = ring(x, lo + b, w, d);
            // Towers (kind 4) break at 35% of their height and narrow to 4% at the top, so they
            // taper to a spire.
            var shoulder = ring(x, tower ? lo + (hi - lo) * 0.35 : hi - b, w, d);
            var top = ring(x, hi, w * (tower ? 0.04 : 0.93), d * (tower ? 0.04 : 0.93));
            for (int i = 0; i < 8; i++) {
                int n = (i + 1) % 8;
                quad(base[i], base[n], stance[n], stance[i], 0x7950ab, 220);
                int face = i % 2 == 1 ? 0xb59cfa : strong ? 0x8466cc : s.kind() == 3 ? 0xcdb7fb : 0x7354ae;
                quad(stance[i], stance[n], shoulder[n], shoulder[i], face, strong ? 152 : 220);
                quad(shoulder[i], shoulder[n], top[n], top[i], i % 2 == 0 ? 0xcfb7fe : 0x9374d1, 235);
                // The top and bottom caps fan to the centre point, which lies at z 0 because each
                // ring is centred there.
                tri(top[i], top[n], new Vec3(x, hi, 0), 0xb297ed, 230);
                tri(base[n], base[i], new Vec3(x, lo, 0), 0x7757a2, 210);
            }
            // Kinds 1 and 2 get a four-triangle diamond panel on both faces, lifted 0.012 off the
            // surface, with a barb point raised 0.12 outward.
            if (s.kind() == 1 || s.kind() == 2) for (int sign : new int[]{1, -1}) {
                double z = sign * (d + 0.012), mid = lo + (hi - lo) * 0.56;
                var upper = new Vec3(x, hi - b, z); var lower = new Vec3(x, lo + b, z);
                var left = new Vec3(x - w * 0.59, mid, z); var right = new Vec3(x + w * 0.59, mid, z);
                var barb = new Vec3(x, mid, z + sign * 0.12);
                tri(upper, left, barb, 0xc6aafa, 190); tri(barb, right, upper, 0xa280d9, 185);
                tri(lower, barb, left, 0x8872ce, 190); tri(lower, right, barb, 0x644198, 195);
            }
        }
    }
}
