/*
 * Client side of a held beam spell. input turns the key state into start, keep-holding and release
 * payloads sent to the server. update receives server beam snapshots, puffs wind clouds at both
 * ends and stores each beam by id with its prior snapshot and arrival tick. render runs at the
 * after-level stage: it drops stale beams and draws the rest as layered additive tubes, using the
 * render type and shader from CloverSpiritStormRenderTypes. The shared static state is reset when
 * the client level changes or the player logs out.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverSpellUsePayload;
import net.ixnetix.network.CloverSpiritStormPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSpiritStormEffects {
    /**
     * Latest beam per payload id; cleared whenever the stored level differs from the client's
     * level, so beams never carry across worlds.
     */
    private static final Map<UUID, Beam> BEAMS = new HashMap<>();
    private static ClientLevel level;
    /**
     * Whether the previous input call was active; comparing it with the current state yields the
     * start and release edges.
     */
    private static boolean held;
    /**
     * Counts active calls so that every fourth sends a keep-holding action; it is never reset, so
     * its phase carries over between casts.
     */
    private static int inputTicks;

    private CloverSpiritStormEffects() {
    }

    /**
     * Returns whether Spirit Storm is selected, even when the key is up, and is meant to be called
     * once per tick with the current key state.
     */
    public static boolean input(Minecraft minecraft, boolean down) {
        int type = CloverMagicClientState.activeMagicType();
        int spell = CloverMagicClientState.selectedSpell();
        boolean selected = CloverMagicData.isSpiritStorm(type, spell);
        // Without a player or level nothing is sent, not even a release; held is only cleared.
        if (minecraft.player == null || minecraft.level == null) {
            held = false;
            return false;
        }
        // Example: on the first down call held is false, so 0 is sent without touching inputTicks;
        // later calls send 1 whenever the counter hits a multiple of 4; the first up call sends 2.
        boolean active = selected && down && minecraft.player.isAlive();
        // Actions: 0 = start, 1 = keep holding (every 4th tick), 2 = release.
        if (active && !held) {
            send(0);
        } else if (active && ++inputTicks % 4 == 0) {
            send(1);
        }
        // Also fires when the player dies or the selection changes while the key is held, since
        // active requires both.
        if (held && !active) {
            send(2);
        }
        held = active;
        return selected;
    }

    private static void send(int action) {
        // Type and spell are looked up by name on each send, not taken from the active selection.
        int type = CloverMagicData.findMagicType("spirit_wind");
        PacketDistributor.sendToServer(new CloverSpellUsePayload(
                action,
                type,
                CloverMagicData.findSpell(type, "Spirit Storm"),
                0
        ));
    }

    /**
     * Applies one server snapshot; an inactive packet removes the beam at once instead of waiting
     * for the render timeout.
     */
    public static void update(CloverSpiritStormPayload packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        if (level != minecraft.level) {
            BEAMS.clear();
            level = minecraft.level;
        }
        if (packet.active()) {
            Vec3 start = new Vec3(packet.x(), packet.y(), packet.z());
            Vec3 end = new Vec3(packet.ex(), packet.ey(), packet.ez());
            Vec3 drift = end.subtract(start).normalize().scale(0.16);
            for (int i = 0; i < 2; i++) {
                // i of 0 and 1 puts one puff at the start and one at the end, each drifting 0.16
                // along the beam.
                CloverWindClouds.emit(start.lerp(end, i), drift, 0.8, 1);
            }
        }
        if (!packet.active()) {
            BEAMS.remove(packet.id());
        } else {
            Beam old = BEAMS.get(packet.id());
            // previous is the earlier snapshot for this id, or the packet itself on first arrival,
            // so detached interpolation always has a valid origin.
            BEAMS.put(packet.id(), new Beam(packet, old == null ? packet : old.packet, minecraft.level.getGameTime()));
        }
    }

    /**
     * Resets the shared state on logout; inputTicks is left as is.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        BEAMS.clear();
        level = null;
        held = false;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // After a level change the map is cleared and this frame draws nothing.
        if (minecraft.level == null || level != minecraft.level) {
            BEAMS.clear();
            level = minecraft.level;
            return;
        }
        // Fractional game ticks, so beam ages and the clock move smoothly between ticks.
        double now = minecraft.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Beams without a fresh update for 10 ticks are dropped.
        BEAMS.values().removeIf(beam -> now - beam.received > 10.0);
        // Nothing is drawn while the custom shader is not loaded, even though shader() has a
        // fallback.
        if (BEAMS.isEmpty() || !CloverSpiritStormRenderTypes.ready()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        minecraft.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType type = CloverSpiritStormRenderTypes.beam();
        ShaderInstance shader = CloverSpiritStormRenderTypes.shader();
        // Clock is in seconds and wraps every 24000 ticks, keeping it below 1200.
        shader.safeGetUniform("Clock").set((float) (now % 24000.0D) / 20.0F);
        VertexConsumer out = buffers.getBuffer(type);
        Vec3 camera = event.getCamera().getPosition();
        for (Beam beam : BEAMS.values()) {
            CloverSpiritStormPayload packet = beam.packet;
            Vec3 start = new Vec3(packet.x(), packet.y(), packet.z());
            Vec3 end = new Vec3(packet.ex(), packet.ey(), packet.ez());
            Player owner = minecraft.level.getPlayerByUUID(packet.owner());
            Vec3 direction = end.subtract(start).normalize();
            // Coincident start and end normalize to a zero vector; the beam then points along the
            // owner's look or +Z.
            if (direction.lengthSqr() < 0.1) {
                direction = owner == null ? new Vec3(0, 0, 1) : owner.getLookAngle();
            }
            // Attached beams are shifted by the owner's interpolated position minus the current
            // one, so they follow the player between ticks.
            if (owner != null && !packet.detached()) {
                float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
                Vec3 offset = owner.getPosition(partial).subtract(owner.position());
                start = start.add(offset);
                end = end.add(offset);
            }
            float age = (float) packet.age() + (float) (now - beam.received);
            // During the first 16 ticks only a short charging stub is drawn.
            if (packet.age() < 16) {
                // Example: age 8 gives charge 0.5, so radius 0.18 + 0.16 = 0.34 on a fixed
                // 0.45-long stub.
                float charge = Math.min(1.0F, age / 16.0F);
                tube(out, pose.last().pose(), start.subtract(camera), direction, 0.45, 0.18 + charge * 0.32, 0, 0.62F, (float) now, 0.0);
                continue;
            }
            double length = start.distanceTo(end);
            if (length < 0.05) {
                continue;
            }
            // Reaches 1 one tick after arrival; detached beams slide from the previous snapshot to
            // the current one over that tick.
            double progress = Math.min(1.0D, now - beam.received);
            if (packet.detached()) {
                CloverSpiritStormPayload old = beam.previous;
                start = new Vec3(old.x(), old.y(), old.z()).lerp(start, progress);
                end = new Vec3(old.ex(), old.ey(), old.ez()).lerp(end, progress);
                length = start.distanceTo(end);
            }
            Vec3 local = start.subtract(camera);
            // Example: age 22 gives travel 24, so the taper in tube is already at full width along
            // the whole beam.
            double travel = Math.max(0.0, (packet.age() - 16) * 4.0);
            // Three layers from wide and faint to narrow and bright; only the innermost is marked
            // core, which turns its red channel up to 255.
            tube(out, pose.last().pose(), local, direction, length, 1.65, 0, 0.22F, (float) now, travel);
            tube(out, pose.last().pose(), local, direction, length, 1.15, 0, 0.68F, (float) now, travel);
            tube(out, pose.last().pose(), local, direction, length, 0.75, 1, 0.92F, (float) now, travel);
        }
        buffers.endBatch(type);
        pose.popPose();
    }

    // Emits a cylinder of quads along the direction, tapering in near its start.
    private static void tube(VertexConsumer out, Matrix4f matrix, Vec3 start, Vec3 direction, double length,
                             double radius, int core, float alpha, float now, double travel) {
        // Switches the reference axis for near-vertical directions so the cross product does not
        // collapse.
        Vec3 reference = Math.abs(direction.y) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = direction.cross(reference).normalize();
        Vec3 up = direction.cross(side).normalize();
        // About 1.5 segments per block, never fewer than 2; a 10-block beam gives 15 rings of 32
        // quads.
        int steps = Math.max(2, (int) Math.ceil(length * 1.5));
        int sides = 32;
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i < sides; i++) {
                for (int corner = 0; corner < 4; corner++) {
                    // Corners run (s,i), (s,i+1), (s+1,i+1), (s+1,i), tracing each quad around its
                    // edge.
                    int k = s + (corner >= 2 ? 1 : 0);
                    int n = i + (corner == 1 || corner == 2 ? 1 : 0);
                    double distance = length * k / steps;
                    double angle = n * Math.PI * 2.0D / sides;
                    // Grows from 0.24 at zero to 1.14 once travel plus distance reaches 24.
                    double taper = 0.24 + 0.90 * Math.min(1.0, (travel + distance) / 24.0);
                    double endFade = 1.0;
                    // A ±4% ripple that moves along the beam over time.
                    double r = radius * taper * (0.96 + 0.04 * Math.sin(distance * 2.2 - now * 0.65 + angle * 3.0));
                    Vec3 v = start.add(direction.scale(distance))
                            .add(side.scale(Math.cos(angle) * r))
                            .add(up.scale(Math.sin(angle) * r));
                    // u follows travel plus distance so the texture moves with the beam; v runs 0
                    // to 1 around the circumference.
                    out.addVertex(matrix, (float) v.x, (float) v.y, (float) v.z)
                            .setUv((float) (travel + distance), (float) n / sides)
                            .setColor(core == 1 ? 255 : 40, 255, 160, (int) (255.0F * alpha * endFade));
                }
            }
        }
    }

    /**
     * received is the integer game tick of arrival, compared against fractional render time.
     */
    private record Beam(CloverSpiritStormPayload packet, CloverSpiritStormPayload previous, long received) {
    }
}
