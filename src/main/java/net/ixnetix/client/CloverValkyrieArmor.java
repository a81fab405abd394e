/*
 * Registers one client extension for the four valkyrie armor items. For worn armor, the extension
 * returns a humanoid model built from CloverValkyrieArmorModel.root for the slot, cached per slot.
 * It copies the wearer's pose into that model and shows only the parts for that slot. Item
 * rendering goes to the shared CloverArmorItemRenderer.
 */
package net.ixnetix.client;

import java.util.EnumMap;
import java.util.Map;

import net.ixnetix.client.renderer.CloverArmorItemRenderer;
import net.ixnetix.init.CloverValkyrieArmorItems;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Gives each valkyrie armor slot its own model geometry. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD,
		value = Dist.CLIENT)
public final class CloverValkyrieArmor {
	@SubscribeEvent
	public static void register(RegisterClientExtensionsEvent e) {
		// A single Extension instance serves all four items, so its model cache is keyed only by
		// slot and shared across them.
		e.registerItem(new Extension(), CloverValkyrieArmorItems.HELMET.get(),
				CloverValkyrieArmorItems.CHESTPLATE.get(), CloverValkyrieArmorItems.LEGGINGS.get(),
				CloverValkyrieArmorItems.BOOTS.get());
	}

	private static final class Extension implements IClientItemExtensions {
		// One cached model per slot, built on first use.
		private final Map<EquipmentSlot, HumanoidModel<?>> models = new EnumMap<>(EquipmentSlot.class);

		@Override
		public BlockEntityWithoutLevelRenderer getCustomRenderer() {
			return CloverArmorItemRenderer.get();
		}

		@Override
		public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
				EquipmentSlot slot, HumanoidModel<?> original) {
			HumanoidModel model = models.computeIfAbsent(slot,
					s -> new HumanoidModel<>(CloverValkyrieArmorModel.root(s)));
			// The wearer's current pose is copied in on every call, so the armor follows the
			// animation. Everything is then hidden before the slot's own parts are turned back on.
			original.copyPropertiesTo(model); model.setAllVisible(false);
			switch (slot) {
			case HEAD -> model.head.visible = true;
			case CHEST -> { model.body.visible = true; model.leftArm.visible = true; model.rightArm.visible = true; }
			// Leggings and boots both show the two legs. Any other slot returns the model with
			// every part hidden.
			case LEGS, FEET -> { model.leftLeg.visible = true; model.rightLeg.visible = true; }
			default -> {}
			}
			return model;
		}
	}
}
