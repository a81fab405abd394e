/*
 * Runs the combat logic for one boss entity. When the boss is busy, `tick` advances the current
 * action. When it is idle, `tick` scans for incoming projectiles, scores candidate actions in
 * `choose`, and then starts one, lifts into a hover, or repositions on the ground. Every action
 * follows one lifecycle. `begin` spends mana and sets windup, recovery and cooldown from `timing`.
 * `tickAction` keeps aiming and, once the windup has elapsed, calls `release` to produce the
 * effect. The action then ends through `finish` (back to IDLE) or `interrupt` (into a 12-tick
 * STAGGER). State shared across ticks includes the per-action cooldown map, the latest predicted
 * threat, the hover target and several absolute game-tick deadlines, all compared against
 * `getGameTime()`.
 */
package net.ixnetix.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverEclipsePattern;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverPressureBurst;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverRegaliaHammer;
import net.ixnetix.network.CloverRegaliaWeapons;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverVoodooArtillery;
import net.ixnetix.network.CloverVoodooEclipse;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds all per-boss combat state. Every time field stores an absolute game tick, not a duration,
 * so comparisons are always made against the level's current game time.
 */
final class JesterCombat {
    private static final double DUEL_RANGE = 13.0;
    /**
     * Recovery length of a dodge; with a windup of zero, a dodge lasts exactly 7 ticks.
     */
    private static final int DODGE_TICKS = 7;

    /**
     * Mana cost, windup ticks before release, recovery ticks after release, and cooldown ticks
     * counted from the start tick. For example, SHOT ends 4+5=9 ticks after it starts but can only
     * be chosen again 24 ticks after it starts.
     */
    private record Timing(int mana, int windup, int recovery, int cooldown) {
    }

    /**
     * A candidate action paired with its randomized score; `choose` carries the best one forward
     * as a running maximum.
     */
    private record Opportunity(JesterGarandrosEntity.Action action, double value) {
    }

    /**
     * A predicted hit. `contact` is the number of ticks until impact measured at tick `seen`, so
     * the time still remaining is `contact - (now - seen)`. `bypass` marks projectiles that
     * `CloverProjectileInteractions.exempt` flags.
     */
    private record Threat(Vec3 source, float damage, double contact, long seen, boolean bypass) {
    }

    private final JesterGarandrosEntity jester;
    /**
     * Earliest tick at which each action may start again. A missing entry reads as 0, which means
     * the action is ready at once.
     */
    private final EnumMap<JesterGarandrosEntity.Action, Long> readyAt = new EnumMap<>(JesterGarandrosEntity.Action.class);
    /**
     * IDLE lets decisions run; any other value routes `tick` into `tickAction`. STAGGER is the
     * lockout that `interrupt` sets.
     */
    private JesterGarandrosEntity.Action action = JesterGarandrosEntity.Action.IDLE;
    /**
     * Target of the running action; set in `begin` and cleared by `finish`, `interrupt` and
     * `reset`.
     */
    private LivingEntity focus;
    /**
     * Horizontal velocity that is reapplied on every tick of a DODGE.
     */
    private Vec3 dodge = Vec3.ZERO;
    /**
     * World point the hover steers toward; it is null whenever the boss is grounded.
     */
    private Vec3 hoverPoint;
    private Threat threat;
    private long started;
    private long ends;
    /**
     * Throttles `choose` so it runs at most once every 3 ticks while the boss is idle.
     */
    private long nextDecision;
    private long airborneUntil;
    /**
     * Lift cooldown; `land` sets it 92 ticks ahead.
     */
    private long nextLift;
    /**
     * Tick at which drawn blades are put away; DRAW sets it 210 ticks ahead.
     */
    private long bladesUntil;
    private long breachedUntil;
    private long nextStrafe;
    private long nextPath;
    /**
     * Starts at -100 so the checks for "hurt within the last 14 or 20 ticks" fail until real
     * damage arrives.
     */
    private long lastHurt = -100L;
    /**
     * Windup of the running action. It can differ from `timing` because PRESSURE is retimed to
     * match an incoming threat.
     */
    private int windup;
    private int strafeSide = 1;
    /**
     * Counts consecutive idle ticks in which the target is visible but behind a kingdom wall; any
     * other tick resets it to 0.
     */
    private int blockedTicks;
    /**
     * Becomes true once the effect has been released. Hammer swings and dodges set it immediately.
     * After this point, aiming and windup-only logic stop.
     */
    private boolean committed;
    /**
     * Selects which blade cuts next; `melee` updates it after every swing.
     */
    private boolean leftSword;
    /**
     * Damage taken during an interruptible charge. `begin` resets it, and 32 or more breaks the
     * action.
     */
    private float windupDamage;

    JesterCombat(JesterGarandrosEntity jester) {
        this.jester = jester;
    }

    /**
     * Fixed cost table. Unlisted actions such as IDLE and STAGGER fall to the zero default. Cuts,
     * the jab and hammer swings cost nothing and have no cooldown, so only the range conditions in
     * `choose` gate them. PRESSURE lists 0 mana because `ready` asks `CloverPressureBurst` for its
     * real cost.
     */
    private static Timing timing(JesterGarandrosEntity.Action action) {
        return switch (action) {
            case SHOT -> new Timing(210, 4, 5, 24);
            case MAGIC_BULLET -> new Timing(65, 3, 5, 28);
            case RAIN -> new Timing(490, 9, 8, 96);
            case DIVE -> new Timing(510, 13, 12, 135);
            case DRAW -> new Timing(270, 9, 4, 180);
            case GUARD -> new Timing(280, 17, 15, 89);
            case RIGHT_CUT, LEFT_CUT -> new Timing(0, 5, 7, 0);
            case JAB -> new Timing(0, 5, 10, 0);
            case DODGE -> new Timing(75, 0, DODGE_TICKS, 74);
            case SCREEN -> new Timing(350, 9, 11, 140);
            case DOME -> new Timing(510, 13, 12, 185);
            case RAMPART -> new Timing(550, 13, 15, 200);
            case FORTRESS -> new Timing(1050, 23, 16, 360);
            case ARTILLERY -> new Timing(1100, 9, 79, 245);
            case GUILLOTINE -> new Timing(430, 5, 29, 103);
            case HAMMER -> new Timing(455, 9, 8, 158);
            case HAMMER_RIGHT, HAMMER_LEFT, HAMMER_DOWN -> new Timing(0, 0, 21, 0);
            case PRESSURE -> new Timing(0, 20, 12, 345);
            case ECLIPSE -> new Timing(1950, 10, 63, 800);
            default -> new Timing(0, 0, 0, 0);
        };
    }

