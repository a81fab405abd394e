/*
 * Spawn rule for Yuno variants: isYuno accepts instances of any of six entity classes, and check
 * passes that test to the shared character spawn check.
 */
package net.ixnetix.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;

public final class CloverYunoSpawning {
	private CloverYunoSpawning() {
	}

	public static boolean isYuno(Entity entity) {
		return entity instanceof YunoGrinberryallEntity || entity instanceof YunoRoyalKnightEntity
				|| entity instanceof YunoElfReincarnationEntity || entity instanceof YunoDarkTriadEntity
				|| entity instanceof YunoSpadeRaidEntity || entity instanceof YunoFinalArcEntity;
	}

	public static boolean check(EntityType<? extends Mob> type, ServerLevelAccessor world, MobSpawnType reason,
			BlockPos pos, RandomSource random) {
		return CloverCharacterSpawning.check(type, world, reason, pos, random, CloverYunoSpawning::isYuno);
	}
}
