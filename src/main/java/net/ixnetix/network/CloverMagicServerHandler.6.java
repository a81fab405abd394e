package net.ixnetix.network;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverSpellCastingSlowdown;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {

    /**
     * These maps are keyed by player UUID and live only in memory. Login, logout and respawn clear
     * a player's entries.
     */
    private static final Map<UUID, PendingSpellCast> PENDING_SPELL_CASTS = new HashMap<>();
    private static final Map<UUID, ActiveSpellCharge> ACTIVE_SPELL_CHARGES = new HashMap<>();
    private static final Map<UUID, BlackSlashBurst> BLACK_SLASH_BURSTS = new HashMap<>();

    /**
     * completeAt is a game time in ticks. totalTicks is the full cast length, which is sent back
     * to the client when the cast ends.
     */
    private record PendingSpellCast(
            int magicType,
            int spellIndex,
            int chargeTicks,
            int baseManaCost,
            int chargedManaCost,
            double outputMultiplier,
            long completeAt,
            int totalTicks,
            boolean alternateUse,
            CloverFireArray fireArray
    ) {
    }

    /**
     * lastUpdateTick is used for the 5-tick timeout. startedAtTick limits how far the charge may
     * have grown.
     */
    private record ActiveSpellCharge(
            int magicType,
            int spellIndex,
            int chargeTicks,
            int manaSpent,
            int baseCost,
            double outputMultiplier,
            long startedAtTick,
            long lastUpdateTick,
            boolean alternateUse
    ) {
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        cancelPendingSpellCast(player, true);
        cancelActiveSpellCharge(player);
        CompoundTag oldData = event.getOriginal().getPersistentData();
        CompoundTag newData = player.getPersistentData();
        // Drain fractions use one key per suffix, so they are copied by prefix instead of by a
        // fixed list.
        for (String key : oldData.getAllKeys()) {
            if (key.startsWith("ixnetix_mana_drain_fraction_")) {
                newData.putDouble(key, oldData.getDouble(key));
            }
        }
        newData.putLong("ixnetix_unlocked_magic_mask", CloverMagicData.readMagicMask(oldData));
        copyInt(oldData, newData, "ixnetix_active_magic_type");
        copyBoolean(oldData, newData, "ixnetix_origin_confirmed");
        copyInt(oldData, newData, "ixnetix_race");
        copyInt(oldData, newData, "ixnetix_human_class");
        copyInt(oldData, newData, "ixnetix_hybrid_race_one");
        copyInt(oldData, newData, "ixnetix_hybrid_race_two");
        copyInt(oldData, newData, "ixnetix_hybrid_human_class");
        copyInt(oldData, newData, "ixnetix_pending_origin_race");
        copyInt(oldData, newData, "ixnetix_pending_origin_magic");
        copyInt(oldData, newData, "ixnetix_pending_origin_second_magic");
        copyInt(oldData, newData, "ixnetix_pending_origin_human_class");
        copyInt(oldData, newData, "ixnetix_pending_origin_hybrid_race_one");
        copyInt(oldData, newData, "ixnetix_pending_origin_hybrid_race_two");
        copyInt(oldData, newData, "ixnetix_pending_origin_hybrid_human_class");
        copyInt(oldData, newData, "ixnetix_origin_rerolls_used");
        CloverSpellProgressionData.copyFrom(oldData, player);
        // On death, mana refills to maximum, regen progress resets and cooldowns clear. The return
        // skips copying the old mana and cooldowns, which only a non-death clone keeps.
        if (event.isWasDeath()) {
            newData.putInt("ixnetix_mana", CloverProgressionData.maxMana(player));
            newData.putInt("ixnetix_mana_regen_tick", 0);
            newData.putDouble("ixnetix_mana_regen_progress", 0.0D);
            clearSpellCooldownData(player);
            CloverSkillCooldownServerHandler.resetAll(player);
            return;
        }
        copyInt(oldData, newData, "ixnetix_mana");
        copyInt(oldData, newData, "ixnetix_mana_regen_tick");
        copyDouble(oldData, newData, "ixnetix_mana_regen_progress");
        // One cooldown, cooldown-max and deferred-cooldown key is copied for every spell of every
        // magic type.
        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
            for (int spellIndex = 0; spellIndex < CloverMagicData.spellCount(magicType); spellIndex++) {
                copyLong(oldData, newData, spellCooldownKey(magicType, spellIndex));
                copyInt(oldData, newData, spellCooldownMaxKey(magicType, spellIndex));
                copyInt(oldData, newData, deferredCooldownKey(magicType, spellIndex));
            }
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BLACK_SLASH_BURSTS.remove(player.getUUID());
            cancelPendingSpellCast(player, true);
            cancelActiveSpellCharge(player);
            ensureMana(player);
            syncState(player);
            syncSpellCooldowns(player);
            syncMana(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BLACK_SLASH_BURSTS.remove(player.getUUID());
            cancelPendingSpellCast(player, true);
            cancelActiveSpellCharge(player);
            CloverIaiSlashServerHandler.cancel(player, false);
            CloverBluntStrikeServerHandler.cancel(player);
            CloverBluntSlashServerHandler.cancel(player);
            CloverDarkBindingServerHandler.cancel(player);
            if (player.getPersistentData().getBoolean("ixnetix_origin_confirmed")) {
                CloverProgressionData.applyStartingReputation(player);
            }
            ensureMana(player);
            syncState(player);
            syncSpellCooldowns(player);
            syncMana(player);
            CloverProgressionServerHandler.sync(player);
            // The pending origin roll is sent 20 ticks (one second) after login.
            IxnetixMod.queueServerWork(20, () -> sendPendingOriginRoll(player));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BLACK_SLASH_BURSTS.remove(player.getUUID());
            cancelPendingSpellCast(player, false);
            cancelActiveSpellCharge(player);
            CloverIaiSlashServerHandler.cancel(player, false);
            CloverBluntStrikeServerHandler.cancel(player);
            CloverBluntSlashServerHandler.cancel(player);
            CloverDarkBindingServerHandler.cancel(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // Only the charge and pending-cast ticks go through this callback; the other handlers
        // below tick every time. The charge is ticked before the pending cast.
        CloverPuppetBloodflow.authorized(player, () -> {
            tickActiveSpellCharge(player);
            tickPendingSpellCast(player);
        });
        CloverIaiSlashServerHandler.tick(player);
        CloverBluntStrikeServerHandler.tick(player);
        CloverBluntSlashServerHandler.tick(player);
        tickBlackSlashBurst(player);
        BlackDividerItem.tickPlayerInventory(player);
        // Maximum mana is read before regeneration. A sync goes out when it differs from the
        // stored ixnetix_mana_max_sync value, or when that key is missing.
        int maxManaBeforeTick = CloverProgressionData.maxMana(player);
        boolean manaMaximumChanged = !data.contains("ixnetix_mana_max_sync")
                || data.getInt("ixnetix_mana_max_sync") != maxManaBeforeTick;
        // Mana regenerates only while no charge is active, except in creative mode.
        if (player.isCreative() || !ACTIVE_SPELL_CHARGES.containsKey(player.getUUID())) {
            regenerateMana(player);
        }
        if (manaMaximumChanged && (!data.contains("ixnetix_mana_max_sync")
                || data.getInt("ixnetix_mana_max_sync") != maxManaBeforeTick)) {
            syncMana(player);
        }
        drainForeignAntiMagicWeapons(player);
        // Spell cooldowns are resent every 10 ticks. The counter is kept in persistent data.
        int syncTick = data.getInt("ixnetix_spell_cooldown_sync_tick") + 1;
        if (syncTick >= 10) {
            syncSpellCooldowns(player);
            syncTick = 0;
        }
        data.putInt("ixnetix_spell_cooldown_sync_tick", syncTick);
    }

    public static void forecastPending(ServerPlayer viewer, List<CloverForesightPayload.Shape> shapes) {
        for (Map.Entry<UUID, ActiveSpellCharge> entry : ACTIVE_SPELL_CHARGES.entrySet()) {
            ServerPlayer caster = viewer.server.getPlayerList().getPlayer(entry.getKey());
            ActiveSpellCharge charge = entry.getValue();
            // 4096.0 is 64 blocks squared. A charge is hidden while the caster also has a pending
            // cast, because the second loop shows that one.
            if (caster == null
                    || caster == viewer
                    || caster.level() != viewer.level()
                    || !caster.isAlive()
                    || caster.distanceToSqr(viewer) > 4096.0D
                    || PENDING_SPELL_CASTS.containsKey(entry.getKey())) {
                continue;
            }
            CloverManaZoneProjectilePlacement zone = CloverManaZoneProjectilePlacement.forCast(caster);
            Vec3 at = zone.originOr(caster.getEyePosition().add(caster.getLookAngle().scale(1.5D)));
            shapes.add(new CloverForesightPayload.Shape(
                    -1,
                    at,
                    0.55F,
                    false,
                    List.of(),
                    "Charging: " + CloverMagicData.spellName(charge.magicType(), charge.spellIndex())
            ));
        }
        for (Map.Entry<UUID, PendingSpellCast> entry : PENDING_SPELL_CASTS.entrySet()) {
            ServerPlayer caster = viewer.serverLevel().getServer().getPlayerList().getPlayer(entry.getKey());
            PendingSpellCast cast = entry.getValue();
            if (caster == null
                    || !caster.isAlive()
                    || caster.level() != viewer.level()
                    || caster.distanceToSqr(viewer) > 4096.0D) {
                continue;
            }
            // The time left is in ticks and is shown in seconds: 30 ticks prints "1.5s". Negative
            // values are skipped.
            long left = cast.completeAt() - viewer.level().getGameTime();
            if (caster == viewer || left < 0L) {
                continue;
            }
            CloverManaZoneProjectilePlacement zone = CloverManaZoneProjectilePlacement.forCast(caster);
            Vec3 origin = zone.originOr(caster.getEyePosition().add(caster.getLookAngle().scale(1.5D)));
            String label = CloverMagicData.spellName(cast.magicType(), cast.spellIndex())
                    + " - " + String.format(Locale.ROOT, "%.1fs", left / 20.0D);
            shapes.add(new CloverForesightPayload.Shape(
                    -1,
                    origin,
                    0.55F,
                    false,
                    List.of(),
                    label
            ));
            // For gravity spell 1, the extra caster-centred shape appears only in the last 8
            // ticks, since left + 12 <= 20 means left <= 8.
            if ("gravity".equals(CloverMagicData.magicId(cast.magicType()))
                    && cast.spellIndex() == 1
                    && left >= 0L
                    && left + 12L <= 20L) {
                shapes.add(new CloverForesightPayload.Shape(-1, caster.position(), 20.0F, true));
            }
        }
    }

    private static void tickPendingSpellCast(ServerPlayer player) {
        // The restraint check comes before the lookup, so the cancel also runs when nothing is
        // pending.
        if (CloverRestraintGate.blocked(player)) {
            cancelPendingSpellCast(player, true);
            return;
        }
        PendingSpellCast cast = PENDING_SPELL_CASTS.get(player.getUUID());
        if (cast == null) {
            return;
        }
        if (CloverBlackHoleServerHandler.isFrozen(player)) {
            cancelPendingSpellCast(player, true);
            return;
        }
        // Before completeAt, each tick only runs the charge visuals and slowdown. The spell goes
        // off on the first tick at or after completeAt.
        if (player.serverLevel().getGameTime() < cast.completeAt()) {
            CloverSpellChargeParticles.tick(player, cast.magicType(), cast.outputMultiplier(), true);
            CloverSpellCastingSlowdown.apply(player, cast.baseManaCost() + cast.chargedManaCost(), cast.totalTicks());
            if (isEquinox(cast.magicType(), cast.spellIndex())) {
                CloverEquinoxServerEffects.tick(player);
            }
            return;
        }
        // The entry is removed and the client is told the cast ended, even when the player is dead
        // or spectating and no spell is cast.
        PENDING_SPELL_CASTS.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new CloverSpellCastSyncPayload(false, 0, cast.totalTicks()));
        if (player.isAlive() && !player.isSpectator()) {
            castSpell(
                    player,
                    cast.magicType(),
                    cast.spellIndex(),
                    cast.chargeTicks(),
                    cast.baseManaCost(),
                    cast.chargedManaCost(),
                    cast.outputMultiplier(),
                    cast.alternateUse(),
                    cast.fireArray()
            );
        }
        // Flapping and Equinox cleanup runs whether castSpell ran or not.
        if (CloverFinralFlappingHandler.matches(cast.magicType(), cast.spellIndex())) {
            CloverFinralFlappingHandler.cancelCharge(player);
        }
        if (isEquinox(cast.magicType(), cast.spellIndex())) {
            CloverEquinoxServerEffects.cancel(player);
        }
    }

    private static void tickActiveSpellCharge(ServerPlayer player) {
        if (CloverRestraintGate.blocked(player)) {
            cancelActiveSpellCharge(player);
            return;
        }
        ActiveSpellCharge charge = ACTIVE_SPELL_CHARGES.get(player.getUUID());
        if (charge == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        if (!player.isAlive()
                || player.isSpectator()
                || CloverBlackHoleServerHandler.isFrozen(player)
                || CloverDarkBindingServerHandler.isBound(player)
                || now - charge.lastUpdateTick() > 5L) {
            cancelActiveSpellCharge(player);
            return;
        }

        CloverSpellChargeParticles.tick(player, charge.magicType(), charge.outputMultiplier(), false);
        CloverSpellCastingSlowdown.apply(
                player,
                charge.baseCost() + charge.manaSpent(),
                CloverProgressionData.spellCastTicks(
                        player,
                        CloverMagicData.baseSpellCastTicks(
                                charge.magicType(),
                                charge.spellIndex(),
                                charge.alternateUse()
                        )
                )
        );
    }

    private static void updateActiveSpellCharge(
            ServerPlayer player,
            int magicType,
            int spellIndex,
            int requestedTicks,
            boolean starting
    ) {
        ActiveSpellCharge charge = ACTIVE_SPELL_CHARGES.get(player.getUUID());
        // A fresh start, or an update for a different spell, throws away the old charge and is
        // treated as a new start.
        if (starting
                || charge == null
                || charge.magicType() != magicType
                || charge.spellIndex() != spellIndex) {
            cancelActiveSpellCharge(player);
            charge = null;
            starting = true;
        }

        // Alternate use is decided once, from sneaking when the charge begins; regalia weapons
        // never use it. Later updates keep the stored choice.
        boolean alternateUse = charge == null
                ? player.isShiftKeyDown() && !CloverRegaliaWeapons.matches(magicType, spellIndex)
                : charge.alternateUse();
        if (!canChargeSpell(player, magicType, spellIndex, starting, alternateUse)) {
            cancelActiveSpellCharge(player);
            return;
        }
        handleSpellSelection(player, magicType, spellIndex);
        ensureMana(player);
        long now = player.serverLevel().getGameTime();
        // The base cost is worked out once per charge, first adjusted and then passed through the
        // mana-method cost, and every later update reuses it.
        if (charge == null) {
            int baseCost = adjustedBaseSpellManaCost(player, magicType, spellIndex, alternateUse);
            baseCost = CloverSkillCooldownServerHandler.manaMethodSpellManaCost(player, baseCost);
            charge = new ActiveSpellCharge(
                    magicType,
                    spellIndex,
                    0,
                    0,
                    baseCost,
                    0.75D,
                    now,
                    now,
                    alternateUse
            );
        }

        // The client's requested ticks are held to the range 1..40.
        int clientTicks = MthClamp(
                requestedTicks,
                1,
                40
        );
        // The server never trusts the client's charge length beyond the real time elapsed since
        // the charge started, capped at 40. For example, a charge started at tick 100 and updated
        // at tick 103 allows 4 ticks, so a request for 30 becomes 4.
        int serverAllowedTicks = Math.min(
                40,
                (int) Math.max(
                        1L,
                        now - charge.startedAtTick() + 1L
                )
        );
        // Taking the maximum with the ticks already reached means a later, lower request never
        // shrinks a charge.
        int targetTicks = Math.max(
                charge.chargeTicks(),
                Math.min(clientTicks, serverAllowedTicks)
        );
        boolean raising = CloverOrdinaryCorpses.matches(magicType, spellIndex);
        // Timed spells (Ordinary Corpses, Sticky Salamander, timed fireballs) record only the tick
        // count. They take no mana while charging and keep manaSpent at 0 and the multiplier at
        // 1.0.
        if (raising || StickySalamanderEntity.matches(magicType, spellIndex) || CloverExplodingFireballHandler.isTimed(magicType, spellIndex)) {
            // The action-bar message is shown only on the first update or when the corpse count
            // for the charge changes, not on every update.
            if (raising && (starting || CloverOrdinaryCorpses.countForCharge(targetTicks) != CloverOrdinaryCorpses.countForCharge(charge.chargeTicks()))) {
                int count = CloverOrdinaryCorpses.affordable(player, CloverOrdinaryCorpses.countForCharge(targetTicks), charge.baseCost());
                player.displayClientMessage(Component.literal("Ordinary Corpses • " + count + " • "
                        + CloverOrdinaryCorpses.groupCost(charge.baseCost(), count) + " mana"), true);
            }
            ACTIVE_SPELL_CHARGES.put(
                    player.getUUID(),
                    new ActiveSpellCharge(
                            magicType,
                            spellIndex,
                            targetTicks,
                            0,
                            charge.baseCost(),
                            1.0D,
                            charge.startedAtTick(),
                            now,
                            charge.alternateUse()
                    )
            );
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Creative mode or the infinite challenge rule skips mana costs, except while Soul Chain
        // is active.
        boolean unlimitedMana = (player.isCreative() || CloverChallengeRules.infinite(player))
                && !CloverSoulChainHandler.active(player);
        // The budget is the mana already spent plus whatever natural mana exceeds the base cost,
        // so the base cost stays reserved for the cast. For example, 10 spent, 50 total and a base
        // cost of 30 give 10 + 20 = 30. With unlimited mana the loop stops only at the target tick
        // or the Purgatory cap.
        int maximumExtraMana = unlimitedMana
                ? Integer.MAX_VALUE
                : charge.manaSpent() + Math.max(0, CloverNaturalMana.total(player) - charge.baseCost());
        int affordableTicks = charge.chargeTicks();
        // This walks forward one tick at a time and stops at the first tick whose cumulative extra
        // cost is over the budget, so the ticks that were already reached are kept.
        for (int tick = charge.chargeTicks() + 1; tick <= targetTicks; tick++) {
            // Calidus Brachium Purgatory stops charging before its output multiplier would go
            // above 3.0.
            if (isCalidusBrachiumPurgatory(magicType, spellIndex) && CloverProgressionData.spellChargeMultiplierForTicks(player, tick, 40) > 3.0D) {
                break;
            }
            int desiredExtraMana = CloverProgressionData.spellChargeExtraMana(
                    player,
                    charge.baseCost(),
                    Integer.MAX_VALUE,
                    tick,
                    40
            );
            if (desiredExtraMana > maximumExtraMana) {
                break;
            }
            affordableTicks = tick;
        }
        // The extra mana is a cumulative total for the tick count, and only the part above
        // manaSpent is withdrawn. For example, 12 already spent and 18 due at the new tick count
        // withdraws 6, so repeated updates never bill the same tick twice.
        int totalManaSpent = CloverProgressionData.spellChargeExtraMana(
                player,
                charge.baseCost(),
                Integer.MAX_VALUE,
                affordableTicks,
                40
        );
        int newlySpentMana = Math.max(0, totalManaSpent - charge.manaSpent());
        if (newlySpentMana > 0 && !unlimitedMana) {
            // Stored mana drops by the amount withdrawForSpell returns, not by newlySpentMana
            // directly.
            data.putInt(
                    "ixnetix_mana",
                    data.getInt("ixnetix_mana") - CloverNaturalMana.withdrawForSpell(player, newlySpentMana)
            );
            syncMana(player);
        }
        double outputMultiplier = CloverProgressionData.spellChargeMultiplierForTicks(
                player,
                affordableTicks,
                40
        );
        ACTIVE_SPELL_CHARGES.put(
                player.getUUID(),
                new ActiveSpellCharge(
                        magicType,
                        spellIndex,
                        affordableTicks,
                        totalManaSpent,
                        charge.baseCost(),
                        outputMultiplier,
                        charge.startedAtTick(),
                        now,
                        charge.alternateUse()
                )
        );
        if (CloverMagicData.isMagicBullet(magicType, spellIndex)) {
            CloverMagicBulletHandler.charging(player, magicType, (float) outputMultiplier);
        }
        if (CloverFinralFlappingHandler.matches(magicType, spellIndex)) {
            CloverFinralFlappingHandler.charging(player, affordableTicks);
        }
        if (CloverSpatialErasure.barrage(magicType, spellIndex)) {
            CloverSpatialErasure.charging(player, affordableTicks);
        }
        if (CloverSpatialErasure.destruction(magicType, spellIndex)) {
            CloverSpatialErasure.chargeDestruction(player, affordableTicks, (float) outputMultiplier);
        }
        if (isGaleWhiteBow(magicType, spellIndex)) {
            CloverGaleWhiteBowServerHandler.beginAim(player);
        }
    }

    /**
     * This overload always passes false as the final argument.
     */
    public static boolean canChargeSpell(
            ServerPlayer player,
            int magicType,
            int spellIndex,
            boolean showMessage,
            boolean alternateUse
    ) {
        return canChargeSpell(player, magicType, spellIndex, showMessage, alternateUse, false);
    }

}
