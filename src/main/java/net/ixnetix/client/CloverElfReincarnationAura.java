/*
 * Draws a camera-facing quad around each reincarnated player or possessed entity after that entity
 * renders. Players are judged by CloverRaceClientState; other entities by the possessed ids
 * received from payloads. FIRST_SEEN records the tick an aura first draws, driving a 24-tick
 * arrival in which the quad starts wider, taller and more opaque. Ids are forgotten when a payload
 * clears possession, when the entity leaves a client level, or when it stops qualifying at render
 * time.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.network.CloverElfPossessionVisualPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Matrix4f;

/** A camera-facing aura drawn around reincarnated players and possessed entities. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverElfReincarnationAura {
    /**
     * Ids of possessed entities from payloads; never consulted for players.
     */
    private static final Set<UUID> POSSESSED = new HashSet<>();
    private static ShaderInstance shader;

    /**
     * Translucent quads sorted on upload, depth-tested with LEQUAL but writing no depth, so the
     * aura is hidden behind nearer geometry.
     */
    private static final RenderType AURA = RenderType.create("ixnetix_elf_aura",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096,
            false, true, RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    private CloverElfReincarnationAura() {
    }

    /**
     * Game tick when each id's aura first rendered, used as the arrival start.
     */
    private static final Map<UUID, Long> FIRST_SEEN = new HashMap<>();

    public static void receive(CloverElfPossessionVisualPayload payload) {
        if (payload.possessed())
            POSSESSED.add(payload.host());
        else
            forget(payload.host());
    }

    @SubscribeEvent
    public static void entityLeft(EntityLeaveLevelEvent event) {
        // Only client-side leave events clear state; both maps are cleared for that id.
        if (event.getLevel().isClientSide()) forget(event.getEntity().getUUID());
    }

    private static void forget(UUID id) {
        POSSESSED.remove(id);
        FIRST_SEEN.remove(id);
    }

    @SubscribeEvent
    public static void render(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        UUID id = entity.getUUID();
        boolean reincarnated = entity instanceof AbstractClientPlayer player
                ? CloverRaceClientState.isReincarnated(player) : POSSESSED.contains(id);
        // Clearing the start tick makes the arrival replay if the entity qualifies again later.
        if (!reincarnated) {
            FIRST_SEEN.remove(id);
            return;
        }
        // The start tick is kept while the entity is invisible or dead, so that time still counts
        // toward the arrival.
        if (shader == null || !entity.isAlive() || entity.isInvisible()) return;

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Entity-local position at 52% of the height; the pose stack is already at the entity.
        Vec3 center = new Vec3(0, entity.getBbHeight() * .52, 0);
        Vec3 toViewer = camera.getPosition().subtract(entity.getPosition(
                event.getPartialTick()).add(center)).normalize();
        // Horizontal right vector perpendicular to the view direction; looking straight down makes
        // it zero, so it falls back to +X.
        Vec3 right = new Vec3(toViewer.z, 0, -toViewer.x).normalize();
        if (right.lengthSqr() < .000001) right = new Vec3(1, 0, 0);
        Vec3 up = toViewer.cross(right).normalize();
        if (up.lengthSqr() < .000001) up = new Vec3(0, 1, 0);
        // Pushes the quad toward the viewer by at least 0.43; a 0.6-wide entity gives 0.396, so
        // 0.43 is used.
        center = center.add(toViewer.scale(
                Math.max(.43, entity.getBbWidth() * .66)));
        long now = entity.level().getGameTime();
        // The first frame stores now, so age starts at the partial tick.
        double age = now + event.getPartialTick() - FIRST_SEEN.computeIfAbsent(id,
                ignored -> now);
        // Falls from 1 to 0 quadratically over 24 ticks; age 12 gives 0.5 squared, which is 0.25.
        double arrival = 1 - Math.clamp(age / 24, 0, 1);
        arrival *= arrival;
        // Half-width is the larger of 1.33 * width and 0.44 * height; for width 0.6 and height 1.8
        // that is 0.798 vs 0.792, so 0.798, up to 21% larger during arrival.
        right = right.scale(Math.max(entity.getBbWidth() * 1.33,
                entity.getBbHeight() * .44) * (1 + .21 * arrival));
        up = up.scale(entity.getBbHeight() * (.75 + .14 * arrival));

        Matrix4f matrix = event.getPoseStack().last().pose();
        VertexConsumer out = event.getMultiBufferSource().getBuffer(AURA);
        // Alpha eases from 255 at arrival down to 219.
        int alpha = (int) (219 + 36 * arrival);
        vertex(out, matrix, center.subtract(right).subtract(up), 0, 0, alpha);
        vertex(out, matrix, center.add(right).subtract(up), 1, 0, alpha);
        vertex(out, matrix, center.add(right).add(up), 1, 1, alpha);
        vertex(out, matrix, center.subtract(right).add(up), 0, 1, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 point,
                               float u, float v, int alpha) {
        out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setUv(u, v).setColor(255, 255, 255, alpha);
    }

    @EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            try {
                ResourceLocation name = ResourceLocation.fromNamespaceAndPath(
                        "ixnetix", "elf_reincarnation_aura");
                // The callback runs on each load, replacing the previous instance.
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        name, DefaultVertexFormat.POSITION_TEX_COLOR),
                        loaded -> shader = loaded);
            } catch (IOException error) {
                // On failure the shader is reset to null and render draws nothing.
                shader = null;
                IxnetixMod.LOGGER.warn(
                        "Could not load the Elf Reincarnation aura shader", error);
            }
        }
    }
}
