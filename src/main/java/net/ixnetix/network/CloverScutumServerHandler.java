/*
 * Keeps a per-player star shield alive on the server while its caster keeps sending hold input,
 * and uses the shield's plane to block projectiles, entity damage and spell rays. The input method
 * checks eligibility, counts the caster's unexpired Conjunction stars and spends mana, then stores
 * a Shield in the shared ACTIVE map. After that, the server tick calls tickPlayer each tick. It
 * re-aims the shield, drains mana every 20 ticks, sends Scutum and Conjunction payloads to nearby
 * players and absorbs crossing projectiles. Damage events, interceptSpell and strikeAntiMagic all
 * pass hits to impact, which lowers guard or infusion reserve and calls stop when the shield
 * breaks.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.No1CarlEntity;
import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Quartile Scutum: four Conjunction stars form a floating rectangular shield; the Atrum variant uses five as a pentagon. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverScutumServerHandler {
    /**
     * Half extents in blocks, so the rectangular shield is 7 wide and 5 tall in its own right/up
     * axes.
     */
    public static final double HALF_WIDTH = 3.5;
    public static final double HALF_HEIGHT = 2.5;
    /**
     * Guard every new shield starts with; impact subtracts hit amounts from it and the shield
     * shatters at zero or below.
     */
    public static final float MAX_GUARD = 160F;
    /**
     * One shield per owner UUID, shared by every handler here; entries are removed only by stop or
     * when the server stops.
     */
    private static final Map<UUID, Shield> ACTIVE = new HashMap<>();

    /**
     * Looked up by name on every call instead of being cached in a field.
     */
    private static int magic() {
        return CloverMagicData.findMagicType("star");
    }

    /**
     * Live state of one cast; center and normal are recomputed by aim on every tick.
     */
    private static final class Shield {
        final ServerPlayer owner;
        final ServerLevel level;
        final long started;
        final boolean atrum;
        final int duration;
        /**
         * Game time of the last hold input; tickPlayer ends the shield once more than 12 ticks
         * pass without a refresh.
         */
        long lastInput;
        /**
         * For Atrum shields only non-magic hits lower this, because magic hits drain the infusion
         * reserve instead.
         */
        float guard = MAX_GUARD;
        Vec3 center;
        Vec3 normal;

        /**
         * Infused casts get a fixed 400 ticks, while plain casts let CloverRuneSpell adjust the
         * 400-tick base.
         */
        Shield(ServerPlayer p, boolean infused) {
            duration = infused ? 400 : new CloverRuneSpell(p).duration(400);
            atrum = infused;
            owner = p;
            level = p.serverLevel();
            started = lastInput = level.getGameTime();
            // Must run after atrum and owner are assigned, because aim reads both.
            aim(this);
        }
    }

    public static boolean active(ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    /**
     * Returns 0 when the player has no shield.
     */
    public static float guard(ServerPlayer p) {
        Shield s = ACTIVE.get(p.getUUID());
        return s == null ? 0 : s.guard;
    }

    public static boolean atrum(ServerPlayer p) {
        Shield s = ACTIVE.get(p.getUUID());
        return s != null && s.atrum;
    }

    /**
     * Used both to start a cast and on every tick to keep it. The infused form needs spell 7
     * usable, star infusion active and spell 1 usable as well, and any listed spell or binding
     * state on the player blocks both forms.
     */
    private static boolean eligible(ServerPlayer p, boolean infused) {
        return !CloverFlagellumServerHandler.active(p) && !CloverHastaServerHandler.active(p)
                && p.isAlive() && !p.isSpectator()
                && CloverMagicServerHandler.getActiveMagicType(p) == magic()
                && CloverSpellDiscoveryData.canUseSpell(p, magic(), infused ? 7 : 1, false)
                && (!infused || (CloverStarInfusion.active(p)
                        && CloverSpellDiscoveryData.canUseSpell(p, magic(), 1, false)))
                && !CloverDarkBindingServerHandler.isBound(p) && !CloverBlackHoleServerHandler.isFrozen(p)
                && !CloverSecondSightHandler.active(p) && !CloverNachtDevilHandler.paralyzed(p)
                && !CloverShadowServerHandler.active(p) && !CloverShadowCorridorHandler.casting(p)
                && !CloverMonumentHandler.bound(p);
    }

    public static void input(ServerPlayer p, int action) {
        input(p, action, false);
    }

    /**
     * Actions 2 and 3 release, 0 and 1 press or hold, and any other value is ignored. Only action
     * 0 may create a new shield, and a 1 with no shield does nothing.
     */
    public static void input(ServerPlayer p, int action, boolean infused) {
        if (action == 2 || action == 3) {
            // Releases only end a shield of the matching variant, so releasing the infused key
            // leaves a plain shield running and the reverse.
            if (active(p) && atrum(p) == infused) {
                stop(p, false);
            }
            return;
        }
        if (action != 0 && action != 1) {
            return;
        }
        Shield s = ACTIVE.get(p.getUUID());
        if (s != null) {
            // A hold for the other variant, or a player who is no longer eligible, ends the
            // current shield instead of refreshing it.
            if (s.atrum != infused || !eligible(p, infused)) stop(p, false);
            else s.lastInput = p.serverLevel().getGameTime();
            return;
        }
        if (action != 0 || !eligible(p, infused)
                || !CloverMagicServerHandler.canChargeSpell(p, magic(), infused ? 7 : 1, true, false)) {
            return;
        }
        // Only stars whose expiry lies in the future count: four are needed for the rectangle and
        // five for the pentagon.
        if (CloverConjunctionServerHandler.stars(p).stream()
                .filter(st -> st.expires() > p.serverLevel().getGameTime()).count() < (infused ? 5 : 4)) {
            p.displayClientMessage(Component.literal(infused
                    ? "Activate infusion and place five Conjunction stars first"
                    : "Place four Conjunction stars first"), true);
            return;
        }
        // Mana is spent before the Shield exists, so a failed payment leaves no state behind; the
        // same cost is computed again below for the cast record.
        if (!CloverMagicServerHandler.trySpendSpellMana(p,
                CloverProgressionData.spellManaCost(p, CloverMagicBalance.cost("star", infused ? 7 : 1)),
                infused ? "Atrum Scutum" : "Quartile Scutum")) return;
        s = new Shield(p, infused);
        // Registered before sending so that later active, guard and atrum queries already see it.
        ACTIVE.put(p.getUUID(), s);
        send(s, s.center, 0);
        moveStars(s);
        CloverMagicServerHandler.recordSuccessfulCast(p, magic(), infused ? 7 : 1,
                CloverProgressionData.spellManaCost(p, CloverMagicBalance.cost("star", infused ? 7 : 1)));
        s.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.7F, 1.7F);
    }

    /**
     * Gives the horizontal axis across the shield as normal × up. For normal (0,0,1) this yields
     * (-1,0,0). When looking nearly straight up or down the cross product is almost zero, so +X is
     * used instead of normalizing a tiny vector.
     */
    public static Vec3 right(Vec3 normal) {
        Vec3 r = normal.cross(new Vec3(0, 1, 0));
        return r.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : r.normalize();
    }

    /**
     * The center sits 2.4 blocks along the look direction from the eyes, raised 0.95 blocks, or
     * 1.85 for the larger Atrum pentagon.
     */
    private static void aim(Shield s) {
        s.normal = s.owner.getLookAngle().normalize();
        s.center = s.owner.getEyePosition().add(0, s.atrum ? 1.85 : 0.95, 0).add(s.normal.scale(2.4));
    }

    /**
     * a and b are the signed distances of the segment ends from the plane. Only segments going
     * from the front (a ≥ 0) to the back (b ≤ 0) count, so hits from behind pass through. The a −
     * b guard rejects parallel or zero-length segments and prevents division by zero. Example:
     * center at the origin, normal (0,0,1), from z=2 to z=−2 gives a=2, b=−2 and a crossing at
     * z=0; the crossing is then kept only if it lies within the half extents along the right and
     * up axes.
     */
    public static Vec3 intersection(Vec3 center, Vec3 normal, Vec3 from, Vec3 to) {
        double a = from.subtract(center).dot(normal), b = to.subtract(center).dot(normal);
        if (a < 0 || b > 0 || a - b < 1.0e-7) return null;
        Vec3 p = from.add(to.subtract(from).scale(a / (a - b))), d = p.subtract(center);
        Vec3 r = right(normal), u = r.cross(normal).normalize();
        return Math.abs(d.dot(r)) <= HALF_WIDTH && Math.abs(d.dot(u)) <= HALF_HEIGHT ? p : null;
    }

    /**
     * Vertex i of a radius-7 pentagon in shield-plane (right, up) coordinates, starting at the top
     * and moving 72° counter-clockwise each step. i=0 gives (0,7,0).
     */
    public static Vec3 pentagonVertex(int i) {
        double angle = Math.PI / 2.0 + i * Math.PI * 2.0 / 5.0;
        return new Vec3(Math.cos(angle) * 7.0, Math.sin(angle) * 7.0, 0.0);
    }

    /**
     * The plain variant uses the rectangle test. Atrum uses the same plane crossing, then an
     * inside test against the convex pentagon.
     */
    public static Vec3 intersection(Vec3 center, Vec3 normal, Vec3 from, Vec3 to, boolean atrum) {
        if (!atrum) return intersection(center, normal, from, to);
        double a = from.subtract(center).dot(normal), b = to.subtract(center).dot(normal);
        if (a < 0 || b > 0 || a - b < 1.0e-7) return null;
        Vec3 p = from.add(to.subtract(from).scale(a / (a - b))), d = p.subtract(center);
        Vec3 r = right(normal), u = r.cross(normal).normalize();
        double x = d.dot(r), y = d.dot(u);
        // The vertices run counter-clockwise, so an inside point lies left of every edge and each
        // 2D cross product is non-negative; the 1.0e-6 tolerance keeps points on an edge.
        for (int i = 0; i < 5; i++) {
            Vec3 a0 = pentagonVertex(i), b0 = pentagonVertex((i + 1) % 5);
            double cross = (b0.x - a0.x) * (y - a0.y) - (b0.y - a0.y) * (x - a0.x);
            if (cross < -1.0e-6) return null;
        }
        return p;
    }

    /**
     * Only sends star positions to clients and never changes the stars' stored points, so stop can
     * later resend each star's own point to put them back.
     */
    private static void moveStars(Shield s) {
        Vec3 r = right(s.normal), u = r.cross(s.normal).normalize();
        int i = 0;
        for (var star : CloverConjunctionServerHandler.stars(s.owner).stream().limit(s.atrum ? 5 : 4).toList()) {
            Vec3 offset = pentagonVertex(i);
            // Rectangle corners in loop order: 0 is left-bottom, 1 right-bottom, 2 left-top and 3
            // right-top, each offset by the half extents.
            Vec3 p = s.atrum ? s.center.add(r.scale(offset.x)).add(u.scale(offset.y))
                    : s.center.add(r.scale((i % 2 == 0 ? -1 : 1) * HALF_WIDTH))
                            .add(u.scale((i < 2 ? -1 : 1) * HALF_HEIGHT));
            i++;
            for (ServerPlayer v : s.level.players()) {
                // 16_384 is 128 squared, so only players within 128 blocks of the owner receive
                // updates.
                if (v.distanceToSqr(s.owner) < 16_384) PacketDistributor.sendToPlayer(v,
                        new CloverConjunctionPayload(star.id(), s.owner.getUUID(), p, p, star.color(), s.atrum ? 3 : 0));
            }
        }
    }

    public static void tickPlayer(ServerPlayer p) {
        Shield s = ACTIVE.get(p.getUUID());
        if (s == null) return;
        long now = s.level.getGameTime();
        // Ends the shield on a dimension change, lost eligibility, more than 12 ticks without
        // input, reaching its duration, or too few live stars.
        if (p.level() != s.level || !eligible(p, s.atrum) || now - s.lastInput > 12
                || now - s.started >= s.duration
                || CloverConjunctionServerHandler.stars(p).stream().filter(st -> st.expires() > now).count()
                        < (s.atrum ? 5 : 4)) {
            stop(p, false);
            return;
        }
        // Drains 45 mana, or 75 for Atrum, at each 20-tick mark after the start tick; failing to
        // pay ends the shield.
        if (now > s.started && (now - s.started) % 20 == 0
                && !CloverMagicServerHandler.trySpendManaDrain(p, s.atrum ? 75 : 45,
                        s.atrum ? "Atrum Scutum" : "Quartile Scutum")) {
            stop(p, false);
            return;
        }
        aim(s);
        send(s, s.center, 0);
        moveStars(s);
        // Projectiles are gathered from a cube reaching 32 blocks each way from the shield center.
        List<Projectile> projectiles = s.level.getEntitiesOfClass(Projectile.class,
                new AABB(s.center, s.center).inflate(32), pj -> !pj.isRemoved());
        for (Projectile projectile : projectiles) {
            // Tests the path the projectile will take this tick first, then its last-tick path
            // from xo/yo/zo, so one that already crossed the plane is still caught.
            Vec3 from = projectile.position(), to = from.add(projectile.getDeltaMovement());
            Vec3 entryPoint = intersection(s.center, s.normal, from, to, s.atrum);
            if (entryPoint == null) entryPoint = intersection(s.center, s.normal,
                    new Vec3(projectile.xo, projectile.yo, projectile.zo), from, s.atrum);
            if (entryPoint == null) continue;
            // A block between the projectile and the entry point means the shield sits behind a
            // wall, so the projectile is left alone.
            BlockHitResult wall = s.level.clip(new ClipContext(from, entryPoint, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, projectile));
            if (wall.getType() == HitResult.Type.BLOCK) continue;
            // Arrows deal base damage times speed with a floor of 4, for example 2 × 3 = 6; every
            // other projectile deals a flat 12.
            float amount = projectile instanceof AbstractArrow arrow
                    ? (float) Math.max(4, arrow.getBaseDamage() * projectile.getDeltaMovement().length()) : 12;
            projectile.discard();
            impact(s, entryPoint, amount, CloverStarInfusion.magic(projectile));
            // impact may have shattered the shield, so the loop stops instead of blocking more
            // with a removed shield.
            if (!active(p)) break;
        }
    }

    /**
     * Cancels incoming damage when the line from the attacker to the victim's box center crosses
     * any shield in the victim's level from the front; the shield's owner does not have to be the
     * victim.
     */
    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent e) {
        if (e.isCanceled() || e.getAmount() <= 0) return;
        DamageSource source = e.getSource();
        if (source.getDirectEntity() == null && source.getEntity() == null) return;
        Vec3 from = source.getDirectEntity() != null ? source.getDirectEntity().position() : source.getSourcePosition();
        // Living direct attackers are traced from their eyes; other sources use the direct entity
        // position or the source position.
        if (source.getDirectEntity() instanceof LivingEntity living) from = living.getEyePosition();
        if (from == null) return;
        // Iterates over a copy because impact can call stop and remove entries from ACTIVE; only
        // the first matching shield takes the hit.
        for (Shield s : List.copyOf(ACTIVE.values())) {
            if (s.level != e.getEntity().level()) continue;
            Vec3 wall = intersection(s.center, s.normal, from, e.getEntity().getBoundingBox().getCenter(),
                    s.atrum);
            if (wall == null) continue;
            e.setCanceled(true);
            if (source.getDirectEntity() instanceof Projectile projectile) projectile.discard();
            impact(s, wall, e.getAmount(), CloverStarInfusion.magic(source));
            return;
        }
    }

    public static Vec3 interceptSpell(ServerLevel level, Vec3 from, Vec3 to, float amount) { return interceptSpell(level, from, to, amount, null); }

    public static Vec3 interceptSpell(ServerLevel level, Vec3 from, Vec3 to, float amount, Entity attacker) { return interceptSpell(level, from, to, amount, attacker, true); }

    /**
     * Returns the point where a spell segment is absorbed, or null. Each defense after the Scutum
     * search receives the nearest squared distance found so far as its limit, so a later non-null
     * contact is the nearer one. That is why the resolution below checks cradle, Carl, silver
     * shields, star arts and Camille in reverse discovery order.
     */
    public static Vec3 interceptSpell(ServerLevel level, Vec3 from, Vec3 to, float amount, Entity attacker, boolean magic) {
        Shield best = null;
        Vec3 point = null;
        double bestDistance = Double.MAX_VALUE;
        for (Shield s : ACTIVE.values()) {
            if (s.level != level) continue;
            Vec3 hit = intersection(s.center, s.normal, from, to, s.atrum);
            if (hit != null && from.distanceToSqr(hit) < bestDistance) {
                best = s;
                point = hit;
                bestDistance = from.distanceToSqr(hit);
            }
        }
        List<CloverNeverlandServerHandler.Boundary> bounds = CloverNeverlandServerHandler.boundaries(level, attacker, from, to);
        double boundaryDistance = bounds.isEmpty() ? Double.MAX_VALUE : from.distanceToSqr(bounds.get(0).point());
        List<AntiMagicBarrier> seaNests = CloverSeaNestHandler.barriers(level, attacker, from, to);
        double seaNestDistance = seaNests.isEmpty() ? Double.MAX_VALUE : from.distanceToSqr(seaNests.get(0).point());
        YunoSpadeRaidEntity shieldedCamille = null;
        Vec3 shieldPoint = null;
        double spadeDistance = Math.min(bestDistance, Math.min(boundaryDistance, seaNestDistance));
        for (YunoSpadeRaidEntity camille : level.getEntitiesOfClass(YunoSpadeRaidEntity.class,
                new AABB(from, to).inflate(8))) {
            // A Camille is skipped when it is the attacker itself, or when it may not damage a
            // living attacker.
            if (camille == attacker || (attacker instanceof LivingEntity living
                    && !camille.canDamageTarget(living))) continue;
            Vec3 hit = camille.shieldIntersection(from, to);
            if (hit != null && from.distanceToSqr(hit) < spadeDistance) {
                shieldedCamille = camille;
                shieldPoint = hit;
                spadeDistance = from.distanceToSqr(hit);
            }
        }
        double carlDistance = Math.min(bestDistance, Math.min(boundaryDistance, Math.min(seaNestDistance, spadeDistance)));
        CloverStarArts.Contact starShield = CloverStarArts.contact(level, attacker, from, to, carlDistance);
        if (starShield != null) carlDistance = from.distanceToSqr(starShield.point());
        CloverSilverShields.Contact silvers = CloverSilverShields.contact(level, attacker, from, to, carlDistance);
        if (silvers != null) carlDistance = from.distanceToSqr(silvers.point());
        CloverCarl.Contact carl = CloverCarl.contact(level, attacker, from, to, carlDistance);
        if (carl != null) carlDistance = from.distanceToSqr(carl.point());
        Vec3 cradleAbsorb = CloverSeaCradleHandler.intercept(level, attacker, from, to, amount, carlDistance);
        if (cradleAbsorb != null) return cradleAbsorb;
        if (carl != null) { CloverCarl.strike(carl, amount); return carl.point(); }
        if (silvers != null) { CloverSilverShields.strike(silvers, amount); return silvers.point(); }
        if (starShield != null) { CloverStarArts.strike(starShield.owner(), starShield.point(), amount); return starShield.point(); }
        if (shieldedCamille != null) { shieldedCamille.strikeMagicShield(shieldPoint, amount); return shieldPoint; }
        // The sea nest wins only when it is strictly nearer than both the Scutum hit and the
        // Neverland boundary.
        if (!seaNests.isEmpty() && from.distanceToSqr(seaNests.get(0).point()) < Math.min(bestDistance, boundaryDistance)) {
            AntiMagicBarrier barrier = seaNests.get(0);
            CloverSeaNestHandler.strike(barrier.owner(), barrier.point(), amount);
            return barrier.point();
        }
        // Ties between a boundary and a Scutum go to the Scutum.
        if (boundaryDistance < bestDistance) {
            CloverNeverlandServerHandler.Boundary boundary = bounds.get(0);
            CloverNeverlandServerHandler.consumeBoundary(boundary.owner(), boundary.point(), amount);
            return boundary.point();
        }
        // When nothing was hit, point is still null and is returned as such.
        if (best != null) impact(best, point, amount, magic);
        return point;
    }

    /**
     * The flags choose which handler strikeAntiMagic sends a strike to; each shorter constructor
     * sets the missing trailing flags to false.
     */
    public record AntiMagicBarrier(UUID owner, Vec3 point, float strength, boolean field, boolean nest, boolean cradle, boolean star) {
        public AntiMagicBarrier(UUID owner, Vec3 point, float strength, boolean field, boolean nest, boolean cradle) { this(owner, point, strength, field, nest, cradle, false); }
        public AntiMagicBarrier(UUID owner, Vec3 point, float strength, boolean field, boolean nest) { this(owner, point, strength, field, nest, false); }
        public AntiMagicBarrier(UUID owner, Vec3 point, float strength, boolean field) { this(owner, point, strength, field, false); }
        public AntiMagicBarrier(UUID owner, Vec3 point, float strength) { this(owner, point, strength, false); }
    }

    /**
     * Lists every barrier the caster's segment crosses, nearest first, with the strength each can
     * still absorb.
     */
    public static List<AntiMagicBarrier> antiMagicBarriers(LivingEntity caster, Vec3 from, Vec3 to) {
        ArrayList<AntiMagicBarrier> barriers = new ArrayList<>();
        CloverCarl.Contact carl = CloverCarl.contact((ServerLevel) caster.level(), caster, from, to, Double.MAX_VALUE);
        // Carl's strength is listed as a third of its guard, matching the ×3 and ÷3 scaling when
        // strikeAntiMagic strikes Carl.
        if (carl != null) barriers.add(new AntiMagicBarrier(carl.carl().getUUID(), carl.point(), carl.carl().guard() / 3F));
        for (Shield shield : ACTIVE.values()) {
            // A caster's own shield, and shields of owners counted as friendly, do not block the
            // caster.
            if (shield.level != caster.level() || shield.owner == caster) continue;
            if (CloverBlackCrescentHandler.friendly(caster, shield.owner)) continue;
            Vec3 point = intersection(shield.center, shield.normal, from, to, shield.atrum);
            // Atrum shields report the owner's infusion reserve as their strength, because magic
            // hits drain that reserve and not guard.
            if (point != null) barriers.add(new AntiMagicBarrier(shield.owner.getUUID(), point, shield.atrum ? CloverStarInfusion.reserve(shield.owner) : shield.guard));
        }
        for (YunoSpadeRaidEntity camille : ((ServerLevel) caster.level()).getEntitiesOfClass(YunoSpadeRaidEntity.class, new AABB(from, to).inflate(8))) {
            Vec3 point = camille.shieldIntersection(from, to);
            if (point != null && camille.canDamageTarget(caster)) barriers.add(new AntiMagicBarrier(camille.getUUID(), point, camille.shieldGuard()));
        }
        for (CloverNeverlandServerHandler.Boundary boundary : CloverNeverlandServerHandler.boundaries((ServerLevel) caster.level(), caster, from, to))
            barriers.add(new AntiMagicBarrier(boundary.owner(), boundary.point(), CloverNeverlandServerHandler.boundaryReserve(boundary.owner()), true));
        CloverStarArts.Contact star = CloverStarArts.contact((ServerLevel) caster.level(), caster, from, to, Double.MAX_VALUE);
        if (star != null) barriers.add(new AntiMagicBarrier(star.owner(), star.point(), star.guard(), false, false, false, true));
        barriers.addAll(CloverSeaCradleHandler.barriers(caster, from, to));
        barriers.addAll(CloverSeaNestHandler.barriers((ServerLevel) caster.level(), caster, from, to));
        barriers.sort(Comparator.comparingDouble(v -> from.distanceToSqr(v.point())));
        return barriers;
    }

    /**
     * Returns how much of amount the barrier absorbed. The flags are tested in a fixed order, and
     * an unflagged owner is looked up first as a Scutum, then as a shielded Carl, then as a
     * Camille in any level.
     */
    public static float strikeAntiMagic(AntiMagicBarrier barrier, float amount) {
        if (barrier.star()) return CloverStarArts.strike(barrier.owner(), barrier.point(), amount);
        if (barrier.cradle()) return CloverSeaCradleHandler.strike(barrier.owner(), amount);
        if (barrier.nest()) return CloverSeaNestHandler.strike(barrier.owner(), barrier.point(), amount);
        if (barrier.field()) return CloverNeverlandServerHandler.consumeBoundary(barrier.owner(), barrier.point(), amount);
        Shield shield = ACTIVE.get(barrier.owner());
        if (shield == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Carl takes three times the damage, and the absorbed result is divided by 3 to return
            // to caller units.
            if (server != null) for (ServerLevel level : server.getAllLevels()) if (level.getEntity(barrier.owner()) instanceof No1CarlEntity carl && carl.shieldUp())
                return CloverCarl.strike(new CloverCarl.Contact(carl, barrier.point()), amount * 3) / 3F;
            if (server != null) for (ServerLevel level : server.getAllLevels()) if (level.getEntity(barrier.owner()) instanceof YunoSpadeRaidEntity camille) {
                // A Camille absorbs at most its remaining shield guard, and the strike is skipped
                // when that is zero.
                float broken = Math.min(amount, camille.shieldGuard());
                if (broken > 0F) camille.strikeShield(barrier.point(), broken);
                return broken;
            }
            return 0F;
        }
        // Caps the absorbed amount at what the shield can still take, then applies it as a magic
        // hit.
        float broken = Math.min(amount, shield.atrum ? CloverStarInfusion.reserve(shield.owner) : shield.guard);
        if (broken > 0F) impact(shield, barrier.point(), broken, true);
        return broken;
    }

    /**
     * Defense XP counts only the part of the hit the remaining guard could cover, so overkill
     * earns nothing extra.
     */
    private static void impact(Shield s, Vec3 point, float amount, boolean magicHit) {
        CloverSpellProgressionData.addDefenseXp(s.owner, s.atrum ? "Quintile: Atrum Scutum" : "Quartile Scutum",
                Math.min(Math.max(0, amount), Math.max(0, s.guard)));
        // A magic hit on an Atrum shield consumes at least 1 reserve; every other hit lowers
        // guard, for example 160 − 12 = 148 for a plain projectile.
        if (s.atrum && magicHit) CloverStarInfusion.consume(s.owner, Math.max(1, amount));
        else s.guard -= amount;
        send(s, point, 1);
        s.level.playSound(null, point.x, point.y, point.z, SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.PLAYERS, 0.8F, 0.85F + s.level.random.nextFloat() * 0.4F);
        // When the Atrum shield survives but the infusion has run out, the infusion is formally
        // ended; tickPlayer's eligibility check then removes the shield.
        if (s.guard <= 0) stop(s.owner, true);
        else if (s.atrum && !CloverStarInfusion.active(s.owner)) CloverStarInfusion.end(s.owner);
    }

    /**
     * Removal happens first, so repeated or nested calls for the same player return at once.
     */
    public static void stop(ServerPlayer p, boolean shattered) {
        Shield s = ACTIVE.remove(p.getUUID());
        if (s == null) return;
        // State 3 marks a shatter and −1 a normal end.
        send(s, s.center, shattered ? 3 : -1);
        // Resends every star of the player at its stored point to every player in the level, with
        // no distance limit, which undoes the moveStars display.
        for (var star : CloverConjunctionServerHandler.stars(p)) {
            for (ServerPlayer v : s.level.players()) PacketDistributor.sendToPlayer(v,
                    new CloverConjunctionPayload(star.id(), p.getUUID(), star.point(), star.point(), star.color(),
                            CloverConjunctionServerHandler.blackStars(p) ? 3 : 0));
        }
        // Shattering sets a 160-tick cooldown, while any other end sets 100.
        CloverMagicServerHandler.setSpellCooldown(p, magic(), s.atrum ? 7 : 1, shattered ? 160 : 100);
        CloverMagicServerHandler.syncSpellCooldowns(p);
        if (shattered) {
            p.displayClientMessage(Component.literal(s.atrum ? "Atrum Scutum shattered" : "Quartile Scutum shattered"), true);
            s.level.playSound(null, p.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1, 0.65F);
        }
    }

    /**
     * Sends the shield's current geometry, guard, state, variant and infusion reserve; hit is the
     * impact point, or the center for non-impact updates.
     */
    private static void send(Shield s, Vec3 hit, int state) {
        CloverScutumPayload p = new CloverScutumPayload(s.owner.getUUID(), s.center, s.normal, hit, s.guard,
                state, s.atrum, CloverStarInfusion.reserve(s.owner));
        for (ServerPlayer v : s.level.players()) if (v.distanceToSqr(s.owner) < 16_384)
            PacketDistributor.sendToPlayer(v, p);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Pre e) {
        // Works on a copy because stop removes entries. A shield is dropped when its stored player
        // object is no longer the one the server lists under that UUID.
        for (Shield s : List.copyOf(ACTIVE.values())) {
            if (e.getServer().getPlayerList().getPlayer(s.owner.getUUID()) != s.owner) stop(s.owner, false);
            else tickPlayer(s.owner);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Clears every shield so no player objects survive into a later server run.
        ACTIVE.clear();
    }
}
