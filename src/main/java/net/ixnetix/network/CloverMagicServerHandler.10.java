package net.ixnetix.network;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.ixnetix.challenge.CloverChallengeData;
import net.ixnetix.init.IxnetixModGameRules;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverMagicClaims;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
	/**
	 * Static and keyed by player UUID, so each player holds at most one pending cast and one
	 * active charge.
	 */
	private static final Map<UUID, PendingSpellCast> PENDING_SPELL_CASTS = new HashMap<>();
	private static final Map<UUID, ActiveSpellCharge> ACTIVE_SPELL_CHARGES = new HashMap<>();

	private record ActiveSpellCharge(int magicType, int spellIndex, int chargeTicks, int manaSpent, int baseCost,
			double outputMultiplier, long startedAtTick, long lastUpdateTick, boolean alternateUse) {
	}

	private record PendingSpellCast(int magicType, int spellIndex, int chargeTicks, int baseManaCost,
			int chargedManaCost, double outputMultiplier, long completeAt, int totalTicks, boolean alternateUse,
			CloverFireArray fireArray) {
	}

	/**
	 * Does nothing once the origin is confirmed. Otherwise it first normalizes the pending roll,
	 * then sends it with weights and remaining rerolls.
	 */
	private static void sendPendingOriginRoll(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (data.getBoolean("ixnetix_origin_confirmed")) {
			return;
		}
		ensurePendingOriginRoll(player);
		boolean randomMagic = player.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
		int magicType = data.getInt("ixnetix_pending_origin_magic");
		// After a reset the pending magic is -1. With random magic off, a player who already holds
		// an origin gets the choice screen instead of a roll.
		if (!randomMagic && !isPlayableOriginMagic(magicType) && CloverMagicClaims.hasOrigin(player)) {
			openOriginChoice(player);
			return;
		}
		OriginRollResult result = pendingOriginResult(data);
		GameRules rules = player.server.overworld().getGameRules();
		boolean hybrid = result.raceIndex() == 4;
		int[] races = new int[CloverMagicChances.Group.RACE.size()];
		int[] statuses = new int[CloverMagicChances.Group.STATUS.size()];
		// Anti-magic only passes canRollOriginMagic for race 0 with human class 3, so the roll
		// weights are pinned to exactly that.
		if (isAntiMagic(magicType)) {
			races[0] = 1;
			statuses[3] = 1;
		} else {
			for (int i = 0; i < races.length; i++) {
				races[i] = CloverMagicChances.weight(rules, CloverMagicChances.Group.RACE, i);
			}
			// Hybrid is never offered during challenge 0 or when no hybrid choice is available.
			if (magicChangeChallengeActive(player) || hybridChoiceMask(player) == 0L) {
				races[4] = 0;
			}
			for (int i = 0; i < statuses.length; i++) {
				statuses[i] = CloverMagicChances.weight(rules, CloverMagicChances.Group.STATUS, i);
			}
			// An all-zero weight table would leave the client nothing to draw, so one entry is
			// forced to 1.
			if (Arrays.stream(races).sum() == 0) {
				races[0] = 1;
			}
			if (Arrays.stream(statuses).sum() == 0) {
				statuses[0] = 1;
			}
		}
		PacketDistributor.sendToPlayer(player, new CloverOriginRollStartPayload(result.raceIndex(), result.magicType(),
				result.secondMagicType(), result.humanClassIndex(), result.heritage().raceOne(),
				result.heritage().raceTwo(), result.heritage().humanClassIndex(),
				remainingOriginRerolls(player), !randomMagic,
				CloverMagicClaims.originWeights(player, -1, hybrid),
				races, statuses,
				hybrid ? CloverMagicClaims.originWeights(player, magicType) : new int[0]));
	}

	/**
	 * Repairs the stored pending roll in place so race, human class, hybrid heritage and magic
	 * slots always agree. Fields that are missing or invalid are re-rolled.
	 */
	private static void ensurePendingOriginRoll(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		int raceIndex = data.getInt("ixnetix_pending_origin_race");
		int magicType = data.getInt("ixnetix_pending_origin_magic");
		boolean randomMagic = player.serverLevel().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
		if (randomMagic) {
			if (!data.contains("ixnetix_pending_origin_race")
					|| !validOriginResult(player, pendingOriginResult(data))) {
				setPendingOriginResult(data, randomPlayableOrigin(player));
			}
			return;
		}
		if (!data.contains("ixnetix_pending_origin_race") || !CloverRaceData.isValidRace(raceIndex)
				|| magicChangeChallengeActive(player) && raceIndex == 4) {
			data.putInt("ixnetix_pending_origin_race", randomOriginRace(player));
		}
		raceIndex = data.getInt("ixnetix_pending_origin_race");
		if (raceIndex == 0) {
			int humanClassIndex = data.getInt("ixnetix_pending_origin_human_class");
			if (!data.contains("ixnetix_pending_origin_human_class")
					|| !CloverRaceData.isValidHumanClass(humanClassIndex)) {
				data.putInt("ixnetix_pending_origin_human_class", randomHumanClass(player));
			}
			clearPendingHybridData(data);
		} else if (raceIndex == 4) {
			data.remove("ixnetix_pending_origin_human_class");
			HybridHeritage heritage = pendingHybridHeritage(data);
			if (!validHeritage(heritage)) {
				putPendingHybridData(data, randomHybridHeritage(player));
			}
		} else {
			data.remove("ixnetix_pending_origin_human_class");
			clearPendingHybridData(data);
		}
		int humanClassIndex = raceIndex == 0 ? data.getInt("ixnetix_pending_origin_human_class") : -1;
		HybridHeritage heritage = raceIndex == 4 ? pendingHybridHeritage(data) : HybridHeritage.NONE;
		magicType = data.getInt("ixnetix_pending_origin_magic");
		int secondMagic = raceIndex == 4 ? data.getInt("ixnetix_pending_origin_second_magic") : -1;
		// Any unusable pending magic resets both magic slots to -1. A hybrid also needs a
		// distinct, allowed second magic. Non-hybrids always end with second magic -1.
		if (!data.contains("ixnetix_pending_origin_magic") || !isPlayableOriginMagic(magicType)
				|| !canRollOriginMagic(player, magicType, raceIndex, humanClassIndex, heritage)
				|| raceIndex == 4
						&& (!data.contains("ixnetix_pending_origin_second_magic")
								|| !isPlayableOriginMagic(secondMagic)
								|| secondMagic == magicType
								|| !canRollOriginMagic(player, secondMagic, raceIndex, humanClassIndex, heritage))) {
			data.putInt("ixnetix_pending_origin_magic", -1);
			data.putInt("ixnetix_pending_origin_second_magic", -1);
		} else if (raceIndex != 4) {
			data.putInt("ixnetix_pending_origin_second_magic", -1);
		}
	}

	private static OriginRollResult randomPlayableOrigin(ServerPlayer player) {
		int magicType = CloverMagicClaims.randomOrigin(player, -1);
		return randomOriginForMagic(player, magicType);
	}

	private static OriginRollResult randomOriginForMagic(ServerPlayer player, int magicType) {
		// No magic could be drawn. The result is race 0, class 3 with magic -1, which
		// validOriginResult rejects.
		if (magicType < 0) {
			return new OriginRollResult(0, -1, -1, 3, HybridHeritage.NONE);
		}
		if (isAntiMagic(magicType)) {
			return new OriginRollResult(0, magicType, -1, 3, HybridHeritage.NONE);
		}
		int raceIndex = randomOriginRace(player);
		int secondMagic = -1;
		if (raceIndex == 4) {
			boolean random = player.server.overworld().getGameRules()
					.getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
			// A hybrid needs two different magics. If the drawn magic cannot be hybrid, only
			// random-magic mode draws a hybrid-allowed replacement. If no second magic is found,
			// the race is redrawn with hybrid excluded.
			int first = CloverMagicChances.hybridAllowed(player.server.overworld().getGameRules(), magicType)
					? magicType
					: random ? CloverMagicClaims.randomOrigin(player, -1, true) : -1;
			secondMagic = first < 0 ? -1 : randomOtherPlayableMagic(player, first);
			if (secondMagic < 0) {
				raceIndex = rollRace(player, true);
			} else {
				magicType = first;
			}
		}
		int humanClassIndex = raceIndex == 0 ? randomHumanClass(player) : -1;
		HybridHeritage heritage = raceIndex == 4 ? randomHybridHeritage(player) : HybridHeritage.NONE;
		return new OriginRollResult(raceIndex, magicType, secondMagic, humanClassIndex, heritage);
	}

	private static int randomOriginRace(ServerPlayer player) {
		return rollRace(player, magicChangeChallengeActive(player));
	}

	private static int rollRace(ServerPlayer player, boolean excludeHybrid) {
		int race = CloverMagicChances.draw(player, CloverMagicChances.Group.RACE,
				excludeHybrid ? 4 : -1);
		// A failed draw falls back to race 0.
		return race < 0 ? 0 : race;
	}

	private static boolean magicChangeChallengeActive(ServerPlayer player) {
		// A null player counts as no active challenge.
		return player != null && CloverChallengeData.get(player.server).activeChallenge() == 0;
	}

	private static void setPendingOriginResult(CompoundTag data, OriginRollResult result) {
		data.putInt("ixnetix_pending_origin_race", result.raceIndex());
		data.putInt("ixnetix_pending_origin_magic", result.magicType());
		// A second magic is stored only for race 4; every other race gets -1.
		data.putInt("ixnetix_pending_origin_second_magic",
				result.raceIndex() == 4 ? result.secondMagicType() : -1);
		if (result.raceIndex() == 0) {
			data.putInt("ixnetix_pending_origin_human_class", result.humanClassIndex());
			clearPendingHybridData(data);
		} else if (result.raceIndex() == 4) {
			data.remove("ixnetix_pending_origin_human_class");
			putPendingHybridData(data, result.heritage());
		} else {
			data.remove("ixnetix_pending_origin_human_class");
			clearPendingHybridData(data);
		}
	}

	/**
	 * getInt returns 0 for absent keys, so a blank tag reads as race 0. Callers check contains
	 * before trusting these values.
	 */
	private static OriginRollResult pendingOriginResult(CompoundTag data) {
		int raceIndex = data.getInt("ixnetix_pending_origin_race");
		return new OriginRollResult(raceIndex, data.getInt("ixnetix_pending_origin_magic"),
				raceIndex == 4 ? data.getInt("ixnetix_pending_origin_second_magic") : -1,
				raceIndex == 0 ? data.getInt("ixnetix_pending_origin_human_class") : -1,
				raceIndex == 4 ? pendingHybridHeritage(data) : HybridHeritage.NONE);
	}

	/**
	 * A hybrid needs valid heritage and two distinct magics that are both hybrid-allowed.
	 */
	private static boolean validOriginResult(ServerPlayer player, OriginRollResult result) {
		if (!CloverRaceData.isValidRace(result.raceIndex()) || !isPlayableOriginMagic(result.magicType())) {
			return false;
		}
		if (result.raceIndex() == 0 && !CloverRaceData.isValidHumanClass(result.humanClassIndex())) {
			return false;
		}
		if (result.raceIndex() == 4) {
			if (!validHeritage(result.heritage()) || !isPlayableOriginMagic(result.secondMagicType())
					|| result.secondMagicType() == result.magicType()) {
				return false;
			}
			if (!canRollOriginMagic(player, result.secondMagicType(), result.raceIndex(), result.humanClassIndex(),
					result.heritage())) {
				return false;
			}
		}
		return canRollOriginMagic(player, result.magicType(), result.raceIndex(), result.humanClassIndex(),
				result.heritage());
	}

	private static boolean isPlayableOriginMagic(int magicType) {
		return CloverMagicData.isPlayableOriginMagicType(magicType);
	}

	private static boolean isAntiMagic(int magicType) {
		return "anti_magic".equals(CloverMagicData.magicId(magicType));
	}

	/**
	 * Non-hybrids can have anti-magic only as race 0 with human class 3.
	 */
	private static boolean canRollOriginMagic(ServerPlayer player, int magicType, int raceIndex, int humanClassIndex,
			HybridHeritage heritage) {
		if (!isPlayableOriginMagic(magicType)) {
			return false;
		}
		if (raceIndex == 4) {
			return CloverMagicChances.hybridAllowed(player.server.overworld().getGameRules(), magicType);
		}
		return !isAntiMagic(magicType)
				|| raceIndex == 0 && humanClassIndex == 3;
	}

	private static int randomHumanClass(ServerPlayer player) {
		// A failed status draw falls back to class 0.
		return Math.max(0, CloverMagicChances.draw(player, CloverMagicChances.Group.STATUS, -1));
	}

	private static int randomOtherPlayableMagic(ServerPlayer player, int magicType) {
		return CloverMagicClaims.randomOrigin(player, magicType);
	}

	private static HybridHeritage randomHybridHeritage(ServerPlayer player) {
		int raceOne = player.getRandom().nextInt(CloverRaceData.baseRaceCount());
		// Second race is drawn from the remaining races so it never equals the first.
		int raceTwo = player.getRandom().nextInt(CloverRaceData.baseRaceCount() - 1);
		// Example with 4 base races and raceOne 2: raceTwo is drawn from 0..2, and a 2 becomes 3,
		// so the result is one of 0, 1 or 3.
		if (raceTwo >= raceOne) {
			raceTwo++;
		}
		int humanClass = CloverRaceData.hybridContains(raceOne, raceTwo, 0)
				? randomHumanClass(player)
				: -1;
		return new HybridHeritage(raceOne, raceTwo, humanClass);
	}

	private static boolean validHeritage(HybridHeritage heritage) {
		if (heritage == null || !CloverRaceData.isValidBaseRace(heritage.raceOne())
				|| !CloverRaceData.isValidBaseRace(heritage.raceTwo()) || heritage.raceOne() == heritage.raceTwo()) {
			return false;
		}
		boolean containsHuman = CloverRaceData.hybridContains(heritage.raceOne(), heritage.raceTwo(), 0);
		return containsHuman ? CloverRaceData.isValidHumanClass(heritage.humanClassIndex())
				: heritage.humanClassIndex() == -1;
	}

	private static HybridHeritage pendingHybridHeritage(CompoundTag data) {
		int raceOne = data.getInt("ixnetix_pending_origin_hybrid_race_one");
		int raceTwo = data.getInt("ixnetix_pending_origin_hybrid_race_two");
		// Class 0 is a real value, so absence must be tested explicitly to map to -1.
		int humanClass = data.contains("ixnetix_pending_origin_hybrid_human_class")
				? data.getInt("ixnetix_pending_origin_hybrid_human_class")
				: -1;
		// Non-human hybrids always carry class -1, so stored and fresh rolls compare equal in
		// sameOriginRoll.
		return new HybridHeritage(raceOne, raceTwo, normalizedHybridHumanClass(raceOne, raceTwo, humanClass));
	}

	private static int normalizedHybridHumanClass(int raceOne, int raceTwo, int humanClass) {
		return CloverRaceData.hybridContains(raceOne, raceTwo, 0) ? humanClass : -1;
	}

	private static void putPendingHybridData(CompoundTag data, HybridHeritage heritage) {
		data.putInt("ixnetix_pending_origin_hybrid_race_one", heritage.raceOne());
		data.putInt("ixnetix_pending_origin_hybrid_race_two", heritage.raceTwo());
		if (CloverRaceData.hybridContains(heritage.raceOne(), heritage.raceTwo(), 0)) {
			data.putInt("ixnetix_pending_origin_hybrid_human_class", heritage.humanClassIndex());
		} else {
			data.remove("ixnetix_pending_origin_hybrid_human_class");
		}
	}

	private static void putHybridData(CompoundTag data, HybridHeritage heritage) {
		data.putInt("ixnetix_hybrid_race_one", heritage.raceOne());
		data.putInt("ixnetix_hybrid_race_two", heritage.raceTwo());
		if (CloverRaceData.hybridContains(heritage.raceOne(), heritage.raceTwo(), 0)) {
			data.putInt("ixnetix_hybrid_human_class", heritage.humanClassIndex());
		} else {
			data.remove("ixnetix_hybrid_human_class");
		}
	}

	private static void clearPendingHybridData(CompoundTag data) {
		data.remove("ixnetix_pending_origin_hybrid_race_one");
		data.remove("ixnetix_pending_origin_hybrid_race_two");
		data.remove("ixnetix_pending_origin_hybrid_human_class");
	}

	private static void clearHybridData(CompoundTag data) {
		data.remove("ixnetix_hybrid_race_one");
		data.remove("ixnetix_hybrid_race_two");
		data.remove("ixnetix_hybrid_human_class");
	}

	private static void clearPendingOriginData(CompoundTag data) {
		data.remove("ixnetix_pending_origin_race");
		data.remove("ixnetix_pending_origin_magic");
		data.remove("ixnetix_pending_origin_second_magic");
		data.remove("ixnetix_pending_origin_human_class");
		clearPendingHybridData(data);
	}

	private static boolean sameOriginRoll(OriginRollResult oldResult, OriginRollResult newResult) {
		// Record equality compares every component, including the nested heritage by value.
		return oldResult.equals(newResult);
	}

	private record HybridHeritage(int raceOne, int raceTwo, int humanClassIndex) {
		/**
		 * -1 in every field marks a race with no hybrid heritage.
		 */
		private static final HybridHeritage NONE = new HybridHeritage(-1, -1, -1);
	}

	private record OriginRollResult(int raceIndex, int magicType, int secondMagicType, int humanClassIndex,
			HybridHeritage heritage) {
	}

	private static String raceResultName(int raceIndex, int humanClassIndex, HybridHeritage heritage) {
		if (raceIndex == 0) {
			return CloverRaceData.humanRaceName(humanClassIndex);
		}
		if (raceIndex == 4) {
			return CloverRaceData.hybridRaceName(heritage.raceOne(), heritage.raceTwo(),
					heritage.humanClassIndex());
		}
		return CloverRaceData.raceName(raceIndex);
	}

	private static String confirmedRaceResultName(ServerPlayer player) {
		int raceIndex = CloverProgressionData.race(player);
		if (raceIndex == 4) {
			return CloverRaceData.hybridRaceName(CloverProgressionData.hybridRaceOne(player),
					CloverProgressionData.hybridRaceTwo(player),
					CloverProgressionData.hybridHumanClass(player));
		}
		return raceResultName(raceIndex, CloverProgressionData.humanClass(player), HybridHeritage.NONE);
	}

	private static int remainingOriginRerolls(ServerPlayer player) {
		int total = Math.max(0, player.serverLevel().getGameRules()
				.getInt(IxnetixModGameRules.BC_REROLL_TOKENS));
		// Example: rule 3 with 5 rerolls used gives 0. Negative rule values also count as 0.
		return Math.max(0, total - player.getPersistentData().getInt("ixnetix_origin_rerolls_used"));
	}

	public static int getActiveMagicType(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			// An active twin union overrides the player's own stored magic.
			if (CloverTwinUnion.active(serverPlayer)) return CloverTwinUnion.magic(serverPlayer);
			return activeMagicType(serverPlayer);
		}
		return -1;
	}

	private static int activeMagicType(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// 0 is a valid magic index, so an absent key must map to -1 rather than getInt's default.
		if (!data.contains("ixnetix_active_magic_type")) {
			return -1;
		}
		return data.getInt("ixnetix_active_magic_type");
	}

	private static boolean checkSpellReady(ServerPlayer player, int magicType, int spellIndex) {
		// If hydra regrowth is not ready, pending demon-beast casting state is dropped along with
		// the cast.
		if (CloverHydrasRegrowth.matches(magicType, spellIndex) && !CloverHydrasRegrowth.ready(player, true)) {
			CloverDemonBeastCasting.clear(player);
			return false;
		}
		int remaining = remainingSpellTicks(player, magicType, spellIndex);
		if (remaining <= 0) {
			return true;
		}
		player.displayClientMessage(Component
				.literal(CloverMagicData.spellName(magicType, spellIndex) + " cooldown: "
						+ CloverMagicData.format(remaining)),
				true);
		// Resyncing lets the client correct a cooldown it showed as finished.
		syncSpellCooldowns(player);
		return false;
	}

	public static double[] possessedCharge(ServerPlayer p) {
		ActiveSpellCharge c = ACTIVE_SPELL_CHARGES.get(p.getUUID());
		// Without an active charge this reports 0 ticks and multiplier 1. The player's mana output
		// multiplier is always included.
		return new double[] { c == null ? 0 : c.chargeTicks(), c == null ? 1 : c.outputMultiplier(),
				CloverProgressionData.manaOutputMultiplier(p) };
	}

	public static CloverPuppetSpellInfo possessedSpellInfo(ServerPlayer p, int spell) {
		int magic = getActiveMagicType(p);
		PendingSpellCast pending = PENDING_SPELL_CASTS.get(p.getUUID());
		// A pending cast keeps the total it started with. Otherwise the total is recomputed from
		// the base cast ticks.
		int total = pending == null ? CloverProgressionData.spellCastTicks(p, CloverMagicData.baseSpellCastTicks(magic, spell)) : pending.totalTicks();
		// Ticks left are clamped at 0 once the completion tick has passed.
		return new CloverPuppetSpellInfo(CloverProgressionData.spellManaCost(p, baseSpellManaCost(p, magic, spell, false)), remainingSpellTicks(p, magic, spell), total, pending == null ? 0 : Math.max(0, (int) (pending.completeAt() - p.serverLevel().getGameTime())));
	}

	private static int remainingSpellTicks(ServerPlayer player, int magicType, int spellIndex) {
		// Out-of-range indices report no cooldown instead of failing on the lookup.
		if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
			return 0;
		}
		if (spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) {
			return 0;
		}
		long until = player.getPersistentData().getLong(spellCooldownKey(magicType, spellIndex));
		// A spell's remaining cooldown is the largest of the copy-magic switch delay, the
		// chrono-stasis remaining ticks and its own stored deadline, so either of the first two
		// blocks every spell. A missing deadline reads as 0, which gives a negative difference
		// clamped to 0.
		return Math.max(Math.max(CloverCopyMagic.switchTicks(player), CloverChronoStasisServerHandler.remainingTicks(player)), Math.max(0, (int) (until - player.serverLevel().getGameTime())));
	}

	private static void resetProcedureCooldown(ServerPlayer player) {
		IxnetixModVariables.PlayerVariables variables = player
				.getData(IxnetixModVariables.PLAYER_VARIABLES);
		// -1 means no cooldown, and both the attachment and persistent copy are set so neither
		// keeps an old value.
		variables.cooldown = -1.0D;
		player.getPersistentData().putDouble("cooldown", -1.0D);
	}

	private static int procedureCooldownTicks(ServerPlayer player) {
		double cooldown = player.getData(IxnetixModVariables.PLAYER_VARIABLES).cooldown;
		// The persistent copy is used only when the attachment holds no cooldown.
		if (cooldown < 0.0D && player.getPersistentData().contains("cooldown")) {
			cooldown = player.getPersistentData().getDouble("cooldown");
		}
		// Example: 12.6 becomes 13. Any negative value yields -1.
		return cooldown < 0.0D ? -1 : Math.max(0, (int) Math.round(cooldown));
	}

	private static ItemStack grimoirePullStack(int magicType, int spellIndex) {
		// Only anti-magic spells pull an item. Matching is by spell display name, so renaming a
		// spell changes the result to EMPTY.
		if (!"anti_magic".equals(CloverMagicData.magicId(magicType))) {
			return ItemStack.EMPTY;
		}
		return switch (CloverMagicData.spellName(magicType, spellIndex)) {
		case "Demon-Slayer Sword" -> new ItemStack(IxnetixModItems.DEMON_SLAYER.get());
		case "Demon-Destroyer Sword" -> new ItemStack(IxnetixModItems.DEMON_DESTROYER.get());
		case "Demon Dweller" -> new ItemStack(IxnetixModItems.DEMON_DWELLER.get());
		case "Demon Slasher Katana" -> new ItemStack(IxnetixModItems.DEMON_SLASHER.get());
		default -> ItemStack.EMPTY;
		};
	}

}
