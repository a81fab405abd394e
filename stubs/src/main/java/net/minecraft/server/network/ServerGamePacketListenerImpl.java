// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

/** A player's connection. Client and server share the process, so host packets have no one to reach. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    public ServerPlayer player;
    /** Where the player last stood after an accepted move; moves are measured from here. */
    private double lastGoodX;
    private double lastGoodY;
    private double lastGoodZ;
    /** Whether the last move left the player in the air, and for how many moves in a row. */
    private boolean clientIsFloating;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }

    /** Moves the player to the position and rotation at once. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    /** A chat line from the player: ServerChatEvent may cancel it or change the message; every player is then shown "<name> message". */
    public void handleChat(String message) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, message, Component.literal(message)));
        if (event.isCanceled()) return;
        server.getPlayerList().broadcastSystemMessage(Component.literal("<").append(player.getDisplayName()).append("> ").append(event.getMessage()), false);
    }

    /**
     * A move from the client: a step up off the ground is a jump, the player is moved by the difference from the last
     * good position, and that position becomes the new last good one.
     */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        double x = packet.getX(player.getX()), y = packet.getY(player.getY()), z = packet.getZ(player.getZ());
        player.setYRot(packet.getYRot(player.getYRot()));
        player.setXRot(packet.getXRot(player.getXRot()));
        double dy = y - lastGoodY;
        if (player.onGround() && !packet.isOnGround() && dy > 0.0D) player.jumpFromGround();
        player.move(MoverType.PLAYER, new Vec3(x - lastGoodX, dy, z - lastGoodZ));
        player.setOnGround(packet.isOnGround());
        clientIsFloating = dy >= -0.03125D && !packet.isOnGround();
        aboveGroundTickCount = clientIsFloating ? aboveGroundTickCount + 1 : 0;
        lastGoodX = player.getX();
        lastGoodY = player.getY();
        lastGoodZ = player.getZ();
    }

    /** The vehicle the player controls moves to where the client put it. */
    @Override
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player) return;
        vehicle.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    @Override
    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        switch (packet.getAction()) {
            case PRESS_SHIFT_KEY -> player.setShiftKeyDown(true);
            case RELEASE_SHIFT_KEY -> player.setShiftKeyDown(false);
            case START_SPRINTING -> player.setSprinting(true);
            case STOP_SPRINTING -> player.setSprinting(false);
            case START_FALL_FLYING -> player.startFallFlying();
            default -> {
            }
        }
    }

    /** Dropping and swapping act on the held stacks; block breaking has no terrain to act on. */
    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.getAction()) {
            case DROP_ITEM, DROP_ALL_ITEMS -> player.drop(packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS);
            case SWAP_ITEM_WITH_OFFHAND -> {
                var off = player.getItemInHand(InteractionHand.OFF_HAND);
                player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                player.setItemInHand(InteractionHand.MAIN_HAND, off);
            }
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            default -> {
            }
        }
    }

    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId != packet.getContainerId()) return;
        player.containerMenu.clicked(packet.getSlotNum(), packet.getButtonNum(), ClickType.PICKUP, player);
    }

    /** Only a creative player may put a stack straight into an inventory slot. */
    @Override
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (!player.isCreative()) return;
        if (packet.slotNum() >= 0 && packet.slotNum() < player.getInventory().getContainerSize()) player.getInventory().setItem(packet.slotNum(), packet.itemStack().copy());
    }

    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        player.gameMode.useItem(player, player.level(), player.getItemInHand(packet.hand()), packet.hand());
    }

    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(packet.hand()), packet.hand(), packet.hitResult());
    }

    /** A hand of null is an attack on the entity; otherwise the entity is used with that hand. */
    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = player.serverLevel().getEntity(packet.entityId());
        if (target == null) return;
        if (packet.hand() == null) player.attack(target);
        else player.interactOn(target, packet.hand());
    }

    /** Round-trip time in milliseconds; the in-process client has none. */
    public int latency() { return 0; }
}
