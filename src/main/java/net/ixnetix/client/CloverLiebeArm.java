/*
 * While CloverLiebeLock is active, blocks the use key and first-person main-hand rendering, and
 * hides the local player's main arm, sleeve and held item in third-person renders. The pre handler
 * saves the arm's visibility, scale and main-hand stack into static fields, and the post handler
 * restores them, so the two run as a pair around each render.
 */
package net.ixnetix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverLiebeArm {
	private static boolean armVisible;
	private static boolean sleeveVisible;
	private static float sx;
	private static float sy;
	private static float sz;
	private static ItemStack held;

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void use(final InputEvent.InteractionKeyMappingTriggered event) {
		// Cancelling stops the use action, and setSwingHand(false) also suppresses the arm swing.
		if (CloverLiebeLock.active() && event.isUseItem()) {
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void hand(final RenderHandEvent event) {
		// Only the main hand is cancelled; the off hand still draws in first person.
		if (CloverLiebeLock.active() && event.getHand() == InteractionHand.MAIN_HAND) {
			event.setCanceled(true);
		}
	}

	// Hides the main arm, its sleeve and the held item for this render; restored in post
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void pre(final RenderPlayerEvent.Pre event) {
		// Other players render normally; only the local player's model is altered.
		if (!CloverLiebeLock.active() || event.getEntity() != Minecraft.getInstance().player) {
			return;
		}
		final PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
		final boolean right = event.getEntity().getMainArm() == HumanoidArm.RIGHT;
		final ModelPart arm = right ? model.rightArm : model.leftArm;
		final ModelPart sleeve = right ? model.rightSleeve : model.leftSleeve;
		armVisible = arm.visible;
		sleeveVisible = sleeve.visible;
		arm.visible = false;
		sleeve.visible = false;
		sx = arm.xScale;
		sy = arm.yScale;
		sz = arm.zScale;
		arm.xScale = arm.yScale = arm.zScale = 0;
		held = event.getEntity().getMainHandItem();
		// The real main-hand stack is swapped for EMPTY so the item draws nothing; post puts the
		// saved stack back.
		event.getEntity().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
	}

	/**
	 * Highest priority restores the model before other Post listeners run, mirroring pre running
	 * last among Pre listeners.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void post(final RenderPlayerEvent.Post event) {
		if (!CloverLiebeLock.active() || event.getEntity() != Minecraft.getInstance().player) {
			return;
		}
		final PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
		final boolean right = event.getEntity().getMainArm() == HumanoidArm.RIGHT;
		final ModelPart arm = right ? model.rightArm : model.leftArm;
		arm.xScale = sx;
		arm.yScale = sy;
		arm.zScale = sz;
		// The null check keeps a post without a matching pre from replacing the main hand, and
		// clearing held afterwards stops a stale stack being restored twice.
		if (held != null) {
			event.getEntity().setItemInHand(InteractionHand.MAIN_HAND, held);
		}
		held = null;
		arm.visible = armVisible;
		(right ? model.rightSleeve : model.leftSleeve).visible = sleeveVisible;
	}
}
