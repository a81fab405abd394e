/*
 * Handles use of the Crazy Cyclone item on the server. If the player already owns a cyclone within
 * 128 blocks, they remount it when it is close; otherwise they get a message. With no owned
 * cyclone, a new one is spawned just ahead of them, turned to their facing, owned by them and
 * mounted, and one Crazy Cyclone item is taken from the inventory.
 */
package net.ixnetix.procedures;

import net.ixnetix.entity.CrazyCycloneEntityEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CrazyCycloneRightclickedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player) || !(world instanceof ServerLevel serverLevel)) {
			return;
		}

		CrazyCycloneEntityEntity existing = findOwnedCyclone(serverLevel, player);
		if (existing != null) {
			// 64 is a squared distance, so remounting needs the cyclone within 8 blocks.
			if (existing.distanceToSqr(player) < 64)
				player.startRiding(existing, true);
			else
				player.displayClientMessage(Component.literal("Your Crazy Cyclone is already out"), true);
			return;
		}

		Vec3 look = player.getLookAngle();
		// The spawn point is offset 1.5 blocks along the horizontal look direction and 0.2 up.
		// Facing +x from x=10.3 gives 11.8, which falls in block 11.
		BlockPos spawnPos = BlockPos.containing(x + look.x * 1.5, y + 0.2, z + look.z * 1.5);
		Entity spawned = IxnetixModEntities.CRAZY_CYCLONE_ENTITY.get().spawn(
				serverLevel, spawnPos, MobSpawnType.MOB_SUMMONED);
		if (spawned instanceof CrazyCycloneEntityEntity cyclone) {
			cyclone.setYRot(player.getYRot());
			// The pitch is scaled to 35%, so looking 40 degrees down tilts the cyclone 14 degrees.
			cyclone.setXRot(player.getXRot() * 0.35F);
			cyclone.setOwner(player);
			player.startRiding(cyclone, true);

			ItemStack itemToRemove = new ItemStack(IxnetixModItems.CRAZY_CYCLONE.get());
			// At most one matching item is removed, and only the item type is compared.
			player.getInventory().clearOrCountMatchingItems(
					p -> itemToRemove.getItem() == p.getItem(), 1, player.inventoryMenu.getCraftSlots());
		}
	}

	private static CrazyCycloneEntityEntity findOwnedCyclone(ServerLevel level, Player player) {
		// The box grows 128 blocks in every direction, which bounds how far an owned cyclone is
		// found.
		AABB searchBox = player.getBoundingBox().inflate(128);
		return level.getEntitiesOfClass(CrazyCycloneEntityEntity.class, searchBox,
				cyclone -> cyclone.isOwnedBy(player)).stream().findFirst().orElse(null);
	}
}
