/*
 * Spawns, drives and removes three kinds of rideable vehicle that share one HeavenlyWindArkEntity
 * type and differ only by custom name: the flying ark, the smoke cart, which a LotusWhomaltEntity
 * can also drive, and the ground-running Dux Leo lion. The cast and prepare methods find a
 * collision-free spot. launchVehicle then writes an owner UUID and an initialized flag into the
 * vehicle's persistent data, mounts the caster and stores a back-pointer UUID on the caster.
 * setControls stores steering input in the vehicle's persistent data, and each server tick
 * onEntityTick checks ownership, counts empty ticks toward despawn and feeds that input to either
 * the lion's walking step or the flight step. The interaction events let players board up to a
 * capacity set per kind.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.entity.FuegoleonVermillionEntity;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverHeavenlyWindArkServerHandler {
	/**
	 * Custom name that marks a plain ark. Names are the only thing that tells the three kinds
	 * apart, so a vehicle with any other name fails isVehicle and every handler here ignores it.
	 */
	public static final String MARKER = "ixnetix:heavenly_wind_ark";
	public static final String SMOKE_CART_NAME = "Hustling Lazy Car";
	public static final int SMOKE_CART_SPELL = 4;
	/**
	 * Persistent-data keys stored on the vehicle. onEntityTick discards any vehicle-named entity
	 * that lacks the initialized flag, so only vehicles set up by launchVehicle survive a server
	 * tick.
	 */
	private static final String INITIALIZED_KEY = "ixnetix_heavenly_wind_ark_initialized";
	private static final String OWNER_KEY = "ixnetix_heavenly_wind_ark_owner";
	/**
	 * The input keys below are written only by setControls and read by the two tick methods.
	 */
	private static final String INPUT_STRAFE_KEY = "ixnetix_heavenly_wind_ark_strafe";
	private static final String INPUT_FORWARD_KEY = "ixnetix_heavenly_wind_ark_forward";
	private static final String INPUT_ASCENDING_KEY = "ixnetix_heavenly_wind_ark_ascending";
	private static final String INPUT_BOOSTING_KEY = "ixnetix_heavenly_wind_ark_boosting";
	private static final String INPUT_YAW_KEY = "ixnetix_heavenly_wind_ark_yaw";
	private static final String INPUT_PITCH_KEY = "ixnetix_heavenly_wind_ark_pitch";
	private static final String EMPTY_TICKS_KEY = "ixnetix_heavenly_wind_ark_empty_ticks";
	/**
	 * The pointer keys are stored on the owner rather than the vehicle, one per kind, so one owner
	 * can hold an ark, a smoke cart and a lion at the same time.
	 */
	private static final String POINTER_KEY = "ixnetix_heavenly_wind_ark_entity";
	private static final String SMOKE_POINTER_KEY = "ixnetix_smoke_cart_entity";
	private static final String LION_POINTER = "ixnetix_dux_leo_entity";
	/**
	 * Stored on the lion because its delta movement is zeroed every tick, so vertical speed has to
	 * be carried between ticks here instead.
	 */
	private static final String LION_VERTICAL = "ixnetix_dux_leo_vertical";
	public static final String DUX_LEO = "Dux Leo";
	/**
	 * Per-cart speed factor fixed at launch, always between 1.0 and 1.25.
	 */
	private static final String SMOKE_SPEED_KEY = "ixnetix_smoke_cart_speed";
	private static final String LOTUS_CART_KEY = "ixnetix_lotus_cart";
	private static final String LOTUS_LANDING_KEY = "ixnetix_lotus_landing";
	private static final String LOTUS_FLIGHT_END = "ixnetix_lotus_flight_end";

	/**
	 * Speeds are in blocks per tick. ACCELERATION is the lerp fraction toward the target velocity,
	 * and IDLE_DRAG scales velocity on each tick with no input.
	 */
	private static final double NORMAL_SPEED = 0.62D;
	private static final double BOOST_SPEED = 0.9D;
	private static final double ACCELERATION = 0.18D;
	private static final double IDLE_DRAG = 0.72D;
	/**
	 * Half extents of the ark's deck before rotation. HITBOX_TOP also sets the standing height
	 * used by supportStandingPlayers.
	 */
	private static final double LOCAL_HALF_WIDTH = 2.55D;
	private static final double LOCAL_HALF_DEPTH = 1.15D;
	private static final double HITBOX_BOTTOM = -0.72D;
	private static final double HITBOX_TOP = 0.56D;
	private static final double SMOKE_HALF_WIDTH = 2.12D;
	private static final double SMOKE_HALF_DEPTH = 2.52D;
	private static final double SMOKE_BOTTOM = -0.94D;
	private static final double SMOKE_TOP = 2.97D;
	/**
	 * 100 ticks, or five seconds at the usual 20 ticks per second, of having no valid driver.
	 */
	private static final int EMPTY_DESPAWN_TICKS = 100;
	private static final DustParticleOptions WHITE_WIND = new DustParticleOptions(new Vector3f(0.94F, 1.0F, 1.0F), 1.25F);

	private CloverHeavenlyWindArkServerHandler() {
	}

	/**
	 * Only one plain ark per player. If the player's pointer still names a live ark, the caster is
	 * seated on it when it has fewer than three riders, and no second ark is made.
	 */
	public static void cast(ServerPlayer caster) {
		if (caster == null || !caster.isAlive())
			return;
		HeavenlyWindArkEntity oldArk = findOwnedVehicle(caster, false);
		if (oldArk != null) {
			if (!oldArk.hasPassenger(caster) && oldArk.getPassengers().size() < 3)
				caster.startRiding(oldArk, true);
			caster.displayClientMessage(Component.literal("Your Heavenly Wind Ark is already active"), true);
			return;
		}
		ServerLevel level = caster.serverLevel();
		// Looking straight up or down makes the flattened look vector near zero, so the body yaw
		// gives the heading instead.
		Vec3 horizontal = new Vec3(caster.getLookAngle().x, 0.0D, caster.getLookAngle().z);
		if (horizontal.lengthSqr() < 1.0E-5D)
			horizontal = Vec3.directionFromRotation(0.0F, caster.getYRot());
		horizontal = horizontal.normalize();
		HeavenlyWindArkEntity ark = IxnetixModEntities.HEAVENLY_WIND_ARK.get().create(level);
		if (ark == null)
			return;
		Vec3 origin = findOpenSpawn(level, ark, caster, horizontal);
		if (origin == null) {
			caster.displayClientMessage(Component.literal("There is not enough room to summon the Heavenly Wind Ark"), true);
			// The entity was created but never added to the level, so it is dropped here.
			ark.discard();
			return;
		}
		ark.moveTo(origin.x, origin.y, origin.z, caster.getYRot(), 0.0F);
		// launch returns false when adding or mounting fails, and then no sound or particles play.
		if (!launch(caster, ark, 1.0D))
			return;
		level.playSound(null, caster.blockPosition(), SoundEvents.BREEZE_WHIRL, SoundSource.PLAYERS, 1.35F, 0.82F);
		CloverSharedCast.particles(caster, level, WHITE_WIND, ark.getX(), ark.getY() + 0.3D, ark.getZ(), 42, 2.1D, 0.45D, 1.2D, 0.08D);
	}

	public static boolean matchesDuxLeo(int magic, int spell) {
		return "fire_fuegoleon".equals(CloverMagicData.magicId(magic)) && DUX_LEO.equals(CloverMagicData.spellName(magic, spell));
	}

	public static boolean isDuxLeo(HeavenlyWindArkEntity vehicle) {
		return vehicle != null && vehicle.getCustomName() != null && DUX_LEO.equals(vehicle.getCustomName().getString());
	}

	public static HeavenlyWindArkEntity prepareLion(ServerPlayer caster) {
		return prepareLion(caster, caster.serverLevel());
	}

	public static boolean summonCaptainLion(FuegoleonVermillionEntity captain) {
		if (!captain.usesCaptainSpells() || !(captain.level() instanceof ServerLevel level))
			return false;
		HeavenlyWindArkEntity lion = prepareLion(captain, level);
		return lion != null && launchVehicle(captain, level, lion, 1.0D);
	}

	/**
	 * Refuses when the caster already rides something, or when its lion pointer names a lion that
	 * is still alive. It then tries three points at 1.8, 2.6 and 3.4 blocks ahead, casting down
	 * from 1.1 blocks above to 3 below each one. A point is accepted only on a top face with 1.4
	 * blocks of extra headroom and a clear line from the caster's eyes to 1.5 blocks above it.
	 */
	private static HeavenlyWindArkEntity prepareLion(LivingEntity caster, ServerLevel level) {
		CompoundTag data = caster.getPersistentData();
		if (caster.isPassenger() || data.hasUUID(LION_POINTER)
				&& level.getEntity(data.getUUID(LION_POINTER)) instanceof HeavenlyWindArkEntity existing
				&& isDuxLeo(existing) && existing.isAlive()) {
			if (caster instanceof ServerPlayer player)
				player.displayClientMessage(Component.literal("Dismount and let your current mount depart first."), true);
			return null;
		}
		HeavenlyWindArkEntity lion = IxnetixModEntities.HEAVENLY_WIND_ARK.get().create(level);
		if (lion == null)
			return null;
		lion.setCustomName(Component.literal(DUX_LEO));
		Vec3 forward = Vec3.directionFromRotation(0.0F, caster.getYRot());
		for (int step = 0; step < 3; step++) {
			Vec3 point = caster.position().add(forward.scale(1.8D + step * 0.8D));
			BlockHitResult floor = level.clip(new ClipContext(point.add(0.0D, 1.1D, 0.0D), point.add(0.0D, -3.0D, 0.0D),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			if (floor.getType() != HitResult.Type.BLOCK || floor.getDirection() != Direction.UP)
				continue;
			Vec3 feet = floor.getLocation().add(0.0D, 0.01D, 0.0D);
			lion.moveTo(feet.x, feet.y, feet.z, caster.getYRot(), 0.0F);
			applyHitbox(lion);
			if (level.noCollision(lion, lion.getBoundingBox().expandTowards(0.0D, 1.4D, 0.0D))
					&& level.clip(new ClipContext(caster.getEyePosition(), feet.add(0.0D, 1.5D, 0.0D),
							ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS)
				return lion;
		}
		if (caster instanceof ServerPlayer player)
			player.displayClientMessage(Component.literal("Dux Leo needs open ground in front of you."), true);
		return null;
	}

	public static boolean matchesSmokeCart(int magic, int spell) {
		return spell == SMOKE_CART_SPELL && "smoke".equals(CloverMagicData.magicId(magic));
	}

	/**
	 * findOwnedVehicle also clears a stale smoke pointer, so a cart that has despawned does not
	 * block a new one.
	 */
	public static HeavenlyWindArkEntity prepareSmokeCart(ServerPlayer caster) {
		if (caster.isPassenger() || findOwnedVehicle(caster, true) != null) {
			caster.displayClientMessage(Component.literal("Dismount and leave your existing smoke cart empty before summoning another"), true);
			return null;
		}
		HeavenlyWindArkEntity cart = prepareSmokeCartAt(caster, caster.serverLevel());
		if (cart == null)
			caster.displayClientMessage(Component.literal("There is not enough room to summon the Hustling Lazy Car"), true);
		return cart;
	}

	public static boolean launch(ServerPlayer caster, HeavenlyWindArkEntity ark, double output) {
		return launchVehicle(caster, caster.serverLevel(), ark, output);
	}

	/**
	 * The name is set before findOpenSpawn because that method reads isSmokeCart to pick the
	 * hitbox and search range. On success the cart is left at the accepted spot, because the
	 * search returns right after its last moveTo.
	 */
	private static HeavenlyWindArkEntity prepareSmokeCartAt(LivingEntity caster, ServerLevel level) {
		HeavenlyWindArkEntity cart = IxnetixModEntities.HEAVENLY_WIND_ARK.get().create(level);
		if (cart == null)
			return null;
		cart.setCustomName(Component.literal(SMOKE_CART_NAME));
		return findOpenSpawn(level, cart, caster, Vec3.directionFromRotation(0.0F, caster.getYRot())) == null ? null : cart;
	}

	public static HeavenlyWindArkEntity prepareLotusCart(LotusWhomaltEntity lotus) {
		if (!(lotus.level() instanceof ServerLevel level) || lotus.isPassenger())
			return null;
		HeavenlyWindArkEntity cart = prepareSmokeCartAt(lotus, level);
		if (cart != null)
			cart.getPersistentData().putBoolean(LOTUS_CART_KEY, true);
		return cart;
	}

	/**
	 * The landing block is stored packed into a long. The flight is forced to end 46 game ticks
	 * after launch, even if the landing is not reached.
	 */
	public static boolean launchLotusCart(LotusWhomaltEntity lotus, HeavenlyWindArkEntity cart, Vec3 landing) {
		if (!(lotus.level() instanceof ServerLevel level))
			return false;
		CompoundTag data = cart.getPersistentData();
		data.putLong(LOTUS_LANDING_KEY, BlockPos.containing(landing).asLong());
		data.putLong(LOTUS_FLIGHT_END, level.getGameTime() + 46L);
		return launchVehicle(lotus, level, cart, 1.0D);
	}

	/**
	 * Configuration and the persistent data are written before addFreshEntity, so the first tick
	 * already sees the initialized flag and owner. Smoke speed is sqrt(output) clamped to [1,
	 * 1.25]: output 1.44 gives 1.2, output 4 gives 1.25, and any output below 1 gives 1.0.
	 */
	private static boolean launchVehicle(LivingEntity caster, ServerLevel level, HeavenlyWindArkEntity ark, double output) {
		boolean smoke = isSmokeCart(ark);
		if (!smoke && !isDuxLeo(ark))
			ark.setCustomName(Component.literal(MARKER));
		ark.setCustomNameVisible(false);
		configure(ark);
		CompoundTag data = ark.getPersistentData();
		data.putBoolean(INITIALIZED_KEY, true);
		data.putUUID(OWNER_KEY, caster.getUUID());
		data.putInt(EMPTY_TICKS_KEY, 0);
		if (smoke)
			data.putDouble(SMOKE_SPEED_KEY, Math.clamp(Math.sqrt(output), 1.0D, 1.25D));
		setControls(ark, 0.0F, 0.0F, false, false, caster.getYRot(), caster.getXRot());
		if (!level.addFreshEntity(ark))
			return false;
		// The entity is already in the level at this point, so a failed mount has to discard it.
		if (!caster.startRiding(ark, true)) {
			ark.discard();
			return false;
		}
		snapPassengers(ark, Vec3.ZERO);
		// The back-pointer goes under the key for this vehicle's kind. clearOwnerPointer and
		// findOwnedVehicle later compare it against this vehicle's UUID.
		caster.getPersistentData().putUUID(isDuxLeo(ark) ? LION_POINTER : smoke ? SMOKE_POINTER_KEY : POINTER_KEY, ark.getUUID());
		if (isDuxLeo(ark))
			level.playSound(null, ark.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.1F, 0.65F);
		if (smoke)
			level.playSound(null, ark.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.1F, 0.58F);
		return true;
	}

	/**
	 * Returns true for any vehicle so the caller consumes the click, even when nothing is boarded.
	 * A rider who is already aboard, or any click on a Lotus cart, boards no one.
	 */
	public static boolean interact(ServerPlayer player, HeavenlyWindArkEntity ark) {
		if (player == null || ark == null || !isVehicle(ark))
			return false;
		String name = isDuxLeo(ark) ? "Dux Leo" : isSmokeCart(ark) ? "Hustling Lazy Car" : "Heavenly Wind Ark";
		if (ark.hasPassenger(player) || ark.getPersistentData().getBoolean(LOTUS_CART_KEY))
			return true;
		if (ark.getPassengers().size() >= capacity(ark)) {
			player.displayClientMessage(Component.literal(name + " is full"), true);
			return true;
		}
		if (!player.startRiding(ark, true)) {
			player.displayClientMessage(Component.literal("Could not board the " + name), true);
		} else {
			// Passes the vehicle's current motion so a new rider does not lag behind a moving
			// vehicle.
			snapPassengers(ark, ark.getDeltaMovement());
		}
		return true;
	}

	/**
	 * Seats Noelle only when the player alone drives a lion, she is free, alive, has no target and
	 * is within 5 blocks (25 squared). Short-circuiting means startRiding is tried only after
	 * every other check passes.
	 */
	public static boolean inviteNoelle(ServerPlayer player, NoelleSilvaEntity noelle) {
		return player.getVehicle() instanceof HeavenlyWindArkEntity lion
				&& isDuxLeo(lion)
				&& isDriver(player, lion)
				&& lion.getPassengers().size() == 1
				&& !noelle.isPassenger()
				&& noelle.isAlive()
				&& noelle.getTarget() == null
				&& player.distanceToSqr(noelle) < 25.0D
				&& noelle.startRiding(lion);
	}

	/**
	 * Runs at highest priority so it claims the click first. The Noelle check comes first, so
	 * clicking her while driving a lion seats her instead of doing anything else.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		if (event.getEntity() instanceof ServerPlayer driver && event.getTarget() instanceof NoelleSilvaEntity noelle
				&& inviteNoelle(driver, noelle)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof HeavenlyWindArkEntity ark && interact(player, ark)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof HeavenlyWindArkEntity ark && interact(player, ark)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof HeavenlyWindArkEntity ark) || !isVehicle(ark))
			return;
		// Clients only rebuild the custom hitbox for the smoke cart and lion. Driving and despawn
		// logic run on the server alone.
		if (ark.level().isClientSide()) {
			if (isSmokeCart(ark) || isDuxLeo(ark))
				applyHitbox(ark);
			return;
		}
		if (!ark.getPersistentData().getBoolean(INITIALIZED_KEY)) {
			ark.discard();
			return;
		}
		configure(ark);
		CompoundTag data = ark.getPersistentData();
		// A lion is removed when its owner is missing, dead, in another level or no longer points
		// to it, or when the owner has dismounted while others still ride, such as Noelle left
		// alone. An empty lion goes through the empty-tick countdown instead.
		if (isDuxLeo(ark) && data.hasUUID(OWNER_KEY)) {
			Entity owner = ((ServerLevel) ark.level()).getEntity(data.getUUID(OWNER_KEY));
			if (owner == null || owner.level() != ark.level() || !owner.isAlive()
					|| !ark.hasPassenger(owner) && !ark.getPassengers().isEmpty()
					|| !owner.getPersistentData().hasUUID(LION_POINTER)
					|| !owner.getPersistentData().getUUID(LION_POINTER).equals(ark.getUUID())) {
				clearOwnerPointer(ark);
				ark.discard();
				return;
			}
		}
		// A Lotus cart that is no longer current lands its riders; a player's cart is removed
		// outright.
		if (isSmokeCart(ark) && !currentSmokeCart(ark, data)) {
			if (data.getBoolean(LOTUS_CART_KEY))
				landLotusCart(ark);
			else {
				clearOwnerPointer(ark);
				ark.discard();
			}
			return;
		}
		// While steering succeeds, the Lotus cart falls through to the normal flight step using
		// the controls it just set. When it lands, the cart is gone and the tick stops.
		Entity driver = ark.getFirstPassenger();
		if (driver instanceof LotusWhomaltEntity lotus
				&& data.getBoolean(LOTUS_CART_KEY)
				&& !steerLotusCart(ark, lotus, data))
			return;
		// With no valid driver, drag slows the vehicle and the counter rises. Smoke carts also
		// have their input zeroed, so stored input does not resume when someone boards.
		if (!(driver instanceof LivingEntity rider) || !rider.isAlive() || !isDriver(rider, ark)) {
			int emptyTicks = data.getInt(EMPTY_TICKS_KEY) + 1;
			data.putInt(EMPTY_TICKS_KEY, emptyTicks);
			ark.setDeltaMovement(ark.getDeltaMovement().scale(IDLE_DRAG));
			if (isSmokeCart(ark)) {
				setControls(ark, 0.0F, 0.0F, false, false, ark.getYRot(), 0.0F);
			}
			if (emptyTicks >= EMPTY_DESPAWN_TICKS) {
				clearOwnerPointer(ark);
				ark.discard();
			}
			return;
		}
		data.putInt(EMPTY_TICKS_KEY, 0);
		if (isDuxLeo(ark))
			tickRunningLion(ark);
		else
			tickControlledFlight(ark);
	}

	/**
	 * The target is the landing block's bottom center raised by 0.98. The cart lands once within
	 * about 1.41 blocks horizontally (squared distance 2), when the time is up, or when the Lotus
	 * has anti-magic.
	 */
	private static boolean steerLotusCart(HeavenlyWindArkEntity cart, LotusWhomaltEntity lotus, CompoundTag data) {
		Vec3 landing = Vec3.atBottomCenterOf(BlockPos.of(data.getLong(LOTUS_LANDING_KEY))).add(0.0D, 0.98D, 0.0D);
		Vec3 delta = landing.subtract(cart.position());
		if (!data.contains(LOTUS_LANDING_KEY) || delta.horizontalDistanceSqr() <= 2.0D
				|| cart.level().getGameTime() >= data.getLong(LOTUS_FLIGHT_END)
				|| lotus.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)) {
			landLotusCart(cart);
			return false;
		}
		// Uses the same yaw convention as the game, so a target straight along +Z gives yaw 0.
		// Pitch is negative when the target is above.
		float yaw = (float) (Mth.atan2(-delta.x, delta.z) * Mth.RAD_TO_DEG);
		float pitch = (float) (-Mth.atan2(delta.y, delta.horizontalDistance()) * Mth.RAD_TO_DEG);
		setControls(cart, 0.0F, 0.72F, false, false, yaw, pitch);
		return true;
	}

	private static void landLotusCart(HeavenlyWindArkEntity cart) {
		ServerLevel level = (ServerLevel) cart.level();
		// Passengers are copied first because ejecting empties the live list. The cart's position
		// stays readable after discard for placing riders.
		List<Entity> riders = List.copyOf(cart.getPassengers());
		cart.ejectPassengers();
		clearOwnerPointer(cart);
		cart.discard();
		// Each rider tries its own seat position first, then the cart's center. A rider with
		// nowhere safe to stand is left where it is with 60 ticks of slow falling.
		for (int i = 0; i < riders.size(); i++) {
			Entity rider = riders.get(i);
			if (!rider.isAlive())
				continue;
			Vec3 seat = cart.position().add(seatOffset(cart, i, cart.getYRot()));
			Vec3 feet = safeLanding(level, rider, seat);
			if (feet == null)
				feet = safeLanding(level, rider, cart.position());
			if (feet != null) {
				rider.teleportTo(feet.x, feet.y, feet.z);
				rider.setDeltaMovement(Vec3.ZERO);
				rider.fallDistance = 0.0F;
			} else if (rider instanceof LivingEntity living) {
				living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
			}
		}
	}

	/**
	 * Checks the guess block and up to four blocks below it. A spot needs a loaded chunk, a place
	 * inside the world border, a sturdy top face underneath, no fluid, and no block collision for
	 * the rider's box moved there.
	 */
	private static Vec3 safeLanding(ServerLevel level, Entity rider, Vec3 guess) {
		BlockPos start = BlockPos.containing(guess);
		for (int drop = 0; drop <= 4; drop++) {
			BlockPos feet = start.below(drop);
			if (!level.hasChunkAt(feet) || !level.getWorldBorder().isWithinBounds(feet))
				continue;
			if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP))
				continue;
			if (!level.getFluidState(feet).isEmpty())
				continue;
			Vec3 at = Vec3.atBottomCenterOf(feet);
			if (!level.getBlockCollisions(rider, rider.getBoundingBox().move(at.subtract(rider.position()))).iterator().hasNext())
				return at;
		}
		return null;
	}

	/**
	 * Input that is not finite is dropped whole. The rest is clamped: strafe and forward to [-1,
	 * 1], yaw wrapped to [-180, 180), and pitch to ±65 degrees.
	 */
	public static void setControls(HeavenlyWindArkEntity ark, float strafe, float forward, boolean ascending, boolean boosting, float yaw, float pitch) {
		if (ark == null || !isVehicle(ark) || !Float.isFinite(strafe) || !Float.isFinite(forward)
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch))
			return;
		CompoundTag data = ark.getPersistentData();
		data.putFloat(INPUT_STRAFE_KEY, Mth.clamp(strafe, -1.0F, 1.0F));
		data.putFloat(INPUT_FORWARD_KEY, Mth.clamp(forward, -1.0F, 1.0F));
		data.putBoolean(INPUT_ASCENDING_KEY, ascending);
		data.putBoolean(INPUT_BOOSTING_KEY, boosting);
		data.putFloat(INPUT_YAW_KEY, Mth.wrapDegrees(yaw));
		data.putFloat(INPUT_PITCH_KEY, Mth.clamp(pitch, -65.0F, 65.0F));
	}

	/**
	 * Only the first passenger can drive. Players can drive every kind, a Fuegoleon only a lion it
	 * owns while it uses captain spells, and a Lotus only a smoke cart.
	 */
	public static boolean isDriver(LivingEntity rider, HeavenlyWindArkEntity ark) {
		return rider != null && ark != null && isVehicle(ark) && ark.getFirstPassenger() == rider
				&& (rider instanceof Player || rider instanceof FuegoleonVermillionEntity captain
				&& captain.usesCaptainSpells() && isDuxLeo(ark)
				&& ark.getPersistentData().hasUUID(OWNER_KEY)
				&& ark.getPersistentData().getUUID(OWNER_KEY).equals(captain.getUUID())
				|| rider instanceof LotusWhomaltEntity && isSmokeCart(ark));
	}

	public static boolean isArk(HeavenlyWindArkEntity ark) {
		return ark != null && ark.getCustomName() != null && MARKER.equals(ark.getCustomName().getString());
	}

	public static boolean isSmokeCart(HeavenlyWindArkEntity ark) {
		return ark != null && ark.getCustomName() != null && SMOKE_CART_NAME.equals(ark.getCustomName().getString());
	}

	private static boolean isVehicle(HeavenlyWindArkEntity ark) {
		return isArk(ark) || isSmokeCart(ark) || isDuxLeo(ark);
	}

	public static int capacity(HeavenlyWindArkEntity ark) {
		return isDuxLeo(ark) ? 2 : isSmokeCart(ark) ? 5 : 3;
	}

	/**
	 * Strafe adds the sideways vector (forward.z, 0, -forward.x), and the sum is normalized only
	 * when longer than 1. Base speed is 0.38, or 0.61 when boosting, times the driver's
	 * progression multiplier.
	 */
	private static void tickRunningLion(HeavenlyWindArkEntity lion) {
		CompoundTag data = lion.getPersistentData();
		float yaw = data.getFloat(INPUT_YAW_KEY);
		Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
		Vec3 move = forward.scale(data.getFloat(INPUT_FORWARD_KEY))
				.add(forward.z * data.getFloat(INPUT_STRAFE_KEY), 0.0D, -forward.x * data.getFloat(INPUT_STRAFE_KEY));
		double speed = data.getBoolean(INPUT_BOOSTING_KEY) ? 0.61D : 0.38D;
		if (lion.getFirstPassenger() instanceof ServerPlayer driver)
			speed *= CloverSpellProgressionData.travelSpeedMultiplier(driver, DUX_LEO);
		if (move.lengthSqr() > 1.0D)
			move = move.normalize();
		// Gravity of 0.08 per tick, capped at -1.7. A jump of 0.55 starts only from the ground.
		double vertical = Math.max(-1.7D, data.getDouble(LION_VERTICAL) - 0.08D);
		if (lion.onGround() && data.getBoolean(INPUT_ASCENDING_KEY))
			vertical = 0.55D;
		Vec3 before = lion.position();
		// Turning is limited to 16 degrees per tick: facing 0 with a target of 90 gives 16 on this
		// tick.
		float facing = lion.getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - lion.getYRot()), -16.0F, 16.0F);
		lion.setYRot(facing);
		lion.yBodyRot = facing;
		lion.yHeadRot = facing;
		applyHitbox(lion);
		lion.move(MoverType.SELF, move.scale(speed).add(0.0D, vertical, 0.0D));
		Vec3 actual = lion.position().subtract(before);
		// Vertical speed resets after hitting either floor or ceiling.
		data.putDouble(LION_VERTICAL, lion.verticalCollision ? 0.0D : vertical);
		// Motion is zeroed so vanilla physics add nothing. Passengers follow the actual
		// displacement instead.
		lion.setDeltaMovement(Vec3.ZERO);
		applyHitbox(lion);
		snapPassengers(lion, actual);
		for (Entity passenger : lion.getPassengers())
			if (passenger instanceof NoelleSilvaEntity noelle)
				noelle.setYRot(noelle.yBodyRot = noelle.yHeadRot = facing);
	}

	private static void tickControlledFlight(HeavenlyWindArkEntity ark) {
		CompoundTag data = ark.getPersistentData();
		float yaw = data.getFloat(INPUT_YAW_KEY);
		float pitch = data.getFloat(INPUT_PITCH_KEY);
		float forwardInput = data.getFloat(INPUT_FORWARD_KEY);
		float strafeInput = data.getFloat(INPUT_STRAFE_KEY);
		Vec3 look = Vec3.directionFromRotation(pitch, yaw).normalize();
		Vec3 horizontal = Vec3.directionFromRotation(0.0F, yaw).normalize();
		// Strafe is scaled by -0.8 along this perpendicular, so sideways input is weaker than
		// forward input. Forward input follows the pitched look vector, so looking up climbs.
		Vec3 right = new Vec3(-horizontal.z, 0.0D, horizontal.x);
		Vec3 desired = Vec3.ZERO;
		if (Math.abs(forwardInput) > 0.01F)
			desired = desired.add(look.scale(forwardInput));
		if (Math.abs(strafeInput) > 0.01F)
			desired = desired.add(right.scale(-strafeInput * 0.80D));
		if (data.getBoolean(INPUT_ASCENDING_KEY))
			desired = desired.add(0.0D, 0.8D, 0.0D);
		boolean smoke = isSmokeCart(ark);
		boolean boost = data.getBoolean(INPUT_BOOSTING_KEY);
		// Smoke carts use 0.49, or 0.70 when boosting, times their stored factor. Arks use 0.62 or
		// 0.9. Either is then scaled by the owner's multiplier when the owner is an online player
		// in this level.
		double speed = smoke ? (boost ? 0.70D : 0.49D) * data.getDouble(SMOKE_SPEED_KEY) : boost ? BOOST_SPEED : NORMAL_SPEED;
		if (data.hasUUID(OWNER_KEY) && ark.level() instanceof ServerLevel level
				&& level.getEntity(data.getUUID(OWNER_KEY)) instanceof ServerPlayer owner)
			speed *= CloverSpellProgressionData.travelSpeedMultiplier(owner, smoke ? SMOKE_CART_NAME : "Heavenly Wind Ark");
		Vec3 current = ark.getDeltaMovement();
		// With no input, the target is 72% of current velocity, so the lerp keeps v·0.9496 per
		// tick. From rest with forward held on an ark, speed goes about 0.112, then 0.203, toward
		// 0.62.
		Vec3 target = desired.lengthSqr() < 1.0E-5D ? current.scale(IDLE_DRAG) : desired.normalize().scale(speed);
		Vec3 velocity = current.lerp(target, ACCELERATION);
		if (velocity.lengthSqr() > speed * speed)
			velocity = velocity.normalize().scale(speed);
		// Motion that would collide is cut to 8% before moving, which softens impacts instead of
		// stopping the vehicle dead.
		if (!ark.level().noCollision(ark, ark.getBoundingBox().move(velocity)))
			velocity = velocity.scale(0.08D);
		Vec3 before = ark.position();
		applyHitbox(ark);
		ark.move(MoverType.SELF, velocity);
		applyHitbox(ark);
		Vec3 actual = ark.position().subtract(before);
		// Stores the real displacement as motion. The flags mark it as changed so the motion is
		// sent to clients.
		ark.setDeltaMovement(actual);
		ark.hasImpulse = true;
		ark.hurtMarked = true;
		// The body turns at most 4.5 degrees per tick toward the direction of travel, or toward
		// the input yaw when nearly still.
		float targetYaw = actual.horizontalDistanceSqr() > 1.0E-5D
				? (float) (Mth.atan2(-actual.x, actual.z) * Mth.RAD_TO_DEG) : yaw;
		float newYaw = ark.getYRot() + Mth.clamp(Mth.wrapDegrees(targetYaw - ark.getYRot()), -4.5F, 4.5F);
		ark.setYRot(newYaw);
		ark.setXRot(0.0F);
		ark.yBodyRot = newYaw;
		ark.yHeadRot = newYaw;
		snapPassengers(ark, actual);
		if (!smoke && ark.tickCount % 3 == 0 && ark.level() instanceof ServerLevel level) {
			Vec3 trail = ark.position().subtract(horizontal.scale(1.7D));
			level.sendParticles(ParticleTypes.CLOUD, trail.x, trail.y + 0.15D, trail.z, 4, 1.75D, 0.25D, 0.65D, 0.025D);
		}
	}

	/**
	 * Runs on every server tick as well as at launch, so these flags and the hitbox are set again
	 * each time.
	 */
	private static void configure(HeavenlyWindArkEntity ark) {
		ark.setNoAi(true);
		ark.setNoGravity(true);
		ark.setSilent(true);
		ark.setPersistenceRequired();
		ark.noPhysics = false;
		if (isDuxLeo(ark))
			ark.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0D);
		ark.fallDistance = 0.0F;
		applyHitbox(ark);
	}

	/**
	 * The lion box is an unrotated square 2.3 blocks wide, 3.8 high with a rider and 2.48 without.
	 * Other kinds use the axis-aligned bounds of a rotated rectangle: an ark at yaw 0 has halfX
	 * 2.55 and halfZ 1.15, at yaw 90 these swap, and at yaw 45 both are about 2.62.
	 */
	public static void applyHitbox(HeavenlyWindArkEntity ark) {
		if (isDuxLeo(ark)) {
			ark.setBoundingBox(new AABB(ark.getX() - LOCAL_HALF_DEPTH, ark.getY(), ark.getZ() - LOCAL_HALF_DEPTH,
					ark.getX() + LOCAL_HALF_DEPTH, ark.getY() + (ark.isVehicle() ? 3.8D : 2.48D),
					ark.getZ() + LOCAL_HALF_DEPTH));
			return;
		}
		double yaw = ark.getYRot() * Mth.DEG_TO_RAD;
		double cosine = Math.abs(Math.cos(yaw));
		double sine = Math.abs(Math.sin(yaw));
		boolean smoke = isSmokeCart(ark);
		double width = smoke ? SMOKE_HALF_WIDTH : LOCAL_HALF_WIDTH;
		double depth = smoke ? SMOKE_HALF_DEPTH : LOCAL_HALF_DEPTH;
		double halfX = cosine * width + sine * depth;
		double halfZ = sine * width + cosine * depth;
		ark.setBoundingBox(new AABB(ark.getX() - halfX, ark.getY() + (smoke ? SMOKE_BOTTOM : HITBOX_BOTTOM), ark.getZ() - halfZ,
				ark.getX() + halfX, ark.getY() + (smoke ? SMOKE_TOP : HITBOX_TOP), ark.getZ() + halfZ));
	}

	/**
	 * Only plain arks carry standing players. The player's offset is turned into the deck's frame,
	 * and the player must be within the deck shrunk by 0.12. They must also be between 0.24 below
	 * and 0.38 above its top, must not have come from more than 0.34 below, and must not be rising
	 * faster than 0.12.
	 */
	public static void supportStandingPlayers(HeavenlyWindArkEntity ark) {
		if (ark == null || !isArk(ark) || ark.isRemoved())
			return;
		double platformY = ark.getY() + HITBOX_TOP + 0.015D;
		AABB search = ark.getBoundingBox().inflate(0.20D, 0.45D, 0.20D);
		float inverseYaw = ark.getYRot() * Mth.DEG_TO_RAD;
		for (Player player : ark.level().getEntitiesOfClass(Player.class, search,
				player -> player.isAlive() && !player.isSpectator() && !player.isPassenger())) {
			Vec3 local = player.position().subtract(ark.position()).yRot(inverseYaw);
			if (Math.abs(local.x) > LOCAL_HALF_WIDTH - 0.12D
					|| Math.abs(local.z) > LOCAL_HALF_DEPTH - 0.12D
					|| player.getY() < platformY - 0.24D
					|| player.getY() > platformY + 0.38D
					|| player.yo < platformY - 0.34D
					|| player.getDeltaMovement().y > 0.12D)
				continue;
			player.setPos(player.getX(), platformY, player.getZ());
			Vec3 movement = player.getDeltaMovement();
			Vec3 arkMovement = ark.getDeltaMovement();
			// Adds the ark's horizontal motion so the player moves with the deck. Vertical motion
			// is the ark's rise, or zero.
			player.setDeltaMovement(movement.x + arkMovement.x, Math.max(0.0D, arkMovement.y), movement.z + arkMovement.z);
			player.fallDistance = 0.0F;
			player.setOnGround(true);
		}
	}

	/**
	 * The base is raised so the box bottom sits 0.04 above the caster's feet; an ark's base is
	 * 0.76 above them. It tries three forward steps of 0.85 blocks, each climbing in 0.25 steps up
	 * to 8 blocks for an ark and 1.5 for a smoke cart. Smoke carts also need a clear line from the
	 * caster's eyes.
	 */
	private static Vec3 findOpenSpawn(ServerLevel level, HeavenlyWindArkEntity ark, LivingEntity caster, Vec3 horizontal) {
		boolean smoke = isSmokeCart(ark);
		Vec3 base = caster.position().add(horizontal.scale(smoke ? 0.0D : 0.35D))
				.add(0.0D, -(smoke ? SMOKE_BOTTOM : HITBOX_BOTTOM) + 0.04D, 0.0D);
		for (int forwardStep = 0; forwardStep <= 2; forwardStep++) {
			Vec3 horizontalOffset = horizontal.scale(forwardStep * 0.85D);
			for (int verticalStep = 0; verticalStep <= (smoke ? 6 : 32); verticalStep++) {
				Vec3 candidate = base.add(horizontalOffset).add(0.0D, verticalStep * 0.25D, 0.0D);
				ark.moveTo(candidate.x, candidate.y, candidate.z, caster.getYRot(), 0.0F);
				applyHitbox(ark);
				if (level.noCollision(ark, ark.getBoundingBox())
						&& (!smoke
						|| level.clip(new ClipContext(caster.getEyePosition(), candidate.add(0.0D, 0.9D, 0.0D),
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS))
					return candidate;
			}
		}
		return null;
	}

	/**
	 * Each passenger is placed at its current seat, and its previous-tick position is set to the
	 * same seat at the vehicle's previous pose. Clients then move it smoothly along with the
	 * vehicle, with the given velocity.
	 */
	private static void snapPassengers(HeavenlyWindArkEntity ark, Vec3 velocity) {
		for (Entity passenger : ark.getPassengers()) {
			int index = ark.getPassengers().indexOf(passenger);
			Vec3 oldOffset = seatOffset(ark, index, ark.yRotO);
			Vec3 oldPosition = new Vec3(ark.xo, ark.yo, ark.zo).add(oldOffset);
			ark.positionRider(passenger);
			passenger.xo = oldPosition.x;
			passenger.yo = oldPosition.y;
			passenger.zo = oldPosition.z;
			passenger.xOld = oldPosition.x;
			passenger.yOld = oldPosition.y;
			passenger.zOld = oldPosition.z;
			passenger.setDeltaMovement(velocity);
			passenger.fallDistance = 0.0F;
			passenger.hasImpulse = true;
			passenger.hurtMarked = true;
		}
	}

	/**
	 * Lion seats are high at the front, then lower and behind. In a smoke cart the driver sits at
	 * front center, lower when a Lotus drives. Odd indices take the left and even the right, with
	 * indices 1–2 in the middle row and 3–4 at the back. Ark seats are center, left and right. The
	 * offset is then rotated by the yaw.
	 */
	public static Vec3 seatOffset(HeavenlyWindArkEntity ark, int index, float yaw) {
		Vec3 offset = isDuxLeo(ark)
				? new Vec3(0.0D, index <= 0 ? 2.05D : 1.52D, index <= 0 ? -0.24D : -1.49D)
				: isSmokeCart(ark)
				? index <= 0
				? new Vec3(0.0D, ark.getFirstPassenger() instanceof LotusWhomaltEntity ? 0.16D : 0.81D, 1.36D)
				: new Vec3(index % 2 == 1 ? -0.73D : 0.73D, 0.76D, index <= 2 ? 0.02D : -1.37D)
				: new Vec3(index == 1 ? -1.22D : index == 2 ? 1.22D : 0.0D, 0.58D, 0.0D);
		return offset.yRot((float) Math.toRadians(-yaw));
	}

	private static boolean currentSmokeCart(HeavenlyWindArkEntity cart, CompoundTag data) {
		if (!data.hasUUID(OWNER_KEY))
			return false;
		// A Lotus cart stays current only while its Lotus is alive and aboard.
		if (data.getBoolean(LOTUS_CART_KEY))
			return ((ServerLevel) cart.level()).getEntity(data.getUUID(OWNER_KEY)) instanceof LotusWhomaltEntity lotus
					&& lotus.isAlive() && cart.hasPassenger(lotus);
		// A player's cart is kept while its owner is offline or in another level. Otherwise the
		// owner's smoke pointer must still name this cart.
		ServerPlayer owner = cart.getServer().getPlayerList().getPlayer(data.getUUID(OWNER_KEY));
		if (owner == null || owner.level() != cart.level())
			return true;
		CompoundTag persistent = owner.getPersistentData();
		return persistent.hasUUID(SMOKE_POINTER_KEY) && persistent.getUUID(SMOKE_POINTER_KEY).equals(cart.getUUID());
	}

	private static HeavenlyWindArkEntity findOwnedVehicle(ServerPlayer owner, boolean smoke) {
		String pointer = smoke ? SMOKE_POINTER_KEY : POINTER_KEY;
		if (!owner.getPersistentData().hasUUID(pointer))
			return null;
		Entity entity = owner.serverLevel().getEntity(owner.getPersistentData().getUUID(pointer));
		if (entity instanceof HeavenlyWindArkEntity ark
				&& (smoke ? isSmokeCart(ark) : isArk(ark))
				&& ark.getPersistentData().hasUUID(OWNER_KEY)
				&& ark.getPersistentData().getUUID(OWNER_KEY).equals(owner.getUUID())
				&& !ark.isRemoved())
			return ark;
		// Reached on any failed check, so a stale or mismatched pointer is removed.
		owner.getPersistentData().remove(pointer);
		return null;
	}

	private static void clearOwnerPointer(HeavenlyWindArkEntity ark) {
		if (!(ark.level() instanceof ServerLevel level) || !ark.getPersistentData().hasUUID(OWNER_KEY))
			return;
		Entity owner = level.getEntity(ark.getPersistentData().getUUID(OWNER_KEY));
		String pointer = isDuxLeo(ark) ? LION_POINTER : isSmokeCart(ark) ? SMOKE_POINTER_KEY : POINTER_KEY;
		// Removes the pointer only when it still names this vehicle, so a newer vehicle's pointer
		// survives.
		if (owner instanceof LivingEntity living && living.getPersistentData().hasUUID(pointer)
				&& living.getPersistentData().getUUID(pointer).equals(ark.getUUID()))
			living.getPersistentData().remove(pointer);
	}
}
