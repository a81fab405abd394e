/*
 * NeoForge event handlers that veto spawns. placement and check both fail natural and
 * chunk-generation spawns of late-arc ixnetix characters and of anything inside the overworld
 * royal capital; placement also covers patrol spawns. check further keeps Gadjah inside its
 * training heart with no other Gadjah within 96 blocks, and limits bandits and magic knights
 * through patrolRoom. finalizeSpawn cancels ambient spawns that finalize inside the capital.
 */
package net.ixnetix.entity;

import java.util.List;

import net.ixnetix.progression.GadjahTraining;
import net.ixnetix.worldgen.CloverRoyalCapital;
import net.ixnetix.worldgen.CloverWitchesForestRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/** Natural spawn rules for late-arc characters, the royal capital, Gadjah and patrols. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverNaturalPopulation {
    /**
     * Bandits and magic knights are the patrol mobs counted against the limits in patrolRoom.
     */
    public static boolean patrol(Entity entity) {
        return entity instanceof BanditEntity || entity instanceof MagicKnightEntity;
    }

    /**
     * Local limits come first: 8 living patrol mobs within 128 blocks, or 5 of the requested type,
     * block the spawn. A level-wide cap follows: 12 per non-spectator player, so with two players
     * the spawn is refused once 24 living patrol mobs exist.
     */
    public static boolean patrolRoom(ServerLevel level, BlockPos pos, EntityType<?> type) {
        List<Mob> nearby = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(128.0),
                entity -> entity.isAlive() && patrol(entity));
        if (nearby.size() >= 8 || nearby.stream().filter(entity -> entity.getType() == type).count() >= 5L) {
            return false;
        }

        // max keeps the cap at 12 when no non-spectator players are present.
        int players = Math.max(1, (int) level.players().stream().filter(player -> !player.isSpectator()).count());
        int cap = 12 * players;
        int count = 0;
        // Walks every entity in the level but returns as soon as the count reaches the cap.
        for (Entity entity : level.getAllEntities()) {
            if (entity.isAlive() && patrol(entity) && ++count >= cap) {
                return false;
            }
        }
        return true;
    }

    private static boolean capital(ServerLevelAccessor level, BlockPos pos) {
        // The capital rule applies only in the overworld.
        return level.getLevel().dimension() == Level.OVERWORLD
                && CloverRoyalCapital.suppressesNaturalSpawns(pos.getX(), pos.getZ());
    }

    private static boolean lateArc(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Matches only ixnetix ids ending in _spade_raid or _final_arc, which mirrors the late-arc
        // test in CloverCharacterSpawning.
        return id.getNamespace().equals("ixnetix")
                && (id.getPath().endsWith("_spade_raid") || id.getPath().endsWith("_final_arc"));
    }

    /** Denies natural, chunk-generation and patrol placement of late-arc characters and of spawns in the capital. */
    @SubscribeEvent
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        MobSpawnType reason = event.getSpawnType();
        if ((reason == MobSpawnType.NATURAL
                || reason == MobSpawnType.CHUNK_GENERATION
                || reason == MobSpawnType.PATROL)
                && (lateArc(event.getEntityType()) || capital(event.getLevel(), event.getPos()))) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    /** Cancels ambient spawns that finalize inside the capital. */
    @SubscribeEvent
    public static void finalizeSpawn(FinalizeSpawnEvent event) {
        // Tests the entity's own block position at finalize time, which can catch ambient spawns
        // that the placement check did not cover.
        if (CloverWitchesForestRules.ambientSpawn(event.getEntity(), event.getSpawnType())
                && capital(event.getLevel(), event.getEntity().blockPosition())) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * Leaves every reason other than natural and chunk generation alone, then applies the late-arc
     * and capital rule, the Gadjah rule and the patrol limits in that order, stopping at the first
     * failure.
     */
    @SubscribeEvent
    public static void check(MobSpawnEvent.PositionCheck event) {
        MobSpawnType reason = event.getSpawnType();
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) {
            return;
        }
        Mob mob = event.getEntity();
        ServerLevelAccessor world = event.getLevel();
        if (lateArc(mob.getType()) || capital(world, mob.blockPosition())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            return;
        }
        // Gadjah fails outside the training heart, or when a living Gadjah already lies within 96
        // blocks of its bounding box.
        if (mob instanceof GadjahEntity
                && (!GadjahTraining.inHeart(world.getLevel(), mob.blockPosition())
                || !world.getLevel().getEntitiesOfClass(GadjahEntity.class, mob.getBoundingBox().inflate(96.0), Entity::isAlive).isEmpty())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            return;
        }
        // Counts patrol mobs around the mob's own block position and by its own type.
        if (patrol(mob) && !patrolRoom(world.getLevel(), mob.blockPosition(), mob.getType())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }
}
