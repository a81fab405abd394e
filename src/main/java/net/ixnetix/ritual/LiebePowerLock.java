/*
 * Keeps the capture lock, marked by the captor's UUID stored in the player's persistent data.
 * capture sets the mark, ends running spells, deflects and transformations, and seizes thrown
 * anti-magic swords and five demon weapon items into the "liebe_seized" list; it also flags nearby
 * owned grimoires and syncs the client. A stack flagged "liebe_caught_blade" is exempt from
 * seizure and is forced into the off hand while locked. Each tick releases the lock when the
 * captor is gone, dead or over 64 blocks away. release gives back every seized stack, strips the
 * blade flag and unflags the grimoires. A player's death is passed to
 * LiebeSwordCombat.failedRitual.
 */
package net.ixnetix.ritual;

import java.util.List;

import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverDemonSlayerDeflectHandler;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverLiebeLockPayload;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class LiebePowerLock {
    /**
     * The lock exists exactly while a UUID is stored under this key; the UUID is the captor's.
     */
    private static final String KEY = "liebe_power_captor";

    public static boolean active(Player player) {
        // A null player counts as not locked.
        return player != null && player.getPersistentData().hasUUID(KEY);
    }

    public static void capture(ServerPlayer player, LiebeEntity liebe) {
        // A second capture while locked is ignored, so the captor UUID and seized items are not
        // overwritten.
        if (active(player)) {
            return;
        }
        // Only when no grimoire entity owned by the player is within 128 blocks is
        // useVirtualGrimoire called with true.
        if (player.serverLevel().getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(128.0),
                book -> book.isOwnedBy(player)).isEmpty()) {
            CloverGrimoireSlotHandler.useVirtualGrimoire(player, true);
        }
        // From here active() is true for every step that follows.
        player.getPersistentData().putUUID(KEY, liebe.getUUID());
        player.stopUsingItem();
        CloverMagicServerHandler.cancelActiveSpellCharge(player);
        CloverDemonSlayerDeflectHandler.cancel(player);
        // A negative id means no transformation is running.
        int form = CloverTransformationServerHandler.activeTransformationId(player);
        if (form >= 0) CloverTransformationServerHandler.endTransformation(player, form, "", false);
        if (player.getVehicle() instanceof DemonSlayerEntityEntity) player.stopRiding();
        // Each owned sword projectile within 128 blocks has its non-empty stack appended to the
        // seized list and is then removed. The list is put back each time because getList returns
        // a new empty list while the key is absent.
        for (AntiMagicSwordProjectileEntity sword : player.serverLevel().getEntitiesOfClass(
                AntiMagicSwordProjectileEntity.class, player.getBoundingBox().inflate(128.0), sword -> sword.getOwner() == player)) {
            ListTag seized = player.getPersistentData().getList("liebe_seized", 10);
            if (!sword.swordStack().isEmpty()) seized.add(sword.swordStack().save(player.registryAccess()));
            player.getPersistentData().put("liebe_seized", seized);
            sword.discard();
        }
        confiscateRemaining(player);
        for (GrimoireEntity book : player.serverLevel().getEntitiesOfClass(GrimoireEntity.class,
                player.getBoundingBox().inflate(128.0), book -> book.isOwnedBy(player))) book.captureByLiebe(liebe);
        sync(player);
        CloverMagicServerHandler.syncMana(player);
        player.displayClientMessage(Component.literal(
                "Liebe took your grimoire. Anti-Magic: 0. No spells — fight with your blade."), false);
    }

    public static void release(ServerPlayer player) {
        // Also runs with only a seized list left, so items still come back when the UUID is
        // already gone.
        if (!active(player) && !player.getPersistentData().contains("liebe_seized")) {
            return;
        }
        player.getPersistentData().remove(KEY);
        restoreWeapons(player);
        // Clears the off-hand cooldown so a later lock starts without delay.
        player.getPersistentData().remove("liebe_offhand_next");
        for (GrimoireEntity book : player.serverLevel().getEntitiesOfClass(GrimoireEntity.class,
                player.getBoundingBox().inflate(128.0), book -> book.isOwnedBy(player))) book.captureByLiebe(null);
        sync(player);
        CloverMagicServerHandler.syncState(player);
        CloverMagicServerHandler.syncMana(player);
    }

    private static void confiscateRemaining(ServerPlayer p) {
        // The fixed set of five item types taken on capture and again every 20 ticks while locked.
        for (Item item : List.of(
                (Item) IxnetixModItems.DEMON_SLAYER.get(),
                (Item) IxnetixModItems.DEMON_DWELLER.get(),
                (Item) IxnetixModItems.DEMON_DESTROYER.get(),
                (Item) IxnetixModItems.DEMON_SLASHER.get(),
                (Item) IxnetixModItems.BLACK_DIVIDER.get())) {
            seize(p, item);
        }
    }

    /**
     * Scans every slot of the player's inventory, saves each matching stack into the seized list
     * and empties the slot. Caught blades are left in place, and calling it again only adds stacks
     * picked up since.
     */
    public static void seize(ServerPlayer player, Item item) {
        // Type 10 asks for a list of compound tags; the result is empty when nothing is stored
        // yet.
        ListTag list = player.getPersistentData().getList("liebe_seized", 10);
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item) && !isEncounterBlade(stack)) {
                list.add(stack.save(player.registryAccess()));
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        player.getPersistentData().put("liebe_seized", list);
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * The list is read and removed first. The blade flag is then stripped from the inventory and
     * the cursor stack, so the blade becomes an ordinary weapon. Each seized stack is then
     * rebuilt, unflagged and given back.
     */
    private static void restoreWeapons(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        ListTag list = data.getList("liebe_seized", 10);
        data.remove("liebe_seized");
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isEncounterBlade(player.getInventory().getItem(i))) {
                CustomData.update(DataComponents.CUSTOM_DATA, player.getInventory().getItem(i),
                    t -> t.remove("liebe_caught_blade"));
            }
        }
        ItemStack carried = player.containerMenu.getCarried();
        if (isEncounterBlade(carried)) {
            CustomData.update(DataComponents.CUSTOM_DATA, carried, t -> t.remove("liebe_caught_blade"));
        }
        for (Tag tag : list) {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), (CompoundTag) tag);
            if (isEncounterBlade(stack)) {
                CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.remove("liebe_caught_blade"));
            }
            // A stack that does not fit in the inventory is dropped at the player.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * False when the stack has no custom data or lacks the flag.
     */
    public static boolean isEncounterBlade(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean("liebe_caught_blade");
    }

    // Returns the caught blade from storage and keeps it in the off hand
    public static void keepCaughtBladeInOffhand(ServerPlayer player) {
        if (!active(player)) {
            return;
        }
        ListTag seized = player.getPersistentData().getList("liebe_seized", 10);
        // Walks backwards so remove(i) does not shift entries not yet visited. The removal edits
        // the stored list, because getList returns the stored tag when it exists.
        for (int i = seized.size() - 1; i >= 0; i--) {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), seized.getCompound(i));
            if (isEncounterBlade(stack)) {
                seized.remove(i);
                if (!player.getInventory().add(stack)) {
                    player.drop(stack, false);
                }
            }
        }
        // Only a blade in the main hand is moved; the two hands swap, so the old off-hand item
        // ends up in the main hand.
        ItemStack blade = player.getMainHandItem();
        if (!isEncounterBlade(blade)) {
            return;
        }
        ItemStack previous = player.getOffhandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, previous);
        player.setItemInHand(InteractionHand.OFF_HAND, blade);
        player.inventoryMenu.broadcastChanges();
    }

    public static void sync(ServerPlayer player) {
        // Tells the client whether the lock is on, read fresh from persistent data.
        PacketDistributor.sendToPlayer(player, new CloverLiebeLockPayload(active(player)), new CustomPacketPayload[0]);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // While unlocked but still holding seized items, the return waits for as long as a living
        // LiebeEntity summoned by this player (matching "ritual_summoner") is within 64 blocks.
        // Otherwise release runs.
        if (!active(p)) {
            if (p.getPersistentData().contains("liebe_seized")
                    && p.serverLevel().getEntitiesOfClass(LiebeEntity.class, p.getBoundingBox().inflate(64.0),
                            l -> l.isAlive()
                                    && l.getPersistentData().hasUUID("ritual_summoner")
                                    && l.getPersistentData().getUUID("ritual_summoner").equals(p.getUUID()))
                            .isEmpty()) {
                release(p);
            }
            return;
        }
        Entity owner = p.serverLevel().getEntity(p.getPersistentData().getUUID(KEY));
        // Releases when the captor is unloaded, not a LiebeEntity, dead, when the player is dead,
        // or past 64 blocks (4096 is 64 squared).
        if (!(owner instanceof LiebeEntity liebe) || !liebe.isAlive() || !p.isAlive()
                || p.distanceToSqr(liebe) > 4096.0) {
            release(p);
            return;
        }
        keepCaughtBladeInOffhand(p);
        // Once a second, re-seize weapons the player has gained and resend lock and mana state.
        if (p.tickCount % 20 == 0) {
            confiscateRemaining(p);
            sync(p);
            CloverMagicServerHandler.syncMana(p);
        }
    }

    /**
     * LOWEST priority makes this run after handlers registered at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            LiebeSwordCombat.failedRitual(p);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Resends the stored lock state on login so the client matches it after a reconnect.
            sync(p);
        }
    }
}
