/*
 * Handles using a broom item. It refuses inside the Clover dungeon until DungeonCollapse allows
 * brooms, and it refuses anti_magic players. Otherwise, on the server, it spawns a broom entity
 * ahead of the player, binds it to its owner and the lifetime tracker, mounts the player, and
 * consumes one item when the used stack is the broom item.
 */
package net.ixnetix.procedures;

import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.dungeon.DungeonCollapse;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.network.CloverBroomLifetime;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class BroomItemRightclickedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack usedStack) {
		if (entity == null) {
			return;
		}

		if (entity instanceof Player player) {
			if (player.level().dimension() == CloverDungeon.DIMENSION
					&& !DungeonCollapse.playerBroomAllowed(player)) {
				// Refusal messages go to the action bar and are sent only from the server side.
				if (!world.isClientSide()) {
					player.displayClientMessage(Component.literal(
							"Brooms can only be used here once the dungeon begins crumbling"), true);
				}
				return;
			}
			if ("anti_magic".equals(player.getData(IxnetixModVariables.PLAYER_VARIABLES).currentmagic)) {
				if (!world.isClientSide()) {
					player.displayClientMessage(Component.literal(
							"Anti-Magic users cannot pilot a broom"), true);
				}
				return;
			}
			if (world instanceof ServerLevel _level) {
				Vec3 look = player.getLookAngle();
				// The spawn point sits 1.2 blocks ahead horizontally and 0.2 up; for example, a
				// player at x=10 looking along +x (look.x=1) gives x=11.2, which rounds down to
				// block 11.
				BlockPos spawnPos = BlockPos.containing(
						x + look.x * 1.2,
						y + 0.2,
						z + look.z * 1.2);
				Entity entityToSpawn = IxnetixModEntities.BROOM_ENTITY.get()
						.spawn(_level, spawnPos, MobSpawnType.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.setYRot(player.getYRot());
					entityToSpawn.setXRot(player.getXRot() * 0.35f);
					if (entityToSpawn instanceof BroomEntityEntity broom) {
						// A one-count copy is stored before the shrink below, so the broom keeps
						// its own item even when the used stack empties.
						broom.setVehicleStack(usedStack.copyWithCount(1));
						broom.setOwner(player);
						if (player instanceof ServerPlayer sp) {
							CloverBroomLifetime.register(sp, broom);
						}
						player.startRiding(broom, true);
					}
				}
				if (usedStack.is(IxnetixModItems.BROOM_ITEM.get())) {
					usedStack.shrink(1);
				}
			}
			return;
		}
	}
}
