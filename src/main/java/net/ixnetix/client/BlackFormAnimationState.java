/*
 * Tracks how many ticks the black form armour animation has run, separately for each entity and
 * armour slot. If the armour stack carries a positive stored equip tick, the age comes straight
 * from it. Otherwise three maps with the same keys remember when the slot was first seen worn.
 * restart and cleanupLocalPlayer rewrite or drop those entries, so a removed piece counts from
 * zero again only after cleanup has removed its entries.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class BlackFormAnimationState {
    /**
     * Tick from which the fallback age is counted.
     */
    private static final Map<Integer, Long> START_TICKS = new HashMap<>();
    /**
     * Stored equip tick seen on the previous fallback call, used to notice a change.
     */
    private static final Map<Integer, Long> EQUIP_TICKS = new HashMap<>();
    /**
     * Whether the slot has been seen worn since its entries were last removed.
     */
    private static final Map<Integer, Boolean> EQUIPPED = new HashMap<>();

    private BlackFormAnimationState() {}

    public static float activeTicks(LivingEntity entity) {
        return activeTicks(entity, ItemStack.EMPTY, EquipmentSlot.CHEST);
    }

    public static float activeTicks(LivingEntity entity, ItemStack stack, EquipmentSlot slot) {
        long now = gameTime(entity);
        long equipTick = equipTick(stack);
        int key = key(entity, slot);
        // CompoundTag.getLong yields 0 for a missing key, so only a positive stored tick takes
        // this path. A stored tick of 1000 at game time 1030 gives 30, and a stored tick ahead of
        // the clock gives 0.
        if (equipTick > 0L) {
            return Math.max(0L, now - equipTick);
        }
        boolean wasEquipped = EQUIPPED.getOrDefault(key, false);
        EQUIPPED.put(key, true);
        Long lastEquip = EQUIP_TICKS.put(key, equipTick);
        // The start is reset when the slot was not marked worn, had no recorded equip tick, or had
        // a different one. A first call at game time 500 sets the start to 500, so a later call at
        // 540 returns 40.
        if (!wasEquipped || lastEquip == null || lastEquip != equipTick) START_TICKS.put(key, now);

        long start = START_TICKS.computeIfAbsent(key, ignored -> now);
        return Math.max(0F, now - start);
    }

    /**
     * Marks head and chest as worn and sets their starts to the current tick, so the fallback age
     * counts from zero again. A positive stored equip tick on the stack still takes precedence.
     */
    public static void restart(LivingEntity entity) {
        long now = gameTime(entity);
        START_TICKS.put(key(entity, EquipmentSlot.HEAD), now);
        START_TICKS.put(key(entity, EquipmentSlot.CHEST), now);
        EQUIPPED.put(key(entity, EquipmentSlot.HEAD), true);
        EQUIPPED.put(key(entity, EquipmentSlot.CHEST), true);
    }

    /**
     * With no local player, all tracking is dropped. Otherwise the local player's head and chest
     * entries are dropped only when neither the worn item nor the cosmetic armour at index 0
     * (head) or 1 (chest) is the matching black form piece.
     */
    public static void cleanupLocalPlayer(Minecraft minecraft) {
        if (minecraft.player == null) {
            START_TICKS.clear();
            EQUIP_TICKS.clear();
            EQUIPPED.clear();
            return;
        }
        cleanupSlot(minecraft.player, EquipmentSlot.HEAD,
                minecraft.player.getItemBySlot(EquipmentSlot.HEAD).is((Item) IxnetixModItems.BLACK_FORM_HELMET.get())
                        || CloverClientSettings.cosmeticArmor(0).is((Item) IxnetixModItems.BLACK_FORM_HELMET.get()));
        cleanupSlot(minecraft.player, EquipmentSlot.CHEST,
                minecraft.player.getItemBySlot(EquipmentSlot.CHEST).is((Item) IxnetixModItems.BLACK_FORM_CHESTPLATE.get())
                        || CloverClientSettings.cosmeticArmor(1).is((Item) IxnetixModItems.BLACK_FORM_CHESTPLATE.get()));
    }

    private static void cleanupSlot(LivingEntity entity, EquipmentSlot slot, boolean equipped) {
        if (equipped) return;
        int key = key(entity, slot);
        START_TICKS.remove(key);
        EQUIP_TICKS.remove(key);
        EQUIPPED.remove(key);
    }

    private static long equipTick(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getLong("ixnetix_black_form_equip_tick");
    }

    private static long gameTime(LivingEntity entity) {
        // Uses the entity's own tick count when it has no level.
        return entity.level() == null ? entity.tickCount : entity.level().getGameTime();
    }

    // One key per entity and equipment slot
    private static int key(LivingEntity entity, EquipmentSlot slot) {
        // Entity 3 maps to keys 48 to 63; keys stay distinct only while slot ordinals are below
        // 16.
        return entity.getId() * 16 + slot.ordinal();
    }
}
