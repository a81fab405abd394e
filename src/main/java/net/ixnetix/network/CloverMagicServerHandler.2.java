package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverBoneData;
import net.ixnetix.magic.CloverGravityData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
    // Spell charges accepted by the server, keyed by player.
    private static final Map<UUID, ActiveSpellCharge> ACTIVE_SPELL_CHARGES = new HashMap<>();

    /**
     * One accepted charge. Both tick fields hold level game time; outputMultiplier is narrowed to
     * float when passed to charge visuals.
     */
    private record ActiveSpellCharge(int magicType, int spellIndex, int chargeTicks, int manaSpent, int baseCost,
            double outputMultiplier, long startedAtTick, long lastUpdateTick, boolean alternateUse) {
    }

    /**
     * Each branch below ends input handling with an early return, so branch order sets precedence:
     * an earlier handler consumes input that a later one would also match. Action codes seen here
     * are 0, 1, 2, 3, 4, 5, 6 and 77; only 0 and 1 reach the charge update.
     */
    public static void handleSpellUse(Player player, int action, int magicType, int spellIndex, int chargeTicks) {
        if (player instanceof ServerPlayer twinCaster
                && CloverTwinUnion.input(twinCaster, action, magicType, spellIndex)) {
            return;
        }
        if (player instanceof ServerPlayer copyPlayer) {
            if ("copy".equals(CloverMagicData.magicId(magicType)) && spellIndex == 0) {
                CloverCopyMagic.input(copyPlayer, action);
                return;
            }
            // Action 6 is dropped for every server player here. Copy spell 0 is checked first, so
            // it still receives action 6.
            if (action == 6 || CloverCopyMagic.blocksSpell(copyPlayer, magicType, spellIndex)) {
                return;
            }
        }
        // The disabled check runs before any other Puppet Bloodflow branch, so nothing else sees
        // this spell while it is off. The message shows only on action 0, so hold and release
        // inputs do not repeat it.
        if (player instanceof ServerPlayer puppetConfigCaster
                && CloverPuppetBloodflow.matches(magicType, spellIndex)
                && !CloverPuppetBloodflow.enabled()) {
            cancelActiveSpellCharge(puppetConfigCaster);
            PacketDistributor.sendToPlayer(puppetConfigCaster, new CloverSpellChargeSyncPayload(false, 0));
            if (action == 0) {
                puppetConfigCaster.displayClientMessage(
                        Component.literal("Puppet Bloodflow is WIP and currently disabled"), true);
            }
            return;
        }
        // Applies to any Player, not only ServerPlayer.
        if (CloverPuppetBloodflow.controlled(player)) {
            return;
        }
        // While Puppet Bloodflow is active, all spell input is swallowed. Shift releases it.
        if (player instanceof ServerPlayer bloodflowStop
                && CloverPuppetBloodflow.active(bloodflowStop)) {
            if (bloodflowStop.isShiftKeyDown()) {
                CloverPuppetBloodflow.release(bloodflowStop);
            }
            return;
        }
        if (player instanceof ServerPlayer frozenCaster && CloverRestraintGate.blocked(frozenCaster)) {
            cancelActiveSpellCharge(frozenCaster);
            return;
        }
        // Shift is checked before the active-thread branch, so shift always opens targets and
        // never dismisses. The charge is cancelled on any action; targets open only on action 0.
        if (player instanceof ServerPlayer redThreadCancelCaster
                && CloverRedThreadOfFate.matches(magicType, spellIndex)
                && redThreadCancelCaster.isShiftKeyDown()) {
            cancelActiveSpellCharge(redThreadCancelCaster);
            if (action == 0) {
                CloverFateTargets.open(redThreadCancelCaster);
            }
            PacketDistributor.sendToPlayer(redThreadCancelCaster,
                    new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        if (player instanceof ServerPlayer redThreadCaster
                && CloverRedThreadOfFate.matches(magicType, spellIndex)
                && CloverRedThreadOfFate.active(redThreadCaster)) {
            if (action == 0) {
                CloverRedThreadOfFate.stop(redThreadCaster, "Rouge dismissed");
            }
            cancelActiveSpellCharge(redThreadCaster);
            PacketDistributor.sendToPlayer(redThreadCaster, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        if (player instanceof ServerPlayer dancingDollSelectCaster
                && CloverDancingDoll.matches(magicType, spellIndex)
                && !CloverDancingDoll.active(dancingDollSelectCaster)
                && dancingDollSelectCaster.isShiftKeyDown()) {
            if (action == 0) {
                CloverDancingDoll.select(dancingDollSelectCaster);
            }
            cancelActiveSpellCharge(dancingDollSelectCaster);
            PacketDistributor.sendToPlayer(dancingDollSelectCaster,
                    new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // While the doll is active, action 0 commands and action 3 releases. Any other action on
        // this spell only cancels the charge.
        if (player instanceof ServerPlayer dancingDollCaster
                && CloverDancingDoll.matches(magicType, spellIndex)
                && CloverDancingDoll.active(dancingDollCaster)) {
            if (action == 0) {
                CloverDancingDoll.command(dancingDollCaster);
            } else if (action == 3) {
                CloverDancingDoll.release(dancingDollCaster);
            }
            cancelActiveSpellCharge(dancingDollCaster);
            return;
        }
        if (player instanceof ServerPlayer bloodflowCommandCaster
                && CloverPuppetBloodflow.matches(magicType, spellIndex)
                        && getActiveMagicType(bloodflowCommandCaster) == magicType
                && CloverPuppetBloodflow.active(bloodflowCommandCaster)) {
            if (action == 0) {
                CloverPuppetBloodflow.command(bloodflowCommandCaster);
            }
            cancelActiveSpellCharge(bloodflowCommandCaster);
            PacketDistributor.sendToPlayer(bloodflowCommandCaster,
                    new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Final Slash is checked first, so it can be cast while Last Stand or Severing Rush is
        // active. All other input is dropped during those states.
        if (player instanceof ServerPlayer lastStandCaster) {
            if (CloverMagicData.isFinalSlash(magicType, spellIndex)) {
                if (action == 0) {
                    CloverFinalSlashLastStand.cast(lastStandCaster);
                }
                PacketDistributor.sendToPlayer(lastStandCaster,
                        new CloverSpellChargeSyncPayload(false, 0));
                return;
            }
            if (CloverFinalSlashLastStand.active(lastStandCaster)
                    || CloverSeveringRush.active(lastStandCaster)) {
                return;
            }
        }
        // Applies to any Player, not only ServerPlayer.
        if (LiebePowerLock.active(player)) {
            return;
        }
        if (player instanceof ServerPlayer mirrorCaster
                && CloverMirrorsShift.matches(magicType, spellIndex)
                && mirrorCaster.isShiftKeyDown()) {
            cancelActiveSpellCharge(mirrorCaster);
            if (action == 0) {
                CloverMirrorsShift.select(mirrorCaster);
            }
            PacketDistributor.sendToPlayer(mirrorCaster, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // The dismiss call only happens after the cheaper checks pass. When it returns false, the
        // press falls through and can start a normal cast.
        if (player instanceof ServerPlayer ignisPlayer
                && action == 0
                && getActiveMagicType(ignisPlayer) == magicType
                && CloverIgnisColumna.matches(magicType, spellIndex)
                && CloverIgnisColumna.dismiss(ignisPlayer)) {
            return;
        }
        // If there are no shields to dismiss, the press falls through to casting.
        if (player instanceof ServerPlayer shieldDismissPlayer
                && CloverSilverShields.matches(magicType, spellIndex)
                && action == 0
                && CloverSilverShields.dismiss(shieldDismissPlayer)) {
            cancelActiveSpellCharge(shieldDismissPlayer);
            return;
        }
        if (player instanceof ServerPlayer silverEagleDismissPlayer
                && CloverSilverEagle.matches(magicType, spellIndex)
                && action == 0
                && CloverSilverEagle.dismiss(silverEagleDismissPlayer)) {
            cancelActiveSpellCharge(silverEagleDismissPlayer);
            return;
        }
        // A wall is dismissed on action 0 or 4, passing spellIndex == 0 as the flag. Sea Nest
        // stops only on action 0. If nothing was dismissed, input goes on to the later branches.
        if (player instanceof ServerPlayer defenderDismissPlayer
                && (action == 0 || action == 4)
             && getActiveMagicType(defenderDismissPlayer) == magicType) {
            boolean dismissed = CloverKingdom.playerWallSpell(magicType, spellIndex)
                    && CloverKingdom.dismiss(defenderDismissPlayer, spellIndex == 0);
            if (action == 0
                    && CloverSeaNestHandler.matches(magicType, spellIndex)
                    && CloverSeaNestHandler.active(defenderDismissPlayer)) {
                CloverSeaNestHandler.stop(defenderDismissPlayer, false);
                dismissed = true;
            }
            if (dismissed) {
                cancelActiveSpellCharge(defenderDismissPlayer);
                PacketDistributor.sendToPlayer(defenderDismissPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }
        }
        // Silver Guardian input is dropped for any player and action, before any charge handling.
        if (CloverSilverGuardian.matches(magicType, spellIndex)) {
            return;
        }
        if (player instanceof ServerPlayer finralCancelPlayer
                && CloverFinralFlappingHandler.matches(magicType, spellIndex)
                && action == 0
                && finralCancelPlayer.isShiftKeyDown()
                && CloverFinralLocations.authorized(finralCancelPlayer)
                && getActiveMagicType(finralCancelPlayer) == magicType) {
            cancelActiveSpellCharge(finralCancelPlayer);
            CloverFinralLocations.open(finralCancelPlayer);
            PacketDistributor.sendToPlayer(finralCancelPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        if (player instanceof ServerPlayer finralSelectPlayer
                && CloverFinralTeleportHandler.matches(magicType, spellIndex)
                && action == 0
                && finralSelectPlayer.isShiftKeyDown()
                && CloverFinralTeleportHandler.authorized(finralSelectPlayer)) {
            cancelActiveSpellCharge(finralSelectPlayer);
            CloverFinralTeleportHandler.select(finralSelectPlayer);
            PacketDistributor.sendToPlayer(finralSelectPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Shift with authorization opens the location menu instead of cancelling. Without shift, a
        // pending gate is cancelled; with no pending gate, the press falls through to charging.
        if (player instanceof ServerPlayer finralCancelGatePlayer
                && CloverFinralGateHandler.matches(magicType, spellIndex)
                && action == 0
                && getActiveMagicType(finralCancelGatePlayer) == magicType) {
            if (finralCancelGatePlayer.isShiftKeyDown()
                    && CloverFinralLocations.authorized(finralCancelGatePlayer)) {
                cancelActiveSpellCharge(finralCancelGatePlayer);
                CloverFinralLocations.open(finralCancelGatePlayer);
                return;
            }
            // Pressing the gate spell again cancels a pending gate.
            if (CloverFinralGateHandler.cancel(finralCancelGatePlayer)) {
                cancelActiveSpellCharge(finralCancelGatePlayer);
                PacketDistributor.sendToPlayer(finralCancelGatePlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }
        }
        // Action 77 reaches the fangs strike whatever magic type and spell index are sent.
        if (player instanceof ServerPlayer fangsClockPlayer
                && action == 77) {
            CloverFangsHandler.strike(fangsClockPlayer);
            return;
        }
        // Only the first bone spell uses the fangs input handler.
        if (player instanceof ServerPlayer fangsPlayer
                && CloverBoneData.matches(magicType, spellIndex)
                && spellIndex == 0) {
            CloverFangsHandler.input(fangsPlayer, action);
            return;
        }
        if (player instanceof ServerPlayer releaseTitanPlayer
                && action == 0
                && CloverTitanSpell.matches(magicType, spellIndex)
                && CloverTitanSpell.dismiss(releaseTitanPlayer)) {
            cancelActiveSpellCharge(releaseTitanPlayer);
            PacketDistributor.sendToPlayer(releaseTitanPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        if (player instanceof ServerPlayer futureStopPlayer
                && action == 0
                && getActiveMagicType(futureStopPlayer) == magicType
                && CloverTemporalBuffs.matches(magicType, spellIndex)
                && "Future Sight".equals(CloverMagicData.spellName(magicType, spellIndex))
                && CloverTemporalBuffs.stopSight(futureStopPlayer)) {
            cancelActiveSpellCharge(futureStopPlayer);
            PacketDistributor.sendToPlayer(futureStopPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Only gravity spell 4 stops flight, and only when a flight was stopped; otherwise the
        // press falls through.
        if (player instanceof ServerPlayer gravityStopPlayer
                && action == 0
                && CloverGravityData.matches(magicType, spellIndex)
                && spellIndex == 4
                && CloverGravityHandler.stopFlight(gravityStopPlayer)) {
            cancelActiveSpellCharge(gravityStopPlayer);
            PacketDistributor.sendToPlayer(gravityStopPlayer, new CloverSpellChargeSyncPayload(false, 0));
            return;
        }
        // Every later branch, including all star spells, requires Spirit Dive access for this
        // magic type.
        if (player instanceof ServerPlayer ghost
                && !(CloverSpiritDiveAccess.canUse(ghost, magicType))) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (CloverSoulAbductor.matches(magicType, spellIndex)) {
                if (action == 0 && getActiveMagicType(serverPlayer) == magicType) {
                    CloverSoulAbductor.togglePartyRescue(serverPlayer);
                }
                return;
            }
            // Star spells 0 to 8 each go to a dedicated handler and never reach generic charging.
            // In each pair, the second index (5, 6, 8, 7) passes true.
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && (spellIndex == 4 || spellIndex == 5)) {
                CloverNeverlandServerHandler.input(serverPlayer, action, spellIndex == 5);
                return;
            }
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && (spellIndex == 3 || spellIndex == 6)) {
                CloverFlagellumServerHandler.input(serverPlayer, action, spellIndex == 6);
                return;
            }
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && (spellIndex == 2 || spellIndex == 8)) {
                CloverHastaServerHandler.input(serverPlayer, action, spellIndex == 8);
                return;
            }
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && (spellIndex == 1 || spellIndex == 7)) {
                CloverScutumServerHandler.input(serverPlayer, action, spellIndex == 7);
                return;
            }
            if ("star".equals(CloverMagicData.magicId(magicType))
                    && spellIndex == 0) {
                CloverConjunctionServerHandler.input(serverPlayer, action);
                return;
            }
            if (CloverMagicData.isSpiritStorm(magicType, spellIndex)) {
                CloverSpiritStormServerHandler.input(serverPlayer, action);
                return;
            }
            // Restrained casters cannot use spells.
            if (CloverRestraintGate.blocked(serverPlayer)) {
                return;
            }
            // While Second Sight is open, spell input is ignored.
            if (CloverSecondSightHandler.active(serverPlayer)) {
                return;
            }
            if (CloverNachtDevilHandler.paralyzed(serverPlayer)) {
                return;
            }
            // No spells while shadow movement is active.
            if (CloverShadowServerHandler.active(serverPlayer)) {
                return;
            }
            if (CloverShadowCorridorHandler.casting(serverPlayer)) {
                return;
            }
            if (CloverMonumentHandler.bound(serverPlayer)) {
                return;
            }
            // Shadow spells 0-7 are not handled through this input.
            if ("shadow".equals(CloverMagicData.magicId(magicType))
                    && spellIndex >= 0
                    && spellIndex <= 7) {
                return;
            }
            // This path syncs cooldowns instead of sending a cleared-charge payload.
            if (action == 0
                    && getActiveMagicType(serverPlayer) == magicType
                    && CloverCancelableSpells.active(serverPlayer, magicType, spellIndex)
                    && CloverCancelableSpells.dismissBeforeCharge(serverPlayer, magicType, spellIndex)) {
                cancelActiveSpellCharge(serverPlayer);
                syncSpellCooldowns(serverPlayer);
                return;
            }
            // Fortress Development input goes to its own handler.
            if ("barrier".equals(CloverMagicData.magicId(magicType))
                    && spellIndex == 2
                    && (action == 4
                            || CloverFortressCharge.active(serverPlayer))) {
                CloverFortressCharge.input(serverPlayer, magicType, action);
                return;
            }
            if (CloverRegaliaWeapons.matches(magicType, spellIndex)) {
                // While channeling, every action on these spells goes to the weapon handler.
                if (CloverRegaliaWeapons.channeling(serverPlayer)) {
                    CloverRegaliaWeapons.input(serverPlayer, action);
                    return;
                }
                // Action 5 dismisses Voodoo Regalia, or quick-casts it when it is not summoned.
                CloverRegalia.Form form = CloverRegalia.form(serverPlayer);
                // Action 5 needs this magic type active and Voodoo Regalia selected. Dismissing
                // takes precedence, and the Twin Swords form never quick-casts.
                if (action == 5) {
                    if (getActiveMagicType(serverPlayer) != magicType
                            || !isSpellSelected(serverPlayer, "Voodoo Regalia")) {
                        return;
                    }
                    if (CloverRegalia.dismiss(serverPlayer)) {
                        return;
                    }
                    if (form == CloverRegalia.Form.TWIN_SWORDS) {
                        return;
                    }
                    if (!chargingOrCasting(serverPlayer)
                            && canChargeSpell(
                            serverPlayer,
                            magicType,
                            spellIndex,
                            true,
                            false)) {
                        // The quick cast costs the adjusted base cost run through the mana-method
                        // cost, with 0 charge ticks, 0 mana spent and multiplier 1.0.
                        int quickBaseCost = adjustedBaseSpellManaCost(serverPlayer, magicType, spellIndex, false);
                        quickBaseCost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(serverPlayer, quickBaseCost);
                        castSpell(
                                serverPlayer,
                                magicType,
                                spellIndex,
                                0,
                                quickBaseCost,
                                0,
                                1.0,
                                true,
                                null
                        );
                    }
                    return;
                }
                // The projectile form blocks other actions on these spells. Other forms fall
                // through to normal charging.
                if (form == CloverRegalia.Form.PROJECTILE) {
                    return;
                }
            }
            // Shift-pressing Chrono Stasis releases a frozen crosshair target.
            if (action == 0
                    && isChronoStasis(magicType, spellIndex)
                    && serverPlayer.isShiftKeyDown()
                    && CloverChronoStasisServerHandler.releaseFrozenCrosshairTarget(serverPlayer)) {
                cancelActiveSpellCharge(serverPlayer);

                PacketDistributor.sendToPlayer(
                        serverPlayer,
                        new CloverSpellChargeSyncPayload(false, 0)
                );

                serverPlayer.swing(InteractionHand.MAIN_HAND, true);

                serverPlayer.displayClientMessage(
                        Component.literal("Chrono Stasis released"),
                        true
                );

                return;
            }

            // Action 3 cancels the current charge.
            if (action == 3) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }

            // The discovery check gets action == 0 as its flag. A refused spell also drops any
            // charge held.
            if (!CloverSpellDiscoveryData.canUseSpell(serverPlayer, magicType, spellIndex, action == 0)) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }

            // Black Divider is not charged while the blade is held.
            if (action == 0
                    && activeMagicType(serverPlayer) == magicType
                    && isBlackDivider(magicType, spellIndex)
                    && serverPlayer.getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get())) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }

            // Recasting a weapon spell recalls a thrown weapon instead of casting.
            if (action == 0
                    && activeMagicType(serverPlayer) == magicType
                    && CloverAntiMagicSwordThrowHandler.tryRecallForWeaponSpell(
                serverPlayer,
                magicType,
                spellIndex
            )) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                return;
            }

            // Spells without charging are cast straight away on action 0. Any charge already held
            // is dropped first. Other actions on these spells do nothing after that.
            if (!CloverMagicData.supportsSpellCharging(magicType, spellIndex)) {
                cancelActiveSpellCharge(serverPlayer);
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                if (action == 0
                        && canChargeSpell(serverPlayer, magicType, spellIndex, true, serverPlayer.isShiftKeyDown())) {
                    boolean alternateInstantUse = serverPlayer.isShiftKeyDown();
                    int quickBaseCost = adjustedBaseSpellManaCost(serverPlayer, magicType, spellIndex, alternateInstantUse);
                    quickBaseCost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(serverPlayer, quickBaseCost);
                    long quickTick = serverPlayer.serverLevel().getGameTime();
                    // The instant cast uses a charge record with 0 ticks, 0 mana spent and
                    // multiplier 1.0. Start and last update are both the current game tick. Shift
                    // at press time is stored as alternateUse and also changes the cost.
                    beginPendingSpellCast(
                            serverPlayer,
                            new ActiveSpellCharge(
                                    magicType,
                                    spellIndex,
                                    0,
                                    0,
                                    quickBaseCost,
                                    1.0,
                                    quickTick,
                                    quickTick,
                                    alternateInstantUse
                            )
                    );
                }
                return;
            }

            // Actions 0 and 1 both go through updateActiveSpellCharge, which gets the flag action
            // == 0. The map is read again afterwards because the update decides whether a charge
            // for this exact spell is kept.
            if (action == 0 || action == 1) {
                updateActiveSpellCharge(
                        serverPlayer,
                        magicType,
                        spellIndex,
                        chargeTicks,
                        action == 0
                );
                ActiveSpellCharge accepted = ACTIVE_SPELL_CHARGES.get(serverPlayer.getUUID());
                // Charging is true only when the stored charge is for the same magic type and
                // spell index as this input. A charge for another spell counts as not charging.
                boolean charging = accepted != null
                        && accepted.magicType() == magicType
                        && accepted.spellIndex() == spellIndex;
                if (charging && isCalidusBrachiumPunch(magicType, spellIndex)) {
                    CloverCalidusBrachiumServerHandler.updateChargeVisual(
                            serverPlayer,
                            (float) accepted.outputMultiplier(),
                            action == 0
                    );
                }
                if (charging && isChronoAnastasis(magicType, spellIndex)) {
                    CloverChronoAnastasisServerHandler.updateCastingVisual(
                            serverPlayer,
                            (float) accepted.outputMultiplier(),
                            action == 0
                    );
                }
                // A sync is sent on action 0, or when the charge was not accepted. Steady action 1
                // updates send nothing. A charge at 0 ticks is reported as 1, so a fresh charge
                // still shows as active.
                if (action == 0 || !charging) {
                    PacketDistributor.sendToPlayer(
                            serverPlayer,
                            new CloverSpellChargeSyncPayload(
                                    charging,
                                    charging ? Math.max(1, accepted.chargeTicks()) : 0,
                                    CloverProgressionData.manaOutputMultiplier(serverPlayer)
                            )
                    );
                }
                return;
            }

            if (action == 2) {
                // On release, the accepted charge is cast if it matches the released spell.
                ActiveSpellCharge activeCharge = ACTIVE_SPELL_CHARGES.remove(serverPlayer.getUUID());
                PacketDistributor.sendToPlayer(serverPlayer, new CloverSpellChargeSyncPayload(false, 0));
                if (activeCharge == null
                        || activeCharge.magicType() != magicType
                        || activeCharge.spellIndex() != spellIndex) {
                    serverPlayer.displayClientMessage(Component.literal("Spell charge interrupted"), true);
                    CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
                    return;
                }
                // When the pending cast is not started, charge visuals from the bow, punch and
                // flapping handlers are cleared, because no cast will clear them.
                if (!beginPendingSpellCast(serverPlayer, activeCharge)) {
                    CloverFinralFlappingHandler.cancelCharge(serverPlayer);
                    if (isGaleWhiteBow(activeCharge.magicType(), activeCharge.spellIndex())) {
                        CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
                    }
                    if (isCalidusBrachiumPunch(activeCharge.magicType(), activeCharge.spellIndex())) {
                        CloverCalidusBrachiumServerHandler.cancelChargeVisual(serverPlayer);
                    }
                }
                return;
            }
        }

    }


}
