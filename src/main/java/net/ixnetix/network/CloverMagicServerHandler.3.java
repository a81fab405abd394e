package net.ixnetix.network;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverSpellCastingSlowdown;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
    /**
     * Holds at most one pending cast per player, keyed by UUID. An entry blocks further casts by
     * that player until it is removed.
     */
    private static final Map<UUID, PendingSpellCast> PENDING_SPELL_CASTS = new HashMap<>();

    private record ActiveSpellCharge(int magicType, int spellIndex, int chargeTicks, int manaSpent,
                                     int baseCost, double outputMultiplier, long startedAtTick,
                                     long lastUpdateTick, boolean alternateUse) {
    }

    private record PendingSpellCast(int magicType, int spellIndex, int chargeTicks, int baseManaCost,
                                    int chargedManaCost, double outputMultiplier, long completeAt,
                                    int totalTicks, boolean alternateUse, CloverFireArray fireArray) {
    }

    /**
     * Returns true only when the cast was queued and its windups started. Every false return
     * leaves no pending entry and spends nothing here.
     */
    private static boolean beginPendingSpellCast(ServerPlayer serverPlayer, ActiveSpellCharge activeCharge) {
        int magicType = activeCharge.magicType();
        int spellIndex = activeCharge.spellIndex();
        // A frozen player is refused silently, with no action-bar message.
        if (CloverBlackHoleServerHandler.isFrozen(serverPlayer)) return false;

        if (CloverDarkBindingServerHandler.isBound(serverPlayer)) {
            // Only one reason is shown, picked in this order. Plain Dark Binding is the fallback
            // when none of the specific bindings matches.
            String reason = CloverDancingDoll.controlled(serverPlayer)
                    ? "Dancing Doll prevents magic"
                    : CloverArrestingDarkWeave.bound(serverPlayer)
                    ? "Thread web prevents magic"
                    : CloverFlameRopeHandler.isBound(serverPlayer)
                    ? "Flame Rope prevents magic"
                    : "Dark Binding prevents magic";
            serverPlayer.displayClientMessage(Component.literal(reason), true);
            return false;
        }
        if (PENDING_SPELL_CASTS.containsKey(serverPlayer.getUUID())) {
            serverPlayer.displayClientMessage(Component.literal("A spell is already being cast"), true);
            return false;
        }
        if (CloverBlackMeteoriteServerHandler.isActive(serverPlayer) || CloverBullThrustServerHandler.isActive(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("A spell is already being cast"), true);
            return false;
        }
        if (CloverIaiSlashServerHandler.isBusy(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("Iai Slash is still active"), true);
            return false;
        }
        if (CloverBluntStrikeServerHandler.isBusy(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("Blunt Strike is still active"), true);
            return false;
        }
        if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(serverPlayer), magicType)) {
            serverPlayer.displayClientMessage(Component.literal(CloverMagicData.magicName(magicType) + " is locked"), true);
            // Resyncs the client, whose view of unlocked or equipped magic disagrees with the
            // server.
            syncState(serverPlayer);
            return false;
        }
        if (activeMagicType(serverPlayer) != magicType) {
            serverPlayer.displayClientMessage(Component.literal("Equip " + CloverMagicData.magicName(magicType) + " first"), true);
            syncState(serverPlayer);
            return false;
        }
        if (spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) return false;
        if (!CloverSpellDiscoveryData.canUseSpell(serverPlayer, magicType, spellIndex, true)) return false;

        // The selection is saved before the readiness, weapon and target checks. A cast refused
        // after this point still leaves this spell selected.
        handleSpellSelection(serverPlayer, magicType, spellIndex);
        if (!checkSpellReady(serverPlayer, magicType, spellIndex)) return false;
        if (!hasRequiredSpellWeapon(serverPlayer, magicType, spellIndex, true)) return false;
        if (CloverStarArts.matches(magicType, spellIndex)
                && !CloverStarArts.ready(serverPlayer, spellIndex, true)) return false;
        if (CloverLuciusTimeSpells.binding(magicType, spellIndex)
                && CloverLuciusTimeSpells.findTarget(serverPlayer) == null) {
            serverPlayer.displayClientMessage(
                    Component.literal("Aim at an unbound enemy within 24 blocks"),
                    true);
            return false;
        }
        grimoirePullStack(magicType, spellIndex);
        // The charge value is taken as-is from the active charge; no clamping happens at this
        // point.
        int clampedChargeTicks = activeCharge.chargeTicks();
        int baseCastTicks = CloverMagicData.baseSpellCastTicks(
                magicType,
                spellIndex,
                activeCharge.alternateUse());
        int castTicks = CloverProgressionData.spellCastTicks(serverPlayer, baseCastTicks);
        // This is the absolute game tick when the cast finishes. For example, game time 1000 with
        // castTicks 20 gives 1020.
        long completeAt = serverPlayer.serverLevel().getGameTime() + castTicks;
        CloverFireArray fireArray = null;
        if (CloverProfoundSpiralFlames.matches(magicType, spellIndex)) {
            fireArray = CloverProfoundSpiralFlames.prepare(
                    serverPlayer, activeCharge.outputMultiplier());
        }
        // If both spells matched, the Crimson Eruption array would replace the Profound Spiral
        // Flames one.
        if (CloverCrimsonEruption.matches(magicType, spellIndex)) {
            fireArray = CloverCrimsonEruption.prepare(
                    serverPlayer, activeCharge.outputMultiplier());
        }

        PENDING_SPELL_CASTS.put(serverPlayer.getUUID(), new PendingSpellCast(
                magicType,
                spellIndex,
                clampedChargeTicks,
                activeCharge.baseCost(),
                activeCharge.manaSpent(),
                activeCharge.outputMultiplier(),
                completeAt,
                castTicks,
                activeCharge.alternateUse(),
                fireArray));
        // The slowdown is sized by the total mana, base plus charged. For example, base 30 and
        // spent 20 gives 50.
        CloverSpellCastingSlowdown.apply(
                serverPlayer,
                activeCharge.baseCost() + activeCharge.manaSpent(),
                castTicks);
        if (CloverConqueringEon.matches(magicType, spellIndex)) {
            CloverConqueringEon.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        // A prepared fire array takes over the windup, so none of the flame and light branches in
        // this chain run.
        if (fireArray != null) {
            fireArray.windup(serverPlayer, castTicks);
        } else if (CloverWildBurstingFlame.matches(magicType, spellIndex)) {
            CloverWildBurstingFlame.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        } else if (CloverSpiralFlame.matches(magicType, spellIndex)) {
            CloverSpiralFlame.windup(
                    serverPlayer,
                    castTicks,
                    activeCharge.outputMultiplier(),
                    clampedChargeTicks);
        } else if (CloverLeoRugiens.matches(magicType, spellIndex)) {
            CloverLeoRugiens.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        } else if (CloverLionsRay.matches(magicType, spellIndex)) {
            // Lion's Ray reuses the Lamp of Avior windup, with an extra argument of 10.
            CloverLampOfAvior.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier(), 10);
        } else if (CloverSolLinea.matches(magicType, spellIndex)) {
            CloverSolLinea.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        // This check sits outside the else-if chain, so it runs even when a fire array was
        // prepared.
        if (CloverLampOfAvior.matches(magicType, spellIndex)) {
            CloverLampOfAvior.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        if (CloverAviorGloria.matches(magicType, spellIndex)) {
            CloverAviorGloria.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        // Lemiel's alternate use gets no sword windup.
        if (!activeCharge.alternateUse()
                && CloverLemielLightSword.matches(magicType, spellIndex)) {
            CloverLemielLightSword.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        if (CloverTravellingArrow.matches(magicType, spellIndex)) {
            CloverTravellingArrow.windup(
                    serverPlayer, castTicks, activeCharge.outputMultiplier());
        }
        if (CloverChimerasRoar.matches(magicType, spellIndex)
                || CloverHydrasRegrowth.matches(magicType, spellIndex)
                || CloverDemonPorcupinesStingers.matches(magicType, spellIndex)) {
            // The demon-beast casting state lasts two ticks longer than the cast itself.
            // Porcupine's Stingers also gets its own windup below.
            CloverDemonBeastCasting.windup(
                    serverPlayer, castTicks + 2);
        }
        if (CloverDemonPorcupinesStingers.matches(magicType, spellIndex)) {
            CloverDemonPorcupinesStingers.windup(serverPlayer, castTicks);
        }
        if (CloverSalamanderClaw.matches(magicType, spellIndex)) {
            CloverSalamanderClaw.windup(serverPlayer, castTicks);
        }
        if (CloverSalamanderBreath.matches(magicType, spellIndex)) {
            CloverSalamanderBreath.windup(serverPlayer, castTicks);
        }
        if (CloverReflectRay.matches(magicType, spellIndex)) {
            CloverReflectRay.windup(serverPlayer, castTicks);
        }
        if (CloverLargeReflectRay.matches(magicType, spellIndex)) {
            CloverLargeReflectRay.windup(
                    serverPlayer,
                    castTicks,
                    (float) activeCharge.outputMultiplier());
        }
        if (CloverReflectRefrain.matches(magicType, spellIndex)) {
            CloverReflectRefrain.windup(serverPlayer, castTicks);
        }
        if (CloverLargeReflectRefrain.matches(magicType, spellIndex)) {
            CloverLargeReflectRefrain.windup(serverPlayer, castTicks);
        }
        if (CloverDoubleReflectRefrain.matches(magicType, spellIndex)) {
            CloverDoubleReflectRefrain.windup(serverPlayer, castTicks);
        }
        if (CloverMirrorsShift.matches(magicType, spellIndex)) {
            CloverMirrorsShift.windup(serverPlayer, castTicks);
        }
        if (CloverMirrorsBrigade.matches(magicType, spellIndex)) {
            CloverMirrorsBrigade.windup(serverPlayer, castTicks);
        }
        if (CloverFullReflection.matches(magicType, spellIndex)) {
            CloverFullReflection.windup(serverPlayer, castTicks);
        }
        if (isGaleWhiteBow(magicType, spellIndex)) {
            CloverGaleWhiteBowServerHandler.beginCasting(serverPlayer);
        }
        if (isLightSwordsOfJudgement(magicType, spellIndex)) {
            CloverLightSwordsJudgementServerHandler.beginCasting(
                    serverPlayer, castTicks);
        }
        if (isLightShaftOfDivinePunishment(magicType, spellIndex)) {
            CloverLightSpellServerHandler.beginLightShaftCasting(
                    serverPlayer, castTicks);
        }
        if (isArrowsOfJudgment(magicType, spellIndex)) {
            CloverLightSpellServerHandler.beginJudgmentArrowsCasting(
                    serverPlayer, castTicks);
        }
        if (isBrightJudgmentWhip(magicType, spellIndex)) {
            CloverLightSpellServerHandler.beginBrightJudgmentWhipCasting(
                    serverPlayer, castTicks);
        }
        if (isKeraunos(magicType, spellIndex)) {
            CloverKeraunosServerHandler.beginCasting(serverPlayer, castTicks);
        }
        if (isEquinox(magicType, spellIndex)) {
            CloverEquinoxServerEffects.start(serverPlayer, castTicks);
        }
        if (isInfiniteSlashEquinox(magicType, spellIndex)) {
            // The visual goes to everyone tracking the player, including the player, not only the
            // caster.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    serverPlayer,
                    new CloverInfiniteSlashVisualPayload(
                            serverPlayer.getUUID(),
                            100));
        }

        // Only the caster is told that a cast started, with the full cast time passed in both tick
        // fields.
        PacketDistributor.sendToPlayer(
                serverPlayer,
                new CloverSpellCastSyncPayload(true, castTicks, castTicks));
        return true;
    }

    /**
     * Persists the selection only when every check passes; otherwise it returns without a message.
     */
    public static void handleSpellSelection(Player player, int magicType, int spellIndex) {
        // While Twin Union is active, only the Twin Union magic can be picked. That path skips the
        // unlock, equip and discovery checks.
        if (player instanceof ServerPlayer serverPlayer && CloverTwinUnion.active(serverPlayer)) {
            if (magicType == CloverTwinUnion.magic(serverPlayer)
                    && spellIndex >= 0
                    && spellIndex < CloverMagicData.spellCount(magicType)) {
                updateCurrentSpellVariables(serverPlayer, magicType, spellIndex);
            }
            return;
        }
        // During Final Slash Last Stand, only a Final Slash spell may be selected.
        if (player instanceof ServerPlayer serverPlayer
                && CloverFinalSlashLastStand.active(serverPlayer)
                && !CloverMagicData.isFinalSlash(magicType, spellIndex)) {
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || activeMagicType(serverPlayer) != magicType) return;
        if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(serverPlayer), magicType)) return;
        if (spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) return;
        // Creative players may select spells they have not discovered.
        if (!serverPlayer.isCreative()
                && !CloverSpellDiscoveryData.isDiscovered(
                serverPlayer,
                magicType,
                spellIndex)) {
            return;
        }

        CompoundTag data = serverPlayer.getPersistentData();
        data.putInt("ixnetix_selected_magic_type", magicType);
        data.putInt("ixnetix_selected_spell_index", spellIndex);
    }

    /**
     * Returns false if either key is missing. A stored selection also stops counting once the
     * active magic type differs from the stored one.
     */
    public static boolean isSpellSelected(ServerPlayer player, String spellName) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("ixnetix_selected_magic_type")
                || !data.contains("ixnetix_selected_spell_index")) return false;

        int magicType = data.getInt("ixnetix_selected_magic_type");
        int spellIndex = data.getInt("ixnetix_selected_spell_index");
        return activeMagicType(player) == magicType
                && spellName.equals(CloverMagicData.spellName(magicType, spellIndex));
    }

    /**
     * The factors multiply together. For example, output 1.5 with multipliers 1.2, 1.0 and 1.1
     * gives 1.98.
     */
    static float castDamageMultiplier(ServerPlayer player, int magic, int spell, double output) {
        return (float) (output * CloverProgressionData.outgoingMagicDamageMultiplier(player)
                * CloverTransformationStats.forPlayer(player).magicDamageMultiplier()
                * CloverSpellProgressionData.damageMultiplier(player, magic, spell));
    }

    // Runs the cast inside the budget, wind/light damage and shared-cast scopes, which close afterwards.
    private static void castSpell(ServerPlayer serverPlayer, int magicType, int spellIndex, int chargeTicks, int baseManaCost, int chargedManaCost,
                                  double outputMultiplier, boolean alternateUse, CloverFireArray fireArray) {
        // The scopes close in reverse order: shared cast first, then wind/light damage, then the
        // budget. They close even if the cast throws.
        try (var spellBudget = CloverSpellBudget.begin(serverPlayer, magicType, spellIndex, outputMultiplier);
             var windLight = CloverWindLightDamage.begin(serverPlayer, magicType, spellIndex, outputMultiplier);
             var shared = CloverSharedCast.begin(
                     serverPlayer, magicType, spellIndex, chargeTicks >= 40)) {
            executeCast(serverPlayer, magicType, spellIndex, chargeTicks, baseManaCost, chargedManaCost, outputMultiplier, alternateUse, fireArray);
        }
    }
}
