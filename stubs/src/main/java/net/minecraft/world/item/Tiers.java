// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public enum Tiers implements Tier {
    WOOD("wooden", 59, 2.0F, 0.0F, 15),
    STONE("stone", 131, 4.0F, 1.0F, 5),
    IRON("iron", 250, 6.0F, 2.0F, 14),
    DIAMOND("diamond", 1561, 8.0F, 3.0F, 10),
    GOLD("gold", 32, 12.0F, 0.0F, 22),
    NETHERITE("netherite", 2031, 9.0F, 4.0F, 15);

    private final String toolName;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;

    Tiers(String toolName, int uses, float speed, float damage, int enchantmentValue) {
        this.toolName = toolName;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public float getAttackDamageBonus() {
        return damage;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("incorrect_for_" + toolName + "_tool"));
    }

    @Override
    public int getEnchantmentValue() {
        return enchantmentValue;
    }

    @Override
    public Ingredient getRepairIngredient() {
        // The ingredient is empty, so no material repairs an item of any tier in this stub; in
        // Minecraft each tier names its own material, such as iron ingots for IRON.
        return Ingredient.of();
    }
}
