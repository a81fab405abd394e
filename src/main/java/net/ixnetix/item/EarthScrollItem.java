/*
 * Bonds a player with the Gnome spirit through a one-second held use. use() lets the server turn
 * away a player without compatible Earth Magic; otherwise the hold begins, onUseTick spins dirt
 * specks around the player, and finishUsingItem asks CloverSpiritServerHandler to bond once the
 * full 20 ticks pass. Compatibility is checked in both use() and finishUsingItem, and the scroll
 * shrinks only after bond() returns true and the player is not in creative.
 */
package net.ixnetix.item;

import java.util.List;

import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.progression.CloverSpiritData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Scroll that bonds the holder with Gnome after a held use, and that is used up only when the
 * bond succeeds.
 */
public class EarthScrollItem extends Item {
    /**
     * With a stack size of 1, a single shrink(1) on success empties the slot.
     */
    public EarthScrollItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.EPIC));
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name ignores the stack and comes from a translation key, falling back to the English
        // text when no translation exists.
        return Component.translatableWithFallback("item.ixnetix.spirit_scroll.gnome", "Gnome Scroll");
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // These tooltip lines are literal, so they are not translated; one second matches the
        // 20-tick use duration at 20 ticks per second.
        tooltip.add(Component.literal("Hold right-click for 1 second to bond with Gnome.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Requires Earth Magic.").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal("Consumed only when the bond succeeds.").withStyle(ChatFormatting.GRAY));
    }

    /**
     * finishUsingItem fires only when all 20 ticks are held; letting go earlier ends the use with
     * no bond and no cost.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 20; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only a ServerPlayer is checked, so the client starts the hold locally and the server's
        // fail result is what ends it.
        if (player instanceof ServerPlayer serverPlayer && !CloverSpiritServerHandler.compatible(serverPlayer, CloverSpiritData.Spirit.GNOME)) {
            serverPlayer.displayClientMessage(Component.literal("The Gnome Scroll requires compatible Earth Magic."), true);
            return InteractionResultHolder.fail(stack);
        }
        // Without startUsingItem neither onUseTick nor finishUsingItem would run.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }
    @Override public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // Runs on the server only, every second tick. phase climbs from 0 toward 20 as remaining
        // counts down. The six specks sit 60 degrees apart on a 0.7-block ring that turns 0.5 rad
        // per phase step and rises. For example, phase 18 puts them 0.3 + 1.2 = 1.5 blocks up.
        if (level instanceof ServerLevel server && remaining % 2 == 0) {
            double phase = 20d - remaining;
            for (int i = 0; i < 6; i++) {
                double angle = phase * 0.5d + i * Math.PI / 3d;
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()),
                        entity.getX() + Math.cos(angle) * 0.7d,
                        entity.getY() + 0.3d + phase / 15d,
                        entity.getZ() + Math.sin(angle) * 0.7d,
                        1, 0.03d, 0.03d, 0.03d, 0.015d);
            }
        }
    }
    @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Compatibility is read again at the end rather than carried over from use(); an
        // incompatible finish does nothing, shows no message and keeps the scroll.
        if (entity instanceof ServerPlayer serverPlayer && CloverSpiritServerHandler.compatible(serverPlayer, CloverSpiritData.Spirit.GNOME)) {
            if (CloverSpiritServerHandler.bond(serverPlayer, CloverSpiritData.Spirit.GNOME)) {
                // Creative players bond without losing the scroll.
                if (!serverPlayer.isCreative()) stack.shrink(1);
            } else {
                // bond() only reports false, so this one message covers both the existing-spirit
                // case and the world-rule case.
                serverPlayer.displayClientMessage(Component.literal("You already have a spirit, or Gnome is claimed under this world's rules."), true);
            }
        }
        // The returned stack replaces the held one, so after a successful shrink the hand ends up
        // empty.
        return stack;
    }
}
