/*
 * Draws a pulsing translucent rhinoceros mesh, plus thin mirrored line strips, in the torso space
 * of player models, but only for players whose entity id has an unexpired entry in the shared id
 * map. update writes or removes that entry, and render reads it each frame before handing off to
 * renderAura. renderAura streams the mesh, loaded once at class initialisation, through vertex,
 * which switches colour, UV and extra attributes depending on whether a shader pack is active.
 * Registration adds the layer to each player skin renderer, and logout empties the map.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Vector3f;

/** Draws the rhinoceros aura on the torso of players whose aura is active. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverRhinocerosArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Maps entity id to the game tick at which the aura stops showing; expired entries stay until
     * update(false) or logout, but render treats them as off.
     */
    private static final Map<Integer, Long> ACTIVE = new HashMap<>();
    public CloverRhinocerosArmorLayer(PlayerRenderer renderer) { super(renderer); }
    /**
     * Each on-update pushes the expiry 40 ticks past the current game time, so an update at time
     * 1000 shows the aura until time 1040 unless it is refreshed; an off-update, or having no
     * level loaded, drops the entry instead.
     */
    public static void update(int id, boolean on) { ClientLevel level = Minecraft.getInstance().level; if (level == null || !on) { ACTIVE.remove(id); return; } ACTIVE.put(id, level.getGameTime() + 40L); }

    @Override public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float walk, float speed, float partial, float age, float yaw, float pitch) {
        // Ids without an entry default to expiry 0, which is never later than a non-negative game
        // time, so they are skipped; invisible players and shadow passes are skipped as well.
        if (player.isInvisible() || CloverShaderCompatibility.shadowPass() || ACTIVE.getOrDefault(player.getId(), 0L) <= player.level().getGameTime()) return;
        pose.pushPose();
        // Moving into the body part's transform makes the mesh follow torso rotation, and the
        // push/pop pair keeps that change from leaking into later layers.
        getParentModel().body.translateAndRotate(pose);
        renderAura(pose, buffers, player.tickCount + partial);
        pose.popPose();
    }

    public static void renderAura(PoseStack pose, MultiBufferSource buffers, float time) {
        renderRhino(pose, buffers.getBuffer(CloverBeastArmorMaterial.aura()), time);
    }

    /** Flat triangle stream: each vertex is a position followed by a normal, three vertices per triangle. */
    private static final float[] MESH = loadMesh();

    /**
     * Reads a big-endian vertex count, then six floats per vertex. Counts below zero or above
     * 500,000 are rejected before allocating up to 3,000,000 floats; a missing resource or a short
     * file makes class initialisation fail.
     */
    private static float[] loadMesh() {
        try (InputStream stream = CloverRhinocerosArmorLayer.class
                .getResourceAsStream("/assets/ixnetix/models/effect/rhinoceros_aura.bin")) {
            if (stream == null) throw new IllegalStateException("Missing rhino aura mesh");
            DataInputStream input = new DataInputStream(stream);
            int count = input.readInt();
            if (count < 0 || count > 500_000) throw new IllegalStateException("Invalid rhino aura mesh");
            float[] result = new float[count * 6];
            for (int i = 0; i < result.length; i++) result[i] = input.readFloat();
            return result;
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }

    private static void renderRhino(PoseStack pose, VertexConsumer out, float time) {
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        // Alpha pulses around 100: the sine term truncates to -5..5, giving 95 to 105, with a
        // period of about 78.5 ticks.
        int baseAlpha = 100 + (int) (Math.sin(time * 0.08D) * 5);

        // Each triangle is emitted as a quad whose last corner repeats the third vertex.
        for (int t = 0; t < MESH.length; t += 18) for (int k = 0; k < 4; k++) {
            // k = 0, 1, 2, 3 picks vertex offsets 0, 6, 12, 12, so each triangle consumes 18
            // floats and its third vertex is sent twice.
            int i = t + Math.min(k, 2) * 6;
            p.set(MESH[i], MESH[i + 1], MESH[i + 2]);
            pose.last().pose().transformPosition(p);
            n.set(MESH[i + 3], MESH[i + 4], MESH[i + 5]);
            pose.last().normal().transform(n).normalize();
            // view is the absolute cosine between the transformed normal and the direction to the
            // vertex from the pose origin; rim = (1 - view)^3 is 0 face-on and 1 edge-on, so view
            // 0.5 gives 0.125.
            float view = Math.abs(n.dot(p.normalize())), rim = (float) Math.pow(1 - view, 3);
            // vertex applies the pose matrix itself, so it receives the raw mesh position; height
            // maps y = -1.65 to 0 and y = 1.35 to 1.
            vertex(pose, out, new Vec3(MESH[i], MESH[i + 1], MESH[i + 2]), rim, (MESH[i + 1] + 1.65F) / 3.0F, baseAlpha);
        }
        // Each strip is drawn once per side by flipping the sign of x, and the inner loop adds
        // three parallel strips spaced 0.15 apart in x.
        for (int side : new int[] { -1, 1 }) {
            line(pose, out, side * 0.29, -0.67, -0.355, side * 0.43, -0.72, -0.30, 0.012F);
            line(pose, out, side * 0.43, -0.72, -0.30, side * 0.49, -0.62, -0.28, 0.010F);
            line(pose, out, side * 0.43, -0.53, -0.35, side * 0.38, -0.360, -0.49, 0.008F);
            line(pose, out, side * 0.38, -0.360, -0.49, side * 0.26, -0.270, -0.64, 0.008F);
            for (int h = -1; h <= 1; h++) line(pose, out, side * 0.96 + h * 0.15, 0.87D, -0.365, side * 0.96 + h * 0.15, 1.00, -0.33, 0.009F);
        }
    }

    /**
     * Expands the segment from a to b into a flat quad of half-width w, offset perpendicular to
     * both the segment and the z axis; strips use rim 1, height 0 and alpha 230.
     */
    private static void line(PoseStack pose, VertexConsumer out, double x, double y, double z, double tx, double ty, double tz, float w) {
        Vec3 a = new Vec3(x, y, z); Vec3 b = new Vec3(tx, ty, tz);
        Vec3 side = b.subtract(a).cross(new Vec3(0, 0, 1)).normalize().scale(w);
        vertex(pose, out, a.add(side), 1.0F, 0.0F, 230); vertex(pose, out, b.add(side), 1.0F, 0.0F, 230); vertex(pose, out, b.subtract(side), 1.0F, 0.0F, 230); vertex(pose, out, a.subtract(side), 1.0F, 0.0F, 230);
    }

    /**
     * With a shader pack, alpha scales by 0.25 + 0.75 * rim (alpha 100 gives 25 face-on and 100
     * edge-on), u is fixed at 0.25, and overlay, full-bright light and an upward normal are
     * written. Without a pack, alpha is unscaled and rim is carried in u as 8 to 8.999.
     */
    private static void vertex(PoseStack pose, VertexConsumer out, Vec3 p, float rim, float height, int alpha) {
        boolean pack = CloverShaderCompatibility.shaderPack();
        out.addVertex(pose.last().pose(), (float) p.x, (float) p.y, (float) p.z).setColor(255, 210, 105, pack ? (int) (alpha * (0.25D + 0.75D * rim)) : alpha).setUv(pack ? 0.25F : 8.0F + rim * 0.999F, height);
        if (pack) out.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0).setNormal(0, 1, 0);
    }

    /**
     * Clears the map on disconnect so that ids from one session don't show the aura on entities in
     * the next.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { ACTIVE.clear(); }

    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Runs on the mod bus; skins that have no renderer are skipped.
         */
        @SubscribeEvent public static void layers(EntityRenderersEvent.AddLayers event) { for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin); if (renderer != null) renderer.addLayer(new CloverRhinocerosArmorLayer(renderer));
        } }
    }
}
