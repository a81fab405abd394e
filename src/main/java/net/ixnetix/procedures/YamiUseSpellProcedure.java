package net.ixnetix.procedures;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.IxnetixModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

public class YamiUseSpellProcedure {
	/**
	 * Spawns the spell body of the dark spell named by the exact, case-sensitive currentspell
	 * string. Each body takes the spawn context its spell prepared before this runs. Dark spells
	 * that have their own handler (Iai Slash, the blunt strikes, Black Cocoon, Dark Binding, Black
	 * Moon) spawn nothing here.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// On the client the world is not a ServerLevel, so spell bodies are spawned only on the
		// server.
		if (!(world instanceof ServerLevel level))
			return;
		String spell = (entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).currentspell;
		EntityType<?> body;
		int count = 1;
		switch (spell) {
			case "Dark Cloaked Dimension Slash", "Dark Cloaked Dimension Slash: Equinox" -> body = IxnetixModEntities.DIMENSION_SLASH.get();
			case "Dark Cloaked Lightless Slash" -> body = IxnetixModEntities.LIGHTLESS_SLASH.get();
			case "Dark Cloaked Lightless Blade Storm" -> {
				// The storm prepares nine slash configs; each spawned slash takes the next one.
				body = IxnetixModEntities.LIGHTLESS_SLASH.get();
				count = 9;
			}
			case "Death Thrust" -> body = IxnetixModEntities.DEATH_THRUST.get();
			case "Dark Cloaked Black Blade", "Dark Cloaked Deep Black Blade" -> body = IxnetixModEntities.BLACK_BLADE.get();
			case "Black Hole" -> body = IxnetixModEntities.BLACK_HOLE.get();
			default -> {
				return;
			}
		}
		for (int i = 0; i < count; i++) {
			body.spawn(level, BlockPos.containing(x, y, z), MobSpawnType.MOB_SUMMONED);
		}
	}
}
