package net.ixnetix.network;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.ixnetix.init.IxnetixModGameRules;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverMagicClaims;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
	/**
	 * Keyed by player UUID. Damage and death handling remove entries here.
	 */
	private static final Map<UUID, PendingSpellCast> PENDING_SPELL_CASTS = new HashMap<>();
	private static final Map<UUID, ActiveSpellCharge> ACTIVE_SPELL_CHARGES = new HashMap<>();
	private record HybridHeritage(int raceOne, int raceTwo, int humanClassIndex) {
		/**
		 * -1 in every field marks a race with no hybrid heritage.
		 */
		private static final HybridHeritage NONE = new HybridHeritage(-1, -1, -1);
	}

	private record OriginRollResult(int raceIndex, int magicType, int secondMagicType, int humanClassIndex,
			HybridHeritage heritage) {
	}

	private record ActiveSpellCharge(int magicType, int spellIndex, int chargeTicks, int manaSpent, int baseCost,
			double outputMultiplier, long startedAtTick, long lastUpdateTick, boolean alternateUse) {
	}

	@SubscribeEvent
	public static void onDamageApplied(LivingDamageEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (!ACTIVE_SPELL_CHARGES.containsKey(player.getUUID()) && !PENDING_SPELL_CASTS.containsKey(player.getUUID()))
			return;
		// A dead player drops both the charge and the pending cast, whatever the damage.
		if (player.getHealth() <= 0.0F || !player.isAlive()) {
			cancelActiveSpellCharge(player);
			cancelPendingSpellCast(player, true);
			return;
		}
		// The post-event damage is used, and negative values are clamped to 0 so they never count
		// as a hit.
		float damage = Math.max(0.0F, event.getNewDamage());
		if (!breaksConcentration(player, damage))
			return;
		// The charge is removed before it is handled, so a second hit cannot release it again.
		ActiveSpellCharge charge = ACTIVE_SPELL_CHARGES.remove(player.getUUID());
		if (charge != null) {
			// A flapping charge is cancelled rather than cast. The client charge state is reset
			// with (false, 0).
			if (CloverFinralFlappingHandler.matches(charge.magicType(), charge.spellIndex())) {
				CloverFinralFlappingHandler.cancelCharge(player);
				PacketDistributor.sendToPlayer(player, new CloverSpellChargeSyncPayload(false, 0));
				return;
			}
			if (beginPendingSpellCast(player, charge))
				player.displayClientMessage(Component.literal("Damage forced the spell to cast at its current output"), true);
			else if (isGaleWhiteBow(charge.magicType(), charge.spellIndex())) {
				CloverGaleWhiteBowServerHandler.cancelAim(player);
			}
			return;
		}
		// A pending cast is interrupted only when no charge was active; a charge takes precedence.
		if (PENDING_SPELL_CASTS.containsKey(player.getUUID())) {
			cancelPendingSpellCast(player, true);
			player.displayClientMessage(Component.literal("Casting interrupted"), true);
		}
	}

	// A hit of at least 15% of max health breaks concentration.
	private static boolean breaksConcentration(ServerPlayer player, float damage) {
		if (damage <= 0.0F)
			return false;
		// Max health is floored at 1. At 20 max health, a hit needs at least 3.0 damage.
		float maxHealth = Math.max(1.0F, player.getMaxHealth());
		float requiredDamage = maxHealth * 0.15F;
		return damage >= requiredDamage;
	}

	/**
	 * Smoke Veil is revealed by any successful cast except its own spell. Magic bullet casts give
	 * no practice XP and count as non-bullet false for missions, but still add spell mastery XP.
	 */
	public static void recordSuccessfulCast(ServerPlayer player, int magicType, int spellIndex, int manaSpent) {
		CloverSharedCast.success(player, magicType, spellIndex);
		if (manaMethodModeSupportsSpell(player, magicType, spellIndex))
			CloverSkillCooldownServerHandler.consumeManaMethodRuneForSpell(player, magicType, spellIndex);
		if (!CloverSmokeVeil.matches(magicType, spellIndex))
			CloverSmokeVeil.reveal(player);
		CloverSpellProgressionData.markRecentCast(player, magicType, spellIndex);
		if (!CloverMagicData.isMagicBullet(magicType, spellIndex))
			CloverProgressionServerHandler.addXp(player, CloverProgressionData.spellPracticeXp(player, 5));
		CloverSpellProgressionData.addCastXp(player, magicType, spellIndex);
		CloverSpellDiscoveryData.tryDiscoverFromCast(player);
		CloverMissionServerHandler.recordSpellCast(player, manaSpent, !CloverMagicData.isMagicBullet(magicType, spellIndex));
	}

	/**
	 * Client values are accepted only when they match the pending roll stored in persistent data;
	 * any mismatch just resends that roll and changes nothing. Once the origin is confirmed, later
	 * calls are ignored.
	 */
	public static void confirmOriginRoll(Player player, int raceIndex, int magicType, int secondMagicType,
			int humanClassIndex, int hybridRaceOne, int hybridRaceTwo, int hybridHumanClassIndex) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		CompoundTag data = serverPlayer.getPersistentData();
		if (data.getBoolean("ixnetix_origin_confirmed")) {
			return;
		}
		ensurePendingOriginRoll(serverPlayer);
		int pendingRace = data.getInt("ixnetix_pending_origin_race");
		int pendingMagic = data.getInt("ixnetix_pending_origin_magic");
		// The second magic only applies to race 4 and the human class only to race 0; otherwise
		// they are -1, which must match what the client sends.
		int pendingSecondMagic = pendingRace == 4 ? data.getInt("ixnetix_pending_origin_second_magic") : -1;
		int pendingHumanClass = pendingRace == 0 ? data.getInt("ixnetix_pending_origin_human_class") : -1;
		HybridHeritage pendingHeritage = pendingRace == 4 ? pendingHybridHeritage(data) : HybridHeritage.NONE;
		// When no playable magic can be rolled and no origin is left to claim, the player is
		// confirmed without magic: race 0, human class 3, an empty mask and active type -1.
		if (!isPlayableOriginMagic(pendingMagic)) {
			if (!CloverMagicClaims.hasOrigin(serverPlayer)) {
				data.putBoolean("ixnetix_origin_confirmed", true);
				data.putBoolean("ixnetix_waiting_for_magic", true);
				data.putInt("ixnetix_race", 0);
				data.putInt("ixnetix_human_class", 3);
				data.putLong("ixnetix_unlocked_magic_mask", 0L);
				data.putInt("ixnetix_active_magic_type", -1);
				clearPendingOriginData(data);
				syncState(serverPlayer);
				serverPlayer.sendSystemMessage(Component.literal("No starting magic is available. You can play without an attribute; a new origin roll will open when magic becomes available."));
				return;
			}
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		// Availability is checked again at confirm time. With RANDOM_MAGIC a new result replaces
		// the roll; otherwise the race is kept and both magic slots become -1.
		if (!CloverMagicClaims.allowed(serverPlayer, pendingMagic)
				|| pendingRace == 4 && !CloverMagicClaims.allowed(serverPlayer, pendingSecondMagic)
				|| !canRollOriginMagic(serverPlayer, pendingMagic, pendingRace, pendingHumanClass, pendingHeritage)
				|| pendingRace == 4 && (!isPlayableOriginMagic(pendingSecondMagic) || pendingSecondMagic == pendingMagic
				|| !canRollOriginMagic(serverPlayer, pendingSecondMagic, pendingRace, pendingHumanClass, pendingHeritage))) {
			boolean randomMagic = serverPlayer.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
			if (randomMagic)
				setPendingOriginResult(data, randomPlayableOrigin(serverPlayer));
			else {
				data.putInt("ixnetix_pending_origin_magic", -1);
				data.putInt("ixnetix_pending_origin_second_magic", -1);
			}
			serverPlayer.displayClientMessage(Component.literal("That origin result is no longer available"), true);
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		// Hybrid human class is normalized before comparing, so the client may send a raw value
		// that normalizes to the stored one.
		if (raceIndex != pendingRace || magicType != pendingMagic || secondMagicType != pendingSecondMagic
				|| pendingRace == 0 && humanClassIndex != pendingHumanClass
				|| pendingRace == 4 && (hybridRaceOne != pendingHeritage.raceOne() || hybridRaceTwo != pendingHeritage.raceTwo()
				|| normalizedHybridHumanClass(hybridRaceOne, hybridRaceTwo, hybridHumanClassIndex) != pendingHeritage.humanClassIndex())) {
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		// The new magic is merged into the existing mask, so types unlocked earlier stay unlocked.
		long unlockedMask = CloverMagicData.unlock(unlockedMask(serverPlayer), magicType);
		if (pendingRace == 4)
			unlockedMask = CloverMagicData.unlock(unlockedMask, pendingSecondMagic);
		data.putBoolean("ixnetix_origin_confirmed", true);
		data.putInt("ixnetix_race", raceIndex);
		if (raceIndex == 0) {
			data.putInt("ixnetix_human_class", pendingHumanClass);
			clearHybridData(data);
		} else if (raceIndex == 4) {
			data.remove("ixnetix_human_class");
			putHybridData(data, pendingHeritage);
		} else {
			data.remove("ixnetix_human_class");
			clearHybridData(data);
		}
		data.putLong("ixnetix_unlocked_magic_mask", unlockedMask);
		data.putInt("ixnetix_active_magic_type", magicType);
		clearPendingOriginData(data);
		CloverProgressionData.applyStartingReputation(serverPlayer);
		// Mana is filled to max only after the race, mask and reputation are stored.
		data.putInt("ixnetix_mana", CloverProgressionData.maxMana(serverPlayer));
		data.putDouble("ixnetix_mana_regen_progress", 0.0D);
		String magicResult = CloverMagicData.magicName(magicType);
		if (raceIndex == 4)
			magicResult = magicResult + " / " + CloverMagicData.magicName(pendingSecondMagic);
		serverPlayer.sendSystemMessage(Component.literal("Race: " + raceResultName(raceIndex, pendingHumanClass, pendingHeritage) + " | Magic: " + magicResult));
		syncState(serverPlayer);
		syncSpellCooldowns(serverPlayer);
		CloverProgressionServerHandler.sync(serverPlayer);
		CloverRaceServerHandler.syncRace(serverPlayer);
		syncMana(serverPlayer);
		CloverGrimoireTowerMissionServerHandler.startAfterAwakening(serverPlayer);
		CloverDiscordReminder.acceptedAwakening(serverPlayer);
	}

	public static void rerollOrigin(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		CompoundTag data = serverPlayer.getPersistentData();
		if (data.getBoolean("ixnetix_origin_confirmed")) {
			return;
		}
		ensurePendingOriginRoll(serverPlayer);
		// No reroll is spent when no origin can be claimed.
		if (!CloverMagicClaims.hasOrigin(serverPlayer)) {
			serverPlayer.sendSystemMessage(Component.literal("No starting magic is available. No reroll token was spent."));
			return;
		}
		if (remainingOriginRerolls(serverPlayer) <= 0) {
			serverPlayer.displayClientMessage(Component.literal("No rerolls left"), true);
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		boolean randomMagic = serverPlayer.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
		OriginRollResult oldResult = pendingOriginResult(data);
		int oldMagic = oldResult.magicType();
		// Without RANDOM_MAGIC and with no playable magic there is nothing to reroll, so no reroll
		// is used.
		if (!randomMagic && !isPlayableOriginMagic(oldMagic)) {
			sendPendingOriginRoll(serverPlayer);
			return;
		}
		// With RANDOM_MAGIC one magic type is picked for every try. Otherwise the current magic
		// stays and only the rest of the roll changes.
		int rolledMagic = randomMagic ? CloverMagicClaims.randomOrigin(serverPlayer, -1) : oldMagic;
		OriginRollResult newResult = oldResult;
		// Up to 12 tries for a result that differs from the old one. If every try matches, the old
		// result is stored and the reroll still counts.
		for (int tries = 0; tries < 12 && sameOriginRoll(oldResult, newResult); tries++)
			newResult = randomOriginForMagic(serverPlayer, rolledMagic);
		setPendingOriginResult(data, newResult);
		data.putInt("ixnetix_origin_rerolls_used", data.getInt("ixnetix_origin_rerolls_used") + 1);
		sendPendingOriginRoll(serverPlayer);
	}

	/**
	 * Only the confirmed flag is removed. Rerolls used and the current race data stay. Without
	 * RANDOM_MAGIC the roll has no magic (-1).
	 */
	public static void debugStartOriginRoll(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		CompoundTag data = serverPlayer.getPersistentData();
		boolean randomMagic = serverPlayer.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
		OriginRollResult result;
		if (randomMagic) {
			result = randomPlayableOrigin(serverPlayer);
		} else {
			int raceIndex = randomOriginRace(serverPlayer);
			int humanClassIndex = raceIndex == 0 ? randomHumanClass(serverPlayer) : -1;
			HybridHeritage heritage = raceIndex == 4 ? randomHybridHeritage(serverPlayer) : HybridHeritage.NONE;
			result = new OriginRollResult(raceIndex, -1, -1, humanClassIndex, heritage);
		}
		data.remove("ixnetix_origin_confirmed");
		setPendingOriginResult(data, result);
		sendPendingOriginRoll(serverPlayer);
	}

	public static void syncState(ServerPlayer player) {
		// While the union is active, its magic is added to the sent mask only. The early return
		// skips claim recording and the active-type fallbacks.
		if (CloverTwinUnion.active(player)) {
			int magic = CloverTwinUnion.magic(player);
			int[] visible = CloverSpellDiscoveryData.visibleMasks(player);
			// All spells of the union magic become visible. With 5 spells the mask is (1 << 5) - 1
			// = 31. This holds for up to 31 spells, because Java masks an int shift by 32 to a
			// shift by 0.
			visible[magic] = (1 << CloverMagicData.spellCount(magic)) - 1;
			updateCurrentMagicVariable(player, magic);
			PacketDistributor.sendToPlayer(player, new CloverMagicStateSyncPayload(getUnlockedMagicMask(player) | (1L << magic), CloverCopyMagic.copiedTypes(player), magic, CloverTransformationDiscoveryData.unlockedMaskForClient(player), CloverTransformationDiscoveryData.visibleMask(player), visible));
			return;
		}
		if (CloverRegaliaWeapons.matches(getActiveMagicType(player), 1))
			CloverRegalia.sync(player);
		// Claims are not recorded while a puppet avatar is active or its backup tag is present.
		if (!CloverPuppetAvatar.active(player) && !player.getPersistentData().contains("ixnetix_puppet_avatar_backup"))
			CloverMagicClaims.get(player.server).record(player.getUUID(), CloverMagicData.readMagicMask(player.getPersistentData()));
		long unlockedMask = getUnlockedMagicMask(player);
		int activeMagicType = activeMagicType(player);
		// If the active type is blocked, fall back to wind_yuno when unlocked, else the first
		// unlocked usable type, else -1. The choice is stored.
		if (!CloverSpiritDiveAccess.canUse(player, activeMagicType)) {
			activeMagicType = -1;
			int wind = CloverMagicData.findMagicType("wind_yuno");
			if (!CloverMagicData.isUnlocked(unlockedMask, wind)) {
				for (int i = 0; i < CloverMagicData.magicTypeCount(); i++)
					if (CloverMagicData.isUnlocked(unlockedMask, i) && CloverSpiritDiveAccess.canUse(player, i)) {
						activeMagicType = i;
						break;
					}
			} else
				activeMagicType = wind;
			player.getPersistentData().putInt("ixnetix_active_magic_type", activeMagicType);
		}
		// This also catches an active type that is no longer in the mask.
		if (!CloverMagicData.isUnlocked(unlockedMask, activeMagicType)) {
			activeMagicType = -1;
			for (int i = 0; i < CloverMagicData.magicTypeCount(); i++)
				if (CloverMagicData.isUnlocked(unlockedMask, i) && CloverSpiritDiveAccess.canUse(player, i)) {
					activeMagicType = i;
					break;
				}
			player.getPersistentData().putInt("ixnetix_active_magic_type", activeMagicType);
		}
		CloverGrimoireSlotHandler.syncActiveGrimoire(player, activeMagicType);
		CloverGrimoireSlotHandler.sync(player);
		updateCurrentMagicVariable(player, activeMagicType);
		PacketDistributor.sendToPlayer(player, new CloverMagicStateSyncPayload(unlockedMask, CloverCopyMagic.copiedTypes(player), activeMagicType, CloverTransformationDiscoveryData.unlockedMaskForClient(player), CloverTransformationDiscoveryData.visibleMask(player), CloverSpellDiscoveryData.visibleMasks(player)));
	}

	public static void updateCurrentSpellVariables(ServerPlayer player, int magicType, int spellIndex) {
		IxnetixModVariables.PlayerVariables variables = (IxnetixModVariables.PlayerVariables) player.getData(IxnetixModVariables.PLAYER_VARIABLES);
		variables.currentmagic = CloverMagicData.magicId(magicType);
		variables.currentspell = CloverMagicData.spellVariableName(magicType, spellIndex);
		variables.markSyncDirty();
	}

	private static void updateCurrentMagicVariable(ServerPlayer player, int magicType) {
		IxnetixModVariables.PlayerVariables variables = (IxnetixModVariables.PlayerVariables) player.getData(IxnetixModVariables.PLAYER_VARIABLES);
		variables.currentmagic = CloverMagicData.magicId(magicType);
		variables.markSyncDirty();
	}

	/**
	 * The arrays are flat, ordered by magic type and then spell. With types of 4 and 6 spells,
	 * spell 2 of type 1 is at index 6. This relies on totalSpellCount equalling the sum of the
	 * spellCount values.
	 */
	public static void syncSpellCooldowns(ServerPlayer player) {
		BitSet activeSpells = new BitSet();
		int[] ticks = new int[CloverMagicData.totalSpellCount()];
		int[] maxTicks = new int[CloverMagicData.totalSpellCount()];
		int[] levels = new int[CloverMagicData.totalSpellCount()];
		int[] masteryXp = new int[CloverMagicData.totalSpellCount()];
		int[] masteryXpNeeded = new int[CloverMagicData.totalSpellCount()];
		int cursor = 0;
		for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
			for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
				ticks[cursor] = CloverTwinUnion.temporaryMagic(magicType) ? CloverTwinUnion.remaining(player, magicType, spell) : remainingSpellTicks(player, magicType, spell);
				maxTicks[cursor] = CloverTwinUnion.temporaryMagic(magicType) ? CloverTwinUnion.cooldown(spell) : spellCooldownMaxTicks(player, magicType, spell, ticks[cursor]);
				levels[cursor] = CloverSpellProgressionData.level(player, magicType, spell);
				masteryXp[cursor] = CloverSpellProgressionData.xp(player, magicType, spell);
				masteryXpNeeded[cursor] = CloverSpellProgressionData.xpNeeded(levels[cursor]);
				if (CloverCancelableSpells.active(player, magicType, spell)) activeSpells.set(cursor);
				cursor++;
			}
		}
		// BitSet.toByteArray drops trailing zero bytes, so the byte array can be shorter than the
		// spell count, or empty.
		PacketDistributor.sendToPlayer(player, new CloverSpellCooldownSyncPayload(ticks, maxTicks, levels, masteryXp, masteryXpNeeded, activeSpells.toByteArray()));
	}

	/**
	 * Only spells of the "dark" type are looked up by name. An unknown name, an offline caster or
	 * a missing or non-positive deferred value does nothing.
	 */
	public static void finishDeferredSpellCooldown(ServerLevel level, UUID casterUuid, String spellName) {
		if (level == null || casterUuid == null || spellName == null)
			return;
		ServerPlayer caster = level.getServer().getPlayerList().getPlayer(casterUuid);
		if (caster == null)
			return;
		int magicType = CloverMagicData.findMagicType("dark");
		int spellIndex = -1;
		for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++)
			if (spellName.equals(CloverMagicData.spellName(magicType, spell))) {
				spellIndex = spell;
				break;
			}
		if (spellIndex < 0)
			return;
		CompoundTag data = caster.getPersistentData();
		String deferredKey = deferredCooldownKey(magicType, spellIndex);
		int cooldownTicks = data.getInt(deferredKey);
		if (cooldownTicks <= 0)
			return;
		// The deferred value is removed before it is applied, so it takes effect only once.
		data.remove(deferredKey);
		setSpellCooldown(caster, magicType, spellIndex, cooldownTicks);
		syncSpellCooldowns(caster);
	}

	/**
	 * Runs for every player death.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			resetAfterDeath(player);
	}

}
