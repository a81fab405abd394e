/*
 * Client-side visuals for a multi-stage ability, driven by network payloads and game time.
 * `handle` turns each payload into a timed record: cast and fire records are keyed by caster, and
 * spear-group records go in a list. The client tick expires those records and releases the
 * post-processing chains once nothing needs them. Each frame, `AFTER_SKY` pushes terrain-lift
 * uniforms into the vanilla terrain shaders. `AFTER_LEVEL` draws lifted-column side faces,
 * lightning and finale glass/flash/bolt geometry, then runs full-screen inversion or impact post
 * passes. A camera-angle hook adds finale shake. All animation is computed from each record's
 * stored start tick plus the partial tick, so nothing advances per frame except the clock.
 */
package net.ixnetix.client;

import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.network.CloverEquinoxVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverEquinoxEffects {
    /**
     * Post chain definition for the full-screen pass used while a cast is in its inversion phase;
     * loaded lazily by `castInvertShader`.
     */
    private static final ResourceLocation CAST_INVERT_SHADER = ResourceLocation.fromNamespaceAndPath(
            "ixnetix",
            "shaders/post/equinox_cast_invert.json"
    );
    /**
     * Post chain definition for the impact frame shown during the first `FINALE_IMPACT_TICKS` of a
     * finale; loaded lazily by `finaleImpactShader`.
     */
    private static final ResourceLocation FINALE_IMPACT_SHADER = ResourceLocation.fromNamespaceAndPath(
            "ixnetix",
            "shaders/post/dimension_slash_impact.json"
    );
    /**
     * One cast record per caster, so a new cast payload replaces that caster's previous one;
     * entries expire 5 ticks after their `totalTicks`.
     */
    private static final Map<UUID, CastVisual> CASTS = new HashMap<>();
    /**
     * One fire record per caster; a second fire from the same caster overwrites the first and
     * restarts its timeline from the new start tick.
     */
    private static final Map<UUID, FireVisual> FIRES = new HashMap<>();
    /**
     * Groups are a list, not a map, so a caster can have several at once; they are dropped by
     * duration, or all at once for a caster when a fire or end payload arrives.
     */
    private static final List<GroupVisual> GROUPS = new ArrayList<>();
    /**
     * Horizontal radius in blocks of the lifted half-disc; it bounds the column scan in
     * `renderLiftUnderlayers`, is tested in `columnLift` and is sent to the terrain shaders as a
     * uniform.
     */
    private static final float LIFT_RADIUS = 64.0F;
    /**
     * Distance the lift origin is pushed sideways from the payload origin, toward the same side
     * that `columnLift` treats as lifted.
     */
    private static final float LIFT_SIDE_OFFSET = 2.0F;
    /**
     * The finale runs from tick 110 to 140 after the fire record starts; geometry is drawn only
     * inside this window.
     */
    private static final float FINALE_START_TICK = 110.0F;
    private static final float FINALE_END_TICK = 140.0F;
    /**
     * The impact post pass covers finale ages 0 to 8, i.e. ticks 110 to 118 after the fire starts.
     */
    private static final float FINALE_IMPACT_TICKS = 8.0F;
    /**
     * Shake lasts 22 ticks from the finale start and weakens quadratically over that span.
     */
    private static final float FINALE_SHAKE_TICKS = 22.0F;
    /**
     * Shake strength drops linearly to zero at this distance in blocks from the stored caster
     * center.
     */
    private static final double FINALE_SHAKE_RANGE = 144.0D;
    /**
     * Each post chain is cached with the window size it was last resized to; a width and height of
     * 0 mean it has not been resized since loading.
     */
    private static PostChain castInvertShader;
    private static int castShaderWidth;
    private static int castShaderHeight;
    private static PostChain finaleImpactShader;
    private static int finaleImpactWidth;
    private static int finaleImpactHeight;

    private CloverEquinoxEffects() {
    }

    /**
     * Called once per received payload; it only mutates the three collections, and all drawing
     * happens later from the stored start tick.
     */
    public static void handle(CloverEquinoxVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded the start tick is 0; the client tick clears everything in that
        // state anyway.
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        Vec3 origin = new Vec3(payload.x(), payload.y(), payload.z());
        Vec3 direction = new Vec3(payload.directionX(), payload.directionY(), payload.directionZ());
        // A near-zero direction falls back to +Z, so later normalization and the cross products
        // used for side vectors stay defined.
        if (direction.lengthSqr() < 1.0E-6D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            direction = direction.normalize();
        }

        // 0 = cast, 1 = spear group, 2 = fire, 3 = end
        switch (payload.action()) {
            // Cast length is at least 5 ticks, so `render`'s phase length `totalTicks / 5` is at
            // least 1 tick.
            case 0 -> CASTS.put(payload.caster(),
                    new CastVisual(now, Math.max(5, payload.durationTicks())));
            // Groups last at least 1 tick, so the fade in `renderLightning`, which divides by
            // `durationTicks`, never divides by zero.
            case 1 -> GROUPS.add(new GroupVisual(
                    payload.caster(), origin, direction, now, Math.max(1, payload.durationTicks()), payload.seed()));
            // Firing ends that caster's cast and spear visuals and snapshots the caster's center
            // now, so finale effects stay where the caster stood even if the player moves.
            case 2 -> {
                CASTS.remove(payload.caster());
                GROUPS.removeIf(group -> group.caster.equals(payload.caster()));
                Vec3 fixedCasterCenter = casterCenter(minecraft, payload.caster(), origin);
                Vec3 liftOrigin = offsetLiftOrigin(origin, direction);
                // Duration is at least 140 so the record outlives the finale window; expiry
                // removes it only once its age exceeds this value.
                FIRES.put(payload.caster(), new FireVisual(
                        origin,
                        direction,
                        fixedCasterCenter,
                        liftOrigin,
                        now,
                        Math.max(140, payload.durationTicks()),
                        payload.seed()));
            }
            // End stops the cast and groups for that caster but leaves any running fire untouched.
            case 3 -> {
                CASTS.remove(payload.caster());
                GROUPS.removeIf(group -> group.caster.equals(payload.caster()));
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level every record is cleared and the GPU post chains are released, since
        // stored start ticks would not match a future level's clock.
        if (minecraft.level == null) {
            CASTS.clear();
            GROUPS.clear();
            FIRES.clear();
            closeShaders();
            return;
        }
        long now = minecraft.level.getGameTime();
        // Casts linger 5 ticks past their nominal length; with `totalTicks` 50, a cast started at
        // tick 1000 is removed at tick 1056.
        CASTS.entrySet().removeIf(entry -> now - entry.getValue().startTick > entry.getValue().totalTicks + 5L);
        GROUPS.removeIf(group -> now - group.startTick > group.durationTicks);
        FIRES.entrySet().removeIf(entry -> now - entry.getValue().startTick > entry.getValue().durationTicks);
        // The impact chain is released as soon as no fire is inside its 8-tick impact window, even
        // while the fire record itself lives on.
        if (!finaleImpactActive(now)) {
            closeFinaleImpactShader();
        }
        // Groups never use post chains, so only casts and fires keep the shaders alive.
        if (CASTS.isEmpty() && FIRES.isEmpty()) {
            closeShaders();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finaleCameraShake(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || FIRES.isEmpty()) {
            return;
        }

        float partialTick = (float) event.getPartialTick();
        double ageNow = minecraft.level.getGameTime() + (double) partialTick;
        Vec3 camera = event.getCamera().getPosition();
        float strongest = 0.0F;
        // The strongest fire wins rather than strengths being summed, so overlapping fires do not
        // stack shake.
        for (FireVisual fire : FIRES.values()) {
            float finaleAge = (float) (ageNow - fire.startTick - FINALE_START_TICK);
            if (finaleAge < 0.0F || finaleAge >= FINALE_SHAKE_TICKS) {
                continue;
            }
            // Example: camera 36 blocks from the caster center gives range strength 1 − 36/144 =
            // 0.75; at finale age 11, time strength is 1 − 11/22 = 0.5, squared 0.25, so strength
            // is 0.1875.
            float rangeStrength = Mth.clamp(
                    1.0F - (float) (camera.distanceTo(fire.casterCenter) / FINALE_SHAKE_RANGE),
                    0.0F,
                    1.0F);
            float timeStrength = 1.0F - finaleAge / FINALE_SHAKE_TICKS;
            strongest = Math.max(strongest, rangeStrength * timeStrength * timeStrength);
        }
        // Negligible strength is skipped so angles stay exactly untouched outside the effect.
        if (strongest <= 0.001F) {
            return;
        }

        // Three sines with different frequencies and phases keep yaw, pitch and roll from moving
        // in lockstep; at full strength the peaks are 2.8, 2.15 and 3.2 degrees, and pitch is
        // clamped to the valid range.
        double time = ageNow;
        event.setYaw(event.getYaw() + Mth.sin((float) (time * 4.17D)) * 2.8F * strongest);
        event.setPitch(Mth.clamp(
                event.getPitch() + Mth.sin((float) (time * 5.31D + 0.8D)) * 2.15F * strongest,
                -90.0F, 90.0F));
        event.setRoll(event.getRoll() + Mth.sin((float) (time * 6.23D + 1.6D)) * 3.2F * strongest);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double ageNow = minecraft.level.getGameTime() + (double) partialTick;
        // `AFTER_SKY` comes before terrain layers are drawn, so uniforms set here apply to this
        // frame's terrain.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            updateTerrainShaders(event, ageNow);
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        // World-space geometry is drawn first so the full-screen passes after it also transform
        // these effects.
        renderLiftUnderlayers(event, ageNow);
        renderLightning(event, ageNow);
        renderFinaleGeometry(event, ageNow);

        // Invert during the second fifth of each cast
        boolean invert = false;
        // Example: `totalTicks` 50 gives a phase of 10 ticks, so the screen inverts for ages 10 to
        // just under 20; one matching cast is enough.
        for (CastVisual cast : CASTS.values()) {
            float age = (float) (ageNow - cast.startTick);
            float phaseTicks = cast.totalTicks / 5.0F;
            if (age >= phaseTicks && age < phaseTicks * 2.0F) {
                invert = true;
                break;
            }
        }
        if (invert) {
            processCastInvert(minecraft, event);
        }
        // Inversion and impact can both run in the same frame; inversion runs first and impact
        // processes its result.
        if (finaleImpactActive(ageNow)) {
            processFinaleImpact(minecraft, event);
        }
    }

    /**
     * Runs every frame even with no fires, so idle terrain shaders receive lift 0 and origin
     * `Vec3.ZERO`.
     */
    private static void updateTerrainShaders(RenderLevelStageEvent event, double ageNow) {
        FireVisual active = null;
        float lift = 0.0F;
        // Only the fire with the highest current lift drives the terrain; others are ignored while
        // it dominates.
        for (FireVisual fire : FIRES.values()) {
            float candidate = liftProgress((float) (ageNow - fire.startTick));
            if (candidate > lift) {
                lift = candidate;
                active = fire;
            }
        }
        Vec3 origin = Vec3.ZERO;
        Vec3 cameraPosition = event.getCamera().getPosition();
        float sideX = 1.0F;
        float sideZ = 0.0F;
        if (active != null) {
            origin = active.liftOrigin;
            // Side vector is the horizontal perpendicular (−dz, dx) normalized; direction (1,0,0)
            // gives side (0,1), i.e. +Z. A vertical direction keeps the default (1,0).
            double horizontalLength = Math.sqrt(active.direction.x * active.direction.x
                    + active.direction.z * active.direction.z);
            if (horizontalLength > 1.0E-5D) {
                sideX = (float) (-active.direction.z / horizontalLength);
                sideZ = (float) (active.direction.x / horizontalLength);
            }
        }
        // Lift progress 0..1 becomes a height of up to 5 blocks.
        float liftBlocks = lift * 5.0F;
        // The four terrain render types all get identical values so solid, cutout and translucent
        // blocks move together.
        setTerrainUniforms(GameRenderer.getRendertypeSolidShader(), origin, cameraPosition, sideX, sideZ, liftBlocks);
        setTerrainUniforms(GameRenderer.getRendertypeCutoutMippedShader(), origin, cameraPosition, sideX, sideZ, liftBlocks);
        setTerrainUniforms(GameRenderer.getRendertypeCutoutShader(), origin, cameraPosition, sideX, sideZ, liftBlocks);
        setTerrainUniforms(GameRenderer.getRendertypeTranslucentShader(), origin, cameraPosition, sideX, sideZ, liftBlocks);
    }

    private static void setTerrainUniforms(
            ShaderInstance shader,
            Vec3 origin,
            Vec3 cameraPosition,
            float sideX,
            float sideZ,
            float lift
    ) {
        // A render type's shader may not be available yet; it is skipped rather than failing.
        if (shader == null) {
            return;
        }
        // `safeGetUniform` returns a placeholder when the shader lacks a uniform, so these calls
        // do nothing for shaders without the custom uniforms.
        shader.safeGetUniform("IxnetixEquinoxOrigin").set((float) origin.x, (float) origin.y, (float) origin.z);
        shader.safeGetUniform("IxnetixCameraPosition").set((float) cameraPosition.x, (float) cameraPosition.y, (float) cameraPosition.z);
        shader.safeGetUniform("IxnetixEquinoxSide").set(sideX, sideZ);
        shader.safeGetUniform("IxnetixEquinoxLift").set(lift);
        shader.safeGetUniform("IxnetixEquinoxRadius").set(LIFT_RADIUS);
    }

    /**
     * Draws the exposed side walls of lifted columns, using the same active-fire selection as
     * `updateTerrainShaders` but with lift already scaled to blocks.
     */
    private static void renderLiftUnderlayers(RenderLevelStageEvent event, double ageNow) {
        FireVisual active = null;
        float lift = 0.0F;
        for (FireVisual fire : FIRES.values()) {
            float candidate = liftProgress((float) (ageNow - fire.startTick)) * 5.0F;
            if (candidate > lift) {
                lift = candidate;
                active = fire;
            }
        }
        // Returns before any buffer or pose work when nothing is lifted enough to show.
        if (active == null || lift <= 0.01F) {
            return;
        }

        double horizontalLength = Math.sqrt(active.direction.x * active.direction.x + active.direction.z * active.direction.z);
        float sideX = 1.0F;
        float sideZ = 0.0F;
        if (horizontalLength > 1.0E-5D) {
            sideX = (float) (-active.direction.z / horizontalLength);
            sideZ = (float) (active.direction.x / horizontalLength);
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.equinoxUnderlayer());
        poseStack.pushPose();
        // Face coordinates are camera-relative, so the level's model-view matrix must be applied
        // on top of the event pose.
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();

        // Draw side faces only where a lifted column borders an unlifted one
        Map<CutFaceKey, CutFaceMaterial> faceMaterials = new HashMap<>();
        // Scan bounds extend one block past the radius; e.g. origin x 10.3 gives columns −55 to
        // 75, 131 per axis.
        int minX = Mth.floor(active.liftOrigin.x - LIFT_RADIUS - 1.0D);
        int maxX = Mth.floor(active.liftOrigin.x + LIFT_RADIUS + 1.0D);
        int minZ = Mth.floor(active.liftOrigin.z - LIFT_RADIUS - 1.0D);
        int maxZ = Mth.floor(active.liftOrigin.z + LIFT_RADIUS + 1.0D);
        for (int blockX = minX; blockX <= maxX; blockX++) {
            for (int blockZ = minZ; blockZ <= maxZ; blockZ++) {
                // A face is drawn only where a lifted column meets an unlifted neighbour; interior
                // columns show no walls because their neighbours are lifted too.
                float currentLift = columnLift(active, lift, sideX, sideZ, blockX, blockZ);
                if (currentLift <= 0.001F) {
                    continue;
                }

                if (columnLift(active, lift, sideX, sideZ, blockX - 1, blockZ) <= 0.001F) {
                    renderLiftCutColumn(minecraft, buffer, matrix, camera, faceMaterials, blockX, blockZ, currentLift, Direction.WEST);
                }
                if (columnLift(active, lift, sideX, sideZ, blockX + 1, blockZ) <= 0.001F) {
                    renderLiftCutColumn(minecraft, buffer, matrix, camera, faceMaterials, blockX, blockZ, currentLift, Direction.EAST);
                }
                if (columnLift(active, lift, sideX, sideZ, blockX, blockZ - 1) <= 0.001F) {
                    renderLiftCutColumn(minecraft, buffer, matrix, camera, faceMaterials, blockX, blockZ, currentLift, Direction.NORTH);
                }
                if (columnLift(active, lift, sideX, sideZ, blockX, blockZ + 1) <= 0.001F) {
                    renderLiftCutColumn(minecraft, buffer, matrix, camera, faceMaterials, blockX, blockZ, currentLift, Direction.SOUTH);
                }
            }
        }

        poseStack.popPose();
        // Ending the batch here flushes the underlayer faces immediately instead of leaving them
        // to a later flush.
        buffers.endBatch(CloverRenderTypes.equinoxUnderlayer());
    }

    /**
     * Lift is all-or-nothing per column: columns behind the side line or outside the radius get 0,
     * all others get the full lift.
     */
    private static float columnLift(FireVisual fire, float lift, float sideX, float sideZ, int blockX, int blockZ) {
        double deltaX = blockX + 0.5D - fire.liftOrigin.x;
        double deltaZ = blockZ + 0.5D - fire.liftOrigin.z;
        // Half-disc test. Example with origin (0,0) and side (0,1): block (3,−1) has center
        // (3.5,−0.5), dot −0.5, so it returns 0. Block (3,2) has dot 2.5 and distance about 4.3,
        // so it returns the lift.
        if ((deltaX * sideX + deltaZ * sideZ) < 0.0D) {
            return 0.0F;
        }
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        return distance <= LIFT_RADIUS ? lift : 0.0F;
    }

    private static void renderLiftCutColumn(
            Minecraft minecraft,
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 camera,
            Map<CutFaceKey, CutFaceMaterial> faceMaterials,
            int blockX,
            int blockZ,
            float lift,
            Direction face
    ) {
        // Starts at the topmost non-air block from the `WORLD_SURFACE` heightmap and walks to the
        // world floor, drawing one face per solid block, so every frame can cost a full column
        // height.
        int topY = minecraft.level.getHeight(
                Heightmap.Types.WORLD_SURFACE, blockX, blockZ) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(blockX, topY, blockZ);
        for (int blockY = topY; blockY >= minecraft.level.getMinBuildHeight(); blockY--) {
            pos.setY(blockY);
            BlockState state = minecraft.level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            CutFaceMaterial material = cutFaceMaterial(minecraft, state, faceMaterials, face);
            // Only tinted quads query block colors; a result of −1 is treated as white.
            int tint = material.tintIndex >= 0
                    ? minecraft.getBlockColors().getColor(state, minecraft.level, pos, material.tintIndex)
                    : 0xFFFFFF;
            if (tint == -1) {
                tint = 0xFFFFFF;
            }
            int light = underlayerLight(minecraft, pos);
            // Each tint channel is scaled by the light value; e.g. red 127 at light 223 gives
            // 127·223/255 = 111.
            int red = ((tint >> 16) & 0xFF) * light / 255;
            int green = ((tint >> 8) & 0xFF) * light / 255;
            int blue = (tint & 0xFF) * light / 255;
            // The face is raised by the lift, matching where the terrain shader receives that
            // height.
            renderLiftCutFace(buffer, matrix, camera, blockX, blockY + lift, blockZ, face, material.sprite, red, green, blue);
        }
    }

    private static CutFaceMaterial cutFaceMaterial(
            Minecraft minecraft,
            BlockState state,
            Map<CutFaceKey, CutFaceMaterial> faceMaterials,
            Direction face
    ) {
        // Uses the first quad culled to this face, with a fixed random seed 0 so the choice is
        // stable. Faces with no quads fall back to the particle sprite with tint index 0.
        return faceMaterials.computeIfAbsent(new CutFaceKey(state, face), key -> {
            BakedModel model = minecraft.getBlockRenderer().getBlockModel(key.state);
            List<BakedQuad> quads = model.getQuads(key.state, key.face, RandomSource.create(0L));
            if (quads.isEmpty()) {
                return new CutFaceMaterial(model.getParticleIcon(), 0);
            }
            BakedQuad quad = quads.getFirst();
            return new CutFaceMaterial(quad.getSprite(), quad.isTinted() ? quad.getTintIndex() : -1);
        });
    }

    private static void renderLiftCutFace(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 camera,
            int blockX,
            float worldY,
            int blockZ,
            Direction face,
            TextureAtlasSprite sprite,
            int red,
            int green,
            int blue
    ) {
        // Coordinates are made camera-relative before the model-view matrix is applied, keeping
        // float precision near the viewer.
        float x0 = blockX - (float) camera.x;
        float x1 = x0 + 1.0F;
        float y0 = worldY - (float) camera.y;
        float y1 = y0 + 1.0F;
        float z0 = blockZ - (float) camera.z;
        float z1 = z0 + 1.0F;
        // Each case places a 1×1 quad on the matching block boundary plane; `UP` and `DOWN` draw
        // nothing.
        switch (face) {
            case WEST -> addUnderlayerQuad(buffer, matrix, x0, y0, z1, x0, y1, z0, sprite, red, green, blue);
            case EAST -> addUnderlayerQuad(buffer, matrix, x1, y0, z0, x1, y1, z1, sprite, red, green, blue);
            case NORTH -> addUnderlayerQuad(buffer, matrix, x0, y0, z0, x1, y1, z0, sprite, red, green, blue);
            case SOUTH -> addUnderlayerQuad(buffer, matrix, x1, y0, z1, x0, y1, z1, sprite, red, green, blue);
            default -> {
            }
        }
    }

    /**
     * Maps brightness 0–15 to 118–223 at 7 per level (0 gives 118, 15 gives 223), so cut faces are
     * never fully dark.
     */
    private static int underlayerLight(Minecraft minecraft, BlockPos pos) {
        return Mth.clamp(118 + minecraft.level.getMaxLocalRawBrightness(pos) * 7, 118, 223);
    }

    private static void addUnderlayerQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            TextureAtlasSprite sprite,
            int red,
            int green,
            int blue
    ) {
        // Corners run bottom-a, bottom-b, top-b, top-a, with `V1` on the bottom edge so the sprite
        // appears upright; alpha is always opaque.
        buffer.addVertex(matrix, x0, y0, z0).setColor(red, green, blue, 255).setUv(sprite.getU0(), sprite.getV1());
        buffer.addVertex(matrix, x1, y0, z1).setColor(red, green, blue, 255).setUv(sprite.getU1(), sprite.getV1());
        buffer.addVertex(matrix, x1, y1, z1).setColor(red, green, blue, 255).setUv(sprite.getU1(), sprite.getV0());
        buffer.addVertex(matrix, x0, y1, z0).setColor(red, green, blue, 255).setUv(sprite.getU0(), sprite.getV0());
    }

    /**
     * Each group draws 9 bolts between random points in a box of ±2.2 blocks horizontally and ±1.6
     * blocks vertically around its origin.
     */
    private static void renderLightning(RenderLevelStageEvent event, double ageNow) {
        if (GROUPS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.equinoxLightning());
        poseStack.pushPose();
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();

        for (GroupVisual group : GROUPS) {
            float age = (float) (ageNow - group.startTick);
            float fade = Mth.clamp(1.0F - age / group.durationTicks, 0.0F, 1.0F);
            // Reseeded from the group seed and the half-tick index, so bolts jump to a new shape
            // twice per tick but stay still between frames within a half tick.
            RandomSource random = RandomSource.create(group.seed + Mth.floor(age * 2.0F) * 31L);
            for (int bolt = 0; bolt < 9; bolt++) {
                Vec3 start = group.origin.add(randomOffset(random, 2.2D, 1.6D));
                Vec3 end = group.origin.add(randomOffset(random, 2.2D, 1.6D));
                // Bolt geometry is camera-relative, and camera-minus-origin gives the view
                // direction used to face the ribbons.
                addBolt(buffer, matrix, start.subtract(camera), end.subtract(camera),
                        camera.subtract(group.origin), random, 0.045F, Mth.floor(220.0F * fade));
            }
        }

        poseStack.popPose();
        buffers.endBatch(CloverRenderTypes.equinoxLightning());
    }

    /**
     * Builds a frame from the fire direction (`direction`, `side`, `bladeUp`) and places glass
     * fractures, flashes and bolts along the blade and around the caster center.
     */
    private static void renderFinaleGeometry(RenderLevelStageEvent event, double ageNow) {
        if (FIRES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.equinoxLightning());
        poseStack.pushPose();
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();

        for (Map.Entry<UUID, FireVisual> fireEntry : FIRES.entrySet()) {
            FireVisual fire = fireEntry.getValue();
            float age = (float) (ageNow - fire.startTick);
            if (age < FINALE_START_TICK || age >= FINALE_END_TICK) {
                continue;
            }
            // Fully visible for 25 ticks (to age 135), then smoothstepped to 0 over the last 5
            // ticks before 140.
            float fade = age < FINALE_START_TICK + 25.0F
                    ? 1.0F
                    : 1.0F - smooth((age - (FINALE_START_TICK + 25.0F)) / 5.0F);
            // Shatter rises smoothly over the first 6 finale ticks and then stays at 1, pushing
            // shards outward and down.
            float shatter = smooth((age - FINALE_START_TICK) / 6.0F);
            Vec3 direction = fire.direction;
            // For direction (0,0,1): side = (−1,0,0) and bladeUp = side × direction = (0,1,0). A
            // vertical direction falls back to side +X.
            Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.lengthSqr() < 1.0E-6D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            }
            side = side.normalize();
            Vec3 bladeUp = side.cross(direction).normalize();
            Vec3 casterCenter = fire.casterCenter;

            // Fixed per-fire seeds keep the glass fractures stable between frames
            RandomSource glassRandom = RandomSource.create((long) fire.seed << 32 ^ 0x6A09E667F3BCC909L);
            for (int cluster = 0; cluster < 5; cluster++) {
                // Blade clusters are spaced 15 blocks apart with up to 8 blocks of jitter, so the
                // fifth sits 67 to 75 blocks out.
                double along = 7.0D + cluster * 15.0D
                        + glassRandom.nextDouble() * 8.0D;
                double across = (glassRandom.nextDouble() * 2.0D - 1.0D) * 11.0D;
                double vertical = (glassRandom.nextDouble() * 2.0D - 1.0D) * 9.0D;
                Vec3 center = fire.origin.add(direction.scale(along)).add(side.scale(across))
                        .add(bladeUp.scale(vertical));
                addRandomFractureCluster(buffer, matrix, center.subtract(camera),
                        1.8F + glassRandom.nextFloat() * 1.4F, shatter, fade, glassRandom);
            }

            // The second fixed seed keeps the 4 caster-side clusters, 3 to 9 blocks out and 0.8 to
            // 4.6 blocks up, stable across frames.
            RandomSource closeGlassRandom = RandomSource.create(fire.seed * 43L + 5840696475078001361L);
            for (int cluster = 0; cluster < 4; cluster++) {
                Vec3 center = casterCenter.add(randomUnitVector(closeGlassRandom)
                        .scale(3.0D + closeGlassRandom.nextDouble() * 6.0D))
                        .add(0.0D, 0.8D + closeGlassRandom.nextDouble() * 3.8D, 0.0D);
                addRandomFractureCluster(buffer, matrix, center.subtract(camera),
                        1.3F + closeGlassRandom.nextFloat() * 1.0F, shatter, fade, closeGlassRandom);
            }

            // Flashes reshuffle every 3 ticks
            int flashBucket = Mth.floor((age - FINALE_START_TICK) / 3.0F);
            // `flashFade` is a sawtooth from 1 down to 0 within each 3-tick bucket; at age 114.5
            // the bucket is 1 and `flashFade` is 0.5.
            float flashFade = 1.0F - Mth.frac((age - FINALE_START_TICK) / 3.0F);
            RandomSource flashRandom = RandomSource.create(fire.seed * 67L + flashBucket * 104729L);
            for (int flash = 0; flash < 4; flash++) {
                double along = 4.0D + flashRandom.nextDouble() * 82.0D;
                Vec3 center = fire.origin.add(direction.scale(along))
                        .add(side.scale((flashRandom.nextDouble() * 2.0D - 1.0D) * 13.0D))
                        .add(bladeUp.scale((flashRandom.nextDouble() * 2.0D - 1.0D) * 12.0D))
                        .subtract(camera);
                addFlashCross(buffer, matrix, center, direction, side, bladeUp,
                        (0.9F + flashRandom.nextFloat() * 1.3F) * (0.75F + flashFade * 0.45F),
                        Mth.floor(255.0F * flashFade * fade));
            }
            // The caster-side flashes continue the same `flashRandom` sequence, so changing the
            // count or order of blade flashes also moves these.
            for (int flash = 0; flash < 5; flash++) {
                Vec3 center = casterCenter.add(randomUnitVector(flashRandom)
                        .scale(2.5D + flashRandom.nextDouble() * 6.5D))
                        .add(0.0D, 0.8D + flashRandom.nextDouble() * 4.0D, 0.0D)
                        .subtract(camera);
                addFlashCross(buffer, matrix, center, direction, side, bladeUp,
                        (0.75F + flashRandom.nextFloat() * 1.1F) * (0.8F + flashFade * 0.5F),
                        Mth.floor(255.0F * flashFade * fade));
            }

            // Bolts are reseeded every half tick like group lightning; the 12 blade bolts and 7
            // caster bolts share one sequence.
            RandomSource boltRandom = RandomSource.create(fire.seed * 131L
                    + Mth.floor(age * 2.0F) * 8191L);
            for (int bolt = 0; bolt < 12; bolt++) {
                double along = 5.0D + boltRandom.nextDouble() * 82.0D;
                Vec3 end = fire.origin.add(direction.scale(along))
                        .add(side.scale((boltRandom.nextDouble() * 2.0D - 1.0D) * 11.0D))
                        .add(bladeUp.scale((boltRandom.nextDouble() * 2.0D - 1.0D) * 10.0D));
                // Each blade bolt starts 2 to 6.5 blocks from its end in a random direction.
                Vec3 start = end.add(randomUnitVector(boltRandom).scale(2.0D + boltRandom.nextDouble() * 4.5D));
                addBolt(buffer, matrix, start.subtract(camera), end.subtract(camera),
                        camera.subtract(end), boltRandom, 0.055F, Mth.floor(235.0F * fade));
            }
            for (int bolt = 0; bolt < 7; bolt++) {
                Vec3 end = casterCenter.add(randomUnitVector(boltRandom)
                        .scale(2.5D + boltRandom.nextDouble() * 6.5D))
                        .add(0.0D, boltRandom.nextDouble() * 4.2D, 0.0D);
                Vec3 start = end.add(randomUnitVector(boltRandom)
                        .scale(1.4D + boltRandom.nextDouble() * 3.2D));
                addBolt(buffer, matrix, start.subtract(camera), end.subtract(camera),
                        camera.subtract(end), boltRandom, 0.05F, Mth.floor(245.0F * fade));
            }
        }

        poseStack.popPose();
        buffers.endBatch(CloverRenderTypes.equinoxLightning());
    }

    /**
     * Picks a random plane orientation and builds two perpendicular unit axes in it; if the normal
     * is near vertical, the X axis replaces up for the first cross product.
     */
    private static void addRandomFractureCluster(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            float radius,
            float shatter,
            float fade,
            RandomSource random
    ) {
        Vec3 normal = randomUnitVector(random);
        Vec3 axisA = normal.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (axisA.lengthSqr() < 1.0E-6D) {
            axisA = normal.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        axisA = axisA.normalize();
        Vec3 axisB = normal.cross(axisA).normalize();
        addFractureCluster(buffer, matrix, center, normal, axisA, axisB, radius, shatter, fade, random);
    }

    /**
     * Looks the caster up among loaded players and returns the middle of their bounding box. It
     * falls back to the payload origin when the player is not loaded or there is no level.
     */
    private static Vec3 casterCenter(Minecraft minecraft, UUID casterId, Vec3 fallback) {
        if (minecraft.level == null) {
            return fallback;
        }
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (player.getUUID().equals(casterId)) {
                return player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
            }
        }
        return fallback;
    }

    /**
     * Moves the origin 2 blocks toward the lifted side: direction (1,0,0) gives (−0,0,1), so the
     * origin shifts +2 on Z. A vertical direction shifts +X, matching the default side vector.
     */
    private static Vec3 offsetLiftOrigin(Vec3 origin, Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        if (horizontal.lengthSqr() < 1.0E-6D) {
            return origin.add(LIFT_SIDE_OFFSET, 0.0D, 0.0D);
        }
        horizontal = horizontal.normalize();
        Vec3 raisedSide = new Vec3(-horizontal.z, 0.0D, horizontal.x);
        return origin.add(raisedSide.scale(LIFT_SIDE_OFFSET));
    }

    /**
     * Random values are drawn in a fixed number and order regardless of shatter and fade, so a
     * seeded caller gets the same cluster every frame while only the shard displacement animates.
     */
    private static void addFractureCluster(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 normal,
            Vec3 axisA,
            Vec3 axisB,
            float radius,
            float shatter,
            float fade,
            RandomSource random
    ) {
        float angleOffset = random.nextFloat() * Mth.TWO_PI;
        int alpha = Mth.floor(225.0F * fade);

        for (int spoke = 0; spoke < 10; spoke++) {
            float angle = angleOffset + Mth.TWO_PI * spoke / 10.0F + (random.nextFloat() - 0.5F) * 0.24F;
            Vec3 radial = axisA.scale(Mth.cos(angle)).add(axisB.scale(Mth.sin(angle)));
            // Each spoke is two line segments: center to 36–54% of the radius, then to 78–108%
            // with a small sideways kink.
            Vec3 middle = center.add(radial.scale(radius * (0.36D + random.nextDouble() * 0.18D)));
            Vec3 end = center.add(radial.scale(radius * (0.78D + random.nextDouble() * 0.30D)))
                    .add(axisB.scale((random.nextDouble() - 0.5D) * 0.32D));
            addPlaneLine(buffer, matrix, center, middle, normal, 0.035F, 2.0F, 192, 225, 255, alpha);
            addPlaneLine(buffer, matrix, middle, end, normal, 0.028F, 2.0F, 166, 190, 255, alpha);
        }

        for (int ring = 1; ring <= 2; ring++) {
            // Ring 1 sits at 50% of the radius and ring 2 at 72%, each with per-point wobble of
            // ±14%.
            float ringRadius = radius * (0.28F + ring * 0.22F);
            Vec3 previous = null;
            // 19 points make 18 segments; the last point returns to the starting angle, but its
            // own wobble means the ring may not close exactly.
            for (int segment = 0; segment <= 18; segment++) {
                float angle = angleOffset + Mth.TWO_PI * segment / 18.0F;
                float wobble = 0.86F + random.nextFloat() * 0.28F;
                Vec3 point = center.add(axisA.scale(Mth.cos(angle) * ringRadius * wobble))
                        .add(axisB.scale(Mth.sin(angle) * ringRadius * wobble));
                if (previous != null) {
                    addPlaneLine(buffer, matrix, previous, point, normal,
                            0.022F, 2.0F, 153, 183, 255, Mth.floor(alpha * 0.78F));
                }
                previous = point;
            }
        }

        for (int shard = 0; shard < 11; shard++) {
            float angle = angleOffset + Mth.TWO_PI * shard / 11.0F + (random.nextFloat() - 0.5F) * 0.30F;
            Vec3 radial = axisA.scale(Mth.cos(angle)).add(axisB.scale(Mth.sin(angle)));
            Vec3 tangent = normal.cross(radial).normalize();
            // Shards sit 35–73% out and move up to 1.1 blocks further as shatter reaches 1.
            float outward = radius * (0.35F + random.nextFloat() * 0.38F)
                    + shatter * (0.35F + random.nextFloat() * 0.75F);
            Vec3 shardCenter = center.add(radial.scale(outward))
                    .add(normal.scale((random.nextFloat() - 0.5F) * shatter * 0.7F))
                    .add(0.0D, -shatter * shatter * random.nextFloat() * 0.45D, 0.0D);
            float halfWidth = 0.12F + random.nextFloat() * 0.22F;
            float halfHeight = 0.20F + random.nextFloat() * 0.34F;
            addQuad(buffer, matrix,
                    shardCenter.subtract(tangent.scale(halfWidth)).subtract(radial.scale(halfHeight)),
                    shardCenter.add(tangent.scale(halfWidth)).subtract(radial.scale(halfHeight)),
                    shardCenter.add(tangent.scale(halfWidth)).add(radial.scale(halfHeight)),
                    shardCenter.subtract(tangent.scale(halfWidth)).add(radial.scale(halfHeight)),
                    6.0F, 116, 168, 255, Mth.floor(155.0F * fade));
        }
    }

    /**
     * Three mutually perpendicular squares aligned to the blade's frame, all in mode 4, with
     * different colors per plane.
     */
    private static void addFlashCross(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 direction,
            Vec3 side,
            Vec3 bladeUp,
            float radius,
            int alpha
    ) {
        // Skips all geometry once alpha reaches 0, e.g. after the finale fade has fully run out.
        if (alpha <= 0) {
            return;
        }
        addCenteredPlane(buffer, matrix, center, side, bladeUp, radius, 4.0F, 220, 236, 255, alpha);
        addCenteredPlane(buffer, matrix, center, direction, bladeUp, radius, 4.0F, 190, 162, 255, alpha);
        addCenteredPlane(buffer, matrix, center, direction, side, radius, 4.0F, 255, 255, 255, alpha);
    }

    private static void addCenteredPlane(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 axisA,
            Vec3 axisB,
            float radius,
            float mode,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        // Half-extent equals the radius, so each square is 2·radius on a side.
        Vec3 a = axisA.normalize().scale(radius);
        Vec3 b = axisB.normalize().scale(radius);
        addQuad(buffer, matrix, center.subtract(a).subtract(b), center.add(a).subtract(b),
                center.add(a).add(b), center.subtract(a).add(b), mode, red, green, blue, alpha);
    }

    /**
     * Turns a segment into a strip lying in the plane whose normal is given, 2·width wide.
     */
    private static void addPlaneLine(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 normal,
            float width,
            float mode,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        Vec3 line = end.subtract(start);
        Vec3 across = normal.cross(line);
        // A zero-length segment, or one parallel to the normal, has no defined width direction and
        // is skipped.
        if (across.lengthSqr() < 1.0E-8D) {
            return;
        }
        across = across.normalize().scale(width);
        addQuad(buffer, matrix,
                start.subtract(across), start.add(across),
                end.add(across), end.subtract(across),
                mode, red, green, blue, alpha);
    }

    // The u coordinate carries the shader mode in its integer part
    private static void addQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float mode,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        // `a` and `b` take u = mode and `c` and `d` take mode + 1, while v alternates 0/1, so a
        // quad spans one unit of u and the full 0–1 of v.
        addEffectVertex(buffer, matrix, a, mode, 0.0F, red, green, blue, alpha);
        addEffectVertex(buffer, matrix, b, mode, 1.0F, red, green, blue, alpha);
        addEffectVertex(buffer, matrix, c, mode + 1.0F, 1.0F, red, green, blue, alpha);
        addEffectVertex(buffer, matrix, d, mode + 1.0F, 0.0F, red, green, blue, alpha);
    }

    private static void addEffectVertex(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 point,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }

    /**
     * Rejection only discards near-zero samples, so the number of draws varies, but the result is
     * still deterministic for a given seed.
     */
    private static Vec3 randomUnitVector(RandomSource random) {
        Vec3 vector;
        do {
            vector = new Vec3(
                    random.nextDouble() * 2.0D - 1.0D,
                    random.nextDouble() * 2.0D - 1.0D,
                    random.nextDouble() * 2.0D - 1.0D);
        } while (vector.lengthSqr() < 1.0E-5D);
        return vector.normalize();
    }

    /**
     * Draws three values in x, y, z order from a box of ±horizontal, ±vertical, ±horizontal.
     */
    private static Vec3 randomOffset(RandomSource random, double horizontal, double vertical) {
        return new Vec3(
                (random.nextDouble() * 2.0D - 1.0D) * horizontal,
                (random.nextDouble() * 2.0D - 1.0D) * vertical,
                (random.nextDouble() * 2.0D - 1.0D) * horizontal);
    }

    /**
     * Splits the bolt into 7 segments. Interior points are jittered up to ±0.38 on each axis, and
     * the last point lands exactly on the end.
     */
    private static void addBolt(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 cameraDirection,
            RandomSource random,
            float width,
            int alpha
    ) {
        if (alpha <= 0) {
            return;
        }
        // Each segment consumes 3 random draws except the last, 18 per bolt, which fixes how far
        // later callers' random sequences advance.
        int segments = 7;
        Vec3 previous = start;
        for (int segment = 1; segment <= segments; segment++) {
            double progress = segment / (double) segments;
            Vec3 current = start.lerp(end, progress);
            if (segment < segments) {
                current = current.add(randomOffset(random, 0.38D, 0.38D));
            }
            Vec3 delta = current.subtract(previous);
            // The first ribbon faces the viewer, perpendicular to the segment and the camera
            // direction. Fallbacks use up, then X, when the segment lines up with those.
            Vec3 facing = delta.cross(cameraDirection);
            if (facing.lengthSqr() < 1.0E-6D) {
                facing = delta.cross(new Vec3(0.0D, 1.0D, 0.0D));
            }
            if (facing.lengthSqr() < 1.0E-6D) {
                facing = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 ribbon = facing.normalize().scale(width);
            // u runs 0 to 1 along the whole bolt; segment 3 covers 2/7 to 3/7.
            float u0 = (segment - 1) / (float) segments;
            float u1 = segment / (float) segments;
            addLightningQuad(buffer, matrix, previous.subtract(ribbon), previous.add(ribbon),
                    current.add(ribbon), current.subtract(ribbon), u0, u1, alpha);
            // A second ribbon perpendicular to the first keeps the bolt visible edge-on.
            Vec3 crossRibbon = delta.normalize().cross(ribbon.normalize()).scale(width);
            addLightningQuad(buffer, matrix, previous.subtract(crossRibbon), previous.add(crossRibbon),
                    current.add(crossRibbon), current.subtract(crossRibbon), u0, u1, alpha);
            previous = current;
        }
    }

    private static void addLightningQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float u0,
            float u1,
            int alpha
    ) {
        // u0 sits at the start edge and u1 at the end, while v goes 0 to 1 across the ribbon
        // width.
        addLightningVertex(buffer, matrix, a, u0, 0.0F, alpha);
        addLightningVertex(buffer, matrix, b, u0, 1.0F, alpha);
        addLightningVertex(buffer, matrix, c, u1, 1.0F, alpha);
        addLightningVertex(buffer, matrix, d, u1, 0.0F, alpha);
    }

    private static void addLightningVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float u, float v, int alpha) {
        // Every lightning vertex uses the same violet; only alpha varies between bolts.
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(178, 105, 255, alpha)
                .setUv(u, v);
    }

    // Rises over 40 ticks, holds for 20, then settles over 40
    private static float liftProgress(float age) {
        // Lift is zero before the start and from age 100, so terrain is back at rest before the
        // finale begins at 110. Example: age 20 gives smooth(0.5) = 0.5, and age 80 gives 1 − 0.5
        // = 0.5.
        if (age < 0.0F || age >= 100.0F) {
            return 0.0F;
        }
        if (age < 40.0F) {
            return smooth(age / 40.0F);
        }
        if (age < 60.0F) {
            return 1.0F;
        }
        return 1.0F - smooth((age - 60.0F) / 40.0F);
    }

    /**
     * Clamped smoothstep 3x² − 2x³; e.g. 0.25 gives 0.0625 · 2.5 = 0.15625.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * A failed load leaves the field null, so loading is attempted again on the next frame that
     * needs inversion.
     */
    private static void processCastInvert(Minecraft minecraft, RenderLevelStageEvent event) {
        PostChain shader = castInvertShader(minecraft);
        if (shader != null) {
            process(shader, minecraft, event);
        }
    }

    /**
     * True while any fire's finale age is in [0, 8). The tick handler passes whole ticks and
     * `render` passes fractional ages.
     */
    private static boolean finaleImpactActive(double ageNow) {
        for (FireVisual fire : FIRES.values()) {
            float finaleAge = (float) (ageNow - fire.startTick - FINALE_START_TICK);
            if (finaleAge >= 0.0F && finaleAge < FINALE_IMPACT_TICKS) {
                return true;
            }
        }
        return false;
    }

    private static void processFinaleImpact(Minecraft minecraft, RenderLevelStageEvent event) {
        PostChain shader = finaleImpactShader(minecraft);
        if (shader != null) {
            process(shader, minecraft, event);
        }
    }

    /**
     * Blend and depth testing are disabled for the full-screen pass. The main target is rebound
     * with its viewport afterwards because the chain's passes bind their own targets; blend is
     * left disabled.
     */
    private static void process(PostChain shader, Minecraft minecraft, RenderLevelStageEvent event) {
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        shader.process(event.getPartialTick().getGameTimeDeltaTicks());
        minecraft.getMainRenderTarget().bindWrite(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * The cached size is reset after loading so `resizeCastShader` sizes the new chain to the
     * window immediately.
     */
    private static PostChain castInvertShader(Minecraft minecraft) {
        if (castInvertShader == null) {
            castInvertShader = loadShader(minecraft, CAST_INVERT_SHADER, "Equinox cast inversion");
            castShaderWidth = 0;
            castShaderHeight = 0;
        }
        resizeCastShader(minecraft);
        return castInvertShader;
    }

    /**
     * Same lazy-load and resize-on-change pattern as the cast shader, written inline.
     */
    private static PostChain finaleImpactShader(Minecraft minecraft) {
        if (finaleImpactShader == null) {
            finaleImpactShader = loadShader(minecraft, FINALE_IMPACT_SHADER, "Equinox finale impact frame");
            finaleImpactWidth = 0;
            finaleImpactHeight = 0;
        }
        int width = minecraft.getWindow().getWidth();
        int height = minecraft.getWindow().getHeight();
        if (finaleImpactShader != null && (finaleImpactWidth != width || finaleImpactHeight != height)) {
            finaleImpactShader.resize(width, height);
            finaleImpactWidth = width;
            finaleImpactHeight = height;
        }
        return finaleImpactShader;
    }

    /**
     * Shader or JSON errors are logged and turned into null, so callers skip the pass rather than
     * crash.
     */
    private static PostChain loadShader(Minecraft minecraft, ResourceLocation location, String name) {
        try {
            return new PostChain(
                    minecraft.getTextureManager(),
                    minecraft.getResourceManager(),
                    minecraft.getMainRenderTarget(),
                    location);
        } catch (IOException | JsonSyntaxException exception) {
            IxnetixMod.LOGGER.warn("Failed to load {} shader", name, exception);
            return null;
        }
    }

    private static void resizeCastShader(Minecraft minecraft) {
        int width = minecraft.getWindow().getWidth();
        int height = minecraft.getWindow().getHeight();
        if (castInvertShader == null || (castShaderWidth == width && castShaderHeight == height)) {
            return;
        }
        castInvertShader.resize(width, height);
        castShaderWidth = width;
        castShaderHeight = height;
    }

    /**
     * Releases both chains and zeroes their cached sizes so a later load starts with a fresh
     * resize.
     */
    private static void closeShaders() {
        if (castInvertShader != null) {
            castInvertShader.close();
        }
        castInvertShader = null;
        castShaderWidth = 0;
        castShaderHeight = 0;
        closeFinaleImpactShader();
    }

    private static void closeFinaleImpactShader() {
        if (finaleImpactShader != null) {
            finaleImpactShader.close();
        }
        finaleImpactShader = null;
        finaleImpactWidth = 0;
        finaleImpactHeight = 0;
    }

    /**
     * `startTick` is the game time when the payload arrived; `totalTicks` is at least 5.
     */
    private record CastVisual(long startTick, int totalTicks) {
    }

    /**
     * `caster` lets fire and end payloads remove this caster's groups; `seed` plus the half-tick
     * index seeds the bolt layout.
     */
    private record GroupVisual(UUID caster, Vec3 origin, Vec3 direction, long startTick, int durationTicks, int seed) {
    }

    /**
     * `casterCenter` is fixed when the fire arrives, and `liftOrigin` is the origin shifted toward
     * the lifted side.
     */
    private record FireVisual(Vec3 origin, Vec3 direction, Vec3 casterCenter, Vec3 liftOrigin,
            long startTick, int durationTicks, int seed) {
    }

    /**
     * Record equality on state and face makes this the key of the per-frame material cache.
     */
    private record CutFaceKey(BlockState state, Direction face) {
    }

    /**
     * `tintIndex` −1 means untinted, and the sprite is drawn with white before lighting.
     */
    private record CutFaceMaterial(TextureAtlasSprite sprite, int tintIndex) {
    }
}
