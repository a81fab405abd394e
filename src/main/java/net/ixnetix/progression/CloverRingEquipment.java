/*
 * Keeps eight accessory slots per player in the player's persistent NBT, two slots for each of
 * four accessory types, and lets the server cycle each slot through matching items in the main
 * inventory. Reads go through equippedAccessory, which parses the stored tag and falls back to an
 * older single-ring key for slot 0; migrateLegacyRing moves that key into slot 0 before writes. A
 * cycle clears the slot, returns the old item to the inventory and picks the next matching stack,
 * then saves, syncs the list to the client and resyncs mana. Event handlers copy the tags across
 * player cloning and resend the list on login, respawn and dimension change, and a once-per-second
 * tick gives a roll to any unrolled accessory.
 */
package net.ixnetix.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.ixnetix.IxnetixMod;
import net.ixnetix.item.CloverRingData;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverRingSyncPayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverRingEquipment {
    private static final String LEGACY_RING_KEY = "ixnetix_equipped_ring";
    private static final String ACCESSORY_KEY_PREFIX = "ixnetix_equipped_accessory_";
    /**
     * With two slots per type, the eight slots map to types 0 to 3 through slotType; for example,
     * slots 4 and 5 are both type 2.
     */
    public static final int SLOTS_PER_TYPE = 2;
    public static final int SLOT_COUNT = 8;

    private CloverRingEquipment() {
    }

    public static ItemStack equippedAccessory(Player player, int slot) {
        // A null player or an out-of-range slot yields ItemStack.EMPTY instead of throwing.
        if (player == null || slot < 0 || slot >= SLOT_COUNT) return ItemStack.EMPTY;
        String key = accessoryKey(slot);
        if (player.getPersistentData().contains(key)) {
            return loadAccessory(player, key, slotType(slot));
        }
        // The legacy key is read only for slot 0 and only when the new key is absent, so reads
        // still see an old ring before migrateLegacyRing has run.
        if (slot == 0 && player.getPersistentData().contains(LEGACY_RING_KEY)) {
            return loadAccessory(player, LEGACY_RING_KEY, 0);
        }
        return ItemStack.EMPTY;
    }

    public static List<ItemStack> equippedAccessories(Player player) {
        List<ItemStack> accessories = new ArrayList<>(SLOT_COUNT);
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            accessories.add(equippedAccessory(player, slot));
        }
        // The result is unmodifiable and always has SLOT_COUNT entries, with EMPTY for free slots,
        // so each index equals its slot number.
        return List.copyOf(accessories);
    }

    public static ItemStack equippedRing(Player player) {
        return equippedAccessory(player, 0);
    }

    public static int bonus(Player player, String affixId) {
        int total = 0;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            // Empty slots are passed through as EMPTY, so the total is just the sum of
            // CloverRingData.bonus over all eight slots.
            total += CloverRingData.bonus(equippedAccessory(player, slot), affixId);
        }
        return total;
    }

    public static void cycle(Player player, int slot) {
        if (!(player instanceof ServerPlayer serverPlayer) || slot < 0 || slot >= SLOT_COUNT) return;
        // Migration comes first so that slot 0 is read from and written to the new key rather than
        // the legacy one.
        migrateLegacyRing(serverPlayer);
        int type = slotType(slot);
        ItemStack previous = equippedAccessory(serverPlayer, slot);
        // The slot is cleared before the old item goes back to the inventory, so the item is never
        // both equipped and held at once.
        setEquippedAccessory(serverPlayer, slot, ItemStack.EMPTY);
        int returnedSlot = returnToInventory(serverPlayer, previous);
        // Example: same-type stacks sit in slots 3 and 7 and slot 3 is equipped and returned to
        // slot 3; the scan marks slot 3 as seen and picks 7. From slot 7 with nothing later, the
        // result is -1 and the slot becomes None; the next cycle, with nothing equipped, starts
        // again at the first match.
        int nextSlot = nextAccessorySlot(serverPlayer.getInventory(), type, previous, returnedSlot);
        ItemStack selected = nextSlot < 0 ? ItemStack.EMPTY : removeOne(serverPlayer.getInventory(), nextSlot);
        if (!selected.isEmpty()) {
            // The roll uses a fresh Random seeded from the player's own random source.
            CloverRingData.ensureRolled(selected, new Random(serverPlayer.getRandom().nextLong()));
            setEquippedAccessory(serverPlayer, slot, selected);
            serverPlayer.displayClientMessage(Component.literal("Equipped " + CloverRingData.accessoryTypeName(type) + ": ")
                    .append(selected.getHoverName()), true);
        } else {
            serverPlayer.displayClientMessage(Component.literal("Equipped " + CloverRingData.accessoryTypeName(type) + ": None"), true);
        }
        serverPlayer.containerMenu.broadcastChanges();
        CloverPlayerPersistentData.save(serverPlayer);
        sync(serverPlayer);
        CloverMagicServerHandler.syncMana(serverPlayer);
    }

    // A dimension change does not fire a respawn, so the client copy is refreshed here.
    @SubscribeEvent
    public static void onChangedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) sync(serverPlayer);
    }

    @SubscribeEvent
    public static void onClone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Each present key is copied as a separate tag, so the new player entity shares no tag
        // objects with the old one; a legacy key is carried over as-is and migrated later.
        CompoundTag original = event.getOriginal().getPersistentData();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            String key = accessoryKey(slot);
            if (original.contains(key)) player.getPersistentData().put(key, original.getCompound(key).copy());
        }
        if (original.contains(LEGACY_RING_KEY)) player.getPersistentData().put(LEGACY_RING_KEY, original.getCompound(LEGACY_RING_KEY).copy());
    }

    public static void sync(ServerPlayer player) {
        migrateLegacyRing(player);
        PacketDistributor.sendToPlayer(player, new CloverRingSyncPayload(equippedAccessories(player)));
    }

    @SubscribeEvent public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) sync(player); }
    @SubscribeEvent public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) sync(player); }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // This runs only every 20th tick of each server player.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        migrateLegacyRing(player);
        boolean changed = false;
        boolean equippedChanged = false;
        Random random = new Random(player.getRandom().nextLong());
        // Only the main items list is scanned; accessories that already have a roll are skipped.
        for (ItemStack stack : player.getInventory().items) {
            if (!CloverRingData.isAccessory(stack) || CloverRingData.hasRoll(stack)) continue;
            CloverRingData.ensureRolled(stack, random);
            changed = true;
        }
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            ItemStack equipped = equippedAccessory(player, slot);
            if (equipped.isEmpty() || CloverRingData.hasRoll(equipped)) continue;
            CloverRingData.ensureRolled(equipped, random);
            // The equipped stack is freshly parsed from NBT, so the roll must be written back or
            // it is lost.
            setEquippedAccessory(player, slot, equipped);
            changed = true;
            equippedChanged = true;
        }
        if (changed) {
            player.containerMenu.broadcastChanges();
            CloverPlayerPersistentData.save(player);
            sync(player);
            // Mana is resynced only when an equipped accessory changed, not for inventory-only
            // rolls.
            if (equippedChanged) CloverMagicServerHandler.syncMana(player);
        }
    }

    private static ItemStack loadAccessory(Player player, String key, int expectedType) {
        try {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), player.getPersistentData().getCompound(key));
            // The stack is accepted only if its type matches the slot's type, and its count is
            // forced to 1.
            if (CloverRingData.isAccessory(stack) && CloverRingData.accessoryType(stack) == expectedType) {
                stack.setCount(1);
                return stack;
            }
        } catch (RuntimeException exception) {
            // A tag that fails to parse is logged, and the slot is treated as empty.
            IxnetixMod.LOGGER.warn("Failed to load equipped Black Clover accessory for {}", player.getName().getString(), exception);
        }
        return ItemStack.EMPTY;
    }

    private static void migrateLegacyRing(ServerPlayer player) {
        if (!player.getPersistentData().contains(LEGACY_RING_KEY)) return;
        // If slot 0 already holds data under the new key, the legacy ring is removed without being
        // loaded.
        if (!player.getPersistentData().contains(accessoryKey(0))) {
            ItemStack legacy = loadAccessory(player, LEGACY_RING_KEY, 0);
            if (!legacy.isEmpty()) setEquippedAccessory(player, 0, legacy);
        }
        player.getPersistentData().remove(LEGACY_RING_KEY);
        CloverPlayerPersistentData.save(player);
    }

    private static void setEquippedAccessory(ServerPlayer player, int slot, ItemStack stack) {
        String key = accessoryKey(slot);
        if (stack == null || stack.isEmpty()) {
            player.getPersistentData().remove(key);
            return;
        }
        // A stack whose type does not match the slot is ignored, and the stored key is left
        // untouched.
        if (CloverRingData.accessoryType(stack) != slotType(slot)) return;
        ItemStack copy = stack.copyWithCount(1);
        player.getPersistentData().put(key, copy.save(player.registryAccess(), new CompoundTag()));
    }

    private static int nextAccessorySlot(Inventory inventory, int type, ItemStack previous, int returnedSlot) {
        int first = -1;
        // When nothing was equipped, previousSeen starts true, so the first stack of the type is
        // returned.
        boolean previousSeen = previous.isEmpty();
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            if (CloverRingData.accessoryType(inventory.getItem(slot)) != type) continue;
            if (first < 0) first = slot;
            if (previousSeen) return slot;
            // The returned item is itself of this type, so reaching its slot marks the point after
            // which the next match is chosen.
            if (slot == returnedSlot) previousSeen = true;
        }
        // Running out of matches yields -1 when something was equipped, which unequips, and yields
        // the first match otherwise.
        return previous.isEmpty() ? first : -1;
    }

    private static ItemStack removeOne(Inventory inventory, int slot) {
        ItemStack stack = inventory.getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack selected = stack.copyWithCount(1);
        // A single copy is handed out, and the inventory slot is either cleared or shrunk by one.
        if (stack.getCount() <= 1) inventory.setItem(slot, ItemStack.EMPTY);
        else stack.shrink(1);
        return selected;
    }

    private static int returnToInventory(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return -1;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, stack.copyWithCount(1));
                return slot;
            }
        }
        // When there is no empty slot, the item is dropped and -1 is returned, so
        // nextAccessorySlot finds no seen slot and the cycle leaves the slot empty.
        player.drop(stack.copyWithCount(1), false);
        player.displayClientMessage(Component.literal("Inventory full; equipped accessory dropped."), true);
        return -1;
    }

    private static int slotType(int slot) {
        // Integer division pairs slots, for example 6 / 2 = 3.
        return slot / SLOTS_PER_TYPE;
    }

    private static String accessoryKey(int slot) {
        return ACCESSORY_KEY_PREFIX + slot;
    }
}
