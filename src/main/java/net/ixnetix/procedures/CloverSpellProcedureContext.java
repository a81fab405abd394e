/*
 * Holds a one-shot request, per thread, for an item to pull from a grimoire during spell use.
 * Callers clear it when a spell starts, may record a request, and then consume it once.
 */
package net.ixnetix.procedures;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class CloverSpellProcedureContext {
	private static final ThreadLocal<ItemStack> REQUESTED_GRIMOIRE_PULL_ITEM = new ThreadLocal<>();

	private CloverSpellProcedureContext() {
	}

	public static void beginSpellUse() {
		REQUESTED_GRIMOIRE_PULL_ITEM.remove();
	}

	public static void requestGrimoirePull(Entity entity, ItemStack stack) {
		if (entity == null || stack == null || stack.isEmpty())
			return;
		REQUESTED_GRIMOIRE_PULL_ITEM.set(stack.copy());
	}

	public static Optional<ItemStack> consumeGrimoirePullItem() {
		ItemStack stack = REQUESTED_GRIMOIRE_PULL_ITEM.get();
		// The request is removed before the checks, so it is never seen twice, even when it is
		// empty.
		REQUESTED_GRIMOIRE_PULL_ITEM.remove();
		if (stack == null || stack.isEmpty())
			return Optional.empty();
		return Optional.of(stack.copy());
	}
}
