// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int slotNum;
    private final int buttonNum;

    public ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum) {
        this.containerId = containerId;
        this.slotNum = slotNum;
        this.buttonNum = buttonNum;
    }

    public int getContainerId() { return containerId; }
    public int getSlotNum() { return slotNum; }
    public int getButtonNum() { return buttonNum; }
    @Override public void handle(ServerGamePacketListener listener) { listener.handleContainerClick(this); }
}
