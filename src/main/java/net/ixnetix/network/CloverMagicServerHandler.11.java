package net.ixnetix.network;
import java.util.Optional;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side helpers for grimoire pulls, sword summons and per-spell cooldowns kept in the
 * player's persistent data.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
    // Nearest grimoire within 16 blocks that belongs to the player.
    private static Optional<GrimoireEntity> findOwnedGrimoire(ServerPlayer player) {
        Level level = player.level();
        // The search area is a box that reaches 16 blocks in each direction, so ties in the box
        // are broken by squared distance.
        return level.getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(16.0D),
                        grimoire -> grimoire.isOwnedBy(player)).stream()
                .min((first, second) -> Double.compare(first.distanceToSqr(player), second.distanceToSqr(player)));
    }

    private static void startGrimoirePull(ServerPlayer player, GrimoireEntity grimoire, ItemStack stack) {
        // The grant is copied now so later changes to the caller's stack do not alter what the
        // player receives.
        ItemStack grantStack = stack.copy();
        Vec3 start = grimoire.position().add(0.0D, 0.25D, 0.0D);

        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, start.x, start.y, start.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 1.35F);

        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.ENCHANT, start.x, start.y, start.z, 34, 0.42D, 0.32D, 0.42D, 0.08D);
        }

        // Only the item's registry id goes to the client, which plays the pull visual while the
        // server waits.
        PacketDistributor.sendToPlayer(player, new CloverGrimoirePullVisualPayload(
                BuiltInRegistries.ITEM.getId(grantStack.getItem()), start.x, start.y, start.z));
        // The item arrives 18 ticks later. If the player is removed or dead by then, it is never
        // given.
        IxnetixMod.queueServerWork(18, () -> {
            if (player.isRemoved() || !player.isAlive()) {
                return;
            }

            // Each delivery hands over a fresh copy, so the captured stack is never placed in an
            // inventory itself.
            givePulledItem(player, grantStack.copy());
            player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.7F, 1.7F);
        });
    }

    private static boolean startSpellSpecificGrimoirePull(ServerPlayer player, int magicType, int spellIndex, GrimoireEntity grimoire, ItemStack stack) {
        // Only magic whose id is anti_magic, holding a non-empty stack, gets the animated pull;
        // every other case returns false.
        if ("anti_magic".equals(CloverMagicData.magicId(magicType)) && !stack.isEmpty()) {
            return startAnimatedGrimoirePull(player, grimoire, stack, "demonslayer");
        }

        return false;
    }

    private static boolean startAnimatedGrimoirePull(ServerPlayer player, GrimoireEntity grimoire, ItemStack stack, String animationName) {
        int duration = CloverAnimatorServerHandler.playAnimation(player, animationName, stack, false);
        // A negative duration means no animation played. Nothing is spent or shown, so the caller
        // can fall back.
        if (duration < 0) {
            return false;
        }

        ItemStack grantStack = stack.copy();
        Vec3 start = grimoire.position().add(0.0D, 0.25D, 0.0D);

        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, start.x, start.y, start.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 1.2F);
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.ENCHANT, start.x, start.y, start.z, 42, 0.48D, 0.32D, 0.48D, 0.07D);
        }

        // Delivery waits for the animation but never less than 4 ticks; a duration of 0 still
        // waits 4.
        IxnetixMod.queueServerWork(Math.max(4, duration), () -> {
            if (player.isRemoved() || !player.isAlive()) {
                return;
            }

            givePulledItem(player, grantStack.copy());
            player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.7F, 1.7F);
        });
        return true;
    }

    private static boolean startAnimatedSwordSummon(ServerPlayer player, ItemStack stack, String animationName) {
        if (stack.isEmpty()) {
            return false;
        }

        ItemStack grantStack = stack.copy();
        PacketDistributor.sendToPlayer(player, new CloverSwordActivationVisualPayload(
                BuiltInRegistries.ITEM.getId(grantStack.getItem())));
        Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
        player.level().playSound(null, center.x, center.y, center.z, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.2F);
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, center.x, center.y, center.z,
                    34, 0.5D, 0.75D, 0.5D, 0.11D);
            serverLevel.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z,
                    26, 0.38D, 0.55D, 0.38D, 0.07D);
        }

        // The sword summon always waits a fixed 40 ticks, whatever animation name is passed.
        IxnetixMod.queueServerWork(40, () -> {
            if (player.isRemoved() || !player.isAlive()) {
                return;
            }

            givePulledItem(player, grantStack.copy());
            player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8F, 1.5F);
        });
        return true;
    }

    // Puts the item in the selected slot if free, else the inventory, else drops it.
    private static void givePulledItem(ServerPlayer player, ItemStack stack) {
        int selectedSlot = player.getInventory().selected;
        ItemStack selectedStack = player.getInventory().getItem(selectedSlot);
        // An empty selected slot is filled directly, so the item lands in the player's hand.
        if (selectedStack.isEmpty()) {
            player.getInventory().setItem(selectedSlot, stack);
        } else if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        // Slots are set directly, so changes are pushed to the open menu here.
        player.containerMenu.broadcastChanges();
    }

    public static void setSpellCooldown(ServerPlayer player, int magicType, int spellIndex, int cooldownTicks) {
        CompoundTag data = player.getPersistentData();
        // A zero or negative cooldown clears both the end tick and the stored length.
        if (cooldownTicks <= 0) {
            data.remove(spellCooldownKey(magicType, spellIndex));
            data.remove(spellCooldownMaxKey(magicType, spellIndex));
            return;
        }

        // The end is stored as an absolute game tick: 60 ticks set at game time 1000 ends at 1060.
        data.putLong(spellCooldownKey(magicType, spellIndex), player.serverLevel().getGameTime() + cooldownTicks);
        data.putInt(spellCooldownMaxKey(magicType, spellIndex), cooldownTicks);
    }

    private static int spellCooldownMaxTicks(ServerPlayer player, int magicType, int spellIndex, int remainingTicks) {
        int maxTicks = player.getPersistentData().getInt(spellCooldownMaxKey(magicType, spellIndex));
        // A missing length reads as 0 and falls back to the base cooldown adjusted by progression.
        if (maxTicks <= 0) {
            int baseTicks = CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex);
            maxTicks = CloverProgressionData.spellCooldownTicks(player, baseTicks);
        }

        // The result is at least 1 and at least the remaining ticks, so a length of 40 with 55
        // ticks left gives 55.
        return Math.max(1, Math.max(maxTicks, remainingTicks));
    }

    /**
     * The three key builders differ only in suffix, so each spell keeps separate until, max and
     * after_effect entries.
     */
    private static String spellCooldownKey(int magicType, int spellIndex) {
        return "ixnetix_spell_" + CloverMagicData.spellKey(magicType, spellIndex) + "_until";
    }

    private static String spellCooldownMaxKey(int magicType, int spellIndex) {
        return "ixnetix_spell_" + CloverMagicData.spellKey(magicType, spellIndex) + "_max";
    }

    private static String deferredCooldownKey(int magicType, int spellIndex) {
        return "ixnetix_spell_" + CloverMagicData.spellKey(magicType, spellIndex) + "_after_effect";
    }

    private record ChargedSpellCost(int baseCost, int extraMana, double outputMultiplier) {}

    private record ActiveSpellCharge(int magicType, int spellIndex, int chargeTicks, int manaSpent, int baseCost,
            double outputMultiplier, long startedAtTick, long lastUpdateTick, boolean alternateUse) {}

    private record PendingSpellCast(int magicType, int spellIndex, int chargeTicks, int baseManaCost,
            int chargedManaCost, double outputMultiplier, long completeAt, int totalTicks, boolean alternateUse,
            CloverFireArray fireArray) {}

    private record BlackSlashBurst(int remainingShots, long nextShotAt, float damageMultiplier, float speedMultiplier,
            CloverManaMethodProjectileModifiers manaMethodModifiers,
            CloverManaZoneProjectilePlacement manaZonePlacement, float damage) {}
}