    /**
     * Called once per tick with the current enemy. The order matters: restraint check, blade
     * expiry, flight steering, the running action, and only then idle decision-making.
     */
    void tick(ServerLevel level, LivingEntity enemy) {
        long now = level.getGameTime();
        // A blocked boss has any running action interrupted into STAGGER, and the rest of the tick
        // is skipped, including hover steering.
        if (CloverRestraintGate.blocked(jester)) {
            interrupt();
            return;
        }
        if (jester.hasRegaliaBlades() && now >= bladesUntil) {
            jester.blades(false);
        }
        // Flight is steered before the action branch so that a hover keeps moving, and keeps
        // expiring, while an action runs.
        updateFlight(now);
        if (action != JesterGarandrosEntity.Action.IDLE) {
            // Only a committed SHOT or RAIN can be cut short by a dodge. `tryDodge` calls `begin`,
            // which replaces the action outright, so the remaining recovery is dropped.
            if (committed && (action == JesterGarandrosEntity.Action.SHOT
                    || action == JesterGarandrosEntity.Action.RAIN)
                    && dodgeIncoming(level, enemy, now)) {
                return;
            }
            tickAction(level, now);
            return;
        }
        // Threat scanning runs on every third entity tick to limit entity searches; the stored
        // threat stays in use in between.
        if (jester.tickCount % 3 == 0) {
            findThreat(level);
        }
        boolean visible = jester.hasLineOfSight(enemy);
        double distance = jester.distanceTo(enemy);
        Vec3 eye = jester.getEyePosition();
        Vec3 target = enemy.getBoundingBox().getCenter();
        // True when blocks do not hide the target but a kingdom wall lies between the eye and the
        // target centre.
        boolean behindBarrier = visible && CloverKingdom.obstructs(level, eye, target);
        blockedTicks = behindBarrier ? blockedTicks + 1 : 0;
        // Defensive lift: in phase 1 or later, when the boss was hurt within 14 ticks by a close
        // enemy that is not above its head, and no hammer follow-up is pending (readySwing below
        // zero), it rises and pulls back. The next decision is then held off for 9 ticks.
        if (!jester.hovering() && now >= nextLift && jester.phase() > 0 && now - lastHurt <= 14L
                && visible && distance < 4.7 && enemy.getY() <= jester.getY() + 1.1
                && CloverRegaliaHammer.readySwing(jester) < 0
                && tryLift(level, enemy, false, true, now)) {
            nextDecision = now + 9L;
            return;
        }
        // Opponents are any living entities within 26 blocks that the boss can damage. Their count
        // raises the scores of RAIN, GUILLOTINE, SCREEN and RAMPART.
        if (now >= nextDecision) {
            nextDecision = now + 3L;
            List<LivingEntity> opponents = level.getEntitiesOfClass(LivingEntity.class,
                    jester.getBoundingBox().inflate(26.0), jester::canDamageTarget);
            JesterGarandrosEntity.Action preferred = choose(level, enemy, opponents, visible,
                    behindBarrier, distance, now);
            if (preferred == JesterGarandrosEntity.Action.DODGE) {
                // With no stored threat, the dodge steps sideways relative to the enemy's centre
                // instead.
                Vec3 source = threat == null ? target : threat.source;
                // If the dodge or `begin` fails, for example for lack of mana, control falls
                // through to the lift and movement logic below.
                if (tryDodge(level, source, enemy)) {
                    return;
                }
            } else if (preferred != JesterGarandrosEntity.Action.IDLE
                    && begin(level, preferred, enemy)) {
                return;
            }
        }
        // Offensive lift: the enemy is more than 2.5 blocks higher, or has been walled off for
        // over 10 ticks, or, in phase 1 or later, is within 9 blocks while the boss has no blades.
        // Passing `behindBarrier` as overWall raises the height cap from 7 to 9.
        if (!jester.hovering() && now >= nextLift && visible && distance > 4.2
                && (enemy.getY() > jester.getY() + 2.5 || blockedTicks > 10
                || jester.phase() > 0 && distance < 9.0 && !jester.hasRegaliaBlades())
                && tryLift(level, enemy, behindBarrier, false, now)) {
            return;
        }
        // Reached only when no action or lift started this tick.
        move(level, enemy, visible, behindBarrier, distance, now);
    }

