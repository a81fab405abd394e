package net.ixnetix.network;
import java.util.Comparator;
import java.util.List;

import net.ixnetix.dungeon.DungeonExplorers;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.CloverCharacterCombat;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.entity.YamiDarkTriadEntity;
import net.ixnetix.entity.YamiEntity;
import net.ixnetix.entity.YamiFinalArcEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {
    /**
     * Holds the request only while a spawn call runs on this thread; set before the spawn and
     * removed in the finally block, so a failed or rejected spawn never leaves it behind for a
     * later spawn.
     */
    private static final ThreadLocal<SpawnRequest> SPAWN_CONTEXT = new ThreadLocal<>();
    /**
     * Indexed by tier - 1, so tier must be 1 to 5. For example, tier 3 gives a 14% chance of a
     * broom.
     */
    private static final double[] BROOM_CHANCE = {0.04, 0.08, 0.14, 0.22, 0.32};

    private record SpawnRequest(int tier, String attribute, boolean groupChild, boolean commandSpawn, boolean forceBroom) {
    }

    private static Monster spawnCombatant(ServerLevel level, BlockPos pos, SpawnRequest request, boolean magicKnight) {
        SPAWN_CONTEXT.set(request);
        try {
            Entity spawned = magicKnight
                    ? IxnetixModEntities.MAGIC_KNIGHT.get().spawn(level, pos, MobSpawnType.EVENT)
                    : IxnetixModEntities.BANDIT.get().spawn(level, pos, MobSpawnType.EVENT);
            if (!(spawned instanceof Monster bandit) || !isCombatant(bandit)) {
                return null;
            }
            // Centres the entity on the block; for example, (10, 64, -3) becomes (10.5, 64, -2.5).
            bandit.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            return bandit;
        } finally {
            SPAWN_CONTEXT.remove();
        }
    }

    private static void maybeGiveBroom(ServerLevel level, Monster bandit) {
        int tier = tier(bandit);
        // nextDouble is in [0, 1), so the table value is the chance of getting a broom.
        if (bandit.getRandom().nextDouble() >= BROOM_CHANCE[tier - 1]) {
            return;
        }
        giveBroom(level, bandit);
    }

    private static void giveBroom(ServerLevel level, Monster bandit) {
        // Dungeon room bandits never get a broom. Explorers mount through DungeonExplorers
        // instead.
        if (bandit.getPersistentData().contains("DungeonBanditRoom")) {
            return;
        }
        if (DungeonExplorers.explorer(bandit)) {
            DungeonExplorers.mountForTravel(level, bandit);
            return;
        }
        if (bandit.getVehicle() instanceof BroomEntityEntity) {
            return;
        }
        // A broom recorded by UUID is reused before a new one is spawned.
        BroomEntityEntity existing = ownedBroom(level, bandit);
        if (existing != null) {
            existing.setOwner(bandit);
            existing.getPersistentData().putUUID("ixnetix_bandit_broom_owner", bandit.getUUID());
            bandit.startRiding(existing, true);
            // 100 ticks, or 5 seconds at 20 ticks per second.
            bandit.getPersistentData().putLong("ixnetix_bandit_broom_decision_until", level.getGameTime() + 100L);
            return;
        }
        Entity spawned = IxnetixModEntities.BROOM_ENTITY.get().spawn(level, bandit.blockPosition().above(), MobSpawnType.EVENT);
        if (spawned instanceof BroomEntityEntity broom) {
            // The broom spawns at the block above, then is moved 0.65 above the bandit's feet.
            broom.setPos(bandit.getX(), bandit.getY() + 0.65, bandit.getZ());
            broom.setOwner(bandit);
            broom.getPersistentData().putUUID("ixnetix_bandit_broom_owner", bandit.getUUID());
            CompoundTag data = bandit.getPersistentData();
            data.putBoolean("ixnetix_bandit_stored_broom", true);
            data.putUUID("ixnetix_bandit_broom_entity_uuid", broom.getUUID());
            clearBroomFlightState(data);
            setBroomHome(level, bandit, bandit.getX(), bandit.getZ());
            bandit.startRiding(broom, true);
            data.putLong("ixnetix_bandit_broom_decision_until", level.getGameTime() + 100L);
            level.playSound(null, broom.blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 1.0F, 0.9F);
        }
    }

    private static BroomEntityEntity ownedBroom(ServerLevel level, Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        if (!data.hasUUID("ixnetix_bandit_broom_entity_uuid")) {
            return null;
        }
        Entity entity = level.getEntity(data.getUUID("ixnetix_bandit_broom_entity_uuid"));
        if (entity instanceof BroomEntityEntity broom && broom.isAlive() && !broom.isRemoved() && broom.isOwnedBy(bandit)) {
            return broom;
        }
        // The stale UUID is dropped whenever the broom is not found, is dead or has another owner,
        // so later calls skip the lookup.
        data.remove("ixnetix_bandit_broom_entity_uuid");
        return null;
    }

    private static void tickBandit(ServerLevel level, Monster bandit) {
        // The removal check comes after guard, so a bandit removed there does nothing more this
        // tick.
        DungeonExplorers.guard(bandit);
        if (bandit.isRemoved()) {
            return;
        }
        long now = level.getGameTime();
        int tier = tier(bandit);
        regenerateMana(bandit, tier);
        // A bound or movement-locked bandit stops and drops its cast and dodge even if a target is
        // near.
        if (CloverDarkBindingServerHandler.isBound(bandit) || CloverBlackHoleServerHandler.isMovementLocked(bandit)) {
            cancelBanditCombat(bandit, now);
            return;
        }
        boolean examDuel = CloverEntranceExamServerHandler.isExamDuelKnight(bandit);
        LivingEntity target = examDuel
                ? CloverEntranceExamServerHandler.examDuelTarget(level, bandit)
                : findTarget(level, bandit, tier);
        // The id offsets the aura pulses between bandits. The period is 24 ticks with no target
        // and 12 with one; for example, id 7 at tickCount 17 gives 24, which fires in both cases.
        if ((bandit.tickCount + bandit.getId()) % (target == null ? 24 : 12) == 0) {
            spawnAura(level, bandit, attribute(bandit), tier);
        }
        if (target == null) {
            bandit.setTarget(null);
            cancelPendingCast(bandit, now);
            if (examDuel) {
                bandit.getNavigation().stop();
                return;
            }
            if (DungeonExplorers.explorer(bandit)) {
                DungeonExplorers.explore(level, bandit);
            } else {
                if (!(bandit.getVehicle() instanceof BroomEntityEntity)) {
                    maybeStartRecreationalBroomFlight(level, bandit);
                }
                // This also catches a broom mounted just above, so a new recreational flight is
                // steered in the same tick.
                if (bandit.getVehicle() instanceof BroomEntityEntity broom) {
                    requestBroomLanding(level, bandit, broom, false);
                    controlBroom(level, broom, bandit, null);
                }
            }
            return;
        }
        bandit.setTarget(target);
        if (!examDuel) {
            alertGroup(level, bandit, target);
        }
        bandit.getLookControl().setLookAt(target, 18.0F + tier * 4.0F, 18.0F);
        if (!examDuel && !(bandit.getVehicle() instanceof BroomEntityEntity) && shouldUseStoredBroom(level, bandit, target)) {
            giveBroom(level, bandit);
        }
        if (bandit.getVehicle() instanceof BroomEntityEntity broom) {
            // Entering combat ends any recreational flight window.
            bandit.getPersistentData().remove("ixnetix_bandit_broom_recreational_until");
            if (shouldLandForTarget(level, bandit, target)) {
                requestBroomLanding(level, bandit, broom, true);
            } else {
                cancelBroomLanding(bandit);
            }
            controlBroom(level, broom, bandit, target);
        } else {
            controlGroundMovement(level, bandit, target, tier);
        }
        tickCasting(level, bandit, target, tier, now);
        maybeDodge(level, bandit, target, tier, now);
    }

    private static void cancelBanditCombat(Monster bandit, long now) {
        bandit.getNavigation().stop();
        bandit.setDeltaMovement(Vec3.ZERO);
        bandit.hasImpulse = true;
        bandit.hurtMarked = true;
        if (bandit.getVehicle() instanceof BroomEntityEntity broom) {
            broom.setDeltaMovement(Vec3.ZERO);
            broom.hasImpulse = true;
            broom.hurtMarked = true;
        }
        CompoundTag data = bandit.getPersistentData();
        data.remove("ixnetix_bandit_dodge_until");
        // The next dodge is pushed to at least now + 10 and never pulled earlier.
        data.putLong("ixnetix_bandit_next_dodge", Math.max(data.getLong("ixnetix_bandit_next_dodge"), now + 10L));
        cancelPendingCast(bandit, now);
    }

    private static void cancelPendingCast(Monster bandit, long now) {
        CompoundTag data = bandit.getPersistentData();
        // A missing key reads as 0, so 0 or less means no cast is pending.
        if (data.getLong("ixnetix_bandit_cast_end") <= 0L) {
            return;
        }
        data.remove("ixnetix_bandit_cast_end");
        data.remove("ixnetix_bandit_cast_kind");
        data.remove("ixnetix_bandit_cast_target");
        // The next cast is delayed to at least now + 20, never brought forward.
        data.putLong("ixnetix_bandit_next_cast", Math.max(data.getLong("ixnetix_bandit_next_cast"), now + 20L));
    }

    private static LivingEntity findTarget(ServerLevel level, Monster bandit, int tier) {
        // Explorers take the nearest valid player within 24 blocks every tick, ignoring the
        // current target and the search throttle.
        if (DungeonExplorers.explorer(bandit)) {
            return level.getEntitiesOfClass(
                            ServerPlayer.class,
                            bandit.getBoundingBox().inflate(24.0D),
                            p -> DungeonExplorers.validTarget(bandit, p)
                    )
                    .stream()
                    .min(Comparator.comparingDouble(bandit::distanceToSqr))
                    .orElse(null);
        }
        LivingEntity existing = bandit.getTarget();
        if (validAssignedTarget(bandit, existing)) {
            return existing;
        }
        long now = level.getGameTime();
        CompoundTag data = bandit.getPersistentData();
        if (now < data.getLong("ixnetix_bandit_next_target_search")) {
            return null;
        }
        // Searches repeat every 10 to 14 ticks. floorMod keeps the offset non-negative; for
        // example, id 13 gives 3, so the next search is at now + 13.
        data.putLong("ixnetix_bandit_next_target_search", now + 10L + Math.floorMod(bandit.getId(), 5));
        // For example, tier 5 searches 53 blocks.
        double range = 28.0 + tier * 5.0;
        List<LivingEntity> candidates = level.getEntitiesOfClass(
                LivingEntity.class,
                bandit.getBoundingBox().inflate(range),
                target -> validPreferredTargetType(bandit, target)
        );
        candidates.sort(Comparator.comparingDouble(bandit::distanceToSqr));
        int checked = 0;
        // Candidates are tested nearest first. Only the first 4 are tested, because each test may
        // build a path; reachable targets further down the list are ignored until the next search.
        for (LivingEntity candidate : candidates) {
            if (canReachCombatTarget(bandit, candidate)) {
                return candidate;
            }
            if (++checked >= 4) {
                break;
            }
        }
        return null;
    }

    private static boolean validAssignedTarget(Monster attacker, LivingEntity target) {
        if (!DungeonExplorers.validTarget(attacker, target)) {
            return false;
        }
        if (CloverEntranceExamServerHandler.blocksExamInteraction(attacker, target)) {
            return false;
        }
        if (target == null || !target.isAlive() || target == attacker || target instanceof BroomEntityEntity) {
            return false;
        }
        // An assigned opponent skips the faction, Asta, creative and reachability checks below.
        if (CloverCharacterCombat.assignedOpponent(attacker, target)) {
            return true;
        }
        if (isMagicKnight(attacker) && target instanceof AstaEntity) {
            return false;
        }
        if (isCombatant(target) && sameFaction(attacker, target)) {
            return false;
        }
        if (target instanceof ServerPlayer player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return canReachCombatTarget(attacker, target);
    }

    private static boolean validPreferredTargetType(Monster attacker, LivingEntity target) {
        if (CloverEntranceExamServerHandler.blocksExamInteraction(attacker, target)) {
            return false;
        }
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (isMagicKnight(attacker)) {
            return target instanceof BanditEntity;
        }
        if (target instanceof MagicKnightEntity
                || target instanceof AstaEntity
                || target instanceof YamiEntity
                || target instanceof YamiDarkTriadEntity
                || target instanceof YamiFinalArcEntity) {
            return true;
        }
        return target instanceof ServerPlayer player && !player.isCreative() && !player.isSpectator();
    }

    private static boolean canReachCombatTarget(Monster attacker, LivingEntity target) {
        // Within 3 blocks (9 squared) and visible counts as reachable without touching the cache.
        if (attacker.distanceToSqr(target) <= 9.0D && attacker.hasLineOfSight(target)) {
            return true;
        }
        CompoundTag data = attacker.getPersistentData();
        long now = attacker.level().getGameTime();
        // One cached answer per attacker, valid for 20 ticks and only for the same target UUID.
        // Asking about a different target recomputes the answer and overwrites the cache.
        if (data.hasUUID("ixnetix_combat_reachability_target")
                && data.getUUID("ixnetix_combat_reachability_target").equals(target.getUUID())
                && now < data.getLong("ixnetix_combat_next_reachability_check")) {
            return data.getBoolean("ixnetix_combat_reachability_result");
        }
        boolean groundReachable;
        boolean reachable;
        // While riding a broom, only line of sight decides reachability, and the ground result is
        // recorded as false.
        if (attacker.getVehicle() instanceof BroomEntityEntity) {
            groundReachable = false;
            reachable = attacker.hasLineOfSight(target);
        } else {
            Path path = attacker.getNavigation().createPath(target, 0);
            groundReachable = path != null && path.canReach();
            // With a stored broom, a visible target counts as reachable even when there is no
            // ground path.
            reachable = groundReachable || (hasStoredBroom(attacker) && attacker.hasLineOfSight(target));
        }
        data.putUUID("ixnetix_combat_reachability_target", target.getUUID());
        data.putBoolean("ixnetix_combat_reachability_result", reachable);
        data.putBoolean("ixnetix_combat_reachability_ground_result", groundReachable);
        data.putLong("ixnetix_combat_next_reachability_check", now + 20L);
        return reachable;
    }

    private static boolean canDamageWithFactionSpell(Monster caster, LivingEntity target) {
        if (CloverEntranceExamServerHandler.blocksExamInteraction(caster, target)) {
            return false;
        }
        if (target == null || !target.isAlive() || target == caster || target instanceof BroomEntityEntity) {
            return false;
        }
        if (CloverCharacterCombat.assignedOpponent(caster, target)) {
            return true;
        }
        if (isMagicKnight(caster) && target instanceof AstaEntity) {
            return false;
        }
        if (isMagicKnight(caster)) {
            if (target instanceof BanditEntity) {
                return true;
            }
            return validAssignedTarget(caster, target)
                    && (caster.getTarget() == target || caster.getLastHurtByMob() == target);
        }
        // Bandits may hit anything that is not a bandit. Magic knights may hit bandits, and other
        // targets only when those targets are valid and are their current target or last attacker.
        return !(target instanceof BanditEntity);
    }

    private static boolean isCombatant(Entity entity) {
        return entity instanceof BanditEntity || entity instanceof MagicKnightEntity;
    }

    private static boolean isMagicKnight(Entity entity) {
        return entity instanceof MagicKnightEntity;
    }

    private static boolean sameFaction(Entity first, Entity second) {
        // Any two non-knights compare as the same faction, so callers pair this with isCombatant.
        return isMagicKnight(first) == isMagicKnight(second);
    }

    private static String combatantName(Entity entity) {
        return combatantName(isMagicKnight(entity));
    }

    private static String combatantName(boolean magicKnight) {
        return magicKnight ? "Magic Knight" : "Bandit";
    }

    private static void alertGroup(ServerLevel level, Monster source, LivingEntity target) {
        CompoundTag data = source.getPersistentData();
        long now = level.getGameTime();
        if (now < data.getLong("ixnetix_bandit_next_group_alert")) {
            return;
        }
        // Alerts from one bandit repeat at most every 30 to 39 ticks.
        data.putLong("ixnetix_bandit_next_group_alert", now + 30L + Math.floorMod(source.getId(), 10));
        // For example, a follow range of 35 gives 22.75 blocks, and 16 gives 10.4, which is raised
        // to 16.
        double helpRange = Mth.clamp(source.getAttributeValue(Attributes.FOLLOW_RANGE) * 0.65D, 16.0D, 32.0D);
        int helpers = 0;
        for (Monster ally : level.getEntitiesOfClass(
                Monster.class,
                source.getBoundingBox().inflate(helpRange),
                other -> other != source && other.isAlive() && isCombatant(other) && sameFaction(source, other)
        )) {
            // Allies that already have a target keep it. At most 4 allies are recruited per alert.
            if (ally.getTarget() != null || !validAssignedTarget(ally, target)) {
                continue;
            }
            ally.setTarget(target);
            if (++helpers >= 4) {
                break;
            }
        }
    }

    private static void controlGroundMovement(ServerLevel level, Monster bandit, LivingEntity target, int tier) {
        // The bandit stands still while a cast is in progress.
        if (bandit.getPersistentData().getLong("ixnetix_bandit_cast_end") > level.getGameTime()) {
            bandit.getNavigation().stop();
            return;
        }
        double distance = bandit.distanceTo(target);
        // Within 15 blocks and in sight, the bandit strafes instead of pathing.
        if (bandit.hasLineOfSight(target) && distance <= 15.0) {
            bandit.getNavigation().stop();
            // Flattening happens in the bandit's local frame, then the motion is converted back to
            // world space.
            Vec3 away = SixSurfaceGravity.toLocal(bandit, bandit.position().subtract(target.position()));
            // Coinciding positions would normalise a zero vector, so a fixed direction is used
            // instead.
            if (away.lengthSqr() < 0.0001) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            away = new Vec3(away.x, 0.0, away.z).normalize();
            Vec3 tangent = new Vec3(-away.z, 0.0, away.x);
            // One UUID bit fixes the strafing side, so a given bandit always circles the same way.
            double side = ((bandit.getUUID().getLeastSignificantBits() >> 3) & 1L) == 0L ? 1.0 : -1.0;
            // "away" points from the target to the bandit. Under 5 blocks the bandit backs off,
            // beyond 10 it closes in, and in between it only strafes.
            double forward = distance < 5.0 ? 0.17 : distance > 10.0 ? -0.11 : 0.0;
            // For example, tier 3 strafes at 0.075 + 0.024 = 0.099 per tick.
            Vec3 motion = tangent.scale(side * (0.075 + tier * 0.008)).add(away.scale(forward));
            motion = SixSurfaceGravity.toWorld(bandit, motion);
            // The nudge is skipped for this tick if the moved bounding box would collide.
            if (level.noCollision(bandit, bandit.getBoundingBox().move(motion))) {
                bandit.setDeltaMovement(bandit.getDeltaMovement().add(motion));
            }
            return;
        }
        // For example, tier 5 paths at speed 1.25.
        bandit.getNavigation().moveTo(target, 1.0 + tier * 0.05);
    }

}
