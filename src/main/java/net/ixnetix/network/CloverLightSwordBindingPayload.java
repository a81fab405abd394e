/*
 * Carries one binding formation's state from server to client: the caster UUID, target network id,
 * ring centre, target size, tick window, ended flag and eight sword placements. The custom codec
 * writes the fields in a fixed order and read mirrors it, and handle passes decoded payloads to
 * the client effects on the main thread.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.client.CloverAviorEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverLightSwordBindingPayload(UUID caster, int target, Vec3 center, float width, float height,
        long start, long end, boolean ended, List<Sword> swords) implements CustomPacketPayload {
    public static final Type<CloverLightSwordBindingPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:light_sword_binding"));

    /**
     * write and read must stay in the same field order. A change to one without the other corrupts
     * every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverLightSwordBindingPayload> CODEC =
            StreamCodec.ofMember(CloverLightSwordBindingPayload::write, CloverLightSwordBindingPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The client effect update is queued onto the main client thread instead of running on the
     * network thread.
     */
    public static void handle(CloverLightSwordBindingPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CloverAviorEffects.receiveBinding(payload));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(caster);
        buffer.writeVarInt(target());
        buffer.writeVec3(center);
        buffer.writeFloat(width);
        buffer.writeFloat(height);
        buffer.writeLong(start);
        buffer.writeLong(end);
        buffer.writeBoolean(ended);
        // No count is written. Each sword is a foot, height and drop. read always takes exactly
        // SWORD_COUNT swords, so the list written must have that many entries.
        for (Sword sword : swords) {
            buffer.writeVec3(sword.foot());
            buffer.writeFloat(sword.height());
            buffer.writeFloat(sword.drop());
        }
    }

    private static CloverLightSwordBindingPayload read(RegistryFriendlyByteBuf buffer) {
        UUID uuid = buffer.readUUID();
        int target = buffer.readVarInt();
        Vec3 center = buffer.readVec3();
        float width = buffer.readFloat();
        float height = buffer.readFloat();
        long start = buffer.readLong();
        long end = buffer.readLong();
        boolean ended = buffer.readBoolean();
        // Reads the fixed SWORD_COUNT swords that write emitted and wraps them in an unmodifiable
        // list.
        ArrayList<Sword> swords = new ArrayList<>(CloverLightSwordBinding.SWORD_COUNT);
        for (int index = 0; index < CloverLightSwordBinding.SWORD_COUNT; index++) {
            swords.add(new Sword(buffer.readVec3(), buffer.readFloat(), buffer.readFloat()));
        }
        return new CloverLightSwordBindingPayload(uuid, target, center, width, height, start, end, ended, List.copyOf(swords));
    }

    public record Sword(Vec3 foot, float height, float drop) {
    }
}
