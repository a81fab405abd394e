/*
 * Runs every fire magna fireball as server-side state: each cast method builds one or more Ball
 * records, registers them in BALLS under their spell id and sends a first payload. The server tick
 * then calls tickBall on every registered ball. A ball follows a gather point near its owner for
 * GATHER plus its delay ticks, then advances one step per tick, sweeping blocks, living entities
 * and anti-magic barriers, and finishes by exploding, arming a fuse, linking a soul chain or
 * leaving a burning prison field. end sends the last phase and unregisters the ball, and DAMAGE
 * marks spell damage so the melee hook can skip it.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.LadrosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server traversal for the Exploding Fireball family of fire magna spells.
 * Each ball gathers in front of its owner, then steps along its path and is
 * tested against blocks, entities and anti-magic barriers before exploding.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverExplodingFireballHandler {
    /**
     * Base length of the gather phase. Each ball adds its own delay, so its first flight tick is
     * the one where age reaches GATHER + delay + 1.
     */
    public static final int GATHER = 8;
    public static final int MAXIMUM_GATHER = 20;
    /**
     * Default fuse that every ball starts with; castTimed replaces it with the charge-based value.
     * The fuse is also copied into every payload, timed or not.
     */
    public static final int TIMED_FUSE = 60;
    /**
     * Base lifetime of a prison field before runes.duration adjusts it; tickField ends the field
     * once its age reaches the adjusted value.
     */
    public static final int PRISON_FLAME_TICKS = 240;
    /**
     * Blocks per tick for normal and curved flight before reflectedSpeed multiplies it; wild balls
     * and Grand Slam use their own speeds in flightStep.
     */
    public static final double SPEED = 1.9;
    /**
     * Travel limit of a single fireball before reflectedSpeed scales it; chooseFlank also uses it,
     * unscaled, as the budget for a blink route.
     */
    public static final double RANGE = 48.0;
    /**
     * Every live ball and prison field, keyed by spell id. Entries are added by the cast methods
     * and createField and removed only by end or server stop, so tick walks a copy of the key set
     * while tickBall mutates the map.
     */
    private static final Map<UUID, Ball> BALLS = new HashMap<>();
    /** Set while spell damage is applied so the melee hook ignores it. */
    private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);
    /**
     * Holds at most one waiting maximum shot per player UUID, and a new prime replaces the old
     * one. These balls are never put in BALLS, so they never fly or tick as projectiles.
     */
    private static final Map<UUID, Ball> PRIMED_MAXIMUM = new HashMap<>();

    /**
     * True from primeMaximum until the prime is used, expires or is cleared on logout, death or
     * server stop.
     */
    public static boolean maximumPrimed(ServerPlayer player) { return PRIMED_MAXIMUM.containsKey(player.getUUID()); }

    /**
     * Builds a full Ball so the later blast uses the rune data, spell budget, power and scale
     * captured at priming time. The ball stays out of BALLS until maximumMeleeHit explodes it at
     * the victim.
     */
    public static void primeMaximum(ServerPlayer player, float spellPower, float scale) {
        Ball prime = new Ball(player, spellPower, scale);
        prime.maximum = true;
        PRIMED_MAXIMUM.put(player.getUUID(), prime);
        player.displayClientMessage(Component.literal("Maximum Exploding Fireball: your next melee hit will explode."), true);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    /** Explode a primed Maximum Exploding Fireball at the melee target. */
    @SubscribeEvent
    public static void maximumMeleeHit(LivingDamageEvent.Post event) {
        // The DAMAGE flag is set while explode and tickField apply damage, so blast damage cannot
        // set off a prime; hits that dealt no damage are ignored too.
        if (applyingDamage() || event.getNewDamage() <= 0.0F) return;
        DamageSource source = event.getSource();
        // Only direct melee damage counts: the damage type must be a player attack and the direct
        // entity must be a server player.
        if (!source.is(DamageTypes.PLAYER_ATTACK)) return;
        if (!(source.getDirectEntity() instanceof ServerPlayer hitter)) return;
        Ball prime = PRIMED_MAXIMUM.get(hitter.getUUID());
        LivingEntity target = event.getEntity();
        // A wrong level, a friendly target or a cocoon-protected target returns before removal, so
        // the prime stays armed for a later hit.
        if (prime == null || hitter.level() != prime.level
                || CloverBlackCrescentHandler.friendly(hitter, target)
                || !CloverBlackCocoonServerHandler.canSpellHit(target, hitter.getUUID())) return;
        // The prime is consumed before the power lock check, so a hit made while locked uses up
        // the prime without any blast.
        PRIMED_MAXIMUM.remove(hitter.getUUID());
        if (LiebePowerLock.active(hitter)) return;
        // The blast is centred on the victim's bounding box, with the maximum blast radius of 7 ×
        // scale.
        prime.at = target.getBoundingBox().getCenter();
        // Clearing invulnerableTime lets the blast damage the victim even though the melee hit has
        // just started its invulnerability window.
        int previousInvulnerability = target.invulnerableTime;
        target.invulnerableTime = 0;
        // end with phase 2 plays the explosion sound and smoke and sends phase 10, because maximum
        // shifts phases 0–2 by 8. Its BALLS.remove finds nothing, since primes were never
        // registered.
        try {
            explode(prime);
            end(prime, 2);
        } finally {
            // The larger of the saved and current values is restored, even if explode throws, so
            // the victim's melee cooldown is never shortened.
            target.invulnerableTime = Math.max(previousInvulnerability, target.invulnerableTime);
        }
    }

    @SubscribeEvent
    public static void clearMaximumOnLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A prime does not outlive its player's session.
        PRIMED_MAXIMUM.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void clearMaximumOnDeath(LivingDeathEvent event) {
        // Fires for every living death; for non-players the UUID is never a key, so the removal
        // does nothing.
        PRIMED_MAXIMUM.remove(event.getEntity().getUUID());
    }

    /**
     * State shared by all balls of one volley cast, and by the prison fields they leave behind.
     */
    private static final class Volley {
        /**
         * Blast hits per target across the whole volley; explode skips a target once it reaches 3,
         * so nine overlapping balls deal at most three blasts to one target.
         */
        final java.util.Map<UUID, Integer> hits = new java.util.HashMap<>();
        /**
         * Game time before which no field of this volley may burn a target again; tickField sets
         * it 20 ticks ahead after each burn attempt.
         */
        final java.util.Map<UUID, Long> nextBurn = new java.util.HashMap<>();
        boolean prison;
        /** Wild Bursting Flame uses the same physics but never steers to entities. */
        boolean wild;
    }

    private static final class Ball {
        /**
         * Taken from CloverSpellBudget.current() when the ball is constructed; Grand Slam and
         * prison fields overwrite it with a budget passed in.
         */
        CloverSpellBudget budget = CloverSpellBudget.current();
        /**
         * Per-owner rune data, read for speed, scale, damage factor, piercing, steering and field
         * duration.
         */
        final CloverRuneSpell runes;
        /**
         * NONE until placeZone finds an active mana zone; an active zone takes over position and
         * direction during gathering.
         */
        CloverManaZoneProjectilePlacement zone = CloverManaZoneProjectilePlacement.NONE;
        /**
         * Targets already struck directly are left out of later entity sweeps, so a piercing ball
         * does not hit the same target twice.
         */
        final Set<UUID> pierced = new HashSet<>();
        final UUID id = CloverSharedCast.spellId();
        /**
         * Not final because a reflection hands the ball to the reflecting entity, which changes
         * friendly checks, damage source, gravity warp and XP credit.
         */
        LivingEntity owner;
        final ServerLevel level;
        final float scale;
        /**
         * Multiplied by the reflection factor on each reflection; damage and field burns scale
         * with it.
         */
        float power;
        /**
         * Starts at the rune speed, multiplies both step length and range, and grows by each
         * reflection's gain up to a cap of 8.
         */
        float reflectedSpeed = 1.0F;
        Vec3 at;
        Vec3 dir;
        /**
         * Incremented once per tick unless the ball is held; gather, fuse, field timing and
         * payloads all read it.
         */
        int age;
        /**
         * Extra gather ticks: volley rows add 0/2/4 (prison 0/3/6), wild balls add 0–3 and a
         * maximum shot adds 12.
         */
        int delay;
        /**
         * Volley grid index 0–8, computed as row * 3 + column with the bottom row first; single
         * balls keep 0.
         */
        int slot;
        int fuseTicks = TIMED_FUSE;
        /**
         * Marks a prison field: tickBall sends it to tickField and it never moves.
         */
        boolean field;
        boolean vanishing;
        boolean timed;
        /**
         * Set when a timed ball stops; from then on it only resends phase 7 until its fuse runs
         * out.
         */
        boolean armed;
        boolean maximum;
        boolean soul;
        boolean grandSlam;
        /**
         * Blink progress: 0 before any attempt, 1 hidden on a flank route, 2 finished or
         * reflected, 3 attempted with no usable route. Only state 0 starts a new attempt.
         */
        int blinkState;
        /**
         * Ticks spent hidden during a blink.
         */
        int hiddenTicks;
        /**
         * Chosen on the first flight tick of a vanishing ball and cleared on reflection.
         */
        LivingEntity target;
        /**
         * Blink route: the point where the ball vanished, a handoff point and an exit point.
         */
        List<Vec3> flank;
        /**
         * Distance flown so far, compared with range(b); a reflection resets it to 0.
         */
        double travel;
        /**
         * Null for single shots; prison, wild, hit caps and burn cooldowns are all read through
         * it.
         */
        Volley volley;
        /** Offset of a volley ball from the shared launch point. */
        Vec3 launchOffset = Vec3.ZERO;
        /**
         * Set lazily by flightStep on the first curved step, so the curve starts wherever
         * gathering left the ball.
         */
        Vec3 curveStart;
        /**
         * Target end of the curved path; setting it to null drops the curve for good and the ball
         * flies straight along dir.
         */
        Vec3 curveEnd;
        /** Bend in the plane orthogonal to the straight point-to-point aim line. */
        Vec3 curveBend;
        /**
         * Path parameter from 0 to 1; reaching 1 counts as arriving in tickBall.
         */
        double curveProgress;

        /**
         * Starts the ball at the owner's eye, facing where the owner looks; cast methods then move
         * and aim it.
         */
        Ball(LivingEntity owner, float spellPower, float scale) {
            this.runes = new CloverRuneSpell(owner);
            this.reflectedSpeed = runes.speed;
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.power = spellPower;
            // Spell scale is clamped to 1–5 and then multiplied by the rune scale, e.g. scale 7
            // with a rune scale of 1.2 gives 5 × 1.2 = 6.0.
            this.scale = Math.clamp(scale, 1.0F, 5.0F) * runes.scale();
            this.dir = owner.getLookAngle().normalize();
            this.at = owner.getEyePosition();
        }
    }

    /**
     * Soul and Grand Slam shots never use zone placement. The placement radius adds the ball's
     * distance from the shared launch point, so outer volley balls also fit the zone.
     */
    private static void placeZone(Ball b) {
        if (b.soul || b.grandSlam) return;
        // Radius per variant: maximum 2.5, vanishing 0.35, single 0.65, volley 0.4, each times
        // scale, e.g. a volley ball at scale 2 asks for 0.8 plus its offset length.
        double radius = (b.maximum ? 2.5 : b.vanishing ? 0.35 : b.volley == null ? 0.65 : 0.4) * b.scale;
        b.zone = CloverZoneCasting.placement(b.owner, radius + b.launchOffset.length());
        // When a zone is active the ball sits at the zone origin plus its offset and takes the
        // zone direction; the converging curve is dropped.
        if (b.zone.active()) {
            b.at = b.zone.origin().get().add(b.launchOffset);
            b.dir = b.zone.direction().get();
            b.curveEnd = null;
        }
    }

    /**
     * Fire magna spell indices are told apart here and below: 0 base, 1 buckshot, 2 prison, 4
     * vanishing, 5 vanishing scattershot, 6 timed, 7 maximum.
     */
    public static boolean matches(int magic, int spell) { return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 0; }
    public static boolean isBuckshot(int magic, int spell) { return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 1; }
    public static boolean isMaximum(int magic, int spell) { return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 7; }
    public static boolean isTimed(int magic, int spell) { return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 6; }
    /**
     * False for unknown ids, so a finished ball reads as unarmed.
     */
    public static boolean isArmed(UUID id) { Ball b = BALLS.get(id); return b != null && b.armed; }
    public static boolean isVanishingScattershot(int magic, int spell) { return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 5; }
    public static boolean isVanishing(int magic, int spell) { return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 4; }
    /**
     * Returns -1 for an unknown id, which lies outside the 0–3 states a live ball can have.
     */
    public static int blinkState(UUID id) { Ball b = BALLS.get(id); return b == null ? -1 : b.blinkState; }
    public static boolean isPrison(int magic, int spell) { return "fire_magna".equals(CloverMagicData.magicId(magic)) && spell == 2; }

    /**
     * Returns the positions of prison fields in the same level whose centre lies within radius,
     * compared by squared distance.
     */
    public static List<Vec3> flameSources(ServerLevel level, Vec3 origin, double radius) {
        return BALLS.values().stream()
                .filter(ball -> ball.field && ball.level == level && ball.at.distanceToSqr(origin) <= radius * radius)
                .map(ball -> ball.at).toList();
    }

    /**
     * Owner is compared by identity, so a field whose owner changed through reflection no longer
     * counts for the caster.
     */
    public static List<UUID> fields(ServerPlayer player) {
        return BALLS.values().stream().filter(ball -> ball.owner == player && ball.field).map(ball -> ball.id).toList();
    }

    /**
     * Prison is a volley property, so a single ball is never a prison ball.
     */
    private static boolean prison(Ball b) { return b.volley != null && b.volley.prison; }
    private static boolean wild(Ball b) { return b.volley != null && b.volley.wild; }
    /**
     * Base damage is chosen by the first flag that matches, in the order wild, Grand Slam, soul,
     * maximum, timed, vanishing, prison, single, volley. It is then scaled by power and rune
     * factor, e.g. a buckshot ball at power 2 and factor 1 deals 5 × 2 = 10, and a single fireball
     * 28.
     */
    private static float damage(Ball b) { return (wild(b) ? 8 : b.grandSlam ? 22
            : b.soul ? 4 : b.maximum ? 40 : (b.timed ? 8 : b.vanishing ? (b.volley == null ? 18 : 8)
            : prison(b) ? 6 : b.volley == null ? 14 : 5)) * b.power * b.runes.damageFactor(); }
    /**
     * XP label with the same precedence. Soul shots have no label of their own and fall through to
     * "Exploding Fireball", and prison fields report their volley's prison name.
     */
    private static String spellName(Ball b) { return wild(b) ? "Wild Bursting Flame"
            : b.grandSlam ? "Grand Slam" : b.maximum ? "Maximum Exploding Fireball"
            : b.timed ? "Timed Explosion Scattershot"
            : b.vanishing ? (b.volley == null ? "Extreme Killing Vanishing Fireball" : "Explosive Vanishing Scattershot")
            : prison(b) ? "Prison Kill Buckshot" : b.volley == null ? "Exploding Fireball" : "Exploding Buckshot"; }

    /** Maps 1 to 40 charge ticks linearly onto a fuse of 10 to 100 ticks. */
    public static int timedFuseTicks(int charge) {
        // Example: charge 20 gives progress 19/39 ≈ 0.487, so 0.487 × 90 ≈ 43.8 rounds to 44 and
        // the fuse is 54 ticks. Charges of 1 or less give 10 ticks, and 40 or more give 100.
        double progress = Math.clamp((charge - 1) / 39.0, 0.0, 1.0);
        return 10 + (int) Math.round(progress * 90.0);
    }

    /**
     * Timed Explosion Scattershot casts a buckshot volley whose balls arm on
     * impact and explode once their fuse runs out.
     */
    public static List<UUID> castTimed(ServerPlayer owner, float spellPower, float scale) {
        // Charge 1 gives the shortest fuse, 10 ticks.
        return castTimed(owner, spellPower, scale, 1);
    }

    /** Charge ticks set the fuse length. */
    public static List<UUID> castTimed(ServerPlayer owner, float spellPower, float scale, int charge) {
        // The volley is cast as plain buckshot and then flagged. The phase 0 payloads castVolley
        // already sent carried the default fuse, so the new fuse only reaches clients with later
        // payloads.
        List<UUID> ids = castVolley(owner, spellPower, scale, false, false);
        for (UUID id : ids) {
            BALLS.get(id).timed = true;
            BALLS.get(id).fuseTicks = timedFuseTicks(charge);
        }
        return ids;
    }

    public static List<UUID> castBuckshot(ServerPlayer owner, float spellPower, float scale) { return castVolley(owner, spellPower, scale, false, false); }
    public static List<UUID> castPrison(ServerPlayer owner, float spellPower, float scale) { return castVolley(owner, spellPower, scale, true, false); }
    public static List<UUID> castVanishingScattershot(ServerPlayer owner, float spellPower, float scale) { return castVolley(owner, spellPower, scale, false, true); }

    /** Bursts twelve fireballs outward in a ring around a ground point; no targeting. */
    static void castWildBurst(LivingEntity owner, Vec3 position, float spellPower, float scale) {
        // The balls share a wild Volley, which makes them skip gather tracking, rune steering and
        // screen shake, and caps each target at three blast hits.
        Volley volley = new Volley();
        volley.wild = true;
        RandomSource random = owner.getRandom();
        // A random starting angle with twelve slots 30 degrees apart; each slot is jittered by up
        // to ±0.225 of the spacing, about ±6.75 degrees.
        double baseAngle = random.nextDouble() * Math.PI * 2.0;
        double spacing = Math.PI / 6.0;
        for (int i = 0; i < 12; i++) {
            double angle = baseAngle + spacing * (i + (random.nextDouble() - 0.5) * 0.45);
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Ball ball = new Ball(owner, spellPower, scale);
            ball.volley = volley;
            // 0–3 extra gather ticks make the ring launch unevenly.
            ball.delay = random.nextInt(4);
            Vec3 origin = position.add(0.0, 0.7 * ball.scale, 0.0);
            Vec3 muzzle = origin.add(direction.scale(1.8 * ball.scale));
            // The muzzle sits 1.8 × scale out from a point 0.7 × scale above the ground point; the
            // clip keeps the ball out of walls.
            BlockHitResult block = CloverLampOfAvior.clip(ball.level, owner, origin, muzzle);
            ball.at = block.getLocation();
            // Adds a small upward tilt of 0.025 to 0.135 before normalizing, so the balls rise
            // slightly as they fly out.
            ball.dir = direction.add(0.0, 0.025 + random.nextDouble() * 0.11, 0.0).normalize();
            BALLS.put(ball.id, ball);
            // A ball whose muzzle path hits a block explodes at once, 0.04 blocks back from the
            // hit, and never flies.
            if (block.getType() != HitResult.Type.MISS) {
                ball.at = block.getLocation().subtract(direction.scale(0.04));
                explode(ball);
                end(ball, 2);
            } else {
                send(ball, 0);
            }
        }
    }

    /**
     * Builds a 3×3 grid of balls sharing one Volley and returns their ids in slot order, bottom
     * row first.
     */
    private static List<UUID> castVolley(ServerPlayer owner, float spellPower, float scale, boolean prison, boolean vanishing) {
        // Clamped here so the offset spread uses the 1–5 spell scale; the Ball constructor applies
        // its own clamp and the rune scale.
        scale = Math.clamp(scale, 1.0F, 5.0F);
        Volley volley = new Volley();
        volley.prison = prison;
        java.util.ArrayList<UUID> ids = new java.util.ArrayList<>();
        Vec3 forward = owner.getLookAngle().normalize();
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        // When looking straight up or down, forward × up is near zero, so +X becomes the side
        // axis.
        if (right.lengthSqr() < 0.01) right = new Vec3(1.0, 0.0, 0.0);
        Vec3 up = right.cross(forward).normalize();
        // Non-null only for a visible target more than 20 blocks away; in that case the balls
        // curve toward it instead of fanning out.
        Vec3 converge = volleyAim(owner, forward);
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                Ball ball = new Ball(owner, spellPower, scale);
                ball.volley = volley;
                ball.vanishing = vanishing;
                // Example: x = 1, y = -1 gives slot 2; x = -1, y = 1 gives slot 6.
                ball.slot = (y + 1) * 3 + x + 1;
                // Rows launch one after another: delays 0, 2 and 4 ticks, or 0, 3 and 6 for
                // prison.
                ball.delay = (y + 1) * (prison ? 3 : 2);
                // Spacing grows with the square root of scale, e.g. scale 4 gives 1.3 blocks
                // between columns and 1.0 between rows.
                ball.launchOffset = right.scale(x * 0.65 * Math.sqrt(scale))
                        .add(up.scale(y * 0.5 * Math.sqrt(scale)));
                // Without a far target the grid fans out by 0.08 per column and 0.06 per row. With
                // one, every ball faces forward and the curve does the spreading.
                ball.dir = converge == null ? forward
                        .add(right.scale(x * 0.08)).add(up.scale(y * 0.06)).normalize() : forward;
                // Curve endpoints spread 2 blocks per column sideways and 2 blocks per row along
                // the aim around the target centre.
                ball.curveEnd = converge == null ? null : converge.add(right.scale(x * 2.0)).add(forward.scale(y * 2.0));
                // Outer columns bow 3.5 blocks sideways at mid-path; the top row lifts 2.5, the
                // bottom 1.25 and the middle row not at all.
                ball.curveBend = right.scale(x * 3.5).add(up.scale(y > 0 ? 2.5 : y < 0 ? 1.25 : 0.0));
                ball.at = owner.getEyePosition().add(forward.scale(1.3)).add(ball.launchOffset);
                // placeZone runs after the start point is set, so an active zone overrides it and
                // clears the curve.
                placeZone(ball);
                BALLS.put(ball.id, ball);
                ids.add(ball.id);
                send(ball, 0);
            }
        }
        owner.serverLevel().playSound(null, owner.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.3F, 0.65F);
        return ids;
    }

    /**
     * Read by damage hooks to tell this class's own spell damage from other damage.
     */
    public static boolean applyingDamage() { return DAMAGE.get(); }

    /** Finds the nearest visible target along the aim line for a volley to converge on. */
    public static Vec3 volleyAim(ServerPlayer owner, Vec3 forward) {
        Vec3 eye = owner.getEyePosition();
        Vec3 end = eye.add(forward.scale(50.0));
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        double bestOwnerDistance = 0.0;
        for (LivingEntity target : owner.serverLevel().getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.25),
                entity -> entity.isAlive() && !entity.isSpectator() && !(entity instanceof ArmorStand)
                        && !CloverBlackCrescentHandler.friendly(owner, entity))) {
            Vec3 point = target.getBoundingBox().getCenter();
            // Entities more than 50 blocks from the owner (2500 squared) are skipped.
            if (owner.distanceToSqr(target) > 2500.0) continue;
            var hit = target.getBoundingBox().inflate(1.25).clip(eye, end);
            // Candidates are ranked by where the aim line enters their box, not by their centres.
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < bestDistance && owner.serverLevel().clip(new ClipContext(eye, point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS) {
                // Only the winning target's owner distance is kept, so a nearer target at 15
                // blocks makes the result null even if a farther one stands behind it.
                bestDistance = eye.distanceToSqr(hit.get());
                best = point;
                bestOwnerDistance = owner.distanceToSqr(target);
            }
        }
        // Near targets keep the parallel spacing. Curved aim is reserved for
        // targets more than 20 blocks away.
        return bestOwnerDistance > 400.0 ? best : null;
    }

    /** Point on the bent path from start to end at the given progress. */
    public static Vec3 volleyPoint(Vec3 start, Vec3 end, Vec3 bend, double progress) {
        // Progress outside 0–1 is clamped, so callers never get points beyond the endpoints.
        double t = Math.clamp(progress, 0.0, 1.0);
        // sin(πt) is 0 at both ends and 1 at t = 0.5, so the bend is strongest mid-path; at t =
        // 0.25 it is about 0.707 of the full bend.
        return start.lerp(end, t).add(bend.scale(Math.sin(Math.PI * t)));
    }

    /**
     * Computes one fixed step of movement. On a curved path the step is the
     * displacement to the next path point about one step length away.
     */
    private static Vec3 flightStep(Ball ball) {
        // May change ball state: it sets curveStart and curveProgress, can drop the curve and
        // updates dir to the warped step.
        Vec3 desired;
        if (ball.curveEnd != null) {
            if (ball.curveStart == null) ball.curveStart = ball.at;
            double speed = SPEED * ball.reflectedSpeed;
            // Within one step of the end, progress jumps to 1 and the step lands on curveEnd; the
            // sine term at t = 1 adds only a negligible bend.
            if (ball.at.distanceToSqr(ball.curveEnd) <= speed * speed) {
                ball.curveProgress = 1.0;
            } else {
                // Bounded binary search for the progress one step along the path.
                double lo = ball.curveProgress;
                double hi = 1.0;
                // Twenty halvings narrow the search to about a millionth of the remaining
                // interval. This finds the furthest progress whose path point stays within one
                // step length of the current position.
                for (int i = 0; i < 20; i++) {
                    double mid = (lo + hi) * 0.5;
                    if (volleyPoint(ball.curveStart, ball.curveEnd, ball.curveBend, mid).distanceToSqr(ball.at) < speed * speed)
                        lo = mid;
                    else hi = mid;
                }
                ball.curveProgress = (lo + hi) * 0.5;
            }
            desired = volleyPoint(ball.curveStart, ball.curveEnd, ball.curveBend, ball.curveProgress).subtract(ball.at);
        } else {
            // The straight step is the smaller of the speed and the range left, never negative,
            // e.g. range 48, travel 47.2 and speed 1.9 give a final step of 0.8, landing exactly
            // on the range.
            desired = ball.dir.scale(Math.max(0.0, Math.min((wild(ball) ? 1.1
                    : ball.grandSlam ? 3.4 : SPEED) * ball.reflectedSpeed, range(ball) - ball.travel)));
        }
        // Gravity fields may bend the step. Any change larger than 1e-4 blocks drops the curve for
        // good, since the path no longer matches it.
        Vec3 warped = CloverGravityHandler.warpVelocity(ball.level, ball.at, desired, ball.owner.getUUID());
        if (warped.distanceToSqr(desired) > 1.0e-8) ball.curveEnd = null;
        // A near-zero step leaves dir unchanged, which avoids normalizing a zero vector.
        if (warped.lengthSqr() > 1.0e-10) ball.dir = warped.normalize();
        return ball.at.add(warped);
    }

    /**
     * Counts prison fields as well as flying balls, matching owner by identity.
     */
    public static int activeCount(ServerPlayer p) { return (int) BALLS.values().stream().filter(b -> b.owner == p).count(); }

    /**
     * Null for unknown or finished ids.
     */
    public static Vec3 position(UUID id) { Ball ball = BALLS.get(id); return ball == null ? null : ball.at; }

    public static boolean hasSoulShot(ServerPlayer player) { return BALLS.values().stream().anyMatch(b -> b.owner == player && b.soul); }

    /** Casts a Soul shot that links a soul chain to the entity it hits. */
    public static UUID castSoul(ServerPlayer player) {
        // Soul shots ignore spell power and scale and always use 1.0; they deal no blast damage
        // and only link a chain on a direct hit.
        Ball ball = new Ball(player, 1.0F, 1.0F); ball.soul = true;
        placeZone(ball); BALLS.put(ball.id, ball);
        send(ball, 0); return ball.id;
    }

    /** Releases a fire magna spell budget and launches a Grand Slam with it. */
    public static UUID launchGrandSlam(ServerPlayer player, float spellPower, float scale,
                                       Vec3 aim) {
        // The released budget becomes the ball's budget for later area damage.
        CloverSpellBudget budget = CloverSpellBudget.release(player,
                CloverMagicData.findMagicType("fire_magna"), 10,
                scale, spellPower);
        return launchGrandSlam(player, spellPower, scale, aim, budget);
    }

    /** Launches a Grand Slam using the given spell budget. */
    static UUID launchGrandSlam(ServerPlayer player, float spellPower, float scale,
                                         Vec3 aim, CloverSpellBudget budget) {
        // Skips gathering: starting age 9 becomes 10 on the first tick, past the gather limit of
        // 8.
        Ball ball = new Ball(player, spellPower, scale);
        ball.budget = budget;
        ball.grandSlam = true;
        // Start past the gather phase so the ball flies immediately.
        ball.age = GATHER + 1;
        ball.dir = aim.normalize();
        Vec3 eye = player.getEyePosition();
        // The start point is raised when 0.8 × scale exceeds 1.3, e.g. scale 3 lifts it 1.1
        // blocks, and sits 2.2 blocks ahead along the aim.
        Vec3 desired = eye.add(0.0, Math.max(0.0, 0.8 * ball.scale - 1.3), 0.0)
                .add(ball.dir.scale(2.2));
        BlockHitResult blocked = ball.level.clip(new ClipContext(eye, desired,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // If a block lies in the way, the ball starts 0.05 blocks before the hit point.
        ball.at = blocked.getType() == HitResult.Type.MISS ? desired
                : blocked.getLocation().subtract(ball.dir.scale(0.05));
        placeZone(ball);
        BALLS.put(ball.id, ball);
        // Barriers are checked along the segment from the eye to the start point.
        var barriers = CloverScutumServerHandler.antiMagicBarriers(player, eye, ball.at);
        if (!barriers.isEmpty()) {
            var barrier = barriers.get(0);
            ball.at = barrier.point();
            // A barrier takes the full spell damage and the ball ends in the explosion phase at
            // the barrier point without calling explode, so nearby entities take no area damage.
            CloverScutumServerHandler.strikeAntiMagic(barrier, damage(ball));
            end(ball, 2);
        } else send(ball, 1);
        return ball.id;
    }
    /**
     * Base ranges are wild 20, Grand Slam 64, curved 60, volley 50, otherwise 48, all times
     * reflectedSpeed. A volley ball that loses its curve falls from 60 to 50 mid-flight, and a
     * single ball reflected to speed 1.5 gets 72.
     */
    private static double range(Ball b) { return (wild(b) ? 20.0 : b.grandSlam ? 64.0
            : b.curveEnd != null ? 60.0 : b.volley != null ? 50.0 : RANGE) * b.reflectedSpeed; }

    private static Vec3 maximumGatherPosition(Ball b) {
        // The sphere gathers ahead of and above the eye, pulled back from any
        // block in the way.
        Vec3 eye = b.owner.getEyePosition();
        // Example: scale 2 raises the point by 2.5 × 2 − 1.3 = 3.7 and pushes it 3.3 × 2 + 1.3 =
        // 7.9 blocks along dir.
        Vec3 hand = eye.add(0.0, Math.max(0.0, 2.5 * b.scale - 1.3), 0.0)
                .add(b.dir.scale(3.3 * b.scale + 1.3));
        BlockHitResult blocked = b.level.clip(new ClipContext(eye, hand,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, b.owner));
        Vec3 anchor = blocked.getType() == HitResult.Type.MISS ? hand
                : blocked.getLocation().subtract(hand.subtract(eye).normalize().scale(0.05));
        // A charging fireball must not start inside or behind a target.
        double bestDistance = eye.distanceToSqr(anchor);
        // Target boxes are grown by the full sphere radius, so the anchor stops where the sphere
        // would first touch a target.
        double radius = 2.5 * b.scale;
        for (LivingEntity target : b.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, anchor).inflate(radius + 1.0), t -> targetable(b, t))) {
            AABB hit = target.getBoundingBox().inflate(radius);
            // If the eye is already inside an inflated target box, the anchor collapses to the
            // eye.
            var point = hit.contains(eye) ? java.util.Optional.of(eye) : hit.clip(eye, anchor);
            if (point.isPresent() && eye.distanceToSqr(point.get()) < bestDistance) {
                anchor = point.get();
                bestDistance = eye.distanceToSqr(anchor);
            }
        }
        return anchor;
    }

    public static UUID castMaximum(ServerPlayer player, float spellPower, float scale) {
        Ball ball = new Ball(player, spellPower, scale);
        // A 12-tick delay makes the maximum shot gather for 20 ticks, following
        // maximumGatherPosition every tick.
        ball.maximum = true; ball.delay = 12;
        ball.at = maximumGatherPosition(ball);
        placeZone(ball); BALLS.put(ball.id, ball);
        send(ball, 0);
        // Louder and lower than the single fireball's cast sound.
        ball.level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.8F, 0.5F);
        return ball.id;
    }

    public static UUID castVanishing(ServerPlayer owner, float spellPower, float scale) {
        Ball ball = new Ball(owner, spellPower, scale);
        // Vanishing picks a blink target on its first flight tick and may jump around it.
        ball.vanishing = true;
        placeZone(ball); BALLS.put(ball.id, ball);
        send(ball, 0);
        ball.level.playSound(null, owner.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 1.2F);
        return ball.id;
    }

    /**
     * Casts from a LadrosEntity at fixed power 0.85 and scale 1; there is no zone placement or
     * cast sound, and the ball flies on the next tick.
     */
    public static void launchSpiritFireball(LadrosEntity ladros, Vec3 aim) {
        Ball ball = new Ball(ladros, 0.85F, 1.0F);
        ball.dir = aim.normalize();
        // Starts 1.2 blocks ahead of the eye, pulled back to the clip point if something blocks
        // that.
        ball.at = CloverLampOfAvior
                .clip(ball.level, ladros, ladros.getEyePosition(),
                        ladros.getEyePosition().add(ball.dir.scale(1.2)))
                .getLocation();
        ball.age = GATHER + 1;
        BALLS.put(ball.id, ball);
        send(ball, 1);
    }

    public static UUID cast(ServerPlayer owner, float spellPower, float scale) {
        Ball ball = new Ball(owner, spellPower, scale);
        placeZone(ball); BALLS.put(ball.id, ball);
        send(ball, 0);
        ball.level.playSound(null, owner.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 0.8F);
        return ball.id;
    }

    /**
     * Advances one ball by one tick: cancel checks, gather or field handling, fuse and blink
     * logic, one movement step, then collisions and the outcome.
     */
    public static void tickBall(UUID id) {
        Ball ball = BALLS.get(id);
        if (ball == null) return;
        // A held ball does not age, move or send payloads.
        if (CloverProjectileInteractions.held(id)) return;
        // A dead, removed or level-changed owner ends the ball with phase -1, so no explosion is
        // shown and nothing is damaged.
        if (!ball.owner.isAlive() || ball.owner.isRemoved() || ball.owner.level() != ball.level) {
            end(ball, -1);
            return;
        }
        ball.age++;
        // Fields skip every flight rule and run on their own burn timer.
        if (ball.field) {
            tickField(ball);
            return;
        }
        // Collision radius per variant: Grand Slam 0.8, maximum 2.5, vanishing 0.35, single 0.65,
        // volley 0.4, each times scale.
        double radius = (ball.grandSlam ? 0.8 : ball.maximum ? 2.5 : ball.vanishing ? 0.35
                : ball.volley == null ? 0.65 : 0.4) * ball.scale;
        if (ball.age <= GATHER + ball.delay) {
            // Being bound or frozen during gathering cancels the cast outright.
            if (CloverDarkBindingServerHandler.isBound(ball.owner)
                    || ball.owner instanceof ServerPlayer player
                    && CloverBlackHoleServerHandler.isFrozen(player)) {
                end(ball, -1);
                return;
            }
            // Wild balls stay at their muzzle until their delay passes.
            if (wild(ball)) return;
            // A zone-placed ball is pinned to the zone origin and direction every gather tick.
            if (ball.zone.active()) {
                ball.at = ball.zone.origin().get().add(ball.launchOffset);
                ball.dir = ball.zone.direction().get();
                ball.curveEnd = null;
                send(ball, 0);
                return;
            }
            // Single balls follow the owner's look while gathering; volley balls keep their cast
            // direction so the fan or curve stays fixed.
            if (ball.volley == null) ball.dir = ball.owner.getLookAngle().normalize();
            // Non-maximum balls sit 1.3 blocks ahead of the eye, raised by radius − 1.3 when that
            // is positive, plus their volley offset; e.g. an owner at y 64 with radius 0.4 keeps
            // volley balls at y 64.55 or higher.
            ball.at = ball.maximum ? maximumGatherPosition(ball)
                    : ball.owner.getEyePosition().add(0.0, Math.max(0.0, radius - 1.3), 0.0)
                    .add(ball.dir.scale(1.3)).add(ball.launchOffset);
            // Keep volley balls above the owner's feet.
            if (ball.volley != null && ball.at.y < ball.owner.getY() + radius + 0.15)
                ball.at = new Vec3(ball.at.x, ball.owner.getY() + radius + 0.15, ball.at.z);
            // Gather ticks only send phase 0 and never collide.
            send(ball, 0);
            return;
        }
        if (ball.timed) {
            // Counts from the first flight tick, so the fuse runs from launch, not from arming.
            // Example: delay 4 and fuse 54 explode at age 8 + 4 + 54 = 66.
            int liveTicks = ball.age - GATHER - ball.delay;
            if (liveTicks >= ball.fuseTicks) {
                explode(ball);
                end(ball, 2);
                return;
            }
            // An armed ball holds still and resends phase 7, whose payload carries liveTicks.
            if (ball.armed) {
                send(ball, 7);
                return;
            }
        }
        if (ball.vanishing) {
            // Runs once, on the first flight tick.
            if (ball.age == GATHER + ball.delay + 1) {
                // Pick the blink target on the first tick of flight.
                ball.target = findBlinkTarget(ball);
            }
            if (ball.blinkState == 1) {
                // Volley columns stay hidden for 8, 9 or 10 ticks so their reappearances are
                // staggered; a single ball waits 8.
                int index = ball.volley == null ? 0 : ball.slot % 3;
                if (++ball.hiddenTicks < 8 + index) return;
                // The route is checked again before the jump. If the target is gone or the route
                // is blocked, the ball reappears where it vanished and keeps its old heading.
                if (ball.target != null && targetable(ball, ball.target)
                        && ball.target.level() == ball.level && clearFlank(ball, ball.flank, radius)) {
                    Vec3 exit = ball.flank.get(ball.flank.size() - 1);
                    // Travel grows by the straight distance from the vanish point to the exit, not
                    // the route length.
                    ball.travel += ball.at.distanceTo(exit);
                    ball.at = exit;
                    ball.dir = blinkAim(ball).subtract(exit).normalize();
                }
                // Both outcomes drop any curve and mark the blink finished, so it never repeats.
                ball.curveEnd = null;
                ball.blinkState = 2;
                send(ball, 6);
                return;
            }
            // A blink starts within 10 + scale blocks of the target centre and only from state 0.
            // State 3 is set first, so a failed route search is not retried.
            if (ball.blinkState == 0 && ball.target != null && targetable(ball, ball.target)
                    && ball.at.distanceTo(ball.target.getBoundingBox().getCenter()) < 10.0F + ball.scale) {
                ball.blinkState = 3;
                ball.flank = chooseFlank(ball, radius);
                if (ball.flank != null) {
                    ball.blinkState = 1;
                    ball.hiddenTicks = 0;
                    send(ball, 5);
                    return;
                }
            }
        }
        // Rune steering replaces dir and drops the curve for every ball except soul and wild
        // balls.
        if (!ball.soul && !wild(ball) && ball.runes.modifiers.hasTarget()) {
            ball.curveEnd = null;
            ball.dir = ball.runes.steer(ball.level, ball.at, ball.dir);
        }
        Vec3 start = ball.at;
        Vec3 end = flightStep(ball);
        // A step into an unloaded chunk ends the ball silently.
        if (!ball.level.hasChunkAt(BlockPos.containing(end))) {
            end(ball, -1);
            return;
        }
        // A true result means an interaction has handled this tick, through removal, reflection or
        // the last callback, so the sweep below is skipped.
        if (CloverProjectileInteractions.step(ball.level, ball.id, ball.owner, start, end,
                ball.scale * ball.reflectedSpeed, damage(ball), () -> end(ball, -1), (entity, direction, factor, gain) -> {
                    // Reflection hands the ball to the reflecting entity and resets travel and age
                    // to the first flight tick, which also restarts a timed fuse. blinkState 2
                    // blocks further blinks, and the 1-block nudge moves the ball off the
                    // reflector.
                    ball.curveEnd = null;
                    ball.owner = entity;
                    ball.runes.reflected();
                    ball.dir = direction;
                    ball.power *= factor;
                    ball.reflectedSpeed = Math.min(8.0F, ball.reflectedSpeed * gain);
                    ball.travel = 0.0;
                    ball.age = GATHER + ball.delay + 1;
                    ball.blinkState = 2;
                    ball.target = null;
                    ball.at = ball.at.add(direction.scale(1.0));
                    send(ball, 1);
                }, () -> send(ball, 1))) return;
        // A gate that moves the end point by more than 0.1 blocks teleports the ball. There is no
        // collision sweep that tick, and travel is not updated.
        Vec3 transported = CloverFinralGateHandler.transportSpell(ball.level, ball.id, start, end);
        if (transported.distanceToSqr(end) > 0.01) {
            ball.curveEnd = null;
            ball.at = transported;
            send(ball, 1);
            return;
        }
        // The step is swept against blocks and then entities, keeping the nearest contact;
        // directHit is set only when an entity is the nearest.
        Vec3 impact = end;
        boolean hit = false;
        LivingEntity directHit = null;
        double nearestSqr = start.distanceToSqr(impact);
        // Block boxes are grown by the ball radius, which treats the ball as a sphere; if the
        // start is already inside a grown box, impact is at the start.
        for (VoxelShape shape : ball.level.getBlockCollisions(ball.owner, new AABB(start, impact).inflate(radius))) {
            for (AABB box : shape.toAabbs()) {
                AABB inflated = box.inflate(radius);
                var clipped = inflated.contains(start) ? Optional.of(start) : inflated.clip(start, impact);
                // The <= comparison lets a later contact at exactly the same distance win, so an
                // entity tied with a block becomes the direct hit.
                if (clipped.isPresent() && start.distanceToSqr(clipped.get()) <= nearestSqr) {
                    impact = clipped.get();
                    nearestSqr = start.distanceToSqr(impact);
                    hit = true;
                }
            }
        }
        // Pierced targets are excluded here, so a piercing ball passes through them.
        for (LivingEntity target : ball.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, impact).inflate(radius + 1.0),
                t -> targetable(ball, t) && !ball.pierced.contains(t.getUUID()))) {
            AABB box = target.getBoundingBox().inflate(radius);
            var clipped = box.contains(start) ? Optional.of(start) : box.clip(start, impact);
            if (clipped.isPresent() && start.distanceToSqr(clipped.get()) <= nearestSqr) {
                impact = clipped.get();
                nearestSqr = start.distanceToSqr(impact);
                hit = true;
                directHit = target;
            }
        }
        // Barriers are checked only up to the chosen impact. A barrier takes the full damage and
        // the ball ends there with no area blast.
        var barriers = CloverScutumServerHandler.antiMagicBarriers(ball.owner, start, impact);
        if (!barriers.isEmpty()) {
            var barrier = barriers.get(0);
            CloverScutumServerHandler.strikeAntiMagic(barrier, damage(ball));
            ball.at = barrier.point();
            end(ball, 2);
            return;
        }
        ball.at = impact;
        // Travel grows only by the distance actually flown before impact.
        ball.travel += start.distanceTo(impact);
        // Piercing applies only when pierceLimit exceeds 1 and the ball is neither soul nor timed.
        // Every direct hit explodes, and runes.pierce decides whether the ball continues.
        if (directHit != null && !ball.soul && !ball.timed && ball.runes.pierceLimit > 1) {
            ball.pierced.add(directHit.getUUID());
            explode(ball);
            if (ball.runes.pierce(directHit)) {
                // Continuing balls move 0.05 blocks past the impact point so the next sweep starts
                // clear.
                ball.at = ball.at.add(ball.dir.scale(0.05));
                send(ball, 1);
                return;
            }
            // A prison ball that stops on a pierced target leaves a field.
            if (prison(ball)) createField(ball);
            end(ball, 2);
            return;
        }
        // Stops on a contact, on range used up (with 1e-5 tolerance for rounding), or when a
        // curved path reaches its end.
        if (hit || ball.travel >= range(ball) - 1.0e-5
                || ball.curveEnd != null && ball.curveProgress >= 1.0) {
            // Soul shots never explode; the chain links only on a direct entity hit, and only for
            // a player owner.
            if (ball.soul) {
                if (directHit != null && ball.owner instanceof ServerPlayer owner)
                    CloverSoulChainHandler.link(owner, directHit);
                end(ball, -1);
                return;
            }
            // A timed ball arms wherever it stops, including at the end of its range, and waits
            // there for its fuse.
            if (ball.timed) {
                ball.armed = true;
                send(ball, 7);
                return;
            }
            explode(ball);
            // A prison field appears only after an actual contact, not when the ball simply runs
            // out of range.
            if (hit && prison(ball)) createField(ball);
            end(ball, 2);
        } else {
            send(ball, 1);
        }
    }

    /**
     * Same rule as volleyAim, but it looks 40 blocks along the ball's flight and checks sight from
     * the ball rather than the owner.
     */
    private static LivingEntity findBlinkTarget(Ball ball) {
        Vec3 end = ball.at.add(ball.dir.scale(40.0));
        LivingEntity best = null;
        double bestDistance = 40.0 * 40.0;
        // Volley balls pick targets with boxes grown by 2.5 instead of 1.25, so targets slightly
        // off their lane still count.
        double pick = ball.volley == null ? 1.25 : 2.5;
        for (LivingEntity target : ball.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(ball.at, end).inflate(pick), t -> targetable(ball, t))) {
            AABB box = target.getBoundingBox().inflate(pick);
            java.util.Optional<Vec3> point = box.contains(ball.at) ? java.util.Optional.of(ball.at)
                    : box.clip(ball.at, end);
            // The ray from the ball to the target centre must pass block colliders cleanly.
            if (point.isPresent() && point.get().distanceToSqr(ball.at) < bestDistance && ball.level
                    .clip(new ClipContext(ball.at, target.getBoundingBox().getCenter(),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ball.owner))
                    .getType() == HitResult.Type.MISS) {
                best = target;
                bestDistance = point.get().distanceToSqr(ball.at);
            }
        }
        return best;
    }

    private static Vec3 blinkAim(Ball ball) {
        // Aims at the box centre but never lower than 0.35 × scale + 0.1 above the feet, so the
        // sphere does not aim into the ground under short targets.
        Vec3 c = ball.target.getBoundingBox().getCenter();
        // Aim no lower than just above the target's feet.
        return new Vec3(c.x, Math.max(c.y, ball.target.getY() + 0.35 * ball.scale + 0.1), c.z);
    }

    /**
     * Builds a two-leg route beside the target: a handoff point 3.5 blocks behind the target along
     * dir, then an exit point 1.3 blocks past it, both offset to one side. The preferred side is
     * tried first, then the other.
     */
    private static java.util.List<Vec3> chooseFlank(Ball ball, double radius) {
        Vec3 center = blinkAim(ball);
        Vec3 right = ball.dir.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        // A vertical flight would give a near-zero side axis, so +X is used instead.
        if (right.lengthSqr() < 0.01) right = new Vec3(1.0, 0.0, 0.0);
        // Volley balls in odd slots (1, 3, 5, 7) try the left side first; the others try the
        // right.
        int primary = ball.volley != null && ball.slot % 2 == 1 ? -1 : 1;
        // Columns sit 0.45 blocks farther out per step and rows 0.4 × scale higher per step, which
        // keeps volley blink routes apart.
        double lane = ball.volley == null ? 0.0 : (ball.slot % 3) * 0.45;
        double banks = ball.volley == null ? 0.0 : (ball.slot / 3) * 0.4 * ball.scale;
        for (int side : new int[] { primary, -primary }) {
            // Example: a single ball with radius 0.35 hands off 6.35 blocks to the side and exits
            // 5.35 to the side.
            Vec3 handoff = center.add(right.scale(side * (6.0 + radius + lane))).subtract(ball.dir.scale(3.5)).add(0.0, banks, 0.0);
            Vec3 exit = center.add(right.scale(side * (5.0 + radius + lane))).add(ball.dir.scale(1.3)).add(0.0, banks, 0.0);
            java.util.List<Vec3> route = java.util.List.of(ball.at, handoff, exit);
            // The route must fit the unscaled 48-block RANGE when the distance flown so far, the
            // straight jump to the exit and the final approach to the target are added up, for
            // every variant.
            if (ball.travel + ball.at.distanceTo(exit) + exit.distanceTo(center) <= RANGE && clearFlank(ball, route, radius)) return route;
        }
        // Null makes tickBall leave blinkState at 3, so the ball flies on normally.
        return null;
    }

    /**
     * Checks the legs from the vanish point to the handoff, the exit and the current aim point.
     * Each leg needs a loaded end chunk, no anti-magic barrier and no block box touching the swept
     * sphere.
     */
    private static boolean clearFlank(Ball ball, java.util.List<Vec3> route, double radius) {
        // Fails at once when there is no route or the target has died or left the level.
        if (route == null || ball.target == null || !ball.target.isAlive() || ball.target.level() != ball.level) return false;
        java.util.ArrayList<Vec3> path = new java.util.ArrayList<>(route);
        path.add(blinkAim(ball));
        for (int index = 1; index < path.size(); index++) {
            Vec3 start = path.get(index - 1), end = path.get(index);
            if (!ball.level.hasChunkAt(BlockPos.containing(end))
                    || !CloverScutumServerHandler.antiMagicBarriers(ball.owner, start, end).isEmpty()) return false;
            for (VoxelShape shape : ball.level.getBlockCollisions(ball.owner, new AABB(start, end).inflate(radius))) {
                for (AABB box : shape.toAabbs()) {
                    AABB inflated = box.inflate(radius);
                    if (inflated.contains(start) || inflated.clip(start, end).isPresent()) return false;
                }
            }
        }
        return true;
    }

    /**
     * The same filter is used for gathering, sweeps, blast, blink and field burns; it depends on
     * the current owner.
     */
    private static boolean targetable(Ball ball, LivingEntity target) {
        return target.isAlive() && !target.isSpectator() && !(target instanceof ArmorStand)
                && !CloverBlackCrescentHandler.friendly(ball.owner, target)
                && CloverBlackCocoonServerHandler.canSpellHit(target, ball.owner.getUUID());
    }

    /**
     * Blast radius is Grand Slam 4.5, maximum 7, single 3.5, volley 2.6, times scale, and 1.25
     * times more with an explosion rune, e.g. a single ball at scale 2 with the rune reaches 8.75.
     */
    private static void explode(Ball ball) {
        double radius = (ball.grandSlam ? 4.5 : ball.maximum ? 7.0 : ball.volley == null ? 3.5 : 2.6)
                * ball.scale * (ball.runes.modifiers.explosionRadius() > 0.0F ? 1.25 : 1.0);
        for (LivingEntity target : ball.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(ball.at, ball.at).inflate(radius), t -> targetable(ball, t))) {
            // A target already hit three times by this volley is skipped.
            if (ball.volley != null && ball.volley.hits.getOrDefault(target.getUUID(), 0) >= 3) continue;
            // Skip targets outside the blast sphere or behind blocks.
            Vec3 center = target.getBoundingBox().getCenter();
            // Adds half the target's width to the radius, so wide targets are hit when their edge,
            // not their centre, lies inside.
            if (center.distanceToSqr(ball.at) > Math.pow(radius + target.getBbWidth() * 0.5, 2.0)) continue;
            // A block collider between the blast centre and the target's centre shields the
            // target.
            if (ball.level.clip(new ClipContext(ball.at, center, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, ball.owner)).getType() != HitResult.Type.MISS) continue;
            // Health plus absorption is saved before damage so the XP reward counts the real loss,
            // absorption included.
            float before = target.getHealth() + target.getAbsorptionAmount();
            int oldInvulnerableTime = target.invulnerableTime;
            DAMAGE.set(true);
            boolean dealt;
            try {
                // Volley balls clear invulnerability so several balls can land in one tick; the
                // finally block restores the larger value.
                if (ball.volley != null) target.invulnerableTime = 0;
                // Grand Slam, maximum, vanishing and timed blasts build a source with the same
                // damage type but no direct entity and the blast centre as its position. The other
                // variants use the plain indirect magic source.
                DamageSource source = !ball.grandSlam && !ball.maximum && !ball.vanishing && !ball.timed ?
                        ball.owner.damageSources().indirectMagic(ball.owner, ball.owner)
                        : new DamageSource(ball.owner.damageSources().indirectMagic(ball.owner, ball.owner).typeHolder(),
                        null, ball.owner, ball.at);
                // The return value reports whether damage was dealt; ignition, knockback, hit
                // count and XP follow only then.
                dealt = CloverSpellBudget.areaWithUnscaledFallback(ball.budget, target, source, damage(ball), "fire");
            } finally {
                if (ball.volley != null) target.invulnerableTime = Math.max(oldInvulnerableTime, target.invulnerableTime);
                DAMAGE.remove();
            }
            if (dealt) {
                if (ball.volley != null) ball.volley.hits.merge(target.getUUID(), 1, Integer::sum);
                // Burns for 6 seconds from maximum, 4 from single shots and 3 from volley balls.
                target.igniteForSeconds(ball.maximum ? 6.0F : ball.volley == null ? 4.0F : 3.0F);
                // Push the target away from the blast center.
                Vec3 away = center.subtract(ball.at).normalize();
                // Knockback speed is Grand Slam 3.0, maximum 3.5, single 1.8, volley 1.1, plus an
                // upward kick of 0.9 for maximum or 0.45 otherwise.
                double speed = ball.grandSlam ? 3.0 : ball.maximum ? 3.5 : (ball.volley == null ? 1.8 : 1.1);
                target.setDeltaMovement(away.scale(speed).add(0.0,
                        ball.maximum ? 0.9 : 0.45, 0.0));
                // Marks the entity so the server sends the new velocity to clients.
                target.hurtMarked = true;
                if (ball.owner instanceof ServerPlayer player) {
                    // XP is the health plus absorption lost, never negative.
                    CloverSpellProgressionData.addDamageXp(player, spellName(ball),
                            Math.max(0.0F, before - target.getHealth()
                                    - target.getAbsorptionAmount()));
                }
            }
        }
        // Wild bursts fire twelve balls, so they send no screen shake.
        if (!wild(ball))
            CloverMagicServerHandler.sendSpellScreenShake(ball.level, ball.at,
                    ball.maximum ? 64.0F : 24.0F, ball.maximum ? 16 : 8,
                    ball.maximum ? 0.45F : ball.volley == null ? 0.22F : 0.1F, 0);
    }

    /**
     * Leaves a burning field where a prison ball hit. It probes 4 blocks downward and settles 0.06
     * blocks above any ground found, or stays at the impact point.
     */
    private static void createField(Ball impact) {
        Vec3 start = impact.at.add(0.0, 0.1, 0.0);
        Vec3 end = start.add(0.0, -4.0, 0.0);
        BlockHitResult ground = impact.level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, impact.owner));
        Vec3 at = ground.getType() == HitResult.Type.MISS ? impact.at
                : ground.getLocation().add(0.0, 0.06, 0.0);
        // Skips a new field within √(0.7 × scale²) of an existing field from the same volley,
        // about 0.84 blocks at scale 1.
        if (BALLS.values().stream().anyMatch(ball -> ball.field && ball.volley == impact.volley
                && ball.at.distanceToSqr(at) < 0.7 * impact.scale * impact.scale)) return;
        Ball field = new Ball(impact.owner, impact.power, impact.scale);
        field.budget = impact.budget;
        // The field keeps the volley, so it shares hit caps and burn cooldowns; callers reach this
        // only for prison balls, so volley is never null for a field.
        field.field = true; field.volley = impact.volley; field.at = at; field.dir = new Vec3(0, 1, 0);
        BALLS.put(field.id, field);
        send(field, 3);
    }

    /**
     * A field ends once its age reaches the rune-adjusted duration. It sends its state on ticks
     * where age % 5 is 0 and burns one tick later.
     */
    private static void tickField(Ball ball) {
        if (ball.age >= ball.runes.duration(PRISON_FLAME_TICKS)) {
            end(ball, -1);
            return;
        }
        if (ball.age % 5 == 0) send(ball, 3);
        if (ball.age % 5 != 1) return;
        // The search box reaches 2.2 × scale sideways, from 0.3 below the base to 2.5 × scale
        // above it.
        double radius = 2.2 * ball.scale;
        long now = ball.level.getGameTime();
        AABB area = new AABB(ball.at.x - radius, ball.at.y - 0.3, ball.at.z - radius,
                ball.at.x + radius, ball.at.y + 2.5 * ball.scale, ball.at.z + radius);
        for (LivingEntity target : ball.level.getEntitiesOfClass(LivingEntity.class, area, t -> targetable(ball, t))) {
            Vec3 center = target.getBoundingBox().getCenter();
            // Use a cylinder, not the square base AABB, so targets in the
            // corners of the box are not burned.
            Vec3 eye = ball.at.add(0.0, 0.35, 0.0);
            // The horizontal distance check turns the box into a cylinder. A shared cooldown and a
            // sight line from 0.35 above the field base also gate each burn.
            if (Math.hypot(center.x - ball.at.x, center.z - ball.at.z)
                    > radius + target.getBbWidth() * 0.5
                    || ball.volley.nextBurn.getOrDefault(target.getUUID(), Long.MIN_VALUE) > now
                    || ball.level.clip(new ClipContext(eye, center,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ball.owner))
                    .getType() != HitResult.Type.MISS) continue;
            // The cooldown is set before the barrier check, so a barrier-absorbed burn also waits
            // 20 ticks.
            ball.volley.nextBurn.put(target.getUUID(), now + 20);
            var barriers = CloverScutumServerHandler.antiMagicBarriers(ball.owner, eye, center);
            // A barrier between the field and the target takes the burn damage instead, 4 × power.
            if (!barriers.isEmpty()) { CloverScutumServerHandler.strikeAntiMagic(barriers.get(0), 4.0F * ball.power); continue; }
            float before = target.getHealth() + target.getAbsorptionAmount();
            int oldInvulnerableTime = target.invulnerableTime;
            DAMAGE.set(true);
            boolean dealt;
            try {
                // Clears invulnerability so recent hits cannot block the burn; the old value or a
                // larger one is restored afterwards.
                target.invulnerableTime = 0;
                dealt = CloverSpellBudget.areaWithUnscaledFallback(ball.budget, target,
                        ball.owner.damageSources().indirectMagic(ball.owner, ball.owner),
                        4.0F * ball.power, "fire");
            } finally {
                target.invulnerableTime = Math.max(oldInvulnerableTime, target.invulnerableTime);
                DAMAGE.remove();
            }
            // A burn that lands sets the target on fire for 2 seconds and credits the owner's XP
            // under the volley's spell name.
            if (dealt) { target.igniteForSeconds(2.0F);
                if (ball.owner instanceof ServerPlayer player)
                    CloverSpellProgressionData.addDamageXp(player, spellName(ball),
                            Math.max(0.0F, before - target.getHealth()
                                    - target.getAbsorptionAmount())); }
        }
    }

    /**
     * Ends a ball: it clears interaction tracking, plays effects for phase 2, sends the final
     * phase and unregisters the id. Phase -1 ends silently.
     */
    private static void end(Ball ball, int phase) {
        CloverProjectileInteractions.forget(ball.id);
        // Single fireballs sound louder and lower and make more smoke (12 particles) than volley
        // balls (5).
        if (phase == 2) {
            // Single fireballs sound louder and lower than volley balls.
            ball.level.playSound(null, BlockPos.containing(ball.at), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, ball.volley == null ? 1.8F : 0.7F, ball.volley == null ? 0.95F : 1.2F);
            CloverSharedCast.particles(ball.owner, ball.level, ParticleTypes.SMOKE,
                    ball.at.x, ball.at.y, ball.at.z,
                    ball.volley == null ? 12 : 5, 0.8 * ball.scale, 0.8 * ball.scale,
                    0.8 * ball.scale, 0.09);
        }
        // Sent before removal so clients get the final position and phase.
        send(ball, phase);
        BALLS.remove(ball.id);
    }

    /**
     * Builds one payload per call from the ball's current state and sends it to the owner and to
     * every player in the same level within 256 blocks.
     */
    private static void send(Ball ball, int phase) {
        // Soul, Grand Slam and Maximum shots offset the launch, flight and
        // explosion phases into their own ranges.
        if (ball.soul && phase >= 0 && phase <= 2) phase += 18;
        else if (ball.grandSlam && phase >= 0 && phase <= 2) phase += 12;
        else if (ball.maximum && phase >= 0 && phase <= 2) phase += 8;
        // Phase 7 payloads carry ticks since launch instead of age, which with fuseTicks gives the
        // fuse elapsed. Visual scale is soul 0.35, Grand Slam 1.2, maximum 3.3, vanishing 0.55,
        // single or field 1.0, prison 0.8, other volley 0.68, each times scale.
        CloverExplodingFireballPayload packet = new CloverExplodingFireballPayload(ball.id,
                ball.owner.getUUID(), ball.at, ball.dir, phase == 7
                ? ball.age - GATHER - ball.delay : ball.age, phase,
                ball.scale * (ball.soul ? 0.35F : ball.grandSlam ? 1.2F : ball.maximum ? 3.3F
                : ball.vanishing ? 0.55F
                : (ball.field || ball.volley == null) ? 1.0F : prison(ball) ? 0.8F : 0.68F), ball.fuseTicks, ball.volley != null);
        for (ServerPlayer player : ball.level.players())
            if (player == ball.owner || player.position().distanceToSqr(ball.at) < 256.0 * 256.0)
                PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Runs once per server tick after the main tick: advances balls, expires primes and shows
     * particles for the primes still waiting.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because tickBall can remove balls and createField can add fields during
        // the loop.
        for (UUID id : List.copyOf(BALLS.keySet())) tickBall(id);
        // A prime expires when its owner dies, is removed, changes level or comes under a power
        // lock.
        PRIMED_MAXIMUM.values().removeIf(prime -> {
            boolean expired = !prime.owner.isAlive() || prime.owner.isRemoved()
                    || prime.owner.level() != prime.level;
            return expired || (prime.owner instanceof ServerPlayer pause && LiebePowerLock.active(pause));
        });
        for (Ball prime : PRIMED_MAXIMUM.values()) {
            // Flame particles appear every 10 owner ticks at a point 0.5 blocks along the look and
            // 0.55 below the eye.
            if (prime.owner.tickCount % 10 != 0) continue;
            Vec3 launchHand = prime.owner.getEyePosition().add(prime.owner.getLookAngle().scale(0.5)).add(0.0, -0.55, 0.0);
            CloverSharedCast.particles(prime.owner, prime.level, ParticleTypes.FLAME,
                    launchHand.x, launchHand.y, launchHand.z, 2, 0.12, 0.06, 0.12, 0.005);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears all balls and primes so nothing carries over into a new server session in the
        // same process.
        BALLS.clear();
        PRIMED_MAXIMUM.clear();
        // Resets the flag only for the thread that handles the event.
        DAMAGE.remove();
    }
}
