/*
 * Shows a blue translucent ghost of each nearby entity at the place it is predicted to be, while a
 * sight timer from the server runs. handle stores the acceleration and sight tick counts from a
 * payload. tick counts them down once per client tick and records a smoothed velocity and a
 * predicted position for each entity UUID in MOTION. render reads those samples after the level
 * pass and draws the nearest entities. The shared static state is cleared when the client level
 * changes or on logout, and MOTION is also cleared whenever there is no level or no live player.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.ixnetix.network.CloverFuturePrediction;
import net.ixnetix.network.CloverTemporalBuffPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverFutureSight {
    /**
     * One tick's record for an entity: where it stood, the velocity measured for it, and the
     * position where its echo is drawn.
     */
    private record Sample(Vec3 position, Vec3 velocity, Vec3 future) {}
    /**
     * Keyed by entity UUID and rebuilt each tick, with out-of-range UUIDs dropped, so render only
     * finds entities sampled in the last tick.
     */
    private static final Map<UUID, Sample> MOTION = new HashMap<>();
    /**
     * Entity types whose echo threw while rendering; render skips them until the level changes or
     * the player logs out.
     */
    private static final Set<EntityType<?>> FAILED_ECHO_TYPES = new HashSet<>();
    /**
     * Backing memory for echoBuffers; render allocates both together on first use and
     * releaseEchoBuffers nulls both, so they are either both set or both null.
     */
    private static ByteBufferBuilder echoMemory;
    private static MultiBufferSource.BufferSource echoBuffers;
    /**
     * Last seen client level, compared by identity only to detect a world change.
     */
    private static Object world;
    /**
     * Remaining ticks of each buff; handle sets them, tick decrements them, and active and
     * accelerated stay true while they are above zero.
     */
    private static int acceleration; private static int sight;
    /**
     * Set while render draws echoes, so a re-entrant call to render returns early instead of
     * drawing echoes inside echoes.
     */
    public static boolean rendering;
    /**
     * Echoes drawn in the most recent AFTER_LEVEL pass; set to zero at the start of each such
     * pass, even when nothing is drawn.
     */
    public static int renderedLastFrame;
    public static boolean active() { return sight > 0; }
    public static boolean accelerated() { return acceleration > 0; }

    /**
     * On a level change this also wipes samples, failed types and buffers, but it then assigns the
     * new counters rather than zeroing them as tick does.
     */
    public static void handle(CloverTemporalBuffPayload payload) {
        var level = Minecraft.getInstance().level;
        if (world != level) { MOTION.clear(); FAILED_ECHO_TYPES.clear(); releaseEchoBuffers(); world = level; }
        acceleration = payload.acceleration(); sight = payload.sight();
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (world != mc.level) { MOTION.clear(); FAILED_ECHO_TYPES.clear(); releaseEchoBuffers(); world = mc.level; acceleration = sight = 0; }
        // A sight of 3 keeps predictions for the next two ticks and stops on the third, when the
        // counter reaches zero.
        if (acceleration > 0) acceleration--; if (sight > 0) sight--;
        // Without a level or a live player, both buffs end at once and all samples are dropped.
        if (mc.level == null || mc.player == null || !mc.player.isAlive()) { acceleration = sight = 0; MOTION.clear(); return; }
        var present = new HashSet<UUID>();
        for (var entity : mc.level.entitiesForRendering()) {
            // 2304 is 48 squared, so only entities within 48 blocks of the player are sampled.
            if (entity == mc.player || entity.distanceToSqr(mc.player) > 2304) continue;
            var id = entity.getUUID(); present.add(id);
            var old = MOTION.get(id);
            // A first sighting has no earlier position, so the engine's delta movement stands in;
            // later samples use the distance actually moved since the last tick.
            var measured = old == null ? entity.getDeltaMovement() : entity.position().subtract(old.position);
            // Projectiles with a nonzero delta use it directly, which also bypasses the smoothing
            // below.
            if (entity instanceof Projectile && entity.getDeltaMovement().lengthSqr() > 1.0E-5) measured = entity.getDeltaMovement();
            // Discard teleport-sized jumps
            if (measured.lengthSqr() > 64) measured = Vec3.ZERO;
            // Smooth non-projectile velocity with the previous sample
            if (old != null && !(entity instanceof Projectile)) measured = old.velocity.scale(0.4).add(measured.scale(0.6));
            // After the smoothing, an old x velocity of 1 and a measured 0 store 0.4. A jump over
            // 8 blocks in one tick (length squared over 64) was already zeroed. The future
            // position is predicted only while sight is active and is the current position
            // otherwise.
            MOTION.put(id, new Sample(entity.position(), measured,
                    active() ? CloverFuturePrediction.predict(entity, measured) : entity.position()));
        }
        // Drops samples for entities that left range or the level.
        MOTION.keySet().retainAll(present);
    }

    /**
     * Casts a ray from origin along 20 ticks of velocity, ignoring fluids, and returns the first
     * block collision or else the ray's end. A velocity of (0.5, 0, 0) gives a ray 10 blocks long
     * in x. With no level or player, origin comes back unchanged.
     */
    public static Vec3 predictPath(Vec3 origin, Vec3 velocity) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return origin;
        var target = origin.add(velocity.scale(20));
        return mc.level.clip(new ClipContext(origin, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player)).getLocation();
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // The counter is reset before the active check, so it reads 0 on frames where sight has
        // ended.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        renderedLastFrame = 0;
        var mc = Minecraft.getInstance(); if (!active() || mc.level == null || mc.player == null || rendering) return;
        var cam = event.getCamera().getPosition(); var delta = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        var visible = new ArrayList<Entity>();
        for (var entity : mc.level.entitiesForRendering()) {
            if (entity == mc.player || entity.isRemoved() || entity.isInvisible() || entity.isSpectator()) continue;
            // Distance here is from the camera, not the player as in tick, so an entity can pass
            // this test yet have no sample.
            if (entity.distanceToSqr(cam) < 2304) visible.add(entity);
        }
        // Nearest first, so the cap of 64 below keeps the closest echoes.
        visible.sort(Comparator.comparingDouble(e -> e.distanceToSqr(cam)));
        rendering = true;
        try {
            for (var entity : visible.stream().limit(64).toList()) {
                if (FAILED_ECHO_TYPES.contains(entity.getType())) continue;
                var sample = MOTION.get(entity.getUUID()); if (sample == null) continue;
                try {
                    if (echoBuffers == null) {
                        // 1 << 18 is 262144 bytes, reused across entities and frames until an
                        // error, a level change or logout frees it.
                        echoMemory = new ByteBufferBuilder(1 << 18);
                        echoBuffers = MultiBufferSource.immediate(echoMemory);
                    }
                    var bufferSource = echoBuffers;
                    // Each entity gets a fresh pose that starts from the camera's model-view
                    // matrix, so the translation below is in camera-relative world units.
                    var pose = new PoseStack(); pose.mulPose(event.getModelViewMatrix());
                    // When a server position is known for this entity, it takes priority over the
                    // locally predicted one.
                    var server = CloverSpellForesight.entityPosition(entity.getId());
                    var position = (server == null ? sample.future : server).subtract(cam);
                    var renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
                    var texture = renderer.getTextureLocation(entity);
                    if (texture == null) continue;
                    var layer = RenderType.entityTranslucent(texture);
                    // Route entity quads into a blue translucent layer and drop everything else
                    MultiBufferSource tint = type -> type.format() == DefaultVertexFormat.NEW_ENTITY && type.mode() == VertexFormat.Mode.QUADS
                            ? new BlueVertex(bufferSource.getBuffer(layer))
                            : DISCARD;
                    pose.translate(position.x, position.y, position.z);
                    // The gravity rotation pivots about the middle of the bounding box: it raises
                    // by half the height, rotates, then lowers again, so an entity 2 tall turns
                    // about a point 1 block above its feet.
                    if (SixSurfaceGravity.active(entity)) {
                        pose.translate(0, entity.getBbHeight() / 2F, 0);
                        pose.mulPose(SixSurfaceGravity.rotation(SixSurfaceGravity.down(entity)));
                        pose.translate(0, -entity.getBbHeight() / 2F, 0);
                    }
                    @SuppressWarnings({"rawtypes", "unchecked"})
                    var render = (EntityRenderer<Entity>) renderer;
                    // Full-bright light keeps the echo colour the same whatever the local
                    // lighting.
                    render.render(entity, entity.getYRot(), delta, pose, tint, LightTexture.FULL_BRIGHT);
                    // Each entity's quads are flushed before the next entity, and only a completed
                    // render counts toward renderedLastFrame.
                    bufferSource.endBatch(); renderedLastFrame++;
                } catch (RuntimeException error) {
                    // A failure skips the whole entity type for this world and frees the buffers,
                    // which may hold a partial batch; the next entity allocates fresh ones.
                    FAILED_ECHO_TYPES.add(entity.getType()); releaseEchoBuffers();
                    var key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                    IxnetixMod.LOGGER.warn("Future Sight could not render an echo for {}; skipping this model for this world", key, error);
                }
            }
        } finally { rendering = false; }
    }

    /**
     * Nulls the source and closes its memory; when nothing is allocated, it only nulls the source.
     */
    private static void releaseEchoBuffers() {
        echoBuffers = null;
        if (echoMemory != null) { echoMemory.close(); echoMemory = null; }
    }

    /**
     * Full reset on disconnect, including the failed types and the re-entrancy flag, so the next
     * world starts with no cached state.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { MOTION.clear(); FAILED_ECHO_TYPES.clear(); releaseEchoBuffers(); world = null; acceleration = sight = 0; rendering = false; }
    private CloverFutureSight() {}
    /**
     * Accepts and drops every vertex call; any render layer that is not an entity quad layer is
     * routed here, so only the tinted model draws.
     */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };
    /**
     * Passes every vertex attribute through except colour, which becomes a fixed blue at alpha 85
     * of 255, about one third opaque.
     */
    private record BlueVertex(VertexConsumer delegate) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { delegate.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { delegate.setColor(65, 160, 255, 85); return this; }
        @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
    }
}
