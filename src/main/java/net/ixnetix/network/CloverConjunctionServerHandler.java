/*
 * Server state for placing stars and teleporting to them. Each player gets a Field keyed by UUID
 * that holds their stars, the timing of the current hold and an optional ally. input reads a press
 * (0), keep-alive (1), release (2) and cancel (3) sequence. Releasing while sneaking places a
 * star; releasing otherwise moves the caster, or the chosen ally, to the star being aimed at. send
 * broadcasts star state as CloverConjunctionPayload, and tick expires stars, rebroadcasts them and
 * drops the fields of absent players.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverConjunctionServerHandler {
	/**
	 * expires is an absolute game time, and color is always 0..3 in both places that create stars.
	 */
	public record Star(UUID id, Vec3 point, long expires, int color) {}

	/**
	 * started and lastInput are game times of the press and of the latest keep-alive. holding is
	 * true from press until release or cancel, and ally is chosen once, at press time.
	 */
	private static final class Field {
		final ServerLevel level;
		final List<Star> stars = new ArrayList<>();
		long started;
		long lastInput;
		int nextColor;
		UUID ally;
		boolean holding;

		Field(ServerLevel level) {
			this.level = level;
		}
	}

	/**
	 * Entries are created lazily by input, replaced by awakeningStars, removed by tick once the
	 * player is gone, and cleared on server stop.
	 */
	private static final Map<UUID, Field> FIELDS = new HashMap<>();

	/**
	 * Capacity reaches five only while infusion is active, so this needs both infusion and a full
	 * infused set.
	 */
	public static boolean blackStars(ServerPlayer p) {
		return CloverStarInfusion.active(p) && stars(p).size() >= 5;
	}

	private static int magic() {
		return CloverMagicData.findMagicType("star");
	}

	/**
	 * Returns an immutable snapshot, or an empty list when the player has no field yet.
	 */
	public static List<Star> stars(ServerPlayer p) {
		Field f = FIELDS.get(p.getUUID());
		return f == null ? List.of() : List.copyOf(f.stars);
	}

	/**
	 * Requires a living, non-spectating, unmounted player whose active magic is star and who may
	 * use spell 0, with none of the listed restraining or casting states active.
	 */
	private static boolean eligible(ServerPlayer p) {
		return p.isAlive()
				&& !p.isSpectator()
				&& !p.isPassenger()
				&& CloverMagicServerHandler.getActiveMagicType(p) == magic()
				&& CloverSpellDiscoveryData.canUseSpell(p, magic(), 0, false)
				&& !CloverBlackHoleServerHandler.isFrozen(p)
				&& !CloverDarkBindingServerHandler.isBound(p)
				&& !CloverSecondSightHandler.active(p)
				&& !CloverNachtDevilHandler.paralyzed(p)
				&& !CloverShadowServerHandler.active(p)
				&& !CloverShadowCorridorHandler.casting(p)
				&& !CloverMonumentHandler.bound(p);
	}

	/**
	 * Accepts another living entity that neither rides nor carries anything, and that is either
	 * allied or a tamable animal owned by the player.
	 */
	private static boolean friendly(ServerPlayer p, LivingEntity t) {
		return t != p && t.isAlive() && !t.isPassenger() && !t.isVehicle()
				&& (p.isAlliedTo(t) || t instanceof TamableAnimal pet && p.getUUID().equals(pet.getOwnerUUID()));
	}

	public static void input(ServerPlayer p, int action) {
		// The field is bound to the level the player was in when it was created; the level check
		// below rejects input after a dimension change until tick discards the field.
		Field f = FIELDS.computeIfAbsent(p.getUUID(), id -> new Field(p.serverLevel()));
		long now = p.serverLevel().getGameTime();

		// A cancel is handled before any eligibility check, so a hold always ends even when the
		// player has become ineligible.
		if (action == 3) {
			f.holding = false;
			return;
		}
		if (CloverFlagellumServerHandler.active(p)
				|| CloverHastaServerHandler.active(p)
				|| CloverScutumServerHandler.active(p)
				|| !eligible(p) || f.level != p.level()) {
			f.holding = false;
			return;
		}
		// A press starts a hold and picks an ally along a 12-block look ray. Among visible
		// friendly entities whose box, grown by 0.3, is crossed by the ray, the nearest crossing
		// wins: hits at 4 and 9 blocks give 16 and 81, both under 144, so the one at 4 blocks is
		// chosen.
		if (action == 0) {
			if (f.holding || !CloverMagicServerHandler.canChargeSpell(p, magic(), 0, true, false)) {
				return;
			}

			f.lastInput = now;
			f.started = now;
			f.holding = true;
			f.ally = null;
			Vec3 eye = p.getEyePosition();
			Vec3 end = eye.add(p.getLookAngle().scale(12.0));
			double nearest = 12.0 * 12.0;

			for (LivingEntity t : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
					new AABB(eye, end).inflate(1.0), candidate -> friendly(p, candidate) && p.hasLineOfSight(candidate))) {
				var hit = t.getBoundingBox().inflate(0.3).clip(eye, end);
				if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
					nearest = eye.distanceToSqr(hit.get());
					f.ally = t.getUUID();
				}
			}
			if (f.ally != null) {
				message(p, "Ally selected - aim at a star and release");
			}
			return;
		}
		// A keep-alive refreshes lastInput only during a hold; without it, the release is rejected
		// after 20 ticks and tick clears holding.
		if (action == 1) {
			if (f.holding) {
				f.lastInput = now;
			}
			return;
		}
		if (action != 2 || !f.holding) {
			return;
		}

		f.holding = false;
		// Release is refused if the last input was more than 20 ticks ago, or if the hold started
		// more than 200 ticks ago.
		if (now - f.lastInput > 20L || now - f.started > 200L) {
			return;
		}
		if (!CloverMagicServerHandler.canChargeSpell(p, magic(), 0, true, false)) {
			return;
		}
		Vec3 eye = p.getEyePosition();
		if (p.isShiftKeyDown()) {
			var hit = p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(32.0)),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
			Vec3 point = hit.getLocation();
			// A block hit is pushed 1.1 blocks out along the struck face, so aiming at the top of
			// a block whose top face is at y=64 gives y=65.1.
			if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) {
				point = point.add(Vec3.atLowerCornerOf(b.getDirection().getNormal()).scale(1.1));
			}
			// Placement is validated before pay, so a rejected spot costs no mana and no cooldown.
			if (!p.level().hasChunkAt(BlockPos.containing(point)) || safeDestination(p, point) == null) {
				message(p, "No safe space for a star here");
				return;
			}
			if (!pay(p)) {
				return;
			}
			// When the field is full, the oldest star at index 0 is evicted and its removal (phase
			// -1) is sent.
			int capacity = CloverStarInfusion.active(p) ? 5 : 4;
			if (f.stars.size() >= capacity) {
				Star old = f.stars.remove(0);
				send(f, p.getUUID(), old.id, old.point, old.point, -1);
			}
			// The lifetime comes from CloverRuneSpell.duration with a base of 2400 ticks, and
			// nextColor cycles colours 0,1,2,3,0.
			Star star = new Star(UUID.randomUUID(), point, now + new CloverRuneSpell(p).duration(2_400), f.nextColor++ % 4);
			f.stars.add(star);
			// Every star is resent, not only the new one, so viewers receive the current set.
			for (Star placed : f.stars) {
				send(f, p.getUUID(), placed.id, placed.point, placed.point, 0);
			}
			sound(p, point, 1.4F);
			message(p, "Star placed (" + f.stars.size() + "/" + capacity + ")");
			return;
		}

		// The star chosen is the one whose direction best matches the look vector, with a dot
		// product above 0.985 (roughly a 10-degree cone). It must also lie 1 to 64 blocks away and
		// must not have expired.
		Star selected = null;
		double best = 0.985;
		for (Star star : f.stars) {
			Vec3 delta = star.point.subtract(eye);
			double d = delta.length();
			if (d < 1.0 || d > 64.0 || star.expires <= now) {
				continue;
			}
			double dot = delta.normalize().dot(p.getLookAngle());
			if (dot > best) {
				best = dot;
				selected = star;
			}
		}
		if (selected == null) {
			message(p, "Aim at one of your stars - sneak + cast to place one");
			return;
		}
		// The target is the caster unless an ally was chosen and the hold lasted at least 8 ticks;
		// the ally must still be friendly, visible and within 12 blocks (144 squared).
		LivingEntity target = p;
		if (f.ally != null && now - f.started >= 8L) {
			Entity entity = f.level.getEntity(f.ally);
			if (!(entity instanceof LivingEntity ally) || !friendly(p, ally) || p.distanceToSqr(ally) > 144.0 || !p.hasLineOfSight(ally)) {
				message(p, "Ally is no longer in reach");
				return;
			}
			target = ally;
		}
		if (CloverDarkBindingServerHandler.isBound(target) || target instanceof Player playerTarget && CloverBlackHoleServerHandler.isFrozen(playerTarget)) {
			message(p, "Target is restrained");
			return;
		}
		// The destination may be a block offset from the star, as decided by safeDestination.
		Vec3 dest = safeDestination(target, selected.point);
		if (dest == null) {
			message(p, "Star destination is obstructed");
			return;
		}
		if (!pay(p)) {
			return;
		}
		// The target's mid-body point before the move becomes the start of the drawn path.
		Vec3 from = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);

		// Players use the level-aware teleportTo overload, while other entities use the
		// position-only one.
		if (target instanceof ServerPlayer player) {
			player.teleportTo(f.level, dest.x, dest.y, dest.z, player.getYRot(), player.getXRot());
		} else {
			target.teleportTo(dest.x, dest.y, dest.z);
		}

		// Clearing velocity and fall distance stops momentum and fall damage built up before the
		// jump from carrying over; hurtMarked flags the motion change for syncing.
		target.setDeltaMovement(Vec3.ZERO);
		target.fallDistance = 0.0F;
		target.hurtMarked = true;
		// Phase 2 with a fresh id draws the path from the old mid-body point to the new one.
		send(f, p.getUUID(), UUID.randomUUID(), from, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), 2);
		sound(p, from, 0.7F);
		sound(p, dest, 1.7F);
	}

	/** Replaces this player's stars with four new ones placed in a ring around the player. */
	public static void awakeningStars(ServerPlayer p) {
		// trimStars with zero sends removal for every old star before the fresh field resets
		// timing, ally and colour counter. Angles 45, 135, 225 and 315 degrees at radius 3 put
		// star 0 at about (+2.12, +2.85, +2.12) from the player. Lifetime is a fixed 2400 ticks.
		trimStars(p, 0);

		Field f = new Field(p.serverLevel());
		FIELDS.put(p.getUUID(), f);
		for (int i = 0; i < 4; i++) {
			double a = i * Math.PI / 2.0 + Math.PI / 4.0;
			Vec3 at = p.position().add(Math.cos(a) * 3.0, 2.0 + Math.sin(a) * 1.2, Math.sin(a) * 3.0);
			Star s = new Star(UUID.randomUUID(), at, p.level().getGameTime() + 2_400L, i);
			f.stars.add(s);
			send(f, p.getUUID(), s.id, s.point, s.point, 0);
		}
	}

	/** Trims this player's field to keep at most {@code max} stars (newest last). */
	public static void trimStars(ServerPlayer p, int max) {
		Field f = FIELDS.get(p.getUUID());
		if (f == null) {
			return;
		}
		// Removes from the tail, where the most recently added stars sit, and sends phase -1 for
		// each.
		while (f.stars.size() > max) {
			Star s = f.stars.remove(f.stars.size() - 1);
			send(f, p.getUUID(), s.id, s.point, s.point, -1);
		}
	}

	/**
	 * Tries 15 positions: y offsets -1, 0 and 1 in that order, each with the star point and then
	 * its four horizontal neighbours. It returns the first position where the target's box stays
	 * within build height and the world border, has loaded chunks at both corners, collides with
	 * nothing and touches no liquid, with no fire at the block. It returns null if every position
	 * fails.
	 */
	public static Vec3 safeDestination(LivingEntity target, Vec3 star) {
		Level level = target.level();
		for (double y : new double[] {-1.0, 0.0, 1.0}) {
			for (double[] offset : new double[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
				Vec3 pos = star.add(offset[0], y, offset[1]);
				AABB box = target.getBoundingBox().move(pos.subtract(target.position()));
				if (pos.y < level.getMinBuildHeight() || pos.y + target.getBbHeight() >= level.getMaxBuildHeight()
						|| !level.getWorldBorder().isWithinBounds(box)
						|| !level.hasChunkAt(BlockPos.containing(box.minX, box.minY, box.minZ))
						|| !level.hasChunkAt(BlockPos.containing(box.maxX, box.maxY, box.maxZ))
						|| !level.noCollision(target, box) || level.containsAnyLiquid(box)
						|| level.getBlockState(BlockPos.containing(pos)).is(Blocks.FIRE)) {
					continue;
				}
				return pos;
			}
		}
		return null;
	}

	/**
	 * Mana is spent first; only on success are the 8-tick cooldown set and synced and the cast
	 * recorded. Both placing and teleporting call this after all validation.
	 */
	private static boolean pay(ServerPlayer p) {
		if (!CloverMagicServerHandler.trySpendSpellMana(p,
				CloverProgressionData.spellManaCost(p, CloverMagicBalance.cost("star", 0)), "Conjunction")) {
			return false;
		}
		CloverMagicServerHandler.setSpellCooldown(p, magic(), 0, 8);
		CloverMagicServerHandler.syncSpellCooldowns(p);
		CloverMagicServerHandler.recordSuccessfulCast(p, magic(), 0, CloverProgressionData.spellManaCost(p, CloverMagicBalance.cost("star", 0)));
		return true;
	}

	private static void message(ServerPlayer p, String s) {
		// The true flag shows the text in the action bar rather than in chat.
		p.displayClientMessage(Component.literal(s), true);
	}

	private static void sound(ServerPlayer p, Vec3 at, float pitch) {
		p.serverLevel().playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.65F, pitch);
	}

	/**
	 * Sends to the owner always, and to any player in the field's level within 128 blocks of
	 * either endpoint. Colour is looked up by id and falls back to 0 for ids not in the field,
	 * such as evicted stars and teleport paths. Phases 0 and 2 become 3 and 4 while the owner is
	 * online with black stars, and -1 passes through unchanged.
	 */
	private static void send(Field f, UUID owner, UUID id, Vec3 a, Vec3 b, int phase) {
		for (ServerPlayer viewer : f.level.players()) {
			if (viewer.getUUID().equals(owner) || viewer.position().distanceToSqr(a) < 128.0 * 128.0
					|| viewer.position().distanceToSqr(b) < 128.0 * 128.0) {
				PacketDistributor.sendToPlayer(viewer, new CloverConjunctionPayload(id, owner,
						a, b, f.stars.stream().filter(star -> star.id.equals(id)).mapToInt(Star::color).findFirst().orElse(0),
						(phase == 0 || phase == 2) && f.level.getServer().getPlayerList().getPlayer(owner) != null
								&& blackStars(f.level.getServer().getPlayerList().getPlayer(owner))
								? (phase == 0 ? 3 : 4) : phase));
			}
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		// Iterates over a copy of the keys because fields are removed inside the loop.
		for (UUID id : List.copyOf(FIELDS.keySet())) {
			Field f = FIELDS.get(id);
			ServerPlayer p = e.getServer().getPlayerList().getPlayer(id);
			long now = f.level.getGameTime();
			// When the owner is offline, dead or in another level, every star is hidden and the
			// field dropped.
			if (p == null || !p.isAlive() || p.level() != f.level) {
				for (Star s : f.stars) {
					send(f, id, s.id, s.point, s.point, -1);
				}
				FIELDS.remove(id);
				continue;
			}
			// When infusion ends, the newest stars beyond four are trimmed.
			if (!CloverStarInfusion.active(p) && f.stars.size() > 4) {
				trimStars(p, 4);
			}
			// Iterates over a copy because expired stars are removed during the loop. Every 10
			// ticks live stars are resent, so players who move within range receive them; this is
			// paused while a weapon spell is active.
			for (Star s : List.copyOf(f.stars)) {
				if (s.expires <= now) {
					send(f, id, s.id, s.point, s.point, -1);
					f.stars.remove(s);
				} else if (now % 10L == 0L && !CloverFlagellumServerHandler.active(p)
						&& !CloverHastaServerHandler.active(p)
						&& !CloverScutumServerHandler.active(p)) {
					send(f, id, s.id, s.point, s.point, 0);
				}
			}
			// A hold with no input for more than 20 ticks is ended here, even if no release or
			// cancel ever arrives.
			if (now - f.lastInput > 20L) {
				f.holding = false;
			}
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent e) {
		// Drops every field so no state from a stopped server outlives it.
		FIELDS.clear();
	}
}
