/*
 * Soul Abductor saves a living entity from a death that can be prevented by paying mana and
 * restoring it to half health. recall is the entry point and returns true when the target was
 * saved. A player target first tries to pay for themselves, then falls back to a nearby party
 * member who has turned on party rescue. A Rades elf pays for itself, and a Valtos can be saved by
 * a nearby Rades elf that is not fighting it. restore does the shared healing, sound, packet and
 * messages.
 */
package net.ixnetix.network;

import net.ixnetix.entity.RadesElfReincarnationEntity;
import net.ixnetix.entity.RadesSpiritoEntity;
import net.ixnetix.entity.ValtosEntity;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverSoulAbductor {

    /**
     * Players pay this after CloverProgressionData.spellManaCost scaling; Rades elves pay it
     * unscaled.
     */
    public static final int BASE_COST = 180;

    private static final int SLOT = 6;
    private static final int RADIUS = 16;

    /**
     * Key for the party-rescue flag in the player's persistent data, so the setting is kept with
     * the player rather than in memory here.
     */
    private static final String PROTECT_PARTY =
            "ixnetix_soul_abductor_party";

    private CloverSoulAbductor() {
    }

    public static boolean matches(
            int magic,
            int slot
    ) {
        return slot == SLOT
                && "wraith".equals(
                CloverMagicData.magicId(magic));
    }

    /**
     * Can cast only if not a spectator, not using anti-magic, the wraith magic is unlocked, and
     * slot 6 is both discovered and usable.
     */
    private static boolean learned(
            ServerPlayer player
    ) {
        int magic =
                CloverMagicData.findMagicType(
                        "wraith");

        return !player.isSpectator()
                && !CloverMagicServerHandler
                .usesAntiMagic(player)
                && CloverMagicData.isUnlocked(
                CloverMagicServerHandler
                        .getUnlockedMagicMask(player),
                magic)
                && CloverSpellDiscoveryData
                .isDiscovered(
                        player,
                        magic,
                        SLOT)
                && CloverSpellDiscoveryData
                .canUseSpell(
                        player,
                        magic,
                        SLOT,
                        false);
    }

    static boolean partyRescueEnabled(
            ServerPlayer player
    ) {
        return player.getPersistentData()
                .getBoolean(PROTECT_PARTY);
    }

    /**
     * Flips the flag only for a living player who can currently cast the spell; otherwise the
     * stored value is left as it was.
     */
    public static void togglePartyRescue(
            ServerPlayer player
    ) {
        if (!learned(player)
                || !player.isAlive()) {
            return;
        }

        boolean enable =
                !player.getPersistentData()
                        .getBoolean(PROTECT_PARTY);

        player.getPersistentData()
                .putBoolean(
                        PROTECT_PARTY,
                        enable);

        player.displayClientMessage(
                Component.literal(
                        enable
                                ? "Soul Abductor protects you and nearby party members"
                                : "Soul Abductor protects you"),
                true);
    }

    /**
     * Only a dying, present, non-spectator entity in a server level qualifies, and damage tagged
     * as bypassing invulnerability can never be prevented.
     */
    public static boolean recall(
            LivingEntity target,
            DamageSource source
    ) {
        if (!(target.level()
                instanceof ServerLevel level)
                || !target.isDeadOrDying()
                || target.isRemoved()
                || target.isSpectator()
                || source.is(
                DamageTypeTags
                        .BYPASSES_INVULNERABILITY)) {
            return false;
        }

        if (target instanceof ServerPlayer playerTarget) {
            if (pay(playerTarget)) {
                return restore(
                        level,
                        playerTarget,
                        playerTarget);
            }

            // If the target could not pay and CloverSocialServer.active reports them, no party
            // member is asked.
            if (CloverSocialServer.active(
                    playerTarget)) {
                return false;
            }

            // A nearby party member with party protection enabled pays instead.
            for (ServerPlayer player :
                    level.players()) {
                if (player == playerTarget
                        || !player.isAlive()
                        || player.distanceToSqr(
                        playerTarget)
                        > RADIUS * RADIUS
                        || !player.getPersistentData()
                        .getBoolean(
                                PROTECT_PARTY)
                        || CloverSocialServer
                        .active(player)
                        || !CloverSocialServer
                        .sameParty(
                                player,
                                playerTarget)
                        || !pay(player)) {
                    continue;
                }

                return restore(
                        level,
                        playerTarget,
                        player);
            }

            return false;
        }

        // A Rades elf is saved only by its own mana.
        if (target instanceof RadesElfReincarnationEntity rades) {
            return pay(rades)
                    && restore(
                    level,
                    rades,
                    rades);
        }

        // A Valtos is saved by the first nearby Rades elf that is not targeting it and is not its
        // target. That elf must also be idle or hold at least 360 mana.
        if (target instanceof ValtosEntity valtos) {
            for (RadesElfReincarnationEntity rades :
                    level.getEntitiesOfClass(
                            RadesElfReincarnationEntity.class,
                            valtos.getBoundingBox()
                                    .inflate(RADIUS))) {
                if (rades.isAlive()
                        && rades.distanceToSqr(valtos)
                        <= RADIUS * RADIUS
                        && rades.getTarget() != valtos
                        && valtos.getTarget() != rades
                        && (rades.getTarget() == null
                        || CloverLivingMana.current(
                        rades,
                        CloverMobManaData.maxMana(
                                rades)) >= 360)
                        && pay(rades)) {
                    return restore(
                            level,
                            valtos,
                            rades);
                }
            }
        }

        return false;
    }

    private static boolean pay(
            ServerPlayer player
    ) {
        return learned(player)
                && CloverMagicServerHandler
                .trySpendMana(
                        player,
                        CloverProgressionData
                                .spellManaCost(
                                        player,
                                        BASE_COST),
                        "Soul Abductor",
                        false);
    }

    /**
     * Needs at least BASE_COST mana and deducts exactly that amount; with less, nothing is spent.
     */
    private static boolean pay(
            RadesElfReincarnationEntity rades
    ) {
        int current =
                CloverLivingMana.current(
                        rades,
                        CloverMobManaData.maxMana(
                                rades));

        if (current < BASE_COST) {
            return false;
        }

        CloverLivingMana.set(
                rades,
                current - BASE_COST);
        return true;
    }

    private static boolean restore(
            ServerLevel level,
            LivingEntity target,
            LivingEntity caster
    ) {
        // Sets health to half of maximum, at least 1: a maximum of 20 gives 10, and a maximum of 1
        // gives 1.
        target.setHealth(
                Math.max(
                        1.0F,
                        target.getMaxHealth()
                                * 0.50F));

        target.fallDistance = 0.0F;

        // Only a caster that is a RadesSpiritoEntity plays gesture 3.
        if (caster instanceof RadesSpiritoEntity rades) {
            rades.gesture(3);
        }

        target.clearFire();

        level.playSound(
                null,
                target.blockPosition(),
                SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS,
                1.0F,
                0.72F);

        // Sent to the target and everyone tracking it, carrying network ids of both target and
        // rescuer for client effects.
        PacketDistributor
                .sendToPlayersTrackingEntityAndSelf(
                        target,
                        new CloverSoulRecallPayload(
                                target.getId(),
                                caster.getId()));

        if (target instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.literal(
                            "Soul Abductor recalled your soul")
                            .withStyle(
                                    ChatFormatting
                                            .LIGHT_PURPLE),
                    true);
        }

        // A player who rescued someone else also gets a message naming the target; self-rescue
        // shows only the message above.
        if (caster != target
                && caster instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.literal(
                            "Soul Abductor recalled ")
                            .append(target.getDisplayName()),
                    true);
        }

        return true;
    }
}
