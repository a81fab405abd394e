// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ServerboundSetCreativeModeSlotPacket(short slotNum, ItemStack itemStack) implements Packet<ServerGamePacketListener> {
    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) { this((short) slotNum, itemStack); }

    @Override public void handle(ServerGamePacketListener listener) { listener.handleSetCreativeModeSlot(this); }
}
