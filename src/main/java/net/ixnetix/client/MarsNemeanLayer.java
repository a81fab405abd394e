/*
 * Draws diamond armor on a MarsEntity when its own mineral armor is on, or when its puppet
 * controller has Nemean armor active. A vanilla humanoid model takes its part poses from the Mars
 * model. The waist's yaw is applied around them, and each of the four armor pieces is handed to
 * CloverMineralArmorRender with that pose model.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.model.ModelMars;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.network.CloverNemeanArmor;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MarsNemeanLayer extends RenderLayer<MarsEntity, ModelMars<MarsEntity>> {
    /**
     * Pose source for the armor pieces, baked from the player layer; its parts are overwritten
     * with the Mars model's poses every frame.
     */
    private final HumanoidModel<MarsEntity> poseModel;
    /**
     * Inner and outer player armor layers; leggings use inner and the other slots use outer.
     */
    private final HumanoidModel<MarsEntity> inner;
    private final HumanoidModel<MarsEntity> outer;

    public MarsNemeanLayer(RenderLayerParent<MarsEntity, ModelMars<MarsEntity>> parent, EntityRendererProvider.Context context) {
        super(parent);
        poseModel = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER));
        inner = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
        outer = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
    }

    /**
     * Copies a part's pose, then moves it 12 model units down, since model space y points down.
     */
    private static void copy(net.minecraft.client.model.geom.ModelPart source,
                             net.minecraft.client.model.geom.ModelPart target) {
        target.copyFrom(source);
        target.y += 12F;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, MarsEntity mars,
                       float swing, float amount, float partial, float age, float yaw, float pitch) {
        Player controller = CloverPuppetAvatarClient.controller(mars);
        boolean armored = controller == null ? mars.mineralArmor() : CloverNemeanArmor.active(controller);
        // Skipped when not armored, when an uncontrolled Mars shows its titan visual, or when the
        // entity is invisible.
        if (!armored || (controller == null && mars.titanVisual()) || mars.isInvisible()) return;
        // Baby, riding and attack state are copied onto the pose model along with the part poses.
        poseModel.young = mars.isBaby();
        poseModel.riding = mars.isPassenger();
        poseModel.attackTime = mars.getAttackAnim(partial);
        ModelMars<MarsEntity> model = getParentModel();
        copy(model.Head, poseModel.head);
        copy(model.Body, poseModel.body);
        copy(model.Left_Arm, poseModel.leftArm);
        copy(model.Right_Arm, poseModel.rightArm);
        copy(model.Left_Leg, poseModel.leftLeg);
        copy(model.Right_Leg, poseModel.rightLeg);
        pose.pushPose();
        // Turns the armor by the waist's yaw about a pivot 0.75 blocks up, the same 12 pixels as
        // the part offset.
        pose.translate(0, 0.75, 0);
        pose.mulPose(Axis.YP.rotation(model.Waist.yRot));
        pose.translate(0, -0.75, 0);
        for (var item : new net.minecraft.world.item.Item[]{Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE,
                Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS}) {
            // Every listed item is an ArmorItem, so the cast holds and yields its slot.
            var slot = ((net.minecraft.world.item.ArmorItem) item).getEquipmentSlot();
            // A fresh stack is built for each piece every frame.
            CloverMineralArmorRender.piece(mars, new ItemStack(item), slot, poseModel,
                    slot == EquipmentSlot.LEGS ? inner : outer,
                    pose, buffers, light, swing, amount, partial, age, yaw, pitch);
        }
        pose.popPose();
    }
}
