/*
 * Spawn predicates for character mobs. check applies its rules in layers: the base mob rules
 * first, then any spawn reason other than natural or chunk generation passes outright and chunk
 * generation always fails. Natural spawns must then clear a dimension rule, a late-arc exclusion,
 * a night window, open sky, dim block light, a random roll scaled by rarityDivisor, and a
 * 128-block uniqueness test. summonedOnly is the stricter choice that refuses natural spawns
 * entirely.
 */
package net.ixnetix.entity;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

/** Spawn rules shared by Clover characters. */
public final class CloverCharacterSpawning {
    private CloverCharacterSpawning() {
    }

    /**
     * Maps the registry path to a multiplier for the roll range in check, so higher values mean
     * rarer spawns; unmatched ids return 1, and asta_final_arc returns 32.
     */
    public static int rarityDivisor(EntityType<?> type) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        if (id.equals("licht")
                || id.equals("licht_elf_reincarnation")
                || id.equals("lemiel_silvamillion")
                || id.equals("jester_garandros")) {
            return 4;
        }
        if (id.equals("fuegoleon_elf_reincarnation") || id.equals("leopold_heart_kingdom")) {
            return 4;
        }
        // Suffixes are tested in order and the first match wins.
        if (id.startsWith("asta_") || id.startsWith("yuno_")) {
            if (id.endsWith("final_arc")) {
                return 32;
            }
            if (id.endsWith("spade_raid")) {
                return 16;
            }
            if (id.endsWith("dark_triad")) {
                return 8;
            }
            if (id.endsWith("elf_reincarnation")) {
                return 4;
            }
            if (id.endsWith("witch_forest") || id.endsWith("royal_knight")) {
                return 2;
            }
        }
        return 1;
    }

    /** Allows every spawn reason except natural and chunk-generation spawns. */
    public static boolean summonedOnly(EntityType<? extends Mob> type, ServerLevelAccessor world,
                                       MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Non-natural reasons still have to pass the base mob spawn rules.
        return reason != MobSpawnType.NATURAL
                && reason != MobSpawnType.CHUNK_GENERATION
                && Mob.checkMobSpawnRules(type, world, reason, pos, random);
    }

    public static boolean check(EntityType<? extends Mob> type, ServerLevelAccessor world,
                                MobSpawnType reason, BlockPos pos, RandomSource random,
                                Predicate<Entity> sameCharacter) {
        if (!Mob.checkMobSpawnRules(type, world, reason, pos, random)) {
            return false;
        }
        // Any other reason, such as spawn eggs, spawners or commands, succeeds here before the
        // natural-only filters run.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) {
            return true;
        }
        // Chunk-generation placement is always refused, so only NATURAL reaches the filters below.
        if (reason == MobSpawnType.CHUNK_GENERATION) {
            return false;
        }

        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        // These four characters spawn naturally only in the overworld.
        if ((id.equals("licht")
                || id.equals("licht_elf_reincarnation")
                || id.equals("lemiel_silvamillion")
                || id.equals("jester_garandros"))
                && world.getLevel().dimension() != Level.OVERWORLD) {
            return false;
        }
        // Late-arc variants never spawn naturally; the asta_ and yuno_ clause adds their
        // dark_triad ids, because the other suffixes are already caught by the first two tests.
        if (id.endsWith("_spade_raid")
                || id.endsWith("_final_arc")
                || ((id.startsWith("asta_") || id.startsWith("yuno_"))
                && (id.endsWith("dark_triad")
                || id.endsWith("spade_raid")
                || id.endsWith("final_arc")))) {
            return false;
        }

        // floorMod keeps the time of day in 0 to 23999 however many days have passed.
        long time = Math.floorMod(world.getLevel().getDayTime(), 24_000L);
        // Passes only during ticks 13000 to 22999 of the day, in a dimension with skylight, on a
        // block open to the sky with block light of 7 or less.
        if (!world.dimensionType().hasSkyLight()
                || time < 13_000L
                || time >= 23_000L
                || !world.canSeeSky(pos)
                || world.getBrightness(LightLayer.BLOCK, pos) > 7) {
            return false;
        }

        // A one-in-N chance per spawn check, scaled by the character's rarity.
        int attemptsPerEncounter = switch (id) {
            case "yami", "vanessa_enoteca", "magna_swing", "jack_the_ripper" -> 3;
            default -> 5;
        };
        // The roll is one in attempts times rarity: yami gets 1 in 3, licht 1 in 20 (5 times 4),
        // and asta_royal_knight 1 in 10 (5 times 2).
        if (random.nextInt(attemptsPerEncounter * rarityDivisor(type)) != 0) {
            return false;
        }
        // Finally refuses the spawn if any living mob matching sameCharacter is within 128 blocks,
        // so each area holds at most one of that character.
        return world.getLevel()
                .getEntitiesOfClass(Mob.class, new AABB(pos).inflate(128.0),
                        entity -> entity.isAlive() && sameCharacter.test(entity))
                .isEmpty();
    }
}
