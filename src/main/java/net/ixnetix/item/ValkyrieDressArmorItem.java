/*
 * Unstackable epic armor piece for whatever slot type it is given, under the cloak material, with
 * every piece drawing the one shared texture.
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

public final class ValkyrieDressArmorItem extends ArmorItem {
    public static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/noelle_armor.png");

    public ValkyrieDressArmorItem(Type type) {
        super(CloverCloakItems.MATERIAL, type, new Properties().stacksTo(1).rarity(Rarity.EPIC));
    }

    /**
     * Stack, wearer, slot, layer and inner flag are all ignored, so inner and outer layers use the
     * same image.
     */
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
        return TEXTURE;
    }
}
