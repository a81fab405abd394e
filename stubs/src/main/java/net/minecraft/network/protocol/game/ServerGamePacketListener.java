// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

/** What the server does with the game packets it gets; each handler does nothing unless a server overrides it. */
public interface ServerGamePacketListener extends PacketListener {
    default void handleClientCommand(ServerboundClientCommandPacket packet) {}
    default void handleContainerClick(ServerboundContainerClickPacket packet) {}
    default void handleMovePlayer(ServerboundMovePlayerPacket packet) {}
    default void handlePlayerAction(ServerboundPlayerActionPacket packet) {}
    default void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {}
    default void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {}
    default void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {}
    default void handleUseItem(ServerboundUseItemPacket packet) {}
    default void handleUseItemOn(ServerboundUseItemOnPacket packet) {}
    default void handleInteract(ServerboundInteractPacket packet) {}
}
