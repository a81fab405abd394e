/*
 * Gives each cloak item in CloverCloakItems.ALL a client extension. The extension's item renderer
 * comes from CloverCloakItemRenderer, and its worn model draws CloverCloakMesh parts on the body
 * and arms in place of humanoid cubes. When model baking completes, the shared mesh is
 * invalidated.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.renderer.CloverCloakItemRenderer;
import net.ixnetix.init.CloverCloakItems;
import net.ixnetix.item.SquadCloakItem;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.registries.DeferredItem;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverCloakArmor {
    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        for (DeferredItem<SquadCloakItem> item : CloverCloakItems.ALL) {
            // Each item gets its own Extension, and so its own lazily built Model.
            event.registerItem(new Extension(), new Item[]{item.get()});
        }
    }

    @SubscribeEvent
    public static void reload(ModelEvent.BakingCompleted event) {
        CloverCloakMesh.invalidate();
    }

    private static final class Extension implements IClientItemExtensions {
        private Model model;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            return CloverCloakItemRenderer.get();
        }

        @Override
        public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                EquipmentSlot slot, HumanoidModel<?> original) {
            // The model is created on first use and then reused. Its pose is copied from the
            // vanilla model on every call so the cloak follows the wearer's animation. Only the
            // chest slot leaves body visible, and renderToBuffer draws nothing otherwise.
            if (model == null) model = new Model();
            copyPose(original, model);
            model.setAllVisible(false);
            model.body.visible = slot == EquipmentSlot.CHEST;
            return model;
        }
    }

    /**
     * Raw types let copyPropertiesTo accept models whose entity type parameters differ.
     */
    @SuppressWarnings("unchecked")
    private static void copyPose(HumanoidModel original, HumanoidModel target) {
        original.copyPropertiesTo(target);
    }

    private static final class Model extends HumanoidModel<LivingEntity> {
        /**
         * Built from the vanilla humanoid mesh only to supply part transforms; its cubes are never
         * drawn, because renderToBuffer is replaced.
         */
        Model() { super(LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64).bakeRoot()); }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
            if (!body.visible) return;
            pose.pushPose();
            // Young wearers get half scale and a 1.5-unit y shift inside the outer push, which the
            // final popPose undoes.
            if (young) {
                pose.scale(0.5F, 0.5F, 0.5F);
                pose.translate(0.0D, 1.5D, 0.0D);
            }
            CloverCloakMesh mesh = CloverCloakMesh.get();
            pose.pushPose();
            // Each part gets its own push/pop. Mesh part 0 follows the body, 1 the right arm and 2
            // the left arm, and the arm parts are moved 5/16 in x (opposite signs for each arm)
            // and 2/16 along −y from the arm pivot.
            body.translateAndRotate(pose);
            mesh.renderPart(pose, out, light, overlay, color, 0);
            pose.popPose();
            pose.pushPose();
            rightArm.translateAndRotate(pose);
            pose.translate(5.0F / 16.0F, -2.0F / 16.0F, 0.0F);
            mesh.renderPart(pose, out, light, overlay, color, 1);
            pose.popPose();
            pose.pushPose();
            leftArm.translateAndRotate(pose);
            pose.translate(-5.0F / 16.0F, -2.0F / 16.0F, 0.0F);
            mesh.renderPart(pose, out, light, overlay, color, 2);
            pose.popPose();
            pose.popPose();
        }
    }
}
