/*
 * Defines a humanoid entity model with a crowned head, a shoulder-caped body, a hip mantle, two
 * arms and two legs, all laid out on an 80x80 texture. createBodyLayer builds the part tree, and
 * the constructor pulls the seven top-level parts out of the baked root by the same names.
 * setupAnim writes head and limb rotations from the walk cycle and attack swing. For
 * ZoraIdealeEntity it then blends the arms toward a rune-casting pose, and for ZoraSpadeRaidEntity
 * in guard stance it overwrites them. renderToBuffer draws the parts with whatever rotations
 * setupAnim last stored on these shared fields.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.entity.ZoraIdealeEntity;
import net.ixnetix.entity.ZoraSpadeRaidEntity;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class Modelzora_ideale<T extends Entity> extends EntityModel<T> {
    /**
     * Layer key made of the ixnetix namespace, the modelzora_ideale path and the main layer name.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelzora_ideale"), "main");
    public final ModelPart Head;
    public final ModelPart Body;
    public final ModelPart HipMantle;
    public final ModelPart RightArm;
    public final ModelPart LeftArm;
    public final ModelPart RightLeg;
    public final ModelPart LeftLeg;

    /**
     * Each name passed to getChild must match a top-level name given to addOrReplaceChild in
     * createBodyLayer, or the lookup fails.
     */
    public Modelzora_ideale(ModelPart root) {
        this.Head = root.getChild("Head");
        this.Body = root.getChild("Body");
        this.HipMantle = root.getChild("HipMantle");
        this.RightArm = root.getChild("RightArm");
        this.LeftArm = root.getChild("LeftArm");
        this.RightLeg = root.getChild("RightLeg");
        this.LeftLeg = root.getChild("LeftLeg");
    }

    /**
     * Child parts are added under a parent's PartDefinition, so they inherit that parent's pivot
     * and rotation. The crown therefore turns with Head, and the belt tail swings with RightLeg.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        PartDefinition Head = partdefinition.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(34, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(23, 25).addBox(-4.0F, -4.25F, -4.13F, 8.0F, 4.25F, 0.14F, new CubeDeformation(0.0F))
                .texOffs(67, 12).addBox(-1.03F, -8.77F, -4.15F, 2.46F, 3.55F, 0.32F, new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Each back crown plate hangs from a pivot near the top of the head and is tilted back by
        // -0.2618 rad (15 degrees). Its Z roll carries the same sign as its X offset, so the
        // plates fan outward: x 3.42 rolls +0.3665, x -3.38 rolls -0.3491.
        Head.addOrReplaceChild("CrownBack6_r1", CubeListBuilder.create().texOffs(42, 65).addBox(-1.6F, -3.9F, -0.7F, 3.2F, 3.9F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.25F, -8.0F, 0.35F, -0.2618F, 0.0F, 0.1047F));

        Head.addOrReplaceChild("CrownBack5_r1", CubeListBuilder.create().texOffs(70, 31).addBox(-1.3F, -4.35F, -0.7F, 2.6F, 4.35F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.56F, -7.0F, 2.7F, -0.2618F, 0.0F, -0.0873F));

        Head.addOrReplaceChild("CrownBack4_r1", CubeListBuilder.create().texOffs(61, 31).addBox(-1.3F, -3.95F, -0.7F, 2.6F, 3.95F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.6F, -7.0F, 2.7F, -0.2618F, 0.0F, 0.2269F));

        Head.addOrReplaceChild("CrownBack3_r1", CubeListBuilder.create().texOffs(44, 39).addBox(-1.15F, -3.95F, -0.7F, 2.3F, 3.95F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.07F, -5.8F, 2.65F, -0.2618F, 0.0F, -0.2618F));

        Head.addOrReplaceChild("CrownBack2_r1", CubeListBuilder.create().texOffs(44, 32).addBox(-1.1F, -4.0F, -0.7F, 2.2F, 4.0F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.1F, -5.9F, 2.65F, -0.2618F, 0.0F, 0.2618F));

        Head.addOrReplaceChild("CrownBack1_r1", CubeListBuilder.create().texOffs(35, 39).addBox(-1.075F, -4.0F, -0.7F, 2.15F, 4.0F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.38F, -6.0F, 0.2F, -0.2618F, 0.0F, -0.3491F));

        Head.addOrReplaceChild("CrownBack0_r1", CubeListBuilder.create().texOffs(35, 32).addBox(-1.125F, -4.0F, -0.7F, 2.25F, 4.0F, 1.4F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.42F, -6.0F, 0.1F, -0.2618F, 0.0F, 0.3665F));

        // The front plates lean only -0.1396 rad (about 8 degrees) and are thinner than the back
        // ones (1.15 versus 1.4 deep). They use the same outward fan as the back plates.
        Head.addOrReplaceChild("CrownFront4_r1", CubeListBuilder.create().texOffs(52, 72).addBox(-1.225F, -4.12F, -0.575F, 2.45F, 4.12F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.95F, -6.05F, -2.9F, -0.1396F, 0.0F, -0.3316F));

        Head.addOrReplaceChild("CrownFront3_r1", CubeListBuilder.create().texOffs(42, 72).addBox(-1.45F, -4.55F, -0.575F, 2.9F, 4.55F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2F, -6.8F, -2.6F, -0.1396F, 0.0F, -0.1047F));

        Head.addOrReplaceChild("CrownFront2_r1", CubeListBuilder.create().texOffs(41, 25).addBox(-1.375F, -4.75F, -0.575F, 2.75F, 4.75F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.55F, -6.9F, -2.9F, -0.1396F, 0.0F, -0.0524F));

        Head.addOrReplaceChild("CrownFront1_r1", CubeListBuilder.create().texOffs(25, 7).addBox(-1.3F, -4.3F, -0.575F, 2.6F, 4.3F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.05F, -6.45F, -2.6F, -0.1396F, 0.0F, 0.2094F));

        Head.addOrReplaceChild("CrownFront0_r1", CubeListBuilder.create().texOffs(72, 23).addBox(-1.075F, -3.7F, -0.575F, 2.15F, 3.7F, 1.15F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.15F, -5.95F, -2.9F, -0.1396F, 0.0F, 0.384F));

        // The flat boxes reaching x -8.15 and 8.15 run past the 8-wide torso (x -4 to 4) over the
        // shoulders. Because Body is never rotated in setupAnim, this cape stays still while the
        // arms swing beneath it.
        partdefinition.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(0, 7).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(25, 17).addBox(-3.85F, -0.44F, -2.13F, 7.7F, 2.5F, 4.18F, new CubeDeformation(0.0F))
                .texOffs(0, 50).addBox(-3.75F, 1.36F, -2.23F, 7.5F, 1.35F, 0.12F, new CubeDeformation(0.0F))
                .texOffs(0, 70).addBox(-8.15F, -0.15F, -2.33F, 6.75F, 6.0F, 0.15F, new CubeDeformation(0.0F))
                .texOffs(0, 24).addBox(-7.96F, -0.17F, -2.24F, 6.47F, 0.29F, 4.51F, new CubeDeformation(0.0F))
                .texOffs(15, 70).addBox(1.4F, -0.15F, -2.33F, 6.75F, 6.0F, 0.15F, new CubeDeformation(0.0F))
                .texOffs(50, 17).addBox(1.49F, -0.17F, -2.24F, 6.47F, 0.29F, 4.51F, new CubeDeformation(0.0F))
                .texOffs(0, 0).addBox(-7.96F, 0.0F, 2.05F, 15.92F, 5.0F, 0.2F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

        // The pivot at z 2 is cancelled by the children's z -2, so HipFurL lands at (3.94, 10.78,
        // 0) in root space. FurTrain sits at z 2.1, just behind the torso's back face at z 2.
        // HipMantle is never animated, so the furs do not follow the legs.
        PartDefinition HipMantle = partdefinition.addOrReplaceChild("HipMantle", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 2.0F));

        // The left and right furs mirror each other: X offsets of plus and minus 3.94, and Z rolls
        // of minus and plus 0.192 rad (about 11 degrees).
        HipMantle.addOrReplaceChild("HipFurL_r1", CubeListBuilder.create().texOffs(30, 67).addBox(-0.49F, -0.03F, -1.87F, 0.98F, 6.37F, 4.42F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.94F, 10.78F, -2.0F, 0.0F, 0.0F, -0.192F));

        HipMantle.addOrReplaceChild("HipFurR_r1", CubeListBuilder.create().texOffs(67, 0).addBox(-0.49F, -0.03F, -1.87F, 0.98F, 6.37F, 4.42F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.94F, 10.78F, -2.0F, 0.0F, 0.0F, 0.192F));

        HipMantle.addOrReplaceChild("FurTrain_r1", CubeListBuilder.create().texOffs(50, 23).addBox(-4.9F, -0.05F, -0.01F, 9.8F, 6.65F, 0.28F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 10.75F, 0.1F, 0.0873F, 0.0F, 0.0F));

        // The pivot (-5, 2, 0) sits at the shoulder, so xRot swings the arm from its top. The
        // second box is slightly larger than the arm and wraps its upper 4.66 units.
        partdefinition.addOrReplaceChild("RightArm", CubeListBuilder.create().texOffs(0, 53).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(0, 30).addBox(-3.1F, -2.0F, -2.1F, 4.07F, 4.66F, 4.23F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, 2.0F, 0.0F));

        partdefinition.addOrReplaceChild("LeftArm", CubeListBuilder.create().texOffs(17, 50).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(0, 40).addBox(-0.97F, -2.0F, -2.1F, 4.07F, 4.66F, 4.23F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, 2.0F, 0.0F));

        // The belt tail is a child of RightLeg, so it moves with the leg's xRot rather than with
        // the body.
        PartDefinition RightLeg = partdefinition.addOrReplaceChild("RightLeg", CubeListBuilder.create().texOffs(18, 31).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, 12.0F, 0.0F));

        RightLeg.addOrReplaceChild("BeltTail_r1", CubeListBuilder.create().texOffs(73, 17).addBox(-0.69F, -0.03F, -0.04F, 1.12F, 4.63F, 0.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.1F, 1.0F, -2.1F, 0.0F, 0.0F, -0.1222F));

        partdefinition.addOrReplaceChild("LeftLeg", CubeListBuilder.create().texOffs(34, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(2.0F, 12.0F, 0.0F));

        // Texture size 80x80; every texOffs above must leave its box's unwrapped faces inside this
        // area.
        return LayerDefinition.create(meshdefinition, 80, 80);
    }

    /**
     * Only these seven top-level parts are drawn, and each renders its own children. The rgb value
     * is passed unchanged to every part.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int rgb) {
        Head.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
        Body.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
        HipMantle.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
        RightArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
        LeftArm.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
        RightLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
        LeftLeg.render(poseStack, vertexConsumer, packedLight, packedOverlay, rgb);
    }
    /**
     * Degrees become radians, so a 90 degree yaw gives about 1.5708. With limbSwing 0 and
     * limbSwingAmount 0.5, f is 0.5: right leg 0.5, left leg -0.5, right arm -0.5, left arm 0.5.
     */
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.Head.yRot = netHeadYaw * ((float)Math.PI / 180F);
        this.Head.xRot = headPitch * ((float)Math.PI / 180F);
        float f = Mth.cos(limbSwing * 0.6662F) * limbSwingAmount;
        this.RightLeg.xRot = f;
        this.LeftLeg.xRot = -f;
        // sin(attackTime * pi) peaks at 1 when attackTime is 0.5, lifting the right arm a further
        // 1.4 rad.
        this.RightArm.xRot = -f - Mth.sin(this.attackTime * (float)Math.PI) * 1.4F;
        this.LeftArm.xRot = f;
        // Yaw is reset every call because the branches below set yRot, and the model's fields
        // otherwise keep the last entity's values.
        this.LeftArm.yRot = 0.0F;
        this.RightArm.yRot = 0.0F;

        // Blend the arms from the walking pose towards the rune-casting pose
        if (entity instanceof ZoraIdealeEntity zora) {
            // The difference between ageInTicks and tickCount is the partial tick. Each xRot
            // update is a linear blend toward a target: rune 0 keeps the walk pose and rune 1
            // reaches the target. With rune 0.5, xRot -0.5, draw -1.5 and sway 0, the right arm
            // becomes -0.5 + 0.5 * (-1.0) = -1.0.
            float rune = zora.runePose(ageInTicks - zora.tickCount);
            // The sway repeats every 2 * pi / 0.45, about 14 ticks.
            float sway = Mth.sin(ageInTicks * 0.45F);
            // Drawing a ground rune uses the shallower -0.68 rad instead of raising the arm to
            // -1.5.
            float draw = zora.drawingGroundRune() ? -0.68F : -1.5F;
            RightArm.xRot += rune * (draw + sway * 0.16F - RightArm.xRot);
            LeftArm.xRot += rune * (-0.85F - LeftArm.xRot);
            // Yaw was reset to 0 above, so scaling by rune here equals blending from 0.
            RightArm.yRot = rune * (0.32F + sway * 0.28F);
            LeftArm.yRot = -0.4F * rune;
        }

        // Guard stance replaces every arm value set above, walk and rune alike. The right arm
        // still adds an attack swing scaled by 0.85, reaching -1.8 at attackTime 0.5.
        if (entity instanceof ZoraSpadeRaidEntity zora && zora.guardStance()) {
            LeftArm.xRot = -1.15F;
            LeftArm.yRot = -0.42F;
            RightArm.xRot = -0.95F - Mth.sin(this.attackTime * (float)Math.PI) * 0.85F;
            RightArm.yRot = 0.32F;
        }
    }
}
