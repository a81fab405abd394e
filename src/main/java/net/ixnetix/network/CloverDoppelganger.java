/*
 * Runs a two-mage combo in which both mages are held still and then, after EMERGE ticks,
 * teleported to landing spots flanking the back of their target, which takes a magic hit. start
 * records a Cast in a static list and sends a phase-0 View. The server tick hook advances every
 * cast and removes it once advance returns true: on abort, when no landing spots fit, or after the
 * strike. View packets go to players within 96 blocks of the caller, carrying phase 0 for start, 1
 * for emergence and -1 for abort, and a client effects class renders them. The list is cleared
 * when the server stops.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.client.CloverDoppelgangerEffects;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDoppelganger {
    public static final int EMERGE = 16;
    public static final int FINISH = 30;

    /**
     * Holds the mage pair, the level the cast began in and the game time it started.
     */
    private record Cast(CloverComboSpells.Pair pair, ServerLevel level, long start) {}

    record Landings(Vec3 left, Vec3 right) {}

    /**
     * A single list shared by all levels; start adds to it and tick drains it.
     */
    private static final List<Cast> casts = new ArrayList<>();

    public record View(int first, int second, long start, int phase, Vec3 left, Vec3 right, Vec3 aim) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:doppelganger"));
        /**
         * The field order must match the reader; phase travels as a single byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.ofMember((view, buf) -> {
            buf.writeVarInt(view.first);
            buf.writeVarInt(view.second);
            buf.writeLong(view.start);
            buf.writeByte(view.phase);
            buf.writeVec3(view.left);
            buf.writeVec3(view.right);
            buf.writeVec3(view.aim);
        }, buf -> new View(buf.readVarInt(), buf.readVarInt(), buf.readLong(), buf.readByte(), buf.readVec3(), buf.readVec3(), buf.readVec3()));

        @Override
        public CustomPacketPayload.Type<View> type() { return TYPE; }

        public static void handle(View view, IPayloadContext ctx) {
            ctx.enqueueWork(() -> CloverDoppelgangerEffects.receive(view));
        }
    }

    public static boolean casting(LivingEntity mage) {
        // Scans every active cast; true if the mage is the caller or the partner in any of them.
        return casts.stream().anyMatch(c -> c.pair.caller() == mage || c.pair.partner() == mage);
    }

    static Landings landings(CloverComboSpells.Pair pair) {
        LivingEntity target = pair.target();
        // Unit horizontal vector pointing opposite to the target's facing, with pitch forced to 0.
        Vec3 back = Vec3.directionFromRotation(0F, target.getYRot()).scale(-1D);
        // Half the target width plus half the wider mage plus 1.05; for three mobs of width 0.6,
        // that is 0.6 + 1.05 = 1.65 blocks.
        double reach = (target.getBbWidth() + Math.max(pair.caller().getBbWidth(), pair.partner().getBbWidth())) * 0.5D + 1.05D;
        // Tries spreads of 0.70, 1.02 and 0.48 radians in order, turning the caller one way and
        // the partner the other, and returns the first pair of spots where both are usable and
        // their boxes do not overlap, or null if none fit.
        for (float spread : new float[] { .70F, 1.02F, .48F }) {
            Vec3 first = landing(pair.caller(), target, back.yRot(spread).scale(reach));
            if (first == null) continue;
            Vec3 second = landing(pair.partner(), target, back.yRot(-spread).scale(reach));
            // Each box is shifted by the difference between the landing spot and the current
            // position to test the mages' final positions.
            if (second != null && !pair.caller().getBoundingBox().move(first.subtract(pair.caller().position()))
                    .intersects(pair.partner().getBoundingBox().move(second.subtract(pair.partner().position())))) return new Landings(first, second);
        }
        return null;
    }

    private static Vec3 landing(LivingEntity mage, LivingEntity target, Vec3 offset) {
        Vec3 spot = target.position().add(offset);
        Level level = mage.level();
        // Casts from 1.25 above the spot to 2 below it; only an upward-facing block face counts as
        // floor.
        BlockHitResult floor = level.clip(new ClipContext(spot.add(0D, 1.25D, 0D), spot.add(0D, -2D, 0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mage));
        if (floor.getType() == HitResult.Type.MISS || floor.getDirection() != Direction.UP) return null;
        // Lifted 0.01 so the feet sit just above the floor surface.
        Vec3 feet = floor.getLocation().add(0D, 0.01D, 0D);
        if (!CloverShadowServerHandler.safe(mage, feet)) return null;
        // The spot is kept only if a ray from the mage's eye height there reaches the target's
        // center without hitting a block.
        return level.clip(new ClipContext(feet.add(0D, mage.getEyeHeight(), 0D), target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mage)).getType() == HitResult.Type.MISS ? feet : null;
    }

    private static void visual(Cast cast, int phase, Vec3 first, Vec3 second) {
        CloverComboSpells.Pair pair = cast.pair;
        Vec3 at = pair.target().getBoundingBox().getCenter();
        Vec3 origin = pair.caller().position();
        // A null excluded player means the caller receives the packet too; the 96-block radius is
        // measured from the caller.
        PacketDistributor.sendToPlayersNear(cast.level, null, origin.x, origin.y, origin.z, 96D,
                new View(pair.caller().getId(), pair.partner().getId(), cast.start, phase, first, second, at));
    }

    static void start(CloverComboSpells.Pair pair, long now) {
        Cast cast = new Cast(pair, (ServerLevel) pair.caller().level(), now);
        casts.add(cast);
        // Phase 0 carries the mages' current positions as the two points.
        visual(cast, 0, pair.caller().position(), pair.partner().position());
        cast.level.playSound(null, pair.caller().blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, .7F, .48F);
    }

    private static void emerge(LivingEntity mage, Vec3 feet, LivingEntity target) {
        mage.teleportTo(feet.x, feet.y, feet.z);
        // Clears fall distance and velocity so the teleport neither causes fall damage nor carries
        // momentum.
        mage.fallDistance = 0F;
        mage.setDeltaMovement(Vec3.ZERO);
        mage.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        if (mage instanceof Mob mob) {
            mob.getNavigation().stop();
            // After lookAt, the body is turned to match the new yaw so mobs face the target fully.
            mob.setYBodyRot(mob.getYRot());
        }
        mage.swing(InteractionHand.MAIN_HAND, true);
    }

    private static boolean advance(Cast cast) {
        CloverComboSpells.Pair pair = cast.pair;
        // Aborts with phase -1 if the caller left the cast's level or the pair is no longer valid;
        // returning true removes the cast.
        if (pair.caller().level() != cast.level || !CloverComboSpells.valid(pair)) {
            visual(cast, -1, pair.caller().position(), pair.partner().position());
            return true;
        }
        // Navigation is stopped every tick of the wait so mob mages stay put.
        for (LivingEntity mage : List.of(pair.caller(), pair.partner())) if (mage instanceof Mob mob) mob.getNavigation().stop();
        // Waits until 16 ticks have passed since start.
        if (cast.level.getGameTime() - cast.start < EMERGE) return false;
        Landings spots = landings(pair);
        if (spots == null) {
            visual(cast, -1, pair.caller().position(), pair.partner().position());
            return true;
        }
        emerge(pair.caller(), spots.left, pair.target());
        emerge(pair.partner(), spots.right, pair.target());
        visual(cast, 1, spots.left, spots.right);
        // The mage whose role matches the spell's first element is dark, and the other is shadow;
        // the damage source names shadow as the direct entity and dark as the cause, for a hit of
        // 24.
        LivingEntity dark = CloverComboSpells.role(pair.caller()) == pair.spell().first() ? pair.caller() : pair.partner();
        LivingEntity shadow = dark == pair.caller() ? pair.partner() : pair.caller();
        pair.target().hurt(new CloverComboDamage(.55F).mark(cast.level.damageSources().indirectMagic(shadow, dark)), 24F);
        cast.level.playSound(null, pair.target().blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.1F, .72F);
        CloverMagicServerHandler.sendSpellScreenShake(cast.level, pair.target().getBoundingBox().getCenter(), 12.0F, 5, 0.19F, 0);
        return true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // advance returns true for finished or aborted casts, and removeIf drops those in the same
        // pass.
        casts.removeIf(CloverDoppelganger::advance);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        casts.clear();
    }
}
