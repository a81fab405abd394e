// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu. Slots: 0 crafting result, 1-4 crafting grid, 5-8 armour (head to feet),
 * 9-35 inventory, 36-44 hotbar, 45 offhand. Crafting is not done by the stand-in.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final CraftingContainer craftSlots = new TransientCraftingContainer(2, 2);
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        addSlot(new Slot(resultSlots, 0, 154, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) addSlot(new ArmorSlot(inventory, owner, ARMOR[i], 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int armor = java.util.Arrays.asList(ARMOR).indexOf(owner.getEquipmentSlotForItem(stack)) + 5;
        boolean moved;
        // Unlike the game, shift-clicking the result slot fills 9-44 from the front rather than
        // from the hotbar end, and crafts nothing; an offhand item also never quick-moves into
        // slot 45.
        if (index < 9 || index == 45) moved = moveItemStackTo(stack, 9, 45, false);
        else if (armor >= 5 && !slots.get(armor).hasItem()) moved = moveItemStackTo(stack, armor, armor + 1, false);
        else if (index < 36) moved = moveItemStackTo(stack, 36, 45, false);
        else moved = moveItemStackTo(stack, 9, 36, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        // The game gives the grid back only on the server; this stub does it on both sides.
        clearContainer(player, craftSlots);
    }
}