    /**
     * Threat reactions take priority and can return even when the enemy is out of sight. A pending
     * hammer follow-up is returned directly. Everything else competes through `offer`. For
     * example, at distance 10, SHOT scores 41 to 48, while RAIN against a lone, slow enemy scores
     * 42 to 49, so either one can win.
     */
    private JesterGarandrosEntity.Action choose(ServerLevel level, LivingEntity enemy,
            List<LivingEntity> opponents, boolean visible, boolean separated, double distance, long now) {
        if (threat != null && now - threat.seen <= 5L) {
            // Remaining ticks until impact. For example, contact 15 seen 3 ticks ago gives arrival
            // 12, which falls in the PRESSURE window of 9 to 21 and yields a charge of
            // `pressureTicks(12)` = 10.
            double arrival = threat.contact - (now - threat.seen);
            if (!threat.bypass && arrival >= 9.0 && arrival <= 21.0 && threat.damage >= 5.0F
                    && ready(JesterGarandrosEntity.Action.PRESSURE, now)
                    && CloverPressureBurst.predictsCounter(pressureTicks(arrival), threat.damage)) {
                return JesterGarandrosEntity.Action.PRESSURE;
            }
            // Guard against blockable hits that are not too close; otherwise try to sidestep
            if (!threat.bypass && !(threat.damage > 37.0F) && !(arrival < 5.0)
                    && ready(JesterGarandrosEntity.Action.GUARD, now)) {
                // When the guard conditions hold but arrival is above 14, neither GUARD nor DODGE
                // is returned here and scoring continues below.
                if (arrival >= 4.0 && arrival <= 14.0) {
                    return JesterGarandrosEntity.Action.GUARD;
                }
            } else if (arrival <= 10.0 && arrival >= -0.5
                    && ready(JesterGarandrosEntity.Action.DODGE, now)) {
                return JesterGarandrosEntity.Action.DODGE;
            }
        }
        // With no line of sight, offensive options are skipped, so the idle movement in `tick`
        // takes over.
        if (!visible) {
            return JesterGarandrosEntity.Action.IDLE;
        }
        int phase = jester.phase();
        boolean clear = !separated;
        boolean openSky = clearAbove(level, jester.getEyePosition(), 10.0);
        // A second opponent counts as flanking when it is within 14 blocks and its direction from
        // the boss is more than about 69.5 degrees from the main enemy's (cosine below 0.35).
        boolean flanked = opponents.stream().anyMatch(other -> other != enemy
                && jester.distanceTo(other) < 14.0F
                && other.position().subtract(jester.position()).normalize()
                .dot(enemy.position().subtract(jester.position()).normalize()) < 0.35);
        // A non-negative value is the index of the next hammer swing. `approach` is the enemy's
        // speed toward the boss, positive when it is closing in.
        int hammer = CloverRegaliaHammer.readySwing(jester);
        double deltaY = jester.getY() - enemy.getY();
        Vec3 velocity = motion(enemy);
        double approach = velocity.dot(jester.position().subtract(enemy.position()).normalize());
        boolean braced = enemy.onGround() || Math.abs(enemy.getDeltaMovement().y) < 0.17;
        // Hammer follow-ups skip scoring. Index 0 maps to a right swing, 1 to a left swing, and
        // any higher index to a downward swing, which additionally needs the enemy grounded or
        // nearly still vertically.
        if (clear && distance < 6.6 && hammer >= 0 && Math.abs(deltaY) < 2.7 && (hammer < 2 || braced)) {
            return switch (hammer) {
                case 0 -> JesterGarandrosEntity.Action.HAMMER_RIGHT;
                case 1 -> JesterGarandrosEntity.Action.HAMMER_LEFT;
                default -> JesterGarandrosEntity.Action.HAMMER_DOWN;
            };
        }
        // The start value is 0 and every offer value is positive, so the first ready candidate
        // always replaces IDLE.
        Opportunity pick = new Opportunity(JesterGarandrosEntity.Action.IDLE, 0.0);
        // A one-time phase-2 finisher, guarded by `eclipseSpent()` and open sky above.
        if (phase == 2 && !jester.eclipseSpent() && openSky && distance >= 6.0 && distance <= 37.0) {
            pick = offer(pick, JesterGarandrosEntity.Action.ECLIPSE, 65.0, now);
        }
        // A dive is only offered while hovering at least 3.5 blocks above the enemy with a steep
        // enough lane.
        if (clear && jester.hovering() && !jester.onGround()
                && deltaY > 3.5 && distance > 5.0 && distance < 21.0 && diveLane(level, enemy)) {
            pick = offer(pick, JesterGarandrosEntity.Action.DIVE, 52.0, now);
        }
        // At point-blank range, a held blade cuts with the side stored in `leftSword`. Without
        // blades and without a hammer, the boss draws blades instead.
        if (clear && distance < 4.2) {
            if (jester.hasRegaliaBlades()) {
                pick = offer(pick, leftSword ? JesterGarandrosEntity.Action.LEFT_CUT
                        : JesterGarandrosEntity.Action.RIGHT_CUT, 36.0, now);
            } else if (!CloverRegaliaHammer.holding(jester)) {
                pick = offer(pick, JesterGarandrosEntity.Action.DRAW, 38.0, now);
            }
            if (distance < 3.35) {
                pick = offer(pick, JesterGarandrosEntity.Action.JAB, 28.0, now);
            }
        }
        // A hammer summoned in phase 0 against a non-approaching enemy scores only 26; otherwise
        // it scores 43.
        if (clear && distance < 6.5 && distance > 2.6 && !CloverRegaliaHammer.holding(jester)
                && Math.abs(deltaY) < 2.0) {
            pick = offer(pick, JesterGarandrosEntity.Action.HAMMER,
                    phase <= 0 && !(approach > 0.1) ? 26.0 : 43.0, now);
        }
        // A reactive guard, offered when the boss was hurt within 20 ticks and the enemy is
        // closing at more than 0.14 per tick.
        if (clear && distance >= 3.4 && distance < 9.0 && approach > 0.14 && now - lastHurt <= 20L) {
            pick = offer(pick, JesterGarandrosEntity.Action.GUARD, 42.0, now);
        }
        if (clear && (flanked && distance < 10.0
                || phase > 0 && distance < 5.5 && (phase == 2 || !jester.hasRegaliaBlades()))) {
            pick = offer(pick, JesterGarandrosEntity.Action.PRESSURE,
                    phase == 2 || flanked ? 54.0 : 41.0, now);
        }
        // Squared speed below 0.07, which is roughly under 0.26 blocks per tick.
        boolean slow = velocity.lengthSqr() < 0.07;
        // RAIN does not need `clear`, so it stays usable over walls; it only requires 8 blocks of
        // open space above the target.
        if (distance >= 7.0 && distance <= 32.0
                && clearAbove(level, enemy.getBoundingBox().getCenter(), 8.0)) {
            // Walled-off or multiple enemies give 49, a slow lone enemy 42, and anything else 36.
            double rainScore = separated || opponents.size() > 1 ? 49.0 : slow ? 42.0 : 36.0;
            pick = offer(pick, JesterGarandrosEntity.Action.RAIN, rainScore, now);
        }
        if (clear && distance >= 4.0 && distance <= 28.0) {
            pick = offer(pick, JesterGarandrosEntity.Action.MAGIC_BULLET, 25.0, now);
        }
        if (clear && distance >= 4.0 && distance <= 32.0) {
            pick = offer(pick, JesterGarandrosEntity.Action.SHOT,
                    distance < 17.0 ? 41.0 : 35.0, now);
            if (distance >= 8.0 && Math.abs(deltaY) < 8.0) {
                pick = offer(pick, JesterGarandrosEntity.Action.GUILLOTINE,
                        approach < -0.09 || opponents.size() > 1 ? 49.0 : 42.0, now);
            }
            // Artillery is grounded-only. A slow target raises its score with the phase: in phase
            // 2, 44+6=50.
            if (distance >= 12.0 && openSky && !jester.hovering()) {
                double cannonScore = slow ? 44 + phase * 3 : 30.0;
                pick = offer(pick, JesterGarandrosEntity.Action.ARTILLERY, cannonScore, now);
            }
        }
        // All wall spells are gated on SCREEN's cooldown, because `begin` pushes that cooldown at
        // least 110 ticks ahead whenever any of the four is cast.
        if (clear && !jester.hovering()
                && now >= readyAt.getOrDefault(JesterGarandrosEntity.Action.SCREEN, 0L)) {
            // `ownsWall` with `true` gates DOME, SCREEN and RAMPART; with `false` it gates
            // FORTRESS and RAMPART.
            boolean sanctuary = CloverKingdom.ownsWall(jester, true);
            boolean kingdom = CloverKingdom.ownsWall(jester, false);
            if (!sanctuary) {
                if (openSky && distance >= 7.0 && distance <= 12.0 && phase > 0) {
                    pick = offer(pick, JesterGarandrosEntity.Action.DOME,
                            flanked ? 55.0 : 36.0, now);
                }
                if (distance >= 10.0 && (opponents.size() > 1
                        || jester.getLastHurtByMob() == enemy && distance >= 14.0)) {
                    pick = offer(pick, JesterGarandrosEntity.Action.SCREEN,
                            flanked ? 50.0 : 41.0, now);
                }
            }
            if (!kingdom && Math.abs(deltaY) < 5.0 && distance <= 29.0) {
                // FORTRESS is taken under open sky when flanked at 10 or more blocks, or in phase
                // 2 at 18 or more after the eclipse is spent. Otherwise RAMPART is the fallback.
                if (openSky && (flanked && distance >= 10.0
                        || phase == 2 && distance >= 18.0 && jester.eclipseSpent())) {
                    pick = offer(pick, JesterGarandrosEntity.Action.FORTRESS,
                            flanked ? 59.0 : 46.0, now);
                } else if (!sanctuary && phase > 0 && distance >= 11.0) {
                    pick = offer(pick, JesterGarandrosEntity.Action.RAMPART,
                            opponents.size() > 1 ? 55.0 : 39.0, now);
                }
            }
        }
        return pick.action;
    }

