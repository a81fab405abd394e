/*
 * Counts how many of the 11 distinct magic stones a player carries in main inventory or offhand,
 * and scales damage and max-mana bonuses by that count.
 */
package net.ixnetix.progression;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CloverMagicStoneData {
    /**
     * Equals the length of the array built by stoneItems.
     */
    public static final int STONE_COUNT = 11;
    public static final int REGEN_BONUS_PERCENT_PER_STONE = 10;
    public static final int DAMAGE_BONUS_PERCENT_PER_STONE = 5;
    public static final int MAX_MANA_BONUS_PER_STONE = 200;

    private CloverMagicStoneData() {}

    public static int carriedStoneCount(Player player) {
        if (player == null) return 0;
        int count = 0;
        // Each stone type counts once however many copies are carried, so the count runs from 0 to
        // 11; a null player counts 0.
        for (Item stone : stoneItems()) if (hasItem(player, stone)) count++;
        return count;
    }

    public static int magicDamageBonusPercent(Player player) {
        // Example: three different stones give 15 percent here and 600 from maxManaBonus.
        return carriedStoneCount(player) * DAMAGE_BONUS_PERCENT_PER_STONE;
    }

    public static int maxManaBonus(Player player) {
        return carriedStoneCount(player) * MAX_MANA_BONUS_PER_STONE;
    }

    /**
     * Looks at the main inventory list and the offhand only; armor slots are not checked.
     */
    private static boolean hasItem(Player player, Item item) {
        for (ItemStack stack : player.getInventory().items) if (stack.is(item)) return true;
        for (ItemStack stack : player.getInventory().offhand) if (stack.is(item)) return true;
        return false;
    }

    /**
     * Position in stoneItems order, or -1 for an item that is not a stone.
     */
    public static int stoneIndex(Item item) {
        Item[] stones = stoneItems();
        for (int index = 0; index < stones.length; index++) if (stones[index] == item) return index;
        return -1;
    }

    /**
     * Builds a fresh array on each call; the order here defines stoneIndex.
     */
    private static Item[] stoneItems() {
        return new Item[] {
                IxnetixModItems.WHITE_MAGIC_STONE.get(),
                IxnetixModItems.GREEN_MAGIC_STONE.get(),
                IxnetixModItems.YELLOW_MAGIC_STONE.get(),
                IxnetixModItems.RED_MAGIC_STONE.get(),
                IxnetixModItems.ORANGE_MAGIC_STONE.get(),
                IxnetixModItems.CYAN_MAGIC_STONE.get(),
                IxnetixModItems.BLUE_MAGIC_STONE.get(),
                IxnetixModItems.PINK_MAGIC_STONE.get(),
                IxnetixModItems.MAGENTA_MAGIC_STONE.get(),
                IxnetixModItems.LAVENDER_MAGIC_STONE.get(),
                IxnetixModItems.GREY_MAGIC_STONE.get()
        };
    }
}
