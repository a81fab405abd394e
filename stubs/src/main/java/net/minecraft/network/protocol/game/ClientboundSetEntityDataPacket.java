// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    public static final int EOF_MARKER = 255;
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.id);
                for (SynchedEntityData.DataValue<?> value : packet.packedItems) value.write(buf);
                buf.writeByte(EOF_MARKER);
            },
            buf -> {
                int id = buf.readVarInt();
                List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
                int index;
                while ((index = buf.readUnsignedByte()) != EOF_MARKER) values.add(SynchedEntityData.DataValue.read(buf, index));
                return new ClientboundSetEntityDataPacket(id, values);
            });

    @Override public void handle(ClientGamePacketListener listener) { listener.handleSetEntityData(this); }
}
