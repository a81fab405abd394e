/*
 * Runs the server side of a five-blade fire slash spell. windup sends preview packets and keeps
 * them in PREPARING. cast drops those previews and puts COUNT Slash objects into ACTIVE; the
 * blades of one cast share a single victim set. On each server tick, advance moves every slash and
 * sweeps its curved blade across blocks and entities. It cuts or stops on terrain, hands the step
 * to other spell systems that can hold, reflect or absorb it, then burns and damages targets. Each
 * step is sent to nearby players as a FLIGHT or REMOVE packet, and both static maps are cleared
 * when the server stops.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.LadrosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverSpiritData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSalamanderClaw {
	/**
	 * Slots run 0 to 4, and the Slash constructor centres them on slot 2.
	 */
	public static final int COUNT = 5;
	/**
	 * The total distance a blade may travel. advance shortens the last step so it ends exactly at
	 * this limit.
	 */
	public static final double RANGE = 36;
	/**
	 * Base damage before it is multiplied by the slash's power.
	 */
	public static final float DAMAGE = 72;

	/**
	 * Keyed by spell id. The linked order makes each tick advance slashes in the order they were
	 * cast.
	 */
	private static final Map<UUID, Slash> ACTIVE = new LinkedHashMap<>();
	/**
	 * Keyed by player UUID. It keeps the preview packets so cancelWindup can send REMOVE with the
	 * same ids and positions.
	 */
	private static final Map<UUID, List<CloverSalamanderClawPayload>> PREPARING = new HashMap<>();

	private static final class Slash {
		final CloverSpellBudget budget = CloverSpellBudget.current();
		final UUID id = CloverSharedCast.spellId();
		final LivingEntity caster;
		final ServerLevel level;
		final float scale;
		final int index;
		/**
		 * One set is shared by all five blades of a cast, so a target is hit at most once per
		 * cast.
		 */
		final Set<UUID> victims;
		/**
		 * owner changes when the slash is reflected; caster always stays the entity that fired it.
		 */
		LivingEntity owner;
		Vec3 position, direction;
		/**
		 * speed is blocks moved per tick. It starts at 1.8 and a reflection can raise it to at
		 * most 4.
		 */
		float power, speed = 1.8F;
		double traveled;
		int age;

		Slash(LivingEntity shooter, int slot, float power, float output, Set<UUID> victims) {
			owner = shooter;
			caster = shooter;
			level = (ServerLevel) shooter.level();
			index = slot;
			this.power = power;
			// Gives a scale of 1 to 2. For example, output 4 gives sqrt(4) = 2, and any output of
			// 1 or less gives 1.
			scale = (float) Math.sqrt(Math.clamp(output, 1, 4));
			this.victims = victims;
			Vec3 forward = shooter.getLookAngle().normalize();
			Vec3 right = CloverSalamanderClaw.right(forward);
			// Offsets the slot sideways by (slot - 2) * 1.35 * scale. At scale 1, slot 0 starts
			// 2.7 blocks left of centre and slot 4 starts 2.7 blocks right.
			position = CloverSalamanderClaw.origin(shooter, scale).add(right.scale((slot - 2) * 1.35 * scale));
			// Fans the blades slightly by adding (slot - 2) * 0.035 of the right vector before
			// normalizing.
			direction = forward.add(right.scale((slot - 2) * 0.035)).normalize();
		}
	}

	public static boolean matches(int magicIndex, int spellIndex) {
		return "spirit_fire".equals(CloverMagicData.magicId(magicIndex)) && spellIndex == 1;
	}

	public static int activeCount() {
		return ACTIVE.size();
	}

	/**
	 * Crosses the look direction with world up. When looking almost straight up or down the result
	 * is nearly zero (lengthSqr < 0.01), so +X is used instead.
	 */
	public static Vec3 right(Vec3 forward) {
		Vec3 r = forward.cross(new Vec3(0, 1, 0));
		return r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
	}

	public static Vec3 axis(Vec3 forward) {
		Vec3 r = right(forward);
		// Mixes the blade's up vector (right × forward) with some of right, which tilts the blade.
		// The result is normalized again.
		return r.cross(forward).normalize().scale(0.94).add(r.scale(0.342)).normalize();
	}

	// Point on the curved blade for u in [-1, 1], bowed forward at the middle.
	public static Vec3 point(Vec3 center, Vec3 forward, float scale, double u) {
		// At scale 1, u = 0.5 lies 1.5 along the axis and 0.6375 forward, while u = ±1 gives the
		// tips 3 away with no forward bow.
		return center.add(axis(forward).scale(u * 3 * scale)).add(forward.scale((1 - u * u) * 0.85 * scale));
	}

	public static Vec3 origin(LivingEntity caster, float scale) {
		// At scale 1 the origin is 1.6 above the eyes and 2.4 along the look vector. At scale 2 it
		// is 4.6 above.
		return caster.getEyePosition().add(0, 3 * scale - 1.4, 0).add(caster.getLookAngle().scale(2.4));
	}

	public static boolean prepare(ServerPlayer player, boolean message) {
		// Only creative players, players who borrow Salamander, or players bonded to the
		// Salamander spirit pass this check.
		if (!player.isCreative() && !CloverPuppetAvatar.borrowsSalamander(player)
				&& CloverSpiritData.get(player.server).spirit(player.getUUID())
				!= CloverSpiritData.Spirit.SALAMANDER) {
			if (message) {
				player.displayClientMessage(Component.literal("Bond with Salamander before using its spirit spells"), true);
			}
			return false;
		}
		Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(2.4));
		// The point 2.4 ahead of the eyes must be loaded and inside the world border, and the ray
		// to it must hit nothing. Fluid.ANY means water also counts as blocking.
		boolean clear = player.serverLevel().hasChunkAt(BlockPos.containing(at))
				&& player.level().getWorldBorder().isWithinBounds(BlockPos.containing(at))
				&& player.level().clip(new ClipContext(player.getEyePosition(), at,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player)).getType() == HitResult.Type.MISS;
		if (!clear && message) {
			player.displayClientMessage(Component.literal("Leave room in front of you to release the claws"),
					true);
		}
		return clear;
	}

	private static void send(ServerLevel level, CloverSalamanderClawPayload packet) {
		// Passing null excludes no player, so everyone within 144 blocks of the packet position
		// gets it, the caster included.
		PacketDistributor.sendToPlayersNear(level, null, packet.position().x, packet.position().y,
				packet.position().z, 144, packet);
	}

	private static CloverSalamanderClawPayload payload(Slash s, int state) {
		return new CloverSalamanderClawPayload(s.id, s.position, s.direction, s.scale, s.index,
				state, 0);
	}

	private static void display(Slash s) {
		send(s.level, payload(s, CloverSalamanderClawPayload.FLIGHT));
	}

	/**
	 * Previews are built with power 1 and output 1, so they always use scale 1. They are never
	 * added to ACTIVE, and each has its own fresh id, separate from the later cast.
	 */
	public static void windup(ServerPlayer player, int ticks) {
		// Clears any earlier previews first, so repeated windups do not leave old previews on
		// clients.
		cancelWindup(player);
		ArrayList<CloverSalamanderClawPayload> previews = new ArrayList<>();
		for (int i = 0; i < COUNT; i++) {
			Slash s = new Slash(player, i, 1, 1, new HashSet<>());
			CloverSalamanderClawPayload packet = new CloverSalamanderClawPayload(
					s.id, s.position, s.direction, s.scale, i,
					CloverSalamanderClawPayload.WINDUP, ticks);
			previews.add(packet);
			send(player.serverLevel(), packet);
		}
		PREPARING.put(player.getUUID(), previews);
	}

	public static void cancelWindup(ServerPlayer player) {
		List<CloverSalamanderClawPayload> previews = PREPARING.remove(player.getUUID());
		if (previews == null) {
			return;
		}
		for (CloverSalamanderClawPayload preview : previews) {
			send(player.serverLevel(), new CloverSalamanderClawPayload(preview.id(), preview.position(),
					preview.direction(), preview.scale(), preview.index(),
					CloverSalamanderClawPayload.REMOVE, 0));
		}
	}

	public static void cast(ServerPlayer player, float power, float output) {
		cast((LivingEntity) player, power, output);
	}

	public static void cast(LivingEntity caster, float power, float output) {
		if (caster instanceof ServerPlayer player) {
			// Removes the player's windup previews before the real blades appear.
			cancelWindup(player);
		}
		HashSet<UUID> victims = new HashSet<>();
		for (int i = 0; i < COUNT; i++) {
			Slash s = new Slash(caster, i, power, output, victims);
			ACTIVE.put(s.id, s);
			display(s);
		}
		caster.level().playSound(null, caster.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
				SoundSource.PLAYERS, 2, 0.45F);
		caster.level().playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 1.5F, 0.65F);
	}

	private static void erase(Slash s) {
		// Returns early if the slash is already gone. This makes erasing repeatable and sends
		// REMOVE only once.
		if (ACTIVE.remove(s.id) == null) {
			return;
		}
		CloverProjectileInteractions.forget(s.id);
		send(s.level, payload(s, CloverSalamanderClawPayload.REMOVE));
	}

	public static void stop(ServerPlayer player) {
		cancelWindup(player);
		// Iterates over a copy because erase removes entries from ACTIVE. Matching on caster, not
		// owner, also removes blades that were reflected.
		for (Slash s : List.copyOf(ACTIVE.values())) {
			if (s.caster == player) {
				erase(s);
			}
		}
	}

	private static boolean target(Slash s, LivingEntity candidate) {
		return candidate != s.owner && candidate.isAlive() && !candidate.isSpectator()
				&& !(candidate instanceof ArmorStand) && !s.victims.contains(candidate.getUUID())
				&& !CloverBlackCrescentHandler.friendly(s.owner, candidate)
				&& CloverBlackCocoonServerHandler.canSpellHit(candidate, s.owner.getUUID());
	}

	private static boolean cuttable(Slash s, BlockPos pos) {
		BlockState state = s.level.getBlockState(pos);
		// Rejects blocks with block entities, wither-immune blocks and unbreakable blocks
		// (negative hardness). It then accepts fluids, logs, leaves, or anything with hardness of
		// 3 or less.
		return !state.hasBlockEntity() && !state.is(BlockTags.WITHER_IMMUNE)
				&& state.getDestroySpeed(s.level, pos) >= 0 && (!state.getFluidState().isEmpty()
				|| state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
				|| state.getDestroySpeed(s.level, pos) <= 3);
	}

	private static void advance(Slash s) {
		if (s.caster.isRemoved() || s.owner.isRemoved() || !s.caster.isAlive()
				|| !s.owner.isAlive() || s.owner.level() != s.level
				|| s.caster.level() != s.level || ++s.age > 100) {
			erase(s);
			return;
		}
		// A held slash does not move this tick, but it still ages above.
		if (CloverProjectileInteractions.held(s.id)) {
			return;
		}
		Vec3 from = s.position;
		// The step is min(speed, remaining range). For example, at 35 traveled with speed 1.8, the
		// step is 1.
		Vec3 to = from.add(s.direction.scale(Math.min(s.speed, RANGE - s.traveled)));
		if (!s.level.hasChunkAt(BlockPos.containing(to)) || !s.level.getWorldBorder()
				.isWithinBounds(BlockPos.containing(to))) {
			erase(s);
			return;
		}

		// cells maps each cuttable block to the earliest point in the step where the blade touches
		// it. stop is the fraction of the step reached before a solid block that cannot be cut.
		LinkedHashMap<BlockPos, Double> cells = new LinkedHashMap<>();
		double stop = 1;
		// Samples 21 points along the blade, from u = -1 to 1 in steps of 0.1.
		for (int i = 0; i <= 20; i++) {
			double u = -1 + i * 0.1;
			Vec3 fromPoint = point(from, s.direction, s.scale, u);
			Vec3 toPoint = point(to, s.direction, s.scale, u);
			for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(new Vec3(
					Math.min(fromPoint.x, toPoint.x) - 0.2,
					Math.min(fromPoint.y, toPoint.y) - 0.2,
					Math.min(fromPoint.z, toPoint.z) - 0.2)),
					BlockPos.containing(new Vec3(
							Math.max(fromPoint.x, toPoint.x) + 0.2,
							Math.max(fromPoint.y, toPoint.y) + 0.2,
							Math.max(fromPoint.z, toPoint.z) + 0.2)))) {
				if (!s.level.hasChunkAt(pos) || !s.level.getWorldBorder().isWithinBounds(pos)) {
					// Any unloaded or out-of-border cell in the swept box sets stop to 0. The
					// slash then stays in place and is erased at the end of the tick.
					stop = 0;
					continue;
				}
				BlockState state = s.level.getBlockState(pos);
				if (state.isAir()) {
					continue;
				}
				ArrayList<AABB> boxes = new ArrayList<>(
						state.getCollisionShape(s.level, pos).toAabbs());
				if (!state.getFluidState().isEmpty()) {
					// A fluid has no collision shape, so a full cube is added to make it hit the
					// blade.
					boxes.add(new AABB(0, 0, 0, 1, 1, 1));
				}
				for (AABB box : boxes) {
					// Inflating by 0.19 * scale gives the blade its thickness.
					AABB world = box.move(pos).inflate(0.19 * s.scale);
					Optional<Vec3> hit = world.contains(fromPoint) ? Optional.of(fromPoint)
							: world.clip(fromPoint, toPoint);
					if (hit.isEmpty()) {
						continue;
					}
					// Turns the hit point into a fraction of the sample's path. For example, a hit
					// 0.9 into a 1.8 path gives 0.5.
					double progress = Math.clamp(fromPoint.distanceTo(hit.get())
							/ Math.max(0.001, fromPoint.distanceTo(toPoint)), 0, 1);
					if (CloverSpellTerrain.enabled(s.level) && cuttable(s, pos)) {
						// Keeps the smallest fraction found for each block across all samples and
						// boxes.
						cells.merge(pos.immutable(), progress, Math::min);
					} else {
						stop = Math.min(stop, progress);
					}
				}
			}
		}
		Vec3 end = from.lerp(to, stop);
		// If this returns true, the step is finished elsewhere. The callbacks erase the slash,
		// reflect it, or just resend it. Reflecting gives the slash a new owner and direction,
		// multiplies its power, caps its speed at 4 and resets traveled, so it gets a full range
		// again.
		if (CloverProjectileInteractions.stepLiving(s.level, s.id, s.owner, from, end, s.scale, 72 * s.power,
				() -> erase(s), (owner, dir, power, speed) -> {
					s.owner = owner;
					s.direction = dir.normalize();
					s.power *= power;
					s.speed = Math.min(4, s.speed * speed);
					s.position = CloverFullReflection.returnOrigin(from).add(s.direction.scale(0.2));
					s.traveled = 0;
					display(s);
				}, () -> display(s))) {
			return;
		}
		CloverSilverShields.Contact shield = CloverSilverShields.contact(
				s.level, s.owner, from, end, Double.MAX_VALUE);
		// A silver shield in the path takes 72 * power and ends the slash.
		if (shield != null) {
			CloverSilverShields.strike(shield, 72 * s.power);
			erase(s);
			return;
		}
		if (CloverScutumServerHandler.interceptSpell(s.level, from, end, 72 * s.power, s.owner) != null) {
			erase(s);
			return;
		}
		for (Map.Entry<BlockPos, Double> cell : cells.entrySet()) {
			// Only cuts blocks reached no later than the stop point, with a small tolerance. A
			// failed replace ends the slash.
			if (cell.getValue() > stop + 1.0E-6) {
				continue;
			}
			BlockPos pos = cell.getKey();
			if (!CloverSpellTerrain.replace(s.level, pos, Blocks.AIR.defaultBlockState(), 3, s.owner)) {
				erase(s);
				return;
			}
		}
		for (LivingEntity t : s.level.getEntitiesOfClass(LivingEntity.class,
				new AABB(from, end).inflate(4 * s.scale), candidate -> target(s, candidate))) {
			boolean hit = false;
			for (int i = 0; i <= 20 && !hit; i++) {
				double u = -1 + i * 0.1;
				Vec3 fromPoint = point(from, s.direction, s.scale, u);
				Vec3 toPoint = point(end, s.direction, s.scale, u);
				AABB box = t.getBoundingBox().inflate(0.25 * s.scale);
				hit = box.contains(fromPoint) || box.clip(fromPoint, toPoint).isPresent();
			}
			if (!hit) {
				continue;
			}
			// The victim is recorded before damage is applied. A target whose hit is rejected or
			// reduced to 0 is not tried again by this cast.
			s.victims.add(t.getUUID());
			// Health plus absorption is saved first, so the xp below matches the actual loss.
			float before = t.getHealth() + t.getAbsorptionAmount();
			DamageSource source = new DamageSource(s.owner.damageSources()
					.indirectMagic(s.owner, s.owner).typeHolder(), null, s.owner, from);
			// For example, power 1.5 gives 72 * 1.5 = 108.
			float damage = DAMAGE * s.power;
			if (t instanceof LadrosEntity ladros) {
				damage = ladros.spiritContact(s.owner, damage, false);
			}
			if (damage <= 0 || !CloverSpellBudget.area(s.budget, t, source, damage, "fire")) {
				continue;
			}
			// Sets at least 120 fire ticks but keeps a longer burn that is already running.
			t.setRemainingFireTicks(Math.max(120, t.getRemainingFireTicks()));
			t.push(s.direction.x * 1.2, 0.25, s.direction.z * 1.2);
			// Flags the entity so its new velocity is sent to clients.
			t.hurtMarked = true;
			if (s.owner instanceof ServerPlayer player) {
				CloverSpellProgressionData.addDamageXp(player,
						CloverMagicData.findMagicType("spirit_fire"), 1,
						Math.max(0, before - t.getHealth() - t.getAbsorptionAmount()));
			}
		}
		s.position = end;
		s.traveled += from.distanceTo(end);
		// A stop below 1 means the blade hit terrain or an unloaded area. The small tolerance
		// keeps rounding from leaving an extra, nearly zero-length step.
		if (stop < 1 || s.traveled >= RANGE - 1.0E-5) {
			erase(s);
		} else {
			display(s);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		for (Slash s : List.copyOf(ACTIVE.values())) {
			// Only slashes that belong to the ticking server are advanced.
			if (s.level.getServer() == event.getServer()) {
				advance(s);
			}
		}
	}

	@SubscribeEvent
	public static void track(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !(event.getTarget() instanceof LivingEntity owner)) {
			return;
		}
		for (Slash s : ACTIVE.values()) {
			if (s.caster == owner) {
				PacketDistributor.sendToPlayer(player, payload(s, CloverSalamanderClawPayload.FLIGHT));
			}
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		ACTIVE.clear();
		PREPARING.clear();
	}

	private CloverSalamanderClaw() {
	}
}
