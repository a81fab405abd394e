/*
 * Keeps a four-slot sword ring for each player while hasActiveTrueDevilUnion holds. On the server,
 * each slot's sword index and copied color are stored in the player's persistent NBT; clients hold
 * copies in caches keyed by player UUID, filled from CloverUnionSwordRingSyncPayload. Geometry
 * methods place each slot at a fixed offset around the player and cast the look ray to find which
 * slot is aimed at. swapWithSlot trades the main-hand item with a slot, then
 * enforceCarriedSwordLimit sends extra inventory swords back into the ring. Server reads call
 * ensureInitialized first, so a player with no flag gets the default layout from reset.
 */
package net.ixnetix.network;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.BlackDividerItem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverUnionSwordRing {
    public static final int SWORD_COUNT = 4;
    /**
     * Marks a slot with no sword. Lookups also return it for null, out-of-range or non-ring input.
     */
    public static final int EMPTY_SLOT = -1;
    public static final double DISTANCE = 3.0D;
    public static final double HEIGHT = 1.15D;
    public static final double INTERACTION_REACH = 4.75D;
    /**
     * NBT keys live in getPersistentData; slot i uses the prefix plus i, so slot 2 uses ..._slot_2
     * and ..._slot_color_2.
     */
    private static final String SLOTS_INITIALIZED_KEY = "ixnetix_union_sword_slots_initialized";
    private static final String SLOT_KEY_PREFIX = "ixnetix_union_sword_slot_";
    private static final String SLOT_COLOR_KEY_PREFIX = "ixnetix_union_sword_slot_color_";
    /**
     * Gives interaction boxes 0.68 blocks across and 1.84 tall, centered on position().
     */
    private static final double HITBOX_HALF_WIDTH = 0.34D;
    private static final double HITBOX_HALF_HEIGHT = 0.92D;
    /**
     * Client-side copies of the ring, written by updateClientSlots and read by swordAt and
     * copiedColorAt; each array holds one entry per slot.
     */
    private static final Map<UUID, int[]> CLIENT_SLOTS = new ConcurrentHashMap<>();
    private static final Map<UUID, int[]> CLIENT_COLORS = new ConcurrentHashMap<>();
    /**
     * Horizontal (x, z) offsets per slot: slot 0 at -z, 1 at +x, 2 at +z, 3 at -x, each DISTANCE
     * out along world axes whatever way the player faces.
     */
    private static final double[][] OFFSETS = {{0.0D, -DISTANCE}, {DISTANCE, 0.0D}, {0.0D, DISTANCE}, {-DISTANCE, 0.0D}};

    private CloverUnionSwordRing() {
    }

    public static Vec3 position(Player player, int swordIndex) {
        // A partial tick of 1.0 makes the lerp land on the current position.
        return position(player, swordIndex, 1.0F);
    }

    public static Vec3 position(Player player, int swordIndex, float partialTick) {
        // floorMod wraps any index into 0..3, so -1 maps to slot 3 and 5 to slot 1.
        int index = Math.floorMod(swordIndex, SWORD_COUNT);
        // Lerping from the previous to the current position keeps the rendered point in step
        // between ticks; a player at (10, 64, 10) puts slot 1 at (13, 65.15, 10).
        double x = Mth.lerp(partialTick, player.xo, player.getX());
        double y = Mth.lerp(partialTick, player.yo, player.getY());
        double z = Mth.lerp(partialTick, player.zo, player.getZ());
        return new Vec3(x + OFFSETS[index][0], y + HEIGHT, z + OFFSETS[index][1]);
    }

    public static AABB interactionBox(Player player, int swordIndex) {
        Vec3 center = position(player, swordIndex);
        return new AABB(center.x - HITBOX_HALF_WIDTH, center.y - HITBOX_HALF_HEIGHT, center.z - HITBOX_HALF_WIDTH,
                center.x + HITBOX_HALF_WIDTH, center.y + HITBOX_HALF_HEIGHT, center.z + HITBOX_HALF_WIDTH);
    }

    /**
     * Returns the slot whose box the look ray crosses nearest the eye, or EMPTY_SLOT when the
     * union is inactive or no box is hit.
     */
    public static int aimedSword(Player player) {
        if (player == null || !CloverTransformationServerHandler.hasActiveTrueDevilUnion(player)) return EMPTY_SLOT;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // A block in the way shortens the ray to the block hit plus 0.08, capped at
        // INTERACTION_REACH, so swords behind that block can't be picked; a wall 2.0 away gives a
        // reach of 2.08.
        HitResult blockHit = player.pick(INTERACTION_REACH, 1.0F, false);
        double unobstructedReach = blockHit.getType() == HitResult.Type.BLOCK
                ? Math.min(INTERACTION_REACH, eye.distanceTo(blockHit.getLocation()) + 0.08D)
                : INTERACTION_REACH;
        Vec3 end = eye.add(look.scale(unobstructedReach));
        int closestIndex = EMPTY_SLOT;
        double closestDistance = Double.MAX_VALUE;
        for (int index = 0; index < SWORD_COUNT; index++) {
            Optional<Vec3> hit = interactionBox(player, index).clip(eye, end);
            if (hit.isEmpty()) continue;
            // Squared distance is enough for ordering, and strict less-than keeps the lower index
            // on ties.
            double distance = eye.distanceToSqr(hit.get());
            if (distance < closestDistance) {
                closestDistance = distance;
                closestIndex = index;
            }
        }
        return closestIndex;
    }

    public static net.minecraft.world.item.Item swordItem(int swordIndex) {
        // Maps index 0..3 to its item; any other value gives null, which callers treat as no
        // sword.
        return switch (swordIndex) {
            case 0 -> IxnetixModItems.DEMON_SLAYER.get();
            case 1 -> IxnetixModItems.DEMON_DWELLER.get();
            case 2 -> IxnetixModItems.DEMON_DESTROYER.get();
            case 3 -> IxnetixModItems.DEMON_SLASHER.get();
            default -> null;
        };
    }

    public static int swordIndex(net.minecraft.world.item.ItemStack stack) {
        // Reverse of swordItem. BLACK_DIVIDER also maps to 0, so it shares the DEMON_SLAYER index.
        if (stack == null || stack.isEmpty()) return EMPTY_SLOT;
        if (stack.is(IxnetixModItems.BLACK_DIVIDER.get())) return 0;
        for (int swordIndex = 0; swordIndex < SWORD_COUNT; swordIndex++) {
            if (stack.is(swordItem(swordIndex))) return swordIndex;
        }
        return EMPTY_SLOT;
    }

    /**
     * Returns false only when the union is inactive or the item isn't a ring sword. Past those
     * checks it returns true even when no slot holds the sword, after an action-bar message saying
     * whether the sword is already in a hand or unavailable.
     */
    public static boolean equipSwordForSpell(ServerPlayer player, net.minecraft.world.item.Item requestedItem) {
        if (player == null || requestedItem == null || !CloverTransformationServerHandler.hasActiveTrueDevilUnion(player)) return false;
        // Wrapping the item in a stack reuses swordIndex, so a BLACK_DIVIDER request resolves to
        // index 0.
        int requestedSwordIndex = swordIndex(new net.minecraft.world.item.ItemStack(requestedItem));
        if (requestedSwordIndex == EMPTY_SLOT) return false;
        ensureInitialized(player);
        for (int slotIndex = 0; slotIndex < SWORD_COUNT; slotIndex++) {
            // Searches by content, since after swaps any slot may hold any sword.
            if (swordAt(player, slotIndex) != requestedSwordIndex) continue;
            swapWithSlot(player, slotIndex);
            return true;
        }
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                player.getMainHandItem().is(requestedItem) || player.getOffhandItem().is(requestedItem)
                        ? new net.minecraft.world.item.ItemStack(requestedItem).getHoverName().getString() + " is already equipped"
                        : "That sword is not available in the True Devil Union ring"), true);
        return true;
    }

    /**
     * With an empty slot, the held sword moves in; this fails if the hand holds no ring sword.
     * With an occupied slot, its sword goes to the main hand and the held item either takes the
     * slot, if it is a ring sword, or goes to the inventory or the ground, leaving the slot empty.
     * Both paths end with enforceCarriedSwordLimit and an inventory broadcast.
     */
    public static boolean swapWithSlot(ServerPlayer player, int slotIndex) {
        if (player == null || slotIndex < 0 || slotIndex >= SWORD_COUNT || !CloverTransformationServerHandler.hasActiveTrueDevilUnion(player)) return false;
        int selectedSwordIndex = swordAt(player, slotIndex);
        // Takes a copy because the hand is overwritten before held is stored.
        net.minecraft.world.item.ItemStack held = player.getMainHandItem().copy();
        // Passes BLACK_DIVIDER through restoreToDemonSlayer before it is indexed and stored.
        if (held.is(IxnetixModItems.BLACK_DIVIDER.get())) held = BlackDividerItem.restoreToDemonSlayer(held);
        int heldSwordIndex = swordIndex(held);
        if (selectedSwordIndex == EMPTY_SLOT) {
            if (heldSwordIndex == EMPTY_SLOT) return false;
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            setSwordAt(player, slotIndex, held);
            enforceCarriedSwordLimit(player);
            finishSwordSwap(player);
            // Pitch rises with sword index: index 2 gives 0.92 + 0.12 = 1.04.
            player.serverLevel().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.TRIDENT_RETURN,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.72F, 0.92F + heldSwordIndex * 0.06F);
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(held.getHoverName().getString() + " returned"), true);
            return true;
        }
        // Built fresh from the stored index and color rather than from a saved stack.
        net.minecraft.world.item.ItemStack selectedStack = swordStackAt(player, slotIndex);
        if (selectedStack.isEmpty()) return false;
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, selectedStack);
        if (heldSwordIndex >= 0) {
            setSwordAt(player, slotIndex, held);
        } else {
            setSwordAt(player, slotIndex, EMPTY_SLOT);
            // If the inventory can't take the item, it is dropped into the world.
            if (!held.isEmpty() && !player.getInventory().add(held)) player.drop(held, false);
        }
        enforceCarriedSwordLimit(player);
        finishSwordSwap(player);
        // Index 3 gives 1.08 + 0.24 = 1.32.
        player.serverLevel().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.TRIDENT_RETURN,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.85F, 1.08F + selectedSwordIndex * 0.08F);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(selectedStack.getHoverName().getString() + " equipped"), true);
        return true;
    }

    /**
     * Keeps one ring sword in inventory slots 0..35. The selected hotbar slot wins if it holds
     * one, else the lowest slot that does; every other sword is removed and passed to
     * returnSwordToRing. With swords in slots 0 and 5 and a non-sword selected, slot 0 is kept and
     * slot 5 returned.
     */
    private static void enforceCarriedSwordLimit(ServerPlayer player) {
        boolean changed = false;
        int selectedSlot = player.getInventory().selected;
        int keptInventorySwordSlot = swordIndex(player.getInventory().getItem(selectedSlot)) != EMPTY_SLOT
                ? selectedSlot
                : firstInventorySwordSlot(player);
        for (int inventorySlot = 0; inventorySlot < 36; inventorySlot++) {
            if (inventorySlot == keptInventorySwordSlot) continue;
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(inventorySlot);
            if (swordIndex(stack) == EMPTY_SLOT) continue;
            net.minecraft.world.item.ItemStack returnedStack = stack.copy();
            if (returnedStack.is(IxnetixModItems.BLACK_DIVIDER.get()))
                returnedStack = BlackDividerItem.restoreToDemonSlayer(returnedStack);
            player.getInventory().setItem(inventorySlot, net.minecraft.world.item.ItemStack.EMPTY);
            returnSwordToRing(player, returnedStack);
            changed = true;
        }
        // Broadcasts only when a sword was moved.
        if (changed) finishSwordSwap(player);
    }

    private static int firstInventorySwordSlot(ServerPlayer player) {
        for (int inventorySlot = 0; inventorySlot < 36; inventorySlot++) {
            if (swordIndex(player.getInventory().getItem(inventorySlot)) != EMPTY_SLOT) return inventorySlot;
        }
        return EMPTY_SLOT;
    }

    /**
     * Prefers a slot already assigned this sword's index, then the first empty slot, so a
     * returning sword reuses its old position.
     */
    private static void returnSwordToRing(ServerPlayer player, net.minecraft.world.item.ItemStack sword) {
        int returnedSwordIndex = swordIndex(sword);
        for (int slotIndex = 0; slotIndex < SWORD_COUNT; slotIndex++) {
            if (swordAt(player, slotIndex) == returnedSwordIndex) {
                setSwordAt(player, slotIndex, sword);
                return;
            }
        }
        for (int slotIndex = 0; slotIndex < SWORD_COUNT; slotIndex++) {
            if (swordAt(player, slotIndex) == EMPTY_SLOT) {
                setSwordAt(player, slotIndex, sword);
                return;
            }
        }
    }

    /**
     * Marks the inventory dirty and pushes changes for both the player's own menu and any open
     * container menu.
     */
    private static void finishSwordSwap(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    public static int swordAt(Player player, int slotIndex) {
        // On the client, the synced cache is read; with no entry yet, the default layout where
        // slot i holds sword i is assumed. The server reads NBT after ensureInitialized.
        if (player == null || slotIndex < 0 || slotIndex >= SWORD_COUNT) return EMPTY_SLOT;
        if (player.level().isClientSide()) {
            int[] slots = CLIENT_SLOTS.get(player.getUUID());
            return slots == null ? slotIndex : slots[slotIndex];
        }
        if (!(player instanceof ServerPlayer serverPlayer)) return EMPTY_SLOT;
        ensureInitialized(serverPlayer);
        // Stored as sword index + 1, so 0 marks an empty slot
        return serverPlayer.getPersistentData().getInt(slotKey(slotIndex)) - 1;
    }

    /**
     * Returns EMPTY when the slot has no sword; the color comes from copiedColorAt, which gives -1
     * when none is stored.
     */
    public static net.minecraft.world.item.ItemStack swordStackAt(Player player, int slotIndex) {
        net.minecraft.world.item.Item item = swordItem(swordAt(player, slotIndex));
        if (item == null) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
        CloverDemonDwellerCopyHandler.setCopiedItemColor(stack, copiedColorAt(player, slotIndex));
        return stack;
    }

    /**
     * While the union is active, it initializes the ring, trims carried swords and empties slots
     * whose sword the player carries; otherwise it wipes the ring data.
     */
    public static void refresh(ServerPlayer player) {
        if (player == null) return;
        if (CloverTransformationServerHandler.hasActiveTrueDevilUnion(player)) {
            ensureInitialized(player);
            enforceCarriedSwordLimit(player);
            reconcileOwnedSwords(player);
        } else {
            clear(player);
        }
    }

    /**
     * Builds the default layout: slot i holds sword i unless the player already carries that sword
     * somewhere in the inventory, in which case the slot starts empty. All colors are cleared.
     */
    public static void reset(ServerPlayer player) {
        if (player == null) return;
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        data.putBoolean(SLOTS_INITIALIZED_KEY, true);
        for (int slot = 0; slot < SWORD_COUNT; slot++) {
            data.putInt(slotKey(slot), ownsSword(player, slot) ? 0 : slot + 1);
            data.putInt(slotColorKey(slot), 0);
        }
        sync(player);
    }

    public static void ensureInitialized(ServerPlayer player) {
        // Once the flag is set, existing assignments are kept.
        if (player == null || player.getPersistentData().getBoolean(SLOTS_INITIALIZED_KEY)) return;
        reset(player);
    }

    public static void setSwordAt(ServerPlayer player, int slotIndex, int swordIndex) {
        // swordIndex may be EMPTY_SLOT, which stores 0 and empties the slot; any stored color is
        // cleared.
        if (player == null || slotIndex < 0 || slotIndex >= SWORD_COUNT || swordIndex < EMPTY_SLOT || swordIndex >= SWORD_COUNT) return;
        ensureInitialized(player);
        player.getPersistentData().putInt(slotKey(slotIndex), swordIndex + 1);
        player.getPersistentData().putInt(slotColorKey(slotIndex), 0);
        sync(player);
    }

    /**
     * A stack that isn't a ring sword stores 0 and empties the slot. Only index 1 keeps a copied
     * color, stored +1 like the index; every other sword stores 0 for no color.
     */
    public static void setSwordAt(ServerPlayer player, int slotIndex, net.minecraft.world.item.ItemStack stack) {
        if (player == null || slotIndex < 0 || slotIndex >= SWORD_COUNT) return;
        int swordIndex = swordIndex(stack);
        ensureInitialized(player);
        player.getPersistentData().putInt(slotKey(slotIndex), swordIndex + 1);
        int copiedColor = swordIndex == 1 ? CloverDemonDwellerCopyHandler.copiedItemColor(stack) : -1;
        player.getPersistentData().putInt(slotColorKey(slotIndex), copiedColor + 1);
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        if (player == null) return;
        // Sends to every player tracking this one, plus the player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload(player));
    }

    /**
     * Sends one subject's ring to a single viewer.
     */
    public static void syncTo(ServerPlayer viewer, ServerPlayer subject) {
        if (viewer == null || subject == null) return;
        PacketDistributor.sendToPlayer(viewer, payload(subject));
    }

    public static void updateClientSlots(UUID playerId, int slot0, int slot1, int slot2, int slot3,
                                         int color0, int color1, int color2, int color3) {
        // Out-of-range sword indexes and colors outside 0..0xFFFFFF become EMPTY_SLOT, so an
        // all-EMPTY_SLOT payload leaves the client with an empty ring.
        if (playerId == null) return;
        CLIENT_SLOTS.put(playerId, new int[]{validSwordIndex(slot0), validSwordIndex(slot1),
                validSwordIndex(slot2), validSwordIndex(slot3)});
        CLIENT_COLORS.put(playerId, new int[]{validCopiedColor(color0), validCopiedColor(color1),
                validCopiedColor(color2), validCopiedColor(color3)});
    }

    /**
     * Scans every slot of the player's inventory container; a BLACK_DIVIDER counts as owning sword
     * 0.
     */
    public static boolean ownsSword(Player player, int swordIndex) {
        net.minecraft.world.item.Item item = swordItem(swordIndex);
        if (player == null || item == null) return false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item) || swordIndex == 0 && stack.is(IxnetixModItems.BLACK_DIVIDER.get())) return true;
        }
        return false;
    }

    /**
     * Empties any slot whose sword the player also carries, so one sword isn't in the ring and the
     * inventory at once.
     */
    private static void reconcileOwnedSwords(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        boolean changed = false;
        for (int slot = 0; slot < SWORD_COUNT; slot++) {
            int swordIndex = data.getInt(slotKey(slot)) - 1;
            if (swordIndex < 0 || !ownsSword(player, swordIndex)) continue;
            data.putInt(slotKey(slot), 0);
            data.putInt(slotColorKey(slot), 0);
            changed = true;
        }
        if (changed) sync(player);
    }

    private static void clear(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // Players never initialized are skipped, so no sync is sent. Otherwise every key is
        // removed, so the next union runs reset again.
        if (!data.getBoolean(SLOTS_INITIALIZED_KEY)) return;
        data.remove(SLOTS_INITIALIZED_KEY);
        for (int slot = 0; slot < SWORD_COUNT; slot++) {
            data.remove(slotKey(slot));
            data.remove(slotColorKey(slot));
        }
        sync(player);
    }

    private static CloverUnionSwordRingSyncPayload payload(ServerPlayer player) {
        // Outside the union every field is EMPTY_SLOT, so clients see an empty ring.
        if (!CloverTransformationServerHandler.hasActiveTrueDevilUnion(player)) {
            return new CloverUnionSwordRingSyncPayload(player.getUUID(), EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT,
                    EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT, EMPTY_SLOT);
        }
        ensureInitialized(player);
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // Subtracting 1 decodes the stored values, turning 0 into EMPTY_SLOT.
        return new CloverUnionSwordRingSyncPayload(player.getUUID(), data.getInt(slotKey(0)) - 1,
                data.getInt(slotKey(1)) - 1, data.getInt(slotKey(2)) - 1, data.getInt(slotKey(3)) - 1,
                data.getInt(slotColorKey(0)) - 1, data.getInt(slotColorKey(1)) - 1,
                data.getInt(slotColorKey(2)) - 1, data.getInt(slotColorKey(3)) - 1);
    }

    /**
     * EMPTY_SLOT (-1) stands for no color; on the client a missing cache entry also means no
     * color.
     */
    private static int copiedColorAt(Player player, int slotIndex) {
        if (player == null || slotIndex < 0 || slotIndex >= SWORD_COUNT) return EMPTY_SLOT;
        if (player.level().isClientSide()) {
            int[] colors = CLIENT_COLORS.get(player.getUUID());
            return colors == null ? EMPTY_SLOT : colors[slotIndex];
        }
        if (!(player instanceof ServerPlayer serverPlayer)) return EMPTY_SLOT;
        ensureInitialized(serverPlayer);
        return serverPlayer.getPersistentData().getInt(slotColorKey(slotIndex)) - 1;
    }

    private static int validSwordIndex(int swordIndex) {
        return swordIndex >= 0 && swordIndex < SWORD_COUNT ? swordIndex : EMPTY_SLOT;
    }

    private static int validCopiedColor(int color) {
        // Accepts 24-bit RGB values only.
        return color >= 0 && color <= 0xFFFFFF ? color : EMPTY_SLOT;
    }

    private static String slotKey(int slotIndex) {
        return SLOT_KEY_PREFIX + slotIndex;
    }

    private static String slotColorKey(int slotIndex) {
        return SLOT_COLOR_KEY_PREFIX + slotIndex;
    }
}
