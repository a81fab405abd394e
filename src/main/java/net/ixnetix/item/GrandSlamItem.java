/*
 * A sword that casts a stored-power ability on right-click, spending one of a fixed number of uses
 * per cast and breaking on the last one, while melee hits and mining leave durability untouched.
 * summoned() writes the power and output floats into the stack's custom data, and use() reads them
 * back and passes them, along with the sneak state, to CloverGrandSlamHandler.cast before applying
 * a cooldown. A mod-bus handler sets the item's default MAX_DAMAGE to USES so the durability bar
 * matches the counting done by hand in use().
 */
package net.ixnetix.item;

import java.util.List;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverGrandSlamHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public class GrandSlamItem extends SwordItem {

    /**
     * Serves as the durability in the constructor, the MAX_DAMAGE default, the break threshold in
     * use() and the tooltip count, so changing it changes all four together.
     */
    public static final int USES = 10;
    /**
     * Applied after every successful cast; at 20 ticks per second this is 1.2 seconds.
     */
    private static final int COOLDOWN_TICKS = 24;

    public GrandSlamItem() {
        super(Tiers.IRON, new Item.Properties()
                .durability(USES)
                .attributes(SwordItem.createAttributes(Tiers.IRON, 3, -3f)));
    }

    /**
     * Runs on the mod event bus, as set by the class annotation, and replaces the registered
     * item's default max damage with USES.
     */
    @SubscribeEvent
    public static void components(ModifyDefaultComponentsEvent event) {
        event.modify(IxnetixModItems.GRAND_SLAM.get(), builder -> builder.set(
                DataComponents.MAX_DAMAGE, USES
        ));
    }

    /**
     * Stores both values under the keys that use() reads; a stack created without them casts with
     * 1 for power and 1 for output.
     */
    public static ItemStack summoned(float power, float output) {
        ItemStack stack = new ItemStack(IxnetixModItems.GRAND_SLAM.get());
        CompoundTag data = new CompoundTag();
        data.putFloat("GrandSlamPower", power);
        data.putFloat("GrandSlamOutput", output);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // This check runs on both sides, so neither side goes on to cast during a cooldown or for
        // a spectator.
        if (player.getCooldowns().isOnCooldown(this) || player.isSpectator()) {
            return InteractionResultHolder.fail(stack);
        }
        // Only the server casts and spends uses; the client skips this block and returns the sided
        // success result.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!CloverGrandSlamHandler.canSwing(serverPlayer)) {
                return InteractionResultHolder.fail(stack);
            }
            CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            float power = data.contains("GrandSlamPower") ? data.getFloat("GrandSlamPower") : 1f;
            float output = data.contains("GrandSlamOutput") ? data.getFloat("GrandSlamOutput") : 1f;
            CloverGrandSlamHandler.cast(serverPlayer, power, output, player.isShiftKeyDown());
            player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
            // Uses are counted by hand: at damage 9 the next cast gives 10, which reaches USES, so
            // the stack shrinks and plays the break sound instead of being stored as damage 10.
            int damage = stack.getDamageValue() + 1;
            if (damage >= USES) {
                stack.shrink(1);
                level.playSound(null, player.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1f, 1f);
            } else {
                stack.setDamageValue(damage);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Returning true while postHurtEnemy does nothing keeps melee hits from using durability.
     */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return true;
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Melee hits cost no durability.
    }

    /**
     * Returns true without touching the stack, so breaking blocks costs no uses.
     */
    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        return true;
    }

    /**
     * An enchantability of 0 keeps the item from receiving enchantments at an enchanting table.
     */
    @Override
    public int getEnchantmentValue() {
        return 0;
    }

    /**
     * No material counts as a repair item, so spent uses cannot be restored with materials on an
     * anvil.
     */
    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack material) {
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Clamped at 0 so the count never shows as negative, even if the damage value ever goes
        // past USES.
        tooltip.add(Component.literal("Uses remaining: " + Math.max(0, USES - stack.getDamageValue())));
        tooltip.add(Component.literal("Right-click: bat a fireball | Shift-right-click: melee sweep"));
    }
}
