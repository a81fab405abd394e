/*
 * Draws flame knuckle items on both hands of players that `CloverSoulChainEffects.caster` accepts.
 * In third person a render layer is added to each player renderer. In first person the normal hand
 * render is cancelled and two fists are drawn instead. `pose` sets the matching arm angles, and a
 * tick handler emits flame particles. `leftPunch` keeps per-player state in `PUNCHES`, shared by
 * `pose` and the first-person path, so successive swings alternate fists.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverFlameKnucklesLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	/**
	 * Counts every knuckle drawn by either path; it is never reset here.
	 */
	public static int renderedHands;
	private static final Map<UUID, Punch> PUNCHES = new HashMap<>();

	private static class Punch {
		/**
		 * Starts at -1, so the first call for a player always evaluates the swing.
		 */
		int tick = -1;
		float previous;
		boolean left;
	}

	/**
	 * Evaluated at most once per player tick. The fist flips when the attack animation starts
	 * (previous ≤ 0, now > 0) or restarts (progress drops while still positive); for example,
	 * previous 0.6 and now 0.2 counts as a new swing.
	 */
	public static boolean leftPunch(AbstractClientPlayer p) {
		Punch state = PUNCHES.computeIfAbsent(p.getUUID(), id -> new Punch());
		if (state.tick != p.tickCount) {
			float progress = p.attackAnim;
			if (progress > 0 && (state.previous <= 0 || progress < state.previous))
				state.left = !state.left;
			state.previous = progress;
			state.tick = p.tickCount;
		}
		return state.left;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
		PUNCHES.clear();
	}

	public static void pose(net.minecraft.client.model.PlayerModel<?> model, AbstractClientPlayer player, float partial) {
		if (!CloverSoulChainEffects.caster(player))
			return;
		boolean left = leftPunch(player);
		// The punch value rises from 0 to a peak of 1 at animation 0.25 (sqrt 0.5 times π is π/2),
		// then falls back to 0 at 1.
		float punch = (float) Math.sin(Math.sqrt(player.getAttackAnim(partial)) * Math.PI);
		// Both arms are raised by 0.9 radians; at the peak the punching arm goes to -2.0.
		model.rightArm.xRot = -.9f - (left ? 0 : 1.1f * punch);
		model.leftArm.xRot = -.9f - (left ? 1.1f * punch : 0);
		model.rightArm.yRot = -.18f;
		model.leftArm.yRot = .18f;
		model.rightArm.zRot = .12f;
		model.leftArm.zRot = -.12f;
		// Twists the body up to 0.18 radians towards the punching side.
		model.body.yRot = (left ? -1 : 1) * .18f * punch;
		// Sleeves and jacket copy the new rotations so the outer skin layer follows.
		model.rightSleeve.copyFrom(model.rightArm);
		model.leftSleeve.copyFrom(model.leftArm);
		model.jacket.copyFrom(model.body);
	}

	public CloverFlameKnucklesLayer(PlayerRenderer renderer) {
		super(renderer);
	}

	private static ItemStack knuckles() {
		return new ItemStack(IxnetixModItems.FLAME_KNUCKLES.get());
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float swing,
			float amount, float partial, float age, float yaw, float pitch) {
		if (!CloverSoulChainEffects.caster(player) || player.isInvisible())
			return;
		for (HumanoidArm arm : HumanoidArm.values()) {
			boolean right = arm == HumanoidArm.RIGHT;
			pose.pushPose();
			getParentModel().translateToHand(arm, pose);
			pose.mulPose(Axis.XP.rotationDegrees(-90));
			pose.mulPose(Axis.YP.rotationDegrees(180));
			// Offsets the item by 1/16 to either side of the hand, mirrored per arm.
			pose.translate(right ? .0625 : -.0625, .125, -.625);
			// 15728880 is Minecraft's full-bright packed light, so the knuckles ignore world
			// lighting. The flag marks the left-hand render.
			Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(player, knuckles(),
					right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
					!right, pose, buffers, 15728880);
			pose.popPose();
			renderedHands++;
		}
	}

	/**
	 * Runs at highest priority and cancels both hand events. Fists are drawn only during the
	 * main-hand event, so they appear once per frame.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void hand(RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.getCameraEntity() != mc.player || !mc.options.getCameraType().isFirstPerson()
				|| !CloverSoulChainEffects.caster(mc.player))
			return;
		event.setCanceled(true);
		if (event.getHand() != InteractionHand.MAIN_HAND)
			return;
		PoseStack pose = event.getPoseStack();
		boolean left = leftPunch(mc.player);
		float strike = (float) Math.sin(Math.sqrt(mc.player.getAttackAnim(event.getPartialTick())) * Math.PI);
		for (int side : new int[] { -1, 1 }) {
			// Side -1 is the left fist. Only the fist that `leftPunch` chose gets the strike, and
			// the other stays at rest.
			float punch = side == -1 == left ? strike : 0;
			pose.pushPose();
			// At the peak, the punching fist moves 0.13 inward, 0.12 up and 0.3 forward, and tilts
			// 20 degrees.
			pose.translate(side * (.47d - .13 * punch), -.48 + .12 * punch, -.70 - .30 * punch);
			pose.mulPose(Axis.XP.rotationDegrees(-20 * punch));
			mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(mc.player, knuckles(),
					side == 1 ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
							: ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
					side == -1, pose, event.getMultiBufferSource(), 15728880);
			pose.popPose();
			renderedHands++;
		}
	}

	@SubscribeEvent
	public static void flames(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Particles spawn every third game tick and not while paused.
		if (mc.level == null || mc.player == null || mc.isPaused() || mc.level.getGameTime() % 3L != 0L)
			return;
		for (AbstractClientPlayer player : mc.level.players()) {
			if (!CloverSoulChainEffects.caster(player) || player.isInvisible()
					|| player.distanceToSqr(mc.player) > 1024)
				continue;
			double yaw = Math.toRadians(player.yBodyRot);
			// Places one rising flame on each side, 0.32 from the body axis along the body yaw, at
			// a height of 0.85.
			for (int side : new int[] { -1, 1 })
				mc.level.addParticle(ParticleTypes.FLAME, player.getX() + Math.cos(yaw) * side * .32, player.getY() + .85,
						player.getZ() + Math.sin(yaw) * side * .32, 0, .018, 0);
		}
	}

	/**
	 * On the mod bus, adds the layer to the renderer of each player skin model.
	 */
	@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent
		public static void layers(EntityRenderersEvent.AddLayers event) {
			for (PlayerSkin.Model skin : event.getSkins()) {
				PlayerRenderer renderer = event.getSkin(skin);
				if (renderer != null)
					renderer.addLayer(new CloverFlameKnucklesLayer(renderer));
			}
		}
	}
}
