/*
 * Runs a two-scythe mob's fight, either through tick on its own or through the possession methods
 * driven by slot commands. Spells 1 to 4 start in cast: a single slash, a 36-tick volley of
 * slashes, a spinning rush along the look vector, or a level rush along the yaw. Each cast sets
 * its entry in the shared five-slot cooldown array. A running rush or volley takes priority over
 * every other action. Rush mode is stored on a JackTheRipperEntity when the mob is one, and in
 * this goal otherwise. Equipping and casting set bits in a persistent JackCastMask.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverPossessedOutput;
import net.ixnetix.network.CloverPuppetSpellInfo;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverSpinningSlashPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class JackCombatGoal extends Goal {
    private final Mob jack;
    /**
     * wait is the idle delay before choosing a spell; cursor rotates spell choice; melee and path
     * are tick countdowns; volley counts down the slash barrage.
     */
    private int wait = 30, windup, spell, cursor, melee, path, volley;
    private int rushTicks, copiedRushMode;
    private final int[] cooldown = new int[5];
    /**
     * Game tick of each victim's last rush hit, cleared at the start and end of every rush.
     */
    private final Map<UUID, Integer> hits = new HashMap<>();
    private Vec3 direction = Vec3.ZERO;

    public JackCombatGoal(Mob jack) { this.jack = jack; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    private boolean lastStandActive() { return jack instanceof JackTheRipperEntity j && j.lastStandActive(); }
    private float combatPower() { return jack instanceof JackTheRipperEntity j ? j.combatPower() : 1; }
    private int rushMode() { return jack instanceof JackTheRipperEntity j ? j.rushMode() : copiedRushMode; }
    private void rushMode(int value) {
        if (jack instanceof JackTheRipperEntity j) j.rushMode(value);
        else copiedRushMode = value;
    }
    boolean imitate(int spellIndex) {
        // Refused while rushing, during a volley, for an index outside 0 to 4, or while that slot
        // is cooling down; index 0 only equips.
        if (moving() || volley > 0 || spellIndex < 0 || spellIndex >= cooldown.length || cooldown[spellIndex] > 0) return false;
        equip(); if (spellIndex != 0) cast(spellIndex); return true;
    }
    public boolean canUse() {
        // Drops targets that are dead, spectating, creative players or 64 or more blocks away.
        var t = jack.getTarget(); return t != null && t.isAlive() && !t.isSpectator()
            && (!(t instanceof Player p) || !p.isCreative())
            && jack.distanceToSqr(t) < 64 * 64;
    }
    public boolean canContinueToUse() { return canUse(); }
    public boolean requiresUpdateEveryTick() { return true; }
    public void start() { equip(); }

    public boolean possessionCast(int slot) {
        // Slot 0 only re-equips; other slots start the same windup used by tick, 22 ticks for the
        // volley and 14 otherwise.
        if (lastStandActive() || rushTicks > 0 || volley > 0 || windup > 0) return false;
        if (slot == 0) { equip(); return true; }
        int selected = slot;
        if (selected < 0 || selected >= cooldown.length || cooldown[selected] > 0) return false;
        equip(); spell = selected; windup = selected == 2 ? 22 : 14;
        return true;
    }

    public void possessionTick() {
        for (int i = 0; i < cooldown.length; i++) if (cooldown[i] > 0) cooldown[i]--;
        if (windup > 0) { if (--windup == 0) cast(spell); }
        else if (rushTicks > 0) rush(null);
        else if (volley > 0) { if (volley % 3 == 0) slash(true, (36 - volley) / 3); volley--; }
    }

    public CloverPuppetSpellInfo possessionInfo(int slot) {
        // Slot 0 reports no cooldown and no windup.
        int local = slot == 0 ? -1 : slot;
        return new CloverPuppetSpellInfo(0, local < 0 || local >= cooldown.length ? 0 : cooldown[local],
            local < 0 ? 0 : local == 2 ? 22 : 14, windup);
    }
    public boolean moving() { return rushTicks > 0; }

    private void equip() {
        // Both hands get a scythe that never drops, and bit 1 of the cast mask is set.
        for (var slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND)) {
            jack.setItemSlot(slot, new ItemStack(IxnetixModItems.DEATH_SCYTHE.get()));
            jack.setDropChance(slot, 0);
        }
        mark(1);
    }
    private void mark(int id) {
        jack.getPersistentData().putInt("JackCastMask", jack.getPersistentData().getInt("JackCastMask") | 1 << id);
    }
    public void stop() { windup = 0; volley = 0; finishRush(); wait = 30; jack.getNavigation().stop(); }
    private void aim(LivingEntity t) {
        var d = t.getEyePosition().subtract(jack.getEyePosition());
        // Yaw from atan2(-dx, dz) and pitch from the height over horizontal distance, both in
        // degrees; head and body are turned to match.
        jack.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        jack.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
        jack.setYHeadRot(jack.getYRot()); jack.yBodyRot = jack.getYRot();
    }

    public void tick() {
        // Last stand or restraint cancels every action in progress.
        if (lastStandActive() || CloverRestraintGate.blocked(jack)) { stop(); return; }
        var t = jack.getTarget(); if (t == null) return;
        for (int i = 0; i < cooldown.length; i++) if (cooldown[i] > 0) cooldown[i]--;
        aim(t);
        // Rush, then volley, then windup each end the tick, so these phases run without movement,
        // melee or new picks.
        if (rushTicks > 0) { rush(t); return; }
        if (volley > 0) {
            jack.getNavigation().stop(); if (volley % 3 == 0) slash(true, (36 - volley) / 3); volley--;
            return;
        }
        boolean see = jack.getSensing().hasLineOfSight(t);
        double distance = jack.distanceToSqr(t);
        if (windup > 0) {
            jack.getNavigation().stop();
            // The spell fires only if the target is still visible within 40 blocks; either way the
            // goal waits 35 ticks.
            if (--windup == 0) { if (see && distance < 1600) cast(spell); wait = 35; }
            return;
        }
        if (--path <= 0) {
            path = 8;
            // Repaths every 8 ticks; from about 2.45 blocks or closer with sight, it strafes
            // instead, switching side every 40 ticks.
            if (distance > 6 || !see) jack.getNavigation().moveTo(t, 1.25);
            else {
                jack.getNavigation().stop();
                jack.getMoveControl().strafe(.1F, jack.tickCount / 40 % 2 == 0 ? .35F : -.35F);
            }
        }
        if (melee > 0) melee--;
        // Melee has its own 24-tick timer and alternates hands on even and odd ticks.
        if (melee == 0 && distance < 7 && see) {
            jack.swing(jack.tickCount % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            jack.doHurtTarget(t); melee = 24;
        }
        if (wait > 0) { wait--; return; }
        if (!see || distance > 1600) return;
        for (int i = 0; i < 4; i++) {
            // floorMod keeps picks in 1 to 4 even if cursor overflows; for example, cursor 5 gives
            // pick 2.
            int pick = 1 + Math.floorMod(cursor++, 4);
            if (cooldown[pick] > 0) continue;
            // The rushes need the target between 4 and 30 blocks away.
            if (pick >= 3 && (distance < 16 || distance > 900)) continue;
            spell = pick; windup = pick == 2 ? 22 : 14;
            jack.swing(InteractionHand.MAIN_HAND);
            jack.level().playSound(null, jack.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1, .65F); return;
        }
        // No spell was ready, so it retries after 10 ticks.
        wait = 10;
    }
    private void cast(int selected) {
        switch (selected) {
            case 1 -> slash(false, 0);
            case 2 -> volley = 36;
            case 3, 4 -> {
                // Spell 3 follows the full look vector, including pitch; spell 4 uses the yaw
                // only.
                direction = selected == 3 ? jack.getLookAngle().normalize()
                    : Vec3.directionFromRotation(0, jack.getYRot());
                rushTicks = selected == 3 ? 40 : 120; hits.clear();
                rushMode(selected == 3 ? 1 : 2); jack.getNavigation().stop(); syncSpin();
            }
        }
        mark(switch (selected) { case 0 -> 0; case 1 -> 2; case 2 -> 3; case 3 -> 4; default -> 5; });
        // Cooldown ticks: 80 for slot 0, 100 for the slash, 240 for the volley and 320 for either
        // rush.
        cooldown[selected] = switch (selected) { case 0 -> 80; case 1 -> 100; case 2 -> 240; default -> 320; };
    }
    private void slash(boolean lunatic, int shot) {
        // The prepare calls set a static spawn context that the spawned slash reads; the finally
        // block clears it even if spawning throws.
        if (lunatic) LightlessSlashEntity.prepareLunaticSlash(jack, .65F * combatPower(), 1,
            CloverPossessedOutput.current(jack), shot);
        else LightlessSlashEntity.prepareNpcDeathScythe(jack, .8F * combatPower());
        try {
            IxnetixModEntities.LIGHTLESS_SLASH.get().spawn((ServerLevel) jack.level(),
                jack.blockPosition(), MobSpawnType.MOB_SUMMONED);
            jack.swing(shot % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        } finally { LightlessSlashEntity.clearSpawnContext(); }
    }
    private void syncSpin() {
        // Only the spinning rush is sent to tracking clients, with its remaining ticks and
        // direction.
        if (rushMode() == 1) PacketDistributor.sendToPlayersTrackingEntity(jack,
            new CloverSpinningSlashPayload(jack.getUUID(), rushTicks, (float) direction.x,
                (float) direction.y, (float) direction.z));
    }
    private void finishRush() {
        // Zeroes rushTicks before syncing, so clients receive 0 and end the spin.
        if (rushMode() == 1) { rushTicks = 0; syncSpin(); }
        rushTicks = 0; rushMode(0); jack.setDeltaMovement(Vec3.ZERO); hits.clear();
    }
    private void rush(LivingEntity target) {
        boolean spin = rushMode() == 1;
        // The level rush re-reads the yaw each tick, and aim keeps turning that yaw toward the
        // target.
        if (!spin) direction = Vec3.directionFromRotation(0, jack.getYRot());
        var before = jack.getBoundingBox(); var motion = direction.scale(spin ? 1.5 : 1);
        if (jack instanceof RhyaEntity && jack.getTarget() != null) {
            var toward = jack.getTarget().getBoundingBox().getCenter()
                .subtract(jack.getBoundingBox().getCenter());
            // toward is a raw offset, so a dot product below -1 means the target is more than a
            // block behind; a drop of more than 5 below the target also ends the rush.
            if (toward.dot(direction) < -1 || jack.position().y < jack.getTarget().getY() - 5) {
                finishRush(); return;
            }
            var groundCheck = jack.position().add(motion.scale(1.3));
            // Ends the rush when no collider lies within 3 blocks below the spot 1.3 steps ahead,
            // which keeps it from running off a ledge.
            if (jack.onGround() && jack.level().clip(new ClipContext(groundCheck.add(0, .5, 0),
                    groundCheck.add(0, -3, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, jack)).getType() == HitResult.Type.MISS) {
                finishRush(); return;
            }
        }
        jack.setDeltaMovement(Vec3.ZERO);
        // destination holds the start position, so a move outside the world border can be undone.
        var destination = jack.position(); jack.move(MoverType.SELF, motion); jack.fallDistance = 0;
        if (!jack.level().getWorldBorder().isWithinBounds(jack.getBoundingBox())) {
            jack.setPos(destination); finishRush(); return;
        }
        if (!spin && !jack.onGround()) jack.move(MoverType.SELF, new Vec3(0, -.35, 0));
        for (var victim : jack.level().getEntitiesOfClass(LivingEntity.class,
                before.minmax(jack.getBoundingBox()).inflate(1.1), candidate -> candidate.isAlive()
                && !candidate.isSpectator() && !CloverBlackCrescentHandler.friendly(jack, candidate)
                && CloverBlackCocoonServerHandler.canSpellHit(candidate, jack.getUUID()))) {
            // The spin hits each victim once per rush, and the level rush at most every 10 ticks;
            // the time is recorded only when the damage lands.
            if ((int) jack.level().getGameTime() - hits.getOrDefault(victim.getUUID(), -1000)
                    < (spin ? 1000 : 10) || !jack.hasLineOfSight(victim)) continue;
            if (CloverScaledSpellDamage.hurt(victim, jack.damageSources().mobAttack(jack),
                    (spin ? 18 : 6) * combatPower()))
                hits.put(victim.getUUID(), (int) jack.level().getGameTime());
        }
        // Also ends when a move covers less than 0.1 blocks, which means the mob is blocked.
        if (--rushTicks <= 0 || jack.position().distanceToSqr(destination) < .01) {
            finishRush(); wait = 35;
        } else syncSpin();
    }
}
