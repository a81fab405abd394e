// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * A loot table as plain data: a number of rolls, each picking one weighted entry. No table data is
 * loaded from files by the stand-in; code builds the tables it needs.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(0, List.of());
    private final int rolls;
    private final List<Entry> entries;
    private ResourceLocation lootTableId;

    public LootTable(int rolls, List<Entry> entries) {
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
    }

    public void setLootTableId(ResourceLocation id) {
        if (lootTableId != null) throw new IllegalStateException("Attempted to rename loot table from '" + lootTableId + "' to '" + id + "'");
        this.lootTableId = id;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    /** Splits stacks larger than their item allows into several. */
    public static Consumer<ItemStack> createStackSplitter(ServerLevel level, Consumer<ItemStack> output) {
        return stack -> {
            if (stack.getCount() < stack.getMaxStackSize()) output.accept(stack);
            else {
                int left = stack.getCount();
                while (left > 0) {
                    ItemStack part = stack.copyWithCount(Math.min(stack.getMaxStackSize(), left));
                    left -= part.getCount();
                    output.accept(part);
                }
            }
        };
    }

    /** The rolls of this table, without the global loot modifiers. */
    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        int total = entries.stream().mapToInt(Entry::weight).sum();
        if (total <= 0) return;
        for (int roll = 0; roll < rolls; roll++) {
            int pick = context.getRandom().nextInt(total);
            for (Entry e : entries) {
                pick -= e.weight();
                if (pick < 0) {
                    output.accept(e.stack().copy());
                    break;
                }
            }
        }
    }

    /** The rolls of this table, then the global loot modifiers applied to them. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        context.setQueriedLootTableId(lootTableId);
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        getRandomItemsRaw(context, createStackSplitter(context.getLevel(), items::add));
        return CommonHooks.modifyLoot(lootTableId, items, context);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return getRandomItems(new LootContext.Builder(params).withOptionalRandomSeed(seed).create(Optional.empty()));
    }

    /** One possible result of a roll, and how often it comes up relative to the others. */
    public record Entry(ItemStack stack, int weight) {
    }
}
