package net.ixnetix.network;

import net.ixnetix.entity.BroomEntityEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Broom flight control for the bandit handler: steering, landing, storing and recreational flight
 * of a bandit's broom.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {

    private static void controlBroom(ServerLevel level, BroomEntityEntity broom, Monster bandit, LivingEntity target) {
        if (!broom.isOwnedBy(bandit)) {
            broom.setOwner(bandit);
            bandit.startRiding(broom, true);
        }
        rememberBroom(bandit, broom);
        if (!bandit.getPersistentData().getBoolean("ixnetix_bandit_broom_home_set")) {
            setBroomHome(level, bandit, (double) broom.getX(), (double) broom.getZ());
        }
        broom.setNoGravity(true);
        CompoundTag data = bandit.getPersistentData();
        boolean landing = data.getBoolean("ixnetix_bandit_broom_landing");
        Vec3 desired;
        double lowerLimit;
        double upperLimit;
        if (landing) {
            desired = new Vec3(data.getDouble("ixnetix_bandit_broom_landing_x"), data.getDouble("ixnetix_bandit_broom_landing_y"), data.getDouble("ixnetix_bandit_broom_landing_z"));
            lowerLimit = Math.max((double) level.getMinBuildHeight() + 0.25D, desired.y - 0.25D);
            upperLimit = Math.min((double) level.getMaxBuildHeight() - 2.0D, Math.max((double) broom.getY() + 3.0D, desired.y + 6.0D));
        } else if (target == null) {
            // The id and the stored phase offset each bandit's orbit, so idle bandits do not
            // circle in lockstep. At 0.018 rad per tick, one lap takes about 349 ticks.
            double angle = (double) level.getGameTime() * 0.018D + (double) (bandit.getId() % 19) + data.getDouble("ixnetix_bandit_broom_orbit_phase");
            double homeX = data.getDouble("ixnetix_bandit_broom_home_x");
            double homeY = data.getDouble("ixnetix_bandit_broom_home_y");
            double homeZ = data.getDouble("ixnetix_bandit_broom_home_z");
            int localGroundY = groundY(level, (double) broom.getX(), (double) broom.getZ());
            lowerLimit = Math.max((double) level.getMinBuildHeight() + 2.0D, (double) localGroundY + 2.5D);
            upperLimit = (double) localGroundY + 25.0D;
            double idleY = Mth.clamp(homeY + 5.0D + Math.sin(angle * 0.7D) * 0.75D, lowerLimit, upperLimit - 1.0D);
            desired = new Vec3(homeX + Math.cos(angle) * 5.0D, idleY, homeZ + Math.sin(angle) * 5.0D);
        } else {
            // Higher tiers orbit faster and wider. For example, tier 2 gives 0.028 rad per tick
            // and a radius of 10.6.
            double angle = (double) level.getGameTime() * (0.024D + (double) tier(bandit) * 0.002D) + (double) (bandit.getId() % 23) + data.getDouble("ixnetix_bandit_broom_orbit_phase");
            double radius = 9.0D + (double) tier(bandit) * 0.8D;
            double combatY;
            if (target.getVehicle() instanceof BroomEntityEntity targetBroom) {
                // Uses the higher of the two ground levels, so the band clears the terrain under
                // both brooms.
                int duelGroundY = Math.max(groundY(level, (double) broom.getX(), (double) broom.getZ()), groundY(level, (double) targetBroom.getX(), (double) targetBroom.getZ()));
                lowerLimit = Math.max((double) level.getMinBuildHeight() + 2.0D, (double) duelGroundY + 3.0D);
                upperLimit = (double) duelGroundY + 18.0D;
                combatY = Mth.clamp((double) duelGroundY + 9.0D + Math.sin(angle * 0.7D) * 2.0D, lowerLimit, upperLimit);
            } else {
                lowerLimit = target.getY() - 8.0D;
                upperLimit = target.getY() + 16.0D;
                combatY = Mth.clamp(target.getY() + 4.5D + Math.sin(angle * 0.7D) * 1.8D, lowerLimit, upperLimit);
            }
            desired = new Vec3(target.getX() + Math.cos(angle) * radius, combatY, target.getZ() + Math.sin(angle) * radius);
        }
        Vec3 escape = activeBroomEscape(level, broom, bandit);
        // The escape overrides the target only for this tick. The stored landing flag is left set,
        // so landing resumes once the escape ends.
        if (escape != null) {
            desired = escape;
            landing = false;
        }
        Vec3 beforeMove = broom.position();
        Vec3 delta = desired.subtract(broom.position());
        double maximumSpeed = escape != null ? 0.82D : (landing ? 0.46D : (Math.abs(delta.y) > 10.0D ? 0.74D : 0.58D));
        // Speed grows with distance and is capped: 5 blocks away gives 0.12 + 0.225 = 0.345, while
        // 20 blocks gives 1.02, which is capped at maximumSpeed. Targets closer than 0.1 blocks
        // give zero, so a near-zero vector is never normalized.
        Vec3 wantedVelocity = delta.lengthSqr() < 0.01D ? Vec3.ZERO : delta.normalize().scale(Math.min(maximumSpeed, 0.12D + delta.length() * 0.045D));
        // Keeps 58% of last tick's motion and blends in 42% of the wanted velocity, so the broom
        // turns and brakes smoothly instead of snapping to the new heading.
        Vec3 velocity = broom.getDeltaMovement().scale(0.58D).add(wantedVelocity.scale(0.42D));
        // Outside the height band, vertical motion is forced back toward it. Landing is exempt
        // because its target may lie below lowerLimit's usual range.
        if (!landing && broom.getY() > upperLimit) {
            velocity = new Vec3(velocity.x, Math.min(-0.32D, velocity.y), velocity.z);
        } else if (!landing && broom.getY() < lowerLimit) {
            velocity = new Vec3(velocity.x, Math.max(0.28D, velocity.y), velocity.z);
        }
        // Tests the moved box before moving. When blocked, horizontal speed drops to 35% and the
        // broom climbs or dives to slide past the obstacle.
        boolean blocked = !level.noCollision(broom, broom.getBoundingBox().move(velocity));
        if (blocked) {
            double verticalEscape = landing ? 0.24D : (desired.y < broom.getY() ? -0.22D : 0.22D);
            velocity = new Vec3(velocity.x * 0.35D, verticalEscape, velocity.z * 0.35D);
        }
        broom.setDeltaMovement(velocity);
        broom.move(MoverType.SELF, velocity);
        if (!landing) {
            clampBroomHeight(level, broom, lowerLimit, upperLimit);
        }
        broom.fallDistance = 0.0F;
        bandit.fallDistance = 0.0F;
        // 0.5625 = 0.75², so the broom is stored once it is within 0.75 blocks of the landing
        // point.
        if (landing && broom.position().distanceToSqr(desired) <= 0.5625D) {
            storeBroom(level, broom, bandit, desired);
            return;
        }
        updateBroomStuck(level, broom, bandit, desired, beforeMove, wantedVelocity, blocked, lowerLimit, upperLimit, landing);
        if (velocity.horizontalDistanceSqr() > 0.0001D) {
            // 57.29577951308232 is 180/π, turning radians into degrees; subtracting 90 converts
            // the atan2 angle, measured from +X, into Minecraft yaw, where 0 faces +Z.
            float yaw = (float) (Mth.atan2(velocity.z, velocity.x) * 57.29577951308232D) - 90.0F;
            broom.setYRot(yaw);
            bandit.setYRot(yaw);
            bandit.yBodyRot = yaw;
        }
        // True for two ticks in every four (0, 1, 4, 5 and so on), which halves the trail particle
        // rate.
        if ((broom.tickCount & 2) == 0) {
            Vec3 back = velocity.lengthSqr() < 0.0001D ? Vec3.ZERO : velocity.normalize().scale(-0.7D);
            level.sendParticles(attributeDust(attribute(bandit), 0.8F), broom.getX() + back.x, broom.getY() + 0.2D, broom.getZ() + back.z, 1, 0.12D, 0.08D, 0.12D, 0.02D);
            level.sendParticles(ParticleTypes.CLOUD, broom.getX() + back.x, broom.getY() + 0.12D, broom.getZ() + back.z, 1, 0.08D, 0.04D, 0.08D, 0.015D);
        }
    }

    private static boolean hasStoredBroom(Monster bandit) {
        return bandit.getPersistentData().getBoolean("ixnetix_bandit_stored_broom");
    }

    private static int broomStyle(Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        if (data.contains("ixnetix_bandit_broom_style")) {
            return Mth.clamp(data.getInt("ixnetix_bandit_broom_style"), 0, 2);
        }
        // The style is derived from the UUID, so it stays the same for a bandit and is then
        // cached. Rolls 0–34 give style 0 (35%), 35–74 give style 1 (40%) and the rest give style
        // 2 (25%). floorMod keeps negative XOR results in range.
        long mixedUuid = bandit.getUUID().getMostSignificantBits() ^ bandit.getUUID().getLeastSignificantBits();
        int roll = (int) Math.floorMod(mixedUuid, 100L);
        int style = roll < 35 ? 0 : (roll < 75 ? 1 : 2);
        data.putInt("ixnetix_bandit_broom_style", style);
        return style;
    }

    private static void maybeStartRecreationalBroomFlight(ServerLevel level, Monster bandit) {
        if (!hasStoredBroom(bandit)) {
            return;
        }
        CompoundTag data = bandit.getPersistentData();
        long now = level.getGameTime();
        // On the first call this only schedules a flight, so a bandit never takes off the moment
        // it gains a broom.
        if (!data.contains("ixnetix_bandit_next_broom_recreational_flight")) {
            scheduleNextRecreationalFlight(level, bandit);
            return;
        }
        if (now < data.getLong("ixnetix_bandit_next_broom_recreational_flight")) {
            return;
        }
        if (!hasBroomTakeoffClearance(level, bandit)) {
            // Without headroom, the flight is retried 100 ticks later.
            data.putLong("ixnetix_bandit_next_broom_recreational_flight", now + 100L);
            return;
        }
        int style = broomStyle(bandit);
        giveBroom(level, bandit);
        // If mounting failed, the schedule key stays in the past, so the next call tries again.
        if (!(bandit.getVehicle() instanceof BroomEntityEntity)) {
            return;
        }
        int duration = switch (style) {
            case 0 -> 70 + bandit.getRandom().nextInt(50);
            case 1 -> 160 + bandit.getRandom().nextInt(100);
            default -> 320 + bandit.getRandom().nextInt(180);
        };
        data.putLong("ixnetix_bandit_broom_recreational_until", now + duration);
        // Removing the key leaves the next flight to be scheduled when the broom is stored.
        data.remove("ixnetix_bandit_next_broom_recreational_flight");
    }

    private static void scheduleNextRecreationalFlight(ServerLevel level, Monster bandit) {
        int style = broomStyle(bandit);
        int delay = switch (style) {
            // nextInt(n) is exclusive, so style 0 waits 600–1200 ticks, style 1 waits 300–700 and
            // style 2 waits 140–360.
            case 0 -> 600 + bandit.getRandom().nextInt(601);
            case 1 -> 300 + bandit.getRandom().nextInt(401);
            default -> 140 + bandit.getRandom().nextInt(221);
        };
        bandit.getPersistentData().putLong("ixnetix_bandit_next_broom_recreational_flight", level.getGameTime() + delay);
    }

    private static boolean hasBroomTakeoffClearance(ServerLevel level, Monster bandit) {
        // Tests the bandit's box raised by 1, 2, 3 and 4 blocks. Any collision means there is no
        // room to take off.
        for (int rise = 1; rise <= 4; rise++) {
            if (!level.noCollision(bandit, bandit.getBoundingBox().move(0.0D, rise, 0.0D))) {
                return false;
            }
        }
        return true;
    }

    private static int nearbyThreatCount(ServerLevel level, Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        long now = level.getGameTime();
        // A missing key reads as 0, so the first call always counts. Results are cached for 20–26
        // ticks, and the id staggers the refreshes between bandits.
        if (now < data.getLong("ixnetix_bandit_next_threat_count")) {
            return data.getInt("ixnetix_bandit_cached_threat_count");
        }
        int threats = 0;
        for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, bandit.getBoundingBox().inflate(14.0D, 7.0D, 14.0D), entity -> entity != bandit && entity.isAlive())) {
            // Counting stops at 4 because callers only compare against 3.
            if (isThreatToCombatant(bandit, nearby) && ++threats >= 4) {
                break;
            }
        }
        data.putInt("ixnetix_bandit_cached_threat_count", threats);
        data.putLong("ixnetix_bandit_next_threat_count", now + 20L + (long) Math.floorMod(bandit.getId(), 7));
        return threats;
    }

    private static boolean isThreatToCombatant(Monster bandit, LivingEntity other) {
        // Other combatants are judged only by faction, even when they target this bandit.
        if (isCombatant(other)) {
            return !sameFaction(bandit, other);
        }
        if (bandit.getTarget() == other || bandit.getLastHurtByMob() == other) {
            return true;
        }
        if (other instanceof Mob mob) {
            return mob.getTarget() == bandit;
        }
        return other instanceof ServerPlayer player && !isMagicKnight(bandit) && !player.isCreative() && !player.isSpectator();
    }

    private static boolean shouldUseStoredBroom(ServerLevel level, Monster bandit, LivingEntity target) {
        if (!hasStoredBroom(bandit) || target == null) {
            return false;
        }
        // During the decision cooldown, only three or more nearby threats can trigger a takeoff.
        if (level.getGameTime() < bandit.getPersistentData().getLong("ixnetix_bandit_broom_decision_until") && nearbyThreatCount(level, bandit) < 3) {
            return false;
        }
        if (nearbyThreatCount(level, bandit) >= 3 && hasBroomTakeoffClearance(level, bandit)) {
            return true;
        }
        if (target.getVehicle() instanceof BroomEntityEntity) {
            return true;
        }
        double distanceSquared = bandit.distanceToSqr(target);
        // 324 = 18². Beyond 18 blocks, or with more than 6 blocks of height difference, the bandit
        // flies whenever it can see the target.
        if (distanceSquared >= 324.0D || Math.abs(target.getY() - bandit.getY()) > 6.0D) {
            return bandit.hasLineOfSight(target);
        }
        CompoundTag data = bandit.getPersistentData();
        // Closer in, the bandit flies only if the cached reachability check was for this same
        // target and found it unreachable on foot.
        return data.hasUUID("ixnetix_combat_reachability_target") && data.getUUID("ixnetix_combat_reachability_target").equals(target.getUUID()) && !data.getBoolean("ixnetix_combat_reachability_ground_result") && bandit.hasLineOfSight(target);
    }

    private static boolean shouldLandForTarget(ServerLevel level, Monster bandit, LivingEntity target) {
        if (nearbyThreatCount(level, bandit) >= 3) {
            return false;
        }
        if (level.getGameTime() < bandit.getPersistentData().getLong("ixnetix_bandit_broom_decision_until")) {
            return false;
        }
        double landingDistance = switch (broomStyle(bandit)) {
            case 0 -> 12.0D;
            case 1 -> 8.0D;
            default -> 4.5D;
        };
        return target != null && !(target.getVehicle() instanceof BroomEntityEntity) && target.onGround() && bandit.distanceToSqr(target) <= landingDistance * landingDistance && Math.abs(target.getY() - bandit.getY()) <= 5.5D && bandit.hasLineOfSight(target);
    }

    private static void requestBroomLanding(ServerLevel level, Monster bandit, BroomEntityEntity broom, boolean immediate) {
        CompoundTag data = bandit.getPersistentData();
        long now = level.getGameTime();
        if (!immediate) {
            // A non-immediate landing waits for any recreational flight to end, then for the idle
            // timer. The first call only starts that timer.
            if (now < data.getLong("ixnetix_bandit_broom_recreational_until")) {
                return;
            }
            if (!data.contains("ixnetix_bandit_broom_idle_since")) {
                data.putLong("ixnetix_bandit_broom_idle_since", now);
                return;
            }
            int waitLimit = switch (broomStyle(bandit)) {
                case 0 -> 40;
                case 1 -> 120;
                default -> 360;
            };
            if (now - data.getLong("ixnetix_bandit_broom_idle_since") < waitLimit) {
                return;
            }
        } else {
            data.remove("ixnetix_bandit_broom_idle_since");
        }
        // A landing already in progress keeps its destination.
        if (data.getBoolean("ixnetix_bandit_broom_landing")) {
            return;
        }
        setBroomLandingDestination(level, bandit, broom);
    }

    private static void setBroomLandingDestination(ServerLevel level, Monster bandit, BroomEntityEntity broom) {
        int surfaceY = groundY(level, (double) broom.getX(), (double) broom.getZ());
        BlockPos feet = safeGround(level, BlockPos.containing((double) broom.getX(), surfaceY, (double) broom.getZ()), surfaceY);
        CompoundTag data = bandit.getPersistentData();
        data.putBoolean("ixnetix_bandit_broom_landing", true);
        data.putDouble("ixnetix_bandit_broom_landing_x", (double) feet.getX() + 0.5D);
        // The 0.5 offsets centre the broom on the block. The 0.52 lift is subtracted again in
        // storeBroom to recover the feet height.
        data.putDouble("ixnetix_bandit_broom_landing_y", (double) feet.getY() + 0.52D);
        data.putDouble("ixnetix_bandit_broom_landing_z", (double) feet.getZ() + 0.5D);
        data.remove("ixnetix_bandit_broom_escape_until");
        data.putInt("ixnetix_bandit_broom_stuck_ticks", 0);
    }

    private static void cancelBroomLanding(Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        data.remove("ixnetix_bandit_broom_idle_since");
        data.remove("ixnetix_bandit_broom_landing");
        data.remove("ixnetix_bandit_broom_landing_x");
        data.remove("ixnetix_bandit_broom_landing_y");
        data.remove("ixnetix_bandit_broom_landing_z");
    }

    private static void rememberBroom(Monster bandit, BroomEntityEntity broom) {
        CompoundTag data = bandit.getPersistentData();
        data.putBoolean("ixnetix_bandit_stored_broom", true);
        data.putUUID("ixnetix_bandit_broom_entity_uuid", broom.getUUID());
        broom.getPersistentData().putUUID("ixnetix_bandit_broom_owner", bandit.getUUID());
        // Called for its side effect, which fixes the broom style the first time a broom is
        // remembered.
        broomStyle(bandit);
    }

    private static void storeBroom(ServerLevel level, BroomEntityEntity broom, Monster bandit, Vec3 broomDestination) {
        CompoundTag data = bandit.getPersistentData();
        double feetY = broomDestination.y - 0.52D;
        // The bandit dismounts before being placed, so setPos is not undone by the vehicle.
        bandit.stopRiding();
        bandit.setPos(broomDestination.x, feetY, broomDestination.z);
        bandit.setDeltaMovement(Vec3.ZERO);
        bandit.fallDistance = 0.0F;
        bandit.getNavigation().stop();
        broom.setDeltaMovement(Vec3.ZERO);
        broom.getPersistentData().remove("ixnetix_bandit_broom_owner");
        broom.discard();
        // The stored flag stays true after the entity is discarded, so the broom can be given back
        // later.
        data.putBoolean("ixnetix_bandit_stored_broom", true);
        data.remove("ixnetix_bandit_broom_entity_uuid");
        // Blocks another takeoff or landing decision for 100 ticks.
        data.putLong("ixnetix_bandit_broom_decision_until", level.getGameTime() + 100L);
        clearBroomFlightState(data);
        clearReachabilityCache(data);
        setBroomHome(level, bandit, bandit.getX(), bandit.getZ());
        scheduleNextRecreationalFlight(level, bandit);
        level.sendParticles(attributeDust(attribute(bandit), 0.8F), bandit.getX(), bandit.getY() + 0.55D, bandit.getZ(), 7, 0.32D, 0.28D, 0.32D, 0.025D);
        level.playSound(null, bandit.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.HOSTILE, 0.8F, 1.25F);
    }

    private static Vec3 activeBroomEscape(ServerLevel level, BroomEntityEntity broom, Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        long now = level.getGameTime();
        // A missing key reads as 0, which counts as expired and clears any leftover escape data.
        if (now >= data.getLong("ixnetix_bandit_broom_escape_until")) {
            clearBroomEscape(data);
            return null;
        }
        Vec3 destination = new Vec3(data.getDouble("ixnetix_bandit_broom_escape_x"), data.getDouble("ixnetix_bandit_broom_escape_y"), data.getDouble("ixnetix_bandit_broom_escape_z"));
        // 2.25 = 1.5², so the escape ends within 1.5 blocks of its destination.
        if (broom.position().distanceToSqr(destination) <= 2.25D) {
            clearBroomEscape(data);
            return null;
        }
        return destination;
    }

    private static void updateBroomStuck(ServerLevel level, BroomEntityEntity broom, Monster bandit, Vec3 desired, Vec3 beforeMove, Vec3 wantedVelocity, boolean blocked, double lowerLimit, double upperLimit, boolean landing) {
        CompoundTag data = bandit.getPersistentData();
        double movedSquared = broom.position().distanceToSqr(beforeMove);
        // Counts as trying only when the target is over 2.5 blocks away (6.25 = 2.5²) and the
        // wanted speed is above 0.08 (0.0064 = 0.08²). Moving under 0.025 blocks this tick counts
        // as no progress.
        boolean tryingToMove = desired.distanceToSqr(beforeMove) > 6.25D && wantedVelocity.lengthSqr() > 0.0064D;
        int stuckTicks = data.getInt("ixnetix_bandit_broom_stuck_ticks");
        if (tryingToMove && (blocked || movedSquared < 0.0006250000000000001D)) {
            // A collision weighs three times as much as a slow tick. Four blocked ticks, or twelve
            // slow ones, reach the threshold of 12. Each free tick removes 2.
            stuckTicks += blocked ? 3 : 1;
        } else {
            stuckTicks = Math.max(0, stuckTicks - 2);
        }
        if (stuckTicks < 12) {
            data.putInt("ixnetix_bandit_broom_stuck_ticks", stuckTicks);
            return;
        }
        data.putInt("ixnetix_bandit_broom_stuck_ticks", 0);
        // While landing, a stuck broom picks a new landing spot under its current position instead
        // of starting an escape.
        if (landing) {
            setBroomLandingDestination(level, bandit, broom);
            return;
        }
        beginBroomEscape(level, broom, bandit, lowerLimit, upperLimit);
    }

}
