/*
 * Keeps at most one channeled beam per caster in a static map and advances it from the server
 * level tick. On each tick a channel spends up to one unit of reserve; every fifth tick it traces
 * the beam along the aim fixed at start, and while the beam rests on terrain a crater is carved a
 * little wider every tick. start registers a channel; stop removes it and, if a crater was
 * forming, queues a bloom that keeps widening the crater for 40 ticks. endUse reaches stop when
 * wielding ends, fuel runs out or a living contact blocks the beam. Both collections are emptied
 * when the server stops and filtered when a level unloads.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LichtEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Channeled beam that drains a stored reserve while held. Where it meets terrain it anchors a crater that
 * grows each tick; stopping the channel leaves a short-lived bloom that keeps expanding the crater.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverDwellerImpact {
    /**
     * Visual code used for the beam line and for the bloom burst sent from stop.
     */
    public static final int VISUAL = 16;
    /**
     * Visual code for the periodic pulse at the crater contact.
     */
    public static final int CONTACT_VISUAL = 17;
    /**
     * Reserve that start requires; at exactly 36 the width formula gives 2 + 6 × 0.19 = 3.14.
     */
    public static final int MIN_RESERVE = 36;
    /**
     * charge plays its release cue on exactly this tick count, which falls on its 4-tick cadence.
     */
    public static final int CHARGE_TICKS = 20;
    /**
     * Divided by 20 ticks, so each tick costs 1 unit and a reserve of 60 lasts about 60 ticks.
     */
    public static final int DRAIN_PER_SECOND = 20;
    /**
     * Lifetime of a bloom in game ticks, and the span over which bloomRadius grows by 20%.
     */
    public static final int BLOOM_TICKS = 40;
    /**
     * Ticks between pulses; it also sets the horizon for knockback speed and the cadence of crater
     * visuals.
     */
    private static final int BEAM_STEP = 5;

    /**
     * Keyed by caster UUID, so each caster has at most one channel; tick iterates a copy because
     * endUse removes entries.
     */
    private static final Map<UUID, Channel> beams = new HashMap<>();
    /**
     * Blooms left by stopped channels; each stays until advance reports it expired.
     */
    private static final List<Bloom> blooms = new ArrayList<>();

    private CloverDwellerImpact() {}

    /** Server state of one caster's active channel. */
    private static final class Channel {
        /**
         * The same id is handed to stepLiving on every pulse of this channel.
         */
        final UUID id = UUID.randomUUID();
        final LivingEntity caster;
        final ServerLevel level;
        final ItemStack blade;
        /**
         * Fixed when the channel opens; later pulses start from the caster's current eyes but keep
         * this direction.
         */
        final Vec3 aim;
        final float width;
        int ticks;
        // Terrain contact that anchors the growing crater.
        Vec3 contact;
        /**
         * Ticks the crater has grown at the current contact; pulse resets it to 0 when the contact
         * moves or is lost.
         */
        int contactTicks;
        float craterRadius;
        // Result of the latest pulse trace.
        Leg last;

        Channel(LivingEntity caster, ItemStack blade, float reserve) {
            this.caster = caster;
            this.level = (ServerLevel) caster.level();
            this.blade = blade;
            aim = caster.getLookAngle().normalize();
            // Because start requires a reserve of at least 36, width is at least 3.14, and it
            // reaches the 5.0 cap from a reserve of about 250.
            width = (float) Math.clamp(2.0 + Math.sqrt(reserve) * 0.19, 3.0, 5.0);
        }
    }

    /**
     * start is the game time at creation, from which advance computes age; pulseDamage is fixed
     * when the channel stops.
     */
    private record Bloom(ServerLevel level, LivingEntity caster, Vec3 center,
                         float radius, float pulseDamage, long start) {
    }

    /** Whether the caster currently has a channel running. */
    public static boolean active(LivingEntity caster) {
        return beams.containsKey(caster.getUUID());
    }

    /** Starts a channel; ignored below the minimum reserve or while one is already active. */
    public static void start(LivingEntity caster, ItemStack blade, float reserve) {
        if (!(caster.level() instanceof ServerLevel level) || reserve < MIN_RESERVE || active(caster)) {
            return;
        }
        beams.put(caster.getUUID(), new Channel(caster, blade, reserve));
        level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 2.0F, 0.68F);
    }

    /** Ends the caster's channel, leaving a bloom at its crater if one was forming. */
    public static boolean stop(LivingEntity caster) {
        // Removing first means a second stop for the same caster returns false and cannot queue a
        // second bloom.
        Channel beam = beams.remove(caster.getUUID());
        if (beam == null) {
            return false;
        }
        // A caster that died or changed level leaves no bloom.
        if (beam.contact != null && beam.craterRadius > 0.0F
                && caster.isAlive() && caster.level() == beam.level) {
            Vec3 center = beam.contact;
            float radius = beam.craterRadius;
            // Bloom damage follows contact time at 0.065 per tick, capped at 7, so a crater held
            // 60 ticks leaves a bloom that hits for 3.9.
            blooms.add(new Bloom(
                    beam.level, caster, center, radius,
                    Math.min(7.0F, beam.contactTicks * 0.065F), beam.level.getGameTime()));
            send(beam.level, caster, center, center, radius, true, VISUAL);
            beam.level.playSound(null, BlockPos.containing(center),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.8F, 0.68F);
            CloverMagicServerHandler.sendSpellScreenShake(
                    beam.level, center, 38.0F, 6, 0.5F, 0);
        }
        return true;
    }

    /** Charge-up particles, with a release cue once fully charged. */
    public static void charge(LivingEntity caster, int ticks) {
        // Only every fourth tick emits, and the full-charge cue at 20 still falls on one of those
        // ticks.
        if (!(caster.level() instanceof ServerLevel level) || ticks % 4 != 0) {
            return;
        }
        // Particles appear 1.15 blocks ahead of the eyes, along the look direction.
        Vec3 tip = caster.getEyePosition().add(caster.getLookAngle().scale(1.15));
        level.sendParticles(ParticleTypes.END_ROD, tip.x, tip.y, tip.z, 3, 0.15, 0.16, 0.15, 0.025);
        if (ticks == CHARGE_TICKS) {
            level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.3F, 1.55F);
            if (caster instanceof ServerPlayer player) {
                player.displayClientMessage(Component.literal("Demon-Dweller releasing"), true);
            }
        }
    }

    /** One traced leg: where it ended, whether a living contact stopped it, and whether it hit terrain. */
    private record Leg(Vec3 end, boolean blocked, boolean terrain) {
    }

    private static Leg trace(ServerLevel level, LivingEntity caster, UUID id,
                             Vec3 start, Vec3 end, float radius, float damage) {
        // Walks from start to end in 2-block steps; a zero-length leg skips the loop and returns
        // end unblocked.
        Vec3 axis = end.subtract(start).normalize();
        Vec3 last = start;
        double length = start.distanceTo(end);
        for (double d = 0.0; d < length; d += 2.0) {
            Vec3 next = start.add(axis.scale(Math.min(length, d + 2.0)));
            BlockHitResult block = CloverLampOfAvior.clip(level, caster, last, next);
            Vec3 exposed = block.getLocation();
            // A parry answers through CloverDwellerBeam.reflected, so the defender fires an
            // instant beam, scaled by parry power, rather than a channel.
            if (CloverProjectileInteractions.stepLiving(level, id, caster, last, exposed, radius, damage,
                    () -> { }, (defender, back, power, speed) ->
                            CloverDwellerBeam.reflected(defender, damage * power, back), () -> { })) {
                // A blocked leg ends at the last step point, not at the contact, and tick ends the
                // channel after such a pulse.
                return new Leg(last, true, false);
            }
            if (block.getType() == HitResult.Type.BLOCK) {
                // Terrain ends the leg at the block hit, which pulse turns into the crater
                // contact.
                return new Leg(exposed, false, true);
            }
            last = next;
        }
        return new Leg(end, false, false);
    }

    private static List<LivingEntity> contacts(
            ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end, double radius, boolean terrain) {
        Vec3 segment = end.subtract(start);
        double length = segment.length();
        // A near-zero segment has no usable axis, so no target is caught.
        if (length < 0.01) {
            return List.of();
        }
        Vec3 axis = segment.scale(1.0 / length);
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius), enemy -> {
            if (!CloverBarrierCaster.enemy(caster, enemy) || CloverManaSenseServerHandler.isSpellEntity(enemy)) {
                return false;
            }
            Vec3 center = enemy.getBoundingBox().getCenter();
            // The nearest-point test clamps d to length, so a target past a terrain end is
            // measured from the end point.
            double d = center.subtract(start).dot(axis);
            // Against terrain, targets past the end point still count.
            return d >= 0.0 && (terrain || d <= length)
                    && enemy.getBoundingBox().distanceToSqr(start.add(axis.scale(Math.min(d, length))))
                    <= radius * radius
                    && CloverLampOfAvior.clip(level, caster, start, center).getType() == HitResult.Type.MISS;
        });
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Copied because endUse and the dead-caster branch remove entries during the loop;
        // channels in other levels wait for their own level's tick.
        for (Channel beam : List.copyOf(beams.values())) {
            if (beam.level != level) {
                continue;
            }
            LivingEntity caster = beam.caster;
            // A dead, removed or relocated caster is dropped straight from the map without stop,
            // so no bloom is left.
            if (!caster.isAlive() || caster.isRemoved() || caster.level() != level) {
                beams.remove(caster.getUUID());
                continue;
            }
            // LichtEntity casters follow their current move; any other caster must still be using
            // the very same blade stack, compared by reference.
            boolean wielding = caster instanceof LichtEntity lich
                    ? !lich.isNoAi() && lich.move() == LichtEntity.Move.DWELLER_IMPACT
                    : caster.isUsingItem() && caster.getUseItem() == beam.blade;
            if (!wielding || CloverRestraintGate.blocked(caster)
                    || CloverDarkBindingServerHandler.isBound(caster)) {
                endUse(beam);
                continue;
            }
            float fuel = caster instanceof LichtEntity lich
                    ? lich.dwellerReserve() : CloverLichtSwords.storedDamage(beam.blade);
            // Cost is capped by what is left, so an empty reserve costs 0 and skips the pulse and
            // crater growth this tick.
            float cost = Math.min(fuel, DRAIN_PER_SECOND / 20.0F);
            float remaining = fuel - cost;
            if (caster instanceof LichtEntity lich) {
                lich.spendDweller(cost);
            } else {
                CloverLichtSwords.setReserve(beam.blade, remaining);
                // The remaining reserve shows on the action bar once every 20 channel ticks.
                if (caster instanceof ServerPlayer player && beam.ticks % 20 == 0) {
                    player.displayClientMessage(Component.literal(
                            "Demon-Dweller: " + Math.round(remaining) + " stored"), true);
                }
            }
            // Pulses fall on channel ticks 0, 5, 10 and so on, counted before the increment below.
            if (cost > 0.0F && beam.ticks % BEAM_STEP == 0) {
                pulse(beam);
            }
            // The crater grows on every tick that has a contact, not only on pulse ticks.
            if (cost > 0.0F && beam.contact != null) {
                growCrater(beam);
            }
            beam.ticks++;
            // The channel ends when fuel reaches zero or when the last pulse was stopped by a
            // living contact.
            if (remaining <= 0.0F || beam.last != null && beam.last.blocked()) {
                endUse(beam);
            }
        }
        // Copied so that expired blooms can be removed during the loop.
        for (Bloom bloom : List.copyOf(blooms)) {
            if (bloom.level() == level && advance(bloom)) {
                blooms.remove(bloom);
            }
        }
    }

    /** Stops the channel and, for players, releases the blade with a short cooldown. */
    private static void endUse(Channel beam) {
        // stop runs first, so the channel is already gone from beams when the item use ends.
        stop(beam.caster);
        if (beam.caster instanceof ServerPlayer player
                && player.isUsingItem() && player.getUseItem() == beam.blade) {
            player.stopUsingItem();
            player.getCooldowns().addCooldown(beam.blade.getItem(), 8);
        }
    }

    private static void pulse(Channel beam) {
        LivingEntity caster = beam.caster;
        Vec3 start = caster.getEyePosition();
        // Reach grows with width: 3.14 asks for 56 + 15.7 = 71.7 blocks before loadedEnd sets the
        // limit.
        Vec3 limit = CloverLampOfAvior.loadedEnd(beam.level, start, beam.aim, 56.0F + 5.0F * beam.width);
        // Fixed pulse damage, not tied to the reserve.
        float damage = 7.2000003F;
        // Keep the beam anchored to the existing contact while it still lies on the aim line.
        double along = beam.contact == null ? -1.0 : beam.contact.subtract(start).dot(beam.aim);
        Vec3 projected = start.add(beam.aim.scale(along));
        // Anchored means the contact projects ahead of the eyes and within reach, and lies less
        // than 0.5 blocks (0.25 squared) off the aim line.
        boolean anchored = along > 0.0 && along <= start.distanceTo(limit) + 0.01
                && beam.contact.distanceToSqr(projected) < 0.25;
        // An anchored trace runs only to the projected contact, so terrain beyond it cannot move
        // the anchor.
        beam.last = trace(beam.level, caster, beam.id, start, anchored ? projected : limit, beam.width, damage);
        // If that trace arrives unblocked within about 0.32 blocks (0.1 squared), the leg is
        // recorded as a terrain hit at the projection and the crater keeps growing.
        if (anchored && !beam.last.blocked() && beam.last.end().distanceToSqr(projected) < 0.1) {
            beam.last = new Leg(projected, false, true);
        } else {
            // Otherwise the contact moves to the new terrain hit, pulled back 0.12 along the aim
            // so it sits just in front of the surface, or is cleared; either way crater growth
            // restarts from 0.
            beam.contact = beam.last.terrain() ? beam.last.end().subtract(beam.aim.scale(0.12)) : null;
            beam.contactTicks = 0;
            beam.craterRadius = 0.0F;
        }
        Vec3 end = beam.last.end();
        for (LivingEntity enemy : contacts(beam.level, caster, start, end, beam.width, beam.last.terrain())) {
            // Since pulses run every 5 ticks, this damages on every other pulse, once per 10
            // ticks.
            if (beam.ticks % 10 == 0) {
                enemy.hurt(beam.level.damageSources().indirectMagic(caster, caster), damage);
            }
            double speed = 1.7;
            if (beam.last.terrain()) {
                double remaining = end.subtract(enemy.getBoundingBox().getCenter()).dot(beam.aim);
                // Speed is set so the five ticks until the next pulse carry the target about to
                // the impact point: a target 4 blocks short gets 0.8 per tick, and one past the
                // end gets 0.
                speed = Math.clamp(remaining / (double) BEAM_STEP, 0.0, 1.7);
                // Grounded targets near the impact point are held in place when the beam points downward.
                if (beam.aim.y < -0.12 && enemy.onGround()
                        && enemy.getBoundingBox().distanceToSqr(end) <= beam.width * beam.width) {
                    speed = 0.0;
                }
            }
            // setDeltaMovement replaces any existing velocity, and hurtMarked has the new velocity
            // sent to clients.
            enemy.setDeltaMovement(beam.aim.scale(speed));
            enemy.hurtMarked = true;
        }
        if (beam.last.terrain()) {
            beam.level.sendParticles(ParticleTypes.CLOUD, end.x, end.y + 0.25, end.z,
                    4, beam.width * 0.38, 0.15, beam.width * 0.38, 0.08);
        }
        send(beam.level, caster, start, end, beam.width, false, VISUAL);
    }

    private static void send(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end,
                             float size, boolean burst, int visual) {
        PacketDistributor.sendToPlayersNear(level, null, start.x, start.y, start.z, 192.0,
                new CloverAviorPayload(caster.getId(), start, end, size, -1, burst, visual, List.of()));
    }

    private static void growCrater(Channel beam) {
        float previous = beam.craterRadius;
        int ticks = ++beam.contactTicks;
        // Radius rises by 0.35 per tick to 26.5 at tick 70, then by 0.18 per tick up to the 44 cap
        // at about tick 168; the first tick gives 2.35.
        float radius = Math.min(44.0F, 2.0F + 0.35F
                * Math.min(ticks, 70) + 0.18F * Math.max(0, ticks - 70));
        beam.craterRadius = radius;
        // Only the shell between the old and the new radius is carved.
        crater(beam.level, beam.caster, beam.contact, previous, radius);
        // Visuals and debris fall on contact ticks 1, 6, 11 and so on.
        if ((ticks - 1) % BEAM_STEP == 0) {
            send(beam.level, beam.caster, beam.contact, beam.contact, radius, false, CONTACT_VISUAL);
            impactDebris(beam.level, beam.contact, radius);
        }
        if (ticks % 10 == 0) {
            // Damage falls on every tenth contact tick and is 1 + 0.065 per tick, capped at 7:
            // tick 10 deals 1.65 and tick 100 deals 7.
            damageImpact(beam.level, beam.caster, beam.contact, radius,
                    Math.min(7.0F, 1.0F + ticks * 0.065F));
        }
    }

    private static void impactDebris(ServerLevel level, Vec3 center, double radius) {
        for (int i = 0; i < 6; i++) {
            // One point in each 60-degree sector, at a random angle within it and at 90% of the
            // radius.
            double angle = (i + level.random.nextDouble()) * Math.PI / 3.0;
            double x = center.x + radius * 0.9 * Math.cos(angle);
            double z = center.z + radius * 0.9 * Math.sin(angle);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, center.y + 0.3,
                    z, 2, 0.6, 0.35, 0.6, 0.12);
            level.sendParticles(ParticleTypes.FLAME, x, center.y + 0.2,
                    z, 3, 0.4, 0.7, 0.4, 0.1);
        }
    }

    private static void damageImpact(ServerLevel level, LivingEntity caster, Vec3 center, double radius, float damage) {
        for (LivingEntity enemy : level.getEntitiesOfClass(
                LivingEntity.class, new AABB(center, center).inflate(radius),
                e -> CloverBarrierCaster.enemy(caster, e) && !CloverManaSenseServerHandler.isSpellEntity(e))) {
            // The box query covers a cube; this narrows it to a sphere, measured to the nearest
            // point of each target's box, and requires a clear line from the centre.
            if (enemy.getBoundingBox().distanceToSqr(center) <= radius * radius
                    && CloverLampOfAvior.clip(level, caster, center, enemy.getBoundingBox().getCenter())
                    .getType() == HitResult.Type.MISS) {
                enemy.hurt(level.damageSources().indirectMagic(caster, caster), damage);
            }
        }
    }

    /** Contact radius swelling linearly by up to 20% over the bloom's lifetime. */
    public static double bloomRadius(double age, double contactRadius) {
        // The factor is 1 at age 0 and 1.2 at age 39, so a 10-block crater ends near 12.
        return contactRadius * (1.0 + 0.2 * Math.clamp(age / (BLOOM_TICKS - 1.0), 0.0, 1.0));
    }

    private static boolean advance(Bloom bloom) {
        ServerLevel level = bloom.level();
        // Age is game time since the bloom began; the bloom expires at age 40, when its chunk is
        // no longer loaded, or when the caster has left the level.
        int age = (int) (level.getGameTime() - bloom.start());
        Vec3 center = bloom.center();
        if (age >= BLOOM_TICKS || !level.hasChunkAt(BlockPos.containing(center))
                || bloom.caster().level() != level) {
            return true;
        }
        // Work runs at ages 0, 4, 9, 14 and on to 39, and each step carves from the radius five
        // ticks earlier, which is the previous work age; at age 0 both radii are equal, so nothing
        // is carved.
        if (age == 0 || (age + 1) % BEAM_STEP == 0) {
            double radius = bloomRadius(age, bloom.radius());
            double previous = bloomRadius(Math.max(0, age - BEAM_STEP), bloom.radius());
            crater(level, bloom.caster(), center, previous, radius);
            impactDebris(level, center, radius);
            // Damage falls at ages 9, 19, 29 and 39, four times per bloom.
            if ((age + 1) % 10 == 0) {
                damageImpact(level, bloom.caster(), center, radius, bloom.pulseDamage());
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static collections outlive a single server, so they are emptied when it stops.
        beams.clear();
        blooms.clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Channels in the unloading level are removed directly rather than through stop, so
            // they leave no bloom.
            beams.values().removeIf(beam -> beam.level == level);
            blooms.removeIf(bloom -> bloom.level() == level);
        }
    }

    private static void crater(ServerLevel level, LivingEntity caster, Vec3 center,
                               double previous, double radius) {
        // Nothing is carved unless the radius grew and spell terrain is enabled for the level.
        if (radius <= previous || !CloverSpellTerrain.enabled(level)) {
            return;
        }
        boolean mob = !(caster instanceof ServerPlayer);
        // Non-player casters are subject to the griefing hook, and blocks are replaced on behalf
        // of either the player or a fake player.
        if (mob && !EventHooks.canEntityGrief(level, caster)) {
            return;
        }
        Entity entity = caster instanceof ServerPlayer player
                ? player : FakePlayerFactory.getMinecraft(level);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Walks the columns whose centres fall inside the horizontal circle; span is the
        // half-width of that circle at this x.
        for (int x = (int) Math.ceil(center.x - radius - 0.5); x <= center.x + radius - 0.5; x++) {
            double dx = x + 0.5 - center.x;
            double span = Math.sqrt(Math.max(0.0, radius * radius - dx * dx));
            for (int z = (int) Math.ceil(center.z - span - 0.5); z <= center.z + span - 0.5; z++) {
                double dz = z + 0.5 - center.z;
                double flat = dx * dx + dz * dz;
                // Vertical half-height is 0.52 of the horizontal extent, so the crater is a
                // flattened ellipsoid; at radius 10 the centre column reaches about 5.2 blocks
                // above and below.
                double outer = Math.sqrt(Math.max(0.0, radius * radius - flat)) * 0.52;
                // inner is the half-height of the band already carved at the previous radius, or
                // -1 where this column lies outside it.
                double inner = flat < previous * previous
                        ? Math.sqrt(previous * previous - flat) * 0.52 : -1.0;
                int low = Math.max(level.getMinBuildHeight(), (int) Math.ceil(center.y - outer - 0.5));
                int high = Math.min(level.getMaxBuildHeight() - 1, (int) Math.floor(center.y + outer - 0.5));
                // Columns in unloaded chunks are skipped.
                if (!level.hasChunkAt(pos.set(x, low, z))) {
                    continue;
                }
                for (int y = low; y <= high; y++) {
                    // Skip the part already carved at the previous radius.
                    if (inner >= 0.0 && Math.abs(y + 0.5 - center.y) <= inner) {
                        // Jumps to the top of the carved band, and the loop increment then resumes
                        // just above it.
                        y = (int) Math.floor(center.y + inner - 0.5);
                        continue;
                    }
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Air, blocks with block entities and unbreakable blocks (negative destroy
                    // speed) are left alone; mob casters also need the block's own permission and
                    // the destroy-block hook.
                    if (!state.isAir() && !state.hasBlockEntity()
                            && state.getDestroySpeed(level, pos) >= 0.0F
                            && (!mob || state.canEntityDestroy(level, pos, caster)
                            && EventHooks.onEntityDestroyBlock(caster, pos, state))) {
                        // Flag 3 both updates neighbours and sends the change to clients.
                        CloverSpellTerrain.replace(level, pos, Blocks.AIR.defaultBlockState(), 3, entity);
                    }
                }
            }
        }
    }

}
