package net.ixnetix.item;

import java.util.Collections;
import java.util.Map;

import net.ixnetix.client.model.Modelyamidemon;
import net.ixnetix.client.renderer.CloverArmorItemRenderer;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Yami demon form armour (form 5, started by the Kikongan): a helmet and a chestplate, worn and
 * removed by the transformation handler. It shares the form armour material of BlackFormItem.
 */
public abstract class YamiDemonFormItem extends ArmorItem {
	private static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/blackformtexture.png");

	protected YamiDemonFormItem(ArmorItem.Type type) {
		super(BlackFormItem.ARMOR_MATERIAL, type, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
	}

	@Override
	public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
		return TEXTURE;
	}

	public static class Helmet extends YamiDemonFormItem {
		public Helmet() {
			super(ArmorItem.Type.HELMET);
		}
	}

	public static class Chestplate extends YamiDemonFormItem {
		public Chestplate() {
			super(ArmorItem.Type.CHESTPLATE);
		}
	}

	/**
	 * Worn pieces draw the demon form model's parts; the item icon is drawn by
	 * CloverArmorItemRenderer.
	 */
	@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Client {
		private Client() {
		}

		@SubscribeEvent
		public static void register(RegisterClientExtensionsEvent event) {
			event.registerItem(new Extension(true), IxnetixModItems.YAMI_DEMON_FORM_HELMET.get());
			event.registerItem(new Extension(false), IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get());
		}

		private static final class Extension implements IClientItemExtensions {
			private final boolean helmet;
			/**
			 * Baked on first use and shared by every wearer; the pose is copied in on each call.
			 */
			private HumanoidModel model;

			private Extension(boolean helmet) {
				this.helmet = helmet;
			}

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				return CloverArmorItemRenderer.get();
			}

			@Override
			public HumanoidModel getHumanoidArmorModel(LivingEntity living, ItemStack stack, EquipmentSlot slot, HumanoidModel original) {
				if (model == null) {
					Modelyamidemon<LivingEntity> form = new Modelyamidemon<>(
							Minecraft.getInstance().getEntityModels().bakeLayer(Modelyamidemon.LAYER_LOCATION));
					// HumanoidModel looks up all seven children by name; parts this piece does not
					// cover map to one empty part.
					ModelPart empty = new ModelPart(Collections.emptyList(), Collections.emptyMap());
					model = new HumanoidModel<>(new ModelPart(Collections.emptyList(), Map.of(
							"head", helmet ? form.Head : empty,
							"hat", empty,
							"body", helmet ? empty : form.Body,
							"right_arm", helmet ? empty : form.RightArm,
							"left_arm", helmet ? empty : form.LeftArm,
							"right_leg", empty,
							"left_leg", empty)));
				}
				original.copyPropertiesTo(model);
				return model;
			}
		}
	}
}
