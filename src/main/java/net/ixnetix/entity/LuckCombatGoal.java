/*
 * Drives a Luck entity's combat each tick against its current target, within 64 blocks. It keeps
 * the entity facing the target, then tries actions in a fixed priority order. Running states
 * return early and own the tick, so later branches run only when none of them is in progress.
 * These states are a channelled cannon, an active Thunder Fiend, the ultimate in
 * LuckUltimateCombat, a spell windup, an orb volley or a dash. Cooldown counters persist across
 * ticks and gate melee, dashes, spells, Fiend and Keraunos casts. stop() cancels every running
 * cast and clears the movement states.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverFlameLightningCannon;
import net.ixnetix.network.CloverKeraunosServerHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverThunderArrow;
import net.ixnetix.network.CloverThunderFiendServerHandler;
import net.ixnetix.network.CloverThunderclapCrumblingOrbServerHandler;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class LuckCombatGoal extends Goal {
  private final LuckVoltiaEntity luck;
  /**
   * The cooldown counters count down to zero to allow their action, and windup and volley count a
   * spell in progress. When windup ends, chosen selects the spell: 0 big orb, 1 orb volley, 2
   * thunder arrow, 3 Keraunos.
   */
  private int spellCooldown = 35, windup, volley, path, dashTicks, melee, sequence, casts, chosen;
  private int fiendCooldown = 100, keraunosCooldown = 65, dashCooldown;
  private boolean large;
  private Vec3 dash = Vec3.ZERO;
  private final LuckUltimateCombat ultimate = new LuckUltimateCombat();

  public LuckCombatGoal(LuckVoltiaEntity luck) { this.luck = luck; setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
  /**
   * Distances are squared, so 4096 is a 64-block range.
   */
  public boolean canUse() { LivingEntity t = luck.getTarget(); return t != null && t.isAlive() && !t.isSpectator() && !(t instanceof Player p && p.isCreative()) && luck.distanceToSqr(t) < 4096; }
  public boolean canContinueToUse() { return canUse(); }
  public boolean requiresUpdateEveryTick() { return true; }

  @Override
  public void start() { luck.lightningActive(true); }

  @Override
  public void stop() { luck.animate(0, 0); luck.lightningActive(false); CloverThunderFiendServerHandler.cancel(luck, true); CloverKeraunosServerHandler.cancelCasting(luck); ultimate.stop(luck); windup = volley = dashTicks = 0; luck.setSprinting(false); luck.getNavigation().stop(); luck.setDeltaMovement(0, luck.getDeltaMovement().y, 0); }

  private void sparks(double y, int count) { ((ServerLevel) luck.level()).sendParticles(ParticleTypes.ELECTRIC_SPARK, luck.getX(), luck.getY() + y, luck.getZ(), count, .3, .12, .3, .025); }

  @Override
  public void tick() {
    // While the cannon channels, only pathing is halted, and every cooldown is frozen for that
    // tick because the early return skips the decrements.
    if (CloverFlameLightningCannon.channeling(luck)) { luck.getNavigation().stop(); return; }
    if (CloverRestraintGate.blocked(luck)) { stop(); return; }
    LivingEntity t = luck.getTarget(); if (t == null) return; luck.lightningActive(true);
    // An active Fiend takes over the tick, which also freezes the Keraunos cooldown.
    if (CloverThunderFiendServerHandler.active(luck)) { luck.getNavigation().stop(); CloverThunderFiendServerHandler.tickCast(luck); return; }
    if (keraunosCooldown > 0) keraunosCooldown--;
    // The ultimate may start only when no windup or volley is pending. While it runs, the fiend,
    // melee, dash and spell cooldowns pause, but the Keraunos cooldown has already counted.
    if (ultimate.tick(luck, t, windup == 0 && volley == 0)) return;
    if (fiendCooldown > 0) fiendCooldown--;
    if (melee > 0) melee--; if (dashCooldown > 0) dashCooldown--; if (spellCooldown > 0) spellCooldown--;
    Vec3 aim = t.getEyePosition().subtract(luck.getEyePosition());
    // Yaw uses atan2(-x, z) so that yaw 0 faces +Z, and pitch comes out negative when the target
    // is above.
    luck.setYRot((float) Math.toDegrees(Math.atan2(-aim.x, aim.z))); luck.setXRot((float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance())));
    luck.setYHeadRot(luck.getYRot()); luck.yBodyRot = luck.getYRot();
    boolean sight = luck.getSensing().hasLineOfSight(t); double distance = luck.distanceToSqr(t);
    if (luck.tickCount % 4 == 0) { sparks(.2, 3); sparks(1.05, 3); }
    // The entity stands still during windup. On the tick the counter reaches zero, the chosen
    // spell fires only if the target is still visible. A Keraunos without sight is cancelled
    // instead.
    if (windup > 0) { luck.getNavigation().stop(); sparks(1.3, 5); if (--windup == 0) {
      if (chosen == 3) { if (sight) CloverKeraunosServerHandler.release(luck, luck.spellPower()); else CloverKeraunosServerHandler.cancelCasting(luck); }
      else if (sight) { luck.animate(2, 10); if (chosen == 2) { luck.animate(2, 10); luck.swing(InteractionHand.MAIN_HAND); CloverThunderArrow.cast(luck, luck.spellPower(), 1.15F); luck.getPersistentData().putBoolean("LuckArrowCast", true); } else if (large) fire(true, true); else volley = 18; }
      // This is set whether or not anything fired, so losing sight still costs the full cooldown.
      spellCooldown = large ? 140 : 110;
    } return; }
    // A volley of 18 fires while volley is 18, 12 and 6. Only 12 is a multiple of 12, so that shot
    // uses the main hand and the other two the off hand.
    if (volley > 0) { luck.getNavigation().stop(); if (volley % 6 == 0 && sight) fire(false, volley % 12 == 0); volley--; return; }
    // The dash applies a fixed horizontal velocity for up to 8 ticks. It ends early on losing
    // sight, hitting a wall, leaving the ground or coming within squared distance 5, and then
    // falls through to the other actions in the same tick.
    if (dashTicks > 0) { luck.getNavigation().stop(); if (sight && !luck.horizontalCollision && !(distance < 5) && luck.onGround()) { luck.setDeltaMovement(dash.x, luck.getDeltaMovement().y, dash.z); luck.hasImpulse = true; sparks(.25, 6); dashTicks--; return; } dashTicks = 0; }
    // Melee within 2.5 blocks alternates hands. The swing and the cooldown still happen when
    // canSpellHit refuses the damage.
    if (melee == 0 && sight && distance < 6.25) { luck.swing(sequence++ % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND); if (CloverBlackCocoonServerHandler.canSpellHit(t, luck.getUUID())) luck.doHurtTarget(t); melee = luck.advanced() ? 14 : 16; }
    // The Fiend is cast between 2 and 20 blocks, and only by advanced variants.
    if (luck.advanced() && fiendCooldown == 0 && sight && distance > 4 && distance < 400 && luck.onGround()) { luck.animate(4, 160); CloverThunderFiendServerHandler.prepare(luck); CloverThunderFiendServerHandler.activate(luck, luck.spellPower()); fiendCooldown = 360; luck.getNavigation().stop(); luck.getPersistentData().putBoolean("LuckFiendCast", true); return; }
    // Keraunos is used only by the raid variant within 50 blocks, with a 100-tick windup.
    if (luck instanceof LuckSpadeRaidEntity && keraunosCooldown == 0 && sight && distance < 2500) { chosen = 3; windup = 100; keraunosCooldown = 460; luck.animate(1, windup); CloverKeraunosServerHandler.beginCasting(luck, windup); return; }
    // Spells rotate by casts % 2, or % 3 when advanced. For example, advanced casts 0, 1, 2, 3
    // give chosen 0, 1, 2, 0, so the big orb with a 28-tick windup comes every third cast.
    if (spellCooldown == 0 && sight && distance > 16 && distance < 1024) { chosen = casts++ % (luck.advanced() ? 3 : 2); large = chosen == 0; windup = large ? 28 : 16; luck.animate(1, windup); luck.setSprinting(false); return; }
    // Only dash when there is ground two blocks ahead.
    if (dashCooldown == 0 && sight && distance > 16 && distance < 196 && luck.onGround()) { Vec3 forward = new Vec3(aim.x, 0, aim.z).normalize(); if (!luck.level().getBlockState(luck.blockPosition().offset((int) Math.round(forward.x * 2), -1, (int) Math.round(forward.z * 2))).isAir()) { dash = forward.scale(luck.advanced() ? 1.1 : .85); dashTicks = 8; luck.animate(3, 8); dashCooldown = 65; luck.setSprinting(true); return; } }
    // The path is refreshed every 8 ticks. When close and visible the entity strafes instead,
    // switching side every 35 ticks.
    luck.setSprinting(distance > 9); if (--path <= 0) { path = 8; if (distance > 5 || !sight) luck.getNavigation().moveTo(t, 1.3); else { luck.getNavigation().stop(); luck.getMoveControl().strafe(.05F, luck.tickCount / 35 % 2 == 0 ? .4F : -.4F); } }
  }

  /**
   * Marks which orb sizes were cast in a persistent bit mask, 1 for big and 2 for small.
   */
  private void fire(boolean big, boolean main) { luck.swing(main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND); luck.animate(2, 8); CloverThunderclapCrumblingOrbServerHandler.spawnOrb(luck, luck.spellPower(), big, main); luck.getPersistentData().putInt("LuckOrbCastMask", luck.getPersistentData().getInt("LuckOrbCastMask") | (big ? 1 : 2)); }
}
