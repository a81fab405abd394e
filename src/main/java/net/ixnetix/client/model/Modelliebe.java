/*
 * Builds and animates a jointed humanoid model for an entity, drawn on a 128 by 128 texture.
 * createBodyLayer defines a part tree with a single root part, "Waist", and the constructor looks
 * up the baked parts by those same names. Each frame, setupAnim resets every part and then poses
 * it from walking, head angles and attack progress, plus a sword pose when the entity is a
 * LiebeEntity whose controllingSwords() is true. renderToBuffer then draws the whole tree from
 * Waist. translateToHand reads the same shared part fields, so a held item follows the pose that
 * setupAnim last set.
 */
package net.ixnetix.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.ixnetix.entity.LiebeEntity;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Generic over any Entity, so setupAnim can receive entities that are not LiebeEntity; for those
 * the sword branch never runs and only the walk, head and attack motion apply.
 */
public class Modelliebe<T extends Entity> extends EntityModel<T> implements ArmedModel {
    /**
     * Applies Waist's transform before the arm's because both arms are children of Waist and their
     * offsets are relative to it; skipping it would misplace the item by Waist's offset of 12
     * pixels, which is 0.75 block. Any arm other than RIGHT selects Left_Arm.
     */
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        this.Waist.translateAndRotate(pose);
        ModelPart hand = arm == HumanoidArm.RIGHT ? Right_Arm : Left_Arm;
        hand.translateAndRotate(pose);
    }
    /**
     * Layer key with namespace "ixnetix", path "modelliebe" and layer "main". The root given to
     * the constructor must be baked from createBodyLayer's definition, since the constructor looks
     * up exactly the part names defined there.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ixnetix", "modelliebe"), "main");
    /**
     * Each part field is final, but its rotation fields are overwritten every frame by setupAnim
     * and read by translateToHand and renderToBuffer.
     */
    public final ModelPart Waist;
    public final ModelPart Head;
    public final ModelPart horns;
    public final ModelPart left_eye;
    public final ModelPart right_eye3;
    public final ModelPart hair;
    public final ModelPart Body;
    public final ModelPart wings;
    public final ModelPart Left_Arm;
    public final ModelPart Right_Arm2;
    public final ModelPart Left_Leg;
    public final ModelPart Right_Leg;
    public final ModelPart Right_Arm;

    /**
     * Walks the tree in the shape createBodyLayer builds it: horns, both eye groups and hair under
     * Head; wings under Body; Head, Body, arms and legs under Waist. The name strings must match
     * those in createBodyLayer exactly, spaces included ("left eye", "Left Arm"), or the lookup
     * fails.
     */
    public Modelliebe(ModelPart root) {
        this.Waist = root.getChild("Waist");
        this.Head = this.Waist.getChild("Head");
        this.horns = this.Head.getChild("horns");
        this.left_eye = this.Head.getChild("left eye");
        this.right_eye3 = this.Head.getChild("right_eye3");
        this.hair = this.Head.getChild("hair");
        this.Body = this.Waist.getChild("Body");
        this.wings = this.Body.getChild("wings");
        this.Left_Arm = this.Waist.getChild("Left Arm");
        this.Right_Arm2 = this.Waist.getChild("Right_Arm2");
        this.Left_Leg = this.Waist.getChild("Left Leg");
        this.Right_Leg = this.Waist.getChild("Right Leg");
        this.Right_Arm = this.Waist.getChild("Right Arm");
    }

    /**
     * Units are pixels (1/16 block), and every offset is relative to the parent's pivot. For
     * example, Waist at y 12 plus Head at y -12 puts the head pivot at model y 0, so the head box
     * spans y -8 to 0.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Waist carries no cubes and serves as the shared pivot, so changing its offset moves
        // every part together.
        PartDefinition Waist = partdefinition.addOrReplaceChild("Waist", CubeListBuilder.create(), PartPose.offset(0.0F, 12.0F, 0.0F));

        // The 0.05 deformation grows each face outward, so the 8-wide head spans -4.05 to 4.05;
        // its box UV takes 2*(8+8) by 8+8, which is 32 by 16 texels from (0,52). The flat second
        // box sits at z -4.0581, just 0.0081 in front of the inflated front face, and only its
        // NORTH face is built.
        PartDefinition Head = Waist.addOrReplaceChild("Head", CubeListBuilder.create().texOffs(0, 52).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.05F))
                .texOffs(94, 111).addBox(-1.0F, -2.0F, -4.0581F, 2.0F, 1.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offset(0.0F, -12.0F, 0.0F));

        // ears_r1 and ears_r2 form a mirrored pair: x is ±4.75 and yRot is ∓0.3927 (22.5 degrees).
        // mirror() flips ears_r1's texture, and mirror(false) stops the flip from carrying over to
        // boxes added later.
        Head.addOrReplaceChild("ears_r1", CubeListBuilder.create().texOffs(117, 21).mirror().addBox(-2.68F, -3.33F, 0.0F, 5.36F, 6.66F, 0.0F, Set.of(Direction.NORTH)).mirror(false), PartPose.offsetAndRotation(4.75F, -3.394F, -0.9848F, 0.0F, -0.3927F, 0.0F));

        Head.addOrReplaceChild("ears_r2", CubeListBuilder.create().texOffs(117, 21).addBox(-2.68F, -3.33F, 0.0F, 5.36F, 6.66F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-4.75F, -3.394F, -0.9848F, 0.0F, 0.3927F, 0.0F));

        // The group is pushed down 24 and its children are raised about 31, so the two cancel. For
        // bone5_r1 the net height is 0 + 24 - 30.744 = -6.744, which lies inside the head's -8 to
        // 0 range. The eye groups, hair and wings use the same pattern.
        PartDefinition horns = Head.addOrReplaceChild("horns", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, -1.0F));

        horns.addOrReplaceChild("bone5_r1", CubeListBuilder.create().texOffs(8, 77).addBox(-1.93F, -1.08F, -1.33F, 3.86F, 2.16F, 2.66F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.2F, -30.744F, -1.4848F, 0.0F, 0.7854F, 0.0F));

        horns.addOrReplaceChild("bone5_r2", CubeListBuilder.create().texOffs(14, 77).addBox(-0.98F, -2.08F, -0.88F, 1.96F, 3.16F, 1.76F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.45F, -32.944F, -3.8347F, 0.0F, 0.0F, 0.3927F));

        horns.addOrReplaceChild("bone5_r3", CubeListBuilder.create().texOffs(8, 77).addBox(-1.93F, -1.08F, -1.33F, 3.86F, 2.16F, 2.66F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.2F, -30.744F, -1.4848F, 0.0F, -0.7854F, 0.0F));

        // Two boxes 8.1 apart in x (-1.08 and 7.02) share one pivot, so the -0.3927 xRot tilts
        // both together about the same point.
        horns.addOrReplaceChild("bone5_r4", CubeListBuilder.create().texOffs(10, 76).addBox(-1.08F, -1.08F, -2.18F, 2.16F, 2.16F, 3.36F, new CubeDeformation(0.0F))
                .texOffs(8, 76).addBox(7.02F, -1.08F, -2.18F, 2.16F, 2.16F, 3.36F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.05F, -31.044F, -2.9348F, -0.3927F, 0.0F, 0.0F));

        horns.addOrReplaceChild("bone5_r5", CubeListBuilder.create().texOffs(14, 77).addBox(-0.98F, -2.08F, -0.88F, 1.96F, 3.16F, 1.76F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.45F, -32.944F, -3.8347F, 0.0F, 0.0F, -0.3927F));

        // The two eye groups mirror each other about x = 0. right_eye3's offset of 4 plus
        // cube_r6's x of -1.4235 gives 2.5765, the negative of the left eye's 0 + -2.5765, and
        // each zRot has the opposite sign.
        PartDefinition left_eye = Head.addOrReplaceChild("left eye", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, -1.0F));

        left_eye.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(110, 64).addBox(-0.55F, -4.6F, 0.0F, 2.0F, 2.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-2.5765F, -26.0244F, -3.1988F, 0.0F, 0.0F, 0.0873F));

        left_eye.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(120, 74).mirror().addBox(1.19F, -28.876F, -3.1788F, 2.0F, 1.0F, 0.0F, Set.of(Direction.NORTH)).mirror(false), PartPose.offsetAndRotation(-6.6F, 0.0F, -0.02F, 0.0F, 0.0F, 0.0873F));

        left_eye.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(126, 106).mirror().addBox(0.7F, -28.0175F, -3.1011F, 1.0F, 1.0F, 0.0F, Set.of(Direction.NORTH)).mirror(false)
                .texOffs(124, 127).mirror().addBox(0.55F, -28.0175F, -3.0934F, 2.0F, 1.0F, 0.0F, Set.of(Direction.NORTH)).mirror(false), PartPose.offsetAndRotation(-5.95F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0873F));

        // A deformation of -0.1 shrinks each side, so this 1 by 1 by 1 box renders as 0.8 per
        // edge.
        left_eye.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(124, 96).mirror().addBox(1.228F, -28.0185F, -3.2399F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.1F)).mirror(false), PartPose.offsetAndRotation(-5.6F, 0.0F, -0.01F, 0.0F, 0.0F, 0.0873F));

        left_eye.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(110, 64).mirror().addBox(-0.45F, -4.6F, 0.0F, 1.0F, 6.0F, 0.0F, Set.of(Direction.NORTH)).mirror(false), PartPose.offsetAndRotation(-2.5F, -25.0F, -3.0781F, 0.0F, 0.0F, 0.1309F));

        PartDefinition right_eye3 = Head.addOrReplaceChild("right_eye3", CubeListBuilder.create(), PartPose.offset(4.0F, 24.0F, -1.0F));

        right_eye3.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(110, 64).mirror().addBox(-1.45F, -4.6F, 0.0F, 2.0F, 2.0F, 0.0F, Set.of(Direction.NORTH)).mirror(false), PartPose.offsetAndRotation(-1.4235F, -26.0244F, -3.1988F, 0.0F, 0.0F, -0.0873F));

        right_eye3.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(120, 74).addBox(-3.19F, -28.876F, -3.1788F, 2.0F, 1.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(2.6F, 0.0F, -0.02F, 0.0F, 0.0F, -0.0873F));

        right_eye3.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(126, 106).addBox(-1.7F, -28.0175F, -3.1011F, 1.0F, 1.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(124, 127).addBox(-2.55F, -28.0175F, -3.0934F, 2.0F, 1.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(1.95F, 0.0F, 0.0F, 0.0F, 0.0F, -0.0873F));

        right_eye3.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(124, 96).addBox(-2.228F, -28.0185F, -3.2399F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.1F)), PartPose.offsetAndRotation(1.6F, 0.0F, -0.01F, 0.0F, 0.0F, -0.0873F));

        right_eye3.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(110, 64).addBox(-0.55F, -4.6F, 0.0F, 1.0F, 6.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-1.5F, -25.0F, -3.0781F, 0.0F, 0.0F, -0.1309F));

        // Each flat box has zero width in one dimension and lists one face, so only that face is
        // built. Most hair boxes reuse texOffs(0,0) and so show the same texture patch.
        PartDefinition hair = Head.addOrReplaceChild("hair", CubeListBuilder.create().texOffs(0, 0).addBox(-1.7F, -20.0F, 29.95F, 3.0F, 0.0F, 5.0F, Set.of(Direction.UP))
                .texOffs(0, 0).addBox(-6.0F, -31.95F, -3.1F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(3.0F, -31.95F, -3.1F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-6.0F, -31.95F, -3.1F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-6.0F, -31.95F, -3.1F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-6.0F, -31.95F, -0.1F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-6.0F, -29.95F, 0.9F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(3.0F, -29.95F, 0.9F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(3.0F, -31.95F, -0.1F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(3.0F, -31.95F, -3.1F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offset(0.0F, 24.0F, 0.0F));

        // A zRot of 3.1416 (π) turns the strip upside down about its pivot, and an xRot of 0.5236
        // (30 degrees) then tips it back.
        hair.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, 0.0F, -1.0F, 8.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-4.0F, -32.0F, 3.0F, 0.5236F, 0.0F, 3.1416F));

        hair.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, 0.0F, -1.0F, 8.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(0.0F, -32.0F, 3.0F, 0.5236F, 0.0F, 3.1416F));

        hair.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -0.0948F, 0.1705F, 2.0F, 3.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-0.15F, -32.9209F, -3.8897F, -0.3634F, 0.4605F, 0.0876F));

        hair.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -0.0948F, 0.1705F, 2.0F, 3.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-0.15F, -32.9209F, -3.8897F, -0.4068F, -0.1624F, -0.3591F));

        hair.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, -0.0948F, 0.1705F, 2.0F, 3.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(0.25F, -32.9209F, -3.8897F, -0.4068F, 0.1624F, 0.3591F));

        hair.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, -0.0948F, 0.1705F, 2.0F, 3.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(0.25F, -32.9209F, -3.8897F, -0.3634F, -0.4605F, -0.0876F));

        hair.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -2.0F, -1.0F, 4.0F, 5.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-6.25F, -2.0F, -1.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(1.05F, -27.95F, -3.3F, -0.0873F, 0.0F, 0.0F));

        hair.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -2.0F, -1.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(3.2F, -27.95F, -3.3F, -0.1309F, 0.0F, 0.0F));

        hair.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -2.0F, -1.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(3.5F, -29.95F, 3.9F, 0.0F, 0.0F, -0.3491F));

        hair.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(0, 0).addBox(-2.0F, -2.0F, -1.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-3.5F, -29.95F, 3.9F, 0.0F, 0.0F, 0.3491F));

        // The pivot lies far from the box (x -9), and the box's y of -35.95 brings it back near
        // the head. Because rotation happens about the pivot, changing only the pivot or the angle
        // swings the box along an arc instead of turning it in place.
        hair.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(0, 0).addBox(1.7F, -35.95F, -4.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-9.0F, 3.0F, 6.0F, 0.0F, 0.0F, 0.3054F));

        hair.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(0, 0).addBox(1.7F, -35.95F, -4.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-9.0F, 1.0F, 3.0F, 0.0F, 0.0F, 0.3054F));

        hair.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(3.0F, -34.5F, 3.4F, 0.3706F, -0.947F, 2.812F));

        hair.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(2.0F, -34.5F, 2.0F, 0.1298F, -0.7769F, 3.132F));

        hair.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-3.0F, -3.0F, -5.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-3.0F, -3.0F, -4.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-3.0F, -3.0F, -2.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-3.0F, -34.5F, 1.0F, 0.0F, 0.0F, -3.098F));

        hair.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-1.0F, -3.0F, -5.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH))
                .texOffs(0, 0).addBox(-1.0F, -3.0F, -2.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(1.0F, -34.5F, 2.0F, 0.0F, 0.0F, 3.0543F));

        hair.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(0.0F, -34.5F, 2.4F, 0.3706F, -0.947F, 2.812F));

        hair.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-1.0F, -34.5F, 1.0F, 0.1298F, -0.7769F, 3.132F));

        hair.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-2.0F, -34.5F, 1.0F, 0.0F, 0.0F, 3.0543F));

        hair.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-1.0F, -34.5F, -2.0F, 0.1298F, -0.7769F, 3.132F));

        hair.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(4.0F, -34.5F, -2.0F, 0.1298F, -0.7769F, 3.132F));

        hair.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(3.0F, -34.5F, 1.0F, 0.0F, 0.0F, 3.0543F));

        hair.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(4.0F, -34.5F, 1.0F, 0.1298F, -0.7769F, 3.132F));

        hair.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(5.0F, -34.5F, 2.4F, 0.3706F, -0.947F, 2.812F));

        hair.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(2.0F, -34.5F, -2.0F, 0.1298F, -0.7769F, 3.132F));

        hair.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(3.0F, -34.5F, -0.6F, 0.3706F, -0.947F, 2.812F));

        hair.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-2.0F, -34.5F, -1.0F, 0.1298F, 0.7769F, -3.132F));

        hair.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(2.0F, -34.5F, 1.0F, 0.1298F, -0.7769F, 3.132F));

        hair.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(0, 0).addBox(-1.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(3.0F, -34.5F, 2.4F, 0.3706F, -0.947F, 2.812F));

        // cube_r40 and cube_r43 to cube_r47 sample the texture at (15,10) instead of (0,0), so
        // they show a different patch.
        hair.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(15, 10).addBox(-3.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(5.0F, -31.5F, -1.6F, -2.0639F, 1.3347F, -1.7103F));

        hair.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(5.0F, -34.5F, 4.4F, 1.4667F, -1.3465F, 1.6914F));

        hair.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -3.0F, -1.0F, 4.0F, 4.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(-3.0F, -34.5F, 4.4F, 1.4667F, -1.3465F, 1.6914F));

        hair.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(15, 10).addBox(-4.7F, -35.95F, -4.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(9.0F, 3.0F, 6.0F, 0.0F, 0.0F, -0.3054F));

        hair.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(15, 10).addBox(-4.7F, -35.95F, -4.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(9.0F, 1.0F, 3.0F, 0.0F, 0.0F, -0.3054F));

        hair.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(15, 10).addBox(-4.7F, -35.95F, -4.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(10.0F, 1.0F, 1.0F, 0.0F, 0.0F, -0.3054F));

        // Of this group, only cube_r46 mirrors its texture.
        hair.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(15, 10).mirror().addBox(-4.7F, -35.95F, -4.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)).mirror(false), PartPose.offsetAndRotation(11.0F, 0.75F, 0.0F, 0.0F, 0.0F, -0.1309F));

        hair.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(15, 10).addBox(-4.7F, -35.95F, -4.0F, 3.0F, 5.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(4.0F, 0.75F, 0.0F, 0.0F, 0.0F, -0.1309F));

        // The body hangs 12 pixels down from model y 0. The legs pivot at Waist's own height, 12 +
        // 0 = 12, and reach the feet at 24.
        PartDefinition Body = Waist.addOrReplaceChild("Body", CubeListBuilder.create().texOffs(32, 52).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -12.0F, 0.0F));

        // Under Body, the wings inherit any Body transform. setupAnim animates only this group's
        // yRot, so both wing planes sway together.
        PartDefinition wings = Body.addOrReplaceChild("wings", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

        // A 46 by 28 by 0 box takes 2*(46+0) by 0+28, which is 92 by 28 texels. From (1,94) that
        // runs to u 93 and v 122, inside the 128 texture. The left wing starts at u 0, and the
        // pair is mirrored through x ±21.884 and yRot ∓0.3927.
        wings.addOrReplaceChild("right_wing_r1", CubeListBuilder.create().texOffs(1, 94).mirror().addBox(-19.656F, -14.214F, 0.0F, 46.0F, 28.0F, 0.0F, Set.of(Direction.NORTH)).mirror(false), PartPose.offsetAndRotation(-21.884F, -25.666F, 11.075F, 0.0F, 0.3927F, 0.0F));

        wings.addOrReplaceChild("left_wing_r1", CubeListBuilder.create().texOffs(0, 94).addBox(-26.344F, -14.214F, 0.0F, 46.0F, 28.0F, 0.0F, Set.of(Direction.NORTH)), PartPose.offsetAndRotation(21.884F, -25.666F, 11.075F, 0.0F, -0.3927F, 0.0F));

        // The pivot at y -10 from Waist is model y 2, near the shoulder top, and arm rotations
        // turn about this point. The box spans x -1 to 3, so it extends outward from the pivot at
        // x 5; Right Arm mirrors this with -3 to 1 at x -5.
        PartDefinition Left_Arm = Waist.addOrReplaceChild("Left Arm", CubeListBuilder.create().texOffs(0, 68).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(5.0F, -10.0F, 0.0F));

        // Because it is a child of the arm, left_arm_r1 follows every arm rotation set in
        // setupAnim; right_arm_r1 does the same for Right Arm.
        Left_Arm.addOrReplaceChild("left_arm_r1", CubeListBuilder.create().texOffs(6, 74).mirror().addBox(-0.927F, -1.1F, -1.6F, 2.0F, 2.9F, 3.2F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(1.489F, -2.6F, 0.275F, 0.0F, 0.0F, 0.3927F));

        Waist.addOrReplaceChild("Right_Arm2", CubeListBuilder.create(), PartPose.offset(-5.0F, -10.0F, 0.0F));

        // The leg box runs from y 0 to 12 below its pivot, so an xRot swings it about the hip.
        Waist.addOrReplaceChild("Left Leg", CubeListBuilder.create().texOffs(16, 68).addBox(-1.8F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(1.9F, 0.0F, 0.0F));

        Waist.addOrReplaceChild("Right Leg", CubeListBuilder.create().texOffs(16, 68).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-1.9F, 0.0F, 0.0F));

        PartDefinition Right_Arm = Waist.addOrReplaceChild("Right Arm", CubeListBuilder.create().texOffs(56, 52).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-5.0F, -10.0F, 0.0F));

        Right_Arm.addOrReplaceChild("right_arm_r1", CubeListBuilder.create().texOffs(4, 75).addBox(-1.073F, -1.1F, -1.6F, 2.0F, 2.9F, 3.2F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.489F, -2.6F, 0.275F, 0.0F, 0.0F, -0.3927F));
        // All texOffs regions above must fit inside this 128 by 128 size.
        return LayerDefinition.create(meshdefinition, 128, 128);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int colour) {
        Waist.render(poseStack, vertexConsumer, packedLight, packedOverlay, colour);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part under Waist to its createBodyLayer pose. Without this reset, the
        // zRot set in the sword branch would persist after controllingSwords() turns false,
        // because no other path writes zRot, and rotations would also carry over between frames.
        this.Waist.getAllParts().forEach(ModelPart::resetPose);
        // Converts degrees to radians; a netHeadYaw of 90 gives about 1.5708.
        this.Head.yRot = netHeadYaw * (float) Math.PI / 180F;
        this.Head.xRot = headPitch * (float) Math.PI / 180F;
        // Example: limbSwing 0 gives cos 0 = 1, and with limbSwingAmount 0.5 the result is 0.6
        // rad. A standing entity, with limbSwingAmount 0, gets 0.
        Left_Leg.xRot = (float) Math.cos(limbSwing * 0.6662) * 1.2F * limbSwingAmount;
        Right_Leg.xRot = -Left_Leg.xRot;
        // With a left leg at 0.6, Right_Arm becomes 0.48 and Left_Arm becomes -0.48, so each arm
        // swings against the leg on its own side.
        Right_Arm.xRot = Left_Leg.xRot * 0.8F;
        Left_Arm.xRot = Right_Leg.xRot * 0.8F;
        // Wing sway stays within ±0.06 rad and repeats every 2π/0.07, about 90 ticks.
        wings.yRot = (float) Math.sin(ageInTicks * 0.07) * 0.06F;
        // attackTime is the inherited attack progress, from 0 to 1. Because of the square root,
        // the swing peaks early: at 0.25, sqrt gives 0.5, sin(π/2) = 1, and 1.5 rad is subtracted.
        // At both 0 and 1 nothing is subtracted.
        Right_Arm.xRot = Right_Arm.xRot - (float) Math.sin(Math.sqrt(attackTime) * Math.PI) * 1.5F;
        // Arms raised while directing swords; a held item switches the right arm to a swing
        if (entity instanceof LiebeEntity liebe && liebe.controllingSwords()) {
            // Opposite zRot signs spread the two arms outward. The xRot values below replace the
            // walk and attack values set above for both arms.
            Left_Arm.zRot = -0.4F;
            Right_Arm.zRot = 0.4F;
            // Using sin for one arm and cos for the other offsets them by a quarter cycle, so they
            // bob out of step within ±0.16 around -0.65. The cycle is 2π/0.09, about 70 ticks.
            Left_Arm.xRot = -0.65F + (float) Math.sin(ageInTicks * 0.09) * 0.16F;
            Right_Arm.xRot = -0.65F + (float) Math.cos(ageInTicks * 0.09) * 0.16F;
            // With any main-hand item, the right arm drops the outward spread and the idle bob and
            // uses only the attack swing.
            if (!liebe.getMainHandItem().isEmpty()) {
                Right_Arm.zRot = 0F;
                // Example: an attackTime of 0.25 gives -0.8 - 1.6 = -2.4 rad, and with no attack
                // in progress the arm rests at -0.8.
                Right_Arm.xRot = -0.8F - (float) Math.sin(Math.sqrt(attackTime) * Math.PI) * 1.6F;
            }
        }
    }
}
