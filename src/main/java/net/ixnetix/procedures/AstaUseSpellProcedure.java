/*
 * Reacts to a cast request by branching on the player's currentspell name. The two Infinite Slash
 * names and Black Slash spawn a slash entity at the given position, and Black Hurricane hands off
 * to CloverBlackHurricaneServerHandler. The four Demon weapon names set a cooldown of 100 in the
 * player's attached variables. Black Meteorite and any unmatched name fall through with no effect.
 */
package net.ixnetix.procedures;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.network.CloverBlackHurricaneServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class AstaUseSpellProcedure {
	/**
	 * The entity must carry PLAYER_VARIABLES; a null entity returns at once.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		boolean grimoirepull = false;
		ItemStack grimoirepullitem = ItemStack.EMPTY;
		// Matching is exact and case-sensitive, so a name that differs in spacing or case falls
		// through to no action.
		if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Infinite Slash Equinox") || (entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Infinite Slash")) {
			// Entities are spawned only on a ServerLevel; on a client level this branch does
			// nothing.
			if (world instanceof ServerLevel) {
				(IxnetixModEntities.DIMENSION_SLASH.get()).spawn((ServerLevel) world, BlockPos.containing(x, y, z), MobSpawnType.MOB_SUMMONED);
			}
		} else if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Black Slash")) {
			if (world instanceof ServerLevel) {
				(IxnetixModEntities.LIGHTLESS_SLASH.get()).spawn((ServerLevel) world, BlockPos.containing(x, y, z), MobSpawnType.MOB_SUMMONED);
			}
		} else if (!(entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Black Meteorite")) {
			if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Black Hurricane")) {
				// The hurricane handler needs a ServerPlayer, so other entity types do nothing for
				// this spell.
				if (entity instanceof ServerPlayer serverPlayer) {
					CloverBlackHurricaneServerHandler.cast(serverPlayer);
				}
			} else if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Demon Slayer")) {
				grimoirepull = true;
				grimoirepullitem = (new ItemStack(IxnetixModItems.DEMON_SLAYER.get())).copy();
				{
					// Fetches the attachment again, writes a cooldown of 100.0 and then calls
					// markSyncDirty so the new value is flagged for synchronisation; the same
					// block repeats in each Demon branch.
					IxnetixModVariables.PlayerVariables _vars = entity.getData(IxnetixModVariables.PLAYER_VARIABLES);
					_vars.cooldown = 100.0;
					_vars.markSyncDirty();
				}
			} else if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Demon Dweller")) {
				grimoirepull = true;
				grimoirepullitem = (new ItemStack(IxnetixModItems.DEMON_DWELLER.get())).copy();
				{
					IxnetixModVariables.PlayerVariables _vars = entity.getData(IxnetixModVariables.PLAYER_VARIABLES);
					_vars.cooldown = 100.0;
					_vars.markSyncDirty();
				}
			} else if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Demon Destroyer")) {
				grimoirepull = true;
				grimoirepullitem = (new ItemStack(IxnetixModItems.DEMON_DESTROYER.get())).copy();
				{
					IxnetixModVariables.PlayerVariables _vars = entity.getData(IxnetixModVariables.PLAYER_VARIABLES);
					_vars.cooldown = 100.0;
					_vars.markSyncDirty();
				}
			} else if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell.equals("Demon Slasher Katana")) {
				grimoirepull = true;
				grimoirepullitem = (new ItemStack(IxnetixModItems.DEMON_SLASHER.get())).copy();
				{
					IxnetixModVariables.PlayerVariables _vars = entity.getData(IxnetixModVariables.PLAYER_VARIABLES);
					_vars.cooldown = 100.0;
					_vars.markSyncDirty();
				}
			}
		}
	}
}
