/*
 * Defines the devil union armour pieces and, on the client only, how they look when worn. All
 * three pieces use one texture. During client extension registration each piece gets its own
 * Extension, keyed by piece type. The first time a worn piece is drawn, its Extension bakes the
 * form model and keeps only the parts that piece covers. On every later draw it reuses that cached
 * model and copies the current pose into it from the vanilla armour model.
 */
package net.ixnetix.item;

import java.util.Collections;
import java.util.Map;

import net.ixnetix.client.model.Modeldevilunionasta;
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
 * Devil union armour (forms 2 and 3): helmet, chestplate and leggings, worn and removed by the
 * transformation handler. It shares the form armour material of BlackFormItem.
 */
public abstract class AstaDevilUnionItem extends ArmorItem {
	/**
	 * Every piece, slot and layer resolves to this single texture sheet, so it must hold the UVs
	 * for all parts of the devil union model.
	 */
	private static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/devilunion.png");

	protected AstaDevilUnionItem(ArmorItem.Type type) {
		// stacksTo(1) keeps each piece unstackable, and EPIC sets the rarity the item shows.
		super(BlackFormItem.ARMOR_MATERIAL, type, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
	}

	@Override
	public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
		// Slot, layer and innerModel are ignored, so the leggings use no separate inner-layer
		// texture.
		return TEXTURE;
	}

	/**
	 * Each subclass only fixes the piece type passed up to ArmorItem and adds no behaviour of its
	 * own.
	 */
	public static class Helmet extends AstaDevilUnionItem {
		public Helmet() {
			super(ArmorItem.Type.HELMET);
		}
	}

	public static class Chestplate extends AstaDevilUnionItem {
		public Chestplate() {
			super(ArmorItem.Type.CHESTPLATE);
		}
	}

	public static class Leggings extends AstaDevilUnionItem {
		public Leggings() {
			super(ArmorItem.Type.LEGGINGS);
		}
	}

	/**
	 * Worn pieces draw the devil union model's parts; the item icon is drawn by
	 * CloverArmorItemRenderer.
	 */
	@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Client {
		private Client() {
		}

		@SubscribeEvent
		public static void register(RegisterClientExtensionsEvent event) {
			// A separate Extension per item gives each piece its own cached model holding only
			// that piece's parts.
			event.registerItem(new Extension(ArmorItem.Type.HELMET), IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get());
			event.registerItem(new Extension(ArmorItem.Type.CHESTPLATE), IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get());
			event.registerItem(new Extension(ArmorItem.Type.LEGGINGS), IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
		}

		private static final class Extension implements IClientItemExtensions {
			/**
			 * Chooses which parts of the form model this Extension keeps.
			 */
			private final ArmorItem.Type type;
			/**
			 * Baked on first use and shared by every wearer; the pose is copied in on each call.
			 */
			private HumanoidModel model;

			private Extension(ArmorItem.Type type) {
				this.type = type;
			}

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				return CloverArmorItemRenderer.get();
			}

			@Override
			public HumanoidModel getHumanoidArmorModel(LivingEntity living, ItemStack stack, EquipmentSlot slot, HumanoidModel original) {
				// The model is built on the first call and reused afterwards, so the layer is
				// baked only once a wearer is actually drawn.
				if (model == null) {
					Modeldevilunionasta<LivingEntity> form = new Modeldevilunionasta<>(
							Minecraft.getInstance().getEntityModels().bakeLayer(Modeldevilunionasta.LAYER_LOCATION));
					// HumanoidModel looks up all seven children by name; parts this piece does not
					// cover map to one empty part.
					ModelPart empty = new ModelPart(Collections.emptyList(), Collections.emptyMap());
					// Only one flag is true, because register passes just these three types. For
					// example, CHESTPLATE keeps body and both arms and leaves head and legs empty.
					boolean head = type == ArmorItem.Type.HELMET;
					boolean chest = type == ArmorItem.Type.CHESTPLATE;
					boolean legs = type == ArmorItem.Type.LEGGINGS;
					// The root part has no cubes of its own. Its children are either the chosen
					// form parts or the shared empty part. "hat" is always empty, so no hat
					// overlay is drawn.
					model = new HumanoidModel<>(new ModelPart(Collections.emptyList(), Map.of(
							"head", head ? form.bipedHead : empty,
							"hat", empty,
							"body", chest ? form.bipedBody : empty,
							"right_arm", chest ? form.bipedRightArm : empty,
							"left_arm", chest ? form.bipedLeftArm : empty,
							"right_leg", legs ? form.bipedRightLeg : empty,
							"left_leg", legs ? form.bipedLeftLeg : empty)));
				}
				// Copying the pose happens on every call, before returning. The one cached model
				// is shared, so without this copy it would keep whatever pose was set last.
				original.copyPropertiesTo(model);
				return model;
			}
		}
	}
}
