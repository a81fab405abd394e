/*
 * Turns a client's sword-use signals into server actions for the four Anti-Magic swords. A press
 * records a UseState, keyed by player UUID, in ACTIVE_USES. The matching release measures how long
 * the sword was held and picks one action: a quick use, a charged Demon Slasher cut, a share with
 * allies, or a throw. Each thrown sword is tracked by a UUID stored in the player's persistent
 * data under a key built from the sword's item. throwSword writes that key, and retrieve,
 * throwSword and tryRecallForWeaponSpell clear it. High-priority interaction listeners cancel
 * ordinary right-click handling of these swords. A per-tick check and the logout listener drop
 * charges that no longer match the player's state.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.procedures.DemonSlayerRightclickedProcedure;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.ritual.LiebeRitualScene;
import net.ixnetix.ritual.LiebeSwordCombat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Server-side use of the four Anti-Magic swords. Quick use performs the
 * sword's primary action; holding use throws the sword.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverAntiMagicSwordThrowHandler {
	/**
	 * Throws reach full speed after this many ticks beyond THROW_CHARGE_TICKS. A Demon Slasher cut
	 * is fully charged after this many ticks of holding.
	 */
	public static final int SLASH_CHARGE_TICKS = 40;
	public static final int THROW_CHARGE_TICKS = 20;
	/**
	 * 20 + 40 = 60 ticks; a throw held this long or longer flies at MAX_THROW_SPEED.
	 */
	public static final int MAX_THROW_CHARGE_TICKS = THROW_CHARGE_TICKS + SLASH_CHARGE_TICKS;
	public static final int THROW_COOLDOWN_TICKS = 40;
	private static final int DEMON_SLASHER_COOLDOWN_TICKS = 20 * 60;
	private static final float MIN_THROW_SPEED = 1.1F;
	private static final float MAX_THROW_SPEED = 2.35F;
	/**
	 * Used both as the inflation of the search box and as the cap on forward distance along the
	 * look ray.
	 */
	private static final double AIM_RECALL_RANGE = 256.0;
	/**
	 * The allowed off-axis radius widens with distance: a sword 10 blocks ahead may sit up to 0.85
	 * + 10 * 0.02 = 1.05 blocks off the ray.
	 */
	private static final double AIM_RECALL_BASE_RADIUS = 0.85;
	private static final double AIM_RECALL_RADIUS_PER_BLOCK = 0.02;
	/**
	 * Prefix of the persistent-data key that holds the UUID of the live thrown entity for one
	 * sword item.
	 */
	private static final String POINTER_PREFIX = "ixnetix_thrown_sword_";
	private static final DustParticleOptions RED_DUST =
		new DustParticleOptions(new Vector3f(0.94F, 0.01F, 0.035F), 1.2F);
	/**
	 * Holds at most one pending charge per player. Entries are removed on release, cancel, a
	 * failed check, a tick check or logout.
	 */
	private static final Map<UUID, UseState> ACTIVE_USES = new HashMap<>();

	private CloverAntiMagicSwordThrowHandler() {
	}

	/** Handles press (0), release (1), aimed recall (2) and cancel (3) of a sword use. */
	public static void handleUse(ServerPlayer player, int action, int handIndex) {
		// While a power lock or ritual scene is active, any pending charge is discarded, so a
		// later release finds no state and does nothing.
		if (LiebePowerLock.active(player) || LiebeRitualScene.active(player)) {
			ACTIVE_USES.remove(player.getUUID());
			return;
		}
		if (player == null || !player.isAlive() || player.isSpectator()) {
			if (player != null) {
				ACTIVE_USES.remove(player.getUUID());
			}
			return;
		}
		// Aimed recall does not depend on the held item or hand, and it leaves any pending charge
		// untouched.
		if (action == 2) {
			tryRecallAimedSword(player);
			return;
		}
		if (action == 3) {
			// Drops any pending charge without acting.
			ACTIVE_USES.remove(player.getUUID());
			return;
		}
		// Any handIndex other than 1 is treated as the main hand.
		InteractionHand hand = handIndex == 1
			? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack held = player.getItemInHand(hand);
		if (action == 0) {
			// Pressing while the sword is on cooldown clears old state, so the following release
			// cannot act.
			if (isAntiMagicSword(held) && player.getCooldowns().isOnCooldown(held.getItem())) {
				ACTIVE_USES.remove(player.getUUID());
				return;
			}
			// Sneak-pressing with the Demon Slayer mounts flight right away on the press, and no
			// charge is recorded.
			if (held.is(IxnetixModItems.DEMON_SLAYER.get()) && player.isShiftKeyDown()
				&& canUseSwordPowers(player)) {
				CloverDemonSlayerFlightHandler.spawnAndRide(player, hand, held);
				ACTIVE_USES.remove(player.getUUID());
			} else if (isAntiMagicSword(held)) {
				// Without sword powers, a Demon Slasher press records nothing, so its release
				// returns at the null-state check.
				if (held.is(IxnetixModItems.DEMON_SLASHER.get()) && !canUseSwordPowers(player)) {
					return;
				}
				// putIfAbsent keeps the first press's start time, so a repeated press does not
				// reset the charge. The sneak state is captured here as alternate.
				ACTIVE_USES.putIfAbsent(
					player.getUUID(),
					new UseState(
						player.serverLevel().getGameTime(), hand, held.getItem(),
						held, player.isShiftKeyDown(), player.level().dimension()));
			}
			return;
		}
		if (action != 1) {
			return;
		}
		// The state is removed before any check, so every release uses up the charge even when a
		// later check rejects it.
		UseState state = ACTIVE_USES.remove(player.getUUID());
		// The release must match the pressed hand and the very same stack instance (a reference
		// comparison) in the same dimension. Swapping to another stack of the same item fails this
		// check.
		if (state == null || state.hand() != hand || held.isEmpty()
			|| held.getItem() != state.item() || held != state.stack()
			|| player.level().dimension() != state.dimension()
			|| player.getCooldowns().isOnCooldown(held.getItem())) {
			return;
		}
		// Clamped at zero in case the game time reads earlier than the start time.
		long heldTicks = Math.max(
			0L, player.serverLevel().getGameTime() - state.startedAt());
		if (held.is(IxnetixModItems.DEMON_SLASHER.get())) {
			if (!canUseSwordPowers(player)) {
				return;
			}
			// A plain release always cuts, charged by heldTicks. A sneak release of 20 ticks or
			// more throws. A shorter sneak release opens the filter screen if tree node 16 passes.
			if (!state.alternate()) {
				fireSlasher(player, hand, held, heldTicks);
			} else if (heldTicks >= THROW_CHARGE_TICKS) {
				throwSword(player, hand, held, heldTicks);
			} else if (CloverAntiMagicTree.require(player, 16)) {
				PacketDistributor.sendToPlayer(player, new CloverDemonSlasherFilterOpenPayload(
					CloverDemonSlasherFilterData.mask(player)));
			}
			return;
		}
		// A Demon Dweller held 20 ticks or more without sneaking shares with allies once node 10
		// is unlocked. It returns even when the share fails, so it is never thrown in that case.
		if (heldTicks >= THROW_CHARGE_TICKS
			&& held.is(IxnetixModItems.DEMON_DWELLER.get()) && !state.alternate()
			&& canUseSwordPowers(player)
			&& CloverAntiMagicTree.unlocked(player, 10)) {
			if (CloverAntiMagicEffectHandler.shareWithAllies(player)) {
				player.swing(hand, true);
			}
			return;
		}
		// For example, a Demon Destroyer released after 25 ticks is thrown, and one released after
		// 10 ticks does its quick use.
		if (heldTicks >= THROW_CHARGE_TICKS) {
			throwSword(player, hand, held, heldTicks);
		} else {
			performQuickUse(player, hand, held);
		}
	}

	/**
	 * Returns true when Demon Slayer flight handled the spell or a recall was requested. It
	 * returns false when no reachable thrown sword exists, after clearing a stale pointer so that
	 * a new sword can be summoned.
	 */
	public static boolean tryRecallForWeaponSpell(ServerPlayer player, int magicType, int spellIndex) {
		if (LiebePowerLock.active(player) || LiebeRitualScene.active(player)
			|| player == null || magicType < 0 || magicType >= CloverMagicData.magicTypeCount()
			|| spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)
			|| !"anti_magic".equals(CloverMagicData.magicId(magicType))) {
			return false;
		}
		// Spell names map to sword items by exact string match; any other name yields null.
		Item swordItem = swordForSpell(
			CloverMagicData.spellName(magicType, spellIndex));
		if (swordItem == null) {
			return false;
		}
		if (swordItem == IxnetixModItems.DEMON_SLAYER.get()
			&& CloverDemonSlayerFlightHandler.recallForWeaponSpell(player)) {
			return true;
		}
		String pointerKey = pointerKey(swordItem);
		if (!player.getPersistentData().hasUUID(pointerKey)) {
			return false;
		}
		UUID entityId = player.getPersistentData().getUUID(pointerKey);
		AntiMagicSwordProjectileEntity sword = findThrownSword(player, entityId);
		// No owned entity with that UUID exists in any level, so the pointer is dropped and a
		// fresh throw becomes possible.
		if (sword == null) {
			player.getPersistentData().remove(pointerKey);
			player.displayClientMessage(
				Component.literal("The unreachable sword was released - summoning a new one"), true);
			return false;
		}
		// A sword found in another dimension is discarded rather than recalled across levels, and
		// the pointer is cleared.
		if (sword.level() != player.level()) {
			sword.discard();
			player.getPersistentData().remove(pointerKey);
			player.displayClientMessage(
				Component.literal("The distant sword was released - summoning a new one"), true);
			return false;
		}
		// True is returned even when beginRecall declines because of the tree or power checks.
		beginRecall(player, sword);
		return true;
	}

	/**
	 * Clears every inventory slot holding the item. The Demon Slayer also matches Black Divider
	 * stacks. Returns whether any slot was cleared.
	 */
	public static boolean removeMatchingSwordFromInventory(ServerPlayer player, Item item) {
		if (player == null || item == null) {
			return false;
		}
		boolean removed = false;
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			boolean matchingDemonSlayerForm = item == IxnetixModItems.DEMON_SLAYER.get()
				&& stack.is(IxnetixModItems.BLACK_DIVIDER.get());
			if (stack.is(item) || matchingDemonSlayerForm) {
				player.getInventory().setItem(slot, ItemStack.EMPTY);
				removed = true;
			}
		}
		player.containerMenu.broadcastChanges();
		return removed;
	}

	/**
	 * Cancelling with SUCCESS at highest priority stops the item's normal use; the swords act only
	 * through handleUse.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity() instanceof ServerPlayer && isAntiMagicSword(event.getItemStack())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (event.getEntity() instanceof ServerPlayer && isAntiMagicSword(event.getItemStack())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	/**
	 * Checks run in order: first the flying Demon Slayer entity, then an owned thrown sword to
	 * pick up, and finally a held sword, which blocks the interaction.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (event.getTarget() instanceof DemonSlayerEntityEntity swordVehicle
			&& CloverDemonSlayerFlightHandler.interact(player, swordVehicle)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if (event.getTarget() instanceof AntiMagicSwordProjectileEntity sword
			&& retrieveIfOwned(player, sword)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if (isAntiMagicSword(event.getItemStack())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	/**
	 * Applies the same three checks as onEntityInteract to the part-specific interaction event.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (event.getTarget() instanceof DemonSlayerEntityEntity swordVehicle
			&& CloverDemonSlayerFlightHandler.interact(player, swordVehicle)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if (event.getTarget() instanceof AntiMagicSwordProjectileEntity sword
			&& retrieveIfOwned(player, sword)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			return;
		}
		if (isAntiMagicSword(event.getItemStack())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		ACTIVE_USES.remove(event.getEntity().getUUID());
	}

	/**
	 * Only one thrown entity per sword item may exist. A pointer naming an entity that can no
	 * longer be found is cleared before a new throw.
	 */
	private static void throwSword(
		ServerPlayer player, InteractionHand hand, ItemStack held, long heldTicks
	) {
		Item item = held.getItem();
		String pointerKey = pointerKey(item);
		if (player.getPersistentData().hasUUID(pointerKey)) {
			UUID existingId = player.getPersistentData().getUUID(pointerKey);
			if (findThrownSword(player, existingId) != null) {
				player.displayClientMessage(Component.literal("That sword is already thrown"), true);
				return;
			}
			player.getPersistentData().remove(pointerKey);
		}

		// The projectile carries a single-item copy with the sword's visual snapshot, while the
		// held stack is shrunk by one.
		ItemStack thrownStack = CloverTransformationServerHandler.snapshotSwordVisual(
			player, held.copyWithCount(1)
		);
		Vec3 direction = player.getLookAngle().normalize();
		// The sword spawns 0.9 blocks ahead of the eyes and 0.18 below them.
		Vec3 spawn = player.getEyePosition()
			.add(direction.scale(0.90))
			.subtract(0.0, 0.18, 0.0);
		AntiMagicSwordProjectileEntity sword =
			new AntiMagicSwordProjectileEntity(player.serverLevel(), player, thrownStack);
		held.shrink(1);
		sword.setPos(spawn.x, spawn.y, spawn.z);
		// For example, heldTicks 40 gives (40 - 20) / 40 = 0.5 and a speed of 1.1 + 0.5 * 1.25 =
		// 1.725. heldTicks of 60 or more gives 2.35.
		float charge = Mth.clamp(
			(heldTicks - THROW_CHARGE_TICKS) / (float) SLASH_CHARGE_TICKS, 0.0F, 1.0F
		);
		float throwSpeed = Mth.lerp(charge, MIN_THROW_SPEED, MAX_THROW_SPEED);
		sword.shoot(direction.x, direction.y, direction.z, throwSpeed, 0.0F);

		// If the spawn fails, the copy loses its snapshot and goes back to the player, since the
		// held stack was already shrunk.
		if (!player.serverLevel().addFreshEntity(sword)) {
			CloverTransformationServerHandler.clearSwordVisualSnapshot(thrownStack);
			giveSword(player, thrownStack);
			return;
		}
		// The cooldown and pointer are set only after a successful spawn.
		player.getCooldowns().addCooldown(item, THROW_COOLDOWN_TICKS);
		player.getPersistentData().putUUID(pointerKey, sword.getUUID());
		// Volume rises from 1.15 to 1.5 and pitch from 0.55 to 0.8 as charge goes from 0 to 1.
		player.serverLevel().playSound(
			null,
			player.blockPosition(),
			SoundEvents.TRIDENT_THROW.value(),
			SoundSource.PLAYERS,
			1.15F + charge * 0.35F,
			0.55F + charge * 0.25F
		);
		player.serverLevel().sendParticles(
			RED_DUST, player.getX(), player.getEyeY(), player.getZ(),
			8, 0.25, 0.25, 0.25, 0.07
		);
		player.containerMenu.broadcastChanges();
	}

	/**
	 * False under a power lock or ritual scene. Otherwise true only when the anti_magic bit is set
	 * in the player's unlocked-magic mask.
	 */
	public static boolean canUseSwordPowers(ServerPlayer player) {
		if (LiebePowerLock.active(player) || LiebeRitualScene.active(player)) {
			return false;
		}
		return CloverMagicData.isUnlocked(
			CloverMagicServerHandler.getUnlockedMagicMask(player),
			CloverMagicData.findMagicType("anti_magic")
		);
	}

	private static void performQuickUse(ServerPlayer player, InteractionHand hand, ItemStack held) {
		if (!canUseSwordPowers(player)) {
			player.displayClientMessage(
				Component.literal("Only Asta can use this sword. Hold use to throw it."),
				true
			);
			return;
		}
		// Cooldown is checked after the power check, so a player without powers gets the message
		// even during a cooldown.
		if (player.getCooldowns().isOnCooldown(held.getItem())) {
			return;
		}

		if (held.is(IxnetixModItems.DEMON_DWELLER.get())) {
			// Sneaking with the Demon Dweller copies from the look target; otherwise it runs the
			// Dweller effect. The arm swings only when the call reports success.
			boolean used = player.isShiftKeyDown()
				? CloverDemonDwellerCopyHandler.copyFromLookTarget(player)
				: CloverAntiMagicEffectHandler.useDemonDweller(player);
			if (used) {
				player.swing(hand, true);
			}
		} else if (held.is(IxnetixModItems.DEMON_DESTROYER.get())) {
			if (CloverDemonDestroyerHandler.use(player, player.isShiftKeyDown())) {
				player.swing(hand, true);
			}
		} else if (held.is(IxnetixModItems.DEMON_SLAYER.get())) {
			// The Demon Slayer quick use runs its procedure with no swing and no success check.
			DemonSlayerRightclickedProcedure.execute(player);
		} else if (held.is(IxnetixModItems.DEMON_SLASHER.get())
			&& !player.getCooldowns().isOnCooldown(held.getItem())) {
			fireSlasher(player, hand, held, 0L);
		}
	}

	/** Charge fraction of the Demon Slasher cut. */
	public static float slashCharge(long ticks) {
		// Examples: 20 ticks gives 0.5, 40 or more gives 1.0, and negative ticks clamp to 0.
		return Mth.clamp(ticks / (float) SLASH_CHARGE_TICKS, 0.0F, 1.0F);
	}

	/**
	 * Mana cost runs from 100 with no charge, to 300 at 20 ticks, to 500 at full charge.
	 */
	public static int slashCost(long ticks) {
		return Math.round(100.0F + 400.0F * slashCharge(ticks));
	}

	private static void fireSlasher(
		ServerPlayer player, InteractionHand hand, ItemStack held, long ticks
	) {
		float charge = slashCharge(ticks);
		// Mana is spent before the slash spawns; if spending fails, nothing else happens.
		if (!CloverMagicServerHandler.trySpendMana(player, slashCost(ticks), "Anti-Magic Slash")) {
			return;
		}
		// The charge is staged as spawn context for the slash entity. The finally block clears
		// that context even if the spawn throws.
		DimensionSlashEntity.prepareChargedDemonSlasherCut(player, charge);
		Entity slash;
		try {
			slash = IxnetixModEntities.DIMENSION_SLASH.get().spawn(
				player.serverLevel(), BlockPos.containing(player.position()),
				MobSpawnType.MOB_SUMMONED
			);
		} finally {
			DimensionSlashEntity.clearSpawnContext();
		}
		if (slash != null) {
			// Damage is 18 * (0.25 + 0.75 * charge): 4.5 at no charge and 18 at full, times the
			// strength factor. Tree node 17 adds 15%.
			CloverDarkDamage.markAntiCut(
				slash,
				18.0F * (0.25F + 0.75F * charge)
					* CloverAntiMagicDamage.strength(player, 3, 1.0)
					* (CloverAntiMagicTree.unlocked(player, 17) ? 1.15F : 1.0F));
		}
		if (slash == null) {
			return;
		}
		// Cooldown grows with the square of charge: 40 ticks at 0, 40 + 1160 * 0.25 = 330 at 0.5,
		// and 1200 at full.
		player.getCooldowns().addCooldown(
			held.getItem(), Math.round(40.0F + 1160.0F * charge * charge)
		);
		// Screen-shake strength runs from 0.2 to 0.9 with charge.
		CloverMagicServerHandler.sendSpellScreenShake(
			player.serverLevel(), player.position(), 96.0F, 12, 0.2F + 0.7F * charge, 0
		);
		player.swing(hand, true);
	}

	/** Swords bound to a Liebe sword index are caught through Liebe's combat handling. */
	private static boolean retrieveIfOwned(
		ServerPlayer player, AntiMagicSwordProjectileEntity sword
	) {
		// A sword with a Liebe sword index is always handed to LiebeSwordCombat, whoever owns it.
		if (sword.liebeSwordIndex() >= 0) {
			return LiebeSwordCombat.catchSlasher(player, sword);
		}
		if (sword.getOwner() != player) {
			return false;
		}
		retrieve(player, sword);
		return true;
	}

	/**
	 * True only when the pointer for the sword's item names this exact entity.
	 */
	public static boolean isCurrentThrownSword(
		ServerPlayer player, AntiMagicSwordProjectileEntity sword
	) {
		if (player == null || sword == null) {
			return false;
		}
		ItemStack stack = sword.swordStack();
		if (stack.isEmpty()) {
			return false;
		}
		String pointerKey = pointerKey(stack.getItem());
		return player.getPersistentData().hasUUID(pointerKey)
			&& sword.getUUID().equals(player.getPersistentData().getUUID(pointerKey));
	}

	public static void retrieve(ServerPlayer player, AntiMagicSwordProjectileEntity sword) {
		if (player == null || sword == null || sword.isRemoved()
			|| sword.getOwner() != player) {
			return;
		}
		ItemStack stack = sword.swordStack();
		if (stack.isEmpty()) {
			sword.discard();
			return;
		}
		String pointerKey = pointerKey(stack.getItem());
		// The pointer is removed only if it names this entity, so a pointer for a newer throw of
		// the same item is kept.
		if (player.getPersistentData().hasUUID(pointerKey)
			&& sword.getUUID().equals(player.getPersistentData().getUUID(pointerKey))) {
			player.getPersistentData().remove(pointerKey);
		}
		// The entity is removed before its stack is handed back, so the sword cannot be returned
		// twice.
		sword.discard();
		CloverTransformationServerHandler.clearSwordVisualSnapshot(stack);
		giveSword(player, stack);
		player.serverLevel().sendParticles(
			ParticleTypes.ENCHANT,
			player.getX(), player.getY() + 1.0, player.getZ(),
			12, 0.28, 0.45, 0.28, 0.06
		);
		player.serverLevel().playSound(
			null, player.blockPosition(), SoundEvents.ITEM_PICKUP,
			SoundSource.PLAYERS, 0.9F, 1.35F
		);
	}

	/**
	 * The stack goes into the selected hotbar slot if it is empty. Otherwise it goes anywhere in
	 * the inventory, and if there is no room it is dropped at the player.
	 */
	private static void giveSword(ServerPlayer player, ItemStack stack) {
		int selected = player.getInventory().selected;
		if (player.getInventory().getItem(selected).isEmpty()) {
			player.getInventory().setItem(selected, stack);
		} else if (!player.getInventory().add(stack)) {
			player.drop(stack, false);
		}
		player.containerMenu.broadcastChanges();
	}

	private static AntiMagicSwordProjectileEntity findThrownSword(
		ServerPlayer player, UUID entityId
	) {
		// Every loaded level is searched. Ownership is a reference check against this player
		// object.
		for (ServerLevel level : player.server.getAllLevels()) {
			Entity entity = level.getEntity(entityId);
			if (entity instanceof AntiMagicSwordProjectileEntity sword
				&& sword.getOwner() == player) {
				return sword;
			}
		}
		return null;
	}

	private static boolean tryRecallAimedSword(ServerPlayer player) {
		if (!canUseSwordPowers(player)) {
			return false;
		}
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		AntiMagicSwordProjectileEntity best = null;
		double bestScore = Double.MAX_VALUE;
		// The search box reaches 256 blocks in every direction. Only owned swords that are not
		// already returning are considered.
		for (AntiMagicSwordProjectileEntity sword : player.serverLevel()
			.getEntitiesOfClass(
				AntiMagicSwordProjectileEntity.class,
				player.getBoundingBox().inflate(AIM_RECALL_RANGE),
				candidate -> candidate.getOwner() == player && !candidate.isReturning())) {
			Vec3 toSword = sword.getBoundingBox().getCenter().subtract(eye);
			// The distance along the look ray; swords behind the eyes or beyond range are skipped.
			double forward = toSword.dot(look);
			if (forward <= 0.0 || forward > AIM_RECALL_RANGE) {
				continue;
			}
			// The perpendicular distance from the sword's center to the look ray.
			double offAxis = toSword.subtract(look.scale(forward)).length();
			double allowedRadius = AIM_RECALL_BASE_RADIUS + forward * AIM_RECALL_RADIUS_PER_BLOCK;
			if (offAxis > allowedRadius) {
				continue;
			}
			// The off-axis ratio dominates, and distance only breaks near-ties. For example, a
			// sword 20 blocks out and 0.5 off axis has an allowed radius of 1.25 and scores 0.4 +
			// 20 / 2048 ≈ 0.41.
			double score = offAxis / allowedRadius + forward / (AIM_RECALL_RANGE * 8.0);
			if (score < bestScore) {
				bestScore = score;
				best = sword;
			}
		}
		if (best == null) {
			return false;
		}
		beginRecall(player, best);
		return true;
	}

	private static void beginRecall(ServerPlayer player, AntiMagicSwordProjectileEntity sword) {
		// Tree node 20 gates every recall, both aimed and spell-driven, and is checked before the
		// power check.
		if (!CloverAntiMagicTree.require(player, 20)) {
			return;
		}
		if (!canUseSwordPowers(player)) {
			return;
		}
		sword.startReturning();
		player.serverLevel().playSound(
			null, player.blockPosition(), SoundEvents.TRIDENT_RETURN,
			SoundSource.PLAYERS, 1.0F, 0.78F
		);
		player.displayClientMessage(
			Component.literal("Recalling " + sword.swordStack().getHoverName().getString()), true
		);
	}

	static boolean isAntiMagicSword(ItemStack stack) {
		return !stack.isEmpty() && isAntiMagicSword(stack.getItem());
	}

	private static boolean isAntiMagicSword(Item item) {
		return item == IxnetixModItems.DEMON_SLAYER.get()
			|| item == IxnetixModItems.DEMON_DWELLER.get()
			|| item == IxnetixModItems.DEMON_DESTROYER.get()
			|| item == IxnetixModItems.DEMON_SLASHER.get();
	}

	private static Item swordForSpell(String spellName) {
		return switch (spellName) {
			case "Demon-Slayer Sword" -> IxnetixModItems.DEMON_SLAYER.get();
			case "Demon Dweller" -> IxnetixModItems.DEMON_DWELLER.get();
			case "Demon-Destroyer Sword" -> IxnetixModItems.DEMON_DESTROYER.get();
			case "Demon Slasher Katana" -> IxnetixModItems.DEMON_SLASHER.get();
			default -> null;
		};
	}

	/**
	 * Joins the registry namespace and path with an underscore, giving one key per sword item.
	 */
	private static String pointerKey(Item item) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
		return POINTER_PREFIX + id.getNamespace() + "_" + id.getPath();
	}

	@SubscribeEvent
	public static void validateCharge(PlayerTickEvent.Post event) {
		// Runs each tick after the player's update. It drops the pending charge when the player is
		// locked, dead, a spectator, in another dimension, no longer holding the same stack
		// instance in that hand, or when the item went on cooldown.
		if (event.getEntity() instanceof ServerPlayer p) { UseState s = ACTIVE_USES.get(p.getUUID());
		if (s != null && (LiebePowerLock.active(p) || LiebeRitualScene.active(p)
			|| !p.isAlive() || p.isSpectator() || p.level().dimension() != s.dimension()
			|| p.getItemInHand(s.hand()) != s.stack()
			|| p.getCooldowns().isOnCooldown(s.item()))) ACTIVE_USES.remove(p.getUUID()); }
	}

	/**
	 * Press-time snapshot compared on release: alternate records whether the player was sneaking
	 * at the press.
	 */
	private record UseState(
		long startedAt, InteractionHand hand, Item item, ItemStack stack,
		boolean alternate, ResourceKey<Level> dimension) {}
}
