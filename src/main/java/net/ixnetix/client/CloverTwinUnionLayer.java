/*
 * Keeps a client-side map from player UUID to an appearance (aspect bits plus the game time it
 * started), filled by receive from a network payload, cleared on logout and briefly overridden by
 * renderPreview. The layer is added to every player renderer skin at registration. Each frame it
 * reads that map, turns the time since the start into an unfold fraction over 13 ticks, and draws
 * horns, forearm and wing parts attached to the parent model's head, arms and body. Bit 1 (ice)
 * draws the right side and bit 2 (fire) the left. First-person arm rendering reuses hand with a
 * lazily built model and an anchor part, and every part is drawn through draw.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.client.model.ModelLilithNaamahFusion;
import net.ixnetix.network.CloverTwinUnionAppearancePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/** Draws the horns, forearms and wings of the twin union appearance sent by the server. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverTwinUnionLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	private static final ResourceLocation TEXTURE =
			ResourceLocation.parse("ixnetix:textures/entities/lilith_naamah_fusion.png");
	/**
	 * Static and shared by every layer instance and the first-person handler; a missing entry
	 * means the player has no appearance.
	 */
	private static final Map<UUID, Appearance> APPEARANCES = new HashMap<>();
	/**
	 * Empty part used only as a transform for the first-person forearm; its position and roll are
	 * overwritten before each use.
	 */
	private static final ModelPart FIRST_PERSON_ANCHOR = new ModelPart(List.of(), Map.of());

	/**
	 * Each layer bakes its own copy, because hand and wing reset and rewrite part poses on every
	 * draw.
	 */
	private final ModelLilithNaamahFusion<AbstractClientPlayer> parts = parts();
	/**
	 * Built on the first arm render event that needs it and then reused.
	 */
	private static ModelLilithNaamahFusion<AbstractClientPlayer> firstPerson;

	/** Aspect bits (1 ice, 2 fire) and the game time the unfolding started. */
	private record Appearance(int aspect, long started) {}

	private CloverTwinUnionLayer(PlayerRenderer renderer) {
		super(renderer);
	}

	private static ModelLilithNaamahFusion<AbstractClientPlayer> parts() {
		return new ModelLilithNaamahFusion<>(ModelLilithNaamahFusion.createBodyLayer().bakeRoot());
	}

	/**
	 * Aspect 0, or no loaded level, removes the entry. Values 1 to 3 replace it with the current
	 * game time as the start, so resending an aspect restarts the unfolding. Values above 3 leave
	 * any existing entry unchanged.
	 */
	public static void receive(CloverTwinUnionAppearancePayload payload) {
		Minecraft client = Minecraft.getInstance();
		if (payload.aspect() == 0
				|| client.level == null) {
			APPEARANCES.remove(payload.player());
		} else if (payload.aspect() <= 3) {
			APPEARANCES.put(payload.player(),
					new Appearance(payload.aspect(), client.level.getGameTime()));
		}
	}

	/**
	 * Returns 0 when the player has no entry.
	 */
	public static int aspect(AbstractClientPlayer player) {
		Appearance appearance = APPEARANCES.get(player.getUUID());
		return appearance == null ? 0 : appearance.aspect;
	}

	/** Temporarily gives the player a fully unfolded appearance while drawing a preview. */
	static void renderPreview(AbstractClientPlayer player, int aspect, Runnable draw) {
		UUID id = player.getUUID();
		// The start is set 13 ticks in the past, so render computes (13 + partial) / 13, which
		// clamps to 1 (fully unfolded). The finally block puts back the previous entry, or removes
		// it, even if draw throws.
		Appearance previous = APPEARANCES.put(id, new Appearance(aspect,
				player.level().getGameTime() - 13L));
		try {
			draw.run();
		} finally {
			if (previous == null) {
				APPEARANCES.remove(id);
			} else {
				APPEARANCES.put(id, previous);
			}
		}
	}

	/** Forgets all appearances when leaving a world. */
	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		APPEARANCES.clear();
	}


	@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD,
			value = Dist.CLIENT)
	public static final class Registration {
		@SubscribeEvent
		public static void layers(EntityRenderersEvent.AddLayers event) {
			for (PlayerSkin.Model skin : event.getSkins()) {
				PlayerRenderer renderer = (PlayerRenderer)(Object)event.getSkin(skin);
				// Skins without a player renderer are skipped, so the layer is only added where a
				// renderer exists.
				if (renderer != null) {
					renderer.addLayer(new CloverTwinUnionLayer(renderer));
				}
			}
		}
	}

	@Override
	public void render(
			PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
			float swing, float movement, float partial, float age, float yaw, float pitch
	) {
		Appearance appearance = APPEARANCES.get(player.getUUID());
		if (appearance == null || player.isInvisible() || player.isSpectator()) {
			return;
		}

		PlayerModel<AbstractClientPlayer> body = getParentModel();
		// Ticks since the start, plus the partial tick, over 13, clamped to 0..1. For example, 6
		// ticks after the start with partial 0.5 gives 6.5 / 13 = 0.5.
		float unfold = Mth.clamp(
				(player.level().getGameTime() - appearance.started + partial)
						/ 13.0F,
				0.0F, 1.0F
		);
		// Any state off the ground and out of water counts as flying, so an ordinary jump switches
		// the wings to the flying pose and beat.
		boolean flying = player.isFallFlying()
				|| player.getAbilities().flying
				|| (!player.onGround() && !player.isInWater());

		// Aspect 3 has both bits set, so both sides are drawn.
		if ((appearance.aspect & 1) != 0) {
			horns(body.head, parts.horn_up_r_b1, parts.horn_dn_r_b1, pose, buffers, light, unfold);
			hand(parts.Forearm_Ice, body.rightArm, pose, buffers, light, true, unfold);
			wing(parts.Wing_Ice, parts.Wing_Ice_Outer, parts.Wing_Ice_Lower, body.body, pose,
					buffers, light, true, flying, unfold, age, movement);
		}
		if ((appearance.aspect & 2) != 0) {
			horns(body.head, parts.horn_up_l_b1, parts.horn_dn_l_b1, pose, buffers, light, unfold);
			hand(parts.Forearm_Fire, body.leftArm, pose, buffers, light, false, unfold);
			wing(parts.Wing_Fire, parts.Wing_Fire_Outer, parts.Wing_Fire_Lower, body.body, pose,
					buffers, light, false, flying, unfold, age, movement);
		}
	}

	private static void horns(
			ModelPart head, ModelPart upper, ModelPart lower,
			PoseStack pose, MultiBufferSource buffers, int light, float reveal
	) {
		pose.pushPose();
		head.translateAndRotate(pose);
		// Offset within the head's transform. The horn scale grows from 0.45 to 0.72 as reveal
		// goes from 0 to 1.
		pose.translate(0.0F, -0.425F, -0.175F);
		float scale = Mth.lerp(reveal, 0.45F, 0.72F);
		pose.scale(scale, scale, scale);
		draw(upper, pose, buffers, light);
		draw(lower, pose, buffers, light);
		pose.popPose();
	}

	private static void hand(
			ModelPart forearm, ModelPart shoulder,
			PoseStack pose, MultiBufferSource buffers, int light, boolean ice, float reveal
	) {
		// After resetPose the position and rotation are zeroed, so the forearm sits at the
		// shoulder's origin and all placement comes from the shoulder transform and the offsets
		// below.
		forearm.resetPose();
		forearm.z = 0.0F;
		forearm.y = 0.0F;
		forearm.x = 0.0F;
		forearm.zRot = 0.0F;
		forearm.yRot = 0.0F;
		forearm.xRot = 0.0F;
		pose.pushPose();
		shoulder.translateAndRotate(pose);
		// Shifts the forearm one pixel sideways, with the sign chosen by side. The vertical scale
		// is 0.55 times lerp(reveal, 0.45, 1), about 0.25 when hidden and 0.55 when fully
		// revealed.
		pose.translate((ice ? -1 : 1) / 16.0F, 0.08125F, 0.0F);
		pose.scale(0.86F, 0.55F * Mth.lerp(reveal, 0.45F, 1.0F), 0.87F);
		draw(forearm, pose, buffers, light);
		pose.popPose();
	}

	private static void wing(
			ModelPart wing, ModelPart outer, ModelPart lower, ModelPart body,
			PoseStack pose, MultiBufferSource buffers, int light,
			boolean ice, boolean flying, float unfold, float age, float movement
	) {
		// The rotations below use += and -=, so without these resets they would pile up from frame
		// to frame.
		wing.resetPose();
		outer.resetPose();
		lower.resetPose();

		// Mirror the wing per side and flap faster and wider while airborne.
		float side = ice ? 1.0F : -1.0F;
		wing.x = -side * 2.7F;
		wing.y = 3.1F;
		wing.z = 2.8F;
		// While flying the beat uses frequency 0.23 and amplitude 0.23. On the ground it uses
		// frequency 0.11 and amplitude 0.062 + 0.08 × movement, so walking widens it. The fire
		// wing lags by 0.46 rad.
		float beat = Mth.sin(age * (flying ? 0.23F : 0.11F) + (ice ? 0.0F : 0.46F))
				* (flying ? 0.23F : 0.062F + movement * 0.08F);
		// (1 − unfold) × 1.02 swings the wing back while folded: 1.02 rad at unfold 0 and nothing
		// once fully unfolded.
		wing.yRot += side * (beat + (flying ? 0.03F : 0.51F) + (1.0F - unfold) * 1.02F);
		wing.zRot += side * (flying ? -0.12F : 0.17F) + beat * 0.37F;
		wing.xRot += flying ? 0.22F : 0.03F;
		outer.yRot += side * ((flying ? -0.05F : 0.17F) + beat * 0.82F);
		outer.zRot -= beat * 0.13F;
		lower.xRot += beat * 0.29F;

		pose.pushPose();
		body.translateAndRotate(pose);
		// Grows from 0.46 to 0.96 when flying or to 0.85 on the ground.
		float scale = Mth.lerp(unfold, 0.46F, flying ? 0.96F : 0.85F);
		pose.scale(scale, scale, scale);
		draw(wing, pose, buffers, light);
		pose.popPose();
	}

	private static void draw(ModelPart part, PoseStack pose, MultiBufferSource buffers, int light) {
		// Block light is raised to at least 10 while sky light is kept, so the parts stay visible
		// in the dark. For example, block 3 with sky 15 becomes block 10 with sky 15.
		int lit = LightTexture.pack(Math.max(10, LightTexture.block(light)), LightTexture.sky(light));
		part.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), lit, OverlayTexture.NO_OVERLAY);
	}

	@SubscribeEvent
	public static void firstPerson(RenderArmEvent event) {
		if (event.getPlayer().isInvisible()) {
			return;
		}
		// The right arm maps to the ice bit (1) and the left arm to the fire bit (2); the method
		// returns unless that bit is set.
		boolean ice = event.getArm() == HumanoidArm.RIGHT;
		if ((aspect(event.getPlayer()) & (ice
				? 1
				: 2)) == 0) {
			return;
		}
		if (firstPerson == null) {
			firstPerson = parts();
		}
		// Places the anchor 5 units to the arm's side and 2 down, with a slight roll. The forearm
		// is then drawn fully revealed (1.0).
		FIRST_PERSON_ANCHOR.setPos(ice ? -5.0F : 5.0F, 2.0F, 0.0F);
		FIRST_PERSON_ANCHOR.zRot = ice ? 0.1F : -0.1F;
		hand(
				ice ? firstPerson.Forearm_Ice : firstPerson.Forearm_Fire,
				FIRST_PERSON_ANCHOR, event.getPoseStack(), event.getMultiBufferSource(),
				event.getPackedLight(), ice, 1.0F
		);
	}
}