    /**
     * Adds 0 to 7 of random jitter so that close scores trade places between decisions. The
     * candidate wins only if its jittered score is strictly higher and the action is ready. For
     * example, against a best of 44.5, SHOT at 41+5=46 wins if ready.
     */
    private Opportunity offer(Opportunity best, JesterGarandrosEntity.Action candidate, double value, long now) {
        double score = value + jester.getRandom().nextDouble() * 7.0;
        return score > best.value && ready(candidate, now) ? new Opportunity(candidate, score) : best;
    }

    /**
     * Ready means the cooldown has elapsed and the boss has enough mana; this check does not spend
     * any. PRESSURE's cost comes from `npcChargeCost` with 20.
     */
    private boolean ready(JesterGarandrosEntity.Action action, long now) {
        Timing timing = timing(action);
        int cost = action == JesterGarandrosEntity.Action.PRESSURE
                ? CloverPressureBurst.npcChargeCost(jester, 20) : timing.mana;
        return now >= readyAt.getOrDefault(action, 0L)
                && jester.currentMana() >= cost;
    }

    /**
     * Sets the charge so it ends about two ticks before impact, kept within 8 to 20. Arrival 12.0
     * gives 12-2=10; arrival 9.0 gives 7, which becomes 8; arrival 30 gives 28, which becomes 20.
     */
    private static int pressureTicks(double arrival) {
        return Math.clamp((int) Math.ceil(arrival) - 2, 8, 20);
    }

    /**
     * Mana is spent first; if that fails, nothing else changes and false is returned. The cooldown
     * is stored from the start tick, so it is consumed even if the action is later interrupted.
     */
    private boolean begin(ServerLevel level, JesterGarandrosEntity.Action choice, LivingEntity target) {
        long now = level.getGameTime();
        Timing timing = timing(choice);
        if (!jester.spendMana(timing.mana)) {
            return false;
        }
        focus = target;
        windup = timing.windup;
        // A PRESSURE started against a still-current threat gets its windup retimed so the burst
        // lands just before the hit.
        if (choice == JesterGarandrosEntity.Action.PRESSURE && threat != null
                && now - threat.seen <= 5L) {
            double remaining = threat.contact - (now - threat.seen);
            if (remaining >= 9.0 && remaining <= 21.0) {
                windup = pressureTicks(remaining);
            }
        }
        started = now;
        ends = now + windup + timing.recovery;
        committed = false;
        windupDamage = 0.0F;
        action = choice;
        readyAt.put(choice, now + timing.cooldown);
        // The pose receives the total duration and the windup, so animation and release stay in
        // step.
        jester.showPose(choice, (int) (ends - now), windup);
        // A GUARD turns toward the projectile source; every other action turns toward the target's
        // centre.
        Vec3 aim = choice == JesterGarandrosEntity.Action.GUARD && threat != null ? threat.source
                : target.getBoundingBox().getCenter();
        face(aim);
        // Pathfinding is stopped so it does not fight the manual velocity set during the action.
        jester.getNavigation().stop();
        // GUARD and DIVE open a weapon channel here. `tickAction` interrupts the action if that
        // channel ends before the release.
        if (choice == JesterGarandrosEntity.Action.GUARD) {
            CloverRegaliaWeapons.begin(jester, power());
        }
        if (choice == JesterGarandrosEntity.Action.DIVE) {
            CloverRegaliaWeapons.barrage(jester, power() * 0.94F);
        }
        // Hammer swings commit at once. Because `committed` is true, `release` never runs for them
        // and the swing happens here.
        if (choice.hammerSwing()) {
            CloverRegaliaHammer.swing(jester);
            record(choice);
            committed = true;
        }
        if (choice != JesterGarandrosEntity.Action.DODGE && !choice.melee() && !choice.hammerSwing()) {
            jester.playSound(choice == JesterGarandrosEntity.Action.ECLIPSE
                    ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.AMETHYST_BLOCK_CHIME,
                    choice == JesterGarandrosEntity.Action.ECLIPSE ? 0.95F : 0.55F,
                    choice == JesterGarandrosEntity.Action.ECLIPSE ? 0.55F : 1.28F);
        }
        // Any wall spell locks every wall option for at least 110 ticks through SCREEN's `readyAt`
        // entry.
        if (choice == JesterGarandrosEntity.Action.DOME
                || choice == JesterGarandrosEntity.Action.SCREEN
                || choice == JesterGarandrosEntity.Action.RAMPART
                || choice == JesterGarandrosEntity.Action.FORTRESS) {
            readyAt.put(JesterGarandrosEntity.Action.SCREEN,
                    Math.max(readyAt.getOrDefault(JesterGarandrosEntity.Action.SCREEN, 0L), now + 110L));
        }
        // Keeps the boss airborne for the whole eclipse instead of letting the 72-tick hover
        // expire mid-cast.
        if (choice == JesterGarandrosEntity.Action.ECLIPSE && jester.hovering()) {
            airborneUntil = Math.max(airborneUntil, ends);
        }
        return true;
    }

