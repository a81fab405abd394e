/*
 * Runs the Mars boss's fight loop each tick: it keeps facing the target, repositions, makes melee
 * swings on a cooldown and picks and winds up numbered spells. tick() drives everything. pursue()
 * and aim() handle movement and facing, choose() picks a spell id, and after a windup countdown
 * cast() fires it and sets that id's cooldown. The wait, windup, spell, cursor and cooldown fields
 * carry this schedule between ticks, and they must be reset when the goal stops. The static
 * titan() and cleanup() helpers are also used by MarsEntity, which calls cleanup() on death to
 * discard entities owned by Mars.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.network.CloverMineralSpells;
import net.ixnetix.network.CloverNemeanArmor;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverTitanSpell;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * wait counts ticks until the next spell choice, windup counts the ticks left before the chosen
 * spell fires, cursor indexes the spell rotation, and melee and path are countdowns. phase starts
 * at -1 so that the first tick treats the phase as changed, and cooldown is indexed by spell id 0
 * to 8.
 */
public final class MarsCombatGoal extends Goal { private final MarsEntity mars; private int wait = 12, windup, spell, cursor, melee, path; private int phase = -1; private final int[] cooldown = new int[9];
public MarsCombatGoal(MarsEntity mars) { this.mars = mars; setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
/**
 * The range check compares squared distance, so 64 * 64 means 64 blocks.
 */
@Override public boolean canUse() { LivingEntity t = mars.getTarget(); return t != null && t.isAlive() && !t.isSpectator() && mars.canAttack(t) && mars.distanceToSqr(t) < 64 * 64 && !(t instanceof Player p && p.isCreative()); }
@Override public boolean canContinueToUse() { return canUse(); }
@Override public boolean requiresUpdateEveryTick() { return true; }
/**
 * Resetting windup and casting here stops a spell that was winding up when the goal ended from
 * firing when the goal starts again.
 */
@Override public void stop() { windup = 0; mars.setCasting(false); wait = 12; mars.getNavigation().stop(); cleanup(mars); }
/**
 * These ids can fire at the end of a windup without line of sight or any range check.
 */
private boolean self(int id) { return id == 3 || id == 4 || id == 5 || id == 6 || id == 8; }
private boolean swordActive() { return !mars.level().getEntitiesOfClass(LaevateinnEntity.class, mars.getBoundingBox().inflate(32), e -> mars.getUUID().equals(CloverMineralSpells.ownerId(e))).isEmpty(); }
/**
 * Only spell 2 leads the target. Its speed is capped at 0.5 once the squared speed exceeds 0.25,
 * and the lead is multiplied by min(5, distance / 2). For example, a target 6 blocks away moving
 * 0.3 per tick is aimed 0.9 blocks ahead. The yaw and pitch are written directly so that the
 * facing takes effect on this tick.
 */
private void aim(LivingEntity target) { Vec3 point = target.getBoundingBox().getCenter(); if (spell == 2) { Vec3 velocity = target.getDeltaMovement(); if (velocity.lengthSqr() > 0.25) velocity = velocity.normalize().scale(0.5); point = point.add(velocity.scale(Math.min(5, mars.distanceTo(target) / 2))); } Vec3 direction = point.subtract(mars.getEyePosition()); mars.getLookControl().setLookAt(point.x, point.y, point.z, 90, 90); mars.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z))); mars.setYHeadRot(mars.getYRot()); mars.yBodyRot = mars.getYRot(); mars.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance()))); }
/**
 * path is decremented before the check, so pursue runs a full decision only on every 6th call. The
 * first call, with path at 0, runs at once. Mars closes in when it has no line of sight or is
 * beyond reach (3.8 blocks under titan, 5.5 with a sword out, 7 otherwise). Otherwise it steps
 * back 3 blocks horizontally if the target is within 2.5 blocks and neither titan nor the sword is
 * active, or else it stands still.
 */
private void pursue(LivingEntity target, boolean sight, double distance) { if (--path > 0) return; path = 6; double reach = CloverTitanSpell.active(mars) ? 3.8 : swordActive() ? 5.5 : 7; if (!sight || distance > reach * reach) mars.getNavigation().moveTo(target, phase == 2 ? 1.3 : 1.15); else if (distance < 6.25 && !CloverTitanSpell.active(mars) && !swordActive()) { Vec3 away = mars.position().subtract(target.position()).multiply(1, 0, 1).normalize().scale(3); mars.getNavigation().moveTo(mars.getX() + away.x, mars.getY(), mars.getZ() + away.z, 1.1); } else mars.getNavigation().stop(); }
/**
 * While restrained, the windup is cancelled and wait is held at 12 or more, so Mars cannot cast
 * straight after the restraint ends.
 */
