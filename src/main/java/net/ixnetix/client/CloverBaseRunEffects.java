/*
 * Turns run payloads from the server into flame trails at the feet of the entity that owns each
 * run. update stores each payload with the game time it arrived, and the client tick drops entries
 * older than 12 ticks. The tick then finds each owner and compares its position with the one saved
 * on the previous tick to decide whether it is moving. Both maps belong to one level and are
 * cleared when the level changes or the player logs out.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverBaseRunPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBaseRunEffects {
    /**
     * The payload together with the game tick it arrived on.
     */
    private record State(CloverBaseRunPayload p, long tick) {}
    /**
     * Keyed by the payload id, not the owner, so one owner could hold several runs.
     */
    private static final Map<UUID, State> RUNS = new HashMap<>();
    /**
     * The owner's position at the last tick for each run id, which gives the movement since then.
     */
    private static final Map<UUID, Vec3> PREVIOUS = new HashMap<>();
    private static ClientLevel level;
    /** Number of run states handled by the client tick; reset on logout. */
    public static int rendered;

    public static void update(CloverBaseRunPayload p) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        // Switching levels drops every run, so state from an old world never matches entities in a
        // new one.
        if (CloverBaseRunEffects.level != level) { RUNS.clear(); PREVIOUS.clear(); CloverBaseRunEffects.level = level; }
        // A negative phase ends a run at once, while any other payload refreshes its timestamp.
        if (p.phase() < 0) {
            RUNS.remove(p.id());
            PREVIOUS.remove(p.id());
        } else RUNS.put(p.id(), new State(p, level.getGameTime()));
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { RUNS.clear(); PREVIOUS.clear(); level = null; rendered = 0; }

    /** Spawns flame particles at the feet of running players; state is dropped when the level changes. */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // A level change resets the maps and skips this tick's spawning.
        if (mc.level == null || level != mc.level) { RUNS.clear(); PREVIOUS.clear(); level = mc.level; return; }
        if (mc.isPaused()) return;
        long now = level.getGameTime();
        // A run lasts only while updates keep coming; for example, one received at tick 100 is
        // dropped at tick 113.
        RUNS.values().removeIf(state -> now - state.tick > 12);
        PREVIOUS.keySet().retainAll(RUNS.keySet());
        for (var entry : RUNS.entrySet()) {
            var state = entry.getValue();
            Entity player = level.getPlayerByUUID(state.p.owner());
            // When no player has that UUID, the rendered entities are searched so the owner can be
            // any entity.
            if (player == null) for (Entity e : level.entitiesForRendering()) if (e.getUUID().equals(state.p.owner())) { player = e; break; }
            if (player == null) continue;

            Vec3 at = player.position();
            // put returns the previous position; on a run's first tick it is null, the movement
            // counts as zero and no footfall is drawn.
            Vec3 old = PREVIOUS.put(entry.getKey(), at);
            Vec3 move = old == null ? Vec3.ZERO : at.subtract(old);
            // Moving requires more than 0.02 blocks of horizontal travel per tick and less than 2
            // blocks in total, so teleports don't leave trails.
            boolean foot = move.horizontalDistanceSqr() > .0004D && move.lengthSqr() < 4D;
            // The position is saved before this 64-block distance check, so an owner coming back
            // into range gets no large jump in movement.
            if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(at) > 4096D) continue;

            double yaw = Math.toRadians(player.getYRot());
            // With this yaw, (cos, 0, sin) is perpendicular to the facing direction, and the two
            // edges sit 0.30 blocks to each side.
            Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            // Particles drift slightly backward against the direction of motion.
            Vec3 trail = foot ? new Vec3(move.x, 0, move.z).normalize().scale(-.035D) : Vec3.ZERO;
            for (int edge : new int[]{-1, 1}) {
                Vec3 p = at.add(side.scale(edge * .30D)).add(0, .12D, 0);
                // Small flames appear every tick while moving and every other tick while standing;
                // large flames come every other tick and smoke every fourth tick on the ground.
                if (foot || now % 2 == 0) level.addParticle(ParticleTypes.SMALL_FLAME, p.x, p.y, p.z, trail.x, .04D, trail.z);
                if (foot && now % 2 == 0) level.addParticle(ParticleTypes.FLAME, p.x, p.y + .06D, p.z, trail.x, .035D, trail.z);
                if (foot && player.onGround() && now % 4 == 0) level.addParticle(ParticleTypes.SMOKE, p.x, p.y, p.z, trail.x, .015D, trail.z);
            }
            if (foot && player.onGround()) {
                // old is never null here, since foot needs a nonzero movement.
                Vec3 ember = old.lerp(at, .5D).add(0, .04D, 0);
                level.addParticle(ParticleTypes.SMALL_FLAME, ember.x, ember.y, ember.z, 0, .015D, 0);
            }
            rendered++;
        }
    }
}
