/*
 * Keeps each player's cosmetic armor items and per-slot armor visibility flags in the player's
 * persistent NBT, one key per UI slot, and broadcasts them as a sync payload. Cosmetic items live
 * outside the inventory: cycling returns the current one to the inventory and takes a single item
 * of the next matching armor piece. Event hooks resend state on login, respawn and dimension
 * change. They also copy the keys onto the new entity on clone and send a player's state to a
 * viewer who starts tracking them.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverCosmeticArmorServerHandler {
    private static final String COSMETIC_ARMOR_KEY_PREFIX = "ixnetix_cosmetic_armor_";
    private static final String ARMOR_VISIBLE_KEY_PREFIX = "ixnetix_armor_visible_";
    private static final int ARMOR_SLOT_COUNT = 4;
    /**
     * Indexed by UI slot 0 to 3, in the same order as equipmentSlot.
     */
    private static final String[] ARMOR_SLOT_NAMES = { "Head", "Chest", "Legs", "Feet" };

    private CloverCosmeticArmorServerHandler() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Broadcasts the new player's own state, then sends every online player's state, including
        // its own, to the new player.
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
            for (ServerPlayer other : player.server.getPlayerList().getPlayers())
                syncTo(player, other);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            sync(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            sync(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // The old entity's data is copied key by key, and compounds are deep-copied, so cosmetics
        // and visibility survive death and the two entities do not share tags.
        CompoundTag original = event.getOriginal().getPersistentData();
        CompoundTag current = player.getPersistentData();
        for (int i = 0; i < ARMOR_SLOT_COUNT; i++) {
            String cosmeticKey = cosmeticKey(i);
            if (original.contains(cosmeticKey))
                current.put(cosmeticKey, original.getCompound(cosmeticKey).copy());
            String visibleKey = visibleKey(i);
            if (original.contains(visibleKey))
                current.putBoolean(visibleKey, original.getBoolean(visibleKey));
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The event entity is the viewer; only the tracked player's state is sent, and only to
        // that viewer.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target)
            syncTo(viewer, target);
    }

    public static void cycle(Player player, int slot) {
        if (!(player instanceof ServerPlayer serverPlayer) || slot < 0 || slot >= ARMOR_SLOT_COUNT)
            return;

        // The old cosmetic is cleared and put back in the inventory before the search, so the
        // search can start after the slot it landed in. E.g. with matching helmets in slots 2 and
        // 7 and the old one returned to slot 4, slot 7 is chosen; with nothing after slot 4 the
        // result is None. Next time, with no previous cosmetic, slot 2 is chosen again.
        ItemStack previous = cosmeticArmor(serverPlayer, slot);
        setCosmeticArmor(serverPlayer, slot, ItemStack.EMPTY);
        int returnedSlot = returnToInventory(serverPlayer, previous);
        int nextSlot = nextMatchingArmorSlot(serverPlayer.getInventory(), slot, previous, returnedSlot);
        if (nextSlot >= 0) {
            ItemStack selected = removeOne(serverPlayer.getInventory(), nextSlot);
            setCosmeticArmor(serverPlayer, slot, selected);
            serverPlayer.displayClientMessage(
                    Component.literal("Cosmetic " + ARMOR_SLOT_NAMES[slot] + ": " + selected.getHoverName().getString()),
                    true);
        } else {
            serverPlayer.displayClientMessage(Component.literal("Cosmetic " + ARMOR_SLOT_NAMES[slot] + ": None"),
                    true);
        }
        // Pushes the inventory edits to the client before the cosmetic sync.
        serverPlayer.containerMenu.broadcastChanges();
        sync(serverPlayer);
    }

    public static void toggleArmorVisibility(Player player, int slot) {
        if (!(player instanceof ServerPlayer serverPlayer) || slot < 0 || slot >= ARMOR_SLOT_COUNT)
            return;

        // The flipped value is computed first but not saved if transformation armor blocks the
        // toggle.
        boolean visible = !armorVisible(serverPlayer, slot);
        // Inventory.armor is ordered feet to head, so UI slot 0 (Head) maps to index 3.
        if (CloverTransformationServerHandler.isTransformationArmor(serverPlayer.getInventory().armor.get(3 - slot))) {
            serverPlayer.displayClientMessage(Component.literal("Transformation armor is always visible"), true);
            return;
        }
        setArmorVisible(serverPlayer, slot, visible);
        serverPlayer.displayClientMessage(
                Component.literal(
                        "Armor " + ARMOR_SLOT_NAMES[slot] + ": " + (visible ? "Shown" : "Hidden")),
                true);
        sync(serverPlayer);
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload(player));
    }

    private static void syncTo(ServerPlayer viewer, ServerPlayer subject) {
        PacketDistributor.sendToPlayer(viewer, payload(subject));
    }

    private static CloverCosmeticArmorSyncPayload payload(ServerPlayer player) {
        String[] itemIds = new String[ARMOR_SLOT_COUNT];
        boolean[] visible = new boolean[ARMOR_SLOT_COUNT];
        for (int i = 0; i < ARMOR_SLOT_COUNT; i++) {
            ItemStack stack = cosmeticArmor(player, i);
            // An empty slot is sent as an empty string; both arrays are indexed by UI slot.
            itemIds[i] = stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            visible[i] = armorVisible(player, i);
        }
        return new CloverCosmeticArmorSyncPayload(player.getUUID(), itemIds, visible);
    }

    /**
     * Finds the first matching armor item after the slot the previous cosmetic was returned to,
     * or -1 when there is none, so cycling passes through "None". With no previous cosmetic,
     * the first matching item is chosen.
     */
    private static int nextMatchingArmorSlot(Inventory inventory, int uiSlot, ItemStack previous, int returnedSlot) {
        int first = -1;
        // With no previous cosmetic this starts true, so the first matching slot is returned at
        // once.
        boolean previousSeen = previous.isEmpty();

        for (int slot = 0; slot < inventory.items.size(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!matchesArmorSlot(stack, uiSlot))
                continue;
            if (first < 0)
                first = slot;
            if (previousSeen)
                return slot;
            // When the old cosmetic was dropped, returnedSlot is -1 and never matches, so the
            // method returns -1 and the slot becomes None.
            if (slot == returnedSlot)
                previousSeen = true;
        }

        return previous.isEmpty() ? first : -1;
    }

    /**
     * Returns a one-item copy and shrinks the source stack, emptying the slot when only one was
     * left; an empty slot yields EMPTY.
     */
    private static ItemStack removeOne(Inventory inventory, int slot) {
        ItemStack stack = inventory.getItem(slot);
        if (stack.isEmpty())
            return ItemStack.EMPTY;

        ItemStack selected = stack.copy();
        selected.setCount(1);
        if (stack.getCount() <= 1) {
            inventory.setItem(slot, ItemStack.EMPTY);
        } else {
            stack.shrink(1);
            inventory.setItem(slot, stack);
        }
        return selected;
    }

    /**
     * Places a single item in the first empty main-inventory slot without merging into stacks;
     * when there is none, the item is dropped and -1 is returned.
     */
    private static int returnToInventory(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty())
            return -1;
        Inventory inventory = player.getInventory();
        ItemStack copy = stack.copy();
        copy.setCount(1);
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, copy);
                return slot;
            }
        }
        player.drop(copy, false);
        player.displayClientMessage(Component.literal("Inventory full; cosmetic armor dropped."), true);
        return -1;
    }

    private static boolean matchesArmorSlot(ItemStack stack, int uiSlot) {
        return stack.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == equipmentSlot(uiSlot);
    }

    private static EquipmentSlot equipmentSlot(int uiSlot) {
        return switch (uiSlot) {
            case 0 -> EquipmentSlot.HEAD;
            case 1 -> EquipmentSlot.CHEST;
            case 2 -> EquipmentSlot.LEGS;
            // Covers 3 and any other value; callers bound slots to 0 to 3.
            default -> EquipmentSlot.FEET;
        };
    }

    /**
     * A stored entry that fails to parse, or that no longer fits the slot, has its key removed, so
     * bad data is cleared on first read. Valid entries come back with count 1.
     */
    public static ItemStack cosmeticArmor(ServerPlayer player, int slot) {
        CompoundTag data = player.getPersistentData();
        String key = cosmeticKey(slot);
        if (!data.contains(key))
            return ItemStack.EMPTY;
        try {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), data.getCompound(key));
            if (matchesArmorSlot(stack, slot)) {
                stack.setCount(1);
                return stack;
            }
        } catch (RuntimeException exception) {
            IxnetixMod.LOGGER.warn("Failed to load Black Clover cosmetic armor slot {}", slot, exception);
        }
        data.remove(key);
        return ItemStack.EMPTY;
    }

    private static void setCosmeticArmor(ServerPlayer player, int slot, ItemStack stack) {
        CompoundTag data = player.getPersistentData();
        String key = cosmeticKey(slot);
        if (stack.isEmpty()) {
            data.remove(key);
            return;
        }
        ItemStack copy = stack.copy();
        copy.setCount(1);
        data.put(key, copy.save(player.registryAccess(), new CompoundTag()));
    }

    public static boolean armorVisible(ServerPlayer player, int slot) {
        CompoundTag data = player.getPersistentData();
        String key = visibleKey(slot);
        // A missing key means visible, so armor is shown by default.
        return !data.contains(key) || data.getBoolean(key);
    }

    private static void setArmorVisible(ServerPlayer player, int slot, boolean visible) {
        player.getPersistentData().putBoolean(visibleKey(slot), visible);
    }

    private static String cosmeticKey(int slot) {
        return COSMETIC_ARMOR_KEY_PREFIX + slot;
    }

    private static String visibleKey(int slot) {
        return ARMOR_VISIBLE_KEY_PREFIX + slot;
    }
}