@Override public void tick() { if (CloverRestraintGate.blocked(mars)) { windup = 0; mars.setCasting(false); wait = Math.max(wait, 12); mars.getNavigation().stop(); return; } mars.updateCombatPhase(); LivingEntity target = mars.getTarget(); if (target == null) return;
 // A phase change caps wait at 8, so a new phase gets its first spell quickly.
 for (int i = 0; i < cooldown.length; i++) if (cooldown[i] > 0) cooldown[i]--; if (phase != mars.combatPhase()) { phase = mars.combatPhase(); wait = Math.min(wait, 8); } aim(target); boolean sight = mars.getSensing().hasLineOfSight(target); double distance = mars.distanceToSqr(target);
 // A windup returns early, which blocks both melee and a new choice until it ends. A spell that
 // fires sets wait to 12 in phase 2 or 18 otherwise. A spell that cannot fire, because there is no
 // sight or the target is beyond 48 blocks, sets no cooldown and retries after 5 ticks.
 if (windup > 0) { if (spell == 2 || spell == 7) pursue(target, sight, distance); else mars.getNavigation().stop(); if (mars.level() instanceof ServerLevel level && windup % 4 == 0) level.sendParticles(ParticleTypes.SNOWFLAKE, mars.getX(), mars.getEyeY(), mars.getZ(), 8, 0.5, 0.5, 0.5, 0.03); if (--windup == 0) { mars.setCasting(false); if (self(spell) || sight && distance <= 48 * 48) { cast(spell); wait = phase == 2 ? 12 : 18; } else wait = 5; } return; }
 // Melee runs independently of wait, so Mars can swing while its next spell is still counting
 // down.
 pursue(target, sight, distance); if (melee > 0) melee--; double meleeReach = CloverTitanSpell.active(mars) ? 4.4 : 2.6; if (sight && distance < meleeReach * meleeReach && melee == 0) { mars.swing(InteractionHand.MAIN_HAND); mars.doHurtTarget(target); melee = CloverTitanSpell.active(mars) ? 26 : 20; }
 // Spell 6 winds up for 30 ticks, spells 8 and 1 for 24, and the rest for 16.
 if (wait > 0) { wait--; return; } int chosen = choose(sight, distance); if (chosen < 0) { wait = 5; return; } spell = chosen; mars.setCasting(true); windup = chosen == 6 ? 30 : chosen == 8 ? 24 : chosen == 1 ? 24 : 16; mars.level().playSound(null, mars.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1, 0.7F); }
/**
 * The ids are checked in priority order: 8 below 35% health if no heal has been used, then 6 from
 * phase 1 on, then 3. None of these three needs sight. The others come from a phase-dependent
 * rotation. cursor advances on every entry examined and is never reset, so the next call resumes
 * after the last entry tried. Id 1 is skipped beyond 18 blocks or while a sword is out, and id 7
 * is skipped beyond 32 blocks.
 */
private int choose(boolean sight, double distance) { if (mars.getHealth() < mars.getMaxHealth() * 0.35F && mars.phoenixCooldown() == 0 && mars.getPersistentData().getInt("MarsHeals") == 0 && cooldown[8] == 0) return 8; if (phase >= 1 && !CloverTitanSpell.active(mars) && cooldown[6] == 0) return 6; if (!CloverTitanSpell.active(mars) && !CloverNemeanArmor.active(mars) && cooldown[3] == 0) return 3; if (!sight || distance > 48 * 48) return -1; int[] rotation = phase == 0 ? new int[] { 2, 1, 7, 4, 2, 7 } : new int[] { 7, 2, 5, 1, 2, 7 }; for (int i = 0; i < rotation.length; i++) { int chosen = rotation[Math.floorMod(cursor++, rotation.length)]; if (cooldown[chosen] <= 0 && !(chosen == 1 && (distance > 18 * 18 || swordActive())) && !(chosen == 7 && distance > 32 * 32)) return chosen; } return -1; }
/**
 * For id 7, output scales with distance and is clamped to between 1 and 3.5. At 16 blocks, 1 + (16
 * + 2 - 8) / 10 gives 2, and any distance of 6 or less gives 1. A failed cast gets a 40-tick
 * cooldown and no bit in MarsCastMask.
 */
private void cast(int id) { boolean success = true; if (id == 8) success = mars.startPhoenixRobe(); else if (id == 6) { titan(mars); success = CloverTitanSpell.active(mars); } else { float output = id == 7 ? (float) Math.clamp(1 + (mars.distanceTo(mars.getTarget()) + 2 - 8) / 10, 1, 3.5) : 1; CloverMineralSpells.cast(mars, id, phase == 2 ? 1.15F : phase == 1 ? 1.05F : 0.9F, output); } cooldown[id] = success ? switch (id) { case 3 -> 120; case 4, 5 -> 300; case 6 -> 200; case 7 -> 90; case 8 -> 900; case 1 -> 220; default -> 55; } : 40; if (success) mars.getPersistentData().putInt("MarsCastMask", mars.getPersistentData().getInt("MarsCastMask") | 1 << id); }
/**
 * The box is centred one and a half body heights up and spans three times the body size, so it
 * reaches from the feet to three heights tall. Deflating it by 0.01 keeps surfaces that only touch
 * it from counting as collisions. Mars gets Integer.MAX_VALUE and any other caster gets 200.
 */
public static void titan(LivingEntity caster) { if (CloverTitanSpell.active(caster)) return; AABB box = AABB.ofSize(caster.position().add(0, caster.getBbHeight() * 1.5, 0), caster.getBbWidth() * 3, caster.getBbHeight() * 3, caster.getBbWidth() * 3).deflate(0.01); if (!caster.level().noCollision(caster, box) || !caster.level().getWorldBorder().isWithinBounds(box)) return; caster.getPersistentData().remove("mineral_armor_until"); CloverTitanSpell.set(caster, caster instanceof MarsEntity ? Integer.MAX_VALUE : 200); }
/**
 * Every entity within 128 blocks whose owner id equals Mars's UUID is discarded.
 */
public static void cleanup(MarsEntity mars) { for (Entity e : mars.level().getEntities(mars, mars.getBoundingBox().inflate(128), e -> mars.getUUID().equals(CloverMineralSpells.ownerId(e)))) e.discard(); } }
