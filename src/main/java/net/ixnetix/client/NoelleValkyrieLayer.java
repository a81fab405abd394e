/*
 * Draws Noelle's equipment over her model. A NoelleElfReincarnationEntity in valkyrie state gets a
 * dress armor posed from her model parts. Then any main-hand item is drawn from the right arm,
 * with separate placement for the Valkyrie spear, the wand and all other items. Public static
 * flags record that armor, spear or wand has been drawn at least once; this layer sets them and
 * never clears them.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.client.model.Modelnoelle_silva;
import net.ixnetix.entity.NoelleElfReincarnationEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.ValkyrieDressArmorItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

public final class NoelleValkyrieLayer<T extends NoelleSilvaEntity> extends RenderLayer<T, Modelnoelle_silva<T>> {
    /**
     * Armor model baked once per layer instance from the valkyrie armor layer definition.
     */
    private final HumanoidModel<T> armor = new HumanoidModel<>(
            CloverValkyrieArmorModel.layer().bakeRoot());
    /**
     * Each flag becomes true the first time any instance draws that item and stays true.
     */
    public static boolean seenArmor;
    public static boolean seenSpear;
    public static boolean seenWand;

    public NoelleValkyrieLayer(RenderLayerParent<T, Modelnoelle_silva<T>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T n, float swing,
                       float amount, float partial, float age, float yaw, float pitch) {
        // Invisible entities are skipped unless a puppet controller drives them.
        if (n.isInvisible() && CloverPuppetAvatarClient.controller(n) == null) return;
        Modelnoelle_silva<T> model = getParentModel();
        if (n instanceof NoelleElfReincarnationEntity elf && elf.valkyrie()) {
            VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(
                    ValkyrieDressArmorItem.TEXTURE));
            int overlay = LivingEntityRenderer.getOverlayCoords(n, 0F);
            // Copies the current part poses so the dress follows the model's animation.
            armor.head.copyFrom(model.Head); armor.body.copyFrom(model.Body);
            armor.rightArm.copyFrom(model.RightArm); armor.leftArm.copyFrom(model.LeftArm);
            armor.rightLeg.copyFrom(model.RightLeg); armor.leftLeg.copyFrom(model.LeftLeg);
            // Head, body and arms are drawn in the Waist frame; the pose is popped before the
            // legs, which use the layer's base frame.
            pose.pushPose(); model.Waist.translateAndRotate(pose);
            armor.head.render(pose, vertices, light, overlay);
            armor.body.render(pose, vertices, light, overlay);
            armor.rightArm.render(pose, vertices, light, overlay);
            armor.leftArm.render(pose, vertices, light, overlay);
            pose.popPose();
            armor.rightLeg.render(pose, vertices, light, overlay);
            armor.leftLeg.render(pose, vertices, light, overlay);
            seenArmor = true;
        }
        // An empty main hand ends rendering here, after any dress armor.
        if (n.getMainHandItem().isEmpty()) return;
        // The item follows the waist transform, then the right arm transform.
        pose.pushPose(); model.Waist.translateAndRotate(pose); model.RightArm.translateAndRotate(pose);
        boolean spear = n.getMainHandItem().is(IxnetixModItems.VALKYRIE_SPEAR.get());
        boolean wand = n.getMainHandItem().is(IxnetixModItems.WAND.get());
        if (spear) {
            pose.translate(-0.4375, 1.375, 0.075);
        } else if (wand) {
            // Wand cast progress is 0 when idle and otherwise rises over 6 ticks of action time; 3
            // ticks with partial 0 gives 0.5.
            float cast = n.combatAction() == 0 ? 0F
                    : Mth.clamp((n.actionTime() + partial) / 6F, 0F, 1F);
            pose.translate(-10F / 64F, 36F / 64F, -6F / 64F);
            // Tilts the wand from -35 degrees at rest to 78 at full cast, so progress 0.5 gives
            // 21.5 degrees.
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(cast, -35F, 78F)));
            pose.scale(0.55F, 0.55F, 0.55F);
            pose.translate(0F, 7.6F / 64F, -12F / 64F);
        } else {
            // Other items get a fixed rotation and offset into the hand.
            pose.mulPose(Axis.XP.rotationDegrees(-90F)); pose.mulPose(Axis.YP.rotationDegrees(180F));
            pose.translate(0.0625F, 0.125F, -0.625F);
        }
        // Spear and wand use the NONE display context because their placement is set above; other
        // items use the third-person right-hand transform. The entity id is passed as the render
        // seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(n, n.getMainHandItem(),
                spear || wand ? ItemDisplayContext.NONE : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                false, pose, buffers,
                n.level(), light, OverlayTexture.NO_OVERLAY, n.getId());
        pose.popPose();
        // Flags are set only after drawing; the wand flag checks the held item again.
        if (spear) seenSpear = true;
        else if (n.getMainHandItem().is(IxnetixModItems.WAND.get())) seenWand = true;
    }
}
