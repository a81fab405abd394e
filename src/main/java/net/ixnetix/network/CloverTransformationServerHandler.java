/*
 * Runs the server side of the player transformation forms: it checks and toggles them when a use
 * is requested, maintains them each tick, and ends them on expiry, when their resource runs out,
 * or on request. A form counts as active while the player's persistent data holds its id plus one.
 * Armor forms also put tagged item stacks in the armor slots, while effect forms store only a
 * start tick. Activation passes unlock, cooldown and mana checks, then clears all transformation
 * armor before equipping the new set. Every end path removes the armor, clears maintained
 * regeneration, starts the cooldown and resyncs flight, cooldowns and the sword visual, which are
 * also resent on login, respawn, dimension change and when tracking starts.
 */
package net.ixnetix.network;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverDevilArmItems;
import net.ixnetix.init.CloverSlashArmorItems;
import net.ixnetix.init.CloverSpiritDiveItems;
import net.ixnetix.init.CloverValkyrieArmorItems;
import net.ixnetix.item.SlashArmorItem;
import net.ixnetix.item.ValkyrieDressArmorItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverLiebeBond;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpiritData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.ritual.CloverTwinContracts;
import net.ixnetix.transformation.CloverHellfireData;
import net.ixnetix.transformation.CloverTransformationData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registered on the game event bus for the mod id, so the static subscriber methods below receive
 * player login, respawn, dimension-change, tracking and post-tick events. The class holds no
 * instance state; all form state lives in player persistent data and item custom data.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverTransformationServerHandler {
    /**
     * Persistent-data key holding the sword visual state last sent, so the per-tick check only
     * resends when the armor-derived state differs.
     */
    private static final String ASTA_SWORD_VISUAL_STATE_KEY = "ixnetix_asta_sword_visual_state";
    /**
     * Item custom-data keys written by snapshotSwordVisual and removed by
     * clearSwordVisualSnapshot; the locked flag marks the variant as fixed on that copy.
     */
    private static final String ASTA_SWORD_VISUAL_VARIANT_KEY = "ixnetix_asta_sword_visual_variant";
    private static final String ASTA_SWORD_VISUAL_VARIANT_LOCKED_KEY = "ixnetix_asta_sword_visual_variant_locked";
    /**
     * Sword visual states carried by the sync payload; swordVisualState picks Devil Union over
     * Black Form or Berserk when both kinds of armor are worn.
     */
    private static final int SWORD_VISUAL_NONE = 0;
    private static final int SWORD_VISUAL_BLACK_FORM = 1;
    private static final int SWORD_VISUAL_DEVIL_UNION = 2;
    /**
     * A cooldown key is this prefix plus the form id and holds the game-time tick at which the
     * cooldown ends; cooldownKey folds every spirit dive onto id 7.
     */
    private static final String TRANSFORMATION_COOLDOWN_PREFIX = "ixnetix_transformation_cooldown_";
    /**
     * Set only when this class itself turned mayfly on, so flight is later withdrawn only if it
     * was granted here and not by creative mode or another source.
     */
    private static final String DEVIL_UNION_GRANTED_FLIGHT_KEY = "ixnetix_devil_union_granted_flight";
    /**
     * Fractional resource cost carried from tick to tick by drainActiveTransformation. It is
     * removed on activation, on end and while no form is active or in creative, so a leftover
     * fraction never carries into the next form.
     */
    private static final String TRANSFORMATION_DRAIN_BUFFER_KEY = "ixnetix_transformation_drain_buffer";
    /**
     * Stores the amplifier plus one of the regeneration last applied by
     * maintainTransformationRegeneration; the key's presence means a maintained effect may still
     * be on the player.
     */
    private static final String FORM_REGENERATION_AMPLIFIER_KEY = "ixnetix_form_regeneration_amplifier";
    /**
     * Length of each maintained regeneration effect; it is reapplied once fewer than 20 ticks
     * remain, so it does not run out while the form lasts.
     */
    private static final int FORM_REGENERATION_REFRESH_TICKS = 40;
    /**
     * Flag set when Black Form was granted free by awakenBlackForm. It zeroes the form's drain and
     * lets handleUse switch it off before the unlock check. It is cleared whenever transformation
     * armor is removed.
     */
    private static final String QUEEN_TRIAL = "ixnetix_witch_queen_free_black_form";

    private CloverTransformationServerHandler() {
    }

    /**
     * Sends the joining player its own state first, then loops over every online player, the
     * joiner included, with the joiner as viewer and the other player as subject. This lets the
     * joiner see forms that were already active; the joiner's own visual reaches others through
     * the tracking broadcast in syncSwordVisual.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncSwordVisual(player);
            syncCooldowns(player);
            // Reapplies the stored Kikongan cooldown to the item, since item cooldowns are kept
            // only in the live player's cooldown tracker and not in persistent data.
            refreshKikonganItemCooldown(player);
            updateDevilUnionFlight(player);
            net.ixnetix.network.CloverUnionSwordRing.refresh(player);
            net.ixnetix.network.CloverUnionSwordRing.sync(player);
            syncBattleFiendVisual(player);

            for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
                syncSwordVisualTo(player, other);
                net.ixnetix.network.CloverUnionSwordRing.syncTo(player, other);
                CloverKeraunosServerHandler.syncBattleFiendVisualTo(player, other, activeTransformation(other) == 4);
            }
        }
    }

    /**
     * Runs the same resync of the player's own state as login, but without the loop that sends
     * other players' states.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncSwordVisual(player);
            syncCooldowns(player);
            refreshKikonganItemCooldown(player);
            updateDevilUnionFlight(player);
            net.ixnetix.network.CloverUnionSwordRing.refresh(player);
            net.ixnetix.network.CloverUnionSwordRing.sync(player);
            syncBattleFiendVisual(player);
        }
    }

    /**
     * Runs the same resync as respawn after the player moves to another dimension.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncSwordVisual(player);
            syncCooldowns(player);
            refreshKikonganItemCooldown(player);
            updateDevilUnionFlight(player);
            net.ixnetix.network.CloverUnionSwordRing.refresh(player);
            net.ixnetix.network.CloverUnionSwordRing.sync(player);
            syncBattleFiendVisual(player);
        }
    }

    /**
     * When one player starts tracking another, sends that viewer the target's sword visual, sword
     * ring and Battle Fiend flag; targets that are not players are ignored.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
            syncSwordVisualTo(viewer, target);
            net.ixnetix.network.CloverUnionSwordRing.syncTo(viewer, target);
            CloverKeraunosServerHandler.syncBattleFiendVisualTo(viewer, target, activeTransformation(target) == 4);
        }
    }

    /**
     * Runs for each server player after every tick. Spirit dive and Hellfire tick first, then the
     * Devil Arm (id 10) contract check. The alive check is repeated after these so no upkeep runs
     * on a player who died during them. Expiry runs before drain, so a form that has just ended is
     * not charged again, followed by armor tagging, regeneration, flight, ring and visual upkeep.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        if (!player.isAlive()) {
            return;
        }

        CloverSpiritDiveAccess.tick(player);
        net.ixnetix.network.CloverHellfireServerHandler.tick(player);
        // With the Devil Arm active, a bound contract that no longer commands the arm ends the
        // form; otherwise an arm not yet marked used is consumed.
        if (activeTransformation(player) == 10) {
            if (net.ixnetix.ritual.LiebeContract.bound(player)
                    && !net.ixnetix.ritual.LiebeContract.commandArm(player)) {
                endTransformation(player, 10, " Off", false);
            } else if (!net.ixnetix.ritual.LiebeContract.armUsed(player)) {
                net.ixnetix.ritual.LiebeContract.consumeArm(player);
            }
        }
        if (!player.isAlive()) {
            return;
        }
        expireTransformationIfNeeded(player);
        drainActiveTransformation(player);
        ensureTransformationArmorIdentity(player);
        maintainTransformationRegeneration(player);
        updateDevilUnionFlight(player);
        net.ixnetix.network.CloverUnionSwordRing.refresh(player);
        syncSwordVisualIfChanged(player);
        // Sending when tickCount modulo 20 is zero gives one cooldown sync a second; each sync
        // also prunes expired cooldown keys through remainingCooldownTicks.
        if (player.tickCount % 20 == 0) {
            syncCooldowns(player);
        }
    }

    /**
     * Use request without the animated Black Form flag.
     */
    public static void handleUse(Player player, int transformation) {
        handleUse(player, transformation, false);
    }

    /**
     * Sends a use request through a fixed chain of checks, each of which may return early. Twin
     * contract aspects toggle the twin union. An active twin union, the restraint gate, the Liebe
     * power lock and an Elf reincarnation block everything. Ids 15, 9 and 8 toggle their own
     * handlers, and an active Mermaid, Valkyrie, Black Hole freeze or Hellfire blocks other forms.
     * The off-switches for Hellfire, a running spirit dive and the free Black Form come before the
     * unlock check. Only then is the id passed to its armor or effect toggle.
     */
    public static void handleUse(Player player, int transformation, boolean animatedBlackForm) {
        int twinForm = CloverTwinContracts.formAspect(transformation);
        // A non-zero twin aspect hands the request to CloverTwinUnion and stops here; a player
        // that is not a server player falls through.
        if (twinForm != 0 && player instanceof ServerPlayer serverPlayer) {
            CloverTwinUnion.toggle(serverPlayer, twinForm);
            return;
        }
        if (player instanceof ServerPlayer serverPlayer
                && CloverTwinUnion.active(serverPlayer)) {
            return;
        }
        // The restraint gate and the Liebe power lock refuse without any message.
        if (CloverRestraintGate.blocked(player)) {
            return;
        }
        if (net.ixnetix.ritual.LiebePowerLock.active(player)) {
            return;
        }
        // Everything below needs a server player; a plain Player only passes through the checks
        // above and nothing changes.
        if (player instanceof ServerPlayer serverPlayer) {
            if (CloverElfReincarnation.occupiesTransformationSlot(serverPlayer, true)) {
                return;
            }
            if (transformation == 15) {
                CloverSilverGuardian.toggle(serverPlayer);
                return;
            }
            if (transformation == 9) {
                CloverMermaidHandler.toggle(serverPlayer);
                return;
            }
            if (CloverMermaidHandler.active(serverPlayer)) {
                serverPlayer.displayClientMessage(Component.literal("Turn off Mermaid Form first"), true);
                return;
            }
            if (transformation == 8) {
                CloverValkyrieHandler.toggle(serverPlayer);
                return;
            }
            if (CloverValkyrieHandler.active(serverPlayer)) {
                serverPlayer.displayClientMessage(Component.literal("Turn off Valkyrie Dress first"), true);
                return;
            }
            if (CloverBlackHoleServerHandler.isFrozen(serverPlayer)) {
                return;
            }
            // While Hellfire Incarnate is active, only id 6 is accepted, and it turns Hellfire
            // off.
            if (CloverHellfireData.active(serverPlayer) && transformation != 6) {
                serverPlayer.displayClientMessage(Component.literal("Turn off Hellfire Incarnate before using another form"), true);
                return;
            }
            if (CloverHellfireData.active(serverPlayer) && transformation == 6) {
                endTransformation(serverPlayer, transformation, " Off", false);
                return;
            }
            // Using the running spirit dive again turns it off without going through the unlock
            // check.
            if (CloverTransformationData.isSpiritDive(transformation)
                    && activeTransformation(serverPlayer) == transformation) {
                endTransformation(serverPlayer, transformation, " Off", false);
                return;
            }
            // Black Form granted by awakenBlackForm may not be unlocked for this player, so its
            // off-switch is placed ahead of isUnlocked.
            if (transformation == 0
                    && activeTransformation(serverPlayer) == transformation
                    && serverPlayer.getPersistentData().getBoolean(QUEEN_TRIAL)) {
                endTransformation(serverPlayer, transformation, " Off", false);
                return;
            }
            if (!isUnlocked(serverPlayer, transformation)) {
                serverPlayer.displayClientMessage(Component.literal("Transformation locked"), true);
                return;
            }
            // Ids 14 and 10 have no armor set here and use the effect toggle, which stores a start
            // tick instead.
            if (transformation == 14 || transformation == 10) {
                toggleEffectTransformation(serverPlayer, transformation);
            } else if (CloverTransformationData.isSpiritDive(transformation)) {
                // Mana type and bound spirit are read before the toggle; a creative player with no
                // bound spirit is treated like a Sylph.
                int manaType = CloverMagicServerHandler.getActiveMagicType(serverPlayer);
                CloverSpiritData.Spirit spirit = CloverSpiritData.get(serverPlayer.server)
                        .spirit(serverPlayer.getUUID());
                boolean elementalForm = spirit == CloverSpiritData.Spirit.SYLPH
                        || (spirit == null && serverPlayer.isCreative());
                toggleTransformationArmor(serverPlayer, transformation,
                        new ArmorPiece(EquipmentSlot.HEAD, CloverSpiritDiveItems.HELMET.get()),
                        new ArmorPiece(EquipmentSlot.CHEST, CloverSpiritDiveItems.CHESTPLATE.get()));
                // Only when the dive ended up active for a Sylph or spirit-less creative player
                // whose current magic id is wind_yuno is the active magic type switched to the
                // dive's magic.
                if (CloverSpiritDiveAccess.active(serverPlayer) && elementalForm
                        && "wind_yuno".equals(CloverMagicData.magicId(manaType))) {
                    serverPlayer.getPersistentData().putInt("ixnetix_active_magic_type",
                            CloverSpiritDiveAccess.magic());
                }
                // The awakening starts only if the toggle turned the dive on, not when it turned
                // it off or refused.
                if (activeTransformation(serverPlayer) == transformation) {
                    CloverBlackFormAwakening.beginSpirit(
                            serverPlayer,
                            transformation,
                            spirit,
                            animatedBlackForm);
                }
                // Synced whatever the toggle did, so the client sees any magic type change made
                // above.
                CloverMagicServerHandler.syncState(serverPlayer);
            } else if (transformation == 11) {
                toggleTransformationArmor(serverPlayer, transformation,
                        new ArmorPiece(EquipmentSlot.HEAD, CloverSlashArmorItems.HELMET.get()),
                        new ArmorPiece(EquipmentSlot.CHEST, CloverSlashArmorItems.CHESTPLATE.get()),
                        new ArmorPiece(EquipmentSlot.LEGS, CloverSlashArmorItems.LEGGINGS.get()));
                // The Slash hands begin only when the toggle actually activated the Slash armor.
                if (activeTransformation(serverPlayer) == transformation) {
                    CloverSlashArmorHands.begin(serverPlayer);
                }
            } else if (transformation == 0) {
                toggleTransformationArmor(
                        serverPlayer,
                        transformation,
                        false,
                        animatedBlackForm,
                        new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.BLACK_FORM_HELMET.get()),
                        new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.BLACK_FORM_CHESTPLATE.get()));
            } else if (transformation == 1) {
                toggleTransformationArmor(serverPlayer, transformation,
                        new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.BERSERK_FORM_HELMET.get()),
                        new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.BERSERK_FORM_CHESTPLATE.get()),
                        new ArmorPiece(EquipmentSlot.LEGS, IxnetixModItems.BERSERK_FORM_LEGGINGS.get()));
            } else if (transformation == 2 || transformation == 3) {
                toggleTransformationArmor(serverPlayer, transformation,
                        new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get()),
                        new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get()),
                        new ArmorPiece(EquipmentSlot.LEGS, IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get()));
            } else if (transformation == 4 || transformation == 6) {
                toggleEffectTransformation(serverPlayer, transformation);
            } else {
                // Any id not matched by the branches above is reported as not ready and nothing
                // changes.
                serverPlayer.displayClientMessage(
                        Component.literal(CloverTransformationData.transformationName(transformation) + " is not ready yet"),
                        true);
            }
        }
    }

    /**
     * Checks whether Kikongan may start, optionally telling the player why not.
     */
    public static boolean canActivateYamiDemonForm(ServerPlayer player, boolean announceFailure) {
        // Checks run in order and the first failure decides: a null player or active Hellfire (no
        // message), then the Elf reincarnation check given the announce flag, Anti-Magic
        // ownership, any active form unless in creative, and finally the cooldown stored under id
        // 5.
        if (player == null || CloverHellfireData.active(player)) return false;
        if (CloverElfReincarnation.occupiesTransformationSlot(player, announceFailure)) {
            return false;
        }
        if (CloverAntiMagicTree.owns(player)) {
            if (announceFailure) {
                player.displayClientMessage(
                        Component.literal("Anti-Magic users cannot use Kikongan."), true);
            }
            return false;
        }
        int activeTransformation = activeTransformation(player);
        if (activeTransformation >= 0 && !player.getAbilities().instabuild) {
            if (announceFailure) {
                player.displayClientMessage(Component.literal(
                        "Turn off " + CloverTransformationData.transformationName(activeTransformation)
                                + " before using Kikongan"), true);
            }
            return false;
        }
        int remainingCooldown = remainingCooldownTicks(player, 5);
        if (remainingCooldown > 0) {
            if (announceFailure) {
                player.displayClientMessage(Component.literal(
                        "Kikongan cooldown: " + CloverMagicData.format(remainingCooldown)), true);
            }
            return false;
        }
        return true;
    }

    /**
     * Activates Kikongan. Returns false when the form guard rejected activation.
     */
    public static boolean activateYamiDemonForm(ServerPlayer player) {
        // Clears all transformation armor and Kikongan rage before equipping the id 5 helmet and
        // chestplate, so rage from an earlier run does not carry over. The helmet and chestplate
        // are tagged with id 5 and the current tick, which is what expiry later reads.
        if (!canActivateYamiDemonForm(player, true)) return false;
        removeAllTransformationArmor(player);
        CloverTransformationStats.clearKikonganRage(player);
        equipTransformationArmor(
                player, 5,
                new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.YAMI_DEMON_FORM_HELMET.get()),
                new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get()));
        applyTransformationActivationEffects(player);
        player.displayClientMessage(
                Component.literal("Transformation: Yami Demon Form"), true);
        updateDevilUnionFlight(player);
        syncCooldowns(player);
        syncSwordVisual(player);
        return true;
    }

    /**
     * Liebe union forms first need a bond of at least 50 percent for id 3, or 25 percent for the
     * others, unless in creative; a bond of 30 passes id 2 but not id 3. Spirit dives then need a
     * living, non-spectator player with dive access. Other ids must be in range, have their
     * required magic type in the player's unlocked mask, and have been discovered.
     */
    private static boolean isUnlocked(ServerPlayer player, int transformation) {
        if (player != null && !player.isCreative()
                && CloverLiebeBond.union(transformation)
                && CloverLiebeBond.percent(player) < (transformation == 3 ? 50 : 25)) {
            return false;
        }
        if (CloverTransformationData.isSpiritDive(transformation)) {
            return player != null && player.isAlive() && !player.isSpectator()
                    && CloverSpiritDiveAccess.unlocked(player, transformation);
        }
        return player != null
                && transformation >= 0
                && transformation < CloverTransformationData.transformationCount()
                && CloverMagicData.isUnlocked(
                        CloverMagicServerHandler.getUnlockedMagicMask(player),
                        CloverTransformationData.requiredMagicType(transformation))
                && CloverTransformationDiscoveryData.isUnlocked(player, transformation);
    }

    /**
     * Grants Black Form without cooldown or mana through the ritualChestOnly path, which sets
     * QUEEN_TRIAL and starts the queen awakening. It refuses while dead, spectating, in another
     * form or already awakening, so the toggle can only take its activation path. The result
     * reports whether Black Form ended up active.
     */
    public static boolean awakenBlackForm(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()
                || activeTransformation(player) >= 0
                || CloverHellfireData.active(player)
                || CloverMermaidHandler.active(player)
                || CloverValkyrieHandler.active(player)
                || CloverBlackFormAwakening.active(player)) {
            return false;
        }

        toggleTransformationArmor(player, 0,
                true,
                false,
                new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.BLACK_FORM_HELMET.get()),
                new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.BLACK_FORM_CHESTPLATE.get()));
        return activeTransformation(player) == 0;
    }

    /**
     * Plain armor toggle, paid for and cooldown-checked, without the free or animated Black Form
     * options.
     */
    private static void toggleTransformationArmor(ServerPlayer player, int transformation,
                                                  ArmorPiece... pieces) {
        toggleTransformationArmor(player, transformation, false, false, pieces);
    }

    /**
     * Toggles an armor form. If that form is active and any of its pieces is worn, the form is
     * switched off and put on cooldown; if none is worn, the call falls through to the activation
     * path and equips the pieces again. A different active form blocks unless in creative, where
     * it is replaced. ritualChestOnly skips the cooldown and mana checks and marks the free queen
     * form.
     */
    private static void toggleTransformationArmor(ServerPlayer player, int transformation,
                                                  boolean ritualChestOnly,
                                                  boolean animatedBlackForm,
                                                  ArmorPiece... pieces) {
        String name = CloverTransformationData.transformationName(transformation);
        int active = activeTransformation(player);
        if (active == transformation && isAnyEquipped(player, pieces)) {
            removeTransformationArmor(player, transformation);
            clearTransformationRegeneration(player);
            // The cooldown starts at switch-off, so it counts from the moment the form ended.
            startCooldown(player, transformation);
            player.containerMenu.broadcastChanges();
            player.displayClientMessage(Component.literal("Transformation: " + name + " Off"), true);
            updateDevilUnionFlight(player);
            syncCooldowns(player);
            syncSwordVisual(player);
            return;
        }
        if (active >= 0 && active != transformation && !player.getAbilities().instabuild) {
            player.displayClientMessage(Component.literal(
                    "Turn off " + CloverTransformationData.transformationName(active)
                            + " before using " + name), true);
            return;
        }
        int remaining = remainingCooldownTicks(player, transformation);
        boolean freeQueenForm = ritualChestOnly;
        if (!freeQueenForm && remaining > 0) {
            player.displayClientMessage(Component.literal(name + " cooldown: "
                    + CloverMagicData.format(remaining)), true);
            return;
        }
        // Forms without an Anti-Magic cost activate for free.
        int activationCost = CloverTransformationData.antiMagicCost(transformation) == 0 ? 0 :
                CloverProgressionData.spellManaCost(player,
                CloverTransformationData.antiMagicCost(transformation));
        // A failed spend returns before any armor is touched, leaving the current state as it was.
        if (!freeQueenForm
                && !CloverMagicServerHandler.trySpendMana(player, activationCost, name)) {
            return;
        }
        // Any form still active is put on cooldown, and every transformation set is cleared before
        // equipping, so the new pieces never sit next to pieces of another form.
        if (active >= 0) startCooldown(player, active);
        removeAllTransformationArmor(player);
        equipTransformationArmor(player, transformation, pieces);
        // The free form sets QUEEN_TRIAL after equipping, because removeAllTransformationArmor
        // above clears that flag.
        if (freeQueenForm) {
            player.getPersistentData().putBoolean(QUEEN_TRIAL, true);
            CloverBlackFormAwakening.beginQueen(player);
        } else if (transformation == 0) {
            CloverBlackFormAwakening.begin(player, animatedBlackForm);
        }
        // The Devil Arm id also consumes the arm and pushes magic state to the client.
        if (transformation == 10) {
            net.ixnetix.ritual.LiebeContract.consumeArm(player);
            CloverMagicServerHandler.syncState(player);
        }
        applyTransformationActivationEffects(player);
        // Dropping the buffer starts the new form's resource drain from zero.
        player.getPersistentData().remove(TRANSFORMATION_DRAIN_BUFFER_KEY);
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.literal("Transformation: " + name), true);
        updateDevilUnionFlight(player);
        syncCooldowns(player);
        syncSwordVisual(player);
    }

    /**
     * Toggle for forms without an armor set, reached for ids 4, 6, 10 and 14. If the form is
     * active it is switched off through endTransformation. Otherwise it goes through the same
     * creative-only switch, cooldown and mana checks as the armor toggle, then writes the id plus
     * one and the current game time to persistent data.
     */
    private static void toggleEffectTransformation(ServerPlayer player, int transformation) {
        String name = CloverTransformationData.transformationName(transformation);
        int active = activeTransformation(player);
        if (active == transformation) {
            endTransformation(player, transformation, " Off", false);
            return;
        }
        if (active >= 0 && !player.getAbilities().instabuild) {
            player.displayClientMessage(Component.literal(
                    "Turn off " + CloverTransformationData.transformationName(active)
                            + " before using " + name), true);
            return;
        }
        int remaining = remainingCooldownTicks(player, transformation);
        if (remaining > 0) {
            player.displayClientMessage(Component.literal(name + " cooldown: "
                    + CloverMagicData.format(remaining)), true);
            return;
        }

        int activationCost = CloverProgressionData.spellManaCost(
                player, CloverTransformationData.antiMagicCost(transformation));
        // Mana is spent before anything is written, so a failed spend leaves the previous form
        // untouched.
        if (!CloverMagicServerHandler.trySpendMana(player, activationCost, name)) {
            return;
        }
        if (active >= 0) startCooldown(player, active);
        removeAllTransformationArmor(player);
        CompoundTag nbt = player.getPersistentData();
        nbt.putInt("ixnetix_active_transformation", transformation + 1);
        // This start tick is what transformationEquipTick returns for ids 15, 14, 4 and 10 when
        // expiry is checked.
        nbt.putLong("ixnetix_effect_transformation_start_tick",
                player.serverLevel().getGameTime());
        nbt.remove(TRANSFORMATION_DRAIN_BUFFER_KEY);
        if (transformation == 10) {
            net.ixnetix.ritual.LiebeContract.consumeArm(player);
            CloverMagicServerHandler.syncState(player);
        }
        applyTransformationActivationEffects(player);
        player.displayClientMessage(Component.literal("Transformation: " + name), true);
        // Id 4 turns on the Battle Fiend visual for viewers; id 6 starts the Hellfire state.
        if (transformation == 4) {
            CloverKeraunosServerHandler.setBattleFiendVisual(player, true);
        } else if (transformation == 6) {
            net.ixnetix.network.CloverHellfireServerHandler.begin(player);
        }
        syncCooldowns(player);
    }

    /**
     * Ends the active form once its duration has passed; nothing is checked during a Black Form
     * awakening. Duration comes from mastery value 4, scaled by the Liebe multiplier and rounded.
     * For example, an equip tick of 1000 with 1200 ticks times 1.5 ends the form at game time
     * 2800. A missing start tick or a non-positive duration means the form does not expire here.
     * The form ends with crash set, so an expired Kikongan gets its debuffs.
     */
    private static void expireTransformationIfNeeded(ServerPlayer player) {
        if (CloverBlackFormAwakening.active(player)) return;
        int transformation = activeTransformation(player);
        if (transformation < 0) return;

        long equipTick = transformationEquipTick(player, transformation);
        int duration = CloverTransformationData.durationTicks(
                transformation, CloverProgressionData.masteryValue(player, 4));
        duration = (int) Math.round(duration * CloverLiebeBond.durationMultiplier(
                player, transformation));
        if ((equipTick <= 0L || duration <= 0
                || player.serverLevel().getGameTime() - equipTick < duration)) {
            return;
        }

        endTransformation(player, transformation, " expired", true);
    }

    /**
     * Charges the active form's per-second cost spread over ticks. Each tick adds a twentieth of
     * the rate to the buffered fraction and spends only its whole part. At 3 per second the buffer
     * grows by 0.15, so the seventh tick reaches 1.05, spends 1 and keeps 0.05. Valkyrie, Mermaid
     * and an awakening are skipped; creative or no form clears the buffer.
     */
    private static void drainActiveTransformation(ServerPlayer player) {
        if (CloverBlackFormAwakening.active(player)) return;
        if (CloverValkyrieHandler.active(player) || CloverMermaidHandler.active(player)) {
            return;
        }
        int transformation = activeTransformation(player);
        if (transformation < 0 || player.getAbilities().instabuild) {
            player.getPersistentData().remove(TRANSFORMATION_DRAIN_BUFFER_KEY);
            return;
        }

        double perSecond = transformationDrainPerSecond(player, transformation);
        if (perSecond <= 0) return;

        CompoundTag nbt = player.getPersistentData();
        double buffered = nbt.getDouble(TRANSFORMATION_DRAIN_BUFFER_KEY)
                + perSecond / 20.0D;
        int spend = (int) Math.floor(buffered);
        if (spend <= 0) {
            nbt.putDouble(TRANSFORMATION_DRAIN_BUFFER_KEY, buffered);
            return;
        }
        nbt.putDouble(TRANSFORMATION_DRAIN_BUFFER_KEY, buffered - spend);
        // The form ends when the drain fails, and Hellfire (id 6) also ends once current mana
        // reaches zero even after a successful drain.
        if (!CloverMagicServerHandler.tryDrainTransformationResource(player, spend)
                || (transformation == 6
                && CloverMagicServerHandler.getCurrentMana(player) <= 0)) {
            endTransformation(player, transformation, " ended: no "
                    + CloverTransformationData.resourceName(transformation), true);
        }
    }

    /**
     * Drains one second of the form's resource, carrying fractional amounts
     * across calls. Returns false when the resource ran out.
     */
    public static boolean drainNoelleSecond(ServerPlayer player, int transformation) {
        // Each call charges one full second of the rate. Creative or a zero rate always succeeds,
        // and zero current mana fails before the buffer is touched. The small epsilon keeps
        // floating-point error from losing a whole unit. At 2.5 per second the first call spends 2
        // and keeps 0.5; the second reaches 3.0 and spends 3.
        if (player.getAbilities().instabuild) return true;
        double perSecond = transformationDrainPerSecond(player, transformation);
        if (perSecond <= 0) return true;
        if (CloverMagicServerHandler.getCurrentMana(player) <= 0) return false;
        CompoundTag persistent = player.getPersistentData();
        double buffered = persistent.getDouble("ixnetix_noelle_drain_buffer") + perSecond;
        int spend = (int) Math.floor(buffered + 1.0E-9D);
        // Clamped at zero so the epsilon can never leave a tiny negative remainder.
        persistent.putDouble("ixnetix_noelle_drain_buffer", Math.max(0.0D, buffered - spend));
        return spend == 0 || CloverMagicServerHandler.tryDrainTransformationResource(player, spend);
    }

    /**
     * The free queen Black Form costs nothing. Otherwise the stat's base drain is scaled by the
     * progression multiplier. Because && binds before ||, ids 0 to 3 and id 10 then take the Liebe
     * drain multiplier, and 0.85 with tree node 26: a base of 10 at multiplier 1.2 gives 12, or
     * 10.2 with the node. All other ids convert the base through manaDrainCost.
     */
    public static double transformationDrainPerSecond(
            ServerPlayer player, int transformation) {
        if (transformation == 0
                && player.getPersistentData().getBoolean(QUEEN_TRIAL)) return 0.0D;
        double multiplier = CloverProgressionData.transformationDrainMultiplier(player);
        double baseDrain = CloverTransformationStats.forTransformation(transformation, player)
                .resourceDrainPerSecond() * multiplier;
        // Anti-Magic forms scale with the Liebe bond and tree node 26; others pay mana.
        boolean antiMagicUnion = transformation >= 0
                && transformation <= 3
                || transformation == 10;
        return antiMagicUnion
                ? baseDrain * CloverLiebeBond.drainMultiplier(player, transformation)
                * (CloverAntiMagicTree.unlocked(player, 26) ? 0.85D : 1.0D)
                : CloverMagicServerHandler.manaDrainCost(player, baseDrain);
    }

    /**
     * Shut-down path for the forms. Ids 15, 9 and 8 are handed wholly to their own handlers. For
     * the rest, armor and active state are removed, regeneration is cleared, the cooldown started
     * and the drain buffer dropped. Then id-specific cleanup runs and the client is told, with
     * suffix appended to the form name. crash marks a forced end and, among these forms, only
     * affects Kikongan.
     */
    public static void endTransformation(ServerPlayer player, int transformation, String suffix,
                                         boolean crash) {
        if (transformation == 15) { CloverSilverGuardian.stop(player); return; }
        if (transformation == 9) { CloverMermaidHandler.stop(player); return; }
        if (transformation == 8) { CloverValkyrieHandler.stop(player); return; }
        if (CloverTransformationData.isSpiritDive(transformation)) {
            CloverSpiritStormServerHandler.stop(player);
        }
        // Read before the Hellfire state is cleared below, because the burn-out decision depends
        // on it.
        boolean burnout = transformation == 6
                && net.ixnetix.transformation.CloverHellfireData.doomed(player);
        removeTransformationArmor(player, transformation);
        clearTransformationRegeneration(player);
        startCooldown(player, transformation);
        player.getPersistentData().remove(TRANSFORMATION_DRAIN_BUFFER_KEY);
        if (transformation == 5) {
            CloverTransformationStats.clearKikonganRage(player);
            if (crash && !player.getAbilities().instabuild) {
                player.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, 20 * 20, 0, false, true, true));
                player.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 20 * 20, 0, false, true, true));
            }
            refreshKikonganItemCooldown(player);
        }
        if (transformation == 6) {
            player.getPersistentData().remove("ixnetix_effect_transformation_start_tick");
            CloverHellfireServerHandler.clear(player);
            if (burnout) net.ixnetix.network.CloverHellfireServerHandler.burnOut(player);
        }
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.literal(
                "Transformation: " + CloverTransformationData.transformationName(transformation) + suffix), true);
        updateDevilUnionFlight(player);
        syncCooldowns(player);
        syncSwordVisual(player);
        // Push the magic state right away once a spirit dive has ended.
        if (CloverTransformationData.isSpiritDive(transformation)) {
            CloverMagicServerHandler.syncState(player);
        }
    }

    /**
     * Called after the new form's id has been stored, because maintainTransformationRegeneration
     * reads the active id to choose the amplifier.
     */
    private static void applyTransformationActivationEffects(ServerPlayer player) {
        // Instant healing on activation, then the maintained regeneration below.
        player.addEffect(new MobEffectInstance(
                MobEffects.HEAL, 1, 0, false, true, true));
        maintainTransformationRegeneration(player);
    }

    /**
     * Devil Union keeps Regeneration I and Kikongan Regeneration II, while
     * Hellfire Incarnate scales with its meter. The short effect is refreshed
     * each tick only while one of these forms is active.
     */
    private static void maintainTransformationRegeneration(ServerPlayer player) {
        // An amplifier of -1 means no maintained regeneration; Hellfire takes its amplifier from
        // the current meter on every call.
        int requiredAmplifier = switch (activeTransformation(player)) {
            case 2, 3 -> 0;     // Regeneration I.
            case 5 -> 1;        // Regeneration II.
            case 6 -> CloverHellfireData.regenerationAmplifier(
                    CloverHellfireData.meter(player));
            default -> -1;
        };
        CompoundTag tag = player.getPersistentData();
        // The key stores the amplifier plus one, so Kikongan's Regeneration II (amplifier 1) is
        // stored as 2, and a stored 1 means Regeneration I.
        int maintainedAmplifier = tag.getInt(FORM_REGENERATION_AMPLIFIER_KEY) - 1;
        if (tag.contains(FORM_REGENERATION_AMPLIFIER_KEY)
                && maintainedAmplifier != requiredAmplifier) {
            // The form changed: drop the regeneration applied for the previous one.
            clearTransformationRegeneration(player);
        }
        if (requiredAmplifier < 0) return;

        // Keep a stronger Regeneration effect; refresh a weaker one or one
        // with less than a second left.
        MobEffectInstance current = player.getEffect(MobEffects.REGENERATION);
        if (current != null && current.getAmplifier() > requiredAmplifier) return;
        // With 40-tick effects renewed once fewer than 20 ticks remain, a running form reapplies
        // the effect about every 21 ticks.
        if (current == null
                || current.getAmplifier() < requiredAmplifier
                || current.getDuration() < 20) {
            // Particles are hidden while Hellfire Incarnate is active.
            player.addEffect(new MobEffectInstance(
                    MobEffects.REGENERATION, FORM_REGENERATION_REFRESH_TICKS,
                    requiredAmplifier, false, !CloverHellfireData.active(player), true));
            // Recorded only when an effect is applied, so clearTransformationRegeneration knows
            // which amplifier belongs to this mechanism.
            tag.putInt(FORM_REGENERATION_AMPLIFIER_KEY, requiredAmplifier + 1);
        }
    }

    /**
     * Removes the regeneration only while it still matches the stored amplifier and has at most 40
     * ticks left, so a longer or different regeneration from elsewhere survives. The key is
     * dropped in every case once it was present.
     */
    private static void clearTransformationRegeneration(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.contains(FORM_REGENERATION_AMPLIFIER_KEY)) return;
        int maintainedAmplifier = tag.getInt(FORM_REGENERATION_AMPLIFIER_KEY) - 1;
        MobEffectInstance current = player.getEffect(MobEffects.REGENERATION);
        // Remove only the short effect this mechanism applied.
        if (current != null && current.getAmplifier() == maintainedAmplifier
                && current.getDuration() <= FORM_REGENERATION_REFRESH_TICKS) {
            player.removeEffect(MobEffects.REGENERATION);
        }
        tag.remove(FORM_REGENERATION_AMPLIFIER_KEY);
    }

    /**
     * Removes every stored cooldown key, the shared spirit dive key included, plus the Valkyrie
     * and Mermaid keys and the Kikongan item cooldown, then syncs; a null player does nothing.
     */
    public static void resetCooldowns(ServerPlayer player) {
        if (player == null) {
            return;
        }

        for (int transformationId = 0; transformationId < CloverTransformationData.transformationCount();
             transformationId++) {
            player.getPersistentData().remove(cooldownKey(transformationId));
        }

        player.getPersistentData().remove(cooldownKey(5));
        player.getPersistentData().remove("ixnetix_valkyrie_cooldown");
        player.getPersistentData().remove("ixnetix_mermaid_cooldown");
        player.getCooldowns().removeCooldown(IxnetixModItems.KIKONGAN.get());
        syncCooldowns(player);
    }

    /**
     * Stores the end tick as the current game time plus the configured length; at time 5000 with
     * 600 configured, 5600 is stored. Creative writes nothing, and a zero length leaves any
     * existing key as it is, but both still sync.
     */
    private static void startCooldown(ServerPlayer player, int transformation) {
        if (player == null || player.getAbilities().instabuild) return;
        int cooldown = CloverTransformationData.cooldownTicks(transformation);
        if (cooldown > 0) {
            player.getPersistentData().putLong(
                    cooldownKey(transformation), player.serverLevel().getGameTime() + cooldown);
        }
        syncCooldowns(player);
    }

    /** Returns the remaining cooldown ticks, or 0 when none is running or in creative. */
    public static int remainingCooldownTicks(ServerPlayer player, int transformation) {
        if (player == null || player.getAbilities().instabuild) return 0;
        // Reading has side effects: an expired key is removed, and an end further away than the
        // configured length is rewritten. For example, 1000 ticks left with 600 configured returns
        // 600 and stores now plus 600.
        long remaining = player.getPersistentData().getLong(cooldownKey(transformation))
                - player.serverLevel().getGameTime();
        if (remaining <= 0) {
            player.getPersistentData().remove(cooldownKey(transformation));
            return 0;
        }

        // Clamp stored cooldowns to the configured maximum.
        int configured = CloverTransformationData.cooldownTicks(transformation);
        if (remaining > configured) {
            remaining = configured;
            player.getPersistentData().putLong(
                    cooldownKey(transformation), player.serverLevel().getGameTime() + configured);
        }

        return (int) remaining;
    }

    private static String cooldownKey(int transformation) {
        // All spirit dives share one cooldown.
        if (CloverTransformationData.isSpiritDive(transformation)) {
            transformation = 7;
        }
        return TRANSFORMATION_COOLDOWN_PREFIX + transformation;
    }

    /**
     * Sends remaining ticks in the fixed order the payload takes: ids 0 to 4, 6 and 7, then the
     * Valkyrie and Mermaid cooldowns, the active id, Kikongan rage, id 11 and the Silver Guardian
     * cooldown. Id 5 is not in the payload; refreshKikonganItemCooldown mirrors it onto the item
     * instead.
     */
    private static void syncCooldowns(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new CloverTransformationCooldownSyncPayload(
                remainingCooldownTicks(player, 0),
                remainingCooldownTicks(player, 1),
                remainingCooldownTicks(player, 2),
                remainingCooldownTicks(player, 3),
                remainingCooldownTicks(player, 4),
                remainingCooldownTicks(player, 6),
                remainingCooldownTicks(player, 7),
                CloverValkyrieHandler.cooldown(player),
                CloverMermaidHandler.cooldown(player),
                activeTransformation(player),
                CloverTransformationStats.kikonganRage(player),
                remainingCooldownTicks(player, 11),
                CloverSilverGuardian.cooldown(player)));
    }

    /**
     * Public entry for other classes to push the cooldown payload; a null player is ignored.
     */
    public static void syncTransformationState(ServerPlayer player) {
        if (player != null) {
            syncCooldowns(player);
        }
    }

    /**
     * Puts the remaining id 5 cooldown on the Kikongan item, so the item's own cooldown shows and
     * enforces it; nothing happens when none is running.
     */
    private static void refreshKikonganItemCooldown(ServerPlayer player) {
        int cooldown = remainingCooldownTicks(player, 5);
        if (cooldown > 0) {
            player.getCooldowns().addCooldown(IxnetixModItems.KIKONGAN.get(), cooldown);
        }
    }

    /**
     * Grants mayfly while any listed flight source is active and withdraws it only when this class
     * granted it. A saved previous fly speed is restored and removed first. In creative or
     * spectator the ownership flag is dropped and abilities are left alone. If mayfly was already
     * on from elsewhere, the flag is not set, so that flight is never revoked here.
     */
    public static void updateDevilUnionFlight(ServerPlayer player) {
        CompoundTag nbt = player.getPersistentData();
        boolean bypassMode = player.getAbilities().instabuild || player.isSpectator();
        // Black Form and Berserk armor count as flight sources alongside Devil Union armor.
        boolean usesEmergencyTakeoff = hasBlackFormArmor(player) || hasBerserkArmor(player);
        if (nbt.contains("black_form_previous_fly_speed")) {
            player.getAbilities().setFlyingSpeed(nbt.getFloat("black_form_previous_fly_speed"));
            nbt.remove("black_form_previous_fly_speed");
            player.onUpdateAbilities();
        }

        if (!(CloverTwinUnion.active(player)
                || net.ixnetix.magic.CloverPhoenixWings.active(player)
                || usesEmergencyTakeoff
                || hasDevilUnionArmor(player)
                || CloverSpiritDiveAccess.active(player)
                || net.ixnetix.network.CloverValkyrieHandler.active(player)
                || net.ixnetix.network.CloverMermaidHandler.active(player)
                || activeTransformation(player) == 14
                || CloverNachtDevilHandler.flightActive(player)
                || net.ixnetix.network.CloverGravityHandler.flightActive(player))) {
            // No source is active: only flight this class granted is withdrawn, and a survival
            // player is also stopped from flying at once.
            if (!nbt.getBoolean(DEVIL_UNION_GRANTED_FLIGHT_KEY)) {
                return;
            }
            nbt.remove(DEVIL_UNION_GRANTED_FLIGHT_KEY);
            if (!bypassMode) {
                player.getAbilities().flying = false;
                player.getAbilities().mayfly = false;
                player.onUpdateAbilities();
            }
            return;
        }

        if (bypassMode) {
            nbt.remove(DEVIL_UNION_GRANTED_FLIGHT_KEY);
            return;
        }

        if (!player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            nbt.putBoolean(DEVIL_UNION_GRANTED_FLIGHT_KEY, true);
            player.onUpdateAbilities();
        } else if (nbt.getBoolean(DEVIL_UNION_GRANTED_FLIGHT_KEY)) {
            // Keep resyncing the abilities while this handler owns the flight grant.
            player.onUpdateAbilities();
        }
    }

    /**
     * Every read of the active form goes through CloverTransformationStats, while writes in this
     * class store the id plus one under ixnetix_active_transformation.
     */
    private static int activeTransformation(Player player) {
        return CloverTransformationStats.activeTransformation(player);
    }

    /** Returns the active transformation id, or -1 without a player. */
    public static int activeTransformationId(Player player) {
        return player == null ? -1 : activeTransformation(player);
    }

    /**
     * Start tick used for expiry. Ids 15, 14, 4 and 10 read the shared player-data start tick.
     * Other forms take the first positive equip tick tagged on a worn head, chest or legs piece of
     * that form. 0 is returned when none is found, which expireTransformationIfNeeded treats as
     * never expiring.
     */
    private static long transformationEquipTick(Player player, int transformation) {
        if (transformation == 15 || transformation == 14 || transformation == 4 || transformation == 10) { // effect-only
            // These forms have no tagged armor stack; their start tick lives in player data.
            return player.getPersistentData().getLong("ixnetix_effect_transformation_start_tick");
        }
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS};
        for (EquipmentSlot slot : slots) {
            ItemStack stack = player.getItemBySlot(slot);
            if (isTransformationPiece(stack, transformation)) {
                // copyTag works on a copy, so reading the tag leaves the stack unchanged.
                CompoundTag nbtData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                long equipTime = nbtData.getLong("ixnetix_black_form_equip_tick");

                if (equipTime > 0L) {
                    return equipTime;
                }
            }
        }

        return 0L;
    }

    /**
     * Removes only the given form's pieces and side state, then clears QUEEN_TRIAL and the active
     * id on every call. Spirit dive items and the Devil Arm are removed from their armor slots
     * only, Slash armor from across the inventory. Id 14 clears the Valkyrie spear, id 4 drops its
     * start tick and Battle Fiend visual, and id 10 pushes magic state after the active id is
     * gone.
     */
    private static void removeTransformationArmor(ServerPlayer player, int targetTransformation) {
        if (targetTransformation == 14) {
            CloverValkyrieSpearServerHandler.clear(player);
        }
        player.getPersistentData().remove(QUEEN_TRIAL);
        if (targetTransformation == 10) {  // DevilArm removal
            removeArmor(player, new ArmorPiece(EquipmentSlot.CHEST, CloverDevilArmItems.DEVIL_ARM.get()));
        }
        if (CloverTransformationData.isSpiritDive(targetTransformation)) {
            removeArmor(player,
                    new ArmorPiece(EquipmentSlot.HEAD, CloverSpiritDiveItems.HELMET.get()),
                    new ArmorPiece(EquipmentSlot.CHEST, CloverSpiritDiveItems.CHESTPLATE.get()));
        }
        if (targetTransformation == 11) {
            clearSlashArmor(player);
        }
        if (targetTransformation == 0) {
            removeArmor(
                    player,
                    new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.BLACK_FORM_HELMET.get()),
                    new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.BLACK_FORM_CHESTPLATE.get()));
        } else if (targetTransformation == 1) {
            removeArmor(player,
                    new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.BERSERK_FORM_HELMET.get()),
                    new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.BERSERK_FORM_CHESTPLATE.get()),
                    new ArmorPiece(EquipmentSlot.LEGS, IxnetixModItems.BERSERK_FORM_LEGGINGS.get()));
        } else if (targetTransformation == 2 || targetTransformation == 3) {
            removeArmor(player,
                    new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get()),
                    new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get()),
                    new ArmorPiece(EquipmentSlot.LEGS, IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get()));
        } else if (targetTransformation == 5) {
            removeArmor(player,
                    new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.YAMI_DEMON_FORM_HELMET.get()),
                    new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get()));
        }
        if (targetTransformation == 4) {
            player.getPersistentData().remove(
                    "ixnetix_effect_transformation_start_tick");
            CloverKeraunosServerHandler.setBattleFiendVisual(player, false);
        }
        player.getPersistentData().remove("ixnetix_active_transformation");

        if (targetTransformation == 10) {
            CloverMagicServerHandler.syncState(player);
        }
    }

    /**
     * Ids 2 and 3 share the same three Devil Union items, so each tick the worn pieces are
     * retagged with the active id. hasActiveTrueDevilUnion reads that tag, which lets the client
     * tell the two forms apart. A stack is rewritten only when its tag differs.
     */
    private static void ensureTransformationArmorIdentity(ServerPlayer player) {
        int transformation = activeTransformation(player);
        if (transformation != 2 && transformation != 3) return;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get())
                    || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get())
                    || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get())) {
                CompoundTag nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                if (nbt.getInt("ixnetix_transformation_id") != transformation) {
                    nbt.putInt("ixnetix_transformation_id", transformation);
                    CustomData.set(DataComponents.CUSTOM_DATA, stack, nbt);
                }
            }
        }
    }

    /**
     * Any Valkyrie Dress or Slash armor item counts regardless of tags, and empty stacks never do.
     * The id list covers each remaining set once: 7 stands for every spirit dive item, and 2 for
     * the Devil Union items shared with 3.
     */
    public static boolean isTransformationArmor(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        if (stack.getItem() instanceof ValkyrieDressArmorItem || stack.getItem() instanceof SlashArmorItem) return true;
        int[] transformations = {10, 7, 0, 1, 2, 5};

        for (int transformation : transformations) {
            if (isTransformationPiece(stack, transformation)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by item only, not by the tagged id, so a Devil Union piece matches both 2 and 3, and
     * a dive piece matches 7, 12 and 13.
     */
    private static boolean isTransformationPiece(ItemStack stack, int transformation) {
        return switch (transformation) {
            case 0 -> stack.is(IxnetixModItems.BLACK_FORM_HELMET.get()) || stack.is(IxnetixModItems.BLACK_FORM_CHESTPLATE.get());
            case 1 -> stack.is(IxnetixModItems.BERSERK_FORM_HELMET.get()) || stack.is(IxnetixModItems.BERSERK_FORM_CHESTPLATE.get()) || stack.is(IxnetixModItems.BERSERK_FORM_LEGGINGS.get());
            case 2, 3 -> stack.is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get()) || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get()) || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
            case 5 -> stack.is(IxnetixModItems.YAMI_DEMON_FORM_HELMET.get()) || stack.is(IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get());
            case 7, 12, 13 -> stack.is(CloverSpiritDiveItems.HELMET.get())
                     || stack.is(CloverSpiritDiveItems.CHESTPLATE.get());
            case 10 -> stack.is(CloverDevilArmItems.DEVIL_ARM.get());
            case 11 -> stack.getItem() instanceof SlashArmorItem;
            default -> false;
        };
    }

    /**
     * Any single worn piece is enough; this and the Berserk check feed the flight sources.
     */
    private static boolean hasBlackFormArmor(net.minecraft.world.entity.player.Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.BLACK_FORM_HELMET.get())
                || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.BLACK_FORM_CHESTPLATE.get());
    }

    private static boolean hasBerserkArmor(net.minecraft.world.entity.player.Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.BERSERK_FORM_HELMET.get())
                || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.BERSERK_FORM_CHESTPLATE.get())
                || player.getItemBySlot(EquipmentSlot.LEGS).is(IxnetixModItems.BERSERK_FORM_LEGGINGS.get());
    }

    /**
     * True while any Devil Union piece is worn, whether the form is id 2 or id 3.
     */
    public static boolean hasActiveUnion(net.minecraft.world.entity.player.Player player) {
        return player != null && hasDevilUnionArmor(player);
    }

    /**
     * True when a worn Devil Union piece is tagged with transformation 3, or,
     * on the server, when transformation 3 is active.
     */
    public static boolean hasActiveTrueDevilUnion(net.minecraft.world.entity.player.Player player) {
        if (player == null || !hasDevilUnionArmor(player)) {
            return false;
        }
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get())
                    || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get())
                    || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get())) {
                CompoundTag tag = stack.getOrDefault(
                        net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                        net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
                if (tag.getInt("ixnetix_transformation_id") == 3) {
                    return true;
                }
            }
        }
        // For untagged pieces, the server falls back on the active id, while the client has only
        // the tag to go on.
        return !player.level().isClientSide() && activeTransformation(player) == 3;
    }

    private static boolean hasDevilUnionArmor(net.minecraft.world.entity.player.Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get())
                || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get())
                || player.getItemBySlot(EquipmentSlot.LEGS).is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
    }

    /**
     * Valkyrie Dress uses id 8 with the four-piece set.
     */
    public static void equipValkyrieArmor(ServerPlayer player) {
        equipNoelleArmor(player, 8);
    }

    /**
     * Equips all four Valkyrie items tagged with the given id and marks that id active;
     * clearValkyrieArmor later removes only stacks tagged 8 or 9. broadcastChanges pushes the slot
     * changes to the open menu.
     */
    public static void equipNoelleArmor(ServerPlayer player, int transformation) {
        equipTransformationArmor(player, transformation,
                new ArmorPiece(EquipmentSlot.HEAD, CloverValkyrieArmorItems.HELMET.get()),
                new ArmorPiece(EquipmentSlot.CHEST, CloverValkyrieArmorItems.CHESTPLATE.get()),
                new ArmorPiece(EquipmentSlot.LEGS, CloverValkyrieArmorItems.LEGGINGS.get()),
                new ArmorPiece(EquipmentSlot.FEET, CloverValkyrieArmorItems.BOOTS.get()));
        player.containerMenu.broadcastChanges();
    }

    /**
     * Scans the whole inventory container, armor and offhand slots included, removing Valkyrie
     * Dress items tagged 8 or 9; untagged copies stay.
     */
    public static void clearValkyrieArmor(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            int transformation = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag().getInt("ixnetix_transformation_id");
            if (stack.getItem() instanceof ValkyrieDressArmorItem
                    && (transformation == 8
                    || transformation == 9)) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * Each piece gets the same equip tick and the form id, and spirit dive pieces also get the
     * bound spirit's id when one exists. Every piece goes through equipOrStore, so displaced gear
     * is kept. The active id is then stored plus one, and a negative id clears it instead.
     */
    private static void equipTransformationArmor(ServerPlayer player, int transformation, ArmorPiece... pieces) {
        long equipTick = player.serverLevel().getGameTime();
        for (ArmorPiece piece : pieces) {
            ItemStack stack = transformationStack(piece.item(), equipTick, transformation);
            if (CloverTransformationData.isSpiritDive(transformation)) {
                // Tag the dive armor with the player's bound spirit.
                var spirit = CloverSpiritData.get(player.server).spirit(player.getUUID());
                if (spirit != null) {
                    CompoundTag nbt = stack.getOrDefault(DataComponents.CUSTOM_DATA,
                            CustomData.EMPTY).copyTag();
                    nbt.putString("ixnetix_dive_spirit", spirit.id());
                    CustomData.set(DataComponents.CUSTOM_DATA, stack, nbt);
                }
            }
            equipOrStore(player, piece.slot(), stack);
        }
        if (transformation >= 0) {
            player.getPersistentData().putInt("ixnetix_active_transformation", transformation + 1);
        } else {
            player.getPersistentData().remove("ixnetix_active_transformation");
        }
    }

    /**
     * True if any single piece sits in its slot; the armor toggle uses this to decide whether the
     * active form is switched off.
     */
    private static boolean isAnyEquipped(ServerPlayer player, ArmorPiece... pieces) {
        for (ArmorPiece piece : pieces) {
            if (player.getItemBySlot(piece.slot()).is(piece.item())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears a slot only when it holds that exact item, so unrelated gear in the slot stays.
     */
    private static void removeArmor(ServerPlayer player, ArmorPiece... pieces) {
        for (ArmorPiece piece : pieces) {
            if (player.getItemBySlot(piece.slot()).is(piece.item())) {
                player.setItemSlot(piece.slot(), ItemStack.EMPTY);
            }
        }
    }

    /** Removes every server-side transformation effect and restores item-backed state to rest. */
    public static void resetPlayer(ServerPlayer player) {
        // Hellfire is cleared first, then all armor, regeneration and cooldowns. Flight comes
        // last, so it sees no form left and withdraws any flight this class granted unless another
        // listed source is active.
        net.ixnetix.network.CloverHellfireServerHandler.clear(player);
        removeAllTransformationArmor(player);
        clearTransformationRegeneration(player);
        resetCooldowns(player);
        updateDevilUnionFlight(player);
    }

    /**
     * Slash armor in armor or offhand slots is removed whatever its tag; in the main inventory
     * only pieces tagged id 11 go, so untagged Slash items stay there. The hand state is cleared
     * afterwards.
     */
    private static void clearSlashArmor(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            var stack = player.getInventory().getItem(slot);
            // Slots from 36 up are armor and offhand.
            boolean slashTransformation = slot >= 36
                    || stack.getOrDefault(
                            DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                            .getInt("ixnetix_transformation_id")
                            == 11;
            if (stack.getItem() instanceof SlashArmorItem
                    && slashTransformation) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        CloverSlashArmorHands.clear(player);
    }

    /**
     * Clears every form's armor in one pass before an activation, along with QUEEN_TRIAL. The
     * Devil Arm and Battle Fiend checks read the active id, so that id and the effect start tick
     * are removed only at the end.
     */
    private static void removeAllTransformationArmor(ServerPlayer player) {
        player.getPersistentData().remove(QUEEN_TRIAL);
        clearSlashArmor(player);
        clearValkyrieArmor(player);
        if (activeTransformation(player) == 10) {
            removeArmor(player, new ArmorPiece(EquipmentSlot.CHEST, CloverDevilArmItems.DEVIL_ARM.get()));
        }
        removeArmor(player,
                new ArmorPiece(EquipmentSlot.HEAD, CloverSpiritDiveItems.HELMET.get()),
                new ArmorPiece(EquipmentSlot.CHEST, CloverSpiritDiveItems.CHESTPLATE.get()));

        if (activeTransformation(player) == 4) {
            CloverKeraunosServerHandler.setBattleFiendVisual(player, false);
        }

        removeArmor(
                player,
                new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.BLACK_FORM_HELMET.get()),
                new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.BLACK_FORM_CHESTPLATE.get()),
                new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.BERSERK_FORM_HELMET.get()),
                new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.BERSERK_FORM_CHESTPLATE.get()),
                new ArmorPiece(EquipmentSlot.LEGS, IxnetixModItems.BERSERK_FORM_LEGGINGS.get()),
                new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get()),
                new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get()),
                new ArmorPiece(EquipmentSlot.LEGS, IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get()),
                new ArmorPiece(EquipmentSlot.HEAD, IxnetixModItems.YAMI_DEMON_FORM_HELMET.get()),
                new ArmorPiece(EquipmentSlot.CHEST, IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get()));
        player.getPersistentData().remove("ixnetix_active_transformation");
        player.getPersistentData().remove("ixnetix_effect_transformation_start_tick");
    }

    /**
     * Re-sends the Battle Fiend visual according to whether id 4 is active.
     */
    private static void syncBattleFiendVisual(ServerPlayer player) {
        CloverKeraunosServerHandler.setBattleFiendVisual(
                player, activeTransformation(player) == 4);
    }

    /**
     * An identical stack is simply replaced. Otherwise a non-empty item already in the slot is
     * copied into the first free inventory slot, or dropped when the inventory is full, before the
     * new piece goes in, so worn gear is kept or dropped rather than overwritten.
     */
    private static void equipOrStore(ServerPlayer player, EquipmentSlot slot, ItemStack stack) {
        ItemStack existing = player.getItemBySlot(slot);
        if (ItemStack.isSameItemSameComponents(existing, stack)) {
            player.setItemSlot(slot, stack);
            return;
        }

        if (!existing.isEmpty()) {
            int emptySlot = player.getInventory().getFreeSlot();
            if (emptySlot >= 0) {
                player.getInventory().setItem(emptySlot, existing.copy());
            } else {
                player.drop(existing.copy(), false);
            }
        }

        player.setItemSlot(slot, stack);
    }

    /**
     * New stack tagged with the equip tick read by expiry and the id read by the tag checks.
     */
    private static ItemStack transformationStack(Item item, long equipTick, int transformation) {
        ItemStack stack = new ItemStack(item);
        CompoundTag nbtData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        nbtData.putLong("ixnetix_black_form_equip_tick", equipTick);
        nbtData.putInt("ixnetix_transformation_id", transformation);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, nbtData);
        return stack;
    }

    /**
     * Stores the state as the last one sent and sends it to the player and everyone tracking them.
     */
    private static void syncSwordVisual(ServerPlayer player) {
        int visualState = swordVisualState(player);
        player.getPersistentData().putInt(ASTA_SWORD_VISUAL_STATE_KEY, visualState);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new CloverAstaSwordVisualSyncPayload(player.getUUID(), visualState)
        );
    }

    /**
     * Sends one viewer the subject's current state, computed fresh and not stored.
     */
    private static void syncSwordVisualTo(ServerPlayer viewer, ServerPlayer subject) {
        PacketDistributor.sendToPlayer(
                viewer,
                new CloverAstaSwordVisualSyncPayload(subject.getUUID(), swordVisualState(subject))
        );
    }

    /**
     * Called every tick; sends only when the armor-derived state differs from the stored one or
     * nothing is stored. Putting on a Black Form helmet, for example, moves the state from 0 to 1,
     * and a single packet goes out.
     */
    private static void syncSwordVisualIfChanged(ServerPlayer player) {
        int visualState = swordVisualState(player);
        CompoundTag nbt = player.getPersistentData();
        if (!nbt.contains(ASTA_SWORD_VISUAL_STATE_KEY)
                || nbt.getInt(ASTA_SWORD_VISUAL_STATE_KEY) != visualState) {
            syncSwordVisual(player);
        }
    }

    /**
     * Devil Union armor wins over Black Form or Berserk armor when both are worn, and any single
     * piece decides.
     */
    private static int swordVisualState(ServerPlayer player) {
        if (player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get())
                || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get())
                || player.getItemBySlot(EquipmentSlot.LEGS).is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get())) {
            return SWORD_VISUAL_DEVIL_UNION;
        }

        if (player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.BLACK_FORM_HELMET.get())
                || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.BLACK_FORM_CHESTPLATE.get())
                || player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.BERSERK_FORM_HELMET.get())
                || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.BERSERK_FORM_CHESTPLATE.get())
                || player.getItemBySlot(EquipmentSlot.LEGS).is(IxnetixModItems.BERSERK_FORM_LEGGINGS.get())) {
            return SWORD_VISUAL_BLACK_FORM;
        }

        return SWORD_VISUAL_NONE;
    }

    /**
     * Copies the given sword and locks its visual variant to the player's
     * current form.
     */
    public static ItemStack snapshotSwordVisual(ServerPlayer player, ItemStack source) {
        // Null or empty input returns an empty stack; only the copy is tagged, so the source stack
        // is left as it was.
        if (player == null || source == null || source.isEmpty()) return ItemStack.EMPTY;
        ItemStack snapshot = source.copy();
        int state = swordVisualState(player);
        // Variant 2 needs both the Devil Union state and a Demon Destroyer copy. Any other sword
        // in Devil Union, or any sword in Black Form, gets 1, and no form gives 0; Devil Union
        // with another sword, for example, yields 1.
        int variant = state == SWORD_VISUAL_DEVIL_UNION
                && snapshot.is(IxnetixModItems.DEMON_DESTROYER.get())
                ? SWORD_VISUAL_DEVIL_UNION : SWORD_VISUAL_BLACK_FORM;
        if (state == SWORD_VISUAL_NONE) variant = SWORD_VISUAL_NONE;
        CompoundTag nbt = snapshot.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        nbt.putInt(ASTA_SWORD_VISUAL_VARIANT_KEY, variant);
        nbt.putBoolean(ASTA_SWORD_VISUAL_VARIANT_LOCKED_KEY, true);
        CustomData.set(DataComponents.CUSTOM_DATA, snapshot, nbt);
        return snapshot;
    }

    /** Removes the locked visual variant from the stack. */
    public static void clearSwordVisualSnapshot(ItemStack stack) {
        // Null or empty stacks are ignored; other custom data on the stack is kept.
        if (stack == null || stack.isEmpty()) return;
        CompoundTag nbt = stack.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        nbt.remove(ASTA_SWORD_VISUAL_VARIANT_KEY);
        nbt.remove(ASTA_SWORD_VISUAL_VARIANT_LOCKED_KEY);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, nbt);
    }

    /**
     * Pairs an armor slot with the item expected in it, for equipping, removing and the worn
     * check.
     */
    private record ArmorPiece(EquipmentSlot slot, Item item) {
    }
}
