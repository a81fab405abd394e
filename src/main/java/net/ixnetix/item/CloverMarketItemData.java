/*
 * Sends the market's roll, ensure-rolled and encoded-apply requests to the handler for the stack's
 * kind: accessory, wand, broom or booth item.
 */
package net.ixnetix.item;

import java.util.Random;

import net.ixnetix.booth.EiliaBoothData;
import net.minecraft.world.item.ItemStack;

public final class CloverMarketItemData {
	private CloverMarketItemData() {
	}

	public static boolean supportsRoll(ItemStack stack) {
		return CloverRingData.isAccessory(stack) || CloverWandData.isWand(stack) || CloverBroomData.isBroom(stack)
				|| EiliaBoothData.matches(stack);
	}

	/**
	 * Checks run booth, accessory, wand, broom, and the first match wins; a stack that matches
	 * none gives an empty string.
	 */
	public static String roll(ItemStack stack, int rarity, Random random) {
		if (EiliaBoothData.matches(stack))
			return EiliaBoothData.roll(stack, rarity, random);
		if (CloverRingData.isAccessory(stack))
			return CloverRingData.roll(stack, rarity, random);
		if (CloverWandData.isWand(stack))
			return CloverWandData.roll(stack, rarity, random);
		if (CloverBroomData.isBroom(stack))
			return CloverBroomData.roll(stack, rarity, random);
		return "";
	}

	/**
	 * Booth items are not handled here, and the accessory path is not given the fallback rarity.
	 */
	public static void ensureRolled(ItemStack stack, int fallbackRarity, Random random) {
		if (CloverRingData.isAccessory(stack))
			CloverRingData.ensureRolled(stack, random);
		else if (CloverWandData.isWand(stack))
			CloverWandData.ensureRolled(stack, fallbackRarity, random);
		else if (CloverBroomData.isBroom(stack))
			CloverBroomData.ensureRolled(stack, fallbackRarity, random);
	}

	public static void applyEncoded(ItemStack stack, String encoded) {
		// All four are called. The broom and booth handlers ignore stacks that are not theirs.
		CloverRingData.applyEncoded(stack, encoded);
		CloverWandData.applyEncoded(stack, encoded);
		CloverBroomData.applyEncoded(stack, encoded);
		EiliaBoothData.applyEncoded(stack, encoded);
	}
}
