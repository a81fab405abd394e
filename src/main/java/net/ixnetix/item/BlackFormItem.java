package net.ixnetix.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Black Form armour, a helmet and a chestplate that the transformation handler puts on and takes
 * off. Its worn model comes from BlackFormClientExtensions. The material is shared by every form
 * armour of the mod (spirit dive, devil union, berserk, Yami demon form, devil arm).
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public abstract class BlackFormItem extends ArmorItem {
	private static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/blackasta.png");
	/**
	 * Bound when the armour material registry fills, before any item is built. Form armour gives
	 * no protection of its own: a form's defence comes from CloverTransformationStats.
	 */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARMOR_MATERIAL =
			DeferredHolder.create(Registries.ARMOR_MATERIAL, ResourceLocation.parse("ixnetix:black_form"));

	@SubscribeEvent
	public static void registerArmorMaterial(RegisterEvent event) {
		event.register(Registries.ARMOR_MATERIAL, helper -> helper.register(ARMOR_MATERIAL.getId(),
				new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, 0, ArmorItem.Type.CHESTPLATE, 0,
						ArmorItem.Type.LEGGINGS, 0, ArmorItem.Type.BOOTS, 0, ArmorItem.Type.BODY, 0), 0,
						SoundEvents.ARMOR_EQUIP_IRON, Ingredient::of,
						List.of(new ArmorMaterial.Layer(ARMOR_MATERIAL.getId())), 0, 0)));
	}

	protected BlackFormItem(ArmorItem.Type type) {
		super(ARMOR_MATERIAL, type, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
	}

	/**
	 * Every piece renders with the one Black Form texture.
	 */
	@Override
	public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
		return TEXTURE;
	}

	public static class Helmet extends BlackFormItem {
		public Helmet() {
			super(ArmorItem.Type.HELMET);
		}
	}

	public static class Chestplate extends BlackFormItem {
		public Chestplate() {
			super(ArmorItem.Type.CHESTPLATE);
		}
	}
}
