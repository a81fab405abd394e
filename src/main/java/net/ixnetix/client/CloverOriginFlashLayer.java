/*
 * Draws the Origin Flash blade item in a player's hand while a blade payload for that player is
 * held. show stores the latest payload per caster, replacing any earlier one. Each client tick
 * removes expired entries, or removes all of them when there is no level. Registration adds this
 * layer to every player skin renderer, and render places the blade at the hand named by the
 * payload.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.CloverOriginFlashItems;
import net.ixnetix.network.CloverOriginFlashBladePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Renders the Origin Flash blade in a player's hand. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverOriginFlashLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	/** Active blades by caster. */
	private static final Map<UUID, CloverOriginFlashBladePayload> blades = new HashMap<>();

	public CloverOriginFlashLayer(PlayerRenderer renderer) {
		super(renderer);
	}

	/**
	 * A newer payload for the same caster replaces the older one, so each player has at most one
	 * blade.
	 */
	public static void show(CloverOriginFlashBladePayload blade) {
		blades.put(blade.caster(), blade);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		ClientLevel world = Minecraft.getInstance().level;
		if (world == null)
			blades.clear();
		else
			blades.values().removeIf(b -> world.getGameTime() >= b.expires());
	}

	private static HumanoidArm arm(AbstractClientPlayer player, InteractionHand hand) {
		// The main hand maps to the player's main arm and the off hand to the opposite arm, so for
		// a left-handed player the main hand is the left arm.
		return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
	}

	/** Whether an unexpired blade is shown in the given hand. */
	public static boolean showing(AbstractClientPlayer player, InteractionHand hand) {
		CloverOriginFlashBladePayload blade = blades.get(player.getUUID());
		// This checks expiry itself rather than relying on tick pruning, which can lag a frame
		// behind.
		return blade != null && blade.hand() == hand && player.level().getGameTime() < blade.expires();
	}

	/** Stack used to render the blade. */
	public static ItemStack blade() {
		return new ItemStack(CloverOriginFlashItems.BLADE.get());
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float swing, float amount, float partial, float age, float yaw, float pitch) {
		CloverOriginFlashBladePayload blade = blades.get(player.getUUID());
		// Rendering checks only whether an entry exists, so expired blades are hidden once the
		// next client tick removes them.
		if (blade == null || player.isInvisible())
			return;
		HumanoidArm arm = arm(player, blade.hand());
		pose.pushPose();
		((PlayerModel) getParentModel()).translateToHand(arm, pose);
		// Rotate the hand-local basis, not the absolute item axes, into the familiar blade-out grip.
		pose.mulPose(Axis.XP.rotationDegrees(-90f));
		pose.mulPose(Axis.YP.rotationDegrees(180f));
		boolean left = arm == HumanoidArm.LEFT;
		// Seat the handle just past the player's fist.
		pose.translate(left ? -.0625 : .0625, .125, -.625);
		// The item is drawn with a fixed packed light value instead of the layer's light argument.
		Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(player, blade(), left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, left, pose, buffers, 15728880);
		pose.popPose();
	}

	@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent
		public static void layers(EntityRenderersEvent.AddLayers event) {
			// The layer is added to every skin model's renderer. Skins with no renderer are
			// skipped.
			for (PlayerSkin.Model skin : event.getSkins()) {
				PlayerRenderer renderer = event.getSkin(skin);
				if (renderer != null)
					renderer.addLayer(new CloverOriginFlashLayer(renderer));
			}
		}
	}
}
