/*
 * An epic, single-stack armor piece made from CloverCloakItems.MATERIAL for whichever armor type
 * is passed in. It returns the same texture for every slot, layer and inner or outer model.
 */
package net.ixnetix.item;

import net.ixnetix.init.CloverCloakItems;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

public final class SlashArmorItem extends ArmorItem {
    /**
     * Taken from the block textures folder and shared by every piece and layer.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.parse(
            "ixnetix:textures/block/deathscytheitem.png");

    public SlashArmorItem(Type type) {
        super(CloverCloakItems.MATERIAL, type, new Properties().stacksTo(1).rarity(Rarity.EPIC));
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
            ArmorMaterial.Layer layer, boolean innerModel) {
        return TEXTURE;
    }
}
