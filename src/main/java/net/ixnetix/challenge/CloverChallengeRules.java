package net.ixnetix.challenge;

import net.ixnetix.network.CloverSoulChainHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class CloverChallengeRules {
    /** Mana value used for the unlimited-mana challenge. */
    public static final int INFINITE_DISPLAY_MAX = 1_000_000;
    private static final ResourceLocation HEALTH =
            ResourceLocation.fromNamespaceAndPath("ixnetix", "challenge_one_heart");

    private CloverChallengeRules() {}
    public static int active(Player player) {
        // Players that are not server players always report no challenge, so every check in this
        // class is false on the client.
        return player instanceof ServerPlayer serverPlayer
                ? CloverChallengeData.get(serverPlayer.server).activeChallenge() : CloverChallengeData.NONE;
    }
    public static boolean finite(Player player) { return active(player) == CloverChallengeData.FINITE_MANA; }
    public static boolean infinite(Player player) { return active(player) == CloverChallengeData.ONE_HEART; }
    /** @param player the online player whose challenge determines the cap. @return -1 means normal progression. */
    public static int maximum(Player player) {
        return finite(player) ? CloverChallengeData.MANA_BUDGET : infinite(player) ? INFINITE_DISPLAY_MAX : -1;
    }
    /** @param player an online player; skipped while a Soul Chain is active or no mana challenge is running. */
    public static boolean enforceMana(ServerPlayer player) {
        // Returns false without touching mana while a Soul Chain is active or while neither mana
        // challenge runs.
        if (CloverSoulChainHandler.active(player) || (!finite(player) && !infinite(player))) return false;
        CompoundTag data = player.getPersistentData();
        // Refill from a captured budget. A death is not allowed to refresh the permanent run total.
        int value = infinite(player) ? INFINITE_DISPLAY_MAX : CloverChallengeData.get(player.server)
                .preserveManaBudget(player.getUUID(), data.contains("ixnetix_mana")
                        ? data.getInt("ixnetix_mana") : CloverChallengeData.MANA_BUDGET);
        data.putInt("ixnetix_mana", value);
        data.putInt("ixnetix_mana_regen_tick", 0);
        data.putDouble("ixnetix_mana_regen_progress", 0.0D);
        return true;
    }
    /** Caps maximum health at one heart during the one-heart challenge and removes the cap otherwise. */
    public static void enforceHealth(Player player) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) return;
        AttributeModifier old = health.getModifier(HEALTH);
        // Outside the one-heart challenge the cap is only removed, and current health is left as
        // it is.
        if (!infinite(player)) { if (old != null) health.removeModifier(HEALTH); return; }
        // ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount, so dividing by that factor
        // recovers the uncapped maximum. A non-positive factor falls back to 20.
        double factor = old == null ? 1.0 : 1.0 + old.amount();
        double underlying = factor > 0 ? health.getValue() / factor : 20.0;
        // Picks the multiplier that lands on 2 health. Example: an uncapped 20 gives -0.9, and 20
        // × 0.1 = 2. Uncapped values below 1 are treated as 1.
        double amount = 2.0 / Math.max(1.0, underlying) - 1.0;
        // The tolerance avoids swapping an unchanged modifier on every call. The modifier is
        // transient and is not saved, so it has to be reapplied by calling this again.
        if (old == null || Math.abs(old.amount() - amount) > 1.0e-9) {
            health.removeModifier(HEALTH);
            health.addTransientModifier(new AttributeModifier(HEALTH, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Current health is also cut to one heart at once.
        if (player.getHealth() > 2.0F) player.setHealth(2.0F);
    }
}
