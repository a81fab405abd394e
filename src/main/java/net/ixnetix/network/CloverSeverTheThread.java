/*
 * Lets a player holding the DEMON_DESTROYER_LICHT item cut a binding off themselves or an aimed
 * ally, and makes a server-side LichtEntity call its own trySever each tick while it is bound.
 * Both right-click handlers route to attempt, which picks the target (self when sneaking,
 * otherwise the aimedAlly raycast) and calls cut. cut removes one binding and, only when it did,
 * draws a thread of particles and plays sounds; attempt then starts a 240-tick cooldown. severable
 * checks the same three bindings that cut tries, so a true result means cut will act.
 */
package net.ixnetix.network;

import net.ixnetix.entity.LichtEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSeverTheThread {
	/**
	 * Reach of the ally raycast in blocks; it scales the look vector.
	 */
	private static final int RANGE = 6;
	/**
	 * Dust particle drawn at each point of the thread in cut.
	 */
	private static final DustParticleOptions THREAD = new DustParticleOptions(new Vector3f(1F, 0.94F, 0.7F), 0.38F);

	@SubscribeEvent
	public static void use(PlayerInteractEvent.RightClickItem event) {
		if (!event.getItemStack().is(IxnetixModItems.DEMON_DESTROYER_LICHT.get()))
			return;
		if (event.getEntity() instanceof ServerPlayer player)
			attempt(player, event.getHand());
		// Cancellation happens on both sides and even when attempt does nothing, so the item's
		// normal use never runs while it is held.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
	}

	@SubscribeEvent
	public static void useOnEntity(PlayerInteractEvent.EntityInteractSpecific event) {
		// Only living targets are handled; any other entity falls through to its normal
		// interaction.
		if (!(event.getTarget() instanceof LivingEntity)
				|| !event.getItemStack().is(IxnetixModItems.DEMON_DESTROYER_LICHT.get()))
			return;
		if (event.getEntity() instanceof ServerPlayer player)
			attempt(player, event.getHand());
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
	}

	/**
	 * The ray is first clipped against block colliders, and the entity search is limited to the
	 * squared distance to that clip point, so nobody behind a wall can be picked. The result is
	 * null unless the entity is not an opponent and is an ally.
	 */
	private static LivingEntity aimedAlly(ServerPlayer player) {
		Vec3 eye = player.getEyePosition();
		Vec3 ray = player.getLookAngle().scale(RANGE);
		Vec3 end = player.level().clip(new ClipContext(eye, eye.add(ray),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end,
				player.getBoundingBox().expandTowards(ray).inflate(1D),
				entity -> entity instanceof LivingEntity && entity.isPickable()
						&& entity.isAlive() && !entity.isSpectator(),
				eye.distanceToSqr(end));
		if (hit == null || !(hit.getEntity() instanceof LivingEntity target)
				|| CloverSocialServer.opponents(player, target))
			return null;
		return CloverProtectingLight.ally(player, target) ? target : null;
	}

	private static void attempt(ServerPlayer player, InteractionHand hand) {
		Item sword = player.getItemInHand(hand).getItem();
		// The cooldown is keyed on the item type, so it covers every stack of that sword.
		if (!player.isAlive() || player.isSpectator() || player.getCooldowns().isOnCooldown(sword))
			return;
		LivingEntity target = player.isShiftKeyDown() ? player : aimedAlly(player);
		// The cooldown is started only when cut actually removed a binding, so a miss or an
		// unbound target costs nothing.
		if (target != null && cut(player, target, hand))
			player.getCooldowns().addCooldown(sword, 240);
	}

	/**
	 * Highest priority with receiveCanceled means the check still runs when another listener has
	 * cancelled the tick.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void boundSwordsman(EntityTickEvent.Pre event) {
		if (event.getEntity() instanceof LichtEntity licht && !licht.level().isClientSide()
				&& severable(licht))
			licht.trySever(licht);
	}

	public static boolean severable(LivingEntity target) {
		return CloverDarkBindingServerHandler.hasDarkBinding(target)
				|| CloverFlameRopeHandler.isBound(target)
				|| CloverArrestingDarkWeave.bound(target);
	}

	public static boolean cut(LivingEntity player, LivingEntity target, InteractionHand hand) {
		// Only the first binding found, in this order, is removed per call, so a target holding
		// two bindings needs two cuts.
		if (CloverDarkBindingServerHandler.hasDarkBinding(target))
			CloverDarkBindingServerHandler.cancel(target);
		else if (CloverFlameRopeHandler.isBound(target))
			CloverFlameRopeHandler.release(target);
		else if (CloverArrestingDarkWeave.bound(target))
			CloverArrestingDarkWeave.unseal(target);
		else
			return false;
		player.swing(hand, true);
		// The cast requires a server-side caller.
		ServerLevel level = (ServerLevel) player.level();
		Vec3 center = target.getBoundingBox().getCenter();
		// Horizontal unit vector at right angles to the player's facing, used to shift the hand
		// position sideways.
		Vec3 side = Vec3.directionFromRotation(0F, player.getYRot() + 90F);
		// The start point is 0.45 forward along the look, 0.38 down and 0.32 to the side. The sign
		// is positive when the hand used is the right one: main hand with a right main arm gives
		// true==true, and offhand with a left main arm gives false==false.
		Vec3 hand0 = player.getEyePosition().add(player.getLookAngle().scale(0.45))
				.add(0D, -0.38D, 0D).add(side.scale(hand == InteractionHand.MAIN_HAND
						== (player.getMainArm() == HumanoidArm.RIGHT) ? 0.32D : -0.32D));
		Vec3 cut = hand0.lerp(center, 0.65D);
		// Seven points per block, with at least 12 steps; for a 3-block distance steps is ceil(21)
		// = 21, giving 22 points.
		int steps = Math.max(12, (int) Math.ceil(hand0.distanceTo(center) * 7D));
		for (int i = 0; i <= steps; i++) {
			double t = i / (double) steps;
			// Leaves a gap around the cut point where the END_ROD burst appears; with 21 steps, i
			// = 13, 14 and 15 (t of about 0.62, 0.67 and 0.71) are skipped.
			if (Math.abs(t - 0.65D) < 0.07D)
				continue;
			Vec3 point = hand0.lerp(center, t);
			level.sendParticles(THREAD, point.x, point.y, point.z, 1, 0, 0, 0, 0);
		}
		level.sendParticles(ParticleTypes.END_ROD, cut.x, cut.y, cut.z,
				5, 0.07D, 0.07D, 0.07D, 0.045D);
		level.playSound(null, cut.x, cut.y, cut.z, SoundEvents.LEASH_KNOT_BREAK,
				SoundSource.PLAYERS, 0.85F, 1.65F);
		level.playSound(null, cut.x, cut.y, cut.z, SoundEvents.AMETHYST_BLOCK_CHIME,
				SoundSource.PLAYERS, 0.65F, 1.8F);
		return true;
	}
}
