/*
 * Rerolls the queried loot table extra times according to luck, for ore blocks and for loot that
 * involves no block. doApply takes luck from a player found by luckPlayer, or from the context,
 * and turns it into a whole number of bonus rolls plus a chance of one more. Each roll appends its
 * items to the already generated list. The codec reads only the standard conditions.
 */
package net.ixnetix.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.ixnetix.init.IxnetixModLootModifiers;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/** Adds extra rolls of the queried loot table based on luck; the fractional part gives a chance of one more roll. */
public final class CloverLuckLootModifier extends LootModifier {
    /**
     * Serializes only the inherited conditions; the modifier has no tunable fields of its own.
     */
    public static final MapCodec<CloverLuckLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(IGlobalLootModifier.LOOT_CONDITIONS_CODEC.fieldOf("conditions")
            .forGetter(modifier -> modifier.conditions)).apply(instance, CloverLuckLootModifier::new));
    /**
     * Half a bonus roll per point of luck, so luck 4 gives 2 rolls.
     */
    private static final double BONUS_ROLLS_PER_100_PERCENT_LUCK = 0.5D;
    /**
     * Upper bound on bonus rolls, applied after flooring and before the fractional chance.
     */
    private static final int MAX_BONUS_ROLLS = 12;

    public CloverLuckLootModifier(final LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(final ObjectArrayList<ItemStack> generatedLoot, final LootContext context) {
        // Loot without a block state, such as mob or fishing loot, passes this check; block loot
        // is only boosted when the block carries the ores tag.
        final BlockState brokenBlock = context.getParamOrNull(LootContextParams.BLOCK_STATE);
        if (brokenBlock != null && !brokenBlock.is(Tags.Blocks.ORES)) {
            return generatedLoot;
        }

        final Player luckyPlayer = luckPlayer(context);
        // A found player's luck attribute takes precedence over the context's luck, and negative
        // luck is clamped to zero so it never removes rolls.
        final double luckPower = luckyPlayer == null
            ? Math.max(0.0D, context.getLuck())
            : Math.max(0.0D, luckyPlayer.getAttributeValue(Attributes.LUCK));
        final double rollPower = luckPower * BONUS_ROLLS_PER_100_PERCENT_LUCK;
        if (rollPower <= 0.0D) {
            return generatedLoot;
        }

        int bonusRolls = Math.min(MAX_BONUS_ROLLS, (int) Math.floor(rollPower));
        final double fractionalRoll = rollPower - Math.floor(rollPower);
        // At the cap no extra roll is attempted, so luck 25.5 (power 12.75) stays at 12.
        if (bonusRolls < MAX_BONUS_ROLLS && fractionalRoll > 0.0D
                && context.getRandom().nextDouble() < fractionalRoll) {
            bonusRolls++;
        }
        final ResourceLocation tableId = context.getQueriedLootTableId();
        final ResourceKey<LootTable> tableKey = ResourceKey.create(Registries.LOOT_TABLE, tableId);
        // Effectively final copy so the lambda below can read the roll count.
        final int rolls = bonusRolls;
        context.getResolver().get(Registries.LOOT_TABLE, tableKey).ifPresent(table -> {
            // An empty fishing result is first filled by one roll of the fish table, which happens
            // even when the roll count is zero.
            if (generatedLoot.isEmpty() && BuiltInLootTables.FISHING.location().equals(tableId)) {
                context.getResolver().get(Registries.LOOT_TABLE, BuiltInLootTables.FISHING_FISH).ifPresent(fish ->
                    fish.value().getRandomItemsRaw(context, LootTable.createStackSplitter(context.getLevel(), generatedLoot::add)));
            }
            for (int roll = 0; roll < rolls; roll++) {
                table.value().getRandomItemsRaw(context, LootTable.createStackSplitter(context.getLevel(), generatedLoot::add));
            }
        });
        return generatedLoot;
    }

    /**
     * Checks sources in a fixed order: last damaging player, the entity itself if a player, a
     * fishing hook's owner, then an attacking player; null if none applies.
     */
    private static Player luckPlayer(final LootContext context) {
        final Player lastDamagePlayer = context.getParamOrNull(LootContextParams.LAST_DAMAGE_PLAYER);
        if (lastDamagePlayer != null) {
            return lastDamagePlayer;
        }
        final Entity thisEntity = context.getParamOrNull(LootContextParams.THIS_ENTITY);
        if (thisEntity instanceof Player player) {
            return player;
        }
        if (thisEntity instanceof FishingHook fishingHook) {
            return fishingHook.getPlayerOwner();
        }
        final Entity attackingEntity = context.getParamOrNull(LootContextParams.ATTACKING_ENTITY);
        return attackingEntity instanceof Player attackingPlayer ? attackingPlayer : null;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return IxnetixModLootModifiers.LUCK_BONUS.get();
    }
}
