/*
 * While a server player is alive and their active transformation id is 11, each post-tick makes
 * sure both hands hold a Death Scythe flagged in custom data; once that stops being true, the
 * flagged scythes are removed and the saved hands come back. The BACKUP compound in persistent
 * data is the shared state: begin returns at once while it exists and clear returns at once
 * without it, so calling them every tick repeats no work. A non-empty, unflagged stack pushed out
 * of a hand goes to the inventory or is dropped at the player. Death and logout call
 * endTransformation for id 11, and a tossed flagged scythe's item entity is discarded.
 */
package net.ixnetix.network;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.SlashArmorItem;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Fills both hands with bound Death Scythes while the slash transformation is active and restores the saved hands afterwards. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSlashArmorHands {
    /**
     * Persistent-data key for the saved hotbar index and both hand stacks; its presence marks the
     * swap as active.
     */
    private static final String BACKUP = "ixnetix_slash_hands";
    /**
     * Custom-data boolean set on each summoned scythe.
     */
    private static final String BOUND = "ixnetix_slash_summoned";
    /**
     * True when the chest slot holds any SlashArmorItem.
     */
    public static boolean armorVisible(LivingEntity e) { return e.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof SlashArmorItem; }
    /**
     * Needs both the Death Scythe item and the flag, so an ordinary Death Scythe the player owns
     * counts as unbound and is kept rather than deleted.
     */
    public static boolean bound(ItemStack s) { return s.is(IxnetixModItems.DEATH_SCYTHE.get()) && s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(BOUND); }
    /**
     * Builds a new single scythe with the flag set on each call.
     */
    private static ItemStack weapon() { ItemStack s = new ItemStack(IxnetixModItems.DEATH_SCYTHE.get()); CompoundTag t = new CompoundTag(); t.putBoolean(BOUND, true); CustomData.set(DataComponents.CUSTOM_DATA, s, t); return s; }

    /**
     * Captures the hands before equipping, once per transformation.
     */
    public static void begin(ServerPlayer p) {
        if (p.getPersistentData().contains(BACKUP)) return;
        if (!p.getPersistentData().contains(BACKUP)) {
            CompoundTag t = new CompoundTag();
            // The selected index is saved so clear restores the main-hand stack into that same
            // hotbar slot, even if the player scrolls to another slot meanwhile.
            t.putInt("slot", p.getInventory().selected);
            // saveOptional also encodes an empty hand, and parseOptional in clear reads it back as
            // empty.
            t.put("main", p.getMainHandItem().saveOptional(p.registryAccess()));
            t.put("off", p.getOffhandItem().saveOptional(p.registryAccess()));
            p.getPersistentData().put(BACKUP, t);
            // The saved stacks now exist only in the tag until clear, so emptying the hands here
            // keeps them from being duplicated into the inventory by equipInitial.
            p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
        equipInitial(p);
    }

    /**
     * Moves a displaced stack into the inventory; empty stacks and flagged scythes are skipped, so
     * summoned weapons are never saved.
     */
    private static void store(ServerPlayer p, ItemStack s) {
        if (s.isEmpty() || bound(s)) return;
        ItemStack v = s.copy();
        // If the inventory cannot take the whole copy, the copy is dropped at the player.
        if (!p.getInventory().add(v)) p.drop(v, false);
    }

    /**
     * Only pushes pending container changes to the client.
     */
    public static void maintain(ServerPlayer p) { p.containerMenu.broadcastChanges(); }

    /**
     * For each hand not already holding a flagged scythe, the hand is emptied, its old stack
     * stored, then a new scythe set.
     */
    private static void equipInitial(ServerPlayer p) {
        if (!p.getPersistentData().contains(BACKUP)) return;
        for (EquipmentSlot hand : new EquipmentSlot[] { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND })
            if (!bound(p.getItemBySlot(hand))) { ItemStack old = p.getItemBySlot(hand); p.setItemSlot(hand, ItemStack.EMPTY); store(p, old); p.setItemSlot(hand, weapon()); }
        p.containerMenu.broadcastChanges();
    }

    /**
     * Undoes begin.
     */
    public static void clear(ServerPlayer p) {
        if (!p.getPersistentData().contains(BACKUP)) return;
        // The tag is copied and removed first, so any later call returns at the guard.
        CompoundTag t = p.getPersistentData().getCompound(BACKUP).copy(); p.getPersistentData().remove(BACKUP);
        // Scans every inventory slot, not just the hands, in case a scythe was moved.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (bound(p.getInventory().getItem(i))) p.getInventory().setItem(i, ItemStack.EMPTY);
        // Also removes a flagged scythe held on the cursor in an open menu.
        if (bound(p.containerMenu.getCarried())) p.containerMenu.setCarried(ItemStack.EMPTY);
        int slot = t.getInt("slot"); ItemStack main = ItemStack.parseOptional(p.registryAccess(), t.getCompound("main")), off = ItemStack.parseOptional(p.registryAccess(), t.getCompound("off"));
        // Whatever now sits in the saved slot is stored before the original main-hand stack is put
        // back; the off hand follows the same pattern.
        ItemStack old = p.getInventory().getItem(slot); p.getInventory().setItem(slot, ItemStack.EMPTY); store(p, old); p.getInventory().setItem(slot, main);
        old = p.getOffhandItem(); p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY); store(p, old); p.setItemSlot(EquipmentSlot.OFFHAND, off); p.containerMenu.broadcastChanges();
    }

    /**
     * Runs for server players only; on every other tick clear is called, and it returns at once
     * when no backup exists.
     */
    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) { if (e.getEntity() instanceof ServerPlayer p) { if (p.isAlive() && CloverTransformationServerHandler.activeTransformationId(p) == 11) begin(p); else clear(p); } }
    /**
     * LOWEST priority, so this runs after the other death handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p && CloverTransformationServerHandler.activeTransformationId(p) == 11) CloverTransformationServerHandler.endTransformation(p, 11, " ended", false); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p && CloverTransformationServerHandler.activeTransformationId(p) == 11) CloverTransformationServerHandler.endTransformation(p, 11, " ended", false); }
    /**
     * Cancels the toss and removes the dropped entity, so a summoned scythe cannot be thrown to
     * the ground.
     */
    @SubscribeEvent public static void toss(ItemTossEvent e) { if (bound(e.getEntity().getItem())) { e.setCanceled(true); e.getEntity().discard(); } }
}
