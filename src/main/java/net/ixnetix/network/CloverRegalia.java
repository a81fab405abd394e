/*
 * Gives barrier-magic players a stored Voodoo Regalia form choice and temporary RegaliaSwordItem
 * weapons that replace their held items, which are put back afterward. The chosen form lives in
 * the player's persistent data. Live swords are tracked in a static map from player UUID to
 * Blades, while the displaced hand items are saved in persistent data, so restoreHands can return
 * them even after the map is cleared. equipMain and equipOffhand arm the player, while the
 * per-player tick and several lifecycle events call dismiss. attack routes melee hits through
 * readyStrike and strike, alternating hands when paired.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.item.RegaliaSwordItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Voodoo Regalia forms and Twin Swords.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverRegalia {
	/**
	 * Stored by ordinal under KEY, so reordering the constants changes what saved values mean;
	 * label is the text shown when cycling.
	 */
	public enum Form {
		PROJECTILE("Projectile"), BARRAGE("Barrage"), TWIN_SWORDS("Twin Swords");

		public final String label;

		Form(String label) {
			this.label = label;
		}

		/**
		 * True for PROJECTILE always, for BARRAGE only when not mounted, and never for
		 * TWIN_SWORDS.
		 */
		public boolean reactive(boolean mounted) {
			return this == PROJECTILE || (this == BARRAGE && !mounted);
		}
	}

	/**
	 * One armed period. end is 400 ticks after creation, and power and offhandPower scale each
	 * hand's damage. nextStrike is the game tick when the next swing may start, and offhand picks
	 * which hand attack uses next when paired.
	 */
	private static final class Blades {
		final long end;
		final float power;
		final boolean summoned;
		boolean paired;
		float offhandPower;
		long nextStrike;
		boolean offhand;

		Blades(ServerPlayer player, float power, boolean summoned) {
			end = player.level().getGameTime() + 400L;
			this.power = power;
			this.summoned = summoned;
		}
	}

	private static final String KEY = "ixnetix_shangrila_form";
	/**
	 * Holds the hotbar slot index and the main-hand and off-hand items displaced by the swords,
	 * kept until restoreHands puts them back.
	 */
	private static final String HANDS = "ixnetix_regalia_hands";
	private static final Map<UUID, Blades> blades = new HashMap<>();

	private static int magic() {
		return CloverMagicData.findMagicType("barrier");
	}

	private static boolean unlocked(ServerPlayer player) {
		return CloverSpellDiscoveryData.canUseSpell(player, magic(), 1, false);
	}

	/**
	 * A missing key reads as 0. Anything outside 1 to 2, or a player who has not unlocked spell 1
	 * of barrier, yields PROJECTILE.
	 */
	public static Form form(ServerPlayer player) {
		int stored = player.getPersistentData().getInt(KEY);
		return stored > 0 && stored < Form.values().length && unlocked(player)
				? Form.values()[stored] : Form.PROJECTILE;
	}

	public static void sync(ServerPlayer player) {
		PacketDistributor.sendToPlayer(player, new CloverRegaliaPayload(form(player)));
	}

	/**
	 * Only choice -1 does anything, and only after every guard passes and Voodoo Regalia is
	 * selected: it cycles to the next form, wrapping TWIN_SWORDS (2) to PROJECTILE (0).
	 */
	public static void choose(ServerPlayer player, int choice) {
		if (!player.isAlive() || player.isSpectator()
				|| CloverMagicServerHandler.getActiveMagicType(player) != magic()
				|| CloverRestraintGate.blocked(player) || CloverRegaliaWeapons.channeling(player)
				|| CloverFortressCharge.active(player)
				|| CloverMagicServerHandler.chargingOrCasting(player))
			return;
		if (choice == -1 && unlocked(player) && CloverMagicServerHandler.isSpellSelected(
				player, "Voodoo Regalia")) {
			int next = (form(player).ordinal() + 1) % Form.values().length;
			// Dismissing first returns any swords and saved items before the form changes, so no
			// form keeps the previous form's blades.
			dismiss(player);
			player.getPersistentData().putInt(KEY, next);
			player.displayClientMessage(Component.literal(Form.values()[next].label), true);
			sync(player);
		}
	}

	public static boolean armed(ServerPlayer player) {
		return blades.containsKey(player.getUUID());
	}

	private static boolean sword(ItemStack stack) {
		return stack.getItem() instanceof RegaliaSwordItem;
	}

	/**
	 * Does nothing without a saved record. The record is removed first so a repeat call cannot
	 * restore twice. Every sword item is then cleared from the inventory and the cursor, and the
	 * saved items return to the saved hotbar slot and the off hand. Whatever they displace goes
	 * back into the inventory or, when it is full, is dropped at the player.
	 */
	private static void restoreHands(ServerPlayer player) {
		var data = player.getPersistentData();
		if (!data.contains(HANDS))
			return;
		var saved = data.getCompound(HANDS);
		data.remove(HANDS);
		var inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++)
			if (sword(inventory.getItem(slot)))
				inventory.setItem(slot, ItemStack.EMPTY);
		if (sword(player.containerMenu.getCarried()))
			player.containerMenu.setCarried(ItemStack.EMPTY);
		int hotbar = saved.getInt("slot");
		// Captured before overwriting, so an item moved into that slot while armed is not lost.
		var currentMain = inventory.getItem(hotbar);
		inventory.setItem(hotbar, ItemStack.parseOptional(player.registryAccess(), saved.getCompound("main")));
		var currentOff = ItemStack.EMPTY;
		// The off hand is touched only when equipOffhand recorded it; otherwise the player's
		// current off-hand item stays.
		if (saved.contains("off")) {
			currentOff = player.getOffhandItem();
			player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.parseOptional(
					player.registryAccess(), saved.getCompound("off")));
		}
		for (var item : List.of(currentMain, currentOff))
			if (!item.isEmpty() && !inventory.add(item))
				player.drop(item, false);
		player.containerMenu.broadcastChanges();
	}

	/**
	 * restoreHands runs first, so an older saved record is returned before it would be overwritten
	 * and its items lost.
	 */
	private static Blades equipMain(ServerPlayer player, int mode, float power, boolean summoned) {
		restoreHands(player);
		player.stopUsingItem();
		var saved = new CompoundTag();
		saved.putInt("slot", player.getInventory().selected);
		saved.put("main", player.getMainHandItem().saveOptional(player.registryAccess()));
		player.getPersistentData().put(HANDS, saved);
		var pair = new Blades(player, power, summoned);
		blades.put(player.getUUID(), pair);
		player.setItemInHand(InteractionHand.MAIN_HAND, RegaliaSwordItem.weapon(mode));
		return pair;
	}

	private static void equipOffhand(ServerPlayer player, Blades pair, int mode, float power) {
		// Adds the off-hand item to the HANDS record that equipMain saved alongside the Blades
		// entry.
		player.getPersistentData().getCompound(HANDS).put("off",
				player.getOffhandItem().saveOptional(player.registryAccess()));
		player.setItemInHand(InteractionHand.OFF_HAND, RegaliaSwordItem.weapon(mode));
		pair.paired = true;
		pair.offhandPower = power;
	}

	/**
	 * The first call arms the main hand as an unsummoned pair. A second call, while the main hand
	 * still holds a sword, adds the off hand. Once paired, or if the main-hand sword is gone, it
	 * returns false and changes nothing.
	 */
	static boolean takeWeapon(ServerPlayer player, int mode, float power) {
		var pair = blades.get(player.getUUID());
		if (pair == null)
			equipMain(player, mode, power, false);
		else if (pair.paired || !sword(player.getMainHandItem()))
			return false;
		else
			equipOffhand(player, pair, mode, power);
		player.containerMenu.broadcastChanges();
		return true;
	}

	/**
	 * Arms both hands at once with mode 1 and equal power, marking the pair summoned so tick drops
	 * it when Voodoo Regalia is deselected or the form leaves Twin Swords.
	 */
	public static void summon(ServerPlayer player, float power) {
		if (armed(player))
			return;
		var pair = equipMain(player, 1, power, true);
		equipOffhand(player, pair, 1, power);
		player.containerMenu.broadcastChanges();
		player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, .7F, 1.4F);
	}

	/**
	 * Restores hands even when no Blades entry exists, which clears any leftover record; the
	 * result says only whether an entry was removed.
	 */
	public static boolean dismiss(ServerPlayer player) {
		restoreHands(player);
		if (blades.remove(player.getUUID()) == null)
			return false;
		return true;
	}

	/**
	 * Only the form choice follows the player to the new entity; the saved hands record does not.
	 */
	@SubscribeEvent public static void clone(PlayerEvent.Clone event) {
		var old = event.getOriginal().getPersistentData();
		if (old.contains(KEY))
			event.getEntity().getPersistentData().putInt(KEY, old.getInt(KEY));
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) dismiss(player);
	}
	@SubscribeEvent public static void travel(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) dismiss(player);
	}
	@SubscribeEvent public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) dismiss(player);
	}
	@SubscribeEvent public static void stop(ServerStoppedEvent event) {
		blades.clear();
	}

	/**
	 * With no entry, any saved record left from a cleared map, for example after a server stop, is
	 * restored on the next tick. Otherwise the swords are dismissed once either is missing from
	 * its hand, the 400 ticks run out, or the player dies, spectates or is restrained. A summoned
	 * pair is also dismissed when it loses its spell or the Twin Swords form.
	 */
	@SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		var pair = blades.get(player.getUUID());
		if (pair == null) {
			restoreHands(player);
			return;
		}
		if (!sword(player.getMainHandItem()) || (pair.paired && !sword(player.getOffhandItem()))
				|| player.level().getGameTime() >= pair.end
				|| !player.isAlive() || player.isSpectator()
				|| CloverRestraintGate.blocked(player)
				|| (pair.summoned && (!CloverMagicServerHandler.isSpellSelected(player, "Voodoo Regalia")
				|| form(player) != Form.TWIN_SWORDS)))
			dismiss(player);
	}

	/**
	 * Cancels right-click use of any sword item, so the blades cannot be used as items.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH) public static void useItem(PlayerInteractEvent.RightClickItem event) {
		if (sword(event.getItemStack()))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void attack(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		var pair = blades.get(player.getUUID());
		if (pair == null || !sword(player.getMainHandItem())) return;
		event.setCanceled(true);
		if (CloverCombatServerHandler.isCombatMode(player)) return;
		if (!(event.getTarget() instanceof LivingEntity target)
				|| !player.canInteractWithEntity(target, 0D))
			return;
		// Paired blades alternate: an accepted main-hand strike sets offhand, and the next strike
		// uses the off hand and clears it. Unpaired blades always use the main hand.
		var hand = pair.paired && pair.offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		if (strike(player, target, hand))
			pair.offhand = pair.paired && hand == InteractionHand.MAIN_HAND;
	}

	/** Side-effect-free check that the given hand may strike now. */
	static boolean readyStrike(ServerPlayer player, InteractionHand hand) {
		var pair = blades.get(player.getUUID());
		long now = player.level().getGameTime();
		// The off hand needs a paired set. The hand must hold a sword, the cooldown and the
		// 400-tick window must allow the strike, and the player must not be restrained.
		return pair != null && (hand == InteractionHand.MAIN_HAND || pair.paired)
				&& sword(player.getItemInHand(hand)) && now >= pair.nextStrike
				&& now < pair.end && !CloverRestraintGate.blocked(player);
	}

	/** Swings the given blade at the target, allowing one strike per ten ticks. */
	static boolean strike(ServerPlayer player, LivingEntity target, InteractionHand hand) {
		if (!readyStrike(player, hand)) return false;
		var pair = blades.get(player.getUUID());
		// Cooldown and swing are spent before the target checks, so a swing at an invalid target
		// still returns true and advances the hand alternation.
		pair.nextStrike = player.level().getGameTime() + 10L;
		player.swing(hand, true);

		// Players are skipped unless PvP is allowed and this player may harm them; friendly and
		// cocoon-protected targets are skipped too.
		if (target == null || !target.isAlive() || !player.hasLineOfSight(target)
				|| target instanceof ServerPlayer other && (!player.server.isPvpAllowed()
						|| !player.canHarmPlayer(other))
				|| CloverBlackCrescentHandler.friendly(player, target)
				|| !CloverBlackCocoonServerHandler.canSpellHit(target, player.getUUID()))
			return true;

		boolean off = hand == InteractionHand.OFF_HAND;
		// In combat mode the target's hurt cooldown is cleared before the hit.
		if (CloverCombatServerHandler.isCombatMode(player)) target.invulnerableTime = 0;
		float before = target.getHealth() + target.getAbsorptionAmount();
		var request = player.damageSources().playerAttack(player);
		// Base damage is 8 times the striking hand's power; for example, an off hand at power 1.5
		// asks for 12. XP and the hit sound follow only when scaledAreaHurt reports a hit, with XP
		// equal to the health plus absorption actually lost.
		if (CloverSlashAdaptation.scaledAreaHurt(target, request,
				8F * (off ? pair.offhandPower : pair.power), "barrier")) {
			CloverSpellProgressionData.addDamageXp(player, magic(), 1, Math.max(0F,
					before - target.getHealth() - target.getAbsorptionAmount()));
			player.setLastHurtMob(target);
			player.level().playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT,
					SoundSource.PLAYERS, .8F, 1.65F);
		}
		return true;
	}
}
