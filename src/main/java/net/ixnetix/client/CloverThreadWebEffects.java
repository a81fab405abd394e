/*
 * Keeps the latest thread payload per id and draws it each frame at the AFTER_LEVEL stage through
 * CloverThreadMesh. handle() stores or refreshes entries with a start tick for the grow animation
 * and an end tick for expiry, and kind 3 removes them. Rendering draws kind 0 as a flat web of
 * spokes and scalloped rings, and every other stored kind as a coil around the anchor with six
 * tethers. STATES and world are shared by both paths and cleared whenever the client level changes
 * or on logout.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverArrestingDarkWeave;
import net.ixnetix.network.CloverThreadWebPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverThreadWebEffects {
    private CloverThreadWebEffects() {
    }

    /**
     * started drives the 8-tick grow-in, and until is the game tick after which the entry is
     * dropped.
     */
    private record State(CloverThreadWebPayload p, long started, long until) {
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    private static ClientLevel world;
    /**
     * Running totals bumped once per drawn effect per frame; nothing here ever resets them.
     */
    public static int renderedWebs;
    public static int renderedBinds;
    public static int renderedCatches;

    public static int activeCount() {
        return STATES.size();
    }

    public static void handle(CloverThreadWebPayload p) {
        ClientLevel current = Minecraft.getInstance().level;
        // A level change, including to null, empties the map so effects never cross worlds.
        if (world != current) {
            world = current;
            STATES.clear();
        }
        if (current == null) {
            return;
        }
        if (p.kind() == 3) {
            // Kind 3 removes the effect.
            STATES.remove(p.id());
            return;
        }
        // Refreshing the same kind keeps the old start so the grow animation doesn't restart,
        // while until always moves forward, e.g. now 200 and 40 ticks give 240.
        long now = current.getGameTime();
        State old = STATES.get(p.id());
        STATES.put(p.id(), new State(p, old != null && old.p.kind() == p.kind() ? old.started : now,
                now + p.ticks()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        world = null;
        STATES.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (world != minecraft.level) {
            world = minecraft.level;
            STATES.clear();
        }
        // Nothing is drawn before the shader loads or during a shader shadow pass.
        if (world == null || !CloverThreadWebRenderTypes.ready() || CloverShaderCompatibility.shadowPass()) {
            return;
        }
        double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Expiry uses the fractional time, so an entry disappears on the first frame at or after
        // its end tick.
        STATES.values().removeIf(state -> now >= state.until);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        minecraft.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Clock advances 0.05 per tick, one unit per second at 20 ticks per second.
        CloverThreadWebRenderTypes.time((float) now * 0.05f);
        CloverThreadMesh mesh = new CloverThreadMesh(buffers.getBuffer(CloverThreadWebRenderTypes.type()),
                pose.last().pose());
        Vec3 camera = event.getCamera().getPosition();
        for (State state : CloverSharedInk.selected(STATES.values(),
                value -> CloverSharedInk.select(value.p.owner()))) {
            CloverThreadWebPayload value = state.p;
            // Effects under CloverYouBeGoneCloak at their position are hidden.
            if (CloverYouBeGoneCloak.under(world, value.position())) {
                continue;
            }
            Vec3 c = value.position().subtract(camera);
            Vec3 a = value.anchor().subtract(camera);
            // Fades over the last 10 ticks, e.g. 5 ticks left gives 0.5; earlier it stays at 1.
            float fade = (float) Math.min(1.0, (state.until - now) / 10.0);
            // Grows from 0 to 1 over the first 8 ticks after started.
            float grow = (float) Math.clamp((now - state.started) / 8.0, 0.0, 1.0);
            Vec3 r = CloverArrestingDarkWeave.right(value.normal());
            Vec3 u = CloverArrestingDarkWeave.up(value.normal());
            if (value.kind() == 0) {
                Player owner = world.getPlayerByUUID(value.owner());
                boolean friendly = minecraft.player != null && (minecraft.player.getUUID().equals(value.owner())
                        || owner != null && minecraft.player.isAlliedTo(owner));
                // The owner and allies see the web clearly; everyone else sees it faintly.
                float alpha = fade * (friendly ? 0.9f : 0.32f);
                double radius = value.radius() * grow;
                // Radial spokes, followed by concentric rings.
                for (int spoke = 0; spoke < 16; spoke++) {
                    double angle = spoke * Math.PI / 8.0;
                    Vec3 offset = r.scale(Math.cos(angle) * radius).add(u.scale(Math.sin(angle) * radius));
                    mesh.strand(c, c.add(offset), 0.016, alpha);
                }
                // Ring k sits at k/8 of the radius and has 96 segments; t repeats every 6 segments
                // (22.5 degrees, one spoke gap), so each ring sags up to 4.5% inward between
                // spokes.
                for (int ring = 1; ring <= 8; ring++) {
                    Vec3 previous = null;
                    for (int i = 0; i <= 96; i++) {
                        double angle = i * Math.PI / 48.0;
                        double t = (i % 6) / 6.0;
                        double arc = radius * ring / 8.0 * (1.0 - 0.045 * Math.sin(Math.PI * t));
                        // Small slow flutter along the surface normal.
                        double billow = 0.025 * Math.sin(now * 0.09 + angle * 4.0 + ring)
                                * ring / 8.0;
                        Vec3 p = c.add(r.scale(Math.cos(angle) * arc)).add(u.scale(Math.sin(angle) * arc))
                                .add(value.normal().scale(billow));
                        if (previous != null) {
                            mesh.strand(previous, p, 0.012, alpha);
                        }
                        previous = p;
                    }
                }
                renderedWebs++;
                continue;
            }
            // Kind 1 is drawn at full alpha and other kinds at 0.65.
            float alpha = fade * (value.kind() == 1 ? 1.0f : 0.65f);
            double width = value.radius();
            double height = value.height();
            Vec3 previous = null;
            // The coil is laid out in world x and z around the anchor, not in the normal's plane:
            // six turns for kind 1, two otherwise.
            double turns = value.kind() == 1 ? 6.0 : 2.0;
            for (int i = 0; i <= 96; i++) {
                double t = i / 96.0;
                double angle = t * Math.PI * 2.0 * turns;
                // Rises from 0.08 to height minus 0.08, e.g. height 2 spans 0.08 to 1.92.
                Vec3 p = a.add(Math.cos(angle) * width, 0.08 + t * (height - 0.16), Math.sin(angle) * width);
                if (previous != null) {
                    mesh.strand(previous, p, 0.018, alpha * grow);
                }
                previous = p;
            }
            // Six tethers run from points around position, capped at 2 blocks out, to the coil
            // circle at 0.2 to 0.8 of its height.
            for (int piton = 0; piton < 6; piton++) {
                double angle = piton * Math.PI / 3.0;
                Vec3 from = c.add(r.scale(Math.cos(angle) * Math.min(2f, value.radius() * 3f)))
                        .add(u.scale(Math.sin(angle) * Math.min(2f, value.height())));
                Vec3 to = a.add(Math.cos(angle) * width, height * (0.2 + 0.12 * piton), Math.sin(angle) * width);
                mesh.strand(from, to, 0.014, alpha * grow);
            }
            if (value.kind() == 1) {
                renderedBinds++;
            } else {
                renderedCatches++;
            }
        }
        // Flushes the strands now, while this pose is still pushed.
        buffers.endBatch(CloverThreadWebRenderTypes.type());
        pose.popPose();
    }
}
