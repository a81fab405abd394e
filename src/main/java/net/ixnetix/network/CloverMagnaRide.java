/*
 * Runs a Magna-piloted broom taxi on the server. Clicking a Magna opens a booking. That player's
 * chat lines are then taken as a destination or a yes/cancel. A confirmed booking spawns a broom
 * that Magna mounts and registers a ride keyed by Magna's UUID. tickFlight then moves the ride
 * through its stages and charges the fare when the customer boards. The fare is held in the
 * customer's persistent data until drop-off, so abort, login and server stop can refund it, while
 * the tick and join handlers clear stale bookings, orphaned rides and saved brooms.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.CrazyCycloneEntityEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagnaRide {
	/**
	 * Persistent-data key for a fare that has been charged but not yet earned; it is set on
	 * boarding and removed at drop-off or by refund.
	 */
	private static final String ESCROW = "ixnetix_magna_ride_fare";
	/**
	 * Pending quotes keyed by player UUID; while an entry exists, that player's chat is
	 * intercepted by chat().
	 */
	private static final Map<UUID, Booking> BOOKINGS = new HashMap<>();
	/**
	 * Active rides keyed by the Magna's UUID, so a Magna carries at most one ride; busy() reads
	 * this map.
	 */
	private static final Map<UUID, Ride> RIDES = new HashMap<>();

	private static final class Booking {
		final MagnaSwingEntity magna;
		final long expires;
		/**
		 * Null until a destination has been parsed; the "yes" branch of reply refuses to start
		 * without it.
		 */
		BlockPos landing;
		int price;
		boolean faust;

		Booking(MagnaSwingEntity m) {
			this.magna = m;
			// Bookings lapse 1200 game ticks after Magna is clicked, measured on Magna's level
			// clock.
			this.expires = m.level().getGameTime() + 1200;
		}
	}

	private static final class Ride {
		final MagnaSwingEntity magna;
		final ServerPlayer customer;
		final BroomEntityEntity broom;
		final BlockPos origin;
		BlockPos landing;
		final int price;
		/**
		 * The squad status used for the price, captured at start; boarding aborts if it has
		 * changed since.
		 */
		final boolean freeSquad;
		// 0 waiting to board, 1 climbing, 2 cruising, 3 descending, 4 dropped off, 5 flying away, 6 descending away
		int stage;
		int ticks;
		/**
		 * Consecutive ticks in which the broom moved less than 0.05 blocks; over 160 aborts the
		 * ride.
		 */
		int stuck;
		/**
		 * Target flight height: 16 above the higher of broom and landing, and only ever raised
		 * while cruising.
		 */
		double cruise;
		Vec3 previous;

		Ride(MagnaSwingEntity m, ServerPlayer p, BroomEntityEntity b, BlockPos l, int price) {
			this.magna = m;
			this.customer = p;
			this.broom = b;
			this.landing = l;
			this.price = price;
			this.freeSquad = blackBull(p);
			this.origin = p.blockPosition();
			this.previous = b.position();
			this.cruise = Math.max(b.getY(), l.getY()) + 16;
		}
	}

	private CloverMagnaRide() {
	}

	public static int fare(double horizontal, boolean blackBulls) {
		return fare(horizontal, blackBulls, false);
	}

	/**
	 * Rounds up the distance times 75 (150 for House Faust) per 1000 blocks. For example, 2,345
	 * blocks costs ceil(175.875) = 176 yul, or ceil(351.75) = 352. A negative distance counts as
	 * 0, the value is capped at Integer.MAX_VALUE before the cast, and Black Bulls always pay 0.
	 */
	public static int fare(double horizontal, boolean blackBulls, boolean houseFaust) {
		return blackBulls ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.ceil(Math.max(0, horizontal) * (houseFaust ? 150 : 75) / 1000));
	}

	public static boolean busy(MagnaSwingEntity magna) {
		return RIDES.containsKey(magna.getUUID());
	}

	/**
	 * Decides the free-ride case for every quote and for the recheck at boarding.
	 */
	private static boolean blackBull(ServerPlayer player) {
		return CloverSquadData.get(player.server).isCanonicalSquad(player, 2);
	}

	private static void say(ServerPlayer player, String message) {
		player.sendSystemMessage(Component.literal("Magna: " + message));
	}

	/**
	 * Checked again on open, on every reply and in start. 64 is a squared distance, so the player
	 * must be within 8 blocks. The customer may not already hold a ride on any Magna, and both
	 * sides must be out of combat, unchained and in the Overworld.
	 */
	private static boolean available(ServerPlayer player, MagnaSwingEntity magna) {
		return player.isAlive() && !player.isSpectator() && !player.isPassenger() && RIDES.values().stream().noneMatch(r -> r.customer == player)
				&& magna.isAlive() && !magna.isNoAi() && !magna.isPassenger() && magna.getTarget() == null && !busy(magna)
				&& player.level() == magna.level() && player.distanceToSqr(magna) <= 64 && player.hasLineOfSight(magna)
				&& player.level().dimension() == Level.OVERWORLD && !CloverSoulChainHandler.active(magna)
				&& !CloverSoulChainHandler.active(player);
	}

	@SubscribeEvent
	public static void interact(PlayerInteractEvent.EntityInteract event) {
		if (event.getTarget() instanceof MagnaSwingEntity red) {
			// Any click on a Magna is cancelled so it has no other interaction. Only the
			// server-side main-hand event opens a booking, so one click does not produce two
			// offers.
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
			if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer player)
				open(player, red);
		}
	}

	public static boolean open(ServerPlayer player, MagnaSwingEntity magna) {
		if (!available(player, magna)) {
			say(player, "I can't offer a ride right now. Talk to me outside combat in the Overworld.");
			return false;
		}
		// Replaces any earlier booking for this player, which also restarts the 1200-tick window.
		BOOKINGS.put(player.getUUID(), new Booking(magna));
		say(player, "Need a ride? " + (blackBull(player) ? "Black Bulls ride free!" : "It's 75 yul per 1,000 blocks, or 150 for House Faust, rounded up to whole yul.")
				+ " Type X Z, X Y Z, 'grimoire tower', 'entrance exam' or 'house faust' in chat. Type 'cancel' to leave.");
		return true;
	}

	/**
	 * Highest priority and cancellation keep the destination text out of public chat and away from
	 * later listeners.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void chat(ServerChatEvent event) {
		if (!BOOKINGS.containsKey(event.getPlayer().getUUID()))
			return;
		event.setCanceled(true);
		reply(event.getPlayer(), event.getRawText());
	}

	/**
	 * Returns false only when the player has no booking. Checks run in this order: cancel first,
	 * so leaving always works; then expiry and availability; then confirmation; then parsing a new
	 * destination, which replaces the previous quote.
	 */
	public static boolean reply(ServerPlayer player, String raw) {
		Booking booking = BOOKINGS.get(player.getUUID());
		if (booking == null)
			return false;
		String input = raw.trim().toLowerCase(Locale.ROOT);
		if (input.equals("cancel") || input.equals("no")) {
			BOOKINGS.remove(player.getUUID());
			say(player, "No problem!");
			return true;
		}
		if (player.level().getGameTime() > booking.expires || !available(player, booking.magna)) {
			BOOKINGS.remove(player.getUUID());
			say(player, "Come back over and ask for a new ride.");
			return true;
		}
		if (input.equals("yes")) {
			if (booking.landing == null) {
				say(player, "Tell me where you want to go first.");
				return true;
			}
			// The fare is recomputed from Magna's current position because Magna may have moved
			// since the quote. A changed price is stored and needs a second "yes".
			int current = fare(Math.sqrt(booking.magna.position().distanceToSqr(Vec3.atBottomCenterOf(booking.landing))), blackBull(player), booking.faust);
			if (current != booking.price) {
				booking.price = current;
				say(player, "The fare is now " + current + " yul. Type 'yes' to confirm or 'cancel'.");
				return true;
			}
			// Only checked here; the yul is deducted later, when the customer boards.
			if (CloverProgressionData.yul(player) < booking.price) {
				say(player, "You'll need " + booking.price + " yul for this ride.");
				return true;
			}
			// If start fails, the booking is kept so the player can type "yes" again.
			if (start(player, booking.magna, booking.landing, booking.price))
				BOOKINGS.remove(player.getUUID());
			return true;
		}
		ServerLevel level = player.serverLevel();
		BlockPos target;
		boolean surface = true;
		// Removing spaces and underscores lets "grimoire tower", "grimoire_tower" and
		// "grimoiretower" all match.
		String key = input.replace(" ", "").replace("_", "");
		boolean faust = key.equals("housefaust") || key.equals("fausthouse");
		if (key.equals("grimoiretower") || key.equals("entranceexam") || faust) {
			String structure = faust ? "house_faust" : key.equals("entranceexam") ? "entrance_exam" : "grimoire_tower";
			// The radius of 256 chunks is the 4,096 blocks quoted in the failure message.
			target = level.findNearestMapStructure(CloverExploration.tag(structure), player.blockPosition(), 256, false);
			if (target == null) {
				say(player, "I couldn't find that place within 4,096 blocks. Try coordinates instead.");
				return true;
			}
		} else {
			// Commas become spaces, so "100, -200" splits into two parts. With two parts, Y is a
			// placeholder 0 and surface is true, so the heightmap chooses the height; with three
			// parts the given Y is used as is.
			String[] parts = input.replace(',', ' ').trim().split("\\s+");
			try {
				if (parts.length != 2 && parts.length != 3)
					throw new NumberFormatException();
				int x = Integer.parseInt(parts[0]);
				int z = Integer.parseInt(parts[parts.length - 1]);
				int y = parts.length == 3 ? Integer.parseInt(parts[1]) : 0;
				target = new BlockPos(x, y, z);
				surface = parts.length == 2;
			} catch (NumberFormatException ex) {
				say(player, "Use X Z, X Y Z, 'grimoire tower', 'entrance exam' or 'house faust'. Type 'cancel' to leave.");
				return true;
			}
		}
		// The long cast keeps Math.abs from overflowing at Integer.MIN_VALUE. The build-height
		// range applies only to an explicit Y, since surface targets get their height from the
		// heightmap.
		if (!level.getWorldBorder().isWithinBounds(target) || Math.abs((long) target.getX()) > 29999980L
				|| Math.abs((long) target.getZ()) > 29999980L
				|| !surface && (target.getY() < level.getMinBuildHeight() + 1 || target.getY() > level.getMaxBuildHeight() - 5)) {
			say(player, "Those coordinates are outside the flyable world.");
			return true;
		}
		BlockPos landing = findLanding(level, target, surface);
		if (landing == null) {
			say(player, "There's no clear, dry landing spot there. Try nearby coordinates.");
			return true;
		}
		booking.landing = landing;
		booking.faust = faust;
		booking.price = fare(booking.magna.position().distanceTo(Vec3.atBottomCenterOf(landing)), blackBull(player), faust);
		say(player, "I'll land near " + landing.getX() + " " + landing.getY() + " " + landing.getZ() + ". "
				+ (booking.price == 0 ? "Free for a Black Bull." : "Fare: " + booking.price + " yul.")
				+ " Type 'yes' to confirm or 'cancel'. You'll pay when you board.");
		return true;
	}

	/**
	 * Searches square rings of growing radius, 0 to 8, around start, so at most 17 by 17 columns
	 * are tested and the nearest safe ring wins. Each chunk is loaded first so the heightmap is
	 * valid. Surface mode takes the top motion-blocking non-leaf block; otherwise the given height
	 * is tested.
	 */
	public static BlockPos findLanding(ServerLevel level, BlockPos start, boolean surface) {
		for (int radius = 0; radius <= 8; radius++)
			for (int x = -radius; x <= radius; x++)
				for (int z = -radius; z <= radius; z++) {
					if (Math.max(Math.abs(x), Math.abs(z)) != radius)
						continue;
					BlockPos base = start.offset(x, 0, z);
					if (!level.getWorldBorder().isWithinBounds(base))
						continue;
					level.getChunkAt(base);
					BlockPos candidate = surface ? level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base) : base;
					if (safe(level, candidate))
						return candidate;
				}
		return null;
	}

	/**
	 * The block below must have a sturdy top face and be neither magma, a campfire nor fluid. The
	 * space above is a 2-by-2-block, 5-tall box centred on the block, which must be free of
	 * collisions and liquid so the broom and its riders fit. Feet above max height minus 6 are
	 * rejected.
	 */
	private static boolean safe(ServerLevel level, BlockPos feet) {
		BlockPos support = feet.below();
		BlockState ground = level.getBlockState(support);
		if (feet.getY() > level.getMaxBuildHeight() - 6 || !ground.isFaceSturdy(level, support, Direction.UP) || ground.is(Blocks.MAGMA_BLOCK)
				|| ground.is(Blocks.CAMPFIRE) || ground.is(Blocks.SOUL_CAMPFIRE) || !level.getFluidState(support).isEmpty())
			return false;
		AABB box = new AABB(feet.getX() - .5, feet.getY(), feet.getZ() - .5, feet.getX() + 1.5, feet.getY() + 5, feet.getZ() + 1.5);
		return !level.getBlockCollisions(null, box).iterator().hasNext() && !level.containsAnyLiquid(box);
	}

	/**
	 * Rechecks availability, balance and landing because time may have passed since the quote. The
	 * broom must fit and spawn, and Magna must mount it as the controlling rider that canBoard
	 * looks up; otherwise it is discarded. The initialized flag is written only after success, so
	 * joined() drops only brooms that actually started a ride.
	 */
	public static boolean start(ServerPlayer player, MagnaSwingEntity magna, BlockPos landing, int price) {
		if (!available(player, magna) || price < 0 || CloverProgressionData.yul(player) < price || !safe(player.serverLevel(), landing))
			return false;
		CrazyCycloneEntityEntity broom = (CrazyCycloneEntityEntity) IxnetixModEntities.CRAZY_CYCLONE_ENTITY.get().create(player.serverLevel());
		if (broom == null)
			return false;
		broom.setOwner(magna);
		broom.setPos(magna.getX(), magna.getY() + .4, magna.getZ());
		broom.getPersistentData().putBoolean("ixnetix_magna_broom", true);
		broom.getPersistentData().putUUID("MagnaRideCustomer", player.getUUID());
		if (!player.serverLevel().noCollision(broom) || !player.serverLevel().addFreshEntity(broom) || !magna.startRiding(broom)) {
			broom.discard();
			say(player, "I need some clear space to pull out Crazy Cyclone.");
			return false;
		}
		broom.getPersistentData().putBoolean("MagnaRideInitialized", true);
		magna.setTarget(null);
		magna.getNavigation().stop();
		magna.getPersistentData().putBoolean("MagnaRideActive", true);
		// The ride starts in stage 0 and nothing is charged yet.
		RIDES.put(magna.getUUID(), new Ride(magna, player, broom, landing, price));
		say(player, "Hop on Crazy Cyclone! Right-click it to board. I'll wait a minute.");
		return true;
	}

	/**
	 * Only the booked customer may board, only in stage 0, and only while Magna is the broom's
	 * sole passenger.
	 */
	public static boolean canBoard(BroomEntityEntity broom, Entity passenger) {
		LivingEntity controller = broom.getControllingPassenger();
		Ride ride = controller == null ? null : RIDES.get(controller.getUUID());
		return ride != null && ride.stage == 0 && ride.customer == passenger && broom.getPassengers().size() == 1;
	}

	/**
	 * Returns false when this Magna has no ride and true otherwise. Each call moves the ride one
	 * step: it waits and charges in stage 0, climbs, cruises, descends, pauses after drop-off,
	 * then flies 64 blocks on +X/+Z and descends again before finishing.
	 */
	public static boolean tickFlight(BroomEntityEntity broom, MagnaSwingEntity magna) {
		Ride ride = RIDES.get(magna.getUUID());
		if (ride == null)
			return false;
		ride.ticks++;
		ServerPlayer customer = ride.customer;
		ServerLevel level = (ServerLevel) broom.level();
		if (!magna.isAlive() || !customer.isAlive() || customer.isRemoved() || customer.level() != level || !broom.isAlive()) {
			abort(ride, "The ride was interrupted; your fare was refunded.");
			return true;
		}
		if (ride.stage == 0) {
			broom.setDeltaMovement(Vec3.ZERO);
			if (customer.getVehicle() == broom) {
				// The squad status and balance are checked again at the moment of charging. The
				// amount taken is stored under ESCROW so any abort can return it.
				if (blackBull(customer) != ride.freeSquad || CloverProgressionData.yul(customer) < ride.price) {
					abort(ride, "Your fare changed or you don't have enough yul. Ask for a new ride.");
					return true;
				}
				CloverProgressionData.setYul(customer, CloverProgressionData.yul(customer) - ride.price);
				customer.getPersistentData().putInt(ESCROW, ride.price);
				CloverProgressionServerHandler.sync(customer);
				ride.stage = 1;
				ride.ticks = 0;
				say(customer, "Hold tight! I'll handle the flying.");
			} else if (ride.ticks > 1200)
				abort(ride, "Maybe another time. You weren't charged.");
			return true;
		}
		// In stages 1 to 3 the customer must stay mounted; dismounting aborts with a refund.
		if (ride.stage <= 3 && customer.getVehicle() != broom) {
			abort(ride, "Ride cancelled; your fare was refunded.");
			return true;
		}
		if (ride.stage == 4) {
			broom.setDeltaMovement(Vec3.ZERO);
			if (ride.ticks >= 60) {
				ride.stage = 5;
				ride.ticks = 0;
				// If there is no landing spot for the departure, the ride finishes on the spot.
				ride.landing = findLanding(level, broom.blockPosition().offset(64, 0, 64), true);
				if (ride.landing == null) {
					finish(ride);
					return true;
				}
				ride.cruise = Math.min(level.getMaxBuildHeight() - 6, broom.getY() + 18);
			}
			return true;
		}
		// Climbing ends within 1 block of the cruise height, capped at 6 below the build limit.
		if (ride.stage == 1 && broom.getY() >= Math.min(level.getMaxBuildHeight() - 6, ride.cruise) - 1) {
			ride.stage = 2;
			ride.ticks = 0;
		}
		boolean returning = ride.stage >= 5;
		Vec3 landingPoint = Vec3.atBottomCenterOf(ride.landing).add(0, .6, 0);
		double horizontal = broom.position().subtract(landingPoint).horizontalDistance();
		// Within 1 horizontal block of the landing, cruising turns into descent: stage 3, or stage
		// 6 when flying away.
		if ((ride.stage == 2 || ride.stage == 5) && horizontal < 1) {
			ride.stage = returning ? 6 : 3;
			ride.ticks = 0;
		}
		Vec3 target;
		if (ride.stage == 1)
			target = new Vec3(broom.getX(), Math.min(level.getMaxBuildHeight() - 6, ride.cruise), broom.getZ());
		else if (ride.stage == 2 || ride.stage == 5) {
			// look 8 blocks ahead and keep at least 10 blocks above the terrain there
			Vec3 ahead = broom.position().add(landingPoint.subtract(broom.position()).multiply(1, 0, 1).normalize().scale(8));
			level.getChunkAt(BlockPos.containing(ahead));
			double safe = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(ahead.x), (int) Math.floor(ahead.z)) + 10;
			ride.cruise = Math.min(level.getMaxBuildHeight() - 6, Math.max(ride.cruise, safe));
			// Below cruise minus 2 the broom rises straight up; otherwise it flies level toward
			// the landing column.
			target = broom.getY() < ride.cruise - 2 ? new Vec3(broom.getX(), ride.cruise, broom.getZ()) : new Vec3(landingPoint.x, ride.cruise, landingPoint.z);
		} else
			target = landingPoint;
		// Arrival means within about 0.55 blocks (squared 0.3). The spot is tested again because
		// it could have been built over during the flight. Removing ESCROW marks the fare as
		// earned before the customer is set down.
		if ((ride.stage == 3 || ride.stage == 6) && broom.position().distanceToSqr(landingPoint) < .3) {
			if (!safe(level, ride.landing)) {
				abort(ride, "The landing spot became blocked; your fare was refunded.");
				return true;
			}
			if (returning) {
				finish(ride);
				return true;
			}
			customer.stopRiding();
			customer.teleportTo(level, landingPoint.x, ride.landing.getY(), landingPoint.z, customer.getYRot(), customer.getXRot());
			customer.fallDistance = 0;
			customer.getPersistentData().remove(ESCROW);
			say(customer, "Here we are! See you around!");
			ride.stage = 4;
			ride.ticks = 0;
			broom.setDeltaMovement(Vec3.ZERO);
			return true;
		}
		Vec3 delta = target.subtract(broom.position());
		// Each step is the smaller of a cap (0.30 while descending, 1.25 otherwise) and 30% of the
		// remaining distance. At 10 blocks away this gives 1.25, and at 2 blocks into a descent
		// 0.6, so 0.30; this slows the final approach.
		Vec3 step = delta.normalize().scale(Math.min(ride.stage == 3 || ride.stage == 6 ? .30 : 1.25, delta.length() * .3));
		// The swept box extends 2.2 blocks up to cover the riders. If it is blocked, a 0.35 rise
		// is tried, and if that is blocked too the broom holds still, which feeds the stuck
		// counter.
		AABB sweep = broom.getBoundingBox().expandTowards(0, 2.2, 0).move(step);
		if (level.getBlockCollisions(broom, sweep).iterator().hasNext()) {
			step = new Vec3(0, .35, 0);
			if (level.getBlockCollisions(broom, broom.getBoundingBox().expandTowards(0, 2.2, 0).move(step)).iterator().hasNext())
				step = Vec3.ZERO;
		}
		if (broom.position().distanceToSqr(ride.previous) < .0025)
			ride.stuck++;
		else
			ride.stuck = 0;
		ride.previous = broom.position();
		if (ride.stuck > 160) {
			abort(ride, "I couldn't get through safely; your fare was refunded.");
			return true;
		}
		if (step.horizontalDistanceSqr() > .001) {
			// Minecraft yaw convention: moving toward +Z gives 0 and toward +X gives -90.
			float yaw = (float) Math.toDegrees(Math.atan2(-step.x, step.z));
			broom.setYRot(yaw);
			magna.setYRot(yaw);
			magna.setYHeadRot(yaw);
			magna.yBodyRot = yaw;
		}
		broom.setDeltaMovement(step);
		broom.move(MoverType.SELF, step);
		broom.hasImpulse = true;
		// Fall distance is cleared every tick so nobody takes fall damage on landing.
		broom.fallDistance = 0;
		magna.fallDistance = 0;
		customer.fallDistance = 0;
		if (ride.ticks % 8 == 0)
			level.sendParticles(ParticleTypes.FLAME, broom.getX(), broom.getY(), broom.getZ(), 2, .15, .1, .15, .01);
		return true;
	}

	private static void refund(ServerPlayer player) {
		// A missing key reads as 0, so a refund with no held fare does nothing; the long sum is
		// capped to avoid overflow.
		int amount = player.getPersistentData().getInt(ESCROW);
		player.getPersistentData().remove(ESCROW);
		if (amount > 0) {
			CloverProgressionData.setYul(player, (int) Math.min(Integer.MAX_VALUE, (long) CloverProgressionData.yul(player) + amount));
			CloverProgressionServerHandler.sync(player);
		}
	}

	/**
	 * Refunds first. Only riders in flight stages 1 to 3 are set down near the broom, or near
	 * where they booked if there is no spot there. Customers in stage 0 or in flight stages get
	 * the message; after drop-off they are not told.
	 */
	private static void abort(Ride ride, String message) {
		refund(ride.customer);
		ServerLevel level = (ServerLevel) ride.broom.level();
		BlockPos spot = findLanding(level, ride.broom.blockPosition(), true);
		if (spot == null)
			spot = findLanding(level, ride.origin, true);
		if (ride.stage >= 1 && ride.stage <= 3 && ride.customer.isAlive() && ride.customer.level() == level && spot != null) {
			ride.customer.stopRiding();
			ride.customer.teleportTo(level, spot.getX() + .5, spot.getY(), spot.getZ() + .5, ride.customer.getYRot(), ride.customer.getXRot());
			ride.customer.fallDistance = 0;
		}
		if (ride.stage <= 3)
			say(ride.customer, message);
		finish(ride);
	}

	private static void finish(Ride ride) {
		// Removed first so busy() is false right away. Magna then dismounts and is placed on the
		// ground, and the broom is discarded.
		RIDES.remove(ride.magna.getUUID());
		ride.magna.getPersistentData().remove("MagnaRideActive");
		ride.magna.stopRiding();
		ServerLevel level = (ServerLevel) ride.broom.level();
		BlockPos spot = findLanding(level, ride.broom.blockPosition(), true);
		if (spot == null)
			spot = findLanding(level, ride.origin, true);
		if (spot != null)
			ride.magna.setPos(Vec3.atBottomCenterOf(spot));
		ride.magna.setDeltaMovement(Vec3.ZERO);
		ride.magna.fallDistance = 0;
		ride.broom.discard();
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Bookings are dropped when their Magna is gone or their time has run out on its level
		// clock.
		BOOKINGS.entrySet().removeIf(entry -> entry.getValue().magna.isRemoved() || entry.getValue().expires < entry.getValue().magna.level().getGameTime());
		// A copy is iterated because abort removes entries from RIDES. A ride also ends if Magna
		// is no longer on its broom.
		for (Ride ride : List.copyOf(RIDES.values()))
			if (ride.broom.isRemoved() || ride.magna.isRemoved() || ride.magna.getVehicle() != ride.broom)
				abort(ride, "The ride ended early; your fare was refunded.");
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		BOOKINGS.remove(event.getEntity().getUUID());
		for (Ride ride : List.copyOf(RIDES.values()))
			if (ride.customer == event.getEntity())
				abort(ride, "Ride cancelled.");
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		// Returns any fare still held in the player's data from a ride that never reached
		// drop-off.
		if (event.getEntity() instanceof ServerPlayer player)
			refund(player);
	}

	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		// A Magna loaded with the active flag but no ride in memory is cleared, dismounted and
		// placed on the ground.
		if (event.getEntity() instanceof MagnaSwingEntity magna && magna.getPersistentData().getBoolean("MagnaRideActive") && !busy(magna)) {
			magna.getPersistentData().remove("MagnaRideActive");
			magna.stopRiding();
			BlockPos spot = findLanding(level, magna.blockPosition(), true);
			if (spot != null)
				magna.setPos(Vec3.atBottomCenterOf(spot));
		}
		// Brooms saved while a ride was running are refused on load.
		if (event.getEntity() instanceof BroomEntityEntity broom && broom.getPersistentData().hasUUID("MagnaRideCustomer") && broom.getPersistentData().getBoolean("MagnaRideInitialized"))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		// Aborting every ride on stop refunds held fares while players are still online.
		for (Ride ride : List.copyOf(RIDES.values()))
			abort(ride, "Ride cancelled; fare refunded.");
		BOOKINGS.clear();
	}
}