    /**
     * Advances the running action by one tick. DODGE and STAGGER only wait out their time; every
     * other action needs a valid focus or it is interrupted.
     */
    private void tickAction(ServerLevel level, long now) {
        if (action == JesterGarandrosEntity.Action.DODGE) {
            // The dodge velocity is reapplied only while the next step is still passable;
            // otherwise the boss keeps its current motion.
            if (now < ends && safeMove(level, dodge)) {
                jester.setDeltaMovement(dodge.x, jester.getDeltaMovement().y, dodge.z);
            }
            if (now >= ends) {
                finish(now);
            }
            return;
        }
        if (action == JesterGarandrosEntity.Action.STAGGER) {
            if (now >= ends) {
                finish(now);
            }
            return;
        }
        if (focus == null || !jester.validOpponent(focus)) {
            interrupt();
            return;
        }
        long age = now - started;
        // While charging, GUARD and DIVE depend on the channel opened in `begin`. Input 1 is sent
        // on each windup tick, `release` sends 2 and `interrupt` sends 3.
        if (action == JesterGarandrosEntity.Action.GUARD
                || action == JesterGarandrosEntity.Action.DIVE) {
            if (!committed && !CloverRegaliaWeapons.channeling(jester)) {
                interrupt();
                return;
            }
            if (!committed) {
                CloverRegaliaWeapons.input(jester, 1);
            }
        }
        // After release, the guillotine keeps turning to a 3-tick lead until age windup+23, which
        // is 28 ticks after the start, 6 ticks before the action ends.
        if (committed && action == JesterGarandrosEntity.Action.GUILLOTINE
                && age < windup + 25 - 2) {
            face(lead(focus, 3.0));
        } else if (!committed && !action.hammerSwing()) {
            Vec3 aim = focus.getBoundingBox().getCenter();
            if (action == JesterGarandrosEntity.Action.GUARD && threat != null
                    && now - threat.seen <= 5L && !CloverRegaliaWeapons.caughtAttack(jester)) {
                // Once a GUARD has caught an attack, it aims back at the focus instead of the
                // projectile.
                aim = threat.source;
            }
            // Turning stops 2 ticks before release so the final aim holds; GUARD keeps tracking
            // for its whole windup.
            if (age < windup - 2 || action == JesterGarandrosEntity.Action.GUARD) {
                face(aim);
            }
            // Grounded melee windups step in at 0.23 per tick while farther than 2.35 blocks,
            // checking 1.8 steps ahead.
            if (action.melee() && !jester.hovering() && jester.distanceTo(focus) > 2.35) {
                Vec3 step = focus.position().subtract(jester.position())
                        .multiply(1.0, 0.0, 1.0).normalize().scale(0.23);
                if (safeMove(level, step.scale(1.8))) {
                    jester.setDeltaMovement(step.x, jester.getDeltaMovement().y, step.z);
                }
            }
        }
        // A grounded SHOT or RAIN that has nearly stopped (horizontal speed squared below 0.24)
        // strafes to hold 13 blocks at 70% pace.
        if (!jester.hovering() && (action == JesterGarandrosEntity.Action.SHOT
                || action == JesterGarandrosEntity.Action.RAIN)
                && jester.getDeltaMovement().horizontalDistanceSqr() < 0.24) {
            stepAround(level, focus, jester.distanceTo(focus), false, 13.0, 0.7);
        } else if (!jester.hovering()
                && (action != JesterGarandrosEntity.Action.DIVE || !committed)
                && !action.melee()) {
            // Other grounded non-melee actions shed 52% of their horizontal speed each tick,
            // except a DIVE that has already released.
            jester.setDeltaMovement(jester.getDeltaMovement().multiply(0.48, 1.0, 0.48));
        }
        if ((action == JesterGarandrosEntity.Action.PRESSURE
                || action == JesterGarandrosEntity.Action.ECLIPSE
                || action == JesterGarandrosEntity.Action.ARTILLERY)
                && !committed && age % 3L == 0L) {
            // The sparkle radius is 0.75 for PRESSURE and 1.15 for ECLIPSE and ARTILLERY; sparkles
            // appear every third tick while charging.
            double radius = action == JesterGarandrosEntity.Action.PRESSURE ? 0.75 : 1.15;
            level.sendParticles(ParticleTypes.ENCHANT, jester.getX(), jester.getY(0.6), jester.getZ(),
                    7, radius, 0.35, radius, 0.12);
        }
        // A GUARD at least 7 ticks old that has caught an attack releases its counter early
        // instead of waiting for the full windup.
        boolean counterReady = action == JesterGarandrosEntity.Action.GUARD && age >= 7L
                && CloverRegaliaWeapons.caughtAttack(jester);
        if (!committed && (age >= windup || counterReady)) {
            // A failed release, such as a blocked line or a lost lane, turns into a stagger rather
            // than a silent cancel.
            if (!release(level, focus, now)) {
                interrupt();
                return;
            }
            record(action);
            committed = true;
            if (counterReady) {
                // After a caught counter, the action ends 18 ticks from now instead of after the
                // normal recovery.
                ends = now + 14L + 4L;
            }
            jester.releasePose((int) (ends - started));
        }
        if (now >= ends) {
            finish(now);
        }
    }

    /**
     * Produces the effect of the current action and returns false when a last-moment condition
     * fails, which leads `tickAction` to interrupt. Lead horizons scale with range; for example, a
     * SHOT at 12 blocks leads 12/2.45 ≈ 4.9 ticks, capped at 6.
     */
    private boolean release(ServerLevel level, LivingEntity target, long now) {
        Vec3 mid = target.getBoundingBox().getCenter();
        float power = power();
        double distance = jester.distanceTo(target);
        switch (action) {
            case SHOT -> {
                if (!clear(level, mid)) {
                    return false;
                }
                face(lead(target, Math.min(6.0, distance / 2.45)));
                CloverRegaliaWeapons.begin(jester, power);
                CloverRegaliaWeapons.input(jester, 2);
            }
            case MAGIC_BULLET -> {
                if (!clear(level, mid)) {
                    return false;
                }
                face(lead(target, Math.min(9.0, distance / 1.6)));
                CloverMagicBulletHandler.castNpc(jester, CloverMagicData.findMagicType("barrier"), power);
            }
            case GUARD -> {
                face(lead(target, Math.min(9.0, 4.0 + distance / 2.45)));
                CloverRegaliaWeapons.input(jester, 2);
            }
            // RAIN needs plain line of sight only, so kingdom walls do not stop it.
            case RAIN -> {
                if (!jester.hasLineOfSight(target)) {
                    return false;
                }
                CloverRegaliaWeapons.rainAt(jester, power, lead(target, 12.0));
            }
            case DIVE -> {
                if (!diveLane(level, target)) {
                    return false;
                }
                face(lead(target, 4.0));
                // Landing ends the hover before the dive input is sent, and `updateFlight` then
                // stops steering.
                land(now);
                CloverRegaliaWeapons.input(jester, 2);
            }
            case DRAW -> {
                CloverRegaliaHammer.dismiss(jester);
                jester.blades(true);
                // Blades last 210 ticks; `tick` puts them away once this deadline passes.
                bladesUntil = now + 210L;
                jester.playSound(SoundEvents.TRIDENT_RETURN, 0.72F, 1.24F);
            }
            case RIGHT_CUT, LEFT_CUT, JAB -> melee(level, target, mid);
            case SCREEN, DOME -> {
                face(mid);
                CloverKingdom.castSanctuary(jester, action == JesterGarandrosEntity.Action.SCREEN,
                        jester.phase() == 2 ? 10 : 0, 1.08);
            }
            case RAMPART -> {
                face(mid);
                CloverKingdom.cast(jester, 1.08);
            }
            case FORTRESS -> {
                Vec3 forward = mid.subtract(jester.position()).multiply(1.0, 0.0, 1.0).normalize();
                // The enclosure is centred 3 blocks behind the boss, away from the target. Its
                // size is the floor of the distance kept within 10 to 16, so 12.7 gives 12.
                Vec3 center = jester.position().subtract(forward.scale(3.0));
                CloverKingdom.enclose(jester, center, Math.clamp((int) Math.floor(distance), 10, 16));
            }
            case ARTILLERY -> {
                // Artillery also requires at least 9 blocks of range and 6 blocks of clearance
                // above the eye at the moment of firing.
                if (!clear(level, mid) || distance < 9.0 || !clearAbove(level, jester.getEyePosition(), 6.0)) {
                    return false;
                }
                face(mid);
                CloverVoodooArtillery.cast(jester, power * 1.12F, 1.13, target);
            }
            case GUILLOTINE -> {
                if (!clear(level, mid)) {
                    return false;
                }
                face(lead(target, 3.0));
                CloverRegaliaWeapons.buzzSaw(jester, power * 1.06F);
            }
            case HAMMER -> {
                jester.blades(false);
                CloverRegaliaHammer.cast(jester, power * 0.92F);
            }
            case PRESSURE -> {
                // The burst uses the actual windup, which may have been retimed in `begin`.
                if (!CloverPressureBurst.release(jester, windup)) {
                    return false;
                }
            }
            case ECLIPSE -> {
                if (!jester.hasLineOfSight(target) || !clearAbove(level, jester.getEyePosition(), 10.0)) {
                    return false;
                }
                Vec3 locked = lead(target, 10.0);
                face(locked);
                CloverEclipsePattern pattern = CloverVoodooEclipse.aim(jester, 1.08, locked);
                // The eclipse is marked spent only after a pattern exists and its path is
                // unobstructed, so a failed aim leaves it available.
                if (pattern == null || !pathClear(level, pattern.center, pattern.target)) {
                    return false;
                }
                jester.spendEclipse();
                CloverVoodooEclipse.cast(jester, pattern, power * 1.12F, target);
            }
            // Actions with no release effect, such as hammer swings, count as successful.
            default -> {
            }
        }
        return true;
    }

