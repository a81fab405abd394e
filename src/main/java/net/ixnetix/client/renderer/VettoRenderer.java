/*
 * Draws the Vetto mob through a model subclass that poses head, legs and arms each frame from the
 * entity's state, plus a layer of effect overlays. setupAnim reads arm growth, the attack
 * animation, the regenerating flag and the combat pose. Regeneration blocks combat poses, and a
 * combat pose overrides the swing of the arms it names. The layer draws the armor aura, charge
 * boots and claw gloves only outside a shadow pass, and draws the evil eye in any pass.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverBearClawLayer;
import net.ixnetix.client.CloverCheetahChargeLayer;
import net.ixnetix.client.CloverEvilEyeLayer;
import net.ixnetix.client.CloverRhinocerosArmorLayer;
import net.ixnetix.client.CloverShaderCompatibility;
import net.ixnetix.client.model.Modelvetto;
import net.ixnetix.entity.VettoEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class VettoRenderer extends MobRenderer<VettoEntity, Modelvetto<VettoEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/vetto.png");

    public VettoRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelvetto<>(context.bakeLayer(Modelvetto.LAYER_LOCATION)) {
            @Override
            public void setupAnim(VettoEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
                // Degrees become radians through the factor π/180, so 90 becomes about 1.571.
                Head.yRot = netHeadYaw * ((float) Math.PI / 180F);
                Head.xRot = headPitch * ((float) Math.PI / 180F);
                // Walk cycle with amplitude 1.4 scaled by limbSwingAmount, so a mob standing still
                // (amount 0) gets 0; the two legs swing in opposite directions.
                float armSwing = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
                RightLeg.xRot = armSwing;
                LeftLeg.xRot = -armSwing;
                // ageInTicks is tickCount plus the frame's partial tick, so subtracting gives that
                // fraction, clamped to 0..1: ageInTicks 120.4 with tickCount 120 gives 0.4.
                float partialTick = Math.clamp(ageInTicks - entity.tickCount, 0F, 1F);
                float armGrowth = entity.armGrowth(partialTick);
                // The arm is hidden at growth 0.01 or below. Length scales linearly and girth by
                // the square root: growth 0.25 gives yScale 0.25 and xScale and zScale 0.5.
                RightArm.visible = armGrowth > 0.01F;
                RightArm.yScale = armGrowth;
                RightArm.xScale = RightArm.zScale = (float)Math.sqrt(armGrowth);
                // sin(anim·π) rises from 0 to 1 and back to 0 over the swing, so the punch lifts
                // the right arm by up to 1.65 extra radians at mid-swing.
                float attack = Mth.sin(entity.getAttackAnim(partialTick) * (float)Math.PI);
                RightArm.xRot = -armSwing - 1.65F * attack;
                // While the mob regenerates, the left arm is held at -0.8 and the combat pose
                // below is skipped.
                LeftArm.xRot = entity.regenerating() ? -0.8F : armSwing;
                if (!entity.regenerating()) {
                    // Each case sets a fixed angle over the value computed above: JAB sets only
                    // the right arm and HOOK only the left. Any other pose keeps the walk and
                    // attack angles.
                    switch (entity.combatPose()) {
                        case JAB -> RightArm.xRot = -1.35F;
                        case HOOK -> LeftArm.xRot = -1.6F;
                        case SLAM -> LeftArm.xRot = RightArm.xRot = -2.5F;
                        case ROAR -> LeftArm.xRot = RightArm.xRot = -1.2F;
                        case STINGERS -> LeftArm.xRot = RightArm.xRot = -0.65F;
                        default -> {
                        }
                    }
                }
            }
        }, 0.5f);
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack stack, MultiBufferSource buffers, int light,
                    VettoEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                    float netHeadYaw, float headPitch) {
                if (entity.isInvisible())
                    return;
                Modelvetto<VettoEntity> model = getParentModel();
                // All three effect overlays are skipped in a shader shadow pass.
                if (!CloverShaderCompatibility.shadowPass()) {
                    if (entity.armored()) {
                        // The aura is drawn in the body part's space, and the push and pop undo
                        // that move.
                        stack.pushPose();
                        model.Body.translateAndRotate(stack);
                        CloverRhinocerosArmorLayer.renderAura(stack, buffers, ageInTicks);
                        stack.popPose();
                    }
                    if (entity.charging()) {
                        // The side argument is -1 for right and 1 for left. The left copy's time
                        // is offset by 2.7, and by 3.1 for the gloves below, so the two halves of
                        // each pair animate out of step.
                        CloverCheetahChargeLayer.renderBoot(stack, buffers, model.RightLeg, -1F, ageInTicks);
                        CloverCheetahChargeLayer.renderBoot(stack, buffers, model.LeftLeg, 1F, ageInTicks + 2.7F);
                    }
                    if (entity.bearClaws()) {
                        CloverBearClawLayer.renderAttachedGlove(stack, buffers, model.RightArm, -1F, ageInTicks);
                        CloverBearClawLayer.renderAttachedGlove(stack, buffers, model.LeftArm, 1F, ageInTicks + 3.1F);
                    }
                }
                // The eye sits outside the shadow-pass check, so it is drawn in every pass while
                // open; it is attached to the head and uses the packed light.
                if (entity.evilEyeOpen() && !entity.isInvisible())
                    CloverEvilEyeLayer.renderEye(stack, buffers, light, getParentModel().Head);
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(VettoEntity entity) {
        return this.entityTexture;
    }
}
