/*
 * Builds a client-side dark overlay for each garden field and a pair of shadow hands for each hand
 * entry, fed by CloverGardenStatePayload messages through receive. Field and hand state lives in
 * two static maps that check() wipes whenever the client level changes, and tick drops any entry
 * not refreshed within 30 ticks. The tick handler scans a sphere of radius 20 around each field a
 * slice at a time and copies block model quads into cached meshes, which render redraws every
 * frame behind an expanding fade-in front. The same front, one block per tick from the field
 * centre, also drives fog, smoke particles, hidden block outlines and a lowered player pose.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverGardenStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDarkGardenClient {
    /**
     * Keyed by the payload id; each Field keeps its cached meshes until its centre moves, it is
     * removed, or it goes stale.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();
    private static final Map<UUID, View> HANDS = new HashMap<>();
    /**
     * Last level seen by check(); kept as Object so that only identity is compared.
     */
    private static Object world;
    /**
     * Every block offset whose squared length is at most 400, sorted nearest-first so that each
     * field's scan reaches blocks near the centre before the rim.
     */
    private static final List<BlockPos> OFFSETS = new ArrayList<>();
    static {
        for (int x = -20; x <= 20; x++) for (int y = -20; y <= 20; y++) for (int z = -20; z <= 20; z++) if (x * x + y * y + z * z <= 400) OFFSETS.add(new BlockPos(x, y, z));
        OFFSETS.sort(Comparator.comparingDouble(p -> p.distSqr(BlockPos.ZERO)));
    }

    /**
     * Runs first in every entry point that reads the maps, so that state from a previous level or
     * a disconnect is never drawn.
     */
    private static void check() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            world = level;
            FIELDS.clear();
            HANDS.clear();
        }
    }

    /**
     * Kind -2 removes a field, -1 removes a hand, 1 stores a hand, and every other kind updates a
     * field. start is back-dated by the payload's age, so a field first heard of 10 ticks into its
     * life already shows a front 10 blocks out.
     */
    public static void receive(CloverGardenStatePayload p) {
        check();
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return; long now = mc.level.getGameTime();
        if (p.kind() == -2) { FIELDS.remove(p.id()); return; }
        if (p.kind() == -1) { HANDS.remove(p.id()); return; }
        if (p.kind() == 1) { HANDS.put(p.id(), new View(p, now - p.age(), now)); return; }
        Field f = FIELDS.get(p.id()); BlockPos center = BlockPos.containing(p.x(), p.y(), p.z());
        // A new centre needs a new Field, because the cached meshes and signatures are all tied to
        // the old centre.
        if (f == null || !f.center.equals(center)) { f = new Field(center); FIELDS.put(p.id(), f); }
        f.view = new View(p, now - p.age(), now);
    }

    public static boolean casting(UUID player) {
        // True only for a kind 0 field in its first 20 ticks.
        Field f = FIELDS.get(player); return f != null && f.view.packet.kind() == 0 && Minecraft.getInstance().level != null && Minecraft.getInstance().level.getGameTime() - f.view.start < 20;
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        check();
        ClientLevel level = Minecraft.getInstance().level; if (level == null) return;
        // A field or hand that the server has not refreshed for more than 30 ticks is dropped.
        FIELDS.values().removeIf(f -> level.getGameTime() - f.view.received > 30);
        HANDS.values().removeIf(v -> level.getGameTime() - v.received > 30);
        // The 5000 block budget per tick is shared between fields, with a floor of 128 each: one
        // field scans 5000 blocks, ten scan 500 each, and fifty would get 100, so they are raised
        // to 128.
        int perField = Math.max(128, 5000 / Math.max(1, FIELDS.size()));
        for (Field f : FIELDS.values()) for (int step = 0; step < perField; step++) {
            // The cursor wraps, so each field sweeps its sphere of roughly 33,500 offsets over and
            // over, which takes about seven ticks at the full budget. Blocks in unloaded chunks
            // are skipped without storing a signature, so they are retried on a later pass.
            if (f.cursor >= OFFSETS.size()) f.cursor = 0; BlockPos pos = f.center.offset(OFFSETS.get(f.cursor++)); if (!level.hasChunkAt(pos)) continue;
            // The signature mixes the block with its six neighbours, because a neighbour change
            // can show or hide this block's faces.
            BlockState state = level.getBlockState(pos); int signature = state.hashCode(); for (Direction side : Direction.values()) signature = 31 * signature + level.getBlockState(pos.relative(side)).hashCode();
            // The new signature is stored before the comparison, so the mesh is rebuilt only when
            // the block or a neighbour has changed.
            Integer previous = f.signatures.put(pos, signature); if (previous != null && previous == signature) continue;
            List<Mesh> faces = new ArrayList<>();
            if (!state.isAir() && state.getRenderShape() == RenderShape.MODEL) {
                BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state); RandomSource random = RandomSource.create(state.getSeed(pos)); Vec3 offset = state.getOffset(level, pos);
                // Passes 0 to 5 are the six directions and pass 6 is null, which returns the quads
                // that are never culled.
                for (RenderType layer : model.getRenderTypes(state, random, ModelData.EMPTY)) for (int direction = 0; direction < 7; direction++) {
                    Direction side = direction == 6 ? null : Direction.values()[direction];
                    if (side != null && !Block.shouldRenderFace(state, level, pos, side, pos.relative(side))) continue;
                    // The random is reseeded before every pass so that each pass picks the same
                    // model variants as normal block rendering.
                    random.setSeed(state.getSeed(pos));
                    for (BakedQuad quad : model.getQuads(state, side, random, ModelData.EMPTY, layer)) {
                        // Each vertex takes stride ints, with position in ints 0 to 2 and UV in
                        // ints 4 and 5. The mesh packs x, y, z, u, v for all four corners into 20
                        // floats.
                        int[] data = quad.getVertices(); int stride = data.length / 4; float[] mesh = new float[20]; Vec3 normal = Vec3.atLowerCornerOf(quad.getDirection().getNormal()); float cx = 0, cy = 0, cz = 0;
                        for (int k = 0; k < 4; k++) { cx += Float.intBitsToFloat(data[k * stride]) / 4f; cy += Float.intBitsToFloat(data[k * stride + 1]) / 4f; cz += Float.intBitsToFloat(data[k * stride + 2]) / 4f; }
                        // Each corner is pushed 0.2% away from the quad's centre and 0.001 along
                        // its normal, so the copy sits just outside the real block face instead of
                        // overlapping it.
                        for (int k = 0; k < 4; k++) { int v = k * stride; float x = Float.intBitsToFloat(data[v]); float y = Float.intBitsToFloat(data[v + 1]); float z = Float.intBitsToFloat(data[v + 2]); mesh[k * 5] = (float) (pos.getX() + offset.x + x + (x - cx) * 0.002 + normal.x * 0.001); mesh[k * 5 + 1] = (float) (pos.getY() + offset.y + y + (y - cy) * 0.002 + normal.y * 0.001); mesh[k * 5 + 2] = (float) (pos.getZ() + offset.z + z + (z - cz) * 0.002 + normal.z * 0.001); mesh[k * 5 + 3] = Float.intBitsToFloat(data[v + 4]); mesh[k * 5 + 4] = Float.intBitsToFloat(data[v + 5]); }
                        // The block's distance from the field centre later sets when this face
                        // starts to fade in.
                        faces.add(new Mesh(mesh, (float) Math.sqrt(pos.distSqr(f.center))));
                    }
                }
            }
            // Blocks without visible faces, such as air, drop any mesh cached from an earlier
            // state.
            if (faces.isEmpty()) f.faces.remove(pos); else f.faces.put(pos, faces);
        }
    }

    /**
     * True when the point is within 20 blocks of a field's centre and the front has reached it: a
     * point 8 blocks away is covered from tick 8 on.
     */
    public static boolean covered(Vec3 at) {
            check(); ClientLevel level = Minecraft.getInstance().level; if (level == null) return false;
            for (Field f : FIELDS.values()) if (at.distanceToSqr(new Vec3(f.view.packet.x(), f.view.packet.y(), f.view.packet.z())) <= 400 && level.getGameTime() - f.view.start >= at.distanceTo(new Vec3(f.view.packet.x(), f.view.packet.y(), f.view.packet.z()))) return true;
            return false;
        }

    /**
     * Block outlines are hidden inside covered areas so they do not show through the overlay.
     */
    @SubscribeEvent public static void outline(RenderHighlightEvent.Block e) { if (covered(Vec3.atCenterOf(e.getTarget().getBlockPos()))) e.setCanceled(true); }
    /**
     * Each field adds full strength within 17 blocks, falling to zero at 20 (18.5 blocks gives
     * 0.5), scaled by a 20 tick ramp from its start. Kind 4 fields add no fog, and the strongest
     * field wins.
     */
    private static float fogStrength() {
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return 0; Vec3 at = mc.gameRenderer.getMainCamera().getPosition(); float best = 0;
        for (Field f : FIELDS.values()) {
            if (f.view.packet.kind() == 4) continue; double d = at.distanceTo(new Vec3(f.view.packet.x(), f.view.packet.y(), f.view.packet.z()));
            best = Math.max(best, (float) Math.max(0, Math.min(1, (20.0 - d) / 3.0)) * Math.min(1, (mc.level.getGameTime() - f.view.start) / 20f));
        }
        return best;
    }
    /**
     * Blends the fog colour towards a near-black blue in proportion to the strength.
     */
    @SubscribeEvent public static void fogColor(ViewportEvent.ComputeFogColor e) { float f = fogStrength(); e.setRed(e.getRed() * (1 - f) + 0.012f * f); e.setGreen(e.getGreen() * (1 - f) + 0.008f * f); e.setBlue(e.getBlue() * (1 - f) + 0.023f * f); }
    /**
     * At full strength the far plane is cut to 14 blocks, and at half strength to 39. The event is
     * cancelled so that the changed distances are applied.
     */
    @SubscribeEvent public static void fog(ViewportEvent.RenderFog e) { float f = fogStrength(); if (f <= 0) return; e.setNearPlaneDistance(Math.min(e.getNearPlaneDistance(), 1)); e.setFarPlaneDistance(Math.min(e.getFarPlaneDistance(), 14 + (1 - f) * 50)); e.setCanceled(true); }
    @SubscribeEvent public static void smoke(ClientTickEvent.Post e) {
        // Runs every fourth tick and only while the player stands in covered space.
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null || mc.level.getGameTime() % 4 != 0 || !covered(mc.player.position())) return;
        // Two points are picked within 8 blocks on each axis and a ray is cast from 3 above to 4
        // below the player's height to find the ground. Smoke spawns 0.08 above the hit point and
        // drifts slowly upward.
        for (int i = 0; i < 2; i++) { double x = mc.player.getX() + (mc.level.random.nextDouble() - 0.5) * 16, z = mc.player.getZ() + (mc.level.random.nextDouble() - 0.5) * 16; BlockHitResult hit = mc.level.clip(new ClipContext(new Vec3(x, mc.player.getY() + 3, z), new Vec3(x, mc.player.getY() - 4, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player)); if (hit.getType() != HitResult.Type.MISS) mc.level.addParticle(ParticleTypes.SMOKE, x, hit.getLocation().y + 0.08, z, 0, 0.025, 0); }
    }
    /**
     * Sinks the player model by 0.65 blocks during the first 20 ticks of a kind 0 field.
     */
    @SubscribeEvent public static void pose(RenderPlayerEvent.Pre e) { if (casting(e.getEntity().getUUID())) e.getPoseStack().translate(0, -0.65, 0); }
    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return; check(); Minecraft mc = Minecraft.getInstance(); if (mc.level == null || FIELDS.isEmpty() && HANDS.isEmpty()) return;
        // The Clock uniform is fed game time modulo one day times 0.05, which gives a value from 0
        // to 1200.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false); float time = mc.level.getGameTime() + partial; Uniform clock = CloverShadowRenderTypes.shader().getUniform("Clock"); if (clock != null) clock.set((time % 24000f) * 0.05f); mc.getMainRenderTarget().bindWrite(false);
        // All geometry is sent relative to the camera, with the view matrix pushed on the pose,
        // and everything goes into the single beam buffer.
        PoseStack pose = e.getPoseStack(); pose.pushPose(); pose.mulPose(e.getModelViewMatrix()); Matrix4f matrix = pose.last().pose(); MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource(); VertexConsumer out = buffers.getBuffer(CloverShadowRenderTypes.beam()); Vec3 camera = e.getCamera().getPosition();
        // A face fades in over the 5 ticks after the front reaches it. A face 10 blocks out in a
        // field aged 12.5 ticks gets alpha 0.5. Each vertex is also nudged 0.002 towards the
        // camera.
        for (Field f : FIELDS.values()) { float age = time - f.view.start; for (List<Mesh> group : f.faces.values()) for (Mesh face : group) { float alpha = Math.min(1f, Math.max(0f, (age - face.distance) / 5f)); if (alpha <= 0) continue; for (int i = 0; i < 4; i++) { float[] v = face.vertices; Vec3 point = new Vec3(v[i * 5], v[i * 5 + 1], v[i * 5 + 2]); Vec3 bias = camera.subtract(point).normalize().scale(0.002); vertex(out, matrix, point.add(bias).subtract(camera), v[i * 5 + 3], v[i * 5 + 4], alpha, 0); } } }
        // Hands grow to full height over 16 ticks and are skipped while the target entity is not
        // loaded on the client.
        for (View v : HANDS.values()) { Entity target = mc.level.getEntity(v.packet.entityId()); if (target == null) continue; Vec3 feet = target.getPosition(partial); float growth = Math.min(1f, (time - v.start) / 16f); for (int side : new int[]{ -1, 1 }) hand(out, matrix, feet, camera, side, target.getBbWidth(), growth, time); }
        // The batch is flushed here, before the pose pop, while the matrix used for the vertices
        // still applies.
        buffers.endBatch(CloverShadowRenderTypes.beam()); pose.popPose();
    }
    /**
     * Builds one hand from tubes and a palm box. side is -1 or 1 and places the hand beside the
     * entity's bounding box, and fingertips curl towards the body through -side.
     */
    private static void hand(VertexConsumer out, Matrix4f m, Vec3 feet, Vec3 camera, int side, float width, float growth, float time) {
        double x = side * (width * 0.45 + 0.18), sway = Math.sin(time * 0.12 + side) * 0.025; Vec3 wrist = feet.add(x, 0.6 * growth, 0);
        tube(out, m, feet.add(x * 1.4, 0.02, 0.12), wrist, 0.12, camera); box(out, m, new AABB(wrist.x - 0.21, wrist.y - 0.05, wrist.z - 0.12, wrist.x + 0.21, wrist.y + 0.42 * growth, wrist.z + 0.08), camera);
        // Four fingers of three segments each; finger 1 is 0.07 longer and all knuckles sway
        // together over time.
        for (int finger = 0; finger < 4; finger++) { Vec3 base = wrist.add(-0.165 + finger * 0.11, 0.36 * growth, 0), knuckle = base.add(0, (0.36 + (finger == 1 ? 0.07 : 0)) * growth, 0.04 + sway); Vec3 tip = knuckle.add(-side * 0.15, -0.07, 0.22); tube(out, m, base, knuckle, 0.055, camera); tube(out, m, knuckle, tip, 0.047, camera); tube(out, m, tip, tip.add(-side * 0.05, -0.12, -0.02), 0.041, camera); }
        Vec3 thumb = wrist.add(-side * 0.15, 0.1, 0.02); tube(out, m, thumb, thumb.add(-side * 0.12, 0.15, 0.18), 0.06, camera);
    }
    /**
     * Draws a hexagonal prism from a to b with six quads of 60 degrees each. When the axis is
     * almost vertical, the cross product with up nearly vanishes, so the x axis is used as the
     * perpendicular instead.
     */
    private static void tube(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double radius, Vec3 camera) { Vec3 d = b.subtract(a).normalize(), u = d.cross(new Vec3(0, 1, 0)); if (u.lengthSqr() < 0.01) u = new Vec3(1, 0, 0); u = u.normalize().scale(radius); Vec3 v = d.cross(u).normalize().scale(radius); for (int i = 0; i < 6; i++) { double t = i * Math.PI / 3, n = (i + 1) * Math.PI / 3; Vec3 r = u.scale(Math.cos(t)).add(v.scale(Math.sin(t))), s = u.scale(Math.cos(n)).add(v.scale(Math.sin(n))); quad(out, m, a.add(r), b.add(r), b.add(s), a.add(s), camera, 1, 1); } }
    private static void box(VertexConsumer o, Matrix4f m, AABB b, Vec3 c) { for (Direction d : Direction.values()) face(o, m, b, d, c, 1, 1); }
    /**
     * Each face is pushed 0.003 outward, so the box faces sit just outside the bounds.
     */
    private static void face(VertexConsumer o, Matrix4f m, AABB b, Direction d, Vec3 c, float alpha, int mode) {
        double x = b.minX, y = b.minY, z = b.minZ, X = b.maxX, Y = b.maxY, Z = b.maxZ, e = 0.003;
        switch (d) { case UP -> quad(o,m,new Vec3(x,Y+e,z),new Vec3(x,Y+e,Z),new Vec3(X,Y+e,Z),new Vec3(X,Y+e,z),c,alpha,mode);
                     case DOWN -> quad(o,m,new Vec3(x,y-e,z),new Vec3(X,y-e,z),new Vec3(X,y-e,Z),new Vec3(x,y-e,Z),c,alpha,mode);
                     case NORTH -> quad(o,m,new Vec3(x,y,z-e),new Vec3(x,Y,z-e),new Vec3(X,Y,z-e),new Vec3(X,y,z-e),c,alpha,mode);
                     case SOUTH -> quad(o,m,new Vec3(x,y,Z+e),new Vec3(X,y,Z+e),new Vec3(X,Y,Z+e),new Vec3(x,Y,Z+e),c,alpha,mode);
                     case WEST -> quad(o,m,new Vec3(x-e,y,z),new Vec3(x-e,y,Z),new Vec3(x-e,Y,Z),new Vec3(x-e,Y,z),c,alpha,mode);
                     case EAST -> quad(o,m,new Vec3(X+e,y,z),new Vec3(X+e,Y,z),new Vec3(X+e,Y,Z),new Vec3(X+e,y,Z),c,alpha,mode); }
    }
    /**
     * Corners get UVs (0,0), (0,1), (1,1) and (1,0) in order, and all positions are made
     * camera-relative.
     */
    private static void quad(VertexConsumer o, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 camera, float alpha, int mode) { vertex(o,m,a.subtract(camera),0,0,alpha,mode); vertex(o,m,b.subtract(camera),0,1,alpha,mode); vertex(o,m,c.subtract(camera),1,1,alpha,mode); vertex(o,m,d.subtract(camera),1,0,alpha,mode); }
    /**
     * mode goes out as the blue channel: 0 for the copied block faces and 1 for hand geometry.
     */
    private static void vertex(VertexConsumer o, Matrix4f m, Vec3 p, float u, float v, float alpha, int mode) { o.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(1f, 0f, mode, alpha); }
    /**
     * faces and signatures are keyed by world position, and cursor is the next index into OFFSETS.
     */
    private static final class Field { final BlockPos center; final Map<BlockPos, List<Mesh>> faces = new HashMap<>(); final Map<BlockPos, Integer> signatures = new HashMap<>(); int cursor; View view; Field(BlockPos center) { this.center = center; } }
    private record Mesh(float[] vertices, float distance) {}
    /**
     * start is the back-dated beginning that drives fronts and fades, and received is the arrival
     * tick used for expiry.
     */
    private record View(CloverGardenStatePayload packet, long start, long received) {}
}
