/*
 * Carries one kingdom effect state from server to client: owner, placement, timing, flags, tier,
 * integrity bytes, impact point, scale and a sustained flag. The codec serializes these fields,
 * and handle passes the decoded payload to CloverKingdom.receive on the client thread.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverVoodooKingdomPayload(
        UUID owner, Vec3 base, boolean alongX, long start, long impact, boolean ended,
        boolean sanctuary, int tier, boolean plane, byte[] integrity, Vec3 impactPoint,
        float scale, boolean sustained)
        implements CustomPacketPayload {
    /**
     * Channel id this payload is registered and matched under.
     */
    public static final CustomPacketPayload.Type<CloverVoodooKingdomPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:voodoo_kingdom"));
    /**
     * Writer and reader use the same field order, so a change to one side alone breaks decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverVoodooKingdomPayload> CODEC =
            StreamCodec.ofMember((p, b) -> {
                b.writeUUID(p.owner); b.writeVec3(p.base); b.writeBoolean(p.alongX); b.writeLong(p.start);
                b.writeLong(p.impact); b.writeBoolean(p.ended); b.writeBoolean(p.sanctuary);
                // Tier travels as one byte and is read back unsigned, so only 0–255 round-trip;
                // the reader rejects integrity arrays longer than 1024 bytes.
                b.writeByte(p.tier); b.writeBoolean(p.plane); b.writeByteArray(p.integrity);
                // sustained goes last and is read only if bytes remain, otherwise false, so
                // packets that end after scale still decode.
                b.writeVec3(p.impactPoint); b.writeFloat(p.scale); b.writeBoolean(p.sustained);
            }, b -> new CloverVoodooKingdomPayload(b.readUUID(), b.readVec3(), b.readBoolean(), b.readLong(),
                    b.readLong(), b.readBoolean(), b.readBoolean(), b.readUnsignedByte(), b.readBoolean(),
                    b.readByteArray(1024), b.readVec3(), b.readFloat(),
                    b.isReadable() && b.readBoolean()));

    /**
     * Shorter form: scale defaults to 1 and sustained to false.
     */
    public CloverVoodooKingdomPayload(
            UUID owner, Vec3 base, boolean alongX, long start, long impact, boolean ended,
            boolean sanctuary, int tier, boolean plane, byte[] integrity, Vec3 impactPoint) {
        this(owner, base, alongX, start, impact, ended, sanctuary, tier, plane,
                integrity, impactPoint, 1F, false);
    }

    /**
     * Scale is given; sustained defaults to false.
     */
    public CloverVoodooKingdomPayload(
            UUID owner, Vec3 base, boolean alongX, long start, long impact, boolean ended,
            boolean sanctuary, int tier, boolean plane, byte[] integrity, Vec3 impactPoint, float scale) {
        this(owner, base, alongX, start, impact, ended, sanctuary, tier, plane,
                integrity, impactPoint, scale, false);
    }

    @Override public CustomPacketPayload.Type<CloverVoodooKingdomPayload> type() { return TYPE; }

    public static void handle(CloverVoodooKingdomPayload p, IPayloadContext c) {
        // The work runs on the main thread, and payloads reaching a server-side level are ignored.
        c.enqueueWork(() -> {
            Level level = c.player().level();
            if (level.isClientSide()) CloverKingdom.receive(level, p);
        });
    }
}
