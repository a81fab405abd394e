/*
 * Draws client-side boss effects and a short scripted camera move from network payloads and nearby
 * entities. receive records state in statics: one Sun per boss id, a list of Flash bursts and at
 * most one Film. update ends the Film on each tick, shot turns it into a per-frame camera pose,
 * and letterbox draws screen bars over it. render expires old entries, then sends intro, sun and
 * blast geometry through a Mesh into one custom-shader batch after translucent blocks. receive,
 * update and render first call scene, which clears everything when the client level changes.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.ixnetix.network.CloverFusionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverFusionEffects {
    /**
     * Set by the registration callback and left null if loading failed; render does nothing while
     * it is null.
     */
    private static ShaderInstance shader;
    /**
     * Translucent quads with no culling that are depth-tested against the world but write color
     * only, so the effect layers never hide each other. The shader comes from a supplier, so the
     * render type can exist before the shader has loaded.
     */
    private static final RenderType MAGIC = RenderType.create(
            "ixnetix_freezing_sun", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, 32768, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Keyed by the payload's boss id, so each boss has at most one sun, and every new payload for
     * that boss replaces it.
     */
    private static final Map<Integer, Sun> SUNS = new HashMap<>();
    private static final List<Flash> FLASHES = new ArrayList<>();
    /**
     * The level the current state belongs to; compared by identity in scene.
     */
    private static ClientLevel scene;
    /**
     * Null whenever no camera sequence is running.
     */
    private static Film film;

    private CloverFusionEffects() {}

    /**
     * Shader registration fires on the mod bus, so this listener sits in a separate class from the
     * outer class's game-bus handlers.
     */
    @EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.parse("ixnetix:rendertype_freezing_sun"),
                        DefaultVertexFormat.POSITION_TEX_COLOR), instance -> shader = instance);
            } catch (IOException exception) {
                // On failure the shader stays null and render skips every frame, so the effects
                // are not drawn and the game keeps running.
                shader = null;
                IxnetixMod.LOGGER.warn("Freezing Sun shader", exception);
            }
        }
    }

    // Drops all effect state whenever the client switches to another level.
    private static void scene(ClientLevel level) {
        if (scene == level) return;
        scene = level;
        SUNS.clear();
        FLASHES.clear();
        film = null;
    }

    /**
     * Applies one payload by kind; kinds 2, 3 and 6 also look at the sun the same boss had before.
     */
    public static void receive(CloverFusionPayload payload) {
        Minecraft client = Minecraft.getInstance();
        scene(client.level);
        if (scene == null) return;
        long now = scene.getGameTime();
        Sun previous = SUNS.get(payload.boss());
        switch (payload.kind()) {
            // Starts the camera sequence, unless the player is missing, dead, spectating or
            // already holding the sneak key, which also serves as the skip key.
            case 0 -> {
                if (client.player == null || !client.player.isAlive() || client.player.isSpectator()
                        || client.options.keyShift.isDown()) return;
                // Horizontal unit direction from the destination toward the player; y is zeroed
                // before normalizing.
                Vec3 approach = client.player.position().subtract(payload.destination())
                        .multiply(1.0, 0.0, 1.0).normalize();
                // A player standing straight over the destination gives a near-zero vector, so +z
                // is used instead.
                if (approach.lengthSqr() < 0.01) approach = new Vec3(0.0, 0.0, 1.0);
                film = new Film(payload.origin(), payload.destination(), approach, now);
            }
            // A charging sun stays at the origin (from and to are equal), and the destination
            // becomes its ground mark.
            case 1 -> SUNS.put(payload.boss(), new Sun(payload.origin(),
                    payload.origin(), payload.destination(), payload.radius(), now, now, true, false));
            case 2, 3 -> {
                boolean bounced = payload.kind() == 3;
                if (bounced) FLASHES.add(new Flash(payload.origin(), payload.radius() * 0.62F, now, true));
                // Moves the sun from origin to destination. && binds tighter than ||, so once a
                // sun is reflected, later kind-2 updates keep it reflected. Kind 3 also adds a
                // reflected flash at 62% of the radius.
                SUNS.put(payload.boss(), new Sun(payload.origin(), payload.destination(), Vec3.ZERO,
                        payload.radius(), now, now, false, bounced || previous != null && previous.reflected));
            }
            // Ends the sun with a full-radius flash; kind 5 ends it silently.
            case 4 -> {
                SUNS.remove(payload.boss());
                FLASHES.add(new Flash(payload.origin(), payload.radius(), now, false));
            }
            case 5 -> SUNS.remove(payload.boss());
            case 6 -> {
                // A refresh keeps the earlier start of a sun that is still charging, so its growth
                // does not restart. For example, start 100 and now 120 give age 20; otherwise the
                // start is backdated 5 ticks.
                long started = previous != null && previous.charging ? previous.start : now - 5L;
                SUNS.put(payload.boss(), new Sun(payload.origin(), payload.origin(),
                        payload.destination(), payload.radius(), started, now, true, false));
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void update(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        scene(client.level);
        // film non-null implies scene non-null, because scene clears film on any level change. The
        // film ends after 70 ticks, or earlier if the player dies, spectates, switches camera
        // entity or holds sneak.
        if (film != null && (client.player == null || !client.player.isAlive()
                || client.player.isSpectator() || client.getCameraEntity() != client.player
                || client.options.keyShift.isDown() || scene.getGameTime() - film.start >= 70L)) {
            film = null;
        }
    }

    /**
     * Returns null when the normal camera should be used. The timeline is in ticks plus partial:
     * travel eases 12→37, pull 27→57, and the return to the player 60→70.
     */
    public static Shot shot(float partial) {
        if (film == null) return null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != scene || minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.options.keyShift.isDown()) return null;
        double age = scene.getGameTime() - film.start + partial;
        if (age >= 70.0) return null;
        double travel = smooth((age - 12.0) / 25.0);
        double pull = smooth((age - 27.0) / 30.0);
        double returnToPlayer = smooth((age - 60.0) / 10.0);
        // glance is the point watched: it moves from the corpse to above the base, rising a
        // further 1.8 blocks with pull.
        Vec3 glance = film.corpse.lerp(film.base.add(0.0, 2.45 + 1.8 * pull, 0.0), travel);
        // yRot works in radians, so the orbit angle swings from 0.62 to -0.43 as pull goes from 0
        // to 1.
        Vec3 side = film.approach.yRot((float) (0.62 - pull * 1.05));
        // Distance grows from 4 to 13.8 blocks while the height offset drops from 0.6 to 0.3.
        Vec3 desired = glance.add(side.scale(4.0 + pull * 9.8)).add(0.0, 0.6 - 0.3 * pull, 0.0);
        BlockHitResult wall = scene.clip(new ClipContext(glance, desired,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, minecraft.player));
        // If blocks lie between glance and camera, the camera is set 12% of the way back from the
        // hit toward glance, so it stays out of the wall.
        if (wall.getType() != HitResult.Type.MISS) desired = wall.getLocation().lerp(glance, 0.12);
        Vec3 eye = minecraft.player.getEyePosition(partial);
        // 1 means the player's eye. blend falls from 1 to 0 over the first 6 ticks and climbs back
        // during 60–70; at age 3, smooth(0.5) gives 0.5.
        double blend = Math.max(1.0 - smooth(age / 6.0), returnToPlayer);
        Vec3 position = desired.lerp(eye, blend);
        // The ray starts at the eye while the blend is noticeable and at glance otherwise, so the
        // camera cannot pass through blocks from either end.
        BlockHitResult line = scene.clip(new ClipContext(blend > 0.01 ? eye : glance, position,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, minecraft.player));
        if (line.getType() != HitResult.Type.MISS) position = line.getLocation().lerp(blend > 0.01 ? eye : glance, 0.10);
        Vec3 look = glance.subtract(desired).normalize().lerp(minecraft.player.getViewVector(partial), blend);
        // yaw atan2(-x, z) and pitch atan2(-y, horizontal) follow Minecraft's angle convention:
        // look (0,0,1) gives yaw 0, and (-1,0,0) gives yaw 90.
        return new Shot(position, (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                (float) Math.toDegrees(Math.atan2(-look.y, look.horizontalDistance())));
    }

    public record Shot(Vec3 position, float yaw, float pitch) {}

    @SubscribeEvent
    public static void letterbox(RenderGuiEvent.Post event) {
        if (film == null || scene == null) return;
        // Whole ticks with no partial, so the bars change once per tick.
        int age = (int) (scene.getGameTime() - film.start);
        GuiGraphics draw = event.getGuiGraphics();
        int h = draw.guiHeight(), w = draw.guiWidth();
        // Bars reach 8.5% of the GUI height over 6 ticks and close during 61–70; h = 480 at age 30
        // gives 40 pixels.
        int bar = (int) (h * 0.085 * smooth(age / 6.0) * (1.0 - smooth((age - 61) / 9.0)));
        draw.fill(0, 0, w, bar, 0xFF08040D);
        draw.fill(0, h - bar, w, h, 0xFF08040D);
        // The skip hint shows from tick 9 to 59, right-aligned 7 pixels from the edge.
        if (age > 8 && age < 60) {
            Minecraft minecraft = Minecraft.getInstance();
            MutableComponent hint = Component.translatable("text.ixnetix.fusion.skip",
                    minecraft.options.keyShift.getTranslatedKeyMessage());
            draw.drawString(minecraft.font, hint, w - minecraft.font.width(hint) - 7,
                    h - Math.max(bar - 4, 12), 0xFFDED0E7);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || shader == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        scene(minecraft.level);
        if (scene == null) return;
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = scene.getGameTime() + partial;
        // Charging suns last 60 ticks after their last payload and others 5, so each sun needs a
        // fresh payload within that time to stay visible.
        SUNS.values().removeIf(sun -> now - sun.received > (sun.charging ? 60 : 5));
        // 34 ticks outlasts the slowest blast, whose progress ends at 32.
        FLASHES.removeIf(flash -> now - flash.start > 34.0);
        // Intro effects come from any fusion entity within 100 blocks of the camera whose
        // fusionAction() is 1, not from payloads.
        List<LilithNaamahFusionEntity> intros = scene.getEntitiesOfClass(
                LilithNaamahFusionEntity.class, new AABB(camera, camera).inflate(100.0),
                boss -> boss.fusionAction() == 1);
        if (SUNS.isEmpty() && FLASHES.isEmpty() && intros.isEmpty()) return;
        // Wrapping game time at 24000 keeps the float small enough to stay precise.
        shader.safeGetUniform("Clock").set((float) (now % 24000.0) * 0.05F);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // sight is the camera's look direction from its pitch and yaw; billboards face along it.
        Mesh mesh = new Mesh(buffers.getBuffer(MAGIC), event.getPoseStack().last().pose(), camera,
                Vec3.directionFromRotation(event.getCamera().getXRot(), event.getCamera().getYRot()));
        for (LilithNaamahFusionEntity boss : intros) intro(mesh, boss, partial);
        for (Sun sun : SUNS.values()) sun(mesh, sun, now);
        for (Flash flash : FLASHES) blast(mesh, flash, now - flash.start);
        // Flushes this batch at once, so the effects are drawn at this stage.
        buffers.endBatch(MAGIC);
    }

    /**
     * Timeline in action ticks: corpse glow and seven streams until 43, a double spiral while
     * sheath is above zero (rising 16→33, falling 47→61), and an expanding reveal during 46–64.
     */
    private static void intro(Mesh mesh, LilithNaamahFusionEntity boss, float partial) {
        double age = boss.actionAge(partial);
        Vec3 base = boss.getPosition(partial), corpse = boss.corpseCenter();
        Vec3 heart = base.add(0.0, 2.25, 0.0);
        double gather = smooth((age - 5.0) / 34.0);
        if (age < 43.0) {
            mesh.billboard(corpse, 0.60 + 1.2 * gather, 0.24,
                    boss.iceFell(), 0.74 * (1.0 - smooth((age - 34.0) / 9.0)));
            // Each stream ends at fraction leading of the way, so it grows from corpse to heart
            // between ticks 8 and 37.
            double leading = smooth((age - 8.0) / 29.0);
            for (int stream = 0; stream < 7; stream++) {
                Vec3 last = corpse;
                for (int i = 1; i <= 21; i++) {
                    double f = i * leading / 21.0;
                    double theta = age * 0.28 + f * 13.0 + stream * 2.4;
                    // sin(f·π) is zero at both ends, so streams pinch shut at the corpse and at
                    // the heart.
                    double width = Math.sin(f * Math.PI) * (0.28 + stream * 0.13);
                    Vec3 at = corpse.lerp(heart, f).add(Math.cos(theta) * width,
                            Math.sin(f * Math.PI) * (2.1 + width), Math.sin(theta) * width);
                    // Even streams use the boss's iceFell() flag and odd streams its opposite.
                    mesh.line(last, at, 0.065 + width * 0.13,
                            stream % 2 == 0 ? boss.iceFell() : !boss.iceFell(), gather);
                    last = at;
                }
            }
        }
        double sheath = smooth((age - 16.0) / 17.0) * (1.0 - smooth((age - 47.0) / 14.0));
        // Two horizontal axes: cross is perpendicular to the body's facing, and depth is
        // perpendicular to cross.
        Vec3 cross = Vec3.directionFromRotation(0.0F, boss.yBodyRot + 90.0F);
        Vec3 depth = cross.cross(UP);
        // Each of the nine streams is drawn twice: the ice copy spreads toward +cross, the other
        // is mirrored to -cross and drawn wider.
        for (int stream = 0; stream < 9; stream++) for (boolean ice : new boolean[] {true, false}) {
            Vec3 previous = base;
            for (int i = 1; i <= 15; i++) {
                double f = i / 15.0, theta = stream * 2.399 + f * 4.2 + age * 0.18;
                double spread = (0.52 + Math.sin(f * Math.PI) * 1.67) * sheath;
                Vec3 at = base.add(cross.scale((ice ? 1 : -1) * (0.78 + Math.cos(theta) * 0.55) * spread))
                        .add(depth.scale(Math.sin(theta) * spread))
                        .add(0.0, f * (4.72 + stream * 0.13) * sheath, 0.0);
                mesh.line(previous, at, (1.1 - f) * (ice ? 0.21 : 0.54), ice, sheath * (0.94 - f * 0.4));
                // Ice shards sprout at points 2, 6, 10 and 14 of each ice stream.
                if (ice && i % 4 == 2) mesh.shard(at, at.add(Math.cos(theta) * 0.7, 0.54,
                        Math.sin(theta) * 0.7), 0.13, sheath);
                previous = at;
            }
        }
        double reveal = age - 46.0;
        // Reveal runs from action age 46 to 64; billboards and rings grow as they fade out.
        if (reveal >= 0.0 && reveal < 18.0) {
            double scale = smooth(reveal / 17.0);
            mesh.billboard(heart.add(cross.scale(-0.95)), 2.5 + scale * 5.2,
                    0.24, false, (1.0 - scale) * 0.82);
            mesh.billboard(heart.add(cross.scale(1.05)), 2.2 + scale * 4.6,
                    0.24, true, (1.0 - scale) * 0.64);
            mesh.ring(base.add(0.0, 0.1, 0.0), 0.9 + scale * 9.0, 0.18 + 0.37 * (1.0 - scale),
                    false, 1.0 - scale);
            mesh.ring(base.add(0.0, 0.14, 0.0), 0.65 + scale * 7.5, 0.15, true, 0.93 * (1.0 - scale));
        }
    }

    private static void sun(Mesh mesh, Sun sun, double now) {
        // Charging suns grow from 9% to 100% of radius over 50 ticks; radius 4 at age 25 gives
        // 4·(0.09+0.91·0.5) ≈ 2.18.
        double age = Math.max(0.0, now - sun.start);
        double charge = sun.charging ? smooth(age / 50.0) : 1.0;
        // Eases from from to to during the first tick after the payload; charging suns have equal
        // ends and stay still.
        Vec3 at = sun.from.lerp(sun.to, Math.clamp(now - sun.received, 0.0, 1.0));
        double size = sun.radius * (0.09 + 0.91 * charge);
        mesh.billboard(at, size * 1.46, 0.24, false, 0.87);
        mesh.billboard(at, size * 1.13, 0.02, false, 1.0);
        for (int i = 0; i < 21; i++) {
            // Golden-angle spacing spreads the 21 shards evenly, and every third one orbits the
            // other way.
            double phase = i * 2.399963 + now * (i % 3 == 0 ? -0.051 : 0.062);
            double y = Math.sin(i * 6.12 + now * 0.071) * 0.85;
            // sqrt(1−y²) keeps each point on a sphere, with y limited to ±0.85.
            double radial = Math.sqrt(1.0 - y * y) * size * (1.02 + i % 3 * 0.115);
            Vec3 edge = at.add(Math.cos(phase) * radial, y * size, Math.sin(phase) * radial);
            Vec3 tail = edge.add(Math.sin(phase) * size * 0.2, 0.15 * size * Math.cos(phase * 2.0),
                    -Math.cos(phase) * size * 0.2);
            // Only the camera-facing half is drawn, plus every third shard, which always shows.
            if (edge.distanceToSqr(mesh.camera) < at.distanceToSqr(mesh.camera) || i % 3 == 0) {
                mesh.shard(edge, tail, size * (0.033 + i % 3 * 0.012), 0.82);
                mesh.line(edge, tail.add(0.07, 0.18, 0.07), size * 0.066, true, 0.43);
            }
        }
        if (sun.charging) {
            Vec3 mark = sun.mark.add(0.0, 0.07, 0.0);
            // After 35 ticks the outer mark ring becomes thicker and brighter, and so does the
            // line down to the mark.
            boolean locked = age >= 35.0;
            mesh.ring(mark, Math.max(1.0, sun.radius * (0.43 + (1.0 - charge) * 0.26)),
                    locked ? 0.150 : 0.095, false, locked ? 0.86 : 0.43);
            mesh.ring(mark, Math.max(0.75, sun.radius * 0.32), 0.064, true, 0.63);
            mesh.line(at.add(0.0, -size * 0.72, 0.0), mark, size * 0.027, false,
                    locked ? 0.63 : 0.20);
        } else {
            // Eight streaks trail opposite the direction of travel from a circle set behind the
            // sun.
            Vec3 direction = sun.to.subtract(sun.from).normalize();
            for (int i = 0; i < 8; i++) {
                double phase = i * Math.PI / 4.0 + now * 0.15;
                Vec3 behind = at.subtract(direction.scale(size * 0.66));
                Vec3 start = behind.add(Math.cos(phase) * size * 0.58,
                        Math.sin(phase) * size * 0.58, 0.0);
                mesh.line(start, start.subtract(direction.scale(size * (1.3 + i % 3))),
                        size * 0.22, i % 3 == 0, 0.64);
            }
        }
    }

    private static void blast(Mesh mesh, Flash flash, double age) {
        // Reflected flashes finish in 16 ticks and others in 32; then fade is 0, and lines, rings
        // and shards skip alpha below 0.01.
        double progress = smooth(age / (flash.reflected ? 16 : 32));
        double fade = 1.0 - progress, size = flash.radius;
        Vec3 at = flash.at;
        if (age < 10.0) mesh.billboard(at, size * (1.05 + 0.1 * age), 0.24,
                flash.reflected, (1.0 - age / 10.0) * 0.96);
        mesh.ring(at.add(0.0, -0.2, 0.0), size * (0.38 + progress * 2.4), size * 0.12 * fade,
                false, fade * 0.88);
        mesh.ring(at.add(0.0, -0.3, 0.0), size * (0.32 + progress * 1.88), size * 0.086 * fade,
                true, fade);
        for (int i = 0; i < 36; i++) {
            // peak is a fixed per-index spread in [0.32, 1.07] taken from sin(i·42.12).
            double a = i * 2.399963, peak = 0.32 + 0.75 * (0.5 + 0.5 * Math.sin(i * 42.12));
            double path = size * (0.22 + progress * peak * 2.25);
            Vec3 tip = at.add(Math.cos(a) * path,
                    size * (0.05 + Math.sin(progress * Math.PI) * peak), Math.sin(a) * path);
            Vec3 back = at.lerp(tip, 0.22 + progress * 0.66);
            // Spikes alternate between shards for even i and ribbons for odd i.
            if (i % 2 == 0) mesh.shard(back, tip, size * 0.105 * fade, fade);
            else mesh.line(back, tip, size * 0.27 * fade, false, fade);
        }
    }

    // Smoothstep of the value clamped to [0, 1].
    private static double smooth(double value) {
        // Inputs outside [0, 1] give exactly 0 or 1, so the timelines can pass negative or
        // overshooting ratios; 0.25 gives 0.15625.
        double x = Math.clamp(value, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * corpse and base come from the payload's origin and destination; approach is a horizontal
     * unit vector.
     */
    private record Film(Vec3 corpse, Vec3 base, Vec3 approach, long start) {}

    private record Flash(Vec3 at, float radius, long start, boolean reflected) {}

    /**
     * mark is the ground target used only while charging; received is the time of the latest
     * payload, used for movement and expiry.
     */
    private record Sun(Vec3 from, Vec3 to, Vec3 mark, float radius, long start,
            long received, boolean charging, boolean reflected) {}

    /**
     * Every shape ends in quad, four vertices each, to match the QUADS render type.
     */
    private record Mesh(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 sight) {
        void billboard(Vec3 center, double radius, double mode, boolean ice, double alpha) {
            // When looking straight up or down, the cross product vanishes, so world x is used
            // instead.
            Vec3 right = sight.cross(UP).normalize().scale(radius);
            if (right.lengthSqr() < 0.001) right = new Vec3(radius, 0.0, 0.0);
            Vec3 up = right.normalize().cross(sight).scale(radius);
            quad(center.subtract(right).subtract(up), center.add(right).subtract(up),
                    center.add(right).add(up), center.subtract(right).add(up), mode, ice, alpha);
        }

        void line(Vec3 from, Vec3 to, double width, boolean ice, double alpha) {
            if (width < 0.002 || alpha < 0.01) return;
            // The ribbon's width runs perpendicular to both the segment and the view ray to its
            // midpoint, so it faces the camera.
            Vec3 sideways = to.subtract(from).cross(from.lerp(to, 0.5).subtract(camera)).normalize().scale(width);
            quad(from.subtract(sideways), to.subtract(sideways), to.add(sideways),
                    from.add(sideways), 0.45, ice, alpha);
        }

        /**
         * Three quads fold into a ridged blade from from to to, widest 38% along it.
         */
        void shard(Vec3 from, Vec3 to, double width, double alpha) {
            if (width < 0.002 || alpha < 0.01) return;
            Vec3 axis = to.subtract(from).normalize();
            Vec3 flank = axis.cross(UP).normalize().scale(width);
            // A vertical axis makes the cross with UP vanish, so world x is used.
            if (flank.lengthSqr() < 0.0001) flank = new Vec3(width, 0.0, 0.0);
            Vec3 ridge = flank.normalize().cross(axis).scale(width * 0.65);
            Vec3 center = from.lerp(to, 0.38);
            quad(from, center.add(flank), to, center.add(ridge), 0.62, true, alpha);
            quad(from, center.add(ridge), to, center.subtract(flank), 0.77, true, alpha);
            quad(from, center.subtract(flank), to, center.subtract(ridge), 0.62, true, alpha);
        }

        /**
         * A flat horizontal annulus of 64 segments, each π/32 radians, from radius−width to
         * radius+width.
         */
        void ring(Vec3 center, double radius, double width, boolean ice, double alpha) {
            if (width < 0.002 || alpha < 0.01) return;
            for (int i = 0; i < 64; i++) {
                double a = i * Math.PI / 32.0, b = (i + 1) * Math.PI / 32.0;
                Vec3 first = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                Vec3 next = new Vec3(Math.cos(b), 0.0, Math.sin(b));
                quad(center.add(first.scale(radius - width)), center.add(next.scale(radius - width)),
                        center.add(next.scale(radius + width)), center.add(first.scale(radius + width)),
                        0.91, ice, alpha);
            }
        }

        /**
         * Corners must be given in order around the quad's edge; UVs run 0–1 in that order.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double mode, boolean ice, double alpha) {
            vertex(a, 0, 0, mode, ice, alpha);
            vertex(b, 1, 0, mode, ice, alpha);
            vertex(c, 1, 1, mode, ice, alpha);
            vertex(d, 0, 1, mode, ice, alpha);
        }

        // The color channels carry shader parameters: red is the draw mode, green selects ice.
        void vertex(Vec3 at, float u, float v, double mode, boolean ice, double alpha) {
            // Positions are made camera-relative to match the pose matrix. Mode values 0.02 and
            // 0.24 (billboards), 0.45 (lines), 0.62 and 0.77 (shards) and 0.91 (rings) select
            // shading, blue is fixed at 0.5, and alpha is clamped to [0, 1].
            Vec3 offset = at.subtract(camera);
            out.addVertex(matrix, (float) offset.x, (float) offset.y, (float) offset.z)
                    .setUv(u, v).setColor((float) mode, ice ? 1.0F : 0.0F, 0.5F,
                            (float) Mth.clamp(alpha, 0.0, 1.0));
        }
    }
}
