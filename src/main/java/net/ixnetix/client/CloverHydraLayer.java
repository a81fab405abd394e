/*
 * Draws a timed, growing tube-and-ribbon mesh around a player's right arm, both on the player
 * model and in place of the first-person hands. Packets go through handle into ACTIVE, keyed by
 * caster UUID, with start and end in level game time. The tick handler drops expired entries, and
 * both handle and tick wipe the map whenever the client level changes, tracked through world.
 * render and the hand event each pass visible before calling mesh, which turns elapsed time into
 * growth, fade and shader uniforms and emits quads through cloud and point.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverHydraPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverHydraLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Absolute game-time window of one effect; start may lie in the past, and the entry counts as
     * live while end is greater than the current game time.
     */
    private record State(long start, long end) {}
    /**
     * Entries belong to the level held in world; any level change or logout clears them.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /**
     * Last level seen, compared by reference to detect a new level or a logout.
     */
    private static Object world;
    /**
     * Public counters bumped once per third-person layer draw and once per first-person main-hand
     * draw; nothing here reads or resets them.
     */
    public static int renderedFrames;
    public static int renderedHands;

    public CloverHydraLayer(final PlayerRenderer renderer) {
        super(renderer);
    }

    public static void handle(final CloverHydraPayload packet) {
        final var level = Minecraft.getInstance().level;
        if (level != world) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null) {
            return;
        }
        // A tick count of zero cancels the caster's effect.
        if (packet.ticks() == 0) {
            ACTIVE.remove(packet.caster());
        } else {
            // Start is backdated so the growth progress matches the ticks already spent of the 40-tick effect.
            ACTIVE.put(packet.caster(), new State(level.getGameTime() - (40 - packet.ticks()), level.getGameTime() + packet.ticks()));
        }
    }

    public static boolean active(final UUID id) {
        final var level = Minecraft.getInstance().level;
        // Also checks end, so an entry that expired since the last tick cleanup already stops
        // drawing.
        return level != null && level == world && ACTIVE.containsKey(id) && ACTIVE.get(id).end() > level.getGameTime();
    }

    @SubscribeEvent
    public static void layers(final EntityRenderersEvent.AddLayers event) {
        // Attaches one layer to each player skin renderer; a null lookup is skipped.
        for (final var skin : event.getSkins()) {
            final var renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new CloverHydraLayer(renderer));
            }
        }
    }

    /**
     * Because active is checked first, mesh can rely on finding an ACTIVE entry, and it never runs
     * before the custom shader is loaded.
     */
    private static boolean visible(final AbstractClientPlayer player) {
        return active(player.getUUID())
                && !player.isInvisible()
                && !CloverYouBeGoneCloak.covered(player)
                && !CloverShaderCompatibility.shadowPass()
                && CloverHydraRenderTypes.ready();
    }

    @Override
    public void render(final PoseStack pose, final MultiBufferSource buffers, final int light, final AbstractClientPlayer player,
                       final float walk, final float amount, final float partial, final float age, final float yaw, final float pitch) {
        if (!visible(player)) {
            return;
        }
        pose.pushPose();
        // Moves into the right arm's space so the mesh follows the arm's swing; popPose below
        // restores the stack for later layers.
        getParentModel().rightArm.translateAndRotate(pose);
        mesh(pose, buffers, player, partial);
        pose.popPose();
        renderedFrames++;
    }

    private static void mesh(final PoseStack pose, final MultiBufferSource buffers, final AbstractClientPlayer player, final float partial) {
        final var state = ACTIVE.get(player.getUUID());
        // The partial tick smooths the clock between game ticks; elapsed can exceed 40, but
        // progress clamps it.
        final double elapsed = player.level().getGameTime() + partial - state.start();
        // Example: a packet with 30 ticks left backdates start by ten ticks, so right after it
        // arrives elapsed is 10, progress 0.25, and reach below is 0.535, which keeps the tube
        // rings with i up to 17.
        final float progress = (float) Math.clamp(elapsed / 40.0D, 0.0D, 1.0D);
        // Fade stays 1 until six ticks before end, then falls linearly to 0; three ticks left
        // gives 0.5.
        final float fade = Math.clamp((state.end() - player.level().getGameTime() - partial) / 6.0F, 0.0F, 1.0F);
        CloverHydraRenderTypes.uniforms((float) elapsed * 0.08F, fade);
        final VertexConsumer out = buffers.getBuffer(CloverHydraRenderTypes.type());
        // The 0.16 floor shows a stub at once, and the 1.5 factor finishes growth at progress
        // 0.56, about 22 ticks in.
        final double reach = Math.min(1.0D, progress * 1.5D + 0.16D);
        // Tube of 32 lengthwise rings by 20 angular steps, one quad each; rings past reach are
        // skipped, so the tube grows along t.
        for (int i = 0; i < 32; i++) {
            final double t = (double) i / 32.0D;
            final double next = (double) (i + 1) / 32.0D;
            if (t > reach) {
                continue;
            }
            for (int j = 0; j < 20; j++) {
                final double a = (double) j * Math.PI * 2.0D / 20.0D;
                final double b = (double) (j + 1) * Math.PI * 2.0D / 20.0D;
                // Vertices go a-t, b-t, b-next, a-next so each four form one quad for the QUADS
                // render type.
                cloud(out, pose.last().pose(), a, t, elapsed);
                cloud(out, pose.last().pose(), b, t, elapsed);
                cloud(out, pose.last().pose(), b, next, elapsed);
                cloud(out, pose.last().pose(), a, next, elapsed);
            }
        }
        // Four ribbons spaced a quarter turn apart wind around the tube; the elapsed term spins
        // them over time.
        for (int strand = 0; strand < 4; strand++) {
            for (int i = 0; i < 48; i++) {
                final double t = (double) i / 48.0D;
                final double next = (double) (i + 1) / 48.0D;
                if (t > reach) {
                    continue;
                }
                final double a = t * 10.0D + strand * Math.PI / 2.0D + 0.8D * Math.sin(t * 13.0D + strand * 5) - elapsed * 0.12D;
                final double b = next * 10.0D + strand * Math.PI / 2.0D + 0.8D * Math.sin(next * 13.0D + strand * 5) - elapsed * 0.12D;
                final double radius = 0.18D + 0.045D * Math.sin(t * 19.0D + strand + elapsed * 0.16D);
                final double radiusNext = 0.18D + 0.045D * Math.sin(next * 19.0D + strand + elapsed * 0.16D);
                // Ribbon half-width is 0.014 at both ends and 0.041 at mid-length, spread radially
                // on either side of radius.
                final double width = 0.014D + 0.027D * Math.sin(t * Math.PI);
                final double widthNext = 0.014D + 0.027D * Math.sin(next * Math.PI);
                point(out, pose.last().pose(), a, t, radius - width, 205);
                point(out, pose.last().pose(), b, next, radiusNext - widthNext, 205);
                point(out, pose.last().pose(), b, next, radiusNext + widthNext, 205);
                point(out, pose.last().pose(), a, t, radius + width, 205);
            }
        }
        // Flushing right away draws this mesh while Clock and Fade still hold this player's
        // values, since the uniforms live on one shared shader.
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.endBatch(CloverHydraRenderTypes.type());
        }
    }

    private static void cloud(final VertexConsumer out, final Matrix4f matrix, final double angle, final double t, final double elapsed) {
        final double wave = Math.sin(t * 33.0D + angle * 3.0D - elapsed * 0.18D) * Math.cos(angle * 2.0D + t * 11.0D + elapsed * 0.09D);
        // Past t 0.88 the radius narrows to close the tip: the factor is 1 at 0.88 and sqrt(0.25)
        // = 0.5 at t 1; the 0.02 floor keeps the root argument positive.
        final double radius = (0.16D + 0.035D * wave) * (t > 0.88D ? Math.sqrt(Math.max(0.02D, (1.04D - t) / 0.16D)) : 1.0D);
        point(out, matrix, angle, t, radius, 195);
    }

    private static void point(final VertexConsumer out, final Matrix4f matrix, final double angle, final double t,
                              final double radius, final int alpha) {
        // Offsets center the tube on the arm (x -0.0625, starting 0.12 below the pivot) and
        // stretch t over 0.9 units along y; UV carries t and the raw angle in radians for the
        // shader.
        out.addVertex(matrix, (float) (-0.0625D + Math.cos(angle) * radius), (float) (-0.12D + t * 0.9D), (float) (Math.sin(angle) * radius))
                .setUv((float) t, (float) angle)
                .setColor(255, 249, 243, alpha);
    }

    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
    public static final class Events {
        @SubscribeEvent
        public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears effects so none carry into the next session.
            ACTIVE.clear();
            world = null;
        }

        @SubscribeEvent
        public static void tick(final ClientTickEvent.Post event) {
            final var level = Minecraft.getInstance().level;
            if (level != world) {
                ACTIVE.clear();
                world = level;
            }
            if (level != null) {
                // Drops expired entries once per client tick.
                ACTIVE.values().removeIf(state -> state.end() <= level.getGameTime());
            }
        }

        @SubscribeEvent
        public static void hand(final RenderHandEvent event) {
            final var mc = Minecraft.getInstance();
            final var player = mc.player;
            // Only in first person, viewing the own player, under the same visibility rules as the
            // third-person layer.
            if (player == null
                    || mc.getCameraEntity() != player
                    || !mc.options.getCameraType().isFirstPerson()
                    || !visible(player)) {
                return;
            }
            // Replace the first-person hands with the bare right arm and the effect mesh.
            event.setCanceled(true);
            // Both hand events are cancelled above, but the arm and mesh are drawn once, on the
            // main-hand pass.
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }
            if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
                return;
            }
            final var pose = event.getPoseStack();
            final var buffers = event.getMultiBufferSource();
            final PlayerModel<AbstractClientPlayer> model = renderer.getModel();
            pose.pushPose();
            pose.translate(0.52D, -0.65D, -0.90D);
            pose.mulPose(Axis.ZP.rotationDegrees(24.0F));
            // Arm and sleeve poses are saved and zeroed so the arm draws in this hand transform,
            // then restored because the same model parts drive the third-person render.
            final var arm = model.rightArm.storePose();
            final var sleeve = model.rightSleeve.storePose();
            model.rightArm.loadPose(PartPose.ZERO);
            model.rightSleeve.loadPose(PartPose.ZERO);
            final var skin = buffers.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
            model.rightArm.render(pose, skin, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
            model.rightSleeve.render(pose, skin, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
            model.rightArm.loadPose(arm);
            model.rightSleeve.loadPose(sleeve);
            // The mesh shares the arm transform so the effect sits on the drawn arm.
            mesh(pose, buffers, player, event.getPartialTick());
            pose.popPose();
            renderedHands++;
        }
    }
}
