package net.ixnetix.network;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverLiebeProgression;
import net.ixnetix.progression.CloverMagicClaims;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.transformation.CloverHellfireData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
	/**
	 * Held only in memory and keyed by UUID. Entries are removed when the burst ends, when the
	 * player dies or leaves play, and on death reset.
	 */
	private static final Map<UUID, BlackSlashBurst> BLACK_SLASH_BURSTS = new HashMap<>();

	private record HybridHeritage(int raceOne, int raceTwo, int humanClassIndex) {
		private static final HybridHeritage NONE = new HybridHeritage(-1, -1, -1);
	}

	private record OriginRollResult(int raceIndex, int magicType, int secondMagicType, int humanClassIndex, HybridHeritage heritage) {
	}

	private record ChargedSpellCost(int baseCost, int extraMana, double outputMultiplier) {
	}

	private record BlackSlashBurst(int remainingShots, long nextShotAt, float damageMultiplier, float speedMultiplier,
			CloverManaMethodProjectileModifiers manaMethodModifiers, CloverManaZoneProjectilePlacement manaZonePlacement,
			float damage) {
	}

	public static int getCurrentMana(Player player) {
		if (LiebePowerLock.active(player)) {
			return 0;
		}
		if (player instanceof ServerPlayer serverPlayer) {
			ensureMana(serverPlayer);
			return serverPlayer.getPersistentData().getInt("ixnetix_mana");
		}
		return 0;
	}

	public static void syncMana(ServerPlayer player) {
		if (LiebePowerLock.active(player)) {
			PacketDistributor.sendToPlayer(player, new CloverManaSyncPayload(0, 0));
			return;
		}
		ensureMana(player);
		int maxMana = CloverProgressionData.maxMana(player);
		player.getPersistentData().putInt("ixnetix_mana_max_sync", maxMana);
		PacketDistributor.sendToPlayer(player, new CloverManaSyncPayload(player.getPersistentData().getInt("ixnetix_mana"), maxMana));
		CloverSkillCooldownServerHandler.syncManaMethod(player);
	}

	public static double manaDrainCost(ServerPlayer player, double baseAmount) {
		// spellManaCost is asked for the cost of 10000 so the rate has 1/10000 precision. For
		// example, 8000 gives 0.8, turning a base of 5 into 4.0. A negative base counts as zero.
		return Math.max(0.0D, baseAmount) * (CloverProgressionData.spellManaCost(player, 10000) / 10000.0D);
	}

	public static boolean trySpendManaDrain(ServerPlayer player, double baseAmount, String sourceName) {
		if (LiebePowerLock.active(player)) {
			return false;
		}
		if (player == null || baseAmount <= 0.0D || ((player.isCreative() || CloverChallengeRules.infinite(player))
				&& !CloverSoulChainHandler.active(player))) {
			return true;
		}
		// With no mana left, this asks for one whole point through trySpendMana so the player
		// still gets the usual shortfall message and sync.
		if (getCurrentMana(player) <= 0) {
			return trySpendMana(player, 1, sourceName);
		}
		// The leftover fraction is kept per source name, so separate drains never pay each other's
		// fractions.
		String key = "ixnetix_mana_drain_fraction_" + sourceName;
		CompoundTag data = player.getPersistentData();
		double total = data.getDouble(key) + manaDrainCost(player, baseAmount);
		// The small epsilon keeps a total such as 2.9999999999 from flooring to 2. For example, a
		// base of 3 at a 0.5 cost rate adds 1.5 per call, so the calls spend 1, then 2 (0.5 +
		// 1.5), and the fraction is back at 0.
		int whole = (int) Math.floor(total + 0.000000001D);
		if (!trySpendMana(player, whole, sourceName)) {
			return false;
		}
		// The carry is only updated after a successful spend, so a failed drain leaves the stored
		// fraction unchanged.
		data.putDouble(key, Math.max(0.0D, total - whole));
		return true;
	}

	public static boolean trySpendSpellMana(ServerPlayer player, int amount, String sourceName) {
		// Unlike trySpendMana, a null player or non-positive amount succeeds here even while
		// LiebePowerLock is active.
		if (player == null || amount <= 0) {
			return true;
		}
		if (LiebePowerLock.active(player)) {
			return false;
		}
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			return true;
		}
		if (CloverNaturalMana.total(player) < amount) {
			player.displayClientMessage(Component.literal("Not enough mana for " + sourceName + ": " + CloverNaturalMana.total(player)
					+ "/" + amount), true);
			return false;
		}
		int personal = CloverNaturalMana.withdrawForSpell(player, amount);
		boolean paid = trySpendMana(player, personal, sourceName);
		// trySpendMana returns before syncing when the amount is 0, so a spell paid fully from
		// natural mana is synced here.
		if (personal == 0) {
			syncMana(player);
		}
		return paid;
	}

	public static boolean trySpendMana(ServerPlayer player, int amount, String sourceName) {
		return trySpendMana(player, amount, sourceName, true);
	}

	static boolean trySpendMana(ServerPlayer player, int amount, String sourceName, boolean notifyFailure) {
		if (LiebePowerLock.active(player)) {
			return false;
		}
		if (player == null || amount <= 0) {
			return true;
		}
		ensureMana(player);
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			return true;
		}
		CompoundTag data = player.getPersistentData();
		int mana = data.getInt("ixnetix_mana");
		if (mana < amount) {
			if (notifyFailure) {
				player.displayClientMessage(Component.literal("Not enough " + resourceName(player) + " for "
						+ (sourceName == null || sourceName.isBlank() ? "ability" : sourceName) + ": " + mana + "/" + amount), true);
			}
			// With notifyFailure false, a shortfall neither messages nor syncs.
			if (notifyFailure) {
				syncMana(player);
			}
			return false;
		}
		data.putInt("ixnetix_mana", mana - amount);
		CloverLiebeProgression.recordSpent(player, amount);
		syncMana(player);
		return true;
	}

	public static boolean tryDrainTransformationResource(ServerPlayer player, int amount) {
		if (CloverFinalSlashLastStand.active(player)) {
			return true;
		}
		if (player == null || amount <= 0) {
			return true;
		}
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			return true;
		}
		ensureMana(player);
		CompoundTag data = player.getPersistentData();
		int mana = data.getInt("ixnetix_mana");
		// A shortfall still empties the pool and records what was actually spent, but reports
		// failure.
		if (mana < amount) {
			data.putInt("ixnetix_mana", 0);
			CloverLiebeProgression.recordSpent(player, mana);
			syncMana(player);
			return false;
		}
		data.putInt("ixnetix_mana", mana - amount);
		CloverLiebeProgression.recordSpent(player, amount);
		syncMana(player);
		return true;
	}

	private static void ensureMana(ServerPlayer player) {
		if (CloverFinalSlashLastStand.active(player)) {
			return;
		}
		if (CloverChallengeRules.enforceMana(player)) {
			return;
		}
		CloverSoulChainHandler.recover(player);
		CompoundTag data = player.getPersistentData();
		int maxMana = CloverProgressionData.maxMana(player);
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)
				&& !CloverSoulChainHandler.active(player)) {
			data.putInt("ixnetix_mana", maxMana);
			data.putInt("ixnetix_mana_regen_tick", 0);
			data.putDouble("ixnetix_mana_regen_progress", 0.0D);
			return;
		}
		// A player with no stored mana starts full.
		if (!data.contains("ixnetix_mana")) {
			data.putInt("ixnetix_mana", maxMana);
			data.putInt("ixnetix_mana_regen_tick", 0);
			data.putDouble("ixnetix_mana_regen_progress", 0.0D);
			return;
		}
		// Clamping also lowers mana when max mana has shrunk and lifts a negative value to 0. The
		// tag is written only when the value changed.
		int mana = MthClamp(data.getInt("ixnetix_mana"), 0, maxMana);
		if (mana != data.getInt("ixnetix_mana")) {
			data.putInt("ixnetix_mana", mana);
		}
	}

	private static ChargedSpellCost reserveChargedMana(ServerPlayer player, int baseCost, int chargeTicks) {
		ensureMana(player);
		CompoundTag data = player.getPersistentData();
		int cost = CloverProgressionData.spellManaCost(player, baseCost);
		cost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(player, cost);
		int mana = CloverNaturalMana.total(player);
		int extraMana = CloverProgressionData.spellChargeExtraMana(player, cost, Integer.MAX_VALUE, chargeTicks, 40);
		int totalCost = cost + extraMana;
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			double outputMultiplier = CloverProgressionData.spellChargeMultiplier(player, cost, extraMana, chargeTicks, 40);
			syncMana(player);
			return new ChargedSpellCost(cost, extraMana, outputMultiplier);
		}
		if (mana < totalCost) {
			player.displayClientMessage(Component.literal("Not enough " + resourceName(player) + ": " + mana + "/" + totalCost), true);
			syncMana(player);
			return null;
		}
		double outputMultiplier = CloverProgressionData.spellChargeMultiplier(player, cost, extraMana, chargeTicks, 40);
		if (extraMana > 0) {
			// Only the extra charge mana is taken here. The base cost was checked together with it
			// but is taken later by spendManaWithOutput.
			data.putInt("ixnetix_mana", data.getInt("ixnetix_mana") - CloverNaturalMana.withdrawForSpell(player, extraMana));
		}
		syncMana(player);
		return new ChargedSpellCost(cost, extraMana, outputMultiplier);
	}

	private static int spendManaWithOutput(ServerPlayer player, int cost, int chargedManaCost, double outputMultiplier) {
		ensureMana(player);
		CompoundTag data = player.getPersistentData();
		if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
			data.putInt("ixnetix_spell_charge_mana", chargedManaCost);
			data.putDouble("ixnetix_spell_charge_multiplier", Math.max(0.75D, outputMultiplier));
			syncMana(player);
			return cost;
		}
		int mana = CloverNaturalMana.total(player);
		if (mana < cost) {
			player.displayClientMessage(Component.literal("Not enough " + resourceName(player) + ": " + mana + "/" + cost), true);
			syncMana(player);
			// -1 marks a shortfall. Success returns the cost.
			return -1;
		}
		data.putInt("ixnetix_mana", data.getInt("ixnetix_mana") - CloverNaturalMana.withdrawForSpell(player, cost));
		// The charged extra is recorded here rather than when it was reserved. Negative charged
		// amounts count as zero.
		CloverLiebeProgression.recordSpent(player, cost + Math.max(0, chargedManaCost));
		data.putInt("ixnetix_spell_charge_mana", chargedManaCost);
		data.putDouble("ixnetix_spell_charge_multiplier", Math.max(0.75D, outputMultiplier));
		syncMana(player);
		return cost;
	}

	private static void regenerateMana(ServerPlayer player) {
		if (CloverFinalSlashLastStand.active(player)) {
			return;
		}
		if (CloverChallengeRules.enforceMana(player)) {
			return;
		}
		if (CloverSoulChainHandler.active(player)) {
			return;
		}
		if (CloverShadowServerHandler.active(player) || CloverNachtDevilHandler.mask(player) != 0) {
			return;
		}
		CompoundTag data = player.getPersistentData();
		// A missing key reads as -1 so the creative refill below always syncs the first time.
		int previousMana = data.contains("ixnetix_mana") ? data.getInt("ixnetix_mana") : -1;
			ensureMana(player);
			int maxMana = CloverProgressionData.maxMana(player);
			if ((player.isCreative() || CloverChallengeRules.infinite(player)) && !CloverSoulChainHandler.active(player)) {
				if (previousMana != maxMana) {
					syncMana(player);
				}
				return;
			}
			int mana = data.getInt("ixnetix_mana");
			// At full mana both counters reset, so regen starts from zero after the next spend.
			if (mana >= maxMana) {
				data.putInt("ixnetix_mana_regen_tick", 0);
				data.putDouble("ixnetix_mana_regen_progress", 0.0D);
				return;
			}
			if (mana <= 0 && CloverHellfireData.active(player)) {
				CloverTransformationServerHandler.endTransformation(player, 6, " ended: no Mana", false);
				return;
			}
			// Hellfire stops regen and throws away the progress gathered so far.
			if (CloverHellfireData.active(player)) {
				data.putDouble("ixnetix_mana_regen_progress", 0.0D);
				return;
			}
			int regenTicks = CloverProgressionData.manaRegenTicks(player);
		double regenSpeed = CloverProgressionData.manaRegenSpeedMultiplier(player) * CloverNeverlandServerHandler.manaMultiplier(player);
		if (usesAntiMagic(player)) {
			// Anti-Magic scales regen by the held weapon's percent, so a speed of 1.5 with no
			// listed weapon becomes 0.375.
			regenSpeed *= antiMagicRegenPercent(player) / 100.0D;
		}
		double regenProgress = data.getDouble("ixnetix_mana_regen_progress") + regenSpeed;
		int newMana = mana;
		// One call can grant several steps when the speed is high. For example, with regenTicks
		// 20, a speed of 21 and an amount of 2.5, one call grants 2 and carries 0.5, and the next
		// step grants 3. The loop stops at max and keeps the leftover progress.
		while (regenProgress >= regenTicks && newMana < maxMana) {
			double amount = CloverProgressionData.manaRegenAmount(player) + data.getDouble("ixnetix_regen_fraction");
			int whole = (int) Math.floor(amount + 0.000000001D);
			data.putDouble("ixnetix_regen_fraction", Math.max(0.0D, amount - whole));
			newMana = Math.min(maxMana, newMana + whole);
			regenProgress -= regenTicks;
		}
		if (newMana != mana) {
			data.putInt("ixnetix_mana", newMana);
			if (!usesAntiMagic(player)) {
				// Mission progress counts only regenerated mana, never Anti-Magic.
				CloverMissionServerHandler.addProgress(player, -1, newMana - mana);
			}
			syncMana(player);
		}
		data.putInt("ixnetix_mana_regen_tick", Math.max(0, (int) Math.floor(regenProgress)));
		data.putDouble("ixnetix_mana_regen_progress", regenProgress);
	}

	/**
	 * The strongest listed weapon in either hand decides the percent. Without one the rate is 25.
	 */
	private static int antiMagicRegenPercent(ServerPlayer player) {
		ItemStack mainHand = player.getMainHandItem();
		ItemStack offHand = player.getOffhandItem();
		if (mainHand.is(IxnetixModItems.DEMON_DESTROYER.get()) || offHand.is(IxnetixModItems.DEMON_DESTROYER.get())) {
			return 100;
		}
		if (mainHand.is(IxnetixModItems.DEMON_DWELLER.get()) || offHand.is(IxnetixModItems.DEMON_DWELLER.get())) {
			return 75;
		}
		if (mainHand.is(IxnetixModItems.DEMON_SLAYER.get()) || offHand.is(IxnetixModItems.DEMON_SLAYER.get())
				|| mainHand.is(IxnetixModItems.BLACK_DIVIDER.get()) || offHand.is(IxnetixModItems.BLACK_DIVIDER.get())
				|| mainHand.is(IxnetixModItems.DEMON_SLASHER.get()) || offHand.is(IxnetixModItems.DEMON_SLASHER.get())) {
			return 50;
		}
		return 25;
	}

	private static void drainForeignAntiMagicWeapons(ServerPlayer player) {
		if (player.isCreative() || CloverChallengeRules.infinite(player) || usesAntiMagic(player)) {
			return;
		}
		int drain = 0;
		// Each inventory slot is counted once whatever the stack size. For example, a Destroyer
		// and two Slayer stacks drain 3 + 1 + 1 = 5.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			drain += antiMagicWeaponDrain(player.getInventory().getItem(slot));
		}
		if (drain <= 0) {
			return;
		}
		ensureMana(player);
		CompoundTag data = player.getPersistentData();
		int mana = data.getInt("ixnetix_mana");
		if (mana <= 0) {
			return;
		}
		// The drain floors at 0 and is not recorded as spending.
		data.putInt("ixnetix_mana", Math.max(0, mana - drain));
		syncMana(player);
	}

	private static void tickBlackSlashBurst(ServerPlayer player) {
		BlackSlashBurst burst = BLACK_SLASH_BURSTS.get(player.getUUID());
		if (burst == null) {
			return;
		}
		if (!player.isAlive() || player.isSpectator() || player.isRemoved()) {
			BLACK_SLASH_BURSTS.remove(player.getUUID());
			return;
		}
		long now = player.serverLevel().getGameTime();
		if (now < burst.nextShotAt()) {
			return;
		}
		// The cast modifiers are cleared in finally so they cannot carry into later projectiles if
		// the spawn throws.
		CloverManaMethodProjectileModifiers.beginCast(burst.manaMethodModifiers());
		CloverManaZoneProjectilePlacement.beginCast(burst.manaZonePlacement());
		try {
			CloverDarkDamage.withProjectileDamage(IxnetixModEntities.LIGHTLESS_SLASH.get(), burst.damage(), true,
					() -> LightlessSlashEntity.spawnBlackSlashBurstShot(player, burst.damageMultiplier(), burst.speedMultiplier()));
		} finally {
			CloverManaMethodProjectileModifiers.clearCast();
			CloverManaZoneProjectilePlacement.clearCast();
		}
		player.swing(InteractionHand.MAIN_HAND, true);
		// remainingShots includes the shot just fired, so 1 means that was the last. The records
		// are immutable, so a new entry replaces the old one with the next shot 6 game ticks
		// later.
		if (burst.remainingShots() <= 1) {
			BLACK_SLASH_BURSTS.remove(player.getUUID());
		} else {
			BLACK_SLASH_BURSTS.put(player.getUUID(), new BlackSlashBurst(burst.remainingShots() - 1, now + 6L,
					burst.damageMultiplier(), burst.speedMultiplier(), burst.manaMethodModifiers(), burst.manaZonePlacement(),
					burst.damage()));
		}
	}

	private static int antiMagicWeaponDrain(ItemStack stack) {
		if (stack.is(IxnetixModItems.DEMON_SLAYER.get()) || stack.is(IxnetixModItems.BLACK_DIVIDER.get())) {
			return 1;
		}
		if (stack.is(IxnetixModItems.DEMON_DWELLER.get())) {
			return 2;
		}
		if (stack.is(IxnetixModItems.DEMON_DESTROYER.get())) {
			return 3;
		}
		if (stack.is(IxnetixModItems.DEMON_SLASHER.get())) {
			return 2;
		}
		return 0;
	}

	public static boolean usesAntiMagic(ServerPlayer player) {
		return "anti_magic".equals(CloverMagicData.magicId(activeMagicType(player)));
	}

	private static String resourceName(ServerPlayer player) {
		return usesAntiMagic(player) ? "Anti-Magic" : "mana";
	}

	private static int MthClamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * These copy only keys that exist, so an absent key stays absent instead of becoming 0 or
	 * false.
	 */
	private static void copyInt(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putInt(key, from.getInt(key));
		}
	}

	private static void copyLong(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putLong(key, from.getLong(key));
		}
	}

	private static void copyDouble(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putDouble(key, from.getDouble(key));
		}
	}

	private static void copyBoolean(CompoundTag from, CompoundTag to, String key) {
		if (from.contains(key)) {
			to.putBoolean(key, from.getBoolean(key));
		}
	}

	private static void resetAfterDeath(ServerPlayer player) {
		// Bursts and pending or charging casts are cancelled before mana is refilled to full.
		BLACK_SLASH_BURSTS.remove(player.getUUID());
		cancelPendingSpellCast(player, true);
		cancelActiveSpellCharge(player);
		CompoundTag data = player.getPersistentData();
		data.putInt("ixnetix_mana", CloverProgressionData.maxMana(player));
		data.putInt("ixnetix_mana_regen_tick", 0);
		data.putDouble("ixnetix_mana_regen_progress", 0.0D);
		clearSpellCooldownData(player);
		CloverSkillCooldownServerHandler.resetAll(player);
	}

	private static void clearSpellCooldownData(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
			for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
				data.remove(spellCooldownKey(magicType, spell));
				data.remove(spellCooldownMaxKey(magicType, spell));
				data.remove(deferredCooldownKey(magicType, spell));
			}
		}
		resetProcedureCooldown(player);
	}

	private static long hybridChoiceMask(ServerPlayer player) {
		GameRules rules = player.server.overworld().getGameRules();
		int[] weights = CloverMagicClaims.originWeights(player, -1, true);
		long secondary = 0L;
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] > 0) {
				secondary = CloverMagicData.unlock(secondary, CloverMagicData.playableOriginMagicTypeAt(i));
			}
		}
		long choices = 0L;
		for (int i = 0; i < weights.length; i++) {
			int magic = CloverMagicData.playableOriginMagicTypeAt(i);
			// A magic type is offered only if the secondary set holds some other type as well, so
			// a hybrid always has a different partner. The mask uses 1L << magic, so magic types
			// must lie in 0..63.
			if ((secondary & ~(1L << magic)) != 0L && CloverMagicChances.hybridAllowed(rules, magic)
					&& CloverMagicClaims.allowed(player, magic)) {
				choices = CloverMagicData.unlock(choices, magic);
			}
		}
		return choices;
	}

	private static void openOriginChoice(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		long choices = -1L;
		// Race 4 is the hybrid origin; with no possible hybrid choices, a non-hybrid race is rolled instead
		if (data.getInt("ixnetix_pending_origin_race") == 4) {
			choices = hybridChoiceMask(player);
			if (choices == 0L) {
				int race = rollRace(player, true);
				// A human class is rolled only for race 0.
				int status = race == 0 ? randomHumanClass(player) : -1;
				setPendingOriginResult(data, new OriginRollResult(race, -1, -1, status, HybridHeritage.NONE));
				// -1L is sent whenever the race is not hybrid or the hybrid roll fell back.
				choices = -1L;
			}
		}
		PacketDistributor.sendToPlayer(player, new CloverGrimoireMagicChoiceOpenPayload(1, choices));
	}

}
