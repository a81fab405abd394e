/*
 * Carries one Eclipse cast's geometry inputs and progress flags to the client. There, handle
 * queues CloverEclipseEffects.receive onto the main thread. Write and read walk the fields in one
 * fixed order. GroundDepths has no length prefix, while lengths carries a one-byte count.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverEclipseEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverEclipsePayload(
        UUID id,
        Vec3 center,
        Vec3 target,
        long start,
        float scale,
        float phase,
        byte[] groundDepths,
        float[] lengths,
        long finishedLances,
        boolean finishedCore,
        boolean ended
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverEclipsePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:voodoo_eclipse"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverEclipsePayload> CODEC =
            StreamCodec.ofMember(CloverEclipsePayload::write, CloverEclipsePayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(id);
        buffer.writeVec3(center);
        buffer.writeVec3(target);
        buffer.writeLong(start);
        buffer.writeFloat(scale);
        buffer.writeFloat(phase);
        // No length is written, and read always takes exactly 64 bytes. An array of any other
        // length here would shift every later field.
        buffer.writeBytes(groundDepths);
        // The count travels as one byte and is read back unsigned, so only 0 to 255 survive the
        // trip. Read then rejects any count above RAYS (65).
        buffer.writeByte(lengths.length);
        for (float length : lengths) buffer.writeFloat(length);
        buffer.writeLong(finishedLances);
        buffer.writeBoolean(finishedCore);
        buffer.writeBoolean(ended);
    }

    private static CloverEclipsePayload read(RegistryFriendlyByteBuf buffer) {
        UUID id = buffer.readUUID();
        Vec3 center = buffer.readVec3();
        Vec3 target = buffer.readVec3();
        long start = buffer.readLong();
        float scale = buffer.readFloat();
        float phase = buffer.readFloat();
        byte[] groundDepths = new byte[CloverEclipsePattern.PER_VOLLEY * CloverEclipsePattern.VOLLEYS];
        buffer.readBytes(groundDepths);

        int count = buffer.readUnsignedByte();
        if (count > CloverEclipsePattern.RAYS) {
            throw new IllegalArgumentException("Too many eclipse rays");
        }

        float[] lengths = new float[count];
        for (int i = 0; i < count; i++) lengths[i] = buffer.readFloat();

        // Java evaluates arguments left to right, so these reads take the long and the two
        // booleans in the same order that write emitted them.
        return new CloverEclipsePayload(id, center, target, start, scale, phase, groundDepths, lengths,
                buffer.readLong(), buffer.readBoolean(), buffer.readBoolean());
    }

    public boolean finished(int ray) {
        // The core has its own flag. Lance ray r checks bit r − 1 of the mask, so ray 1 is bit 0
        // and ray 64 is the sign bit.
        return ray == 0 ? finishedCore : (finishedLances & (1L << (ray - 1))) != 0L;
    }

    @Override
    public CustomPacketPayload.Type<CloverEclipsePayload> type() {
        return TYPE;
    }

    public static void handle(CloverEclipsePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CloverEclipseEffects.receive(payload));
    }
}
