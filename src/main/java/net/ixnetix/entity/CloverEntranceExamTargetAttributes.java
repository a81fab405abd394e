/*
 * Registers the entrance exam target's attributes on the mod event bus, pairing its registered
 * entity type with EntranceExamTargetEntity.createAttributes().
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverEntranceExamTargetAttributes {
	/**
	 * The private constructor keeps this a holder for the static event handler.
	 */
	private CloverEntranceExamTargetAttributes() {
	}

	@SubscribeEvent
	public static void register(EntityAttributeCreationEvent event) {
		event.put(IxnetixModEntities.ENTRANCE_EXAM_TARGET.get(), EntranceExamTargetEntity.createAttributes().build());
	}
}
