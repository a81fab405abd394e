/*
 * A RadesSpiritoEntity variant that differs only in its fixed grimoire spell mask and in
 * registering its spawn rule under its own entity type through the inherited registerSpawn.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class RadesElfReincarnationEntity extends RadesSpiritoEntity {
	@Override
	public int grimoireSpellMask() { return 0x61; }

	public RadesElfReincarnationEntity(EntityType<? extends RadesElfReincarnationEntity> type, Level world) {
		super(type, world);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		registerSpawn(event, IxnetixModEntities.RADES_ELF_REINCARNATION.get());
	}
}