    /**
     * The swing animation and the update to `leftSword` happen even when the target is out of
     * reach or blocked. A right cut sets `leftSword` so the next cut is left, and a left cut or a
     * jab clears it.
     */
    private void melee(ServerLevel level, LivingEntity target, Vec3 mid) {
        boolean sword = action != JesterGarandrosEntity.Action.JAB && jester.hasRegaliaBlades();
        boolean left = action == JesterGarandrosEntity.Action.LEFT_CUT;
        jester.swing(left ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        leftSword = sword && !left;
        double reach = sword ? 3.9 : 3.15;
        Vec3 eye = jester.getEyePosition();
        Vec3 direction = mid.subtract(eye).normalize();
        // Reach is measured from the eye to the nearest point of the target's box: 3.9 with
        // blades, 3.15 otherwise.
        if (target.getBoundingBox().distanceToSqr(eye) > reach * reach || !pathClear(level, eye, mid)) {
            return;
        }
        float base = (float) jester.getAttributeBaseValue(Attributes.ATTACK_DAMAGE);
        // With base attack damage 10, a right cut deals 13.1, a left cut 11.6, and a jab or
        // bladeless strike 8.8.
        float damage = sword ? base * (left ? 1.16F : 1.31F) : base * 0.88F;
        // A kingdom wall in the way absorbs the blow through `intercept`, and the target takes
        // nothing.
        if (CloverKingdom.obstructs(level, eye, mid)) {
            CloverKingdom.intercept(level, eye, mid, damage);
            return;
        }
        // Statistics, knockback, sound and particles apply only when `hurt` accepts the damage.
        if (target.hurt(jester.damageSources().mobAttack(jester), damage)) {
            jester.setLastHurtMob(target);
            jester.count("JesterMeleeHits", 1);
            target.knockback(sword ? 0.4 : 0.23, -direction.x, -direction.z);
            jester.playSound(sword ? SoundEvents.AMETHYST_BLOCK_HIT : SoundEvents.PLAYER_ATTACK_STRONG,
                    0.75F, left ? 1.3F : 1.03F);
            if (sword) {
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, mid.x, mid.y, mid.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    private void record(JesterGarandrosEntity.Action action) {
        // Per-action cast counter, keyed as `JesterCast` plus the enum name.
        jester.count("JesterCast" + action.name(), 1);
    }

    private float power() {
        // Damage multiplier by phase: 1.39, 1.55 and 1.72.
        return jester.phase() == 2 ? 1.72F : jester.phase() == 1 ? 1.55F : 1.39F;
    }

    private void finish(long now) {
        action = JesterGarandrosEntity.Action.IDLE;
        focus = null;
        jester.showPose(action, 1);
        // Idle decisions resume no sooner than 3 ticks later.
        nextDecision = now + 3L;
    }

    /**
     * Any positive damage updates `lastHurt`, but only ARTILLERY, ECLIPSE and PRESSURE can be
     * broken by it.
     */
    void damageTaken(float damage) {
        if (damage <= 0.0F) {
            return;
        }
        lastHurt = jester.level().getGameTime();
        if (action != JesterGarandrosEntity.Action.ARTILLERY
                && action != JesterGarandrosEntity.Action.ECLIPSE
                && action != JesterGarandrosEntity.Action.PRESSURE) {
            return;
        }
        long age = jester.level().getGameTime() - started;
        // The breakable window is windup plus these ticks: 9+70=79 of artillery's 88 ticks,
        // 10+48=58 of the eclipse's 73, and only the windup for PRESSURE.
        int fire = action == JesterGarandrosEntity.Action.ARTILLERY ? 70
                : action == JesterGarandrosEntity.Action.ECLIPSE ? 48 : 0;
        if (age >= windup + fire) {
            return;
        }
        windupDamage += damage;
        // Damage adds up across hits; for example, two 18-point hits during an eclipse charge
        // reach 36 and break it.
        if (windupDamage >= 32.0F) {
            interrupt();
        }
    }

    /**
     * Has no effect while idle or already staggered, so repeated interrupts never extend a
     * stagger.
     */
    void interrupt() {
        if (action == JesterGarandrosEntity.Action.IDLE || action == JesterGarandrosEntity.Action.STAGGER) {
            return;
        }
        if (action == JesterGarandrosEntity.Action.ARTILLERY) {
            CloverVoodooArtillery.cancel(jester, false);
        }
        if (action == JesterGarandrosEntity.Action.ECLIPSE) {
            CloverVoodooEclipse.cancel(jester, false);
        }
        if (action == JesterGarandrosEntity.Action.GUARD
                || action == JesterGarandrosEntity.Action.DIVE) {
            CloverRegaliaWeapons.input(jester, 3);
        }
        long now = jester.level().getGameTime();
        // A hovering boss drops out of the air, which also starts the 92-tick lift cooldown.
        if (jester.hovering()) {
            land(now);
        }
        jester.count("JesterInterrupted", 1);
        action = JesterGarandrosEntity.Action.STAGGER;
        focus = null;
        // The stagger lasts 12 ticks, after which `tickAction` calls `finish`.
        ends = now + 12L;
        jester.showPose(action, 12);
    }

    void onBreach() {
        // Opens a 120-tick window that `breached()` reports.
        breachedUntil = jester.level().getGameTime() + 120L;
    }

    boolean breached() {
        return jester.level().getGameTime() < breachedUntil;
    }

    /**
     * Clears the action, the target, the threat and the hover. Cooldowns, deadlines and mana spent
     * are kept.
     */
    void reset() {
        action = JesterGarandrosEntity.Action.IDLE;
        focus = null;
        threat = null;
        hoverPoint = null;
        blockedTicks = 0;
        jester.setHovering(false);
        jester.blades(false);
        jester.showPose(action, 1);
    }

    /**
     * Looks for projectiles within 22 blocks whose owner is a living entity the boss can damage,
     * and passes each one that is visible from the eye to `observe`.
     */
    private void findThreat(ServerLevel level) {
        for (Entity shot : level.getEntities(jester, jester.getBoundingBox().inflate(22.0),
                entity -> CloverProjectileInteractions.projectile(entity)
                        || CloverProjectileInteractions.exempt(entity))) {
            boolean bypass = CloverProjectileInteractions.exempt(shot);
            // Dimension slashes supply their owner through `ownerUuid`; other projectiles use
            // `CloverProjectileInteractions.owner`.
            UUID ownerId = shot instanceof DimensionSlashEntity slash
                    ? slash.ownerUuid().orElse(null) : CloverProjectileInteractions.owner(shot);
            if (ownerId == null || !(level.getEntity(ownerId) instanceof LivingEntity caster)
                    || !jester.canDamageTarget(caster)) {
                continue;
            }
            // Reflectable trap spells report their own head position and velocity instead of
            // entity position and motion.
            boolean custom = TrapSpellEntity.isReflectableSpell(shot);
            Vec3 from = custom ? TrapSpellEntity.reflectableSpellHead(shot) : shot.position();
            Vec3 velocity = custom ? TrapSpellEntity.reflectableSpellDirection(shot)
                    .scale(TrapSpellEntity.reflectableSpellSpeed(shot)) : shot.getDeltaMovement();
            // Slashes are treated as moving 2.5 per tick along their direction, starting 1.8
            // blocks up along their blade.
            if (shot instanceof DimensionSlashEntity slash) {
                from = from.add(slash.bladeUp().scale(1.8));
                velocity = slash.direction().scale(2.5);
            }
            if (pathClear(level, jester.getEyePosition(), from)) {
                observe(from, velocity, BarrierProtection.impactDamage(shot), bypass);
            }
        }
    }

    /**
     * Projects the shot 22 ticks ahead against the boss box, inflated by 1.35 for bypassing shots
     * or 0.77 otherwise. Arrival is distance to contact divided by speed; for example, 10 blocks
     * at speed 2 gives 5 ticks.
     */
    void observe(Vec3 from, Vec3 velocity, float damage, boolean bypass) {
        double speed = velocity.length();
        // Near-still objects are ignored.
        if (speed < 0.08) {
            return;
        }
        Vec3 end = from.add(velocity.scale(22.0));
        AABB body = jester.getBoundingBox().inflate(bypass ? 1.35 : 0.77);
        // A source already inside the inflated box has contact at its own position, giving arrival
        // 0.
        Vec3 contact = body.contains(from) ? from : body.clip(from, end).orElse(null);
        if (contact == null) {
            return;
        }
        long now = jester.level().getGameTime();
        double arrival = from.distanceTo(contact) / speed;
        // The stored threat is replaced when there is none, when it is older than 4 ticks, or when
        // the new one lands no later than 0.2 ticks after the old one's remaining time, so the
        // soonest hit wins.
        if (threat == null || now - threat.seen > 4L
                || arrival <= threat.contact - (now - threat.seen) + 0.2) {
            threat = new Threat(from, damage, arrival, now, bypass);
        }
    }

    /**
     * Sidesteps at 0.42 blocks per tick at right angles to the line from the source, trying the
     * current strafe side first and then the opposite. Each side needs 5 ticks of travel (2.1
     * blocks) to be passable.
     */
    private boolean tryDodge(ServerLevel level, Vec3 source, LivingEntity enemy) {
        Vec3 forward = jester.position().subtract(source).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 across = new Vec3(forward.z, 0.0, -forward.x).scale(strafeSide * 0.42);
        // The normalized direction comes out zero when the source is straight above or below, and
        // no sidestep is possible.
        if (across.lengthSqr() < 0.1) {
            return false;
        }
        if (!safeMove(level, across.scale(5.0))) {
            across = across.scale(-1.0);
        }
        if (!safeMove(level, across.scale(5.0))) {
            return false;
        }
        dodge = across;
        if (!begin(level, JesterGarandrosEntity.Action.DODGE, enemy)) {
            return false;
        }
        // A dodge commits at once, so `tickAction` only moves it and waits for it to end.
        committed = true;
        record(action);
        // A grounded dodge adds a small 0.08 hop; a hovering one holds its height.
        jester.setDeltaMovement(across.x, jester.hovering() ? 0.0 : 0.08, across.z);
        level.sendParticles(ParticleTypes.CLOUD, jester.getX(), jester.getY() + 0.35, jester.getZ(),
                7, 0.26, 0.12, 0.26, 0.035);
        return true;
    }

    /**
     * Lets a committed SHOT or RAIN break off only for imminent, serious hits: within -0.5 to 6
     * ticks, and either bypassing or dealing at least 18 damage.
     */
    private boolean dodgeIncoming(ServerLevel level, LivingEntity enemy, long now) {
        if (!ready(JesterGarandrosEntity.Action.DODGE, now)) {
            return false;
        }
        if (jester.tickCount % 3 == 0) {
            findThreat(level);
        }
        if (threat != null && now - threat.seen <= 4L) {
            double arrival = threat.contact - (now - threat.seen);
            return arrival >= -0.5 && arrival <= 6.0
                    && (threat.bypass || threat.damage >= 18.0F)
                    && tryDodge(level, threat.source, enemy);
        }
        return false;
    }

    /**
     * Idle movement: always face the enemy, stay put while hovering, pathfind when contact is
     * lost, and otherwise strafe at a preferred range.
     */
    private void move(ServerLevel level, LivingEntity target, boolean visible, boolean separated,
            double distance, long now) {
        face(target.getEyePosition());
        if (jester.hovering()) {
            return;
        }
        // Picks a new strafe side every 28 to 51 ticks.
        if (now >= nextStrafe) {
            strafeSide = jester.getRandom().nextBoolean() ? 1 : -1;
            nextStrafe = now + 28L + jester.getRandom().nextInt(24);
        }
        // Pathfinding takes over when the enemy is unseen, beyond 25 blocks, or more than 3.2
        // blocks higher or lower, with a new path every 10 ticks.
        if (!visible || distance > 25.0 || Math.abs(target.getY() - jester.getY()) > 3.2) {
            if (now >= nextPath) {
                jester.getNavigation().moveTo(target, 1.08);
                nextPath = now + 10L;
            }
            return;
        }
        jester.getNavigation().stop();
        // The boss closes to 2.65 blocks when armed for melee or low on mana (under 250);
        // otherwise it keeps about 13 blocks away.
        boolean close = jester.hasRegaliaBlades() || CloverRegaliaHammer.holding(jester)
                || jester.currentMana() < 250;
        double preferred = close ? 2.65 : 13.0;
        stepAround(level, target, distance, separated, preferred, 1.0);
    }

    /**
     * Combines a sideways strafe with a radial correction toward the preferred range; motion is
     * applied only if twice the step is passable.
     */
    private void stepAround(ServerLevel level, LivingEntity target, double distance,
            boolean separated, double preferred, double pace) {
        Vec3 forward = target.position().subtract(jester.position())
                .multiply(1.0, 0.0, 1.0).normalize();
        // Strafe speed is 0.27 when walled off, 0.1 when working at close range, and 0.22
        // otherwise.
        double strafe = separated ? 0.27 : preferred < 4.0 ? 0.1 : 0.22;
        Vec3 side = new Vec3(forward.z, 0.0, -forward.x).scale(strafeSide * strafe);
        // The radial speed is 0.09 per block of range error, capped at ±0.28. For example, at 20
        // blocks with 13 preferred, 0.63 is capped to 0.28 inward. No radial movement happens
        // while walled off.
        double radial = separated ? 0.0 : Math.clamp((distance - preferred) * 0.09, -0.28, 0.28);
        Vec3 towards = forward.scale(radial);
        Vec3 step = towards.add(side).scale(pace);
        // A blocked step flips the strafe side for future ticks as well.
        if (!safeMove(level, step.scale(2.0))) {
            strafeSide = -strafeSide;
            step = towards.subtract(side).scale(pace);
        }
        if (safeMove(level, step.scale(2.0))) {
            jester.setDeltaMovement(step.x, jester.getDeltaMovement().y, step.z);
        }
    }

    /**
     * Lifts into a hover for 72 ticks toward a point beside the enemy. It costs 85 mana, which is
     * spent only after every check passes.
     */
    private boolean tryLift(ServerLevel level, LivingEntity enemy, boolean overWall,
            boolean retreat, long now) {
        if (jester.currentMana() < 85 || !clearAbove(level, jester.getEyePosition(), 5.0) || jester.isInWater()) {
            return false;
        }
        // The rise is the enemy's height above the boss plus 4, kept within 5 to 7, or within 5 to
        // 9 over a wall. An enemy 2 blocks higher gives 6.
        double up = Math.clamp(enemy.getY() - jester.getY() + 4.0, 5.0, overWall ? 9.0 : 7.0);
        Vec3 toward = enemy.position().subtract(jester.position())
                .multiply(1.0, 0.0, 1.0).normalize();
        // The target point is 2.5 blocks to the strafe side; a retreat lift also moves it 3.8
        // blocks away from the enemy.
        Vec3 offset = new Vec3(toward.z, 0.0, -toward.x).scale(2.5 * strafeSide)
                .add(0.0, up, 0.0);
        if (retreat) {
            offset = offset.subtract(toward.scale(3.8));
        }
        // Requires clearance one block above the rise, a passable vertical move, and an end point
        // inside the arena.
        if (!clearAbove(level, jester.getEyePosition(), up + 1.0)
                || !safeMove(level, new Vec3(0.0, up, 0.0))
                || !jester.withinArena(jester.position().add(offset))) {
            return false;
        }
        if (!jester.spendMana(85)) {
            return false;
        }
        hoverPoint = jester.position().add(offset);
        jester.setHovering(true);
        jester.getNavigation().stop();
        airborneUntil = now + 72L;
        jester.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.66F, 1.30F);
        jester.count("JesterLifts", 1);
        return true;
    }

    /**
     * Steers toward `hoverPoint` on every tick and lands once the hover expires. Landing is held
     * back during a DIVE, whose release lands on its own.
     */
    private void updateFlight(long now) {
        if (!jester.hovering()) {
            return;
        }
        if (now >= airborneUntil || hoverPoint == null) {
            if (action != JesterGarandrosEntity.Action.DIVE) {
                land(now);
            }
            return;
        }
        Vec3 delta = hoverPoint.subtract(jester.position());
        // Velocity is proportional to the remaining offset: 23% horizontally, capped at 0.24, and
        // 27% vertically, capped between -0.20 and 0.43. A point 6 blocks up gives 1.62, capped to
        // 0.43.
        Vec3 move = new Vec3(Math.clamp(delta.x * 0.23, -0.24, 0.24),
                Math.clamp(delta.y * 0.27, -0.20, 0.43),
                Math.clamp(delta.z * 0.23, -0.24, 0.24));
        if (safeMove((ServerLevel) jester.level(), move)) {
            jester.setDeltaMovement(move);
        } else if (safeMove((ServerLevel) jester.level(), move.multiply(0.0, 1.0, 0.0))) {
            jester.setDeltaMovement(move.multiply(0.0, 1.0, 0.0));
        } else {
            land(now);
        }
    }

    private void land(long now) {
        jester.setHovering(false);
        hoverPoint = null;
        // After any landing, the boss must wait 92 ticks before lifting again.
        nextLift = now + 92L;
    }

    /**
     * A dive lane needs the boss more than 2.4 blocks above the target, with a rise of at least
     * 0.29 times the distance (2.9 at 10 blocks), and a target centre visible and not walled off.
     */
    private boolean diveLane(ServerLevel level, LivingEntity target) {
        double rise = jester.getY() - target.getY();
        return rise > 2.4 && rise >= jester.distanceTo(target) * 0.29
                && clear(level, target.getBoundingBox().getCenter());
    }

    /**
     * A step passes only if its end point is in a loaded chunk, inside the world border and the
     * arena, free of block collisions, and not crossing a kingdom wall from the body centre.
     */
    private boolean safeMove(ServerLevel level, Vec3 step) {
        Vec3 end = jester.position().add(step);
        BlockPos block = BlockPos.containing(end);
        return level.hasChunkAt(block)
                && level.getWorldBorder().isWithinBounds(block)
                && jester.withinArena(end)
                && level.noCollision(jester, jester.getBoundingBox().move(step))
                && !CloverKingdom.obstructs(level, jester.getBoundingBox().getCenter(),
                jester.getBoundingBox().getCenter().add(step));
    }

    /**
     * Only block collision shapes count; fluids never obstruct.
     */
    private boolean pathClear(ServerLevel level, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, jester)).getType() == HitResult.Type.MISS;
    }

    /**
     * Like `pathClear` from the eye, but kingdom walls also count as obstructions.
     */
    private boolean clear(ServerLevel level, Vec3 target) {
        Vec3 from = jester.getEyePosition();
        return pathClear(level, from, target) && !CloverKingdom.obstructs(level, from, target);
    }

    private boolean clearAbove(ServerLevel level, Vec3 from, double rise) {
        return pathClear(level, from, from.add(0.0, rise, 0.0));
    }

    private void face(Vec3 aim) {
        jester.lookAt(EntityAnchorArgument.Anchor.EYES, aim);
        // The body rotation is aligned with the new head yaw so the body turns along with the aim.
        jester.setYBodyRot(jester.getYRot());
    }

    /**
     * Predicts where the enemy's centre will be after the given number of ticks. The offset length
     * is capped at 3.2 and its vertical part clamped to -0.7 to 1.25. For example, moving 0.3 per
     * tick for 12 ticks gives 3.6, which is shortened to 3.2.
     */
    private static Vec3 lead(LivingEntity enemy, double ticks) {
        Vec3 offset = motion(enemy).scale(ticks);
        if (offset.lengthSqr() > 3.2 * 3.2) {
            offset = offset.normalize().scale(3.2);
        }
        return enemy.getBoundingBox().getCenter()
                .add(offset.x, Math.clamp(offset.y, -0.7, 1.25), offset.z);
    }

    private static Vec3 motion(LivingEntity enemy) {
        Vec3 actual = enemy.position().subtract(new Vec3(enemy.xo, enemy.yo, enemy.zo));
        Vec3 velocity = enemy.getDeltaMovement();
        // Moves of more than 1.5 blocks in a single tick (squared length above 2.25) are treated
        // as jumps and give zero motion. Otherwise the real displacement is blended 25% toward the
        // reported velocity.
        return actual.lengthSqr() > 2.25 ? Vec3.ZERO : actual.lerp(velocity, 0.25);
    }
}
