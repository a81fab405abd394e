// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    private static DataComponentType<ItemEnchantments> componentFor(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(componentFor(stack), ItemEnchantments.EMPTY);
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
        DataComponentType<ItemEnchantments> type = componentFor(stack);
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        updater.accept(mutable);
        ItemEnchantments result = mutable.toImmutable();
        if (result.isEmpty()) stack.remove(type);
        else stack.set(type, result);
        return result;
    }

    /**
     * Picks enchantments from the offered ones for an item at an enchanting cost: one pick, and a further pick
     * with falling odds, each at a level that grows with the cost and stays within the enchantment's range.
     */
    public static List<EnchantmentInstance> selectEnchantment(RandomSource random, ItemStack stack, int cost, Stream<Holder<Enchantment>> offered) {
        List<Holder<Enchantment>> pool = new ArrayList<>(offered.toList());
        List<EnchantmentInstance> picked = new ArrayList<>();
        int rolls = cost;
        while (!pool.isEmpty()) {
            Holder<Enchantment> e = pool.remove(random.nextInt(pool.size()));
            int max = Math.max(1, e.value().getMaxLevel());
            picked.add(new EnchantmentInstance(e, Math.max(1, Math.min(max, 1 + cost * max / 30))));
            pool.removeIf(other -> !Enchantment.areCompatible(e, other));
            if (random.nextInt(50) > rolls) break;
            rolls /= 2;
        }
        return picked;
    }

    /** Protection that enchantments on the entity's gear give against the damage; none are defined here. */
    public static float getDamageProtection(ServerLevel level, LivingEntity entity, DamageSource source) {
        return 0.0F;
    }
}
