/*
 * Routes a spell use to the handler for the entity's current magic type, passing the world and
 * position through unchanged. "anti_magic" goes to AstaUseSpellProcedure and "dark" goes to
 * YamiUseSpellProcedure. Any other value does nothing.
 */
package net.ixnetix.procedures;

import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class UseSpellProcedureProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A player that CloverBlackHoleServerHandler reports as frozen casts nothing; entities
		// that are not players skip this check.
		if (entity instanceof Player player && CloverBlackHoleServerHandler.isFrozen(player))
			return;
		if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentmagic.equals("anti_magic")) {
			AstaUseSpellProcedure.execute(world, x, y, z, entity);
		} else if ((entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentmagic.equals("dark")) {
			YamiUseSpellProcedure.execute(world, x, y, z, entity);
		}
	}
}
