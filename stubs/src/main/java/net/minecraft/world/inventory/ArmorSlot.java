// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A slot for one worn piece: it takes only what the owner would wear there, one at a time. */
class ArmorSlot extends Slot {
    private final LivingEntity owner;
    private final EquipmentSlot slot;

    ArmorSlot(Container container, LivingEntity owner, EquipmentSlot slot, int index, int x, int y) {
        super(container, index, x, y);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /** Whether the player may take the worn piece off. */
    @Override
    public boolean mayPickup(Player player) {
        return getItem().isEmpty() || player.isCreative() || super.mayPickup(player);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return slot == owner.getEquipmentSlotForItem(stack);
    }
}
