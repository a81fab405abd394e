// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * A loot table as plain data: pools, each rolled a number of times (plus its bonus rolls times the
 * luck), each roll picking one weighted entry. Read from a data pack's JSON by fromJson: item and
 * empty entries, constant or uniform roll counts, and the set_count function.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(0, List.of());
    private final List<Pool> pools;
    private ResourceLocation lootTableId;

    public LootTable(int rolls, List<Entry> entries) {
        this(List.of(new Pool(rolls, rolls, 0.0F, entries)));
    }

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    public void setLootTableId(ResourceLocation id) {
        if (lootTableId != null) throw new IllegalStateException("Attempted to rename loot table from '" + lootTableId + "' to '" + id + "'");
        this.lootTableId = id;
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
        for (Pool pool : pools) pool.roll(context, output);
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

    /** Rolls the table into a container: each stack goes into a random empty slot; what finds no slot is lost. */
    public void fill(Container container, LootParams params, long seed) {
        LootContext context = new LootContext.Builder(params).withOptionalRandomSeed(seed).create(Optional.empty());
        ObjectArrayList<ItemStack> items = getRandomItems(context);
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) if (container.getItem(slot).isEmpty()) empty.add(slot);
        RandomSource random = context.getRandom();
        for (int i = empty.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Integer swap = empty.get(i);
            empty.set(i, empty.get(j));
            empty.set(j, swap);
        }
        for (ItemStack stack : items) {
            if (empty.isEmpty()) break;
            if (!stack.isEmpty()) container.setItem(empty.remove(empty.size() - 1), stack);
        }
    }

    /** Reads a loot table from its data file; entries naming an unknown item are left out. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement element : json.getAsJsonArray("pools")) {
            JsonObject pool = element.getAsJsonObject();
            int[] rolls = range(pool.get("rolls"));
            float bonus = pool.has("bonus_rolls") ? pool.get("bonus_rolls").getAsFloat() : 0.0F;
            List<Entry> entries = new ArrayList<>();
            JsonArray list = pool.has("entries") ? pool.getAsJsonArray("entries") : new JsonArray();
            for (JsonElement e : list) {
                JsonObject entry = e.getAsJsonObject();
                String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                if (type.equals("minecraft:empty")) {
                    entries.add(new Entry(ItemStack.EMPTY, weight));
                    continue;
                }
                if (!type.equals("minecraft:item")) continue;
                ResourceLocation id = ResourceLocation.parse(entry.get("name").getAsString());
                if (!BuiltInRegistries.ITEM.containsKey(id)) continue;
                int[] count = {1, 1};
                if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject function = f.getAsJsonObject();
                    if (function.get("function").getAsString().equals("minecraft:set_count")) count = range(function.get("count"));
                }
                entries.add(new Entry(new ItemStack(BuiltInRegistries.ITEM.get(id)), weight, count[0], count[1]));
            }
            pools.add(new Pool(rolls[0], rolls[1], bonus, entries));
        }
        return new LootTable(pools);
    }

    /** A number provider as [min, max]: a plain number, {"type": "minecraft:constant", "value"} or {"type": "minecraft:uniform", "min", "max"}. */
    private static int[] range(JsonElement element) {
        if (element == null) return new int[] {1, 1};
        if (element.isJsonPrimitive()) {
            int value = (int) element.getAsFloat();
            return new int[] {value, value};
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("value")) {
            int value = (int) object.get("value").getAsFloat();
            return new int[] {value, value};
        }
        return new int[] {(int) object.get("min").getAsFloat(), (int) object.get("max").getAsFloat()};
    }

    /** One pool: between minRolls and maxRolls rolls, plus floor(bonusRolls * luck). */
    public record Pool(int minRolls, int maxRolls, float bonusRolls, List<Entry> entries) {
        void roll(LootContext context, Consumer<ItemStack> output) {
            int total = entries.stream().mapToInt(Entry::weight).sum();
            if (total <= 0) return;
            RandomSource random = context.getRandom();
            int rolls = (minRolls >= maxRolls ? minRolls : random.nextIntBetweenInclusive(minRolls, maxRolls))
                    + Mth.floor(bonusRolls * context.getLuck());
            for (int roll = 0; roll < rolls; roll++) {
                int pick = random.nextInt(total);
                for (Entry e : entries) {
                    pick -= e.weight();
                    if (pick < 0) {
                        if (!e.stack().isEmpty()) {
                            int count = e.minCount() >= e.maxCount() ? e.minCount() : random.nextIntBetweenInclusive(e.minCount(), e.maxCount());
                            if (count > 0) output.accept(e.stack().copyWithCount(count));
                        }
                        break;
                    }
                }
            }
        }
    }

    /** One possible result of a roll, how often it comes up relative to the others, and how many it gives. */
    public record Entry(ItemStack stack, int weight, int minCount, int maxCount) {
        public Entry(ItemStack stack, int weight) {
            this(stack, weight, stack.getCount(), stack.getCount());
        }
    }
}
