/*
 * Runs a mercury spear that grows from the owner's hand along their look over six ticks, holds at
 * its full 32-block reach for twenty-two ticks and shrinks back over six. On each server tick it
 * re-aims the spear, bores through weak blocks, damages living things along it and broadcasts its
 * segment to nearby clients. cast registers spears in a static map keyed by spell id. tick drives
 * each spear through trace, which offers every segment to intercepted, then through strike and
 * send. end removes a spear and sends a final packet. A spear can be redirected to a new caster,
 * after which it stops following anyone's look.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Owner-anchored mercury spear that extends, holds and retracts along the owner's look. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverRegalSpear {
	/**
	 * Per-cast state. origin and tip bound the current segment. hit holds the UUIDs already
	 * damaged, so one spear hurts each entity at most once until a redirect clears it. blocksLeft
	 * caps how many blocks the spear may break over its whole life.
	 */
	private static final class Spear {
		final CloverSpellBudget budget = CloverSpellBudget.current();
		final UUID id = CloverSharedCast.spellId();
		final ServerLevel level;
		final Set<UUID> hit = new HashSet<>();
		final float size;
		LivingEntity owner;
		Vec3 origin;
		Vec3 tip;
		Vec3 direction;
		float damage;
		int age;
		int blocksLeft = 96;
		/**
		 * While tethered, the spear re-anchors to the owner's hand and steers toward their look
		 * each tick, and valid also requires the owner to still wield mercury.
		 */
		boolean tethered = true;

		Spear(LivingEntity owner, float damageScale, float rank) {
			this.owner = owner;
			level = (ServerLevel) owner.level();
			damage = 24F * damageScale;
			// rank is clamped to 1–5 before the square root, so size runs from 1 to about 2.24;
			// rank 4 gives 2, which strike turns into a 0.64-block hit radius.
			size = (float) Math.sqrt(Math.clamp(rank, 1F, 5F));
			direction = owner.getLookAngle().normalize();
			origin = owner.getEyePosition();
			tip = origin;
		}
	}

	/**
	 * Live spears by spell id; tick and cast iterate over copies because end removes entries
	 * mid-loop.
	 */
	private static final Map<UUID, Spear> ACTIVE = new HashMap<>();
	private static final int EXTEND_TICKS = 6, HOLD_TICKS = 22, RETRACT_TICKS = 6;
	/**
	 * 34 ticks in total; when age reaches it, the spear ends.
	 */
	private static final int DURATION = EXTEND_TICKS + HOLD_TICKS + RETRACT_TICKS;
	private static final double REACH = 32D;

	/**
	 * True for the mercury magic's spell index 4.
	 */
	public static boolean matches(int magic, int spell) {
		return "mercury".equals(CloverMagicData.magicId(magic)) && spell == 4;
	}

	public static void cast(LivingEntity owner, float damageScale, float rank) {
		// Ends every spear this owner already has, so each owner keeps at most one.
		for (var active : List.copyOf(ACTIVE.values())) {
			if (active.owner == owner)
				end(active);
		}
		var spear = new Spear(owner, damageScale, rank);
		ACTIVE.put(spear.id, spear);
		((ServerLevel) owner.level()).playSound(null, owner.blockPosition(),
				SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.2F, .5F);
	}

	/**
	 * A spear stays live while its owner is alive, connected, not spectating and still in the
	 * spear's level. While tethered, the owner must also be a NozelSilvaEntity or a player whose
	 * active magic is mercury, and must not be restrained; an untethered spear skips those two
	 * checks.
	 */
	private static boolean valid(Spear spear) {
		var owner = spear.owner;
		return owner.isAlive()
				&& (!(owner instanceof ServerPlayer player) || !player.hasDisconnected())
				&& !owner.isSpectator()
				&& owner.level() == spear.level
				&& (!spear.tethered || ((owner instanceof NozelSilvaEntity)
				|| (owner instanceof ServerPlayer player
				&& "mercury"
				.equals(CloverMagicData.magicId(CloverMagicServerHandler
						.getActiveMagicType(player)))))
				&& !CloverRestraintGate.blocked(owner));
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		for (var spear : List.copyOf(ACTIVE.values())) {
			if (!valid(spear)) {
				end(spear);
				continue;
			}
			// While the interaction layer holds the spear it is neither aged nor moved, so its
			// timeline pauses rather than running out.
			if (CloverProjectileInteractions.held(spear.id))
				continue;
			if (++spear.age >= DURATION) {
				end(spear);
				continue;
			}
			if (spear.tethered) {
				var targetDirection = spear.owner.getLookAngle().normalize();
				// Steers 80% of the way toward the new look each tick. When the two directions are
				// almost opposite (dot below -0.95) the lerp would pass near zero length, so it
				// snaps instead.
				spear.direction = spear.direction.dot(targetDirection) < -.95D
						? targetDirection
						: spear.direction.lerp(targetDirection, .8D).normalize();
				// The cross of look and world up points to the owner's right, so the anchor sits
				// 0.35 toward the main arm, 0.32 below the eye and 0.45 forward.
				var side = targetDirection.cross(new Vec3(0, 1, 0)).normalize();
				double handSide = spear.owner.getMainArm() == HumanoidArm.RIGHT ? .35D : -.35D;
				var eye = spear.owner.getEyePosition();
				var hand = eye.add(side.scale(handSide)).add(0, -.32D, 0)
						.add(targetDirection.scale(.45D));
				// Clipping from eye to hand keeps the anchor out of any block between them, so the
				// spear never starts inside a wall.
				spear.origin = spear.level.clip(new ClipContext(eye, hand,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, spear.owner))
						.getLocation();
			}
			// Extends linearly over the first six ticks, holds at 1, then retracts: age 3 gives
			// 0.5 (16 blocks), and age 31 gives (34 − 31) / 6 = 0.5 again.
			double progress = Math.min(1D, spear.age / (double) EXTEND_TICKS);
			if (spear.age > EXTEND_TICKS + HOLD_TICKS)
				progress = (DURATION - spear.age) / (double) RETRACT_TICKS;
			var requested = spear.origin.add(spear.direction.scale(REACH * progress));
			// Ends the spear rather than reaching into an unloaded chunk.
			if (!spear.level.hasChunkAt(BlockPos.containing(requested))) {
				end(spear);
				continue;
			}
			var endPoint = trace(spear, requested);
			// Null means intercepted already ended or redirected the spear this tick, so nothing
			// more is done here.
			if (endPoint == null)
				continue;
			spear.tip = endPoint;
			strike(spear);
			send(spear, 0);
		}
	}

	/**
	 * Returns true when the segment was taken over. On a redirect the new caster owns the spear
	 * and it is untethered, re-aimed from their eye at full reach, with damage scaled by
	 * powerScale. Its age is set to the end of the extend phase, so it runs the full hold and
	 * retract again, and the hit set is cleared so earlier victims can be struck. A Scutum
	 * interception ends the spear.
	 */
	private static boolean intercepted(Spear spear, Vec3 endPoint) {
		if (CloverProjectileInteractions.stepLiving(spear.level, spear.id, spear.owner,
				spear.origin, endPoint, 1F, spear.damage, () -> end(spear),
				(caster, direction, powerScale, rangeScale) -> {
					spear.owner = caster;
					spear.tethered = false;
					spear.origin = caster.getEyePosition();
					spear.direction = direction.normalize();
					spear.damage *= powerScale;
					spear.hit.clear();
					spear.age = EXTEND_TICKS;
					spear.tip = spear.origin.add(spear.direction.scale(REACH));
					send(spear, 0);
				}, () -> send(spear, 0)))
			return true;
		if (CloverScutumServerHandler.interceptSpell(spear.level, spear.origin, endPoint,
				spear.damage, spear.owner) != null) {
			end(spear);
			return true;
		}
		return false;
	}

	/**
	 * Clips from origin toward the requested point up to 25 times, offering every segment to
	 * intercepted first. A blocking block that is not wither-immune, has destroy speed at most 50
	 * and is accepted by CloverSpellTerrain.destroy costs one of blocksLeft, and the clip repeats.
	 * Any other hit stops the tip there.
	 */
	private static Vec3 trace(Spear spear, Vec3 requested) {
		for (int queries = 0; queries <= 24; queries++) {
			var hit = spear.level.clip(new ClipContext(spear.origin, requested,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, spear.owner));
			var endPoint = hit.getLocation();
			if (intercepted(spear, endPoint))
				return null;
			if (hit.getType() == HitResult.Type.MISS)
				return requested;
			var position = hit.getBlockPos();
			var state = spear.level.getBlockState(position);
			if (queries == 24 || spear.blocksLeft == 0
					|| state.is(BlockTags.WITHER_IMMUNE)
					|| state.getDestroySpeed(spear.level, position) > 50F
					|| !CloverSpellTerrain.destroy(spear.level, position, false, spear.owner))
				return endPoint;
			spear.blocksLeft--;
		}
		return spear.origin;
	}

	/**
	 * Candidates come from the segment's box widened by radius plus one. Each is kept only if its
	 * box, widened by radius, contains the origin or is crossed by the segment, and a clip from
	 * the origin to its centre meets no block. Damage goes through the cast's budget, and a player
	 * owner gains XP equal to the health plus absorption actually lost, never negative.
	 */
	private static void strike(Spear spear) {
		double radius = .32D * spear.size;
		for (var entity : spear.level.getEntitiesOfClass(LivingEntity.class,
				new AABB(spear.origin, spear.tip).inflate(radius + 1D),
				entity -> entity != spear.owner && entity.isAlive()
						&& !entity.isSpectator() && !(entity instanceof ArmorStand)
						&& !spear.hit.contains(entity.getUUID())
						&& !CloverBlackCrescentHandler.friendly(spear.owner, entity)
						&& CloverBlackCocoonServerHandler.canSpellHit(entity, spear.owner.getUUID()))) {
			AABB near = entity.getBoundingBox().inflate(radius);
			if (!near.contains(spear.origin) && near.clip(spear.origin, spear.tip).isEmpty()
					|| spear.level.clip(new ClipContext(spear.origin, entity.getBoundingBox().getCenter(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, spear.owner)).getType() != HitResult.Type.MISS)
				continue;
			// Marked before damage, so a failed or blocked hit still counts as this spear's one
			// hit on that entity.
			spear.hit.add(entity.getUUID());
			float before = entity.getHealth() + entity.getAbsorptionAmount();
			if (CloverSpellBudget.hit(spear.budget, entity, spear.owner.damageSources()
					.indirectMagic(spear.owner, spear.owner), spear.damage)
					&& spear.owner instanceof ServerPlayer player)
				CloverSpellProgressionData.addDamageXp(player,
						CloverMagicData.findMagicType("mercury"), 4,
						Math.max(0F, before - entity.getHealth() - entity.getAbsorptionAmount()));
		}
	}

	/**
	 * Phase 0 updates the segment on clients within 128 blocks of the origin; end sends phase 1.
	 */
	private static void send(Spear spear, int phase) {
		PacketDistributor.sendToPlayersNear(spear.level, null, spear.origin.x, spear.origin.y,
				spear.origin.z, 128D, new CloverSilverRainPayload(spear.id, spear.origin, spear.tip,
						spear.size, phase, spear.direction, 4));
	}

	private static void end(Spear spear) {
		// The null check makes repeated calls do nothing after the first, so only one phase-1
		// packet goes out and forget runs once.
		if (ACTIVE.remove(spear.id) == null)
			return;
		CloverProjectileInteractions.forget(spear.id);
		send(spear, 1);
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		// Drops every live spear so none carries over into another server started in the same
		// process.
		ACTIVE.clear();
	}
}
