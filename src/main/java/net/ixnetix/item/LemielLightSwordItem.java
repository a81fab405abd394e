/*
 * A summoned light sword that exists only while its summon holds. On each server inventory tick it
 * survives only for a PatryEntity or ServerPlayer for whom CloverLemielLightSword.isSummoned
 * accepts this stack; otherwise its count drops to 0, and if the player has it selected, the
 * summon is dissipated first. Dropped item entities of it are discarded on the server.
 */
package net.ixnetix.item;

import net.ixnetix.entity.PatryEntity;
import net.ixnetix.network.CloverLemielLightSword;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;

public final class LemielLightSwordItem extends SwordItem {
    public LemielLightSwordItem() {
        super(Tiers.IRON, new Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 5.0F, -2.1F)));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide()) {
            return;
        }
        if (entity instanceof PatryEntity patry && CloverLemielLightSword.isSummoned(patry, stack)) {
            return;
        }
        if (entity instanceof ServerPlayer player) {
            if (CloverLemielLightSword.isSummoned(player, stack)) {
                return;
            }
            if (selected) {
                CloverLemielLightSword.dissipate(player);
            }
        }
        // Also reached for any other kind of entity holding the stack, which empties it as well.
        stack.setCount(0);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (!entity.level().isClientSide()) {
            entity.discard();
        }
        return true;
    }

    /**
     * Under the NeoForge hook, returning true cancels the attack, so on the server only a summoned
     * stack can hit; the client always returns false.
     */
    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        return player instanceof ServerPlayer serverPlayer && !CloverLemielLightSword.isSummoned(serverPlayer, stack);
    }
}
