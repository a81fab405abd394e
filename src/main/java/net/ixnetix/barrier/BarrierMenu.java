package net.ixnetix.barrier;

import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The barrier generator's menu: slot 0 takes crystals, slots 1-27 are the main inventory and 28-36
 * the hotbar. BarrierScreen reads the generator's state directly and sends buttons 0 (on/off), 1
 * and 2 (radius down/up), 10-13 (flag bits 1, 2, 4, 8) and 100 (one charge step).
 */
public class BarrierMenu extends AbstractContainerMenu {
    public final BarrierEntity barrier;

    /**
     * The client reads the generator's position from the buffer. With no generator there, it shows
     * a detached one, so the screen still has values to draw.
     */
    public BarrierMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, clientBarrier(inventory, buffer));
    }

    public BarrierMenu(int id, Inventory inventory, BarrierEntity barrier) {
        super(BarrierRegistry.MENU.get(), id);
        this.barrier = barrier;
        // Above the "Crystals: +1,000" label, right of the charge area.
        addSlot(new Slot(barrier, 0, 217, 142) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return barrier.canPlaceItem(0, stack);
            }
        });
        // Under the "Inventory" label, centred in the 280-wide panel.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inventory, 9 + row * 9 + col, 59 + col * 18, 187 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inventory, col, 59 + col * 18, 245));
    }

    private static BarrierEntity clientBarrier(Inventory inventory, RegistryFriendlyByteBuf buffer) {
        if (inventory.player.level().getBlockEntity(buffer.readBlockPos()) instanceof BarrierEntity barrier)
            return barrier;
        BarrierEntity detached = new BarrierEntity(inventory.player.blockPosition(), IxnetixModBlocks.BARRIER_GENERATOR.get().defaultBlockState());
        // The screen reads the level's game time through it.
        detached.setLevel(inventory.player.level());
        return detached;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (player.level().isClientSide || !stillValid(player))
            return false;
        if (id == 0) {
            // The tick takes a switched-off shell down and updates the redstone output.
            barrier.enabled = !barrier.enabled;
        } else if (id == 1 || id == 2) {
            barrier.radius = Math.clamp(barrier.radius + (id == 1 ? -1 : 1), BarrierEntity.MIN_RADIUS, BarrierEntity.MAX_RADIUS);
        } else if (id >= 10 && id <= 13) {
            barrier.flags ^= 1 << (id - 10);
        } else if (id == 100) {
            if (!(player instanceof ServerPlayer serverPlayer) || !charge(serverPlayer))
                return false;
        } else {
            return false;
        }
        barrier.sync();
        return true;
    }

    /**
     * One charge step moves 5% of the player's maximum mana (at least 1) into the shell, never past
     * its capacity. A full shell or a player short of mana charges nothing.
     */
    private boolean charge(ServerPlayer player) {
        int room = BarrierEntity.CAPACITY - barrier.energy;
        int amount = Math.min(room, Math.max(1, (int) Math.ceil(CloverProgressionData.maxMana(player) * 0.05)));
        if (amount <= 0 || !CloverMagicServerHandler.trySpendMana(player, amount, "Barrier Generator"))
            return false;
        barrier.energy += amount;
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return barrier.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size())
            return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack contents = slot.getItem(), copy = contents.copy();
        // The crystal slot empties into the inventory (1-36), filling from its end. Inventory
        // items go only to the crystal slot, and only crystals.
        if (index == 0 ? !moveItemStackTo(contents, 1, 37, true) : !barrier.canPlaceItem(0, contents) || !moveItemStackTo(contents, 0, 1, false))
            return ItemStack.EMPTY;
        if (contents.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        slot.onTake(player, contents);
        return copy;
    }
}
