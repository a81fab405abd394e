/*
 * Runs the paid Ki training quest. A main-hand right-click on any of the three Yami entity types
 * either replies with a status message or, if the player has at least 500 Yul, starts training and
 * deducts the fee. After that, every projectile or spell hit that actually damages a living
 * trainee rolls a chance to unlock Ki. Both paths read and write CloverProgressionData, then sync
 * the player and show a popup. Players with Anti-Magic unlocked get higher odds on both kinds of
 * hit.
 */
package net.ixnetix.network;

import net.ixnetix.entity.YamiDarkTriadEntity;
import net.ixnetix.entity.YamiEntity;
import net.ixnetix.entity.YamiFinalArcEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverKiTrainingServerHandler {
    /**
     * Fee deducted once, when training begins. The same value is quoted in every Yami message
     * about price.
     */
    public static final int TRAINING_COST = 500;
    /**
     * Per-hit unlock odds, compared against a roll in [0,1). On average that is about 200
     * projectile hits (0.005), 50 spell hits (0.02), 17 anti-magic projectile hits (0.06) or 3 to
     * 4 anti-magic spell hits (0.30).
     */
    private static final double PROJECTILE_DISCOVERY_CHANCE = 0.005D;
    private static final double SPELL_DISCOVERY_CHANCE = 0.02D;
    private static final double ANTI_MAGIC_PROJECTILE_DISCOVERY_CHANCE = 0.06D;
    private static final double ANTI_MAGIC_SPELL_DISCOVERY_CHANCE = 0.30D;
    /**
     * Colour passed to both popups this class shows.
     */
    private static final int KI_UNLOCK_COLOR = -1641729;
    private CloverKiTrainingServerHandler() {}

    @SubscribeEvent
    public static void onTalkToYami(PlayerInteractEvent.EntityInteract event) {
        // The interact event fires once per hand, so the main-hand check keeps one click from
        // being handled twice. Non-Yami targets and client-side players fall through untouched.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isYami(event.getTarget())
                || event.getHand() != InteractionHand.MAIN_HAND)
            return;
        // Cancelled before any branch, so every reply, refusals included, consumes the click and
        // no other interaction with Yami runs.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Checked in this order: already unlocked, then already training, then money. A paid
        // player can never be charged a second time.
        if (CloverProgressionData.kiUnlocked(player)) {
            yamiMessage(player, "You already know how to read Ki. Keep sharpening it.");
            return;
        }
        if (CloverProgressionData.kiTrainingStarted(player)) {
            yamiMessage(player, "Quit talking and train. Let projectiles come at you and feel them before they land.");
            return;
        }
        int wallet = CloverProgressionData.yul(player);
        if (wallet < TRAINING_COST) {
            yamiMessage(player, "Ki training costs " + TRAINING_COST + " Yul. You have " + wallet + ". Come back when you can pay.");
            return;
        }
        // The fee is only taken after training has been recorded, so a failed begin costs nothing.
        // For example, a wallet of 750 leaves 250.
        if (!CloverProgressionData.beginKiTraining(player)) return;
        CloverProgressionData.setYul(player, wallet - TRAINING_COST);
        // One sync after both writes covers the training flag and the new balance.
        CloverProgressionServerHandler.sync(player);
        yamiMessage(player, "That's " + TRAINING_COST + " Yul. Your training is paid for; now earn it.");
        yamiMessage(player, "Ki isn't magic. Stop relying on your eyes.");
        yamiMessage(player, "Get hit by projectiles and learn to feel their intent. Spells will teach you faster.");
        if (hasAntiMagic(player)) {
            yamiMessage(player, "That Anti-Magic body of yours should pick this up much faster than most.");
        }
        CloverProgressionPopupServerHandler.show(player, "Ki Training Started",
                "Survive projectile attacks and awaken Ki", KI_UNLOCK_COLOR);
    }

    private static boolean isYami(Entity entity) {
        return entity instanceof YamiEntity
                || entity instanceof YamiDarkTriadEntity
                || entity instanceof YamiFinalArcEntity;
    }

    @SubscribeEvent
    public static void onProjectileHit(LivingDamageEvent.Post event) {
        // Runs after damage is applied. Zero-damage hits, lethal hits (dead or 0 health), players
        // not training and players already unlocked never roll.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getNewDamage() <= 0.0F || !player.isAlive() || player.getHealth() <= 0.0F
                || !CloverProgressionData.kiTrainingStarted(player)
                || CloverProgressionData.kiUnlocked(player)) return;
        DamageSource source = event.getSource();
        // Spell is tested first, so a source matching both tests gets the higher spell odds.
        boolean spell = isSpellHit(source);
        if (!spell && !isProjectileHit(source)) return;
        boolean antiMagic = hasAntiMagic(player);
        // For example, an Anti-Magic player hit by a spell uses 0.30, while a plain player hit by
        // an arrow uses 0.005.
        double chance = antiMagic
                ? spell ? ANTI_MAGIC_SPELL_DISCOVERY_CHANCE : ANTI_MAGIC_PROJECTILE_DISCOVERY_CHANCE
                : spell ? SPELL_DISCOVERY_CHANCE : PROJECTILE_DISCOVERY_CHANCE;
        // A roll of 0.31 against a chance of 0.30 fails; only rolls below the chance go on.
        if (player.getRandom().nextDouble() >= chance) return;
        // If the unlock is refused, no sync, popup, message, particles or sound follow.
        if (!CloverProgressionData.unlockKi(player)) return;
        CloverProgressionServerHandler.sync(player);
        CloverProgressionPopupServerHandler.show(player, "Skill Unlocked",
                "Ki \u2014 sense intent beyond sight", KI_UNLOCK_COLOR);
        player.displayClientMessage(Component.literal("You felt the projectile before it struck. Ki has awakened.").withStyle(ChatFormatting.AQUA), false);
        player.serverLevel().sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0D,
                player.getZ(), 28, 0.55D, 0.8D, 0.55D, 0.06D);
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    private static boolean isProjectileHit(DamageSource source) {
        // Matches on either the damage-type tag or a direct entity that is a Projectile, so either
        // test alone is enough.
        return source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile;
    }

    /**
     * The listed vanilla magic-like damage types always count; otherwise the mod-namespace rule
     * below decides.
     */
    private static boolean isSpellHit(DamageSource source) {
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.DRAGON_BREATH) || source.is(DamageTypes.WITHER)) return true;
        // Any entity registered by this mod (spell projectiles and the like) counts as a spell when
        // it is not the attacker itself, so melee hits from this mod's mobs do not count.
        Entity direct = source.getDirectEntity();
        // Any indirect entity type under the "ixnetix" namespace counts as a spell hit.
        return direct != null && !source.isDirect() && "ixnetix".equals(BuiltInRegistries.ENTITY_TYPE
                .getKey(direct.getType()).getNamespace());
    }

    private static boolean hasAntiMagic(ServerPlayer player) {
        // A negative index means the magic type is not registered, and the result is then false.
        int antiMagic = CloverMagicData.findMagicType("anti_magic");
        return antiMagic >= 0 && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), antiMagic);
    }

    private static void yamiMessage(ServerPlayer player, String message) {
        // Every Yami line gets the same prefix and dark grey style, and goes to chat rather than
        // the action bar.
        player.displayClientMessage(Component.literal("<Yami> " + message).withStyle(ChatFormatting.DARK_GRAY), false);
    }
}
