/*
 * Registers client rendering for the devil arm item: an item renderer from CloverArmorItemRenderer
 * and a worn armour model that shows only a right arm baked from CloverDevilArmModel. The single
 * registered Extension reuses one model, so each call resets which parts show.
 */
package net.ixnetix.client;

import net.ixnetix.client.renderer.CloverArmorItemRenderer;
import net.ixnetix.init.CloverDevilArmItems;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverDevilArmArmor {
    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent e) {
        e.registerItem(new Extension(), CloverDevilArmItems.DEVIL_ARM.get());
    }

    private static final class Extension implements IClientItemExtensions {
        /**
         * Baked on first use and then shared by every wearer.
         */
        private HumanoidModel model;

        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return CloverArmorItemRenderer.get();
        }

        public HumanoidModel getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel original) {
            if (model == null) model = new HumanoidModel(CloverDevilArmModel.layer().bakeRoot());
            // The cached model serves many entities, so the wearer's pose is copied in before
            // parts are hidden.
            original.copyPropertiesTo(model);
            model.setAllVisible(false);
            model.rightArm.visible = slot == EquipmentSlot.CHEST;
            // The arm is 1.5% larger than a normal arm, so it wraps around it.
            model.rightArm.zScale = model.rightArm.yScale = model.rightArm.xScale = 1.015F;
            return model;
        }
    }
}
