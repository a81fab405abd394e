/*
 * Renders a player-shaped corpse with an armour layer. It reads the entity's rise progress both to
 * sink the whole body into the ground and to hunch its pose while it climbs out. Once risen, it
 * keeps a shambling idle sway and swings the right arm for attacks.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.OrdinaryCorpseEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class OrdinaryCorpseRenderer extends HumanoidMobRenderer<OrdinaryCorpseEntity, HumanoidModel<OrdinaryCorpseEntity>> {

	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/ordinary_corpse.png");

	public OrdinaryCorpseRenderer(EntityRendererProvider.Context context) {
		// Starting from the player model means the standard player skin layout is expected of the
		// corpse texture.
		super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)) {
			@Override
			public void setupAnim(OrdinaryCorpseEntity entity, float limb, float speed, float age, float yaw, float pitch) {
				// The vanilla humanoid pose is built first; body and rightArm.yRot add to it,
				// while the head tilt and both arm pitches replace it outright.
				super.setupAnim(entity, limb, speed, age, yaw, pitch);
				// rising is 1 while the corpse is still buried and 0 once fully risen, so it
				// scales the extra lean and the raised arms.
				float rising = 1.0F - entity.riseFraction(age - entity.tickCount);
				// Adding the entity id offsets the phase, so nearby corpses do not sway in
				// lockstep.
				float shamble = (float) Math.sin(age * 0.14 + entity.getId());
				float bite = (float) Math.sin(Math.PI * entity.getAttackAnim(age - entity.tickCount));
				body.xRot += 0.14F + rising * 0.50F;
				head.zRot = 0.08F * shamble;
				leftArm.xRot = -0.66F - 0.17F * shamble - 1.25F * rising - 0.25F * speed;
				rightArm.xRot = -0.91F + 0.12F * shamble - 0.85F * rising - 0.85F * bite;
				rightArm.yRot -= 0.25F * bite;
				// Damping the left leg's walk swing to 65 percent gives it a dragging step.
				leftLeg.xRot *= 0.65F;
			}
		}, 0.5F);
		// The armour layer uses the player inner and outer armour models so equipped armour fits
		// the player-shaped body.
		this.addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
				new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), context.getModelManager()));
	}

	@Override
	public Vec3 getRenderOffset(OrdinaryCorpseEntity entity, float partial) {
		// Sink the corpse into the ground until it has fully risen, eased with a smoothstep curve
		float rise = entity.riseFraction(partial);
		// Smoothstep easing: rise 0.25 gives about 0.16, so the body is sunk by about 84 percent
		// of its height; rise 0.5 sinks it by half and rise 1 by nothing.
		float eased = rise * rise * (3 - 2 * rise);
		return super.getRenderOffset(entity, partial).add(0, -entity.getBbHeight() * (1 - eased), 0);
	}

	@Override
	public ResourceLocation getTextureLocation(OrdinaryCorpseEntity entity) {
		return entityTexture;
	}
}
