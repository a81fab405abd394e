/*
 * Adds character poses to a fixed set of entity models by injecting at the end of each model's
 * setupAnim, so the model's own setup runs first and these assignments override it. One injected
 * method serves every listed model class: it tests the runtime model type, takes the first
 * matching branch, and then either calls a Clover animation helper or writes joint rotations in
 * place. The first six branches also require a matching entity class, so such a model on an
 * unexpected entity gets no extra pose, while the later branches pass the entity along untyped.
 * With remap = false, the target name setupAnim is used exactly as written.
 */
package net.ixnetix.mixin;

import net.ixnetix.client.CloverCharacterAnimation;
import net.ixnetix.client.CloverLuckAnimation;
import net.ixnetix.client.CloverMagnaAnimation;
import net.ixnetix.client.CloverMereoleonaAnimation;
import net.ixnetix.client.CloverNoelleAnimation;
import net.ixnetix.client.model.ModelLilith;
import net.ixnetix.client.model.ModelLilithNaamahFusion;
import net.ixnetix.client.model.ModelNaamah;
import net.ixnetix.client.model.Modelfuegoleon;
import net.ixnetix.client.model.Modelladros;
import net.ixnetix.client.model.Modelleopold_vermillion;
import net.ixnetix.client.model.Modelluck_voltia;
import net.ixnetix.client.model.Modelmagnaentity;
import net.ixnetix.client.model.Modelmereoleona_vermillion;
import net.ixnetix.client.model.Modelnoelle_silva;
import net.ixnetix.client.model.Modelvanessaentity;
import net.ixnetix.client.model.Modelyami;
import net.ixnetix.client.model.Modelyuno;
import net.ixnetix.entity.FuegoleonVermillionEntity;
import net.ixnetix.entity.LadrosEntity;
import net.ixnetix.entity.LeopoldVermillionEntity;
import net.ixnetix.entity.LilithEntity;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.ixnetix.entity.NaamahEntity;
import net.ixnetix.entity.VanessaEnotecaEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {
        ModelLilith.class,
        ModelNaamah.class,
        ModelLilithNaamahFusion.class,
        Modelfuegoleon.class,
        Modelleopold_vermillion.class,
        Modelladros.class,
        Modelyuno.class,
        Modelyami.class,
        Modelvanessaentity.class,
        Modelmagnaentity.class,
        Modelmereoleona_vermillion.class,
        Modelluck_voltia.class,
        Modelnoelle_silva.class
}, remap = false)
public abstract class CharacterAnimationMixin {
	/** Applies the character poses to the mod's models after their own setup. */
	@Inject(method = "setupAnim", at = @At("TAIL"))
	private void clover$animate(Entity entity, float limbSwing, float limbSwingAmount,
			float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo callback) {
		// Casting through Object lets instanceof test against the model classes, which the
		// compiler would otherwise reject as unrelated to this mixin class.
		Object model = this;
		// Both the model type and the entity type must match before this branch runs.
		if (model instanceof ModelLilith<?> lilithModel && entity instanceof LilithEntity lilith) {
			CloverCharacterAnimation.lilith(lilithModel, lilith, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		} else if (model instanceof ModelNaamah<?> naamahModel && entity instanceof NaamahEntity naamah) {
			CloverCharacterAnimation.naamah(naamahModel, naamah, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		} else if (model instanceof ModelLilithNaamahFusion<?> fusionModel
				&& entity instanceof LilithNaamahFusionEntity fusion) {
			CloverCharacterAnimation.fusion(fusionModel, fusion, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		} else if (model instanceof Modelfuegoleon<?> fuegoleonModel
				&& entity instanceof FuegoleonVermillionEntity captain) {
			// The shared base pose for head, arms and legs is applied first, so the lines after it
			// can overwrite single arm angles for casting.
			CloverCharacterAnimation.pose(fuegoleonModel.Head, fuegoleonModel.RightArm,
					fuegoleonModel.LeftArm, fuegoleonModel.RightLeg, fuegoleonModel.LeftLeg,
					limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
			// A castingSpell() value below zero leaves the base pose alone. At zero or above, the
			// right arm points forward and follows the head pitch, so a head xRot of 0.2 gives
			// -1.32. The left arm goes to -1.35 only for value 2 and to -0.48 otherwise.
			if (captain.castingSpell() >= 0) {
				fuegoleonModel.RightArm.xRot = -1.52F + fuegoleonModel.Head.xRot;
				fuegoleonModel.LeftArm.xRot = captain.castingSpell() == 2 ? -1.35F : -0.48F;
			}
		} else if (model instanceof Modelleopold_vermillion<?> leopoldModel
				&& entity instanceof LeopoldVermillionEntity leo) {
			CloverCharacterAnimation.pose(leopoldModel.Head, leopoldModel.RightArm,
					leopoldModel.LeftArm, leopoldModel.RightLeg, leopoldModel.LeftLeg,
					limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
			// For castingPose 0, the left arm stays lower at -0.64. Any other non-negative value
			// copies the right arm's angle, so both arms point forward. The zRot changes then tilt
			// the two arms 0.12 in opposite directions.
			if (leo.castingPose() >= 0) {
				leopoldModel.RightArm.xRot = -1.48F + leopoldModel.Head.xRot;
				leopoldModel.LeftArm.xRot = leo.castingPose() == 0 ? -0.64F
						: leopoldModel.RightArm.xRot;
				leopoldModel.RightArm.zRot += 0.12F;
				leopoldModel.LeftArm.zRot -= 0.12F;
			}
		} else if (model instanceof Modelladros<?> ladrosModel
				&& entity instanceof LadrosEntity ladros) {
			CloverCharacterAnimation.pose(ladrosModel.Head, ladrosModel.RightArm,
					ladrosModel.LeftArm, ladrosModel.RightLeg, ladrosModel.LeftLeg,
					limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
			// An action() of 1 swings both arms sideways by 0.98. Values 2 and 3 raise both arms
			// to follow head pitch. Value 4 adds 0.35 to head pitch and lifts only the right arm.
			// Any other value keeps the base pose.
			switch (ladros.action()) {
				case 1 -> { ladrosModel.RightArm.zRot = 0.98F; ladrosModel.LeftArm.zRot = -0.98F; }
				case 2, 3 -> { ladrosModel.RightArm.xRot = -1.55F + ladrosModel.Head.xRot;
					ladrosModel.LeftArm.xRot = ladrosModel.RightArm.xRot; }
				case 4 -> { ladrosModel.Head.xRot += 0.35F; ladrosModel.RightArm.xRot = -0.6F; }
				default -> {}
			}
		} else if (model instanceof Modelyuno<?> yunoModel) {
			CloverCharacterAnimation.yuno(yunoModel, entity, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		} else if (model instanceof Modelyami<?> yamiModel) {
			CloverCharacterAnimation.yami(yamiModel, entity, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		} else if (model instanceof Modelvanessaentity<?> vanessaModel) {
			CloverCharacterAnimation.pose(vanessaModel.head, vanessaModel.right_arm,
					vanessaModel.left_arm, vanessaModel.right_leg, vanessaModel.left_leg,
					limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
			// The cast pose needs the Vanessa entity type, so any other entity on this model gets
			// only the base pose.
			if (entity instanceof VanessaEnotecaEntity v) {
				CloverCharacterAnimation.vanessaCast(vanessaModel, v, ageInTicks);
			}
		} else if (model instanceof Modelmagnaentity<?> magnaModel) {
			CloverMagnaAnimation.pose(magnaModel, entity, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		} else if (model instanceof Modelnoelle_silva<?> noelleModel) {
			CloverNoelleAnimation.pose(noelleModel, entity, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		} else if (model instanceof Modelluck_voltia<?> luckModel) {
			CloverLuckAnimation.pose(luckModel, entity, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		} else if (model instanceof Modelmereoleona_vermillion<?> mereoleonaModel) {
			CloverMereoleonaAnimation.pose(mereoleonaModel, entity, limbSwing, limbSwingAmount,
					ageInTicks, netHeadYaw, headPitch);
		}
	}
}
