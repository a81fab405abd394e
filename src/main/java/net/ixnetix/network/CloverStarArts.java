/*
 * Runs the server side of three star spells: shields conjured over a player and beams fired from
 * nearby Conjunction stars. Casting checks the anchor count and other channelled Star spells, then
 * stores one Shield per player UUID or one Beam per anchor in static maps. Damage and
 * projectile-tick handlers test each attack segment against every shield and drain its guard,
 * while the server tick moves beams and expires shields. Both maps are server-wide state, trimmed
 * on logout and emptied on server stop. Visuals reach clients through payloads sent to players
 * within 160 blocks of the effect.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverStarArts {
    /**
     * These names are compared with the results of CloverMagicData.spellName, so they must match
     * the registered spell names exactly.
     */
    public static final String SINGLE = "Single-Star Shield";
    public static final String MULTI = "Multi-Star Shield";
    public static final String BEAMS = "Star Beams";

    /**
     * Keyed by owner UUID, so a player holds at most one shield. SHOTS is keyed by each beam's own
     * spell id instead.
     */
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();
    private static final Map<UUID, Beam> SHOTS = new HashMap<>();

    public static boolean matches(int magicType, int spell) { return "star".equals(CloverMagicData.magicId(magicType)) && Set.of(SINGLE, MULTI, BEAMS).contains(CloverMagicData.spellName(magicType, spell)); }

    /**
     * Keeps the player's Conjunction stars that have not expired and lie within 64 blocks (4096 is
     * 64 squared).
     */
    private static List<CloverConjunctionServerHandler.Star> anchors(ServerPlayer p) { return CloverConjunctionServerHandler.stars(p).stream().filter(s -> s.expires() > p.level().getGameTime() && s.point().distanceToSqr(p.position()) <= 4096.0).toList(); }

    /**
     * Multi-Star Shield needs four anchors and every other spell needs one. It also fails while a
     * Scutum, Hasta or Flagellum spell is active. The refusal message goes to the action bar.
     */
    public static boolean ready(ServerPlayer p, int spell, boolean message) {
        String name = CloverMagicData.spellName(CloverMagicData.findMagicType("star"), spell);
        int need = MULTI.equals(name) ? 4 : 1;
        boolean ready = anchors(p).size() >= need && !CloverScutumServerHandler.active(p) && !CloverHastaServerHandler.active(p) && !CloverFlagellumServerHandler.active(p);
        if (!ready && message) p.displayClientMessage(Component.literal("Place " + need + " Conjunction star" + (need == 1 ? "" : "s") + " nearby; release other channelled Star spells first"), true);
        return ready;
    }

    public static void cast(ServerPlayer p, int spell, float power) {
        // Rechecks readiness silently, because the caller may have checked earlier.
        if (!ready(p, spell, false)) return;
        String name = CloverMagicData.spellName(CloverMagicData.findMagicType("star"), spell);
        if (!BEAMS.equals(name)) {
            // Any existing shield is finished first, so clients get its end phase before the new
            // shield replaces it in the map.
            finish(p.getUUID());
            Shield shield = new Shield(p, MULTI.equals(name));
            SHIELDS.put(p.getUUID(), shield);
            send(shield, 0, shield.center);
            shield.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.4F);
            return;
        }
        Vec3 eye = p.getEyePosition();
        // The aim point is where a 48-block ray from the eye along the look direction meets a
        // block collider, or the ray's end.
        Vec3 aim = p.serverLevel().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(48.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getLocation();
        double best = eye.distanceToSqr(aim);
        // The nearest enemy whose box, grown by 0.2, crosses the eye-to-aim ray pulls the aim
        // point in. All beams then converge on the first enemy in sight rather than on the wall
        // behind it.
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class, new AABB(eye, aim).inflate(0.4), candidate -> enemy(p, candidate))) {
            Optional<Vec3> target = e.getBoundingBox().inflate(0.2).clip(eye, aim);
            if (target.isPresent() && eye.distanceToSqr(target.get()) < best) { aim = target.get(); best = eye.distanceToSqr(aim); }
        }
        // This one set is shared by every beam of the cast, so a target is damaged at most once
        // per cast even if several beams reach it.
        Set<UUID> hit = new HashSet<>();
        for (CloverConjunctionServerHandler.Star star : anchors(p).stream().limit(4L).toList()) {
            // Power is floored at 0.05, so a beam deals at least 0.6 damage. A power of 1.0 gives
            // 12.
            Beam beam = new Beam(p, star.point(), aim, Math.max(0.05F, power), hit);
            SHOTS.put(beam.id, beam);
            send(beam, beam.position, beam.position);
        }
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8F, 1.8F);
    }

    private static boolean enemy(ServerPlayer p, LivingEntity e) { return e != p && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand) && !CloverBlackCrescentHandler.friendly(p, e) && CloverBlackCocoonServerHandler.canSpellHit(e, p.getUUID()); }

    // Multi shields are a horizontal disc entered from above; single shields are a dome entered from outside.
    public static Vec3 intersection(Vec3 center, double radius, boolean multi, Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        // Heights a and b are measured from the disc plane. The segment must start at or above it
        // and end at or below it, strictly descending. For example, a=3 and b=-1 give t=0.75, and
        // the point counts only within radius horizontally.
        if (multi) {
            double a = from.y - center.y, b = to.y - center.y;
            if (a < 0.0 || b > 0.0 || a - b < 1.0E-8) return null;
            Vec3 p = from.add(d.scale(a / (a - b)));
            return p.subtract(center).horizontalDistanceSqr() <= radius * radius ? p : null;
        }
        Vec3 f = from.subtract(center);
        double a = d.lengthSqr(), b = 2.0 * f.dot(d), c = f.lengthSqr() - radius * radius;
        // A start at or inside the sphere (c<=0) is rejected, so attacks from inside the dome pass
        // through. A zero-length segment is rejected too.
        if (c <= 0.0 || a < 1.0E-8) return null;
        double disc = b * b - 4.0 * a * c;
        if (disc < 0.0) return null;
        // The smaller root is the entry point. It must lie within the segment and on the upper
        // half of the sphere, with 0.05 of slack.
        double t = (-b - Math.sqrt(disc)) / (2.0 * a);
        if (t < 0.0 || t > 1.0) return null;
        Vec3 p = from.add(d.scale(t));
        return p.y >= center.y - 0.05 ? p : null;
    }

    public record Contact(UUID owner, Vec3 point, float guard) {}

    /**
     * Returns the shield crossing nearest to from, in the same level. Shields whose owner is
     * friendly with the caster are skipped, so allied attacks pass through. maxSq is only the
     * starting distance limit.
     */
    public static Contact contact(ServerLevel level, Entity caster, Vec3 from, Vec3 to, double maxSq) {
        Contact best = null;
        double limit = maxSq;
        for (Shield s : SHIELDS.values()) {
            if (s.level != level || caster != null && CloverBlackCrescentHandler.friendly(s.owner, caster)) continue;
            Vec3 p = intersection(s.center, s.radius, s.multi, from, to);
            if (p != null && from.distanceToSqr(p) < limit) { limit = from.distanceToSqr(p); best = new Contact(s.owner.getUUID(), p, s.guard); }
        }
        return best;
    }

    public static float strike(UUID player, Vec3 point, float amount) {
        Shield s = SHIELDS.get(player);
        if (s == null) return 0.0F;
        // Absorbs up to the remaining guard, and negative amounts count as zero. For example,
        // guard 90 hit for 120 absorbs 90, drops to 0 and finishes the shield. The damage handler
        // cancels the whole event regardless of the returned amount.
        float absorbed = Math.min(s.guard, Math.max(0.0F, amount));
        s.guard -= absorbed;
        CloverSpellProgressionData.addDefenseXp(s.owner, s.multi ? MULTI : SINGLE, absorbed);
        send(s, 1, point);
        s.level.playSound(null, point.x, point.y, point.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.8F, 1.2F);
        if (s.guard <= 0.0F) finish(player);
        return absorbed;
    }

    public static float guard(ServerPlayer player) { Shield s = SHIELDS.get(player.getUUID()); return s == null ? 0.0F : s.guard; }

    /**
     * Phase 2 tells clients the shield is gone. Calling this for a player without a shield does
     * nothing.
     */
    public static void finish(UUID player) { Shield s = SHIELDS.remove(player); if (s != null) send(s, 2, s.center); }

    @SubscribeEvent public static void damage(LivingIncomingDamageEvent event) {
        // Ignores cancelled, non-positive, client-side and invulnerability-bypassing damage.
        // Damage with no attacker and no direct entity is also ignored, since there is no origin
        // to trace.
        if (event.isCanceled() || event.getAmount() <= 0.0F || !(event.getEntity().level() instanceof ServerLevel level) || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        DamageSource source = event.getSource();
        if (source.getDirectEntity() == null && source.getEntity() == null) return;
        // The segment runs from a living attacker's eyes, or the damage source position, to the
        // victim's box centre.
        Vec3 from = source.getDirectEntity() instanceof LivingEntity living ? living.getEyePosition() : source.getSourcePosition();
        if (from == null) return;
        Contact contact = contact(level, source.getEntity(), from, event.getEntity().getBoundingBox().getCenter(), Double.MAX_VALUE);
        if (contact != null) {
            strike(contact.owner, contact.point, event.getAmount());
            event.setCanceled(true);
            if (source.getDirectEntity() instanceof Projectile projectile) projectile.discard();
        }
    }

    @SubscribeEvent public static void projectile(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Projectile projectile) || !(projectile.level() instanceof ServerLevel level) || projectile.isRemoved()) return;
        Vec3 from = projectile.position();
        Vec3 to = from.add(projectile.getDeltaMovement());
        // The segment is this tick's motion, cut short at the first block so shields behind walls
        // are not hit.
        to = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile)).getLocation();
        Contact contact = contact(level, projectile.getOwner(), from, to, Double.MAX_VALUE);
        if (contact == null) return;
        // Arrows press with base damage times speed, but at least 4. For example, base 2 at speed
        // 3 gives 6. Every other projectile counts as 12.
        float amount = projectile instanceof AbstractArrow arrow ? (float) Math.max(4.0, arrow.getBaseDamage() * projectile.getDeltaMovement().length()) : 12.0F;
        strike(contact.owner, contact.point, amount);
        projectile.discard();
        // Cancelling the pre-tick keeps the discarded projectile from moving or hitting anything
        // this tick.
        event.setCanceled(true);
    }

    public static void tickShots() {
        for (Beam beam : List.copyOf(SHOTS.values())) {
            // A beam lives at most 80 ticks and dies when its owner dies, is removed or changes
            // level.
            if (!beam.owner.isAlive() || beam.owner.isRemoved() || beam.owner.level() != beam.level || ++beam.age > 80) { end(beam); continue; }
            if (CloverProjectileInteractions.held(beam.id)) continue;
            // Each tick the beam moves up to speed blocks (4 by default), but never past its
            // remaining range.
            Vec3 from = beam.position, to = from.add(beam.direction.scale(Math.min(beam.speed, beam.range)));
            BlockHitResult wall = beam.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, beam.owner));
            to = wall.getLocation();
            LivingEntity best = null;
            double bestDistance = from.distanceToSqr(to);
            for (LivingEntity e : beam.level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(0.25), candidate -> enemy(beam.owner, candidate))) {
                AABB box = e.getBoundingBox().inflate(0.2);
                // An enemy already overlapping the start point is hit at that point, since
                // clipping from inside a box finds nothing.
                Optional<Vec3> target = box.contains(from) ? Optional.of(from) : box.clip(from, to);
                if (target.isPresent() && from.distanceToSqr(target.get()) < bestDistance) { best = e; to = target.get(); bestDistance = from.distanceToSqr(to); }
            }
            // When step returns true, this tick stops for the beam. Its callbacks can end it,
            // redirect it, or resend its position. A redirect changes the owner, direction, damage
            // and speed, and resets range to 64.
            if (CloverProjectileInteractions.step(beam.level, beam.id, beam.owner, from, to, beam.damage / 12.0F, beam.damage, () -> end(beam), (owner, dir, damageMulti, speedMulti) -> {
                beam.owner = owner; beam.direction = dir.normalize(); beam.damage *= damageMulti; beam.speed *= speedMulti; beam.range = 64.0;
            }, () -> send(beam, beam.position, beam.position))) continue;
            // A Scutum interception draws the beam up to the shield point before ending it. A Ki
            // defence from any player in the level ends it without a final segment.
            Vec3 shield = CloverScutumServerHandler.interceptSpell(beam.level, from, to, beam.damage, beam.owner);
            if (shield != null) { send(beam, from, shield); end(beam); continue; }
            boolean absorbed = false;
            for (ServerPlayer player : beam.level.players()) if (CloverKiProjectileDefense.intercept(player, beam.owner.getUUID(), from, to, beam.damage)) { absorbed = true; break; }
            if (absorbed) { end(beam); continue; }
            send(beam, from, to);
            // Range shrinks by the distance actually travelled, so hits and walls shortened this
            // step's cost.
            beam.range -= from.distanceTo(to); beam.position = to;
            if (best != null) {
                if (beam.hit.add(best.getUUID())) {
                    // Health plus absorption before the hit lets the XP reflect the damage
                    // actually dealt, never less than zero.
                    float before = best.getHealth() + best.getAbsorptionAmount();
                    if (CloverSpellBudget.hit(beam.budget, best, beam.owner.damageSources().indirectMagic(beam.owner, beam.owner), beam.damage)) CloverSpellProgressionData.addDamageXp(beam.owner, BEAMS, Math.max(0.0F, before - best.getHealth() - best.getAbsorptionAmount()));
                }
                // The beam ends on reaching an enemy even when the shared set shows that enemy was
                // already hit.
                end(beam); continue;
            }
            // The beam also stops at a block, when its range is spent, or when it reaches an
            // unloaded chunk.
            if (wall.getType() == HitResult.Type.BLOCK || beam.range < 0.001 || !beam.level.hasChunkAt(BlockPos.containing(to))) { end(beam); continue; }
        }
    }

    private static void end(Beam beam) { SHOTS.remove(beam.id); CloverProjectileInteractions.forget(beam.id); }

    /**
     * Beam payloads use kind 2 and take the segment start as their centre for the broadcast
     * distance check.
     */
    private static void send(Beam beam, Vec3 from, Vec3 to) { broadcast(beam.level, new CloverStarArtPayload(beam.id, from, to, 0.0F, 1.0F, 2, 0)); }

    /**
     * Kind 1 is a multi disc and 0 a single dome. Phase 0 is a refresh, 1 a hit and 2 the end. The
     * remaining guard is sent as a fraction of the maximum.
     */
    private static void send(Shield s, int phase, Vec3 point) { broadcast(s.level, new CloverStarArtPayload(s.owner.getUUID(), s.center, point, s.radius, s.guard / s.maximum, s.multi ? 1 : 0, phase)); }

    /**
     * Only players within 160 blocks (25600 is 160 squared) of the payload centre receive it.
     */
    private static void broadcast(ServerLevel level, CloverStarArtPayload payload) { for (ServerPlayer p : level.players()) if (p.position().distanceToSqr(payload.center()) < 25600.0) PacketDistributor.sendToPlayer(p, payload); }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        tickShots();
        for (Shield shield : List.copyOf(SHIELDS.values())) {
            ServerPlayer p = shield.owner;
            List<UUID> present = anchors(p).stream().map(CloverConjunctionServerHandler.Star::id).toList();
            // A shield also ends when any star it was built from has expired or moved out of the
            // 64-block anchor range. Otherwise clients are resynced every 10 ticks.
            if (!p.isAlive() || p.isRemoved() || p.level() != shield.level || shield.level.getGameTime() >= shield.end || !present.containsAll(shield.stars)) finish(p.getUUID());
            else if (shield.level.getGameTime() % 10L == 0L) send(shield, 0, shield.center);
        }
    }

    /**
     * Beams are matched by owner identity, so a beam that was redirected to another owner keeps
     * flying.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { finish(event.getEntity().getUUID()); for (Beam beam : List.copyOf(SHOTS.values())) if (beam.owner == event.getEntity()) end(beam); }

    @SubscribeEvent public static void stop(ServerStoppedEvent event) { SHIELDS.clear(); SHOTS.clear(); }

    /**
     * A multi shield is a 10-block disc 5 blocks above the caster with 240 guard, lasting 200
     * ticks. A single shield is a 3-block dome at the feet with 90 guard, lasting 120 ticks.
     */
    private static final class Shield {
        final ServerPlayer owner;
        final ServerLevel level;
        final Vec3 center;
        final boolean multi;
        final float radius;
        final float maximum;
        float guard;
        final long end;
        final List<UUID> stars;

        Shield(ServerPlayer owner, boolean multi) {
            this.owner = owner; level = owner.serverLevel(); this.multi = multi; radius = multi ? 10.0F : 3.0F;
            maximum = guard = multi ? 240.0F : 90.0F; center = owner.position().add(0.0, multi ? 5.0 : 0.05, 0.0);
            end = level.getGameTime() + (multi ? 200 : 120);
            // The first one or four anchor ids are recorded, and the shield lasts only while all
            // of them remain anchors.
            stars = anchors(owner).stream().limit(multi ? 4L : 1L).map(CloverConjunctionServerHandler.Star::id).toList();
        }
    }

    private static final class Beam {
        /**
         * The spell budget and id are taken when the beam is created, during cast, and are reused
         * for every later hit and interaction.
         */
        final CloverSpellBudget budget = CloverSpellBudget.current();
        final UUID id = CloverSharedCast.spellId();
        final ServerLevel level; final Set<UUID> hit; ServerPlayer owner; Vec3 position; Vec3 direction; float damage; double range = 64.0; double speed = 4.0; int age;
        Beam(ServerPlayer owner, Vec3 origin, Vec3 target, float amount, Set<UUID> hit) { this.owner = owner; level = owner.serverLevel(); position = origin; direction = target.subtract(origin).normalize(); damage = 12.0F * amount; this.hit = hit; }
    }

    private CloverStarArts() {}
}
