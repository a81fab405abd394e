package net.ixnetix.network;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
    /**
     * Keyed by player UUID. Having an entry here means a cast is pending, and canChargeSpell
     * refuses new charges while it exists.
     */
    private static final Map<UUID, PendingSpellCast> PENDING_SPELL_CASTS = new HashMap<>();
    /**
     * Keyed by player UUID. Having an entry here means a charge is in progress.
     */
    private static final Map<UUID, ActiveSpellCharge> ACTIVE_SPELL_CHARGES = new HashMap<>();

    /**
     * State of one in-progress charge, with ticks and mana accumulated so far plus the cost and
     * multiplier it was started with.
     */
    private record ActiveSpellCharge(int magicType, int spellIndex, int chargeTicks, int manaSpent, int baseCost,
                                     double outputMultiplier, long startedAtTick, long lastUpdateTick,
                                     boolean alternateUse) {
    }

    /**
     * Gate for starting a spell charge. The order is significant: an early "return true" skips
     * every later check, including mana. When sendAction is false the checks run without messages,
     * so the same call can serve as a silent probe.
     */
    public static boolean canChargeSpell(ServerPlayer player, int magicType, int spellIndex, boolean sendAction, boolean alternateUse, boolean allowOwnedTransformation) {
        if (CloverTravellingArrow.active(player)) return false;
        // An active Travelling Arrow blocks every spell, but canStart is consulted only for the
        // arrow's own spell.
        if (CloverTravellingArrow.matches(magicType, spellIndex) && !CloverTravellingArrow.canStart(player, sendAction)) return false;
        if (CloverCopyMagic.blocksSpell(player, magicType, spellIndex)) return false;
        if (CloverMagicData.isValkyrieSpear(magicType, spellIndex) && !CloverValkyrieSpearServerHandler.allowed(player)) {
            if (sendAction) player.displayClientMessage(Component.literal("Transform into Valkyrie Dress or Dragon Form first"), true);
            return false;
        }
        // Final Slash is decided by the last-stand rules alone. It returns before the lock, equip,
        // cooldown and mana checks below.
        if (CloverMagicData.isFinalSlash(magicType, spellIndex)) return CloverFinalSlashLastStand.canCast(player);
        if (CloverFinalSlashLastStand.active(player)) return false;
        // Valkyrie may only be charged when the caller permits owned transformations.
        if (CloverValkyrieHandler.matches(magicType, spellIndex) && !allowOwnedTransformation) return false;
        // An already active Valkyrie returns true here, before the spirit-dive, mana and cooldown
        // checks.
        if (CloverValkyrieHandler.matches(magicType, spellIndex) && CloverValkyrieHandler.active(player)) return true;
        if (!CloverSpiritDiveAccess.canUse(player, magicType)) return false;
        if (CloverBlackCrescentHandler.matches(magicType, spellIndex) && !CloverBlackCrescentHandler.eligible(player, sendAction)) return false;
        if (CloverBlackTornadoFangServerHandler.matches(magicType, spellIndex) && !CloverBlackTornadoFangServerHandler.eligible(player, sendAction)) return false;
        if (CloverBlackWindShowerHandler.matches(magicType, spellIndex) && !CloverBlackWindShowerHandler.eligible(player, sendAction)) return false;
        if (CloverSecondSightHandler.active(player) || CloverNachtDevilHandler.paralyzed(player) || CloverBlackHoleServerHandler.isFrozen(player) || !player.isAlive() || player.isSpectator()) return false;
        // The message names the first matching cause in the order listed, falling back to Dark
        // Binding.
        if (CloverDarkBindingServerHandler.isBound(player)) {
            if (sendAction) player.displayClientMessage(Component.literal(CloverDancingDoll.controlled(player) ? "Dancing Doll prevents magic"
                    : CloverArrestingDarkWeave.bound(player) ? "Thread web prevents magic"
                    : CloverFlameRopeHandler.isBound(player) ? "Flame Rope prevents magic"
                    : "Dark Binding prevents magic"), true);
            return false;
        }
        // Only one spell at a time: a pending cast or any busy or active handler refuses a new
        // charge.
        if (PENDING_SPELL_CASTS.containsKey(player.getUUID()) || CloverIaiSlashServerHandler.isBusy(player) || CloverBluntStrikeServerHandler.isBusy(player) || CloverBlackMeteoriteServerHandler.isActive(player) || CloverBullThrustServerHandler.isActive(player)) {
            if (sendAction) player.displayClientMessage(Component.literal("A spell is already active"), true);
            return false;
        }
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount() || spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) return false;
        if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(player), magicType)) {
            if (sendAction) player.displayClientMessage(Component.literal(CloverMagicData.magicName(magicType) + " is locked"), true);
            return false;
        }
        // && binds tighter than ?:, so the condition is (allowOwnedTransformation && Valkyrie).
        // Only that case checks Valkyrie ownership; every other spell goes through spell
        // discovery.
        if (allowOwnedTransformation && CloverValkyrieHandler.matches(magicType, spellIndex) ? !CloverValkyrieHandler.unlocked(player) :
                !CloverSpellDiscoveryData.canUseSpell(player, magicType, spellIndex, sendAction)) return false;
        // The spell must belong to the equipped magic, except for an owned Valkyrie
        // transformation.
        if (activeMagicType(player) != magicType && !(allowOwnedTransformation && CloverValkyrieHandler.matches(magicType, spellIndex))) {
            if (sendAction) player.displayClientMessage(Component.literal("Equip " + CloverMagicData.magicName(magicType) + " first"), true);
            return false;
        }
        if (remainingSpellTicks(player, magicType, spellIndex) > 0) {
            if (sendAction) checkSpellReady(player, magicType, spellIndex);
            return false;
        }
        if (!hasRequiredSpellWeapon(player, magicType, spellIndex, sendAction)) return false;
        // These prepare calls run only after every earlier gate has passed. Each one can veto the
        // charge for its own spell.
        if (CloverDragonVortexHandler.matches(magicType, spellIndex) && !CloverDragonVortexHandler.prepare(player, sendAction)) return false;
        if (CloverDragonTailHandler.matches(magicType, spellIndex) && !CloverDragonTailHandler.prepare(player, sendAction)) return false;
        if (CloverLifebloodScythe.matches(magicType, spellIndex) && !CloverLifebloodScythe.prepare(player, sendAction)) return false;
        if ((CloverLemielLightSword.judgmentBlade(magicType, spellIndex) || (alternateUse && CloverLemielLightSword.matches(magicType, spellIndex))) && !CloverLemielLightSword.prepare(player, sendAction)) return false;
        // Puppet Bloodflow is prepared only when it is not already active. A null result from
        // prepare refuses the charge.
        if (CloverPuppetBloodflow.matches(magicType, spellIndex) && !CloverPuppetBloodflow.active(player) && CloverPuppetBloodflow.prepare(player, sendAction) == null) return false;
        if (CloverMirrorsShift.matches(magicType, spellIndex) && !CloverMirrorsShift.prepare(player, sendAction)) return false;
        if (CloverDoubleReflectRefrain.matches(magicType, spellIndex) && !CloverDoubleReflectRefrain.prepare(player, sendAction)) return false;
        if (CloverLargeReflectRefrain.matches(magicType, spellIndex) && !CloverLargeReflectRefrain.prepare(player, sendAction)) return false;
        if (CloverReflectRefrain.matches(magicType, spellIndex) && !CloverReflectRefrain.prepare(player, sendAction)) return false;
        if (CloverMirrorsBrigade.matches(magicType, spellIndex) && !CloverMirrorsBrigade.prepare(player, sendAction)) return false;
        if (CloverFullReflection.matches(magicType, spellIndex) && !CloverFullReflection.prepare(player, sendAction)) return false;
        if (CloverRealDouble.matches(magicType, spellIndex) && !CloverRealDouble.prepare(player, sendAction)) return false;
        if (CloverLargeReflectRay.matches(magicType, spellIndex) && !CloverLargeReflectRay.prepare(player, sendAction)) return false;
        if (CloverRedThreadOfFate.matches(magicType, spellIndex) && !CloverRedThreadOfFate.prepare(player, sendAction)) return false;
        if (CloverDancingDoll.matches(magicType, spellIndex) && !CloverDancingDoll.prepare(player, sendAction)) return false;
        if (CloverArrestingDarkWeave.matches(magicType, spellIndex) && !CloverArrestingDarkWeave.prepare(player, alternateUse, 1f, sendAction)) return false;
        if (CloverSalamanderClaw.matches(magicType, spellIndex) && !CloverSalamanderClaw.prepare(player, sendAction)) return false;
        if (CloverSalamanderBreath.matches(magicType, spellIndex) && !CloverSalamanderBreath.prepare(player, sendAction)) return false;
        if (CloverReflectRay.matches(magicType, spellIndex) && !CloverReflectRay.prepare(player, sendAction)) return false;

        // Mana is ensured before the cost is computed and compared.
        ensureMana(player);
        int baseCost = adjustedBaseSpellManaCost(player, magicType, spellIndex, alternateUse);
        // The cost is built in three layers: the adjusted base cost, which includes progression
        // scaling, then the mana-method adjustment.
        baseCost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(player, baseCost);
        // Creative players skip the mana comparison but still pass through every gate above.
        if (player.isCreative()) return true;
        // Infinite challenge mode skips the mana comparison. Otherwise the whole natural-mana
        // total must cover the cost.
        if (!CloverChallengeRules.infinite(player) && CloverNaturalMana.total(player) < baseCost) {
            // The message shows the stored "ixnetix_mana" value alongside the computed cost.
            if (sendAction) player.displayClientMessage(Component.literal("Not enough " + resourceName(player) + ": " + player.getPersistentData().getInt("ixnetix_mana") + "/" + baseCost), true);
            return false;
        }
        return true;
    }

    /**
     * Zero-cost Blackout and Red Thread casts stay free and are not passed through progression
     * scaling. Any other base cost, zero included, goes through
     * CloverProgressionData.spellManaCost.
     */
    private static int adjustedBaseSpellManaCost(ServerPlayer p, int magic, int spell, boolean alternate) {
        int base = baseSpellManaCost(p, magic, spell, alternate);
        if (base == 0 && (CloverBlackout.matches(magic, spell) || CloverRedThreadOfFate.matches(magic, spell)))
            return 0;
        return CloverProgressionData.spellManaCost(p, base);
    }

    private static int baseSpellManaCost(ServerPlayer player, int magicType, int spellIndex, boolean alternateUse) {
        int cost = CloverMagicData.baseSpellManaCost(magicType, spellIndex, alternateUse);
        // Red Thread ignores the table cost: the alternate use is free and the normal use costs
        // 600.
        if (CloverRedThreadOfFate.matches(magicType, spellIndex))
            cost = alternateUse ? 0 : 600;
        // Purgatory under Mana Zone release costs 1.5 times as much, rounded up. For example, 301
        // becomes 451.5 and then 452.
        if (CloverManaZoneRelease.active(player) && isCalidusBrachiumPurgatory(magicType, spellIndex))
            cost = (int) Math.ceil(cost * 1.5D);
        // Bull Thrust wielding both demon swords returns a flat 750. This replaces the table cost,
        // but the caller still applies progression and mana-method scaling to it.
        if ("anti_magic".equals(CloverMagicData.magicId(magicType)) && "Bull Thrust".equals(CloverMagicData.spellName(magicType, spellIndex)) && hasBothBullThrustSwords(player)) {
            return 750;
        }
        return cost;
    }

    /**
     * True for the Demon Slayer and Demon Dweller pair in either hand arrangement.
     */
    private static boolean hasBothBullThrustSwords(Player player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return (main.is(IxnetixModItems.DEMON_SLAYER.get()) && off.is(IxnetixModItems.DEMON_DWELLER.get()))
                || (main.is(IxnetixModItems.DEMON_DWELLER.get()) && off.is(IxnetixModItems.DEMON_SLAYER.get()));
    }

    /**
     * True while the player either holds a charge or has a cast pending.
     */
    public static boolean chargingOrCasting(ServerPlayer p) {
        return ACTIVE_SPELL_CHARGES.containsKey(p.getUUID()) || PENDING_SPELL_CASTS.containsKey(p.getUUID());
    }

    /**
     * Finral flapping is cancelled unconditionally, even when there is no charge. The visual
     * cleanups run only for the spell of the charge that was actually removed.
     */
    public static void cancelActiveSpellCharge(ServerPlayer player) {
        CloverFinralFlappingHandler.cancelCharge(player);
        ActiveSpellCharge charge = ACTIVE_SPELL_CHARGES.remove(player.getUUID());
        if (charge != null && isCalidusBrachiumPunch(charge.magicType(), charge.spellIndex()))
            CloverCalidusBrachiumServerHandler.cancelChargeVisual(player);
        if (charge != null && isChronoAnastasis(charge.magicType(), charge.spellIndex()))
            CloverChronoAnastasisServerHandler.cancelCastingVisual(player);
        if (charge != null && isGaleWhiteBow(charge.magicType(), charge.spellIndex()))
            CloverGaleWhiteBowServerHandler.cancelAim(player);
    }

    /**
     * These predicates match by magic id and exact spell display name. Renaming a spell in
     * CloverMagicData therefore stops the match with no error. This one also covers the Equinox
     * variant, which isEquinox matches on its own.
     */
    private static boolean isDimensionSlash(int magicType, int spellIndex) {
        if (!"dark".equals(CloverMagicData.magicId(magicType))) return false;
        String spellName = CloverMagicData.spellName(magicType, spellIndex);
        return "Dark Cloaked Dimension Slash".equals(spellName)
                || "Dark Cloaked Dimension Slash: Equinox".equals(spellName);
    }

    private static boolean isInfiniteSlashEquinox(int magicType, int spellIndex) {
        return "anti_magic".equals(CloverMagicData.magicId(magicType))
                && "Infinite Slash Equinox".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isEquinox(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Dark Cloaked Dimension Slash: Equinox".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isDeathThrust(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Death Thrust".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Covers both the Black Blade and Deep Black Blade names. isDeepBlackBlade matches only the
     * latter.
     */
    private static boolean isBlackBlade(int magicType, int spellIndex) {
        if (!"dark".equals(CloverMagicData.magicId(magicType))) return false;
        String spellName = CloverMagicData.spellName(magicType, spellIndex);
        return "Dark Cloaked Black Blade".equals(spellName)
                || "Dark Cloaked Deep Black Blade".equals(spellName);
    }

    private static boolean isDeepBlackBlade(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Dark Cloaked Deep Black Blade".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isLightlessSlash(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Dark Cloaked Lightless Slash".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isBlackSlash(int magicType, int spellIndex) {
        return "anti_magic".equals(CloverMagicData.magicId(magicType))
                && "Black Slash".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isLightlessBladeStorm(int magicType, int spellIndex) {
        return "dark".equals(CloverMagicData.magicId(magicType))
                && "Dark Cloaked Lightless Blade Storm".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isToweringTornado(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Towering Tornado".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isSwiftWhiteHawk(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Swift White Hawk".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Also matches the black variant reported by CloverBlackWindShowerHandler, but only under the
     * wind_yuno magic id.
     */
    private static boolean isWindBladesShower(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && ("Wind Blades Shower".equals(CloverMagicData.spellName(magicType, spellIndex))
                || CloverBlackWindShowerHandler.matches(magicType, spellIndex));
    }

    /**
     * Also matches the black crescent variant, which must still be under wind_yuno.
     */
    private static boolean isCrescentKamaitachi(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && ("Crescent Kamaitachi".equals(CloverMagicData.spellName(magicType, spellIndex))
                || CloverBlackCrescentHandler.matches(magicType, spellIndex));
    }

    /**
     * Also matches the black Tornado Fang variant, which must still be under wind_yuno.
     */
    private static boolean isTornadoFang(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && ("Tornado Fang".equals(CloverMagicData.spellName(magicType, spellIndex))
                || CloverBlackTornadoFangServerHandler.matches(magicType, spellIndex));
    }

    private static boolean isGaleWhiteBow(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Gale White Bow".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isWindTrident(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Wind Trident".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isHeavenlyWindArk(int magicType, int spellIndex) {
        return "wind_yuno".equals(CloverMagicData.magicId(magicType))
                && "Heavenly Wind Ark".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isLightSwordsOfJudgement(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Light Swords of Judgement".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isHeavenSplittingFlash(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Heaven-Splitting Flash".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isLightShaftOfDivinePunishment(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Light Shaft of Divine Punishment".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isArrowsOfJudgment(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Arrows of Judgment".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isHealingRayOfLight(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Healing Ray of Light".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isBrightJudgmentWhip(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Bright Judgment Whip".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isFlashOfLight(int magicType, int spellIndex) {
        return "light".equals(CloverMagicData.magicId(magicType))
                && "Flash of Light".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Package-private so other network handlers can test for this spell.
     */
    static boolean isThunderGodBoots(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Thunder God's Boots".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isThunderclapCrumblingOrb(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Thunderclap Crumbling Orb".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isThunderFiend(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Thunder Fiend".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isKeraunos(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Keraunos".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isCalidusBrachium(int magicType, int spellIndex) {
        return "fire_mereoleona".equals(CloverMagicData.magicId(magicType))
                && "Calidus Brachium".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isCalidusBrachiumBarrage(int magicType, int spellIndex) {
        return "fire_mereoleona".equals(CloverMagicData.magicId(magicType))
                && "Calidus Brachium Barrage".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isCalidusBrachiumPurgatory(int magicType, int spellIndex) {
        return "fire_mereoleona".equals(CloverMagicData.magicId(magicType))
                && "Calidus Brachium Purgatory".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * Includes every spell that requires hellfire, whatever its magic type, so those spells share
     * the punch cancel visual.
     */
    private static boolean isCalidusBrachiumPunch(int magicType, int spellIndex) {
        return isCalidusBrachium(magicType, spellIndex)
                || isCalidusBrachiumBarrage(magicType, spellIndex)
                || CloverMagicData.requiresHellfire(magicType, spellIndex);
    }

    /**
     * Package-private so other network handlers can test for this spell.
     */
    static boolean isThunderGodGloves(int magicType, int spellIndex) {
        return "lightning".equals(CloverMagicData.magicId(magicType))
                && "Thunder God's Gloves".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isChronoStasis(int magicType, int spellIndex) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && "Chrono Stasis".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isChronoStasisGrigora(int magicType, int spellIndex) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && "Chrono Stasis Grigora".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isChronoAnastasis(int magicType, int spellIndex) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && "Chrono Anastasis".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    private static boolean isTimeReversal(int magicType, int spellIndex) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && "Time Reversal".equals(CloverMagicData.spellName(magicType, spellIndex));
    }

}
