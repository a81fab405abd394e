/*
 * Defines a helmet that stacks to one and is either a hat or a pair of glasses, picked by the
 * boolean given at construction, which sets both the fallback name and the texture file.
 */
package net.ixnetix.item;

import net.ixnetix.init.CloverCloakItems;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CharacterHeadwearItem extends ArmorItem {
	/**
	 * True selects the hat name and texture; false selects the glasses.
	 */
	public final boolean vanessa;

	public CharacterHeadwearItem(boolean vanessa) {
		super(CloverCloakItems.MATERIAL, ArmorItem.Type.HELMET, new Item.Properties().stacksTo(1));
		this.vanessa = vanessa;
	}

	@Override public Component getName(ItemStack stack) {
		return Component.translatableWithFallback(getDescriptionId(stack), vanessa ? "Vanessa's Hat" : "Magna's Glasses");
	}

	public String textureName() {
		return vanessa ? "vanessahat" : "magnaglasses";
	}

	/**
	 * The path comes only from textureName, so slot, layer and entity do not change it, and each
	 * of the two names needs a texture under textures/entities.
	 */
	public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
		return ResourceLocation.parse("ixnetix:textures/entities/" + textureName() + ".png");
	}
}
