/*
 * Manages a timed, summoned scythe for players using the "blood_witch_queen" magic, plus a
 * cooldown-gated sweep for mobs that hold one. cast moves the held item into a free slot, stores a
 * Summon keyed by player UUID with a random token, and puts a scythe carrying that token in the
 * main hand. valid later checks a stack's token against the stored Summon. Player and mob sweeps
 * share performSweep, which damages targets in a frontal arc. The server tick and the logout,
 * death, dimension-change and stopping events call clear, which drops the record and empties every
 * scythe from the inventory.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.CloverBloodItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverLifebloodScythe {

	/**
	 * Measured in game ticks: 20 * 60 = 1200, one minute at the normal 20 ticks per second.
	 */
	public static final int DURATION = 20 * 60;

	/**
	 * owner is the exact player object, so active can compare by identity; token ties one stack to
	 * one cast; expires is an absolute game time; output is clamped to 1..5 by cast.
	 */
	private record Summon(ServerPlayer owner, UUID token, long expires, float output) {}

	/**
	 * Holds at most one summon per player UUID; a new cast replaces the old entry after clear.
	 */
	private static final Map<UUID, Summon> ACTIVE = new HashMap<>();

	public static boolean matches(int magicType, int slot) {
		return "blood_witch_queen".equals(CloverMagicData.magicId(magicType)) && slot == 1;
	}

	public static boolean active(ServerPlayer p) {
		Summon summon = ACTIVE.get(p.getUUID());
		// The identity check means a new ServerPlayer object with the same UUID, such as after a
		// relog, does not count as active.
		return summon != null && summon.owner == p && summon.expires > p.serverLevel().getGameTime();
	}

	public static boolean valid(ServerPlayer p, ItemStack stack) {
		// Creative players may use any scythe, even one without a token or an active summon.
		if (p.isCreative() && stack.is(CloverBloodItems.LIFEBLOOD_SCYTHE.get()))
			return true;
		if (!active(p)) return false;
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// A scythe from an earlier cast keeps a stale token and is rejected. The get is non-null
		// here because active returned true.
		return tag.hasUUID("blood_summon") && tag.getUUID("blood_summon").equals(ACTIVE.get(p.getUUID()).token);
	}

	public static boolean prepare(ServerPlayer p, boolean feedback) {
		// There is room if there is nothing to move, if the held item is a scythe that clear will
		// delete, or if getFreeSlot finds a slot, since it returns -1 when none is free.
		boolean room = p.getMainHandItem().isEmpty()
				|| p.getMainHandItem().is(CloverBloodItems.LIFEBLOOD_SCYTHE.get())
				|| p.getInventory().getFreeSlot() >= 0;
		if (!room && feedback)
			p.displayClientMessage(
					net.minecraft.network.chat.Component.literal(
							"Make one inventory slot free for your held item"),
					true);
		return room;
	}

	public static void cast(ServerPlayer p, float output) {
		if (!prepare(p, false))
			return;
		// Clear runs before the main hand is read, so a scythe held from a previous cast is
		// already gone and previous is empty, as prepare assumed.
		clear(p);
		ItemStack previous = p.getMainHandItem();
		if (!previous.isEmpty())
			p.getInventory().setItem(p.getInventory().getFreeSlot(), previous.copy());
		Summon summon = new Summon(p, UUID.randomUUID(),
				p.serverLevel().getGameTime() + DURATION, Math.clamp(output, 1f, 5f));
		ACTIVE.put(p.getUUID(), summon);
		ItemStack stack = new ItemStack(CloverBloodItems.LIFEBLOOD_SCYTHE.get());
		CustomData.update(DataComponents.CUSTOM_DATA, stack,
				tag -> tag.putUUID("blood_summon", summon.token));
		p.setItemInHand(InteractionHand.MAIN_HAND, stack);
		p.getInventory().setChanged();
		p.containerMenu.broadcastChanges();
		p.serverLevel().playSound(null, p.blockPosition(),
				SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, .7f, .7f);
		hitParticles(p, p);
	}

	public static boolean sweep(ServerPlayer p, InteractionHand hand) {
		ItemStack stack = p.getItemInHand(hand);
		if (!p.isAlive() || p.isSpectator() || !valid(p, stack)
				|| CloverRestraintGate.blocked(p)
				|| p.getCooldowns().isOnCooldown(stack.getItem())
				|| !p.isCreative()
						&& CloverMagicServerHandler.getActiveMagicType(p)
								!= CloverMagicData.findMagicType("blood_witch_queen"))
			return false;
		// A 40-tick cooldown on the item, which the isOnCooldown check above enforces on the next
		// sweep.
		p.getCooldowns().addCooldown(stack.getItem(), 40);
		p.swing(hand, true);
		Summon summon = ACTIVE.get(p.getUUID());
		int magic = CloverMagicData.findMagicType("blood_witch_queen");
		// summon is null only on the creative path, which then uses a multiplier of 1.0.
		float damage = 12f * CloverDarkDamage.strength(p, magic, 1,
				summon == null ? 1.0 : summon.output);
		return performSweep(p, damage);
	}

	public static boolean sweepNpc(Mob p) {
		if (!p.isAlive() || p.level().isClientSide || CloverRestraintGate.blocked(p)
				|| !p.getMainHandItem().is(CloverBloodItems.LIFEBLOOD_SCYTHE.get()))
			return false;
		long now = p.level().getGameTime();
		// A missing key reads as 0, so a mob's first sweep is always allowed; after that it waits
		// 100 ticks.
		if (now < p.getPersistentData().getLong("blood_sweep_ready"))
			return false;
		p.getPersistentData().putLong("blood_sweep_ready", now + 100);
		p.swing(InteractionHand.MAIN_HAND);
		return performSweep(p, 22f);
	}

	private static boolean performSweep(LivingEntity p, float damage) {
		var level = (net.minecraft.server.level.ServerLevel) p.level();
		Vec3 origin = p.position().add(0, 1, 0);
		// Looking straight up or down leaves a near-zero horizontal vector, so facing is rebuilt
		// from yaw as (-sin yaw, 0, cos yaw).
		Vec3 look = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize();
		if (look.lengthSqr() < .01)
			look = new Vec3(-Math.sin(Math.toRadians(p.getYRot())), 0,
					Math.cos(Math.toRadians(p.getYRot())));
		int magic = CloverMagicData.findMagicType("blood_witch_queen");
		for (LivingEntity target : ((net.minecraft.server.level.ServerLevel) p.level()).getEntitiesOfClass(
				LivingEntity.class, p.getBoundingBox().inflate(4.0, 1.5, 4.0))) {
			// The offset runs from chest height (feet + 1) to the target's center. It is rejected
			// beyond 4 blocks horizontally (16 squared), beyond 2 blocks vertically, at a dot
			// below .15 (about 81 degrees off facing), or when a block collider lies between the
			// eyes and the center.
			Vec3 offset = target.getBoundingBox().getCenter().subtract(origin);
			// Only hostile targets in a frontal arc with a clear line of sight are hit
			if (!target.isAlive() || target.isSpectator()
					|| CloverBlackCrescentHandler.friendly(p, target)
					|| target instanceof ArmorStand
					|| offset.horizontalDistanceSqr() > 16
					|| Math.abs(offset.y) > 2
					|| offset.normalize().dot(look) < .15
					|| p.level()
							.clip(new ClipContext(p.getEyePosition(),
									target.getBoundingBox().getCenter(),
									ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
							.getType() != HitResult.Type.MISS)
				continue;
			// Health plus absorption before the hit gives the damage actually dealt: 20 before and
			// 14 after yields 6 XP. The max keeps the value from going negative.
			float before = target.getHealth() + target.getAbsorptionAmount();
			DamageSource source = p.damageSources().indirectMagic(p, p);
			if (CloverScaledSpellDamage.hurt(target,
					p instanceof ServerPlayer
							? new CloverDarkDamage.SpellSource(source)
							: source,
					damage)) {
				if (p instanceof ServerPlayer player)
					CloverSpellProgressionData.addDamageXp(player, magic, 1,
							Math.max(0f, before - target.getHealth()
									- target.getAbsorptionAmount()));
				// The arguments point from the target toward the attacker, and knockback pushes
				// the target away from that direction.
				target.knockback(.5, p.getX() - target.getX(), p.getZ() - target.getZ());
				hitParticles(p, target);
			}
		}
		// The payload and sound play on every sweep, within 96 blocks, even if no target was hit,
		// and the method still returns true.
		PacketDistributor.sendToPlayersNear((net.minecraft.server.level.ServerLevel) p.level(), null,
				p.getX(), p.getY(), p.getZ(), 96, new CloverFinralGatePayload(UUID.randomUUID(), 18,
						origin, p.getYRot(), 0));
		((net.minecraft.server.level.ServerLevel) p.level()).playSound(null, p.blockPosition(),
				SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1f, .65f);
		return true;
	}

	public static void hitParticles(LivingEntity p, LivingEntity target) {
		((net.minecraft.server.level.ServerLevel) p.level()).sendParticles(
				new DustParticleOptions(new Vector3f(.65f, .015f, .055f), 1.2f),
				target.getX(), target.getY() + target.getBbHeight() * .6,
				target.getZ(), 12, .25, .35, .25, .02);
	}

	public static void clear(ServerPlayer p) {
		ACTIVE.remove(p.getUUID());
		// Every slot is scanned, and creative scythes without a token are removed as well.
		for (int i = 0; i < p.getInventory().getContainerSize(); i++)
			if (p.getInventory().getItem(i).is(CloverBloodItems.LIFEBLOOD_SCYTHE.get()))
				p.getInventory().setItem(i, ItemStack.EMPTY);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// The values are copied because clear removes map entries while this loop runs.
		for (Summon summon : List.copyOf(ACTIVE.values())) {
			ServerPlayer p = summon.owner;
			// active(p) returning false covers expiry as well as a replaced player object.
			if (!p.isAlive() || p.hasDisconnected() || p.isSpectator() || !active(p)
					|| CloverMagicServerHandler.getActiveMagicType(p)
							!= CloverMagicData.findMagicType("blood_witch_queen"))
				clear(p);
		}
	}

	@SubscribeEvent
	public static void attack(AttackEntityEvent event) {
		// Only melee hits made with a scythe are cancelled: when it fails valid, for example with
		// a stale token, when the player is restrained, or when the target is friendly.
		if (event.getEntity() instanceof ServerPlayer p
				&& p.getMainHandItem().is(CloverBloodItems.LIFEBLOOD_SCYTHE.get())
				&& (!valid(p, p.getMainHandItem()) || CloverRestraintGate.blocked(p)
						|| CloverBlackCrescentHandler.friendly(p, event.getTarget())))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) clear(p);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) clear(p);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) clear(p);
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		for (Summon summon : List.copyOf(ACTIVE.values())) clear(summon.owner);
		// clear already removes each owner's entry; this empties anything left over.
		ACTIVE.clear();
	}

	private CloverLifebloodScythe() {}
}
