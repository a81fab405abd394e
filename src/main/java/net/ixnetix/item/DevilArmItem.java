package net.ixnetix.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * The devil arm (form 10), worn in the chest slot. Only the right arm is drawn, by
 * CloverDevilArmArmor, and the layers and first-person hand draw it with TEXTURE.
 */
public final class DevilArmItem extends ArmorItem {
	public static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/devilarm.png");

	public DevilArmItem() {
		super(BlackFormItem.ARMOR_MATERIAL, Type.CHESTPLATE, new Properties().stacksTo(1).rarity(Rarity.EPIC));
	}

	@Override
	public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
		return TEXTURE;
	}
}
