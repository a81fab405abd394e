/*
 * Runs demon ice spells on the server for one caster: flying needles, grasping branches and
 * pillars that rise after a delay. Each instance keeps its own needles and pillars, and its tick()
 * has to be called every server tick to move needles and set off pillars that are due. The static
 * GRIPS map is shared by every instance; maintainGrips holds gripped victims in place on each
 * server tick, and the map is emptied when the server stops. Every effect reaches clients as a
 * CloverDemonIcePayload, and all damage goes through scaledAreaHurt under the demon_ice attribute.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.CloverCharacterCombat;
import net.ixnetix.init.IxnetixModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Shared demon ice behavior: needles, grasping branches and rising pillars. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverDemonIce {
    /**
     * A needle moves velocity blocks per tick for up to 30 moves. dealt is a per-target damage
     * total that needles can share, capped at cap. When pierced is null the needle stops at its
     * first hit; otherwise it passes through and never hits the same target twice.
     */
    private static final class Needle { final UUID id = UUID.randomUUID(); final LivingEntity owner; Vec3 at, velocity; int life = 30;
        final float damage, cap;
        final java.util.Map<UUID, Float> dealt; final java.util.Set<UUID> pierced;
        Needle(LivingEntity owner, Vec3 at, Vec3 velocity, float damage, java.util.Map<UUID, Float> dealt) {
            this(owner, at, velocity, damage, 17f, dealt, null); }
        Needle(LivingEntity owner, Vec3 at, Vec3 velocity, float damage, float cap, java.util.Map<UUID, Float> dealt, java.util.Set<UUID> pierced) {
            this.owner = owner; this.at = at; this.velocity = velocity; this.damage = damage; this.cap = cap;
            this.dealt = dealt; this.pierced = pierced;
        }
    }
    /**
     * riseAt is the game time at which the pillar erupts. The hit set is shared by all pillars of
     * one eruption, so a target takes damage at most once per eruption.
     */
    private record Pillar(Vec3 base, Vec3 tip, long riseAt, java.util.Set<UUID> hit, float damage) {}
    private final LivingEntity lilith;
    private final java.util.List<Needle> needles = new java.util.ArrayList<>();
    /**
     * Holds the grasp spell's id while CloverProjectileInteractions reports it held, so clear()
     * can release it.
     */
    private UUID heldGrasp;
    private final java.util.List<Pillar> pillars = new java.util.ArrayList<>();
    private static final String ATTRIBUTE = "demon_ice";
    /**
     * release ends the movement lock and immuneUntil drops the entry. Between the two, the entry
     * still blocks a new grip on the same victim. A null caster marks a grip that ended early.
     */
    private record Grip(LivingEntity caster, LivingEntity victim, Vec3 anchor, long release, long immuneUntil) {}
    private static final Map<UUID, Grip> GRIPS = new HashMap<>();
    public CloverDemonIce(LivingEntity lilith) { this.lilith = lilith; }
    private ServerLevel level() { return (ServerLevel) lilith.level(); }

    public void visual(int kind, Vec3 base, Vec3 tip, float width, int ticks) {
        ServerLevel level = level();
        // The null player means no one is excluded; every player within 96 blocks of base gets the
        // packet.
        PacketDistributor.sendToPlayersNear(level, null, base.x, base.y, base.z, 96, new CloverDemonIcePayload(lilith.getId(), kind, base, tip, width, ticks));
    }

    /**
     * Moves 1.7 blocks per tick with 9 damage and the default cap of 17. With a shared budget, a
     * second needle on the same target deals min(17 - 9, 9) = 8.
     */
    public void spawnNeedle(Vec3 from, Vec3 direction, java.util.Map<UUID, Float> budget) { needles.add(new Needle(lilith, from, direction.normalize().scale(1.7), 9f, budget)); }

    /**
     * A piercing needle whose cap is three times its damage; with damage 6, needles sharing the
     * budget can deal at most 18 to each target.
     */
    public void unionNeedle(Vec3 from, Vec3 direction, float damage, java.util.Map<UUID, Float> budget) {
        needles.add(new Needle(lilith, from, direction.normalize().scale(1.7), damage,
            damage * 3f, budget, new java.util.HashSet<>()));
    }

    public void unionEruption(Vec3 aimed, float damage) {
        // The direction is flattened to the horizontal. When the aim is straight above or below,
        // normalize gives a zero vector, so the caster's yaw is used instead.
        Vec3 direction = aimed.subtract(lilith.position()).multiply(1, 0, 1).normalize();
        if (direction.lengthSqr() < .1) direction = Vec3.directionFromRotation(0, lilith.getYRot());
        // Starts 7 blocks before the aim point. Eight steps of 1.6 reach 11.2 blocks, so the line
        // ends 4.2 blocks past the aim point.
        Vec3 start = aimed.subtract(direction.scale(7)); java.util.Set<UUID> hit = new java.util.HashSet<>();
        for (int i = 0; i < 8; i++) { Vec3 base = ground(start.add(direction.scale(i * 1.6))); if (base == null) continue;
            // The tip is clipped against blocks; a pillar under a ceiling that leaves less than
            // 0.8 of height is skipped.
            Vec3 tip = clip(lilith, base, base.add(direction.scale(.38)).add(0, 2.65, 0)); if (tip.y - base.y < .8) continue;
            // Warnings of 14 + i ticks make the pillars rise one by one along the line.
            int warning = 14 + i; pillars.add(new Pillar(base, tip, level().getGameTime() + warning, hit, damage));
            visual(CloverDemonIcePayload.FROST, base, tip, .61f, warning); }
        sound(aimed, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.35f, .48f);
    }

    /**
     * Plans up to 24 pillars: 2 waves by 3 rows by columns at ±2 and ±3. The whole lane is shifted
     * 2.7 blocks to a random side. The second wave sits 3 blocks further on and rises 8 ticks
     * later (26 against 18). Returns false when the aim point has no ground or when no pillar
     * could be placed.
     */
    public boolean beginEruption(Vec3 aimed) {
        Vec3 start = ground(aimed); if (start == null) return false; Vec3 travel = aimed.subtract(lilith.position()).multiply(1, 0, 1).normalize();
        if (travel.lengthSqr() < .5) travel = Vec3.directionFromRotation(0, lilith.getYRot());
        // side is the travel direction turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-travel.z, 0, travel.x); double laneOffset = lilith.getRandom().nextBoolean() ? 2.7 : -2.7; java.util.Set<UUID> hit = new java.util.HashSet<>();
        long now = level().getGameTime(); int before = pillars.size();
        for (int wave = 0; wave < 2; wave++) for (int row = -1; row <= 1; row++)
            for (int column : new int[] {-3, -2, 2, 3}) {
                Vec3 base = ground(start.add(travel.scale(3 * wave + row * 2)).add(side.scale(column * 1.35 + laneOffset)));
                if (base == null) continue; double height = 1.65 + lilith.getRandom().nextDouble() * .8;
                // Each tip leans 0.42 blocks outward, toward its column's side.
                Vec3 tip = clip(lilith, base, base.add(side.scale(Integer.signum(column) * .42)).add(0, height, 0));
                if (tip.y - base.y < .8) continue; int warning = 18 + wave * 8; pillars.add(new Pillar(base, tip, now + warning, hit, 21));
                visual(CloverDemonIcePayload.FROST, base, tip, .61f, warning);
            }
        if (pillars.size() == before) return false; sound(start, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.35f, .48f); return true;
    }
    /**
     * Finds a top face between 1.15 above and 3.5 below the point and returns it raised by 0.05,
     * or null. A second clip from 0.6 above the point must reach within about 0.22 blocks of the
     * floor, so a surface seen through a wall or overhang is rejected.
     */
    private Vec3 ground(Vec3 near) {
        // Returns null for an unloaded chunk rather than clipping there.
        ServerLevel level = level(); if (!level.hasChunkAt(BlockPos.containing(near))) return null;
        BlockHitResult hit = level.clip(new ClipContext(near.add(0, 1.15, 0), near.add(0, -3.5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, lilith));
        if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) return null;
        Vec3 floor = hit.getLocation().add(0, .05, 0);
        return clip(lilith, near.add(0, .6, 0), floor.add(0, .18, 0)).distanceToSqr(floor.add(0, .18, 0)) < .05 ? floor : null;
    }

    public void grasp(LivingEntity target, Vec3 from, Vec3 aimed) { grasp(target, from, aimed, 7); }

    /**
     * The branch is clipped at blocks, then offered to stepLiving. If that call handles it, the
     * branch was caught: a reflection turns it into a needle flying back from end. The spell id is
     * kept only while it is still held. Otherwise the target is gripped only if the branch line
     * crosses its box, it is an enemy, it is not riding or being ridden, it is not already in
     * GRIPS, and the damage lands.
     */
    public void grasp(LivingEntity target, Vec3 from, Vec3 aimed, float power) {
        Vec3 end = clip(lilith, from, aimed); UUID spell = UUID.randomUUID();
        if (CloverProjectileInteractions.stepLiving(level(), spell, lilith, from, end, 1, power, () -> heldGrasp = null,
            (defender, back, boost, speed) -> { heldGrasp = null;
            needles.add(new Needle(defender, end, back.normalize().scale(speed * 1.7), power * boost, new HashMap<>())); }, () -> {})) {
            if (CloverProjectileInteractions.held(spell)) heldGrasp = spell; else CloverProjectileInteractions.forget(spell);
            return;
        }
        CloverProjectileInteractions.forget(spell);
        visual(CloverDemonIcePayload.BRANCH, from, end, .19f, 9);
        if (!enemy(lilith, target) || target.isPassenger() || target.isVehicle() || target.getBoundingBox().inflate(.12).clip(from, end).isEmpty()
            || GRIPS.containsKey(target.getUUID()) || !damage(lilith, target, power)) return;
        // The victim is held for 20 ticks and cannot be gripped again until 120 ticks have passed.
        long now = level().getGameTime(); GRIPS.put(target.getUUID(), new Grip(lilith, target, target.position(), now + 20L, now + 120L));
        if (target instanceof ServerPlayer player) CloverMagicServerHandler.cancelPendingCastForBinding(player);
        Vec3 arm = target.getBoundingBox().getCenter();
        for (int i = -1; i <= 1; i++) visual(CloverDemonIcePayload.BRANCH, arm.add(i * .26, -.57, .14), arm.add(.2, .84, i * .28), .19f, 20);
        // Only a player caster gets the extra ring of six branches, at 60-degree steps around the
        // feet, from half the box width plus 0.32.
        if (lilith instanceof ServerPlayer) { double radius = target.getBbWidth() * .5 + .32; Vec3 feet = target.position();
            for (int i = 0; i < 6; i++) { double angle = i * Math.PI / 3; Vec3 outward = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                visual(CloverDemonIcePayload.BRANCH, feet.add(outward.scale(radius)), arm.add(outward.scale(radius * .55)).add(0, .35, 0), .16f, 20); } }
        sound(arm, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2f, .8f);
    }

    public void tick() {
        // Anti-magic on the caster wipes all needles, pillars, a held grasp and this caster's
        // grips.
        ServerLevel level = level(); if (lilith.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)) { clear(); return; }
        // Works over a copy because a needle's tick can remove it and add reflected needles.
        for (Needle needle : java.util.List.copyOf(needles)) tick(needle); long now = level.getGameTime();
        // Each due pillar erupts exactly once: removeIf returns true for it after the damage pass,
        // while pillars not yet due stay queued.
        pillars.removeIf(p -> { if (p.riseAt > now) return false; visual(CloverDemonIcePayload.ERUPTION, p.base, p.tip, .57f, 29);
            level.sendParticles(ParticleTypes.SNOWFLAKE, p.base.x, p.base.y + .15, p.base.z, 4, .34, .3, .34, .025);
            AABB box = new AABB(p.base, p.tip).inflate(.68, .08, .68);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, t -> enemy(lilith, t) && !p.hit.contains(t.getUUID()))) {
                Vec3 middle = target.getBoundingBox().getCenter(); Vec3 frost = p.base.add(0, .3, 0);
                // The target's center must be reachable from 0.3 above the base, within 0.2
                // blocks, so pillars do not strike through walls.
                if (clip(lilith, frost, middle).distanceToSqr(middle) > .04) continue;
                // The target is marked before damage, so a hit that fails to land still uses up
                // that target for this eruption.
                p.hit.add(target.getUUID());
                if (damage(lilith, target, p.damage)) {
                    // The pillar base is passed as the source side, so the target is pushed away
                    // from the pillar.
                    target.knockback(.75, p.base.x - target.getX(), p.base.z - target.getZ());
                    // Player casters add a lift, and hurtMarked makes the new velocity reach the
                    // client.
                    if (lilith instanceof ServerPlayer) { target.push(0, .32, 0); target.hurtMarked = true; }
                }
            } return true; });
    }

    private void tick(Needle n) {
        // The post-decrement lets a needle with life 30 move 30 times and be removed on the 31st
        // call.
        if (!n.owner.isAlive() || n.owner.level() != level() || n.life-- <= 0) { remove(n); return; }
        // While held, the life just spent is given back and the needle does not move.
        if (CloverProjectileInteractions.held(n.id)) { n.life++; return; }
        Vec3 next = n.at.add(n.velocity);
        if (!level().hasChunkAt(BlockPos.containing(next))) { remove(n); return; }
        Vec3 end = clip(n.owner, n.at, next);
        // When stepLiving handles the step, the needle is removed, or it is replaced by a needle
        // owned by the deflector. That needle keeps the cap, budget and pierced set, with speed
        // and damage scaled.
        if (CloverProjectileInteractions.stepLiving(level(), n.id, n.owner, n.at, end, 1, n.damage, () -> remove(n),
            (owner, direction, power, speed) -> {
            remove(n); needles.add(new Needle(owner, end, direction.normalize().scale(1.7 * speed), n.damage * power, n.cap, n.dealt, n.pierced)); }, () -> {})) return;
        {
        // The nearest victim along the segment wins; distance starts as the full segment length
        // squared.
        LivingEntity hit = null; double distance = n.at.distanceToSqr(end);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, new AABB(n.at, end).inflate(.35),
            v -> enemy(n.owner, v) && (n.pierced == null || !n.pierced.contains(v.getUUID())))) {
            // A victim whose box already holds the start point counts at distance 0.
            AABB box = victim.getBoundingBox().inflate(.11); Vec3 point = box.contains(n.at) ? n.at : box.clip(n.at, end).orElse(null);
            if (point != null && n.at.distanceToSqr(point) <= distance) { distance = n.at.distanceToSqr(point); hit = victim; }
        }
        if (hit != null) {
            // Damage is limited by what is left of the target's budget. When the hurt fails
            // nothing is recorded, but snow particles still show.
            float remaining = n.cap - n.dealt.getOrDefault(hit.getUUID(), 0f); float amount = Math.min(remaining, n.damage);
            if (amount > 0 && damage(n.owner, hit, amount)) n.dealt.merge(hit.getUUID(), amount, Float::sum);
            level().sendParticles(ParticleTypes.SNOWFLAKE, hit.getX(), hit.getY(.55), hit.getZ(), 8, .24, .46, .24, .05);
            // A piercing needle records the victim and keeps going, but it can hit only the
            // nearest new victim on each tick.
            if (n.pierced == null) { remove(n); return; }
            n.pierced.add(hit.getUUID());
        }
        // A clip that stopped more than 0.01 short means a block was hit, so the needle ends;
        // otherwise a one-tick visual is sent, wider for piercing needles, and the needle
        // advances.
        if (end.distanceToSqr(next) > 1.0E-4) remove(n); else { visual(CloverDemonIcePayload.NEEDLE, n.at, next, n.pierced == null ? .18f : .29f, 1); n.at = next; }
        }
    }
    /**
     * Forgetting the id keeps the interaction registry free of needles that no longer exist.
     */
    private void remove(Needle n) { needles.remove(n); CloverProjectileInteractions.forget(n.id); }

    public void clear() {
        // The REMOVE packet is sent only when there is something to erase.
        if (!needles.isEmpty() || !pillars.isEmpty()) visual(CloverDemonIcePayload.REMOVE, lilith.position(), lilith.position(), 0, 1);
        for (Needle n : needles) CloverProjectileInteractions.forget(n.id);
        needles.clear(); pillars.clear();
        if (heldGrasp != null) { CloverProjectileInteractions.forget(heldGrasp); heldGrasp = null; }
        // This caster's grips get a null caster and release 0, so valid() fails and the hold ends
        // at once. The entries stay until immuneUntil, so those victims still cannot be gripped
        // again.
        GRIPS.replaceAll((id, g) -> g.caster == lilith ? new Grip(null, g.victim, g.anchor, 0, g.immuneUntil) : g);
    }

    /**
     * True only while the grip's caster passes valid() and the game time is before release.
     */
    public static boolean gripped(Entity victim) { Grip g = GRIPS.get(victim.getUUID()); return g != null && valid(g) && g.victim.level().getGameTime() < g.release; }

    @SubscribeEvent
    public static void maintainGrips(ServerTickEvent.Post event) {
        // Runs after every server tick. An entry is dropped when its victim dies or is removed, or
        // when the immune period ends. A gripped victim loses all velocity, mob pathing is
        // stopped, and the victim is snapped back to the anchor once it drifts more than about
        // 0.13 blocks.
        GRIPS.values().removeIf(g -> {
            if (!g.victim.isAlive() || g.victim.isRemoved() || g.victim.level().getGameTime() >= g.immuneUntil) return true;
            if (!gripped(g.victim)) return false; LivingEntity target = g.victim; target.setDeltaMovement(Vec3.ZERO);
            if (target instanceof Mob mob) mob.getNavigation().stop();
            // Players move on their own client, so they are sent back through a connection
            // teleport; other entities are simply repositioned.
            if (target.distanceToSqr(g.anchor) > .018) { if (target instanceof ServerPlayer p) p.connection.teleport(g.anchor.x, g.anchor.y, g.anchor.z, p.getYRot(), p.getXRot()); else target.setPos(g.anchor); }
            target.hurtMarked = true; return false; });
    }

    /**
     * Drops every grip when the server stops, so entity references do not outlive it.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { GRIPS.clear(); }
    private static boolean valid(Grip g) { return g.caster != null && g.caster.isAlive() && !g.caster.isRemoved() && !g.caster.hasEffect(IxnetixModMobEffects.ANTI_MAGIC) && g.victim.level() == g.caster.level(); }
    private static boolean enemy(LivingEntity owner, LivingEntity t) { return CloverCharacterCombat.valid(owner, t) && !owner.isAlliedTo(t)
        && !(owner instanceof ServerPlayer player && CloverBlackCrescentHandler.friendly(player, t))
        && !(t instanceof net.minecraft.world.entity.decoration.ArmorStand)
        && !CloverManaSenseServerHandler.isSpellEntity(t); }
    /**
     * Returns the first block hit, or the end point when nothing blocks the way.
     */
    private static Vec3 clip(LivingEntity source, Vec3 from, Vec3 to) { return source.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).getLocation(); }
    /**
     * The caster is both the direct and the indirect source; the return value tells whether the
     * hurt was applied.
     */
    private static boolean damage(LivingEntity source, LivingEntity target, float amount) { return CloverSlashAdaptation.scaledAreaHurt(target, source.damageSources().indirectMagic(source, source), amount, ATTRIBUTE); }
    private void sound(Vec3 pos, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) { level().playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.HOSTILE, volume, pitch); }
}
